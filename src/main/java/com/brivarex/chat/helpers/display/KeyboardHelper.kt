/*
 * Gets the input method service from the activity and asks it either to show the keyboard for a
 * view or to hide it from the focused window. attach, hide and closeKeyboard all do nothing but
 * hide.
 */
package com.brivarex.chat.helpers.display

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Shows and hides the soft keyboard of an activity's window.
 */
class KeyboardHelper {

    /**
     * Called before a sheet covers the activity's window: hides its keyboard so the sheet is not
     * pushed up by it.
     */
    fun attach(activity: Activity) {
        hideKeyboard(activity)
    }

    fun showKeyboard(view: View, activity: Activity) {
        // The view takes focus first, because the input method shows the keyboard for the focused
        // view.
        view.requestFocus()
        inputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(activity: Activity) {
        // The focused view holds the keyboard; without one, the window's root view is used.
        val view = activity.currentFocus ?: activity.window.decorView
        // Flags 0 hide the keyboard whichever way it was shown.
        inputMethodManager(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hide(activity: Activity) = hideKeyboard(activity)

    fun closeKeyboard(activity: Activity) = hideKeyboard(activity)

    private fun inputMethodManager(activity: Activity) =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
