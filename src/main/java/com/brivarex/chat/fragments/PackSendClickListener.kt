/*
 * Click handler that asks the fragment's view model to pin the bound message, passing its global
 * id, its thread and true.
 */
package com.brivarex.chat.fragments

import android.view.View
import com.brivarex.chat.entities.Message

internal class PackSendClickListener(private val message:Message, private val fragment:ChatFragment):android.view.View.OnClickListener {
    override fun onClick(view: View) {
        fragment.getViewModel().requestPinMessage(message.globalId,message.thread,true)
    }
}
