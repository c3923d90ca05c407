/*
 * Searches users, groups, channels and messages as the user types, and turns a tapped result into
 * a navigation request that opens a conversation. Edits in the search field go into a debounced
 * Flowable. Non-empty text calls viewModel.searchAll and showResults fills four sectioned lists.
 * Empty text hides the search panel and shows the user list built in setupResultsList again. Every
 * navigation goes out through viewModel.navEvents. Result rows map a ChatSnapshot.Chat to a
 * Conversation through toConversation, which may call findOrBuildConversation. All subscriptions
 * share one CompositeDisposable, which onDestroyView clears.
 */
package com.brivarex.chat.fragments.searchConversation

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ItemListAdapter
import com.brivarex.chat.adapters.MixedListAdapter
import com.brivarex.chat.App
import com.brivarex.chat.entities.ChatSnapshot
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.ChatChannel
import com.brivarex.chat.entities.Channel
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.SearchViewModel
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_search_conversation.*
import kotlinx.android.synthetic.main.fragment_search_conversation.view.*
import java.util.concurrent.TimeUnit

/**
 * Implements View.OnClickListener so that the four "more" labels share the single onClick
 * dispatcher below.
 */
class SearchConversationFragment : BaseFragment(), View.OnClickListener {
    private lateinit var viewModel: SearchViewModel
    /**
     * Optional starting query read from the arguments. When present, onViewCreated puts it in the
     * search field, so it goes through the same text-change path as typed text.
     */
    private var searchText: String? = null
    /**
     * Holds every subscription made by this fragment. onDestroyView calls clear rather than
     * dispose, so the same instance still accepts subscriptions when the view is created again.
     */
    private val disposables = CompositeDisposable()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses context!!, so it requires the fragment to be attached. Scoping the ViewModel to
        // this fragment keeps it, and its users list, across configuration changes.
        viewModel =
            ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App))
                .get(SearchViewModel::class.java)

        // With no arguments, or no "searchText" key, searchText stays null and the field starts
        // empty.
        arguments?.let {
            searchText = it.getString("searchText")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_search_conversation, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The search input is wired before the field is pre-filled at the end of this method, so
        // the pre-filled text reaches the watcher it registers.
        setupSearchInput(view)
        viewModel.loadUsers()
        setupResultsList(view)

        if (searchText != null) {
            etSearchText.setText(searchText)
            // Moves the cursor to the end of the pre-filled text. For example, "anna" puts the
            // cursor at index 4.
            etSearchText.setSelection(etSearchText.text.toString().length)
        }
    }

    private fun setupResultsList(view: View) {
        val users = viewModel.users
        val messages = arrayListOf<Int>()

        // The second half of the pair starts as an empty list. Only the users list feeds rows
        // here, and the current user's id is passed alongside it.
        val adapter = MixedListAdapter(
            Pair(users, messages),
            viewModel.userSession.user!!.userId
        )

        // The emitted position is used as an index into viewModel.users, so the adapter's row
        // order must match that list. The thread id is derived from both user ids, and the
        // conversation is typed "single".
        adapter.clickSubject.subscribe { position ->
            KeyboardHelper().closeKeyboard(activity!!)
            val user = viewModel.users[position]

            viewModel.navEvents.onNext(
                NavigationRequest(
                    NavEvent.OPEN_CONVERSATION,
                    Conversation(
                        thread = Message.buildConversationId(
                            viewModel.userSession.user!!.userId,
                            user.userId
                        ),
                        type = "single",
                        targetId = user.userId,
                        ownerId = viewModel.userSession.user!!.userId,
                        targetName = user.fullName,
                        targetPhoto = user.photo,
                        target = viewModel.users[position]
                    )
                )
            )

        }.addTo(disposables)

        view.recyclerView.adapter = adapter
        view.recyclerView.layoutManager = LinearLayoutManager(context)
    }

    @SuppressLint("CheckResult")
    private fun setupSearchInput(rootView: View) {
        // Going back is also a navigation request; this fragment does not pop itself.
        rootView.backBtn.setOnClickListener {
            viewModel.navEvents.onNext(NavigationRequest(NavEvent.GO_BACK))
        }

        // Emits the typed search text on every change
        Flowable.create<String>({ emitter ->
            rootView.etSearchText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Runs after every edit. The debounce below only lets a text through once it
                    // has stayed unchanged for 500 ms. For example, "a", "ab" and "abc" typed 200
                    // ms apart produce one search, for "abc". With DROP, texts the subscriber has
                    // not requested are discarded.
                    emitter.onNext(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }, BackpressureStrategy.DROP)
            .debounce(500, TimeUnit.MILLISECONDS)
            .ioMainFlowable()
            .subscribe { text ->


            if (text.isNotEmpty())
                // Only non-empty text is searched. doOnSubscribe shows the spinner and the search
                // panel and hides both the holder and the no-result view. doFinally hides the
                // spinner again whether the search succeeds or fails.
                viewModel.searchAll(text)
                    .ioMainSingle()
                    .doOnSubscribe {
                        rootView.progress.visibility = View.VISIBLE
                        rootView.no_result.visibility = View.GONE
                        rootView.include_search.visibility = View.VISIBLE
                        rootView.holder.visibility = View.GONE
                    }
                    .doFinally {
                        rootView.progress.visibility = View.GONE
                    }
                    .subscribe({
                        // view!! needs the fragment's view to still exist when the result arrives.
                        showResults(view!!, it)
                    }, {
                        // A failed search shows the same state as an empty result, and the error
                        // is logged.
                        showNoResults(rootView)
                        timber.log.Timber.e(it)
                    }).addTo(disposables)
            else {
                // Clearing the field leaves search mode: the spinner, the no-result view and the
                // search panel are hidden, and the plain user list is shown.
                rootView.no_result.visibility = View.GONE
                rootView.include_search.visibility = View.GONE
                rootView.progress.visibility = View.GONE
                rootView.recyclerView.visibility = View.VISIBLE
            }

        }.addTo(disposables)
    }

    /**
     * Hides both the search panel and the main list, so only the no-result view stays visible.
     */
    private fun showNoResults(view: View) {
        view.progress.visibility = View.GONE
        view.no_result.visibility = View.VISIBLE
        view.include_search.visibility = View.GONE
        view.recyclerView.visibility = View.GONE
    }

    private fun showResults(view: View, result: ChatSnapshot) {
        // When all four sections are empty, the screen shows no-result and nothing below runs.
        if (result.users.isEmpty() && result.groups.isEmpty() && result.channels.isEmpty() && result.messages.isEmpty())
            return showNoResults(view)

        view.holder.visibility = View.VISIBLE
        // Sections that an earlier search left empty (and hid) show again, as on a fresh screen.
        listOf(view.linHeaderUser, view.recyclerViewUser, view.linHeaderGroup, view.recyclerViewGroup, view.linHeaderChannel,
            view.recyclerViewChannel, view.linHeaderMessage, view.recyclerViewMessage).forEach { it.visibility = View.VISIBLE }

        // Each section follows the same pattern. It builds an adapter from its own list, and a
        // tapped position indexes that same list. Its "more" label is wired to onClick only when
        // the section has rows; otherwise the header and list are hidden.
        if (result.users.isNotEmpty()) {
            view.recyclerViewUser.layoutManager = LinearLayoutManager(context)
            // Taps are observed on the main thread before the keyboard is closed and navigation is
            // sent.
            ItemListAdapter(result.users).also {
                it.clickPublisher
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { position ->
                        KeyboardHelper().closeKeyboard(activity!!)
                        val item = result.users[position]
                        viewModel.navEvents.onNext(
                            NavigationRequest(
                                NavEvent.OPEN_CONVERSATION,
                                toConversation(chat = item)
                            )
                        )
                    }.addTo(disposables)
                view.recyclerViewUser.adapter = it
            }

            view.tvMoreUser.setOnClickListener(this)
        } else {
            view.linHeaderUser.visibility = View.GONE
            view.recyclerViewUser.visibility = View.GONE
        }

        if (result.groups.isNotEmpty()) {
            view.recyclerViewGroup.layoutManager = LinearLayoutManager(context)
            ItemListAdapter(result.groups).also {
                it.clickPublisher
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { position ->
                        KeyboardHelper().closeKeyboard(activity!!)
                        val item = result.groups[position]
                        viewModel.navEvents.onNext(
                            NavigationRequest(
                                NavEvent.OPEN_CONVERSATION,
                                toConversation(chat = item)
                            )
                        )
                    }.addTo(disposables)
                view.recyclerViewGroup.adapter = it
            }

            view.tvMoreGroup.setOnClickListener(this)
        } else {
            view.linHeaderGroup.visibility = View.GONE
            view.recyclerViewGroup.visibility = View.GONE
        }

        // For channels, the payment field of the row becomes the Channel's type in
        // findOrBuildConversation.
        if (result.channels.isNotEmpty()) {
            view.recyclerViewChannel.layoutManager = LinearLayoutManager(context)
            ItemListAdapter(result.channels).also {
                it.clickPublisher
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { position ->
                        KeyboardHelper().closeKeyboard(activity!!)
                        val item = result.channels[position]
                        viewModel.navEvents.onNext(
                            NavigationRequest(
                                NavEvent.OPEN_CONVERSATION,
                                toConversation(chat = item)
                            )
                        )
                    }.addTo(disposables)
                view.recyclerViewChannel.adapter = it
            }

            view.tvMoreChannel.setOnClickListener(this)
        } else {
            view.linHeaderChannel.visibility = View.GONE
            view.recyclerViewChannel.visibility = View.GONE
        }

        if (result.messages.isNotEmpty()) {
            view.recyclerViewMessage.layoutManager = LinearLayoutManager(context)
            // Message hits are turned into chat rows so the same list adapter can show them. The
            // sender's name and username become the title and username line, and the message's
            // global id becomes the row's global id.
            val list = arrayListOf<ChatSnapshot.Chat>()
            // One row is produced per message hit, in the same order as result.messages, which is
            // what keeps the positions used below valid.
            result.messages.forEach {
                list.add(
                    ChatSnapshot.Chat(
                        thread = it.thread,
                        name = "${it.sender?.firstName} ${it.sender?.lastName}",
                        username = it.sender!!.username,
                        photo = it.sender!!.photo,
                        globalId = it.globalId
                    )
                )
            }

            ItemListAdapter(list).also {
                it.clickPublisher
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { position ->
                        KeyboardHelper().closeKeyboard(activity!!)
                        // The position indexes the converted list, not result.messages, although
                        // both have the same order.
                        val item = list[position]
                        viewModel.navEvents.onNext(
                            NavigationRequest(
                                NavEvent.OPEN_CONVERSATION,
                                toConversation(chat = item)
                            )
                        )
                    }.addTo(disposables)
                view.recyclerViewMessage.adapter = it
            }

            view.tvMoreMessage.setOnClickListener(this)
        } else {
            view.linHeaderMessage.visibility = View.GONE
            view.recyclerViewMessage.visibility = View.GONE
        }
    }

    /**
     * For a "user" row the Conversation is built directly, with no lookup. The type becomes
     * "single" and the target is a minimal User2 holding only the id, the name as firstName and
     * the photo. A null or empty thread becomes "". Every other type, including unknown ones, goes
     * to findOrBuildConversation.
     */
    private fun toConversation(chat: ChatSnapshot.Chat): Conversation {
        return when (chat.type) {
            "user" -> {
                Conversation(
                    thread = if (chat.thread.isNullOrEmpty()) "" else chat.thread!!,
                    type = if (chat.type == "user") "single" else chat.type,
                    targetId = chat.id.toLong(),
                    targetName = chat.name,
                    targetPhoto = chat.photo,
                    target = if (chat.type == "user") User2(
                        userId = chat.id.toLong(),
                        firstName = chat.name,
                        photo = chat.photo
                    ) else null
                )
            }
            "group", "channel" -> {
                findOrBuildConversation(chat)
            }
            else -> findOrBuildConversation(chat)
        }
    }

    /**
     * Looks up a stored conversation by thread. If there is none, it builds one from the row with
     * accessLevel "member". If one exists, it keeps the stored thread, type, target and access
     * level. In both cases, group or channel is rebuilt from the row id according to the row's
     * type. The transient-history fields come only from globalId. For example, a message row with
     * globalId "g1" gives isShowTransientHistory true and id "g1", while a group row without
     * globalId gives false and the fallback "-1".
     */
    private fun findOrBuildConversation(chat: ChatSnapshot.Chat): Conversation {
        val conv = viewModel.getConversation(chat.thread)

        return if (conv == null)
            Conversation(
                thread = if (chat.thread.isNullOrEmpty()) "" else chat.thread!!,
                type = chat.type,
                targetId = chat.id.toLong(),
                targetName = chat.name,
                targetPhoto = chat.photo,
                group = if (chat.type == "group") ChatChannel(id = chat.id.toInt()) else null,
                channel = if (chat.type == "channel") Channel(
                    id = chat.id.toInt(),
                    type = chat.payment
                ) else null,
                accessLevel = "member",
                globalIdTransientHistory = chat.globalId ?: "-1",
                isShowTransientHistory = chat.globalId != null
            )
        else
            Conversation(
                thread = conv.thread,
                type = conv.type,
                targetId = conv.targetId,
                targetName = conv.targetName,
                targetPhoto = conv.targetPhoto,
                target = conv.target,
                group = if (chat.type == "group") ChatChannel(id = chat.id.toInt()) else null,
                channel = if (chat.type == "channel") Channel(
                    id = chat.id.toInt(),
                    type = chat.payment
                ) else null,
                accessLevel = conv.accessLevel,
                isShowTransientHistory = chat.globalId != null,
                globalIdTransientHistory = chat.globalId ?: "-1"
            )
    }

    /**
     * Compares the clicked view against the four labels. Each label sends the field's current
     * text, not the text that was last searched, together with its section key.
     */
    override fun onClick(view: View) {
        when (view) {
            tvMoreUser -> viewModel.navEvents.onNext(
                NavigationRequest(
                    NavEvent.OPEN_MORE_SEARCH_RESULT_CONVERSATION,
                    etSearchText.text.toString(), "user"
                )
            )

            tvMoreGroup -> viewModel.navEvents.onNext(
                NavigationRequest(
                    NavEvent.OPEN_MORE_SEARCH_RESULT_CONVERSATION,
                    etSearchText.text.toString(), "group"
                )
            )

            tvMoreChannel -> viewModel.navEvents.onNext(
                NavigationRequest(
                    NavEvent.OPEN_MORE_SEARCH_RESULT_CONVERSATION,
                    etSearchText.text.toString(), "channel"
                )
            )

            tvMoreMessage -> viewModel.navEvents.onNext(
                NavigationRequest(
                    NavEvent.OPEN_MORE_SEARCH_RESULT_CONVERSATION,
                    etSearchText.text.toString(), "message"
                )
            )
        }
    }

    override fun onDestroyView() {
        // Stops pending searches and click streams before the views they touch are released.
        disposables.clear()
        super.onDestroyView()
    }

}
