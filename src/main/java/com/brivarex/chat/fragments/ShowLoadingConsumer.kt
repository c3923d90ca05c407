/*
 * On subscription it ignores the Disposable, shows the progress bar and hides the no-result label,
 * clearing any earlier empty state while loading.
 */
package com.brivarex.chat.fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

internal class ShowLoadingConsumer(private val progressBar:ProgressBar, private val tvNoResult: TextView) :Consumer<Disposable>{
    override fun accept(d: Disposable) {
        progressBar.visibility = View.VISIBLE
        tvNoResult.visibility = View.GONE
    }
}
