/*
 * Exercises people features end to end through MainActivity. It covers profiles with their block,
 * contact and message buttons, contact sync from an address book, search, presence and photos, and
 * the friend finder. Each test signs the app's user in and creates the other users on the stub
 * server through Users. It opens screens by pushing NavigationRequest events into the activity's
 * navEvents, then waits for views or fragments to appear before it clicks or asserts. Server-side
 * effects are checked on the stub server's account records. PhoneBook serves a fixed address book
 * under the contacts authority for the sync test. After every test the socket is destroyed, if one
 * was started, and Users is closed.
 */
package com.brivarex.chat.people

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.services.ContactService2
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ContactsViewModel3
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.fragments.friendfinder.FriendFinderMapFragment
import com.brivarex.chat.fragments.friendfinder.MainFriendFinderFragment
import com.brivarex.chat.fragments.searchConversation.SearchConversationFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent
import com.brivarex.chat.lists.Users
import com.brivarex.chat.chat.Chat
import com.brivarex.chat.fragments.UserPhotosFragment
import com.brivarex.chat.services.SocketService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import org.robolectric.android.controller.ServiceController
import com.google.android.gms.maps.model.LatLng
import okhttp3.FormBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A user's profile, contact sync, the friend finder and search. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {

    /**
     * The phone's address book, as the contacts provider serves it: a contact row each (id, name, has a number) or, asked
     * for phone numbers, a number row each, of one contact when its id is given.
     */
    class PhoneBook : ContentProvider() {
        /**
         * Returning true reports the provider as loaded; it needs no setup because its rows come
         * from entries.
         */
        override fun onCreate() = true
        /**
         * The URI alone picks the query kind: a URI under Phone.CONTENT_URI is a number query, and
         * any other URI is a contact query. The requested projection is used as given; without
         * one, each kind has its own default columns. Rows are numbered from one by their place in
         * entries. When args are given, only the entry whose number equals args[0] is returned,
         * whatever the selection text says. For example, with two entries and args ["2"], a number
         * query yields one row holding the second entry's number.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val phones = uri.toString().startsWith(Phone.CONTENT_URI.toString())
            val columns = projection ?: if (phones) arrayOf(Phone.NUMBER) else arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER)
            return MatrixCursor(columns).apply {
                entries.forEachIndexed { i, (name, number) ->
                    if (args == null || args[0] == "${i + 1}") addRow(columns.map {
                        // Any column not named here, such as the id or a contact-id column, gets
                        // the entry's one-based number, so the ids in contact rows match the args
                        // of a number query.
                        when (it) { Phone.NUMBER -> number; Contacts.DISPLAY_NAME -> name; Contacts.HAS_PHONE_NUMBER -> 1; else -> "${i + 1}" }
                    })
                }
            }
        }
        /**
         * Read-only: writes change nothing and report no rows touched.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Must be set before the provider is queried, because query reads it on every call.
             */
            var entries = listOf<Pair<String, String>>()
        }
    }

    @Before
    fun server() {
        TestSupport.server
    }

    /**
     * Only the presence test sets this, so in the other tests close() has nothing to destroy.
     */
    private var socket: ServiceController<SocketService>? = null

    /**
     * The socket is destroyed first, then Users.close() runs for every test.
     */
    @After
    fun close() {
        socket?.destroy()
        Users.close()
    }

    /**
     * Every test opens the same activity through Users.launch.
     */
    private fun main(): MainActivity = Users.launch(MainActivity::class.java)

    /**
     * Fetches the other user's own profile with their token and decodes its data object as User2,
     * the form that profile navigation takes.
     */
    private fun userOf(other: Users.Other): User2 =
        App.gson.fromJson(Users.json(Users.call("api/v1/user", null, other.token))["data"], User2::class.java)

    /**
     * Reads a TextView's current text as a String for equality checks.
     */
    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun blockThenUnblockChangesTheProfileAndTheServer() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        val main = main()
        // The profile opens through the activity's navigation stream.
        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_PROFILE, userOf(sara)))
        // The safe call covers the time before the profile layout exists, when findViewById
        // returns null.
        TestSupport.waitFor("the block button") { main.findViewById<View>(R.id.blockUser)?.isShown == true }
        assertEquals("Sara Karimi", text(main, R.id.name_profile))
        assertEquals("Block", text(main, R.id.blockUser))
        // The server's record of the app's user. Its blocked and contacts collections are read
        // again after each click, so the checks see the state each click left.
        val account = TestSupport.server.accountOf(me.phone)!!

        // The label change is awaited before the server's blocked list is checked.
        main.findViewById<View>(R.id.blockUser).performClick()
        TestSupport.waitFor("blocked") { text(main, R.id.blockUser) == "Unblock" }
        assertEquals(setOf(sara.id), account.blocked.toSet())

        main.findViewById<View>(R.id.blockUser).performClick()
        TestSupport.waitFor("unblocked") { text(main, R.id.blockUser) == "Block" }
        assertTrue(account.blocked.isEmpty())

        // Adding her to my contacts, then the message button opens our chat.
        TestSupport.waitFor("the contact button") { main.findViewById<View>(R.id.contactBtn).isShown }
        assertEquals("Add to contacts", text(main, R.id.contactBtn))
        main.findViewById<View>(R.id.contactBtn).performClick()
        // The contact button is expected to hide once the user has been added.
        TestSupport.waitFor("added") { !main.findViewById<View>(R.id.contactBtn).isShown }
        assertEquals(setOf(sara.id), account.contacts.toSet())
        main.findViewById<View>(R.id.send_message).performClick()
        // The message button should put a ChatFragment in the container.
        TestSupport.waitFor("the chat") { main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }
    }

    @Test
    fun syncUploadsThePhonesContactsAndSuggestsTheMatchingUsers() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        Users.other("Omid", "Rad")
        // The number is written in groups of four separated by spaces, so 11 digits become groups
        // of 4, 4 and 3, and the match depends on the sync ignoring the spacing. The second
        // entry's number belongs to no user.
        PhoneBook.entries = listOf("Sara" to sara.phone.chunked(4).joinToString(" "), "Plumber" to "0999 000 1111")
        // Registers PhoneBook under the system contacts authority, so ContactsContract URIs in
        // this process resolve to it.
        Robolectric.buildContentProvider(PhoneBook::class.java).create(ProviderInfo().apply { authority = "com.android.contacts" })
        val app = RuntimeEnvironment.getApplication()
        // Permission to read contacts is granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        // The chats tab starts the contact sync when it shows.
        val main = main()
        // Robolectric records started services without running them. This drains the recorded
        // starts until it reaches the contact sync's; if there is none, the sequence ends at null
        // and first throws.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == ContactService2::class.java.name }
        // Runs the service with the recorded intent, so it sees the same extras the activity sent.
        Robolectric.buildService(ContactService2::class.java, started).create().startCommand(0, 1)
        // Polls the service's static flag until the sync reports that it is done.
        TestSupport.waitFor("the sync") { !ContactService2.isSyncInProgress() }
        // Only the number that belongs to a registered user becomes a server contact; the third
        // user has no address-book entry.
        assertEquals(setOf(sara.id), TestSupport.server.accountOf(me.phone)!!.contacts.toSet())

        // The friend suggestions and the new group's member picker offer her, and no one else.
        val suggest = ViewModelProviders.of(main, AppViewModelFactory(app as App)).get(ContactsViewModel3::class.java)
        // blockingGet waits for the loaded list, which is expected to hold only the matched user.
        assertEquals(listOf(sara.id), suggest.loadContacts().blockingGet().map { it.userId })
        main.navEvents.onNext(NavigationRequest(NavEvent.START_GROUP))
        TestSupport.waitFor("the member picker") { "Sara Karimi" in TestSupport.visibleTexts(main.window.decorView) }
        // The third user exists on the server but not in the address book, so the picker must not
        // list them.
        assertFalse("Omid Rad" in TestSupport.visibleTexts(main.window.decorView))
    }

    @Test
    fun searchFindsAUserAndAGroupByNameOrShowsNoResult() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        // The other user creates a group that includes the app's user and a public channel with a
        // username. Both names share a word with that user's last name, so one query can match
        // several kinds of result.
        Users.call("api/v1/group", FormBody.Builder().add("name", "Karimi family").add("members_id", "${me.userId}").build(), sara.token)
        Users.call("api/v1/channel", FormBody.Builder().add("name", "Karimi news").add("username", "kariminews").build(), sara.token)
        val main = main()
        // The search action exists once the main list has loaded.
        TestSupport.waitFor("the list") { main.findViewById<View>(R.id.actionBar_search) != null }
        main.findViewById<View>(R.id.actionBar_search).performClick()
        TestSupport.waitFor("search") { main.supportFragmentManager.findFragmentById(R.id.container) is SearchConversationFragment }

        // a search with no user hides the users' section; the next one with users shows it again
        main.findViewById<EditText>(R.id.etSearchText).setText("family")
        // Only the group's name contains this word.
        TestSupport.waitFor("the group alone") { "Karimi family" in TestSupport.visibleTexts(main.window.decorView) }
        // The query's case differs from the stored names, so the search is expected to ignore
        // case; containsAll does not rule out the channel appearing as well.
        main.findViewById<EditText>(R.id.etSearchText).setText("karimi")
        TestSupport.waitFor("the results") {
            TestSupport.visibleTexts(main.window.decorView).containsAll(listOf("Sara Karimi", "Karimi family"))
        }
        main.findViewById<EditText>(R.id.etSearchText).setText("nobody here")
        // A query that matches nothing shows the empty-result view, and the user row from before
        // must be gone.
        TestSupport.waitFor("no result") { main.findViewById<View>(R.id.no_result).isShown }
        assertFalse("Sara Karimi" in TestSupport.visibleTexts(main.window.decorView))

        // A public channel found by search opens, as free as the server says it is.
        main.findViewById<EditText>(R.id.etSearchText).setText("news")
        TestSupport.waitFor("the channel") { "Karimi news" in TestSupport.visibleTexts(main.window.decorView) }
        // Finds the row's text, climbs the parent chain to the view whose parent is the
        // RecyclerView (the whole list item) and clicks it; a text with no list ancestor makes
        // first throw.
        Users.views(main.window.decorView, TextView::class.java).first { it.text == "Karimi news" }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }
            .performClick()
        TestSupport.waitFor("the channel's chat") { main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }
        // The opened chat's conversation argument carries the channel, whose type must be free.
        assertEquals("free", main.supportFragmentManager.findFragmentById(R.id.container)!!
            .arguments!!.getParcelable<Conversation>("conversation")!!.channel!!.type)
    }

    @Test
    fun aProfileShowsThePresenceTheServerKnowsAndTheUsersPhotos() {
        Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        val omid = Users.other("Omid", "Rad")
        // The other user uploads twice, so the photo pager later has exactly two pages; each
        // upload is a three-byte body sent as PNG form data.
        listOf("one.png", "two.png").forEach { name ->
            Users.call("api/v1/user/update", MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("photo", name, byteArrayOf(1, 2, 3).toRequestBody("image/png".toMediaType())).build(), sara.token)
        }
        Chat.Peer(omid).close()   // Omid was online a moment ago; Sara is now
        // This peer stays connected until the end of the test so the server reports the user as
        // online.
        val online = Chat.Peer(sara)
        val main = main()
        // The app's own socket is started and kept in the field so close() destroys it.
        socket = Users.startSocket()
        // Empty until the profile's status view exists and has text, so the waits below can poll
        // it.
        val status = { main.findViewById<TextView>(R.id.status_profile)?.text?.toString() ?: "" }

        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_PROFILE, userOf(omid)))
        TestSupport.waitFor("Omid's last seen") { status().isNotEmpty() }
        // For example "last seen 9:05" matches: any number of hour digits, then two minute digits.
        // status() is passed as the failure message so a mismatch shows the actual text.
        assertTrue(status(), Regex("last seen \\d+:\\d\\d").matches(status()))
        // Leaves the first profile before the second one is opened.
        main.onBackPressed()
        main.navEvents.onNext(NavigationRequest(NavEvent.OPEN_PROFILE, userOf(sara)))
        TestSupport.waitFor("Sara's status") { status().isNotEmpty() }
        assertEquals("online", status())

        // Tapping the picture should open the photo fragment, whose pager is then counted through
        // its adapter.
        main.findViewById<View>(R.id.profile_pic).performClick()
        TestSupport.waitFor("her two photos") {
            main.supportFragmentManager.findFragmentById(R.id.container) is UserPhotosFragment &&
                Users.views(main.window.decorView, ViewPager::class.java).firstOrNull()?.adapter?.count == 2
        }
        // Closing this peer last keeps the user online for the whole status check.
        online.close()
    }

    @Test
    fun theFriendFinderListsAUserWhoIsNear() {
        Users.signIn()
        val near = Users.other("Nima", "Near")
        val far = Users.other("Farid", "Far")
        // Each has looked around from where they stand: 300 m and 30 km from me.
        Users.call("geofinder", """{"lat":35.7027,"lng":51.4,"distance":1000}""".toRequestBody(), near.token)
        // The two latitudes differ from the app's 35.7 by 0.0027 and 0.27 degrees. At about 111 km
        // per degree that gives the 300 m and 30 km noted above; the test relies on the server
        // keeping each position for the app's later search.
        Users.call("geofinder", """{"lat":35.97,"lng":51.4,"distance":1000}""".toRequestBody(), far.token)

        val main = main()
        // The friend finder reads this static position, so it is set before the screen opens.
        FriendFinderMapFragment.currentLocation = LatLng(35.7, 51.4)
        main.navEvents.onNext(NavigationRequest(NavEvent.START_FIND_FRIEND))
        TestSupport.waitFor("the friend finder") {
            main.supportFragmentManager.findFragmentById(R.id.container) is MainFriendFinderFragment
        }
        // Switches the pager to its second page, where the nearby list shows.
        Users.views(main.window.decorView, ViewPager::class.java).first().currentItem = 1
        TestSupport.waitFor("Nima in the nearby list") { "Nima Near" in TestSupport.visibleTexts(main.window.decorView) }
        // The far user lies beyond the search range and must not appear.
        assertFalse("Farid Far" in TestSupport.visibleTexts(main.window.decorView))

        // Tapping the nearby user's row opens a chat whose target is that user.
        Users.views(main.window.decorView, TextView::class.java).first { it.text == "Nima Near" }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }
            .performClick()
        TestSupport.waitFor("the chat") { main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }
        val conversation = main.supportFragmentManager.findFragmentById(R.id.container)!!
            .arguments!!.getParcelable<Conversation>("conversation")!!
        assertEquals(near.id, conversation.targetId)
    }
}
