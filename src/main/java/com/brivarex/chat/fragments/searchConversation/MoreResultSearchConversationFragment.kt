/*
 * Shows the full result list for one search query and one result kind, both read from the fragment
 * arguments, and fetches the results through SearchViewModel. onCreate injects dependencies and
 * reads the arguments before onViewCreated picks the matching search. That search shows the
 * progress bar while it runs and passes its results to renderResults. renderResults fills the list
 * and turns a tapped row into a Conversation, which is sent on navEvents as an open-conversation
 * request. Every Rx subscription is kept in one CompositeDisposable, which is cleared when the
 * view is destroyed.
 */
package com.brivarex.chat.fragments.searchConversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ItemListAdapter
import com.brivarex.chat.entities.Channel
import com.brivarex.chat.entities.ChatChannel
import com.brivarex.chat.entities.ChatSnapshot
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.SearchViewModel
import timber.log.Timber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import javax.inject.Inject

class MoreResultSearchConversationFragment : BaseFragment() {

    // Sends navigation events such as opening a chat or going back.
    @Inject
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    /**
     * Scoped to this fragment through ViewModelProviders.of(this, ...), so it lasts as long as the
     * fragment, not the activity.
     */
    private lateinit var viewModel: SearchViewModel
    /**
     * Stays empty when there are no arguments, and onViewCreated then shows the no-result label
     * without searching.
     */
    private var searchText = ""
    /**
     * A value outside these four matches no branch of the when in onViewCreated, so no search
     * runs.
     */
    private var searchType = ""   // "user" | "group" | "channel" | "message"
    /**
     * Holds the search subscription and each adapter's click subscription; clear() rather than
     * dispose() lets it accept new subscriptions after the view is recreated.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = context!!.applicationContext as App
        // Must run before navEvents is used by the back button or a row tap, since it is a
        // lateinit set by injection.
        app.diComponent.inject(this)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app))
            .get(SearchViewModel::class.java)

        arguments?.let {
            // The !! throws if the bundle exists but lacks either key.
            searchText = it.getString("searchText")!!
            searchType = it.getString("searchType")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more_result_search_conversation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
        // An empty query skips the request and goes straight to the no-result state in the else
        // branch.
        if (searchText.isNotEmpty()) {
            when (searchType) {
                "user" -> disposables.add(
                    viewModel.searchUsers(searchText)
                        .ioMainSingle()
                        .doOnSubscribe {
                            // Runs when the subscription starts, before any result, so a no-result
                            // label from earlier is hidden while loading.
                            view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.no_result).visibility = View.GONE
                        }
                        .doFinally {
                            // Runs after success, error or disposal alike, so the spinner never
                            // stays visible once the request ends.
                            view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        }
                        .subscribe({ items -> renderResults(view, items) },
                            { err ->
                                view.findViewById<TextView>(R.id.no_result).visibility = View.VISIBLE
                                // On error the list is left unchanged and only the label and the
                                // log report it.
                                Timber.e(err)
                            })
                )

                "group", "channel" -> disposables.add(
                    viewModel.searchGroupChannels(searchText)
                        .ioMainSingle()
                        .doOnSubscribe {
                            view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.no_result).visibility = View.GONE
                        }
                        .doFinally {
                            view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        }
                        .subscribe({ items -> renderResults(view, items) },
                            { err ->
                                view.findViewById<TextView>(R.id.no_result).visibility = View.VISIBLE
                                Timber.e(err)
                            })
                )

                "message" -> disposables.add(
                    viewModel.searchMessages(searchText)
                        .ioMainSingle()
                        .doOnSubscribe {
                            view.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.no_result).visibility = View.GONE
                        }
                        .doFinally {
                            view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                        }
                        .subscribe({ messages ->
                            // Message to Chat, so every kind renders the same way
                            val mapped = messages.map { ms ->
                                ChatSnapshot.Chat(
                                    thread = ms.thread,
                                    photo = ms.sender!!.photo,
                                    name = "${ms.sender?.firstName} ${ms.sender?.lastName}",
                                    username = ms.sender!!.username,
                                    globalId = ms.globalId,
                                    type = ms.targetType
                                )
                            }
                            renderResults(view, mapped)
                        }, { err ->
                            view.findViewById<TextView>(R.id.no_result).visibility = View.VISIBLE
                            Timber.e(err)
                        })
                )
            }
        } else {
            // Without a query the spinner is hidden by hand, since no doFinally will run.
            view.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            view.findViewById<TextView>(R.id.no_result).visibility = View.VISIBLE
        }
    }

    private fun setupToolbar(view: View) {
        view.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.all_result)
        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            // Back goes through the shared navigation stream, not through the fragment manager
            // directly.
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }
    }

    private fun renderResults(view: View, items: List<ChatSnapshot.Chat>) {
        // Runs on every delivered result, including an empty one, so the keyboard used for typing
        // the query closes once results arrive.
        KeyboardHelper().hideKeyboard(activity!!)

        // An empty list leaves the RecyclerView's adapter as it was.
        if (items.isEmpty()) {
            view.findViewById<TextView>(R.id.no_result).visibility = View.VISIBLE
            return
        }
        view.findViewById<TextView>(R.id.no_result).visibility = View.GONE

        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)

        val adapter = ItemListAdapter(items)
        // The emitted idx is used as a position in this same items list, so the adapter must
        // report positions in the order it was given.
        disposables.add(
            adapter.clickPublisher.observeOn(AndroidSchedulers.mainThread()).subscribe { idx ->
                val chat = items[idx]
                // Built on tap rather than up front, so a group lookup reads the view model's
                // current conversation.
                val targetConversation = buildConversation(chat)
                navEvents.onNext(
                    NavigationRequest(
                        NavigationRequest.NavEvent.OPEN_CONVERSATION,
                        conversation = targetConversation
                    )
                )
            }
        )
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    /**
     * Only "user" results become one-to-one chats: the type is stored as "single" and a User2
     * target is built from the row's id, name and photo. Every other type, including message
     * targetTypes, goes through buildGroupConversation.
     */
    private fun buildConversation(chat: ChatSnapshot.Chat): Conversation {
        return when (chat.type) {
            "user" -> Conversation(
                targetId = chat.id!!.toLong(),
                thread = chat.thread.orEmpty(),
                type = if (chat.type == "user") "single" else chat.type,
                targetName = chat.name,
                targetPhoto = chat.photo,
                target = if (chat.type == "user") User2(
                    userId = chat.id!!.toLong(),
                    firstName = chat.name,
                    photo = chat.photo
                ) else null
            )

            else -> buildGroupConversation(chat)
        }

    }

