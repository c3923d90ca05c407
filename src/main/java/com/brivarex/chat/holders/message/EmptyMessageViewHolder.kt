/*
 * Passes its arguments straight to MessageViewHolder and adds no views, click listeners or binding
 * of its own.
 */
package com.brivarex.chat.holders.message

import android.content.Context
import android.view.View
import com.brivarex.chat.helpers.ActionEvent
import io.reactivex.processors.PublishProcessor

class EmptyMessageViewHolder(context: Context, itemView: View, clickPublisher: PublishProcessor<ActionEvent>) : MessageViewHolder(context, itemView,clickPublisher) {

}
