/*
 * Action that sets the given progress bar to GONE when run, removing it from the layout.
 */
package com.brivarex.chat.fragments

import android.view.View
import android.widget.ProgressBar
import io.reactivex.functions.Action

internal class HideProgressOnComplete(private val progressBar: ProgressBar) :Action{
    override fun run() {
        progressBar.visibility = View.GONE
    }

}
