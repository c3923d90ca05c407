/*
 * Renders one challenge card from a VideoStoryEntity: a rounded cover image, the name, the
 * description, the origin line and a compact video count. Five views each send a pair made of a
 * ChallengeClickType and the row's adapter position into one publisher, so the subscriber tells
 * the taps apart by type. The views are found once at construction and reused on every bind.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.dpToPx
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.display.CompactNumberFormatter
import io.reactivex.processors.PublishProcessor

class ChallengeViewHolder(
    private val context: Context,
    itemView: View,
    clickPublisher: PublishProcessor<Pair<ChallengeClickType, Int>>
) : RecyclerView.ViewHolder(itemView) {
    private val tvChallengeName: TextView
    private val tvVideoCount: TextView
    private val tvOriginBy: TextView
    private val tvRecord: TextView
    private val imgPlay: ImageView
    private val tvTrackDesc: TextView
    private val imgChallengePic: ImageView

    /**
     * Each value is sent by exactly one view: CHALLENGE by the name, RECORD by the record label,
     * USERS_VIDEO by the count, ORIGIN_BY by the origin line, and PLAY by the play image.
     */
    enum class ChallengeClickType {
        RECORD,
        CHALLENGE,
        ORIGIN_BY,
        USERS_VIDEO,
        PLAY
    }

    /**
     * The listeners read adapterPosition when a tap happens, so they stay correct after the holder
     * is rebound to another row.
     */
    init {
        tvChallengeName = itemView.findViewById(R.id.tvChallengeName)
        tvVideoCount = itemView.findViewById(R.id.tvVideoCount)
        tvOriginBy = itemView.findViewById(R.id.tvOriginBy)
        tvRecord = itemView.findViewById(R.id.tvRecord)
        imgChallengePic = itemView.findViewById(R.id.imgChallengePic)
        tvTrackDesc = itemView.findViewById(R.id.tvTrackDesc)
        imgPlay = itemView.findViewById(R.id.imgPlay)

        tvChallengeName.setOnClickListener {
            clickPublisher.onNext(Pair(ChallengeClickType.CHALLENGE, adapterPosition))
        }

        tvRecord.setOnClickListener {
            clickPublisher.onNext(Pair(ChallengeClickType.RECORD, adapterPosition))
        }

        tvVideoCount.setOnClickListener {
            clickPublisher.onNext(Pair(ChallengeClickType.USERS_VIDEO, adapterPosition))
        }

        tvOriginBy.setOnClickListener {
            clickPublisher.onNext(Pair(ChallengeClickType.ORIGIN_BY, adapterPosition))
        }

        imgPlay.setOnClickListener {
            clickPublisher.onNext(Pair(ChallengeClickType.PLAY, adapterPosition))
        }
    }

    fun bind(video: VideoStoryEntity, position: Int) {

        // The placeholder shows until the cover loads, and 15 dp converted to pixels is passed to
        // applyRoundedDrawable before the load goes into the image view.
        GlideApp.with(context).load(video.cover)
            .placeholder(2131233606)
            .let { it.applyRoundedDrawable(dpToPx(15)) }
            .into(imgChallengePic)

        // A name of "dance" is shown as "# dance".
        tvChallengeName.text = "# ${video.name}"

        tvTrackDesc.text = video.desc

        // The origin's full name is placed into the challengeOriginBy format string.
        tvOriginBy.text = context.getString(R.string.challengeOriginBy, video.origin.fullName)

        // The videoByUser count is widened to Long and formatted by a new CompactNumberFormatter
        // on each bind, then placed into the challengesVideoCount string.
        tvVideoCount.text = context.getString(
            R.string.challengesVideoCount,
            CompactNumberFormatter().format(video.videoByUser.toLong())
        )
    }
}
