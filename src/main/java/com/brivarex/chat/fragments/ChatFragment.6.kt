package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentTransaction
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.Source
import com.brivarex.chat.entities.meta.Meta
import com.brivarex.chat.fragments.stickers.StickersFragment2
import com.brivarex.chat.helpers.ActivityAction
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.dialogs.MyAlertDialog
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.events.ChannelUpdate
import com.brivarex.chat.helpers.events.KickedFromChannel
import com.brivarex.chat.helpers.events.PresenceEvent
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.showSavedMessageStyle
import com.brivarex.chat.helpers.timeAgo
import com.brivarex.chat.helpers.utils.FocusHelper
import com.brivarex.chat.helpers.utils.TimeFormatter
import com.brivarex.chat.viewmodel.ChatViewModel
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_chat.*

@SuppressLint("CheckResult")
class ChatFragment : ChatFragmentBase(), View.OnClickListener {

    enum class AttachType { CONTACT, FILE, GALLERY_IMAGE_COUNT, LOCATION, GALLERY, NONE }
    enum class InputState { STATE_ATTACH, STATE_SEND, STATE_EDIT_MESSAGE }

    companion object {
        /**
         * These live in the companion object, so every ChatFragment instance shares them and
         * entries outlive a single fragment.
         */
        val audioWaveViews: MutableMap<String, AudioWaveView> = mutableMapOf()
        var currentKey: String = ""
    }

    private var disposable: Disposable? = null

    private var emojiPopup:com.vanniktech.emoji.e_2?=null

    private var bottomSheetMessage : Message? = null

    private var menuSheetView: MenuSheetView? = null
    private lateinit var conversation: Conversation
    private lateinit var viewModel: ChatViewModel
    private var chatRecyclerAdapter: MessageAdapter? =null
    // hideStickerPicker reads this with !!, so it must never be set to null.
    private var isSelectMode:Boolean?=false
    private var lastAction:String="none"
    private val disposables = CompositeDisposable()

    private  fun hideStickerPicker(){
        // When the sticker panel is open, it is collapsed to zero height, hidden, and its fragment
        // removed. Its subscription is disposed so it stops delivering.
        if (isSelectMode!!){

            val params = frameSticker!!.layoutParams as ConstraintLayout.LayoutParams

            params.height = dpToPx(0)
            frameSticker.layoutParams = params
            holder1?.setImageResource(R.drawable.ic_emoji)
            isSelectMode = false

            emojiPopup?.c()
            frameSticker.visibility=View.GONE

            FocusHelper().setFocus(activity!!)

            val transaction: FragmentTransaction =
                u().a()
            transaction.a(stickerFragment!!).c()

            disposable?.dispose()


        }
        // The emoji icon is reset whether or not the panel was open.
        holder1?.setImageResource(R.drawable.ic_emoji)

    }

    private var stickerFragment : StickersFragment2? = null

