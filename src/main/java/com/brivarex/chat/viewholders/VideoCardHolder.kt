package com.brivarex.chat.viewholders

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.brivarex.chat.R
import com.brivarex.chat.ResourceIds.ViewIds
import com.brivarex.chat.autoPlayVideo.AutoPlayViewHolder
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.AnimatorEndListener
import com.brivarex.chat.helpers.HelperUtils
import io.reactivex.h.b_2

/**
 * Each tappable child reports its own VideoAction paired with the row position, so one subscriber
 * handles every card action.
 */
class VideoCardHolder(private val context: Context, itemView: View, clickPublisher: b_2<Pair<VideoAction, Int>>) :
    AutoPlayViewHolder(itemView) {

    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_VIDEO, adapterPosition))
        }
        itemView.findViewById<ImageView>(ViewIds.imgOriginUser).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_CREATOR_USER, adapterPosition))
        }


        itemView.findViewById<ImageView>(ViewIds.imgFavorite).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_LIKE, adapterPosition))
        }


        itemView.findViewById<ImageView>(ViewIds.imgShare).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_SHARE, adapterPosition))
        }

        itemView.findViewById<ImageView>(ViewIds.imgAddFile).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.SELECT_VIDEO, adapterPosition))
        }

    }

    enum class VideoAction {
        SELECT_VIDEO, CLICK_VIDEO, CLICK_CREATOR_USER, CLICK_LIKE, CLICK_SHARE
    }


    /**
     * Playback starts whenever the auto-play logic reports this card visible. onHidden adds
     * nothing beyond the base class.
     */
    override fun onVisible() {
        super.onVisible()
        playVideo()
    }


    override fun onHidden() {
        super.onHidden()

    }

    /**
     * When isShowMenu is false, only the menu fades out. Text and images keep whatever the
     * recycled view last showed.
     */
    fun bind(video: VideoStoryEntity, pos: Int, isScroll: Boolean) {

        if (video.isShowMenu) {

            setMenuAlpha(1f)


            val tvChallengeName = itemView.findViewById<TextView>(ViewIds.tvChallengeName)
            tvChallengeName.text = "#${video.name}"

            val imgChallengePic = itemView.findViewById<ImageView>(ViewIds.imgChallengePic)
            HelperUtils.loadAvatar(imgChallengePic, video.cover, video.name, pos, HelperUtils.dpToPx(25))


            val tvOriginBy = itemView.findViewById<TextView>(ViewIds.tvOriginBy)
            tvOriginBy.text = context.getString(R.string.origin_by, video.origin.artistName)

            val tvTrackDesc = itemView.findViewById<TextView>(ViewIds.tvTrackDesc)
            tvTrackDesc.text = video.origin.description

            val tvTrackName = itemView.findViewById<TextView>(ViewIds.tvTrackName)
            tvTrackName.text = video.origin.title


            val imgOriginUser = itemView.findViewById<ImageView>(ViewIds.imgOriginUser)
            HelperUtils.loadAvatar(imgOriginUser, video.user.photo, video.name, pos, HelperUtils.dpToPx(10))

            val tvOriginUser = itemView.findViewById<TextView>(ViewIds.tvOriginUser)
            tvOriginUser.text = video.user.fullName

            val tvFavorite = itemView.findViewById<TextView>(ViewIds.tvFavorite)
            // The "K" suffix is always appended, so a like value of 12 shows "12 K".
            tvFavorite.text = "${video.like} K"


            if (video.isLike) {

                itemView.findViewById<ImageView>(ViewIds.imgFavorite).setImageResource(R.drawable.ic_favorite_pink)

                // The center heart pops only when isScroll is true. Otherwise it is hidden at
                // once.
                if (isScroll) {
                    // shrink and fade in the center heart, then hide it after a short delay

                    itemView.findViewById<ImageView>(ViewIds.imgLikeCenter).alpha = 0f
                    // Scale is reduced from its current value: from 1f it becomes 0.3f, then grows
                    // back to 1f over 200ms. The heart is hidden 500ms after the animation ends,
                    // about 700ms in total.
                    itemView.findViewById<ImageView>(ViewIds.imgLikeCenter).scaleX -= 0.7f
                    itemView.findViewById<ImageView>(ViewIds.imgLikeCenter).scaleY -= 0.7f
                    HelperUtils.show(itemView.findViewById(ViewIds.imgLikeCenter))
                    itemView.findViewById<ImageView>(ViewIds.imgLikeCenter).animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setDuration(200).setListener(object : AnimatorEndListener() {
                            override fun onAnimationEnd(animation: Animator) {
                                // Handler() binds to the current thread's looper, which is the UI
                                // thread inside an animator callback.
                                Handler().postDelayed({
                                    HelperUtils.hide(itemView.findViewById(ViewIds.imgLikeCenter))
                                }, 500)
                            }
                        }).start()
                } else {
                    HelperUtils.hide(itemView.findViewById(ViewIds.imgLikeCenter))
                }

            } else {
                itemView.findViewById<ImageView>(ViewIds.imgFavorite).setImageResource(R.drawable.ic_favorite_gray)
                HelperUtils.hide(itemView.findViewById(ViewIds.imgLikeCenter))
            }

        } else {
            setMenuAlpha(0f)
        }


    }

    /**
     * a is expected to be exactly 1f or 0f. Every menu view fades to a over 300ms.
     */
    private fun setMenuAlpha(a: Float) {
        if (a == 1f) {
            // The group is made visible before the fade-in starts, so the alpha change can be
            // seen.
            HelperUtils.show(itemView.findViewById<Group>(ViewIds.groupMenu))
        }
        itemView.findViewById<TextView>(ViewIds.tvChallengeName).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(ViewIds.tvOriginBy).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(ViewIds.tvTrackDesc).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(ViewIds.tvTrackName).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<ImageView>(ViewIds.imgVideoIcon).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(ViewIds.imgOriginUser).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(ViewIds.tvOriginUser).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(ViewIds.imgFavorite).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(ViewIds.tvFavorite).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(ViewIds.imgShare).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(ViewIds.tvShare).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(ViewIds.imgChallengePic).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<ImageView>(ViewIds.imgAddFile).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<View>(ViewIds.viewUnderline).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<View>(ViewIds.viewTransparent).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<View>(ViewIds.viewLine).animate().alpha(a).setDuration(300).start()
        if (a == 0f) {
            HelperUtils.show(itemView.findViewById<Group>(ViewIds.groupMenu))
        }

    }

}
