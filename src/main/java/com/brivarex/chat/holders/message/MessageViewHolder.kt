/*
 * Binds one chat message into a RecyclerView row: the text with its tappable inline objects, the
 * forward or reply header, the footer, and the selection and highlight state. Taps and long
 * presses on the row and on its reply, forward, avatar and inline-object regions become
 * ActionEvent values that carry the adapter position and go out through clickPublisher. The view
 * itself does no handling. bind chooses a header path by referenceType. Each of bindForward,
 * bindReply and hideForwardReply then calls bindFooter for the time, delivery status and edited
 * label. Subclasses may override bind, clickPublisher and recycle.
 */
package com.brivarex.chat.holders.message

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter.ClickType
import com.brivarex.chat.adapters.MessageAdapter.MessageAction
import com.brivarex.chat.entities.Link
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessagePair
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.meta.ContactMeta
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.entities.meta.StickerMeta
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.ActionEvent
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.hide
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.show
import com.brivarex.chat.viewmodel.ChatViewModel

/**
 * Holder for a message row. context is used for colors, drawables, strings and Glide loads, and
 * clickPublisher receives every ActionEvent this holder emits.
 */
open class MessageViewHolder(
    protected val context: Context,
    itemView: View,
    open val clickPublisher: io.reactivex.processors.PublishProcessor<ActionEvent>
) : RecyclerView.ViewHolder(itemView) {

    /**
     * frameWrapper and consWrapper are declared non-null, so every layout used with this holder
     * must contain both ids. messageText is nullable, so layouts without a text view skip the
     * whole text section of bind.
     */
    private val frameWrapper: FrameLayout = itemView.findViewById(R.id.frameWrapper)
    private val consWrapper: ViewGroup = itemView.findViewById(R.id.consWrapper)
    private val messageText: TextView? = itemView.findViewById(R.id.messageText)

    /**
     * Listeners are registered once per holder, not on every bind. Each one reads adapterPosition
     * when the click happens, so a recycled holder reports the position of the item it currently
     * shows.
     */
    init {
        frameWrapper.setOnClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    ClickType.CLICK,
                    MessageAction.MESSAGE,
                    adapterPosition
                )
            )
        }
        consWrapper.setOnClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    ClickType.CLICK,
                    MessageAction.MESSAGE,
                    adapterPosition
                )
            )
        }
        // The reply and forward regions are optional in the layout; the safe call registers their
        // listeners only when the view exists.
        itemView.findViewById<ConstraintLayout>(R.id.replyWrapper)?.setOnClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    ClickType.CLICK,
                    MessageAction.MESSAGE_REPLY,
                    adapterPosition
                )
            )
        }
        itemView.findViewById<View>(R.id.viewForwardWrapper)?.setOnClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    ClickType.CLICK,
                    MessageAction.MESSAGE_FORWARD,
                    adapterPosition
                )
            )
        }

        // Returning true consumes the long press, so a selection gesture does not also fire the
        // plain MESSAGE click on the same wrapper.
        frameWrapper.setOnLongClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    ClickType.LONG_CLICK,
                    MessageAction.SELECT_MESSAGE,
                    adapterPosition
                )
            )
            true
        }
        consWrapper.setOnLongClickListener {
            clickPublisher.onNext(
                ActionEvent(
                    ClickType.LONG_CLICK,
                    MessageAction.SELECT_MESSAGE,
                    adapterPosition
                )
            )
            true
        }

    }

    /**
     * Requires messageGodObject.first to be non-null. When no attachment user is supplied,
     * message.sender must also be non-null, because the fallback User2 is built from it. The
     * second item of the pair is the message being replied to, and may be null.
     */
    open fun bind(messageGodObject: MessagePair, viewModel: ChatViewModel) {
        val message = messageGodObject.first!!
        val attachedUser: User2 = messageGodObject.attachment ?: User2(
            userId = message.senderId,
            firstName = message.sender!!.firstName,
            lastName = message.sender!!.lastName,
            photo = message.sender!!.photo
        )
        // messages of type 9 are not bound by this holder
        if (arrayOf(9).contains(message.type)) {
            // Returning here skips everything below, including the header, footer, selection and
            // text.
            return
        }
        // incoming message
        if (message.direction == 1) {
            // imgUserAvatar must exist in incoming-message layouts. Its listener is set again on
            // each bind, replacing the previous one.
            val userImage: ImageView = itemView.findViewById(R.id.imgUserAvatar)
            userImage.setOnClickListener {
                clickPublisher.onNext(
                    ActionEvent(
                        ClickType.CLICK,
                        MessageAction.USER_IMAGE,
                        adapterPosition
                    )
                )
            }
            // Only group chats show the sender avatar. A targetType outside the three listed
            // values leaves the avatar's visibility as the previous binding left it.
            when (message.targetType) {
                "group" -> {
                    userImage.visibility = View.VISIBLE
                    userImage.loadAvatar(
                        attachedUser.photo,
                        attachedUser.fullName,
                        attachedUser.userId
                    )
                }
                "channel" -> userImage.visibility = View.GONE
                "single" -> userImage.visibility = View.GONE
            }
        }

        //Content
        when (message.referenceType) {
            "forward" -> {
                // If referenceType is not one of the three listed values, no header branch runs,
                // so bindFooter is not called either for this message.
                bindForward(message)
            }
            "none" -> {
                hideForwardReply(message)
            }
            "reply" -> {
                // The reply header names the replied message's sender. If that sender is the
                // current user, their own full name is used; otherwise the name comes from a
                // view-model lookup. The name stays null when the replied message is missing or
                // the lookup finds no user. viewModel.currentUser must be non-null whenever a
                // replied message is present.
                var replyUserName: String? = null
                if (messageGodObject.second != null) {
                    replyUserName = if (messageGodObject.second!!.senderId == viewModel.currentUser!!.userId) {
                        viewModel.currentUser!!.fullName
                    } else {
                        viewModel.getUserById(messageGodObject.second!!.senderId)?.fullName
                    }
                }
                // bindReply also receives a null replied message, and then shows its
                // deleted-message fallback.
                bindReply(message, messageGodObject.second, replyUserName)
            }
        }

        //Selection
        frameWrapper.setBackgroundColor(
            if (!message.isSelected)
                ContextCompat.getColor(context, 2131100122)
            else
                ContextCompat.getColor(context, 2131099872)
        )

        //Highlight
        if (ChatFragment.highlightedMessageId != message.globalId) {
            // highlightedMessageId is a static field on ChatFragment, so one value is shared by
            // every holder. At most the rows whose globalId equals it show the highlight view.
            val highLightView = itemView.findViewById<View>(R.id.viewHighLight)
            highLightView?.visibility = View.GONE
        } else {
            val highLightView = itemView.findViewById<View>(R.id.viewHighLight)
            highLightView?.visibility = View.VISIBLE
        }

        // The link preview is hidden first, so a recycled row shows a preview only if this
        // message's objects turn it on again.
        if (messageText != null) {
            itemView.findViewById<ConstraintLayout>(R.id.prevLinkWrapper)?.hide()
            when {
                // Content made only of whitespace counts as empty and hides the text view.
                message.content.trim().isNotEmpty() -> {
                    messageText.visibility = View.VISIBLE

                    if (!message.objects.isNullOrEmpty()) {
                        // Each object marks the range from position to position + offset. For
                        // example, on "hello world", position 6 and offset 5 cover "world".
                        // setSpan throws if that range runs past the content length. Three spans
                        // share the same range: a clickable span that emits
                        // INNER_CLICK/MEDIA_CLICK with the object attached, an underline, and, on
                        // incoming messages only, white text.
                        var spannableString = SpannableString(message.content)
                        message.objects!!.forEach {
                            spannableString.setSpan(
                                object : ClickableSpan() {
                                    override fun onClick(widget: View) {
                                        clickPublisher.onNext(
                                            ActionEvent(
                                                ClickType.INNER_CLICK,
                                                MessageAction.MEDIA_CLICK,
                                                adapterPosition,
                                                it
                                            )
                                        )
                                    }
                                },
                                it.position,
                                it.position + it.offset,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            spannableString.setSpan(
                                UnderlineSpan(),
                                it.position,
                                it.position + it.offset,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )

                            if (message.direction == 1) {
                                spannableString.setSpan(
                                    ForegroundColorSpan(
                                        Color.WHITE
                                    ),
                                    it.position,
                                    it.position + it.offset,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                            }
                            // link object inside a message of type 0
                            if (it.type == 3 && message.type == 0) {
                                // Each qualifying link object overwrites the preview views. If
                                // several are present, the last one in the list decides what the
                                // preview shows. If that last one has no title, the preview is
                                // hidden.
                                val linkMessage = it as Link
                                if (linkMessage.title != null) {
                                    val linkWrapper =
                                        itemView.findViewById<ConstraintLayout>(R.id.prevLinkWrapper)
                                    linkWrapper.show()
                                    itemView.findViewById<StyledTextView>(R.id.prevLinkTitle).apply {
                                        text = linkMessage.title
                                    }
                                    itemView.findViewById<StyledTextView>(R.id.prevLinkSubtitle).apply {
                                        text = linkMessage.description
                                    }
                                    // The preview image is loaded from imageUrl into
                                    // prevLinkImage.
                                    GlideApp.with(context)
                                        .load(linkMessage.imageUrl)
                                        .into(
                                            itemView.findViewById<ImageView>(R.id.prevLinkImage)
                                        )
                                } else {
                                    itemView.findViewById<ConstraintLayout>(R.id.prevLinkWrapper)
                                        .hide()
                                }
                            }
                        }

                        messageText.apply {
                            movementMethod = LinkMovementMethod.getInstance() // without LinkMovementMethod, link can not click
                            // BufferType.SPANNABLE keeps the text as a Spannable, so the clickable
                            // spans stay active.
                            setText(spannableString, TextView.BufferType.SPANNABLE)
                        }
                    } else {
                        // Without objects the plain content is set. The preview is hidden again
                        // even though it was already hidden above.
                        messageText.text = message.content
                        itemView.findViewById<ConstraintLayout>(R.id.prevLinkWrapper)
                            ?.hide()
                    }
                }
                else -> {
                    messageText.visibility = View.GONE
                }
            }
        }
    }


    /**
     * Used for messages with no reference. It collapses the shared reply/forward header and then
     * binds the footer.
     */
    private fun hideForwardReply(message: Message) {
        //its top wrapper for both reply and forward
        itemView.findViewById<ConstraintLayout>(R.id.linForwardReplyWrapper).visibility = View.GONE
        bindFooter(message)
    }

    /**
     * timeServer is in seconds, so it is multiplied by 1000 to get the milliseconds DateFormat
     * expects. For example, 90 becomes 90000 ms. "hh:mm" yields two-digit hours and minutes.
     */
    private fun formatTime(time: Long): String {
        return DateFormat.format("hh:mm", time * 1000).toString()
    }


    /**
     * Shows the reply block and hides the forward texts. It then fills the title with replyName
     * and the subtitle with a preview chosen by the replied message's type. It finishes with the
     * footer. For the media types, meta must be non-null and of the matching class (ImageMeta,
     * VideoMeta, StickerMeta, ContactMeta), or the cast throws.
     */
    @SuppressLint("SetTextI18n")
    fun bindReply(message: Message, repliedMessage: Message?, replyName: String?) {
        //Show Reply Wrapper
        itemView.findViewById<ConstraintLayout>(R.id.linForwardReplyWrapper).visibility = View.VISIBLE
        //Hide Forward Text
        itemView.findViewById<StyledTextView>(R.id.forwardHint).visibility = View.GONE
        itemView.findViewById<StyledTextView>(R.id.forwardTitle).visibility = View.GONE
        itemView.findViewById<StyledTextView>(R.id.username).visibility = View.GONE
        //Show Reply Text
        itemView.findViewById<ConstraintLayout>(R.id.replyWrapper).visibility = View.VISIBLE
        itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
        itemView.findViewById<StyledTextView>(R.id.replySubtitle).visibility = View.VISIBLE


        // The title text is set before the type switch, so a branch that hides the title later
        // keeps the text but does not show it.
        itemView.findViewById<StyledTextView>(R.id.replyTitle).text = replyName

        // the preview depends on the type of the replied message
        var content = when (repliedMessage?.type) {
            // A text reply shows its trimmed content and no thumbnail.
            0 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.GONE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
                repliedMessage.content.trim()
            }
            1 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE

                val attachment = repliedMessage.meta!! as ImageMeta
                // A local file is preferred over the remote thumbnail. An empty localPath falls
                // back to remoteThumbUrl.
                val path = if (attachment.localPath.isEmpty()) {
                    attachment.remoteThumbUrl
                } else {
                    attachment.localPath
                }
                GlideApp.with(context)
                    .load(path)
                    .into(itemView.findViewById<ImageView>(R.id.replyImage))

                context.getString(R.string.photo)
            }
            2 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
                val attachment = repliedMessage.meta!! as VideoMeta
                val path = if (attachment.localPath.isEmpty()) {
                    attachment.remoteThumbUrl
                } else {
                    attachment.localPath
                }
                GlideApp.with(context)
                    .load(path)
                    .into(itemView.findViewById<ImageView>(R.id.replyImage))
                context.getString(R.string.video)
            }
            5 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                // Sticker previews hide the title and show only the sticker icon plus its label.
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.GONE
                val sticker = repliedMessage.meta!! as StickerMeta

                GlideApp.with(context)
                    .load(sticker.icon)
                    .into(itemView.findViewById<ImageView>(R.id.replyImage))
                context.getString(R.string.sticker)
            }
            4 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
                GlideApp.with(context)
                    .load(2131233378)
                    .into(itemView.findViewById<ImageView>(R.id.replyImage))
                context.getString(R.string.file)
            }
            3 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
                GlideApp.with(context)
                    .load(2131233385)
                    .into(itemView.findViewById<ImageView>(R.id.replyImage))
                context.getString(R.string.audio)
            }
            6 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
                GlideApp.with(context)
                    .load(2131233547)
                    .into(itemView.findViewById<ImageView>(R.id.replyImage))
                context.getString(R.string.voice)
            }
            7 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
                // Contact replies show the contact's avatar, built from photo, full name and id,
                // in place of a thumbnail.
                val user = repliedMessage.meta!! as ContactMeta
                itemView.findViewById<ImageView>(R.id.replyImage).loadAvatar(
                    user.photo,
                    user.fullName,
                    user.id
                )
                context.getString(R.string.contact_text)
            }
            8 -> {
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.VISIBLE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.VISIBLE
                GlideApp.with(context)
                    .load(2131233378)
                    .into(itemView.findViewById<ImageView>(R.id.replyImage))
                context.getString(R.string.location)
            }
            else -> {
                // Reached when repliedMessage is null (a null subject matches no number) or its
                // type is not listed. Both the image and the title are hidden, leaving only the
                // subtitle text.
                itemView.findViewById<ImageView>(R.id.replyImage).visibility = View.GONE
                itemView.findViewById<StyledTextView>(R.id.replyTitle).visibility = View.GONE
                itemView.findViewById<StyledTextView>(R.id.replySubtitle).visibility = View.VISIBLE
                "DELETED"
            }
        }

        itemView.findViewById<StyledTextView>(R.id.replySubtitle).text = content

        bindFooter(message)
    }

    /**
     * Hides the reply block and shows the forward hint and title. The title is formatted from a
     * string resource with the source's name. message.source and its data must be non-null.
     */
    private fun bindForward(message: Message) {
        //Hide Reply wrapper
        itemView.findViewById<ConstraintLayout>(R.id.replyWrapper).visibility = View.GONE
        //Show Forward wrapper
        itemView.findViewById<ConstraintLayout>(R.id.linForwardReplyWrapper).visibility = View.VISIBLE
        itemView.findViewById<StyledTextView>(R.id.forwardHint).visibility = View.VISIBLE
        //Show Forward Text
        itemView.findViewById<StyledTextView>(R.id.forwardTitle).visibility = View.VISIBLE
        itemView.findViewById<StyledTextView>(R.id.username).visibility = View.GONE

        // sources of type 2 are titled by name, all others by full name
        val source = message.source!!
        if (source.type == 2) {
            itemView.findViewById<StyledTextView>(R.id.forwardTitle).text =
                context.getString(2131886354, source.data!!.name)
        } else {
            itemView.findViewById<StyledTextView>(R.id.forwardTitle).text =
                context.getString(2131886354, source.data!!.fullName)
        }
        bindFooter(message)
    }

    /**
     * Shared last step of all three header paths. It always shows the time, shows a status icon on
     * outgoing messages and hides it on incoming ones, and toggles the edited label.
     */
    private fun bindFooter(message: Message) {
        itemView.findViewById<StyledTextView>(R.id.messageTime).visibility = View.VISIBLE
        itemView.findViewById<StyledTextView>(R.id.messageTime).text =
            formatTime(message.timeServer).trim()
        // outgoing message: show its delivery state
        if (message.direction == 0) {
            itemView.findViewById<ImageView>(R.id.messageStatus).apply {
                // Only delivery states 0, 2 and 4 set an icon. Any other state keeps whatever
                // drawable the view already held.
                when (message.deliveryState) {
                    0 ->
                        this.setImageDrawable(
                            ContextCompat.getDrawable(
                                this@MessageViewHolder.context,
                                2131233383
                            )
                        )
                    2 ->
                        this.setImageDrawable(
                            ContextCompat.getDrawable(
                                this@MessageViewHolder.context,
                                2131233526
                            )
                        )
                    4 ->
                        this.setImageDrawable(
                            ContextCompat.getDrawable(
                                this@MessageViewHolder.context,
                                2131233426
                            )
                        )
                }
            }
        } else {
            // Incoming rows hide the username and the delivery status.
            itemView.findViewById<StyledTextView>(R.id.username).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.messageStatus).visibility = View.GONE
        }
        // The edited label is set explicitly both ways, so a recycled row never keeps the previous
        // message's label.
        if (message.isEdited) {
            itemView.findViewById<StyledTextView>(R.id.tvEdited).visibility = View.VISIBLE
        } else {
            itemView.findViewById<StyledTextView>(R.id.tvEdited).visibility = View.GONE
        }
    }

    /**
     * Empty hook that subclasses can override to release their own resources when the row is
     * recycled.
     */
    open fun recycle() {
    }
}