    private fun setupActionBar(view: View) {

        when(viewModel.conversation.type){
            "group","channel"-> {

                viewModel.listenToChannelEvents()

                viewModel.socketServiceEvents.observeOn(AndroidSchedulers.mainThread()).subscribe {
                    when (it) {
                        is KickedFromChannel -> {
                            if (it.direction == MessageDirection.RECEIVED && it.conversationKey == viewModel.conversation.key) {
                                actionBar_status.text = getString(R.string._lastSeenAnHourAgo, TimeFormatter().format(it.time))
                            }
                        }
                        is ChannelUpdate -> {
                            if (it.conversationKey == viewModel.conversation.key) {
                                // Input is disabled before the dialog appears. Cancelling the
                                // dialog sends GO_BACK to the activity.
                                editText.isEnabled = false


                                MyAlertDialog(
                                    context!!,
                                    getString(R.string.eviction_notice),
                                    getString(R.string.eviction_desc),
                                    false,
                                    DialogInterface.OnCancelListener { viewModel.activityActions.onNext(ActivityAction(ActivityAction.ActivityFinishMode.GO_BACK)) }).show()
                            }
                        }
                    }
                }.addTo(disposables)

            }
            "single"->{

                viewModel.listenToUserStatus()

                val d = viewModel.socketServiceEvents.filter { it is PresenceEvent }.map { it as PresenceEvent }
                    .observeOn(AndroidSchedulers.mainThread()).subscribe {

                        // Status 0 shows the last-seen time and any other value shows online. The
                        // text is kept in statusText so the typing reset can restore it.
                        statusText = if(it.status== 0) getString(R.string.last_seen_status, timeAgo(context!!,it.lastSeen)) else getString(R.string.online)
                        actionBar_status.text = statusText

                    }

                d.addTo(disposables)


            }
        }


        val m = viewModel.getTypingObservable(viewModel.conversation.key).subscribe { m ->

            if (activity == null) return@subscribe

            if (m.direction == MessageDirection.RECEIVED) {
                actionBar_status.text = getString(R.string._typing)
            }

        // Every typing event, whatever its direction, schedules a reset 500 ms later that puts the
        // cached presence text back in single chats; groups and channels keep the typing text
        // until another update.
        Flowable.just(1).delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (conversation.type == "single") {
                actionBar_status.text = statusText
            }
        }.addTo(disposables)

    }
        m.addTo(disposables)


        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The trimmed draft is saved before focus changes and the screen closes.
                    viewModel.saveDraft(editText.text.toString().trim())
                    FocusHelper().setFocus(activity!!)
                    viewModel.activityActions.onNext(ActivityAction(ActivityAction.ActivityFinishMode.GO_BACK))
                }
            })

        actionbarHolder.setOnClickListener(this)

        // A conversation with no userId maps to -1, so the comparison below always has a Long to
        // compare.
        val convId = if(conversation.userId==null) -1L else conversation.userId

        val iv = viewModel.currentUser.a()!!

        val userId = iv.id

        // When the conversation's user is the current user, the header uses the saved-messages
        // style and hides the status line.
        if(convId==null || userId!=convId){

            val profilePic = actionBar_profile_pic

            val color = viewModel.conversation.color
            val name = viewModel.conversation.name
            profilePic.loadAvatar(color, name, viewModel.conversation.key)

            actionBar_name.text = viewModel.conversation.name

            actionBar_status.visibility = View.VISIBLE
        }else{
            // Chat with the current user itself
            actionBar_profile_pic.showSavedMessageStyle(name = actionBar_name)
            actionBar_status.visibility = View.GONE
        }

    }

    private fun sendReferencedMessage(
        h: ConversationMessageTarget,
        message: Message
    ) {

        // A message that was itself forwarded keeps its forwardSource, so repeated forwards still
        // point at the first origin rather than this chat.
        val dto = if(message.referenceType=="forward" && message.forwardSource!=null) message.forwardSource else createMessageReference(message)

        val replyToConv = h.conversation
        val replyToMsg = message.text
        val key = replyToConv.type
        val convId:Long = if (replyToConv.userId == null) -1 else replyToConv.userId!!

        sendMessage(
            replyToMsg,
            key,
            convId = convId,
            username = replyToConv.key,
            dto = dto)
    }

    private fun createMessageReference(message: Message): Source {

        // Channel messages reference the channel (type 2). Other messages reference their sender,
        // with type 0 for single chats and 1 otherwise.
        return if(viewModel.conversation.type=="channel"){
            val chatAbSource = Source.Chat(
                viewModel.conversation.key,
                viewModel.conversation.color,
                viewModel.conversation.image,
                message.key,
                null,
                null,
                null,
                viewModel.conversation.name,
                null)

            Source(2,chatAbSource)
        }else{
            // The sender must be known to the view model; the !! throws if findUser returns null.
            val target = viewModel.findUser(message.senderId)!!
            val type = if(viewModel.conversation.type=="single") 0 else 1
            val id: Long = target.id
            val profileImg: String? = target.profileImage
            val imageAlt = target.imageAlt
            val username:String = target.username
            val phone = target.phone
            val color:String = target.color
            val chatAbSource = Source.Chat(null,username, color,null,id,profileImg, imageAlt,null,phone)
            Source(type,chatAbSource)
        }
    }

    private fun sendMessage(replyToMsg: String, replyToConvKey: String,
                            meta: Meta? = null, i: Int = 0, convId: Long = 0, username: String = viewModel.conversation.key, dto: Source? = null) {
        // lastAction picks the reference kind. "reply" and "forward" require bottomSheetMessage to
        // be set, and any other value throws.
        when(lastAction){
            "reply"->{ viewModel.sendMessage(replyToMsg,"reply",bottomSheetMessage!!.key,replyToConvKey,meta,i,bottomSheetMessage) }
            "none"->{ viewModel.sendMessage(replyToMsg,"none","",replyToConvKey,meta, i) }
            "forward"->{ viewModel.sendMessage(replyToMsg, "forward",bottomSheetMessage!!.key,replyToConvKey,bottomSheetMessage!!.meta, bottomSheetMessage!!.contentType,bottomSheetMessage,convId,username,dto)  }
            else -> throw RuntimeException("Invalid Chat Reference View Type")
        }
    }


}
