@file:JvmName("a_2")

package androidx.navigation

import android.app.Activity

/**
 * Throws if no NavController is attached to the view with this id.
 */
fun Activity.a(viewId: Int): NavController =
    Navigation.findNavController(this, viewId)
