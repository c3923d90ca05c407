/*
 * Backs a list widget of image entries. Each entry shows a picture loaded from its body, a title,
 * and a check mark when it is enabled. Views are reused through the convertView tag, which holds a
 * ViewHolder. Taps on the check or on the picture are published as (action, index) pairs, so a
 * subscriber decides whether to toggle selection or open the image.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.brivarex.chat.R
import com.brivarex.chat.entities.ChatNotification
import com.brivarex.chat.helpers.GlideHelper
import io.reactivex.processors.PublishProcessor

class GalleryImageSelectAdapter(private var context: Context, private var images: ArrayList<ChatNotification>) : BaseAdapter() {

    enum class ClickAction{ SELECT, OPEN }

    /**
     * Emits SELECT for check-mark taps and OPEN for picture taps, each paired with the item index.
     */
    val clickPublisher = PublishProcessor.create<Pair<ClickAction,Int>>()

    private class ViewHolder {
        var image: ImageView? = null
        var checkBox: ImageView? = null
        var title: TextView? = null
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun getItem(i: Int): Any {
        return getImage(i)
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
        val holder: ViewHolder
        val mConvertView: View
        // A view is inflated only when none is offered for reuse. The holder is cached in the tag
        // so later calls skip the findViewById lookups.
        if (convertView == null) {
            mConvertView = LayoutInflater.from(context)!!.inflate(R.layout.image_item, null)
            holder = ViewHolder()
            holder.image = mConvertView.findViewById(R.id.image) as ImageView
            holder.checkBox = mConvertView.findViewById(R.id.check) as ImageView
            holder.title = mConvertView.findViewById(R.id.text)
            mConvertView.tag = holder
        } else {
            mConvertView = convertView
            holder = convertView.tag as ViewHolder
        }

        // The else branch clears the drawable because a reused view may still show the check of
        // the item it displayed before.
        if (images[i].isEnabled) {
            holder.checkBox!!.setImageResource(R.drawable.action_check_mode)
        } else {
            holder.checkBox!!.setImageDrawable(null)
        }

        GlideHelper.with(context).load(images[i].body).placeholder(R.drawable.bg_gray_corner).centerCrop().into(holder.image!!)

        holder.title!!.text =images[i].title

        // Listeners are set again on every call so a reused view reports the index it shows now,
        // not the one it was built for.
        holder.checkBox!!.setOnClickListener {
            clickPublisher.onNext(Pair(ClickAction.SELECT,i))
        }
        holder.image!!.setOnClickListener {
            clickPublisher.onNext(Pair(ClickAction.OPEN,i))
        }


        return mConvertView
    }

    fun getImage(position: Int): ChatNotification {
        return images[position]
    }

}
