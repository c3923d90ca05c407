package com.brivarex.chat.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.ResourceIds.ViewIds
import com.brivarex.chat.entities.geo.GeoFinder
import com.brivarex.chat.helpers.HelperUtils
import com.brivarex.chat.helpers.customviews.StyledTextView
import io.reactivex.h.b_2

/**
 * Views are looked up on every bind rather than cached in fields.
 */
class ProfileHolder(private val context: Context, itemView: View, clickPublisher: b_2<Int>) :
    RecyclerView.ViewHolder(itemView) {
    init {
        itemView.setOnClickListener {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed,
            // so subscribers receive it unchanged.
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bind(item: GeoFinder) {
        var tvFullName = itemView.findViewById<StyledTextView>(ViewIds.tvFullName)
        tvFullName.text = item.user.fullName

        var imgProfilePic = itemView.findViewById<ImageView>(ViewIds.imgProfilePicture)
        HelperUtils.loadAvatar(imgProfilePic, item.user.photo, item.user.fullName, item.user.userId)
    }

}
