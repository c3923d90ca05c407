/*
 * Runs the signed-in screens in a single container and turns NavigationRequests into screen
 * changes. onCreate injects the shared navEvents processor, starts the socket service and puts the
 * chat list in R.id.container. setupViews then subscribes navigate to navEvents on the main
 * thread. navigate reads each request's payloads by position and type cast, so every sender must
 * put payloads in the order and of the types its branch expects. Launch intents from notifications
 * or the friend finder go through handleIntent, both on a fresh start and in onNewIntent. The
 * subscription and any pending conversation sync live in disposables until onDestroy clears them.
 */
package com.brivarex.chat.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.fragments.ChatsTabFragment
import com.brivarex.chat.fragments.ProfileFragment
import com.brivarex.chat.fragments.StartChatFragment
import com.brivarex.chat.fragments.SuperuserFragment
import com.brivarex.chat.fragments.UserPhotosFragment
import com.brivarex.chat.fragments.UserSharedMediaFragment
import com.brivarex.chat.fragments.WalletMainFragment
import com.brivarex.chat.fragments.attachments.LocationShareFragment
import com.brivarex.chat.fragments.chgr.ChannelDetailsFragment
import com.brivarex.chat.fragments.chgr.ChannelMemberManagementFragment
import com.brivarex.chat.fragments.chgr.CreateChannelFragment
import com.brivarex.chat.fragments.chgr.CreateGroupFragment
import com.brivarex.chat.fragments.chgr.EditChannelFragment
import com.brivarex.chat.fragments.chgr.GroupChannelInfoFragment
import com.brivarex.chat.fragments.chgr.GroupMemberSelectFragment
import com.brivarex.chat.fragments.earnMoney.EarnMoneyMainFragment
import com.brivarex.chat.fragments.earnMoney.EarnMoneyTheBestFragment
import com.brivarex.chat.fragments.friendfinder.FriendFinderMapFragment
import com.brivarex.chat.fragments.friendfinder.MainFriendFinderFragment
import com.brivarex.chat.fragments.groupchannel.detail.GroupAddMemberFragment
import com.brivarex.chat.fragments.searchConversation.MoreResultSearchConversationFragment
import com.brivarex.chat.fragments.searchConversation.SearchConversationFragment
import com.brivarex.chat.fragments.setting.BlockedUsersFragment
import com.brivarex.chat.fragments.setting.DataStorageSettingsFragment
import com.brivarex.chat.fragments.setting.EditUserNameFragment
import com.brivarex.chat.fragments.setting.MainSettingFragment
import com.brivarex.chat.fragments.setting.PasscodeFragment
import com.brivarex.chat.fragments.setting.SettingsFragment
import com.brivarex.chat.fragments.setting.UpdateProfileFragment
import com.brivarex.chat.fragments.stickers.StickersFragment
import com.brivarex.chat.fragments.story.StoryChallengeListFragment
import com.brivarex.chat.fragments.story.StoryMainFragment
import com.brivarex.chat.fragments.story.StoryTrimFragment
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.fragments.story.StoryMainFragmentDirections
import com.brivarex.chat.fragments.story.StoryVideoListFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent
import com.brivarex.chat.helpers.SettingsCategory
import com.brivarex.chat.helpers.dialogs.PaymentDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.player.PlayerView2
import com.brivarex.chat.services.SocketService
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationViewModel
import com.brivarex.chat.viewmodel.SearchViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.orhanobut.hawk.Hawk
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import timber.log.Timber
import javax.inject.Inject

/**
 * The signed-in home. It shows the chat list first and opens every other screen from the
 * NavigationRequests the screens and view models send on the shared navEvents stream: fragments
 * go into R.id.container on the back stack, the media viewers and the video player are
 * activities of their own.
 */
class MainActivity : BaseActivity() {

    /**
     * The senders publish to this same processor. A PublishProcessor keeps no past items, so a
     * request published while nothing is subscribed is lost.
     */
    @Inject
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    /**
     * Holds the navEvents subscription and the conversation syncs that handleIntent starts.
     * Clearing it in onDestroy disposes both, so a sync that finishes later cannot navigate.
     */
    private val disposables = CompositeDisposable()

