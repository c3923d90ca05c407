/*
 * Action that looks up the progressBar child inside the given view on every run and sets it to
 * GONE.
 */
package com.brivarex.chat.fragments

import android.view.View
import com.brivarex.chat.R
import io.reactivex.functions.Action

internal class HideProgressViewAction(private val view:View) :Action{
    override fun run() {
        view.findViewById<View>(R.id.progressBar).visibility = View.GONE
    }

}
