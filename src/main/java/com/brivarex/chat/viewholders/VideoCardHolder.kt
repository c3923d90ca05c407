/*
 * Binds a full-screen video story card whose overlay menu (challenge, track, creator, likes,
 * share) fades in or out, and reports taps on the card and its controls as an action plus adapter
 * position. Playback is driven by the AutoPlayViewHolder base: when it reports the card visible,
 * the video starts. bind decides the menu state from the story and, when the story is liked and
 * isScroll is set, plays a short heart animation. All views are looked up by id each time rather
 * than cached.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.show
import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.brivarex.chat.R
import com.brivarex.chat.autoPlayVideo.AutoPlayViewHolder
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.AnimatorEndListener
import io.reactivex.processors.PublishProcessor

class VideoCardHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Pair<VideoAction, Int>>) :
    AutoPlayViewHolder(itemView) {

    /**
     * Each control has its own listener, so a tap on the creator avatar, like, share or add button
     * emits that action instead of CLICK_VIDEO for the whole card.
     */
    init {
        itemView.setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_VIDEO, adapterPosition))
        }
        itemView.findViewById<ImageView>(R.id.imgOriginUser).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_CREATOR_USER, adapterPosition))
        }


        itemView.findViewById<ImageView>(R.id.imgFavorite).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_LIKE, adapterPosition))
        }


        itemView.findViewById<ImageView>(R.id.imgShare).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.CLICK_SHARE, adapterPosition))
        }

        itemView.findViewById<ImageView>(R.id.imgAddFile).setOnClickListener {
            clickPublisher.onNext(Pair(VideoAction.SELECT_VIDEO, adapterPosition))
        }

    }

    enum class VideoAction {
        SELECT_VIDEO, CLICK_VIDEO, CLICK_CREATOR_USER, CLICK_LIKE, CLICK_SHARE
    }


    /**
     * The base class is notified first, then playback starts; onHidden below only defers to the
     * base class.
     */
    override fun onVisible() {
        super.onVisible()
        playVideo()
    }


    override fun onHidden() {
        super.onHidden()

    }

    /**
     * When isShowMenu is false only the menu fades out; the texts and images keep whatever a
     * previous bind put there.
     */
    fun bind(video: VideoStoryEntity, pos: Int, isScroll: Boolean) {

        if (video.isShowMenu) {

            setMenuAlpha(1f)


            val tvChallengeName = itemView.findViewById<TextView>(R.id.tvChallengeName)
            // A name of "dance" is shown as "#dance".
            tvChallengeName.text = "#${video.name}"

            val imgChallengePic = itemView.findViewById<ImageView>(R.id.imgChallengePic)
            imgChallengePic.loadAvatar(video.cover, video.name, pos, dpToPx(25))


            val tvOriginBy = itemView.findViewById<TextView>(R.id.tvOriginBy)
            tvOriginBy.text = context.getString(R.string.origin_by, video.origin.fullName)

            val tvTrackDesc = itemView.findViewById<TextView>(R.id.tvTrackDesc)
            tvTrackDesc.text = video.origin.desc

            val tvTrackName = itemView.findViewById<TextView>(R.id.tvTrackName)
            tvTrackName.text = video.origin.videoName


            val imgOriginUser = itemView.findViewById<ImageView>(R.id.imgOriginUser)
            imgOriginUser.loadAvatar(video.user.photo, video.name, pos, dpToPx(10))

            val tvOriginUser = itemView.findViewById<TextView>(R.id.tvOriginUser)
            tvOriginUser.text = video.user.fullName

            val tvFavorite = itemView.findViewById<TextView>(R.id.tvFavorite)
            // The like count gets a literal K suffix, so like = 12 shows "12 K".
            tvFavorite.text = "${video.like} K"


            // The favorite icon and the center heart are set in both branches, so a recycled card
            // never keeps the previous story's like state.
            if (video.isLike) {

                itemView.findViewById<ImageView>(R.id.imgFavorite).setImageResource(R.drawable.ic_favorite_pink)

                // The center heart animates only when isScroll is true; otherwise a liked story
                // shows just the pink icon.
                if (isScroll) {
                    // shrink and fade in the center heart, then hide it after a short delay

                    itemView.findViewById<ImageView>(R.id.imgLikeCenter).alpha = 0f
                    // The scale is reduced from its current value, so from 1 it drops to 0.3 and
                    // then grows back to 1 over 200 ms.
                    itemView.findViewById<ImageView>(R.id.imgLikeCenter).scaleX -= 0.7f
                    itemView.findViewById<ImageView>(R.id.imgLikeCenter).scaleY -= 0.7f
                    itemView.findViewById<ImageView>(R.id.imgLikeCenter).show()
                    itemView.findViewById<ImageView>(R.id.imgLikeCenter).animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setDuration(200).setListener(object : AnimatorEndListener() {
                            override fun onAnimationEnd(animation: Animator) {
                                // The heart stays for 500 ms after the 200 ms grow ends, so it is
                                // on screen about 0.7 s in total.
                                Handler().postDelayed({
                                    itemView.findViewById<ImageView>(R.id.imgLikeCenter).hide()
                                }, 500)
                            }
                        }).start()
                } else {
                    itemView.findViewById<ImageView>(R.id.imgLikeCenter).hide()
                }

            } else {
                itemView.findViewById<ImageView>(R.id.imgFavorite).setImageResource(R.drawable.ic_favorite_gray)
                itemView.findViewById<ImageView>(R.id.imgLikeCenter).hide()
            }

        } else {
            setMenuAlpha(0f)
        }


    }

    /**
     * Only 1 and 0 change the group's visibility; any other value just fades the views and leaves
     * the group as it was.
     */
    private fun setMenuAlpha(a: Float) {
        // Showing the group before the fade lets the fade-in from the current alpha be seen.
        if (a == 1f) {
            (itemView.findViewById<Group>(R.id.groupMenu)).show()
        }
        // Every menu view gets the same 300 ms alpha animation, and all of them start together.
        itemView.findViewById<TextView>(R.id.tvChallengeName).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(R.id.tvOriginBy).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(R.id.tvTrackDesc).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(R.id.tvTrackName).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<ImageView>(R.id.imgVideoIcon).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(R.id.imgOriginUser).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(R.id.tvOriginUser).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(R.id.imgFavorite).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(R.id.tvFavorite).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(R.id.imgShare).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<TextView>(R.id.tvShare).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<ImageView>(R.id.imgChallengePic).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<ImageView>(R.id.imgAddFile).animate().alpha(a).setDuration(300).start()

        itemView.findViewById<View>(R.id.viewUnderline).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<View>(R.id.viewTransparent).animate().alpha(a).setDuration(300).start()
        itemView.findViewById<View>(R.id.viewLine).animate().alpha(a).setDuration(300).start()
        // For 0 the group is hidden right after the fades start, not after they finish.
        if (a == 0f) {
            (itemView.findViewById<Group>(R.id.groupMenu)).hide()
        }

    }

}
