/*
 * Shows a settings screen in a RecyclerView, with the current user as a header row followed by one
 * row per SettingRow. Position 0 is the user row and every later position is a setting row. For
 * that reason the item count is the settings size plus one, and setting positions are shifted down
 * by one when indexing the list. Setting rows push their list index into clickPublisher when
 * tapped; the user row emits nothing.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.loadAvatar
import io.reactivex.processors.PublishProcessor

class UserSettingsAdapter(private val context: Context, private val user: User2, private val settings: List<SettingRow>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private val userViewType = 0
    private val settingViewType = 1
    val noneViewType = -1

    var selectedPosition: Int = 0

    val headerViewType = 1
    val footerViewType = 2

    val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()


    /**
     * Only position 0 is the header. With three settings, positions 1 to 3 are setting rows.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            return userViewType
        return settingViewType
    }

    /**
     * getItemViewType only returns the two values handled here, so adapter-driven creation never
     * reaches the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {

            viewType == userViewType -> {
                val v = LayoutInflater.from(context).inflate(R.layout.item_setting_user, parent, false)
                UserViewHolder(context, v, clickPublisher)
            }
            viewType == settingViewType -> {
                val v = LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false)
                SettingViewHolder(v, clickPublisher)
            }
            else -> throw RuntimeException("Invalid Item View Type!")
        }
    }


    override fun getItemCount(): Int {
        // First row is the user header, the rest are settings
        return settings.size + 1
    }

    /**
     * The view type is recomputed from the position rather than read from the holder. Settings are
     * then indexed with position minus one, so position 3 binds settings[2].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == userViewType) {
            (holder as UserViewHolder).bindUser(user)


        } else if (viewType == settingViewType) {
            (holder as SettingViewHolder).bindSetting(settings[position - 1])

        }
    }


    class UserViewHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>) : RecyclerView.ViewHolder(itemView) {
        fun bindUser(user: User2) {
            itemView.findViewById<TextView>(R.id.userName).text = user.fullName
            // The status line always shows the fixed chat_text string, not a value taken from the
            // user.
            itemView.findViewById<TextView>(R.id.status).setText(R.string.chat_text)


            val userPhoto = itemView.findViewById<ImageView>(R.id.userPhoto)
            userPhoto.loadAvatar(user.photo, user.fullName, user.userId)

        }
    }

    class SettingViewHolder(itemView: View, clickPublisher: PublishProcessor<Int>) : RecyclerView.ViewHolder(itemView) {
        /**
         * The listener is set once per holder and reads adapterPosition at click time, so it stays
         * correct after the holder is rebound to another row. Tapping position 2 emits 1, the
         * matching index into settings.
         */
        init {
            itemView.setOnClickListener {
                // Shift by one to skip the user header row
                clickPublisher.onNext(adapterPosition - 1)
            }
        }

        fun bindSetting(settingItem: SettingRow) {
            val settingTitle = itemView.findViewById<TextView>(R.id.settingTitle)
            // An empty title falls back to the untitled string, while the subtitle is shown
            // exactly as given.
            settingTitle.text = if (settingItem.title.isNotEmpty()) settingItem.title else itemView.context.getString(R.string.untitled)
            itemView.findViewById<TextView>(R.id.settingSubtitle).text = settingItem.subTitle
            // The order field is passed directly as a drawable resource id, so it must hold a
            // valid resource id.
            itemView.findViewById<ImageView>(R.id.settingPhoto).setImageResource(settingItem.order)


        }
    }



}
