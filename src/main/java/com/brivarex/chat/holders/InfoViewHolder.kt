/*
 * Shows one settings-style info row whose content depends on an integer type: updateState fills
 * the title, icon and subtitle for type 0 (microphone access, allowed or not) or for type 1 (stop
 * all downloads), and a tap on the wrapper emits the adapter position to the shared click
 * processor.
 */
package com.brivarex.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import io.reactivex.processors.PublishProcessor

class InfoViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Int>
) : RecyclerView.ViewHolder(itemView) {

    private val wrapper: View = itemView.findViewById(R.id.viewWrapper)
    private val title: TextView = itemView.findViewById(R.id.tvTitle)
    private val icon: ImageView = itemView.findViewById(R.id.imgIcon)
    private val subtitle: TextView = itemView.findViewById(R.id.tvSubtitle)

    init {
        wrapper.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun updateState(infoType: Int, microphonePermissionState: Boolean) {
        // Any infoType other than 0 or 1 changes nothing, so the row keeps whatever it showed
        // last.
        when (infoType) {
            0 -> {
                title.text = context.getString(R.string.mw_micro_access)
                if (microphonePermissionState) {
                    subtitle.text = context.getString(R.string.mw_allowed)
                    icon.setImageResource(R.drawable.ic_btn_active)
                } else {
                    subtitle.text = context.getString(R.string.mw_disallow)
                    icon.setImageResource(R.drawable.ic_btn_outline)
                }
                // Type 0 must make the subtitle visible again because type 1 hides it, and the
                // same holder may be reused for either type.
                subtitle.visibility = View.VISIBLE
            }
            1 -> {
                icon.setImageResource(R.drawable.mw_ic_selected)
                title.text = context.getString(R.string.mw_stop_all_download)
                subtitle.visibility = View.GONE
            }
        }
    }
}
