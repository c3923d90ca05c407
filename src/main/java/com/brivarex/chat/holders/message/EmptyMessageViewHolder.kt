package com.brivarex.chat.holders.message

import android.content.Context
import android.view.View
import com.brivarex.chat.helpers.ActionEvent
import io.reactivex.h.b_2

/**
 * Adds nothing; all binding comes from MessageViewHolder.
 */
class EmptyMessageViewHolder(context: Context, itemView: View, clickPublisher: b_2<ActionEvent>) : MessageViewHolder(context, itemView,clickPublisher) {

}
