/*
 * Renders a nearby-user result from a GeoFinder item as a name plus avatar and reports taps as the
 * row's adapter position on the shared processor. The holder keeps no state between binds, so each
 * bind fully overwrites what a recycled row showed.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.R
import com.brivarex.chat.helpers.loadAvatar
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.geo.GeoFinder
import com.brivarex.chat.helpers.customviews.StyledTextView
import io.reactivex.processors.PublishProcessor

class ProfileHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>) :
    RecyclerView.ViewHolder(itemView) {
    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    /**
     * Both views are looked up on every bind; the avatar call receives the user's name and id
     * along with the photo.
     */
    fun bind(item: GeoFinder) {
        var tvFullName = itemView.findViewById<StyledTextView>(R.id.tvFullName)
        tvFullName.text = item.user.fullName

        var imgProfilePic = itemView.findViewById<ImageView>(R.id.imgProfilePicture)
        imgProfilePic.loadAvatar(item.user.photo, item.user.fullName, item.user.userId)
    }

}
