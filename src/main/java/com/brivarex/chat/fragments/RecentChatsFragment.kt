/*
 * Lists two create actions, a divider, then one row per user from userDao.getSingleChatUsers(),
 * and turns row taps into NavigationRequests on navEvents. Each holder pushes its adapter position
 * into a shared PublishProcessor. getClickPublisher maps that position back to its view type and
 * payload, either a ChatAction or a User2. The fragment's subscription then emits START_GROUP,
 * START_CHANNEL, or OPEN_CONVERSATION with a newly built Conversation. The subscription lives in
 * disposables and is cleared in onDestroyView, so every view creation gets a fresh adapter and
 * subscription. getItemViewType, onBindViewHolder and getClickPublisher share one position layout
 * through headerCount, so changing the rows means changing all three.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.helpers.showSavedMessageStyle
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.Action.OPEN_CONVERSATION
import com.brivarex.chat.helpers.NavigationRequest.Action.START_CHANNEL
import com.brivarex.chat.helpers.NavigationRequest.Action.START_GROUP
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.persistence.ConversationDao
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_all_tab_child.*

//list of create group/channel actions followed by the stored users
class RecentChatsFragment : BaseFragment() {

    // Queried once per onViewCreated; the returned list is handed to the adapter as is.
    lateinit var userDao: ConversationDao
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    // user must be non-null when the view is created, since onViewCreated reads it with !!.
    lateinit var userSession: CurrentUserHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (context!!.applicationContext as App).diComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_all_tab_child, container, false)
    }


    // Holds the click subscription; clear() in onDestroyView disposes it but keeps the container
    // usable for the next view.
    private val disposables = CompositeDisposable()
    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(context)

        val users = userDao.getSingleChatUsers()
        val ownUser = userSession.user!!
        // The current user's id lets the adapter give the user's own row the saved-messages style.
        val adapter = RecentRclAdapter(context!!, users, ownUser.userId)
        adapter.getClickPublisher()
            .subscribe {
                // first is the view type: 0 means second is a ChatAction, 1 means second is a
                // User2.
                when (it.first) {
                    0 -> {
                        when (it.second as RecentRclAdapter.ActionHolder.ChatAction) {
                            RecentRclAdapter.ActionHolder.ChatAction.CREATE_GROUP -> {
                                navEvents.onNext(NavigationRequest(START_GROUP))
                            }
                            RecentRclAdapter.ActionHolder.ChatAction.CREATE_CHANNEL -> {
                                navEvents.onNext(NavigationRequest(START_CHANNEL))
                            }
                        }
                    }
                    1 -> {
                        val user2 = it.second as User2
                        // Opens a one-to-one conversation whose id Message.buildConversationId
                        // derives from both user ids; the other user's name and photo are used for
                        // display, and the User2 is passed as target.
                        navEvents.onNext(
                            NavigationRequest(
                                OPEN_CONVERSATION,
                                Conversation(
                                    Message.buildConversationId(userSession.user!!.userId, user2.userId),
                                    "single",
                                    user2.userId,
                                    userSession.user!!.userId,
                                    user2.fullName,
                                    user2.photo,
                                    target = user2
                                )
                            )
                        )
                    }
                }
            }.addTo(disposables)

        // Attached after subscribing: a PublishProcessor drops items that arrive with no
        // subscriber, and rows can only be clicked once the adapter is set.
        recyclerView.adapter = adapter
    }


    class RecentRclAdapter(private val context: Context, private val users:List<User2>,private val currentUserId:Long) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Receives the adapter positions from holder clicks; it does not buffer, so only current
         * subscribers see each click.
         */
        private val _clickPublisher: PublishProcessor<Int> = PublishProcessor.create()

        //emits the clicked item's view type together with its action or user
        fun getClickPublisher(): Flowable<Pair<Int, Any>> = _clickPublisher.flatMap {
            // Example: position 4 gives view type 1 and payload users[4 - 3] = users[1]; position
            // 1 gives view type 0 and CREATE_CHANNEL.
            val viewType = getItemViewType(it)
            val payload: Any = when (viewType) {
                0 -> { //actions
                    if (it == 0) {
                        ActionHolder.ChatAction.CREATE_GROUP
                    } else if (it == 1) {
                        ActionHolder.ChatAction.CREATE_CHANNEL
                    } else {
                        throw RuntimeException()
                    }
                }
                1->{//contacts
                    users.get(it - headerCount)
                }
                else->{
                    throw RuntimeException()
                }
            }
            Flowable.just(Pair(viewType, payload))
        }

        /**
         * Two action rows and the divider come before the users, so a user's index is position
         * minus 3.
         */
        private val headerCount = 3

        /**
         * Positions 0 and 1 map to type 0 (action), position 2 to type 3 (divider), and every
         * later position to type 1 (user); type 2 is never produced.
         */
        override fun getItemViewType(position: Int): Int {
            when (position) {
                0 -> {
                    return 0
                }
                1 -> {
                    return 0
                }
                2 -> {
                    return 3
                }
                else -> {
                    return 1
                }
            }
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> {
                    ActionHolder(LayoutInflater.from(context).inflate(2131558635, parent, false), _clickPublisher)
                }
                1 -> {
                    ContactHolder(
                        LayoutInflater.from(context).inflate(2131558594, parent, false),
                        _clickPublisher
                    )
                }
                3 -> {
                    DividerHolder(LayoutInflater.from(context).inflate(R.layout.item_divider, parent, false))
                }

                else -> {
                    throw RuntimeException("Invalid Item View Type!")
                }
            }
        }

        override fun getItemCount(): Int {
            // Example: 5 users give 8 rows; with no users the two actions and the divider are
            // still shown.
            return users.size + headerCount
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                0 -> {
                    val actionHolder = holder as ActionHolder
                    when (position) {
                        0 -> {
                            actionHolder.bindAction(ActionHolder.ChatAction.CREATE_GROUP)
                        }
                        1 -> {
                            actionHolder.bindAction(ActionHolder.ChatAction.CREATE_CHANNEL)
                        }
                        else -> {
                            throw RuntimeException("Invalid action type")
                        }
                    }

                }
                1 -> {
                    val contactHolder = holder as ContactHolder
                    // Uses the same headerCount offset as getClickPublisher, so a tapped row and
                    // its payload refer to the same user.
                    contactHolder.bindUser(users[position - headerCount], currentUserId)
                }
                3 -> {
                    val divider = holder as DividerHolder
                }
            }

        }


        class ContactHolder(itemView: View, clickPublisher: PublishProcessor<Int>) :
            RecyclerView.ViewHolder(itemView) {
            init {
                itemView.setOnClickListener {
                    // adapterPosition is read at click time, so it reflects where the holder sits
                    // now, not where it was created.
                    clickPublisher.onNext(adapterPosition)
                }
            }

            fun bindUser(user: User2, currentUserId: Long) {
                // The user's own row gets the saved-messages look, applied to the picture and name
                // views, in place of the avatar and full name.
                if (user.userId == currentUserId) {
                    itemView.findViewById<ImageView>(R.id.pic_contact).showSavedMessageStyle(textView = itemView.findViewById<StyledTextView>(R.id.name_contact))
                } else {
                    itemView.findViewById<ImageView>(R.id.pic_contact).loadAvatar(user.photo, user.fullName, user.userId)
                    itemView.findViewById<StyledTextView>(R.id.name_contact).text = user.fullName
                }

                // The description line is hidden on every user row.
                itemView.findViewById<StyledTextView>(R.id.des_contact).visibility = View.GONE
            }
        }

        class DividerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


        class ActionHolder(itemView: View, clickPublisher: PublishProcessor<Int>) :
            RecyclerView.ViewHolder(itemView) {
            init {
                itemView.setOnClickListener {
                    clickPublisher.onNext(adapterPosition)
                }
            }

            /**
             * Sets only the icon and title; the click payload comes from the position in
             * getClickPublisher, so both must map positions 0 and 1 the same way.
             */
            fun bindAction(action: ChatAction) {
                when (action) {
                    ChatAction.CREATE_GROUP -> {
                        itemView.findViewById<ImageView>(R.id.actionPhoto)
                            .setImageResource(R.drawable.ic_group_add_white_24dp)
                        itemView.findViewById<TextView>(R.id.actionTitle)
                            .setText(R.string.action_new_group)
                    }
                    ChatAction.CREATE_CHANNEL -> {
                        itemView.findViewById<ImageView>(R.id.actionPhoto)
                            .setImageResource(R.drawable.ic_campaign_white_24dp)
                        itemView.findViewById<TextView>(R.id.actionTitle)
                            .setText(R.string.action_new_channel)
                    }
                }
            }

            enum class ChatAction {
                CREATE_GROUP,
                CREATE_CHANNEL
            }
        }
    }


    override fun onDestroyView() {
        // Disposes the click subscription as the view goes away, so a destroyed view's adapter no
        // longer emits navigation requests.
        disposables.clear()
        super.onDestroyView()
    }
}
