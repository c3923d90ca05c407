/*
 * Handles the broadcast from a notification's reply action and hands the typed text, together with
 * the original "message" extra, to DirectReplyService, which does the rest of the work.
 */
package com.brivarex.chat.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import timber.log.Timber

class DirectReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("Received DR Broadcast")

        val reply = RemoteInput.getResultsFromIntent(intent)

        // Returns without starting anything when there is no intent, no remote-input results, or
        // no "message" extra.
        if (intent == null || reply == null || !intent.hasExtra("message")) return

        // The text is read under "key_text_reply", so the notification's RemoteInput must use that
        // key.
        context!!.startService(
                Intent(context, DirectReplyService::class.java)
                        .putExtra(
                                "message",
                                intent.getStringExtra("message")
                        )
                        .putExtra(
                                "reply",
                                reply.getCharSequence("key_text_reply").toString()
                        )
        )
    }

    companion object {
        // The action of the notification's Reply intent
        const val ACTION = "app.example.chat.DIRECT_REPLY"
    }
}
