package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.fragments.share.ShareBottomSheetFragment
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayoutListener
import com.brivarex.chat.helpers.dialogs.CheckConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.hidden
import com.brivarex.chat.helpers.toIoMain
import com.brivarex.chat.viewmodel.ChatViewModel
import com.brivarex.chat.viewmodel.ContactsViewModel
import timber.log.Timber
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_chat.*
import kotlinx.android.synthetic.main.sticker_category_sheet.view.*

@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {


    private lateinit var emojiPopup: com.vanniktech.emoji.e_2
    private lateinit var viewModel: ChatViewModel
    private lateinit var viewModelSticker: ContactsViewModel
    private lateinit var chatRecyclerAdapter: MessageAdapter
    private var isSelectMode: Boolean? = false

    enum class AttachType {
        CONTACT,
        FILE,
        GALLERY_IMAGE_COUNT,
        LOCATION,
        GALLERY,
        NONE
    }

    enum class InputState {
        STATE_ATTACH,
        STATE_SEND,
        STATE_EDIT_MESSAGE
    }

    companion object {
        /**
         * Companion state is shared by every ChatFragment instance. chatId starts empty until
         * assigned.
         */
        val audioWaveViews: MutableMap<String, AudioWaveView> = HashMap()
        var chatId: String = ""
    }

    private fun showStickerPack(position: Int) {
        // This stays an empty StickerPack until loadPage emits, so a tap before loading finishes
        // goes through isMine() of the default.
        var selectedStickerPack = StickerPack()
        val bottomSheet = LayoutInflater.from(context).inflate(R.layout.sticker_category_sheet, bottomSheetLayout, false)
        bottomSheet.btnAddRemove.setOnClickListener {
            if(selectedStickerPack.isMine()){
                val d = viewModelSticker.deleteContact(position)
                    .toIoMain()
                    .doOnSubscribe { waitDialog.show() }
                    .doOnComplete { waitDialog.dismiss()}
                    .subscribe({
                        bottomSheetLayout.close()
                    },{
                        it.printStackTrace()
                    })
                d.addTo(compositeDisposable)
            }else{
                val disposable = viewModelSticker.addPack(position)
                    .toIoMain()
                    .doOnSubscribe { waitDialog.show() }
                    .doFinally { waitDialog.dismiss() }
                    .subscribe({
                        bottomSheetLayout.close()

                    },{
                        it.printStackTrace()
                    })
                disposable.addTo(compositeDisposable)
            }
        }
        val getPageDisp  = viewModelSticker.loadPage(position)
            .toIoMain()
            .doOnSubscribe {

                // show loading
                bottomSheet.f_loading.visibility = View.VISIBLE
                bottomSheet.pack_content.visibility = View.GONE

            }
            .doFinally {

                //hide loading
                bottomSheet.f_loading.visibility = View.GONE
                // Content is shown again in doFinally, after both success and error.
                bottomSheet.pack_content.visibility = View.VISIBLE

            }
            .subscribe({
                selectedStickerPack = it

                // set views with data
                bottomSheet.stickerPackCountName.text =  it.countMin.toString() + "/" + it.countMax.toString() +"   "+ it.title
                bottomSheet.btnAddRemove.text = if(it.isMine()) "حذف گروه" else "اضافه کردن گروه"

            },{
                // error
            })
        // The page load is tied to the sheet rather than compositeDisposable. Closing the sheet
        // disposes it, even mid-load.
        bottomSheetLayout.open(bottomSheet)
        // setListener replaces any earlier listener, so only this sheet's load is disposed on
        // close.
        bottomSheetLayout.setListener(object : BottomSheetLayoutListener{
            override fun onClosed() {
                getPageDisp.dispose()
            }
        })
    }

    private fun toggleMessageSelection(position: Int) {

        // Requires a non-null first at this position. The adapter row is redrawn right after.
        chatRecyclerAdapter.messages[position].first!!.setSelected( !chatRecyclerAdapter.messages[position].first!!.isSelected() )

        chatRecyclerAdapter.notifyItemChanged(position)


        // Recounted after the toggle, so this reflects the new state. Zero hides the toolbar.
        var selectedCount = chatRecyclerAdapter.messages.count { it.first?.isSelected() == true }
        if(selectedCount>0){

            if(selectedCount > 1){
                replyBtn.isVisible = false
            }
            if(toolbar_selected_message.visibility == View.GONE){
                toolbar_selected_message.isVisible = true
            }
            selected_count.text = selectedCount.toString()
        }else{
            toolbar_selected_message.isVisible = false
        }
        // In a channel, plain members never see the delete button.
        if(viewModel.conversation.type=="channel"){
            if(viewModel.conversation.role=="member"){
                deleteBtn.hidden()
            }
        }

            // These listeners are reassigned on every toggle, so each button runs the closure from
            // the most recent toggle, and replyBtn uses that call's position.
            closeBtn.setOnClickListener {

                chatRecyclerAdapter.messages.forEachIndexed { i, t ->

                    if (t.first!!.isSelected()) {
                        t.first!!.setSelected(  false )
                        chatRecyclerAdapter.notifyItemChanged(i)
                    }
                }


                toolbar_selected_message.isVisible = false

            }

            forwardBtn.setOnClickListener {

                // Set before the delayed share sheet opens, 500 ms later.
                this.isSelectMode = true

                Handler().postDelayed({
                    ShareBottomSheetFragment.newInstance(chatIdObservable, "forward").open(
                        u(),
                        2131362005
                    )
                }, 500)
            }


            copyBtn.setOnClickListener {

                var msg = ""

                // collects the text messages only, newest first
                chatRecyclerAdapter.messages.filter { it.first!!.isSelected() }
                    .forEach {
                        if (it.first!!.type == 0) {
                            // Each match is prepended, so later list items come first, and each
                            // carries a trailing 3-character " \n ". Selecting "a" then "b" gives
                            // "b \n a \n ", trimmed to "b \n a".
                            msg = it.first!!.content + " \n " + msg
                        }
                    }

                try {
                    if(msg.isNotEmpty()){
                        // drops the trailing separator
                        msg = msg.removeRange(msg.length - 3,msg.length)

                        val clipboard =
                            context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("ExampleChat", msg)
                        clipboard.setPrimaryClip(clip)



                        Toaster.show(context!!, getString(R.string.copied_to_clipboard), 4)
                    }

                }catch (err:Exception){
                    err.printStackTrace()
                }
                // Clears every selection and hides the toolbar, even when no text message was
                // selected and nothing was copied.
                closeBtn.performClick()
            }
            replyBtn.setOnClickListener {

                // Replies to the message at the position most recently toggled, which is not
                // necessarily the only selected one.
                replyMessage = chatRecyclerAdapter.messages[position].first
                onCancelMessage(position)
                voCloseClicked()
                messageAction = "reply"
                closeBtn.performClick()

            }
            deleteBtn.setOnClickListener {

                // true when one of the selected messages is the current user's own, or the user is not a plain member
                isMessageDeletePowerGranted =

                    if(viewModel.conversation.type == "single"){
                        // For a single chat, this is true only if some selected message has
                        // targetId equal to the current user's id. It requires currentUser to be
                        // loaded.
                        chatRecyclerAdapter.messages.count { it.first?.isSelected() == true && viewModel.currentUser.value!!.id == it.first?.targetId } > 0
                    }else if(viewModel.conversation.role=="member"){
                        chatRecyclerAdapter.messages.count { it.first?.isSelected() == true && viewModel.currentUser.value!!.id == it.first?.targetId } > 0
                    }else{
                        true
                    }




                   // The flag decides what the dialog offers. deleteAll is forwarded as chosen,
                   // and the toolbar hides only on success.
                   CheckConfirmDialog(
                       context!!,
                       isMessageDeletePowerGranted,
                       callback = { deleteAll ->

                           viewModel.deleteMultiSelected(deleteAll)
                               .toIoMain()
                               .subscribe({
                                   toolbar_selected_message.isVisible = false

                               },{
                                   Timber.e(it)
                                   Toaster.show(context!!, getString(R.string.ERROR), 3)
                               })
                               .addTo(compositeDisposable)

                   }).show()

            }
    }
}
