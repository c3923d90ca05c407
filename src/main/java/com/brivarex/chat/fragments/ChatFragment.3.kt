package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaRecorder
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivarex.chat.R
import com.brivarex.chat.adapters.GroupMemberAdapter
import com.brivarex.chat.adapters.MessageAdapter
import com.brivarex.chat.helpers.audiowave.AudioWaveView
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.dialogs.MessageDialog
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.gone
import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.mention.ContactsHelper
import com.brivarex.chat.helpers.mention.MentionQueryListener
import com.brivarex.chat.helpers.mention.MentionVisibilityListener
import com.brivarex.chat.helpers.show
import com.brivarex.chat.viewmodel.ChatViewModel
import com.vanniktech.emoji.e_2
import timber.log.Timber
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_chat.*

@SuppressLint("CheckResult")
class ChatFragment : BaseFragment(), View.OnClickListener {

    private val disposables = CompositeDisposable()
    private val pendingDisposables = CompositeDisposable()

    private var mediaAdapter: GroupMemberAdapter? = null
    private var emojiPopup: e_2? = null

    private lateinit var linearLayoutManager: LinearLayoutManager

    private var layoutManager: LinearLayoutManager? = null

    private var contactsHelper: ContactsHelper? = null
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    private var isLoading = false
    private var menuSheetView: MenuSheetView? = null
    private var isSelectMode: Boolean? = false
    private var isScrollEnabled = false

    private lateinit var viewModel: ChatViewModel
    private var chatRecyclerAdapter: MessageAdapter? = null


    private fun setupMentions() {

        layoutManager = LinearLayoutManager(context!!)
        layoutManager!!.a(true)

        mediaAdapter = GroupMemberAdapter(
            context!!,
            viewModel.searchResult.a()
        )
        mediaAdapter!!.clickSubject
            .c(Consumer { position: Int ->

                //get text before mention
                val currentText = editText.text.toString()
                // Swaps every "@" plus the current query in the text for "@" plus the picked
                // username, e.g. "hi @jo" with username "john" becomes "hi @john".
                val mention = currentText.replace(
                    "@$searchQuery",
                    "@" + viewModel.searchResult.a()[position].username
                )

                //set final text
                editText.setText(mention)

                recycler_mention.gone()
                // Cleared so the next pick does not match against a query that has already been
                // replaced.
                searchQuery = ""
                // setText leaves the cursor at the start, so it is moved to the end of the new
                // text.
                editText.setSelection(editText.text.toString().length)

                val user = viewModel.searchResult.a()[position];
                // A later pick of the same username overwrites this entry.
                viewModel.mentionableUsers[user.username] = user
            })

        recycler_mention.layoutManager = layoutManager
        recycler_mention.adapter = mediaAdapter
        // Top padding is a third of the list's current height, e.g. 300px gives 100px. It is 0 if
        // the view has not been laid out yet.
        recycler_mention.setPadding(
            0,
            recycler_mention.height / 3,
            0,
            0
        )

        // The popup and its listeners are built inside the emitter, so they exist only once this
        // Flowable is subscribed. With DROP, queries typed while downstream has no pending request
        // are discarded.
        val mentionQueries = Flowable.create<String>(
            { emitter ->
                contactsHelper = ContactsHelper.MentionPopupBuilder(
                    activity,
                    editText
                ).setThreshold(5)
                    .setQueryListener(MentionQueryListener {
                        searchQuery = it
                        emitter.onNext(it)
                    })
                    .setVisibilityListener(MentionVisibilityListener { visible ->
                        if (visible) {
                            recycler_mention.show()
                        } else {
                            recycler_mention.gone()
                            searchQuery = ""
                        }
                    }).build()
            },
            BackpressureStrategy.DROP
        ).b(500, TimeUnit.MILLISECONDS)
        val disposable = mentionQueries.ioMainFlowable()
            .c(Consumer { it ->
                loadMentionUsers(it)
            })
        disposable.addTo(disposables)
    }

    private fun loadMentionUsers(query: String) {
        val disposable = viewModel.loadMentionUsers(query).ioMainSingle().a(
            Consumer { model ->

                if (model.members.size > 0) {
                    mediaAdapter!!.notifyListChanged()
                    recycler_mention.show()

                } else {
                    recycler_mention.gone()
                }
            },
            Consumer { error ->
                Timber.d(error)
                // A failed lookup also hides the list.
                recycler_mention.gone()
            })
        disposable.addTo(disposables)
    }