    /**
     * Assigned in setupViews. onBackPressed and the OPEN_DRAWER branch read it, and a lateinit
     * property read before assignment throws.
     */
    private lateinit var drawerLayout: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // navEvents must be set before setupViews subscribes to it.
        (application as App).diComponent.inject(this)
        super.onCreate(savedInstanceState)
        // The live socket to the chat server, for the signed-in user.
        startService(Intent(this, SocketService::class.java))
        // This call comes before the savedInstanceState check, so a recreated activity starts the
        // passcode screen again as well.
        askPasscode()
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // container and back stack itself, and the launch intent was already handled, so neither
        // is repeated.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ChatsTabFragment())
                .commit()
            // The chat list's transaction is committed before this call, so any screen this opens
            // is queued above the chat list, and back returns to it.
            handleIntent(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun readExtras() {
    }

    override fun setupViews() {
        drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)!!
        // The drawer closes before any screen opens. An unknown item id opens nothing, and
        // returning true marks the item as selected either way.
        findViewById<NavigationView>(R.id.navigationView)!!.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(Gravity.START)
            when (item.itemId) {
                R.id.drawer_settings -> open(MainSettingFragment())
                R.id.drawer_wallet -> open(WalletMainFragment())
                R.id.drawer_earn_money -> open(EarnMoneyMainFragment())
                R.id.drawer_superuser -> open(SuperuserFragment())
                R.id.drawer_stories -> open(StoryMainFragment())
                R.id.drawer_friend_finder -> open(MainFriendFinderFragment())
            }
            true
        }

