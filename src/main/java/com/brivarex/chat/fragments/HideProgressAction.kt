/*
 * Rx Action that sets the given progress bar to GONE, so it no longer takes layout space.
 */
package com.brivarex.chat.fragments

import android.view.View
import android.widget.ProgressBar
import io.reactivex.functions.Action

internal class HideProgressAction(private val progressBar:ProgressBar) :Action{
    override fun run() {
        progressBar.visibility = View.GONE
    }
}