    // Order matters. An open sheet closes first, then select mode ends. Only after that is the
    // trimmed draft text passed on, and returning false lets the default back handling run.
    override fun onBackPressed(): Boolean {
        if (bottomSheetLayout.isSheetVisible) {
            bottomSheetLayout.hideSheet()
            return true
        }
        // Throws if isSelectMode has been set to null.
        if (isSelectMode!!) {
            hideStickerPicker()
            return true
        }

        viewModel.updateConversationName(editText.text.toString().trim())
        return false
    }

    override fun onDestroyView() {
        emojiPopup = null
        // These subscriptions update views, so they end with the view. pendingDisposables are not
        // cleared here, only in E().
        disposables.a()
        super.onDestroyView()
    }

    override fun E() {

        viewModel.voicePlayer.a()
        // These companion values are shared by every instance, so they are reset here. Only this
        // class can assign audioWaveViews.
        ChatFragment.audioWaveViews = null
        currentKey = ""
        pendingDisposables.a()
        super.E()
    }

    override fun onClick(v: View) {

        if (v == actionbarHolder) {
            KeyboardHelper().hideKeyboard(activity!!)

            // Any other conversation type does nothing.
            when (viewModel.conversation.type) {
                "single" -> viewModel.openUserInfo()
                "group" -> viewModel.openConversationInfo()
                "channel" -> viewModel.openConversationInfo()
            }
        } else if (v == tvJoin) {
            joinConversation()
        } else if (v == tvMute) {
            viewModel.toggleMute().ioMainSingle().a(
                Consumer { success ->
                    tvMute.text =
                        if (success) getString(R.string.conversation_unmute) else getString(R.string.conversation_mute)
                },
                Consumer<Throwable> { Timber.d(it) }
            ).addTo(
                disposables
            )
        } else if (v == tvBlocked) {

            // Throws if the conversation has no peer id or that user cannot be found.
            val id = viewModel.conversation.peerId!!
            val peer = viewModel.getUserById(id)!!
            // Unblocking runs only for a blocked peer. Otherwise the failure dialog is shown
            // without a request.
            if (peer.isBlocked)
                viewModel.unBlockUser(
                    viewModel.conversation.peerId!!
                ).ioMainCompletable()
                    .a(Consumer {
                        waitDialog.show()
                    })
                    .b(
                        Action {
                            waitDialog.dismiss()
                        }
                    )
                    .a(
                        Action {
                            tvBlocked.visibility = View.GONE
                        },
                        Consumer {
                            MessageDialog(
                                context!!,
                                getString(R.string.block_failed),
                                getString(R.string.block_failed_desc)
                            ).show()
                        }
                    ).addTo(disposables)
            else
                MessageDialog(
                    context!!,
                    getString(R.string.block_failed),
                    getString(R.string.block_failed_desc)
                ).show()
        } else if (v == viewGallery) {
            attach(AttachType.GALLERY)
        } else if (v == viewFile) {
            attach(AttachType.FILE)
        } else if (v == viewContact) {
            attach(AttachType.CONTACT)
        } else if (v == viewLocation) {
            attach(AttachType.LOCATION)
        } else if (v == img_clear_selected) {
            setSelectedCount(0)
            clearMediaSelection()

        } else if (v == img_send) {
            isScrollEnabled = false
            sendMediaSelection()
            // Returns one result per selected item, each with an empty "des".
            for (item in getSelectedMedia()) {

                returnResult(
                    Intent()
                        .putExtra("image_path", item.body)
                        .putExtra("des", "")
                )
            }

        } else if (v == fabArrowDown) {
            linearLayoutManager!!.e(0)
        }
    }

    private fun joinConversation() {
        // Types other than group or channel throw before any subscription is made.
        val disposable = when (viewModel.conversation.type) {
            "group" -> viewModel.joinGroup()
            "channel" -> viewModel.joinChannel()
            else -> throw RuntimeException()
        }.ioMainSingle()
            .a(Consumer {
                waitDialog.show()
            })
            .a(
                Action {
                    waitDialog.dismiss()
                }
            )
            .a(
                Consumer {
                    tvChatMessage.gone()
                    recyclerView.show()
                    tvJoin.gone()


                    viewModel.saveConversation()
                    // Only channel members get the mute toggle, and its click listener is attached
                    // here.
                    if (viewModel.conversation.type == "channel" && viewModel.conversation.role == "member") {
                        tvMute.visibility = View.VISIBLE
                        tvMute.setOnClickListener(this@ChatFragment)
                    } else {
                        tvMute.visibility = View.GONE
                    }
                },
                Consumer {
                    Toaster.show(
                        context!!,
                        getString(R.string.not_allow_to_join_conversation), 3
                    )
                    Timber.e(it)
                })
        disposable.addTo(disposables)
    }

    companion object {

        var audioWaveViews: MutableMap<String, AudioWaveView>? = null
            private set


        var currentKey: String = ""

    }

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
}
