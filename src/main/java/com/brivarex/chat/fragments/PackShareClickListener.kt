package com.brivarex.chat.fragments

import android.view.View
import com.brivarex.chat.entities.Message

internal class PackShareClickListener(private val message:Message, private val fragment:ChatFragment):android.view.View.OnClickListener {
    override fun onClick(view: View) {
        // Shows the dialog only if hidden, but always asks to reload the list down to the pinned
        // message, even on repeated clicks.
        if(!fragment.getLoadingDialog4().isShowing)
            fragment.getLoadingDialog4().show()
        fragment.getViewModel().openReply(message.globalId)
    }
}
