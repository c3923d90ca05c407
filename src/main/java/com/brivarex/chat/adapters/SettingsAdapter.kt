/*
 * Renders SettingItem entries in a RecyclerView, choosing a layout and holder per ItemType: the
 * view type is the enum ordinal, mapped back to an ItemType when a holder is created. Every holder
 * derives from SettingViewHolder, which draws the optional header and the title and emits its
 * adapter position on the shared processor when its wrapper is tapped. A partial rebind with a
 * payload only changes a switch's checked state; every other case falls back to a full bind.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.helpers.customviews.RoundColorView
import io.reactivex.processors.PublishProcessor

class SettingsAdapter(
        private val context: Context,
        private val items : List<SettingItem>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the adapter position of each tapped row from every holder; a PublishProcessor does
     * not replay earlier taps to late subscribers.
     */
    val clickPublisher = PublishProcessor.create<Int>()
    enum class ItemType {
        TEXT,
        SWITCH,
        GAP,
        COLOR,
        EXTERNAL;

        // Cached once because values() returns a new array on each call; createSettingHolder
        // indexes it by view type.
        companion object {
            val values = ItemType.values()
        }
    }

    /**
     * Which fields a holder reads depends on type: SWITCH uses checked, COLOR uses color, TEXT
     * looks textValue up in possibleValues; header and headerText apply to every type.
     */
    class SettingItem(
            val title: String,
            val type: ItemType,
            val tag: String,
            var textValue : String = "",
            var checked : Boolean = false,
            var color : Int = Color.RED,
            val header : Boolean = false,
            val headerText : String = "",
            private val sortKey : Int = Color.BLACK,
            val possibleValues : List<SettingOption> = listOf()
    )

    /**
     * One selectable value of a TEXT setting: title is what is shown, value is what textValue is
     * matched against.
     */
    class SettingOption(
            val title : String,
            val value : String
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createSettingHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindSettingHolder(holder as SettingViewHolder, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        bindSettingHolderWithPayloads(holder as SettingViewHolder, position, payloads)
    }

    /**
     * Example: an item of type COLOR yields ordinal 3, which createSettingHolder maps back to a
     * ColorViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }


    override fun getItemCount(): Int {
        return items.size
    }

    fun createSettingHolder(parent: ViewGroup, viewType: Int): SettingViewHolder{
        // EXTERNAL uses the same layout as TEXT but the base holder, so it shows the title without
        // a text value.
        return when(ItemType.values[viewType]) {
            ItemType.TEXT -> {
                val view = LayoutInflater.from(context).inflate(2131558657, parent, false)
                TextViewHolder(context, view, clickPublisher)
            }
            ItemType.SWITCH -> {
                val view = LayoutInflater.from(context).inflate(2131558656, parent, false)
                SwitchViewHolder(context, view, clickPublisher)
            }
            ItemType.GAP -> {
                val view = LayoutInflater.from(context).inflate(2131558655, parent, false)
                GapViewHolder(context, view, clickPublisher)
            }
            ItemType.EXTERNAL -> {
                val view = LayoutInflater.from(context).inflate(2131558657, parent, false)
                SettingViewHolder(context, view,clickPublisher)
            }
            ItemType.COLOR -> {
                val view = LayoutInflater.from(context).inflate(2131558654, parent, false)
                ColorViewHolder(context, view, clickPublisher)
            }
        }
    }

    fun bindSettingHolder(holder: SettingViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun bindSettingHolderWithPayloads(holder: SettingViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind was requested, as after
        // notifyItemChanged(position) with no payload.
        if (payloads.isEmpty()) {
            bindSettingHolder(holder, position)
        } else {
            if (holder is SwitchViewHolder) {
                val item = items[position]
                // Only the first payload is read and it must be a Boolean; the new checked state
                // comes from it rather than from item.checked.
                val checked = payloads[0]
                holder.bindChecked(item,checked as Boolean)
            } else {
                // The base implementation ignores payloads and calls the two-argument
                // onBindViewHolder, so these rows get a full bind.
                super.onBindViewHolder(holder, position, payloads)
            }
        }
    }

    //SWITCH_VIEW_HOLDER
    class SwitchViewHolder(context : Context, itemView: View, clickPublisher: PublishProcessor<Int>): SettingViewHolder(context, itemView, clickPublisher) {
        override fun bind(settingItem: SettingItem) {
            super.bind(settingItem)
            itemView.findViewById<Switch>(R.id.switchValue).isChecked = settingItem.checked
        }

        fun bindChecked(settingItem: SettingItem,checked : Boolean) {
            super.bind(settingItem)
            itemView.findViewById<Switch>(R.id.switchValue).isChecked = checked
        }
    }

    //COLOR_VIEW_HOLDER
    class ColorViewHolder(context : Context, itemView: View, clickPublisher: PublishProcessor<Int>): SettingViewHolder (context, itemView, clickPublisher){
        override fun bind(settingItem: SettingItem) {
            super.bind(settingItem)
            itemView.findViewById<RoundColorView>(R.id.colorValue).color = settingItem.color
        }
    }

    //GAP_VIEW_HOLDER
    class GapViewHolder(context : Context, itemView: View, clickPublisher: PublishProcessor<Int>): SettingViewHolder(context, itemView, clickPublisher)

    //TEXT_VIEW_HOLDER
    class TextViewHolder(context : Context, itemView: View, clickPublisher: PublishProcessor<Int>): SettingViewHolder(context, itemView, clickPublisher) {
        override fun bind(settingItem: SettingItem) {
            super.bind(settingItem)
            itemView.findViewById<TextView>(R.id.textValue).apply {
                // textValue must match the value of one option; with no match or an empty list the
                // value is left blank.
                this.text = settingItem.possibleValues.firstOrNull {it.value == settingItem.textValue}?.title
            }
        }
    }

    //SETTING_VIEW_HOLDER
    open class SettingViewHolder(context: Context, itemView: View, clickPublisher: PublishProcessor<Int>): RecyclerView.ViewHolder(itemView) {
        /**
         * wrapper must exist in every inflated layout, since the click listener is set on it
         * unconditionally; setting_title may be absent, and then the title is skipped.
         */
        private val wrapper = itemView.findViewById<View>(R.id.wrapper)
        private val textView = itemView.findViewById<TextView?>(R.id.setting_title)

        init {
            // adapterPosition is read at tap time, so it reflects the row's current place; it can
            // be NO_POSITION (-1) while the layout is being updated.
            wrapper.setOnClickListener { clickPublisher.onNext(adapterPosition) }
        }

        open fun bind(settingItem: SettingItem) {
            // The header is set in both branches because a recycled holder may still show the
            // header of an earlier item.
            if (settingItem.header) {
                itemView.findViewById<TextView>(R.id.header).apply {
                    visibility = View.VISIBLE
                    text = settingItem.headerText
                }
            } else {
                itemView.findViewById<TextView>(R.id.header).visibility = View.GONE
            }
            textView?.text = settingItem.title
        }
    }
}