    private fun buildGroupConversation(chat: ChatSnapshot.Chat): Conversation {
        // Looks up a stored conversation by thread so that its access level, target and type carry
        // over instead of being guessed.
        val existingConv = viewModel.getConversation(chat.thread)
        return if (existingConv != null) {
            // A non-null globalId marks the conversation for transient history; when it is null
            // the id is set to "-1", for example for a plain group result, whose globalId stays
            // null.
            Conversation(
                targetId = existingConv.targetId,
                thread = existingConv.thread,
                targetName = existingConv.targetName,
                targetPhoto = existingConv.targetPhoto,
                accessLevel = existingConv.accessLevel,
                type = existingConv.type,
                target = existingConv.target,
                isShowTransientHistory = chat.globalId != null,
                globalIdTransientHistory = if (chat.globalId == null) "-1" else chat.globalId,
                channel = if (chat.type == "channel") Channel(
                    id = chat.id!!.toInt(),
                    type = chat.payment
                ) else null,
                group = if (chat.type == "group") ChatChannel(
                    id = chat.id!!.toInt()
                ) else null
            )
        } else {
            // With no stored conversation the user is assumed to be a "member", and a null thread
            // becomes an empty string.
            Conversation(
                targetId = chat.id!!.toLong(),
                thread = chat.thread.orEmpty(),
                targetName = chat.name,
                targetPhoto = chat.photo,
                isShowTransientHistory = chat.globalId != null,
                type = chat.type,
                accessLevel = "member",
                group = if (chat.type == "group") ChatChannel(
                    id = chat.id!!.toInt()
                ) else null,
                channel = if (chat.type == "channel") Channel(
                    id = chat.id!!.toInt(),
                    type = chat.payment
                ) else null,
                globalIdTransientHistory = if (chat.globalId == null) "-1" else chat.globalId,
            )
        }
    }
        override fun onDestroyView() {
            super.onDestroyView()
            // Cancels any running search and the click subscriptions, whose lambdas capture the
            // view that is being destroyed.
            disposables.clear()
        }
}
