/*
 * Consumer of an Rx stream's Disposable; the disposable itself is unused, and the progressBar is
 * searched for inside the given view on every call.
 */
package com.brivarex.chat.fragments

import android.view.View
import com.brivarex.chat.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

//Shows the progress bar when subscribed
internal class ShowProgressAction(private val view:View) :Consumer<Disposable>{
    override fun accept(d: Disposable) {
        view.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
    }
}
