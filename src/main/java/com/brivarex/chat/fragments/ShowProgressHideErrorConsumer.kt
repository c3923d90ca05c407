/*
 * Subscribe-time consumer that ignores the Disposable, hides the error text and then shows the
 * progress bar, so a new load replaces a previously shown error with the loading indicator.
 */
package com.brivarex.chat.fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

internal class ShowProgressHideErrorConsumer(private val tvError:TextView,private val progressBar: ProgressBar) :
    Consumer<Disposable> {
    override fun accept(t: Disposable) {
        tvError.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }
}
