/*
 * Drives the app's main activity under Robolectric against a test server to check group and
 * channel flows: creating groups from picked contacts, creating and editing channels whose public
 * link the server validates, promoting, removing and adding members, leaving, restoring info
 * screens after the activity is rebuilt, and opening a stored file from the files tab. Each test
 * signs in, seeds server state over HTTP, launches MainActivity and pushes NavigationRequest
 * events into navEvents to open screens. It then drives views and asserts on both the screen and
 * the server's answers. Private helpers find rows and menu sheets by visible text and read
 * conversations and roles back through the API. After each test, stopSocket destroys any socket
 * service a test started, calls Users.close and resets RxJavaPlugins.
 */
package com.brivarex.chat.groups

import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.adapters.GroupMembersAdapter
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.meta.FileMeta
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.fragments.chgr.ChannelDetailsFragment
import com.brivarex.chat.fragments.chgr.CreateGroupFragment
import com.brivarex.chat.fragments.chgr.EditChannelFragment
import com.brivarex.chat.fragments.chgr.GroupChannelInfoFragment
import com.brivarex.chat.fragments.groupchannel.detail.GroupAddMemberFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.lists.Users
import com.brivarex.chat.services.SocketService
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ContactViewModel2
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import com.google.android.material.navigation.NavigationView
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.FormBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Creating groups and channels, the info screen's members, leaving. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class GroupsTest {

    /**
     * Only tests that need live socket events set this, so in the other tests it stays null and
     * the ?. in stopSocket skips destroy.
     */
    private var socket: ServiceController<SocketService>? = null

    @Before
    fun server() {
        // Reads TestSupport.server before each test body runs and discards the value.
        TestSupport.server
    }

    @After
    fun stopSocket() {
        // RxJavaPlugins is reset last so an error handler a test installed, as the leaving test
        // does, doesn't carry over into the next test.
        socket?.destroy()
        Users.close()
        RxJavaPlugins.reset()
    }

    /**
     * Waits until every given name is among the visible texts. With no names, containsAll of an
     * empty list is already true, so main() returns once the activity is launched.
     */
    private fun main(vararg names: String): MainActivity {
        val main = Users.launch(MainActivity::class.java)
        TestSupport.waitFor("the list with ${names.toList()}") { TestSupport.visibleTexts(main.window.decorView).containsAll(names.toList()) }
        return main
    }

    /**
     * The fragment in R.id.container, or null when there is none. Tests check its type to know
     * which screen is showing.
     */
    private fun current(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.container)

    /** The row (a direct child of a list) that shows this text. */
    private fun row(main: MainActivity, text: String): View =
        Users.views(main.window.decorView, TextView::class.java).first { it.text == text }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }

    /**
     * Fetches the other user's profile with that user's own token and parses the "data" object
     * into a User2, which tests then add as a local contact.
     */
    private fun userOf(other: Users.Other): User2 =
        App.gson.fromJson(Users.json(Users.call("api/v1/user", null, other.token))["data"], User2::class.java)

    /**
     * The target_name of each conversation in the token holder's list. Tests check membership by
     * name alone, so two conversations with the same name can't be told apart.
     */
    private fun conversationsOf(token: String) = Users.json(Users.call("api/v1/conversation", null, token))["data"].asJsonArray
        .map { it.asJsonObject["target_name"].asString }

    /**
     * Maps user id to access level from the subscription's access_levels object. Keys are parsed
     * with toLong, so a non-numeric key throws. Tests also use the key set as the member set.
     */
    private fun roles(thread: String, token: String) =
        Users.json(Users.call("api/v1/groupSubscriptions/$thread", null, token))["data"].asJsonObject["access_levels"].asJsonObject
            .entrySet().associate { it.key.toLong() to it.value.asString }

    /**
     * Creates a channel with this name and link username, using owner as the token, and returns
     * the new channel's thread id.
     */
    private fun newChannel(owner: String?, name: String, username: String) = Users.json(Users.call("api/v1/channel",
        FormBody.Builder().add("name", name).add("username", username).build(), owner))["data"].asJsonObject["thread"].asString

    /** Long-presses a member on the info screen; the menu sheet's item titles, or none when no sheet opens. */
    private fun memberMenu(main: MainActivity, name: String): List<String> {
        // Climbs from the member's name view to its enclosing consWrapper and long-presses that,
        // not the text view.
        Users.views(main.window.decorView, TextView::class.java).first { it.id == R.id.tvUserName && it.text == name }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.id == R.id.consWrapper } }.performLongClick()
        // The deadline lets the wait end either when a sheet appears or after 1.5 s. A member with
        // no menu then gives an empty list instead of failing the wait.
        val end = System.currentTimeMillis() + 1500
        TestSupport.waitFor("the member menu") {
            Users.settle(); Users.views(main.window.decorView, MenuSheetView::class.java).isNotEmpty() || System.currentTimeMillis() > end
        }
        val sheet = Users.views(main.window.decorView, MenuSheetView::class.java).firstOrNull() ?: return emptyList()
        // Titles come back in menu order, so the asserts also check the order of the items.
        return (0 until sheet.menu.size()).map { sheet.menu.getItem(it).title.toString() }
    }

    private fun pickFromMenu(main: MainActivity, title: String) {
        // Takes the first AbsListView in the window as the open sheet's list.
        val list = Users.views(main.window.decorView, AbsListView::class.java).first()
        // Picks the first child whose visible texts contain the title. first throws if no child
        // shows it.
        val index = (0 until list.childCount).first { title in TestSupport.visibleTexts(list.getChildAt(it)) }
        // Passes the adapter's own id so the list's item-click listener gets the same arguments as
        // a real tap.
        list.performItemClick(list.getChildAt(index), index, list.adapter.getItemId(index))
        // The pick is treated as done only once no MenuSheetView is left in the window.
        TestSupport.waitFor("the sheet to close") { Users.settle(); Users.views(main.window.decorView, MenuSheetView::class.java).isEmpty() }
    }

    @Test
    fun createAGroupWithTwoMembersAndEachMembersListShowsIt() {
        Users.signIn()
        val people = listOf(Users.other("Sara", "Karimi"), Users.other("Omid", "Rad"), Users.other("Reza", "Noori"))
        val main = main()
        // The contacts go in through ContactViewModel2 built with the app's factory. blockingAwait
        // finishes each addition before the picker is opened.
        val contacts = ViewModelProviders.of(main, AppViewModelFactory(main.application as App)).get(ContactViewModel2::class.java)
        people.forEach { contacts.addContact(userOf(it)).blockingAwait() }

        main.navEvents.onNext(NavigationRequest(NavEvent.START_GROUP))
        TestSupport.waitFor("the member picker") {
            TestSupport.visibleTexts(main.window.decorView).containsAll(listOf("Sara Karimi", "Omid Rad", "Reza Noori"))
        }
        row(main, "Sara Karimi").performClick()
        row(main, "Omid Rad").performClick()
        // A picked person shows twice, once as a list row and once as a chip, so a count of 2 for
        // the second pick means both chips exist.
        TestSupport.waitFor("two chips") { TestSupport.visibleTexts(main.window.decorView).count { it == "Omid Rad" } == 2 }
        val chips = main.findViewById<RecyclerView>(R.id.selectedRecycler)
        // The first chip must be laid out with real height, and the chip strip must be tall enough
        // to hold it fully.
        assertTrue(chips.getChildAt(0).height > 0 && chips.height >= chips.getChildAt(0).bottom)
        // "omi" matches only the second person picked, so the third person's row must leave the
        // list.
        main.findViewById<EditText>(R.id.searchInput).setText("omi")
        TestSupport.waitFor("the search") { "Reza Noori" !in TestSupport.visibleTexts(main.window.decorView) }

        // The first fab tap goes to naming the group and the second creates it.
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("naming the group") { current(main) is CreateGroupFragment }
        main.findViewById<EditText>(R.id.groupNameInput).setText("Hikers")
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("the group's chat") { current(main) is ChatFragment }

        // The two picked people get the group on the server. The third, who was filtered out and
        // never picked, does not.
        assertTrue("Hikers" in conversationsOf(people[0].token))
        assertTrue("Hikers" in conversationsOf(people[1].token))
        assertFalse("Hikers" in conversationsOf(people[2].token))
    }

    @Test
    fun aChannelLinkAlreadyTakenIsRefused() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        // Another user takes the link "news" first, so typing it later must be refused.
        Users.call("api/v1/channel", FormBody.Builder().add("name", "News").add("username", "news").build(), sara.token)
        val main = main()
        main.navEvents.onNext(NavigationRequest(NavEvent.START_CHANNEL, "details", "My news", "Daily", "", ArrayList<User2>()))
        TestSupport.waitFor("the channel details") { current(main) is ChannelDetailsFragment }
        // Tapping the public channel title shows the link input and its status icon.
        main.findViewById<View>(R.id.publicChannelTitle).performClick()
        // The resource id that the status icon's drawable was created from, or null while no
        // drawable is set.
        val status = { main.findViewById<ImageView>(R.id.linkStatus).drawable?.let { shadowOf(it).createdFromResId } }

        main.findViewById<EditText>(R.id.linkInput).setText("news")
        TestSupport.waitFor("the link refused") { main.findViewById<View>(R.id.linkStatus).isShown && status() == R.drawable.ic_error }
        // Saving with a refused link shows the validation toast and creates no conversation on the
        // server.
        main.findViewById<View>(R.id.fabWrapper).performClick()
        assertEquals(main.getString(R.string.channel_link_validation_not_passed), Users.lastToast())
        assertFalse("My news" in conversationsOf(me.token!!))

        // A free link switches the icon to ic_check_circle, and only then does saving open the new
        // channel's chat.
        main.findViewById<EditText>(R.id.linkInput).setText("mynews")
        TestSupport.waitFor("the link accepted") { status() == R.drawable.ic_check_circle }
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("the channel's chat") { current(main) is ChatFragment }
        assertTrue("My news" in conversationsOf(me.token!!))
    }

    @Test
    fun aSelectedMemberWhoMatchesTheSearchIsListedOnce() {
        Users.signIn()
        val people = listOf(Users.other("Sara", "Karimi"), Users.other("Omid", "Rad"))
        val main = main()
        val contacts = ViewModelProviders.of(main, AppViewModelFactory(main.application as App)).get(ContactViewModel2::class.java)
        people.forEach { contacts.addContact(userOf(it)).blockingAwait() }
        main.navEvents.onNext(NavigationRequest(NavEvent.START_GROUP))
        TestSupport.waitFor("the member picker") { TestSupport.visibleTexts(main.window.decorView).containsAll(listOf("Sara Karimi", "Omid Rad")) }
        // Only the second person is picked. The search below matches that same person, who could
        // then appear both as a selected row and as a search hit.
        row(main, "Omid Rad").performClick()
        TestSupport.waitFor("the chip") { TestSupport.visibleTexts(main.window.decorView).count { it == "Omid Rad" } == 2 }
        main.findViewById<EditText>(R.id.searchInput).setText("omi")
        TestSupport.waitFor("the search") { "Sara Karimi" !in TestSupport.visibleTexts(main.window.decorView) }
        // The chip and one row.
        assertEquals(2, TestSupport.visibleTexts(main.window.decorView).count { it == "Omid Rad" })
    }

    /** A link typed with a space is refused and can't be saved; the next link typed is checked by the server. */
    private fun spacedLinkRefusedThenNextChecked(main: MainActivity, spaced: String, next: String) {
        // The space is refused as soon as the text is set, which is why the toast is checked right
        // away.
        main.findViewById<EditText>(R.id.linkInput).setText(spaced)
        assertEquals(main.getString(R.string.no_space_allowed), Users.lastToast())
        Thread.sleep(800)
        TestSupport.waitFor("the link with a space taken in") { true }
        // Saving right after the spaced link must fail with the validation toast, even if an
        // accepted link was shown before.
        main.findViewById<View>(R.id.fabWrapper).performClick()
        assertEquals(main.getString(R.string.channel_link_validation_not_passed), Users.lastToast())

        // Counts link-check requests in the server log. The count taken before typing means only
        // checks caused by the next link are seen.
        val checks = { TestSupport.server.log.count { it == "POST /api/v1/channel/username" } }
        val before = checks()
        main.findViewById<EditText>(R.id.linkInput).setText(next)
        // Done once at least one new check has reached the server and the progress spinner is
        // hidden again.
        TestSupport.waitFor("the next link checked") { checks() > before && !main.findViewById<View>(R.id.linkProgress).isShown }
    }

    @Test
    fun aChannelLinkWithASpaceIsRefusedAndTheNextLinkIsChecked() {
        val me = Users.signIn()
        val main = main()
        main.navEvents.onNext(NavigationRequest(NavEvent.START_CHANNEL, "details", "Hill news", "Daily", "", ArrayList<User2>()))
        TestSupport.waitFor("the channel details") { current(main) is ChannelDetailsFragment }
        main.findViewById<View>(R.id.publicChannelTitle).performClick()
        val status = { main.findViewById<ImageView>(R.id.linkStatus).drawable?.let { shadowOf(it).createdFromResId } }

        // The link is accepted first, so the later refusal proves that adding a space clears an
        // earlier acceptance.
        main.findViewById<EditText>(R.id.linkInput).setText("hillnews")
        TestSupport.waitFor("the link accepted") { status() == R.drawable.ic_check_circle }
        spacedLinkRefusedThenNextChecked(main, "hill news", "hillnews2")
        // Saving now succeeds with the second, unspaced link.
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("the channel's chat") { current(main) is ChatFragment }
        assertTrue("Hill news" in conversationsOf(me.token!!))
    }

    @Test
    fun promoteThenRemoveAMemberChangesTheServersRoles() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        val omid = Users.other("Omid", "Rad")
        // A group created by the signed-in user with two other members, so that user is its
        // creator.
        val thread = Users.newGroup(me.token!!, "Crew", listOf(sara.id, omid.id))
        val main = main("Crew")
        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_GROUP_INFO, thread))
        TestSupport.waitFor("the members") { TestSupport.visibleTexts(main.window.decorView).containsAll(listOf("Sara Karimi", "Omid Rad")) }
        // The creator sees the edit control on the info screen.
        assertTrue(main.findViewById<View>(R.id.groupEditInfo).isShown)

        // A plain member's menu offers promotion and removal, in this order.
        assertEquals(listOf("Make admin", "Remove member"), memberMenu(main, "Sara Karimi"))
        pickFromMenu(main, "Make admin")
        // The role is first checked on the server, then in the members adapter's own copy, which
        // is keyed by the id as a string.
        TestSupport.waitFor("Sara an admin") { roles(thread, me.token!!)[sara.id] == "admin" }
        TestSupport.waitFor("the list's copy") { (current(main)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as GroupMembersAdapter)
            .groupMembers.accessLevels[sara.id.toString()] == "admin" }

        // After promotion the same menu offers demotion instead.
        assertEquals(listOf("Dismiss as admin", "Remove member"), memberMenu(main, "Sara Karimi"))
        pickFromMenu(main, "Remove member")
        // Removal asks for confirmation in a dialog, and the member stays until its confirm button
        // is pressed.
        TestSupport.waitFor("the confirm dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmBtn).performClick()
        TestSupport.waitFor("Sara gone") { "Sara Karimi" !in TestSupport.visibleTexts(main.window.decorView) }
        // Only the creator and the remaining member are left, each with its role.
        assertEquals(mapOf(me.userId to "creator", omid.id to "member"), roles(thread, me.token!!))
    }

    @Test
    fun aPlainMemberSeesNoAdminControlsAndLeaving_removesTheConversation() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        val omid = Users.other("Omid", "Rad")
        // Both groups are created by another user with the signed-in user as a member, so that
        // user holds no admin rights in them.
        val thread = Users.newGroup(sara.token, "Book club", listOf(me.userId, omid.id))
        val chess = Users.newGroup(sara.token, "Chess", listOf(me.userId))
        val main = main("Book club", "Chess")
        socket = Users.startSocket()

        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_GROUP_INFO, thread))
        TestSupport.waitFor("the members") { "Omid Rad" in TestSupport.visibleTexts(main.window.decorView) }
        // A plain member sees no edit control, and long-pressing another member opens no sheet at
        // all.
        assertFalse(main.findViewById<View>(R.id.groupEditInfo).isShown)
        assertEquals(emptyList<String>(), memberMenu(main, "Omid Rad"))

        main.onBackPressed()
        TestSupport.waitFor("the list") { "Book club" in TestSupport.visibleTexts(main.window.decorView) }
        // Two left in one session: the listener for a thread answer ends with its answer, so none fires again later.
        val errors = mutableListOf<Throwable>()
        // Collects Rx errors that reach the global handler during both leaves. The assert at the
        // end requires that none arrived.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        for (name in listOf("Book club", "Chess")) {
            // Long-pressing a row opens a NavigationView menu. last() takes the most recently
            // added one, since an earlier one may still be in the window.
            row(main, name).performLongClick()
            TestSupport.waitFor("the row menu") { Users.views(main.window.decorView, NavigationView::class.java).isNotEmpty() }
            Users.views(main.window.decorView, NavigationView::class.java).last().menu.performIdentifierAction(R.id.menuDeleteConversation, 0)
            Users.settle(500)
            TestSupport.waitFor("$name gone") { name !in TestSupport.visibleTexts(main.window.decorView) }
        }
        // On the server the signed-in user is gone from both groups: the book club keeps its
        // creator and the other member, and the chess group keeps only its creator.
        assertEquals(setOf(sara.id, omid.id), roles(thread, sara.token).keys)
        assertEquals(setOf(sara.id), roles(chess, sara.token).keys)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun editingAGroupsAndAChannelsInfoShowsTheServersAnswer() {
        val me = Users.signIn()
        val group = Users.newGroup(me.token!!, "Hikers", emptyList())
        val channel = newChannel(me.token, "Trail news", "trailnews")
        val main = main("Hikers", "Trail news")
        val texts = { TestSupport.visibleTexts(main.window.decorView) }

        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_GROUP_INFO, group))
        // The safe call handles the moment before the info screen's view exists.
        TestSupport.waitFor("the group info") { main.findViewById<View>(R.id.groupEditInfo)?.isShown == true }
        main.findViewById<View>(R.id.groupEditInfo).performClick()
        TestSupport.waitFor("editing the group") { current(main) is CreateGroupFragment }
        main.findViewById<EditText>(R.id.groupNameInput).setText("Hiking Club 2025")
        main.findViewById<View>(R.id.fabWrapper).performClick()
        // Saving a renamed group goes back to its chat, which must already show the new name.
        TestSupport.waitFor("the group's chat with its new name") { current(main) is ChatFragment && "Hiking Club 2025" in texts() }
        assertTrue("Hiking Club 2025" in conversationsOf(me.token!!))

        // The channel's new name, description and link; the link is checked before it is saved.
        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_CHANNEL_INFO, channel))
        TestSupport.waitFor("the channel info") { current(main) is GroupChannelInfoFragment && main.findViewById<View>(R.id.groupEditInfo).isShown }
        main.findViewById<View>(R.id.groupEditInfo).performClick()
        TestSupport.waitFor("editing the channel") { current(main) is EditChannelFragment }
        main.findViewById<EditText>(R.id.channelNameInput).setText("Trail talk")
        main.findViewById<EditText>(R.id.channelDescInput).setText("Routes and weather")
        // Counts link checks so the wait below needs a fresh server check of "trailtalk", not a
        // stale icon.
        val checks = { TestSupport.server.log.count { it == "POST /api/v1/channel/username" } }
        val before = checks()
        main.findViewById<EditText>(R.id.linkInput).setText("trailtalk")
        TestSupport.waitFor("the link accepted") {
            checks() > before && !main.findViewById<View>(R.id.linkProgress).isShown &&
                main.findViewById<ImageView>(R.id.linkStatus).drawable?.let { shadowOf(it).createdFromResId } == R.drawable.ic_accept
        }
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("the info with the new name") { current(main) is GroupChannelInfoFragment && "Trail talk" in texts() }
        // Finds the channel on the server by thread id and compares its saved name, description
        // and link in one assert.
        val saved = Users.json(Users.call("api/v1/conversation", null, me.token))["data"].asJsonArray.map { it.asJsonObject }
            .first { it["thread"].asString == channel }
        assertEquals(listOf("Trail talk", "Routes and weather", "trailtalk"), listOf("target_name", "description", "username").map { saved[it].asString })
    }

    @Test
    fun anEditedChannelLinkWithASpaceIsRefusedAndTheNextLinkIsChecked() {
        val me = Users.signIn()
        val channel = newChannel(me.token, "Peak news", "peaknews")
        val main = main("Peak news")
        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_CHANNEL_INFO, channel))
        TestSupport.waitFor("the channel info") { current(main) is GroupChannelInfoFragment && main.findViewById<View>(R.id.groupEditInfo).isShown }
        main.findViewById<View>(R.id.groupEditInfo).performClick()
        TestSupport.waitFor("editing the channel") { current(main) is EditChannelFragment }

        spacedLinkRefusedThenNextChecked(main, "peak news", "peaknews2")
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("the info again") { current(main) is GroupChannelInfoFragment }
        val saved = Users.json(Users.call("api/v1/conversation", null, me.token))["data"].asJsonArray.map { it.asJsonObject }
            .first { it["thread"].asString == channel }
        // The saved link is the second one typed, so the spaced link never replaced it on the
        // server.
        assertEquals("peaknews2", saved["username"].asString)
    }

    @Test
    fun addMembersOffersMyContactsWhoAreNotMembersAndTheInfoCountsTheNewOne() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        val omid = Users.other("Omid", "Rad")
        // Both are my contacts and have written to me; Omid is in the group already.
        Users.call("api/v1/contact/add", FormBody.Builder().add("contacts_id", "[${sara.id},${omid.id}]").build(), me.token)
        Users.say(sara, me.userId, "Hi")
        // Both people write first, so their own conversations are listed alongside the group's.
        Users.say(omid, me.userId, "Hello")
        val thread = Users.newGroup(me.token!!, "Crew", listOf(omid.id))
        val main = main("Crew", "Sara Karimi", "Omid Rad")
        socket = Users.startSocket()
        val texts = { TestSupport.visibleTexts(main.window.decorView) }

        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_GROUP_INFO, thread))
        // Two members: the creator and the one person added at creation.
        TestSupport.waitFor("the members and their count") { texts().containsAll(listOf("Omid Rad", "2 members")) }
        // Clicking the item at adapter position 1 of the members list opens
        // GroupAddMemberFragment, as the next wait checks.
        Users.views(main.window.decorView, RecyclerView::class.java).first { it.adapter is GroupMembersAdapter }
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestSupport.waitFor("my contacts to add") { current(main) is GroupAddMemberFragment && "Sara Karimi" in texts() }
        // A person who is already a member is not offered for adding.
        assertFalse("Omid Rad" in texts())
        row(main, "Sara Karimi").performClick()
        main.findViewById<View>(R.id.fabWrapper).performClick()

        // Back on the info screen, the list shows both people and the count rises from 2 to 3.
        TestSupport.waitFor("the info again, with Sara") {
            current(main) is GroupChannelInfoFragment && texts().containsAll(listOf("Sara Karimi", "Omid Rad", "3 members"))
        }
        assertEquals(setOf(me.userId, sara.id, omid.id), roles(thread, me.token!!).keys)
    }

    @Test
    fun theInfoScreensComeBackWithTheirTabsWhenTheSystemRebuildsTheApp() {
        val me = Users.signIn()
        val group = Users.newGroup(me.token!!, "Hikers", emptyList())
        val channel = newChannel(me.token, "Trail news", "trailnews")
        var main = main("Hikers", "Trail news")
        // The screen shows this title and all five of its tabs.
        val shown = { title: String -> current(main)?.view?.let { title in TestSupport.visibleTexts(it) } == true &&
            current(main)!!.childFragmentManager.fragments.count { it.view != null } == 5 }
        for ((request, title) in listOf(NavigationRequest(NavEvent.OPEN_GROUP_INFO, group) to "Hikers",
                NavigationRequest(NavEvent.OPEN_CHANNEL_INFO, channel) to "Trail news")) {
            main.navEvents.onNext(request)
            TestSupport.waitFor(title) { shown(title) }
            // As when the phone is turned.
            main = Users.recreate(main)
            TestSupport.waitFor("$title again") { shown(title) }
        }
    }

    @Test
    fun aFileNoAppCanOpenTappedInTheFilesTabIsReported() {
        val me = Users.signIn()
        val group = Users.newGroup(me.token!!, "Hikers", emptyList())
        val main = main("Hikers")
        // A file I sent in the group and keep on the phone, marked as its upload leaves it.
        val route = File(main.cacheDir, "route.gpx").apply { writeText("<gpx/>") }
        // The message is written straight into the local store through the view model's dao, with
        // no server call.
        ViewModelProviders.of(main, AppViewModelFactory(main.application as App)).get(ConversationInfoViewModel::class.java).messageDao
            .insert(Message(globalId = "f1", type = 4, thread = group, senderId = me.userId, direction = 0,
                meta = FileMeta("", route.path, 6, "route.gpx")).apply { markFailed() })
        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_GROUP_INFO, group))
        TestSupport.waitFor("the file in the files tab") { Users.views(main.window.decorView, TextView::class.java).any { it.text == "route.gpx" } }

        // This phone has no app for it.
        shadowOf(main.application).checkActivities(true)
        // Taps the row's consWrapper, the view that carries the click, not the row itself.
        row(main, "route.gpx").findViewById<View>(R.id.consWrapper).performClick()
        TestSupport.waitFor("the message") { ShadowToast.shownToastCount() > 0 }
        // The failed start must be reported with the no_app_for_file toast.
        assertEquals(main.getString(R.string.no_app_for_file), Users.lastToast())
    }
}
