/*
 * Adds an Activity extension that looks up a view's NavController.
 */
@file:JvmName("ActivityKt")

package androidx.navigation

import android.app.Activity

fun Activity.findNavController(viewId: Int): NavController =
    Navigation.findNavController(this, viewId)