        // observeOn moves delivery to the main thread, where fragment transactions must run,
        // whatever thread a sender published from. An exception thrown inside navigate, such as a
        // payload cast that fails, reaches the error handler and ends this subscription for the
        // rest of the activity's life.
        navEvents.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ navigate(it) }, { Timber.e(it, "navigation failed") })
            .addTo(disposables)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A notification brings this screen forward with CLEAR_TOP, closing the lock: it asks again, as a fresh start does.
        askPasscode()
        if (intent != null) {
            // Replaces the stored intent, so later reads of intent see this launch and not the one
            // that created the activity.
            setIntent(intent)
            handleIntent(intent)
        }
    }

    /** While the passcode lock is on (Settings -> Privacy and security), the app asks for it first. */
    private fun askPasscode() {
        // A missing key reads as false, so the lock stays off until a setting stores true. The
        // passcode screen is started on top, and this activity keeps running beneath it.
        if (Hawk.get("passcode_enabled", false)) startActivity(Intent(this, PasscodeActivity::class.java))
    }

    /**
     * A notification opens the conversation of its "thread" extra; users picked in the
     * friend finder ("users") go to the new group screen with them as members.
     */
    private fun handleIntent(intent: Intent) {
        // The two extras are checked independently. An intent carrying both opens the conversation
        // and then the group screen above it.
        intent.getStringExtra("thread")?.let { thread ->
            if (thread.isNotEmpty()) {
                // Both view models come from ViewModelProviders scoped to this activity, so
                // repeated intents reuse the same instances.
                val search = ViewModelProviders.of(this, AppViewModelFactory(application as App))
                    .get(SearchViewModel::class.java)
                val conversation = search.getConversation(thread)
                // In the sync path below, the lookup runs again after syncConversations completes.
                // Maybe.fromCallable completes empty when the lookup returns null, which reaches
                // the third callback and only logs. A found conversation goes through navigate, so
                // it gets the same saved-state check as published requests.
                if (conversation != null) {
                    open(ChatFragment(), Bundle().apply { putParcelable("conversation", conversation) })
                } else {
                    // Not stored yet (e.g. a push from someone new): the conversations are fetched
                    // from the server and stored, then this one opens.
                    ViewModelProviders.of(this, AppViewModelFactory(application as App)).get(ConversationViewModel::class.java)
                        .syncConversations()
                        .andThen(Maybe.fromCallable<Conversation> { search.getConversation(thread) })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ navigate(NavigationRequest(NavEvent.OPEN_CONVERSATION, it)) },
                            { Timber.w(it, "no conversation for thread %s", thread) },
                            { Timber.w("no conversation for thread %s", thread) })
                        .addTo(disposables)
                }
            }
        }
        // An empty list opens nothing; a list of one or more users goes to CreateGroupFragment as
        // its "users" argument.
        intent.getParcelableArrayListExtra<User2>("users")?.let { users ->
            if (users.isNotEmpty()) {
                open(CreateGroupFragment(), Bundle().apply {
                    putString("action", "create_group")
                    putParcelableArrayList("users", users)
                })
            }
        }
    }

    /**
     * Opens what the request names, with the payloads in the order its senders put them.
     */
    fun navigate(request: NavigationRequest) {
        // After onSaveInstanceState no fragment transaction may run (it would throw and end the
        // subscription to navEvents); such a request is dropped.
        if (supportFragmentManager.isStateSaved) {
            Timber.w("navigation request %s dropped: activity state already saved", request.navEvent)
            return
        }
        // ChatFragment sends OPEN_MEDIA with its payloads wrapped in one array.
        val payloads: Array<*> =
            if (request.payloads.size == 1 && request.payloads[0] is Array<*>) request.payloads[0] as Array<*>
            else request.payloads
        // Example: OPEN_MEDIA sent with the single payload arrayOf(list, 3) is unwrapped to [list,
        // 3], so payloads[0] is the list and payloads[1] is the start index. Any other request
        // whose only payload is an array is unwrapped the same way. Every branch that indexes
        // payloads without getOrNull throws when that payload is missing.
        when (request.navEvent) {
            // Goes through this class's own onBackPressed, so an open drawer or a fragment that
            // handles back takes the event first.
            NavEvent.GO_BACK -> onBackPressed()
            // Popping with a null name and INCLUSIVE removes every back-stack entry. That leaves
            // the chat list, which onCreate added without addToBackStack.
            NavEvent.OPEN_MAIN -> supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            NavEvent.OPEN_DRAWER -> drawerLayout.openDrawer(Gravity.START)
            NavEvent.OPEN_CONVERSATION -> open(ChatFragment(), Bundle().apply {
                putParcelable("conversation", payloads[0] as Parcelable)
            })
            NavEvent.OPEN_PROFILE -> open(ProfileFragment(), Bundle().apply {
                putParcelable("user", payloads[0] as Parcelable)
            })
            // A missing payload, or one that is not a SettingsCategory, falls back to
            // NOTIFICATIONS.
            NavEvent.OPEN_SETTINGS -> openSettings(payloads.getOrNull(0) as? SettingsCategory ?: SettingsCategory.NOTIFICATIONS)
            // The key must be a String. An unknown key opens nothing and only logs.
            NavEvent.OPEN_SETTINGS_EXTERNAL -> when (payloads[0] as String) {
                "blocked_users" -> open(BlockedUsersFragment())
                "passcode" -> open(PasscodeFragment())
                "stickers" -> open(StickersFragment())
                "data_storage" -> open(DataStorageSettingsFragment())
                else -> Timber.w("no settings screen for %s", payloads[0])
            }
            NavEvent.OPEN_UPDATE_PROFILE -> open(UpdateProfileFragment())
            NavEvent.OPEN_EDIT_USERNAME_BIO -> open(EditUserNameFragment(), Bundle().apply {
                // The payload must be a boxed Int here, unlike the id branches below, which accept
                // any Number.
                putInt("EditType", payloads[0] as Int)
            })
            NavEvent.OPEN_USER_PHOTOS -> open(UserPhotosFragment(), Bundle().apply {
                // Going through Number lets a sender pass an Int or a Long id; both are stored as
                // a Long.
                putLong("userID", (payloads[0] as Number).toLong())
            })
            NavEvent.OPEN_USER_SHARED_MEDIA -> open(UserSharedMediaFragment(), Bundle().apply {
                putLong("targetId", (payloads[0] as Number).toLong())
            })
            // The list is copied into an ArrayList of Parcelable, and any element that is not
            // Parcelable makes the cast throw. A missing or non-Int second payload makes the
            // viewer start at item 0.
            NavEvent.OPEN_MEDIA -> startActivity(Intent(this, MediaPagerActivity::class.java)
                .putParcelableArrayListExtra("message_list", ArrayList((payloads[0] as List<*>).map { it as Parcelable }))
                .putExtra("current_item", payloads.getOrNull(1) as? Int ?: 0))
            NavEvent.OPEN_VIDEO_PLAYER -> startActivity(Intent(this, VideoPlayerActivity::class.java)
                .putExtra("video_url", payloads[0] as String))
            NavEvent.START_CHAT -> open(StartChatFragment())
            NavEvent.START_FIND_FRIEND -> open(MainFriendFinderFragment())
            NavEvent.START_GROUP -> startGroup(payloads)
            NavEvent.START_CHANNEL -> startChannel(payloads)
            NavEvent.OPEN_GROUP_MEMBER_SELECT -> open(GroupMemberSelectFragment(), Bundle().apply {
                putString("action", payloads.getOrNull(0) as? String ?: "create_group")
            })
            // All three payloads are required, in the order type, member, thread.
            NavEvent.OPEN_GROUP_CHANNEL_ADD_MEMBER -> open(GroupAddMemberFragment(), Bundle().apply {
                putString("type", payloads[0] as String)
                putParcelable("member", payloads[1] as Parcelable)
                putString("thread", payloads[2] as String)
            })
            NavEvent.OPEN_EDIT_CHANNEL_INFO -> open(EditChannelFragment(), Bundle().apply {
                putString("thread", payloads[0] as String)
            })
            NavEvent.OPEN_CHANNEL_MEMBER_MANAGEMENT -> open(ChannelMemberManagementFragment(), Bundle().apply {
                putString("thread", payloads[0] as String)
            })
            // Groups and channels share one info screen, told apart only by the thread it is
            // given.
            NavEvent.OPEN_GROUP_INFO, NavEvent.OPEN_CHANNEL_INFO -> open(GroupChannelInfoFragment(), Bundle().apply {
                putString("thread", payloads[0] as String)
            })
            // When no text is sent, the "searchText" argument is stored as null.
            NavEvent.OPEN_SEARCH, NavEvent.OPEN_SEARCH_CONVERSATION -> open(SearchConversationFragment(), Bundle().apply {
                putString("searchText", payloads.getOrNull(0) as? String)
            })
            NavEvent.OPEN_MORE_SEARCH_RESULT_CONVERSATION -> open(MoreResultSearchConversationFragment(), Bundle().apply {
                putString("searchText", payloads[0] as String)
                putString("searchType", payloads[1] as String)
            })
            // The selected video is optional: with no payload the fragment gets null arguments.
            NavEvent.START_STORY -> open(StoryMainFragment(), payloads.getOrNull(0)?.let { selectedVideo(it) })
            // The Bundle comes from the generated directions class instead of being built by hand,
            // so its keys are the ones that class defines.
            NavEvent.OPEN_VIDEO_STORY_LIST -> open(StoryVideoListFragment(),
                StoryMainFragmentDirections.toStoryVideoList(payloads[0] as VideoStoryEntity).arguments)
            // Unlike the story branches around it, this one needs a non-null payload; null makes
            // the !! throw.
            NavEvent.OPEN_STORY_CHALLENGE_LIST -> open(StoryChallengeListFragment(), selectedVideo(payloads[0]!!))
            NavEvent.START_STORY_TRIM_FILE, NavEvent.START_STORY_SELECT_FILE ->
                open(StoryTrimFragment(), payloads.getOrNull(0)?.let { selectedVideo(it) })
            // The dialog is dismissed for every result. Only a FAILED status shows a toast, and
            // its text is result.second, which must be a String.
            NavEvent.OPEN_PAYMENT_DIALOG -> PaymentDialog(this, confirmListener = { dialog, result ->
                dialog.dismiss()
                if (result.first == PaymentDialog.PaymentStatus.FAILED) Toaster.show(this, result.second as String, Toaster.ERROR)
            }).show()
            // A new PlayerView2 inside a new bottom sheet is built on each request.
            NavEvent.DISPLAY_PLAYER -> BottomSheetDialog(this).apply { setContentView(PlayerView2(this@MainActivity)) }.show()
            NavEvent.OPEN_EARN_MONEY_MAKE_FIRST, NavEvent.OPEN_EARN_MONEY_INVITE -> open(EarnMoneyMainFragment())
            NavEvent.OPEN_EARN_MONEY_THE_BEST -> open(EarnMoneyTheBestFragment(), Bundle().apply {
                // With no numeric payload, the screen gets 0 for "TimeLaps".
                putLong("TimeLaps", (payloads.getOrNull(0) as? Number)?.toLong() ?: 0L)
            })
            NavEvent.OPEN_SUPERUSER -> open(SuperuserFragment())
        }
    }

    /**
     * Used by the story branches. A payload that is not Parcelable makes the cast throw.
     */
    private fun selectedVideo(video: Any) = Bundle().apply {
        putParcelable("selected_video", video as Parcelable)
    }

    /**
     * Storage and stickers have screens of their own; the other categories are lists read from
     * assets/settings/<category>.json.
     */
    private fun openSettings(category: SettingsCategory) {
        when (category) {
            SettingsCategory.STORAGE -> open(DataStorageSettingsFragment())
            SettingsCategory.STICKERS -> open(StickersFragment())
            SettingsCategory.USER_DATA -> open(UpdateProfileFragment())
            SettingsCategory.NOTIFICATIONS -> open(SettingsFragment(), Bundle().apply {
                putString("title", getString(R.string.notification))
                // category.name is the enum constant's own name, for example "NOTIFICATIONS",
                // which the settings screen receives under "setting".
                putString("setting", category.name)
            })
            SettingsCategory.PRIVACY -> open(SettingsFragment(), Bundle().apply {
                putString("title", getString(R.string.privacy_and_security))
                putString("setting", category.name)
            })
        }
    }

    /**
     * No payload: pick the members first. ("members", users): the members are picked, name the
     * group. (type, thread): edit that group.
     */
    private fun startGroup(payloads: Array<*>) {
        // The empty check comes first, so payloads[0] is safe to read below. Any first payload
        // other than "members" is taken as the edit case. Example: ("members", listOf(a, b)) opens
        // CreateGroupFragment with users a and b, while (type, thread) passes type as the action.
        when {
            payloads.isEmpty() -> open(GroupMemberSelectFragment(), Bundle().apply {
                putString("action", "create_group")
            })
            payloads[0] == "members" -> open(CreateGroupFragment(), Bundle().apply {
                putString("action", "create_group")
                putParcelableArrayList("users", parcelables(payloads[1]))
            })
            else -> open(CreateGroupFragment(), Bundle().apply {
                putString("action", payloads[0] as String)
                putString("thread", payloads[1] as String)
            })
        }
    }

    /**
     * No payload: pick the members first. ("members", users): name the channel. ("details", name,
     * description, photo path, users): choose public or private and create it.
     */
    private fun startChannel(payloads: Array<*>) {
        when {
            payloads.isEmpty() -> open(GroupMemberSelectFragment(), Bundle().apply {
                putString("action", "create_channel")
            })
            payloads[0] == "details" -> open(ChannelDetailsFragment(), Bundle().apply {
                putString("name", payloads[1] as String)
                putString("desc", payloads[2] as String)
                // An empty photo path becomes null, so the details screen gets no photo instead of
                // an empty path.
                putString("photo", (payloads[3] as String).ifEmpty { null })
                putParcelableArrayList("users", parcelables(payloads[4]))
            })
            else -> open(CreateChannelFragment(), Bundle().apply {
                putString("action", "create_channel")
                putParcelableArrayList("users", parcelables(payloads[1]))
            })
        }
    }

    /**
     * Copies a List into an ArrayList of Parcelable. A null or non-List argument, or any
     * non-Parcelable element, makes the cast throw.
     */
    private fun parcelables(list: Any?): ArrayList<Parcelable> =
        ArrayList((list as List<*>).map { it as Parcelable })

    /**
     * replace takes the current container fragment out. addToBackStack under the class's simple
     * name lets back, or OPEN_MAIN, bring the earlier screens back. commit is asynchronous and
     * throws once state is saved, which navigate checks for beforehand.
     */
    private fun open(fragment: Fragment, args: Bundle? = null) {
        fragment.arguments = args
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    /**
     * The order is drawer first, then the visible fragment's own handling, then the default. The
     * default pops the back stack, or finishes the activity when the stack is empty.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
            return
        }
        val current = supportFragmentManager.findFragmentById(R.id.container)
        if (current is BaseFragment && current.shouldHandleBack()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Results of requests made for the activity: the in-app purchase flow (2145) goes to the
     * billing helper, the location settings dialogs (4000, 5000) to the fragment that asked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2145 reaches super only when the helper does not consume it. 4000 and 5000 go straight
        // to static members of those fragment classes and never reach super.
        when (requestCode) {
            2145 -> if (!PaymentDialog.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data)
            }
            4000 -> LocationShareFragment.activeListener.onActivityResult(requestCode, resultCode, data)
            5000 -> FriendFinderMapFragment.locationServiceResult.onActivityResult(requestCode, resultCode, data)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Clearing comes before super so that no subscription delivers to an activity that is
        // being torn down.
        disposables.clear()
        super.onDestroy()
    }
}
