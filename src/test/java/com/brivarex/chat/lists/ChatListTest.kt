/*
 * Checks the main screen's conversation list in Robolectric against the server: its order and
 * unread counters, the long-press row menu, the new chat search, and two timing cases. Helpers
 * find the RecyclerView whose adapter is ConversationAdapter2 and read each laid-out row's
 * full_name in child order, so the assertions about order are about the visible top rows. Messages
 * are sent with Users.say. They arrive live only after the socket service is started, and its
 * controller is kept in socket so stopSocket can destroy it.
 */
package com.brivarex.chat.lists

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.adapters.ConversationAdapter2
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.fragments.ConversationFragment
import com.brivarex.chat.fragments.StartChatFragment
import com.brivarex.chat.fragments.chgr.GroupMemberSelectFragment
import com.brivarex.chat.services.SocketService
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationViewModel
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The main screen's conversation list, its row menu, and new chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ChatListTest {

    /**
     * Set only by tests that need live messages; null otherwise, so teardown skips the destroy.
     */
    private var socket: ServiceController<SocketService>? = null

    @Before
    fun server() {
        // Only the access to TestSupport.server is needed before each test; its value is
        // discarded.
        TestSupport.server
    }

    @After
    fun stopSocket() {
        socket?.destroy()
        Users.close()
    }

    /**
     * The conversation list, told apart from other RecyclerViews by its adapter type.
     */
    private fun list(main: MainActivity) =
        Users.views(main.window.decorView, RecyclerView::class.java).first { it.adapter is ConversationAdapter2 }

    /**
     * Names of the laid-out rows from top to bottom; rows not laid out are not included.
     */
    private fun names(main: MainActivity) = list(main).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.full_name).text.toString() }
    }

    /**
     * The laid-out row whose name matches exactly; first throws when no such row is shown.
     */
    private fun row(main: MainActivity, name: String) = list(main).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.full_name).text == name }
    }

    /** Long-presses the row and picks the item from its menu sheet. */
    private fun menu(main: MainActivity, name: String, item: Int) {
        // The long press opens a NavigationView sheet. The last one found is used, and the wait
        // below until none is left lets the next call start clean.
        row(main, name).performLongClick()
        TestSupport.waitFor("the row menu") { Users.views(main.window.decorView, NavigationView::class.java).isNotEmpty() }
        Users.views(main.window.decorView, NavigationView::class.java).last().menu.performIdentifierAction(item, 0)
        TestSupport.waitFor("the sheet to close") { Users.settle(); Users.views(main.window.decorView, NavigationView::class.java).isEmpty() }
    }

    /**
     * Launches the main screen and waits until every name is visible; with none given, the wait
     * ends on its first check.
     */
    private fun mainWith(vararg names: String): MainActivity {
        val main = Users.launch(MainActivity::class.java)
        TestSupport.waitFor("the conversations ${names.toList()}") { names.all { it in TestSupport.visibleTexts(main.window.decorView) } }
        return main
    }

    @Test
    fun theListShowsTheServersConversationsAndANewMessageMovesItsRowUp() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        val omid = Users.other("Omid", "Rad")
        Users.say(sara, me.userId, "Hi there")
        // Because of the seconds stamps, Omid's later message sorts him above Sara.
        Thread.sleep(1100)   // the server stamps messages in seconds
        Users.say(omid, me.userId, "Hello")

        val main = mainWith("Sara Karimi", "Omid Rad")
        // The newest conversation is on top.
        assertEquals(listOf("Omid Rad", "Sara Karimi"), names(main))
        // The unread counters come with the server's conversations, and a live message counts on from there.
        assertEquals("1", row(main, "Omid Rad").findViewById<TextView>(R.id.counter).text.toString())

        // From here, new messages arrive live through the socket.
        socket = Users.startSocket()
        // Lets Sara's new message get a later stamp than Omid's so it moves her row up.
        Thread.sleep(1100)
        Users.say(sara, me.userId, "Are you there?")
        TestSupport.waitFor("Sara's row on top") { names(main).firstOrNull() == "Sara Karimi" }
        val top = list(main).getChildAt(0)
        // The counter goes on from the server's 1 to 2 with the live message, and the row shows
        // that message as its preview.
        assertEquals("2", top.findViewById<TextView>(R.id.counter).text.toString())
        assertEquals("Are you there?", top.findViewById<TextView>(R.id.des).text.toString())
    }

    @Test
    fun pinMuteAndDeleteChangeTheRowAndTheServer() {
        val me = Users.signIn()
        // I wrote to each of them, so no row has unread messages (an unread row shows its counter, not its pin).
        val people = listOf("Ana", "Bita", "Cyrus", "Dara")
            .map { Users.other(it, "Kia").also { o -> Users.say(Users.Other(me.userId, me.token!!, me.phone), o.id, "hi") } }
        // The socket is started after the rows are shown, before any menu action.
        val main = mainWith("Ana Kia", "Bita Kia", "Cyrus Kia", "Dara Kia")
        socket = Users.startSocket()

        // Pinning moves the row up with its pin; a fourth pin is refused with a message.
        listOf("Ana Kia", "Bita Kia", "Cyrus Kia").forEachIndexed { pinned, name ->
            menu(main, name, R.id.menuPinConversation)
            // After the pin at index pinned, the row must be among the top pinned + 1 rows with
            // its pin shown. For example, Cyrus at index 2 must be within the top three.
            TestSupport.waitFor("$name pinned on top") {
                name in names(main).take(pinned + 1) && row(main, name).findViewById<View>(R.id.imgPin).visibility == View.VISIBLE
            }
        }
        // A fourth pin gets the max_pin_number toast, and Dara stays last without a pin.
        menu(main, "Dara Kia", R.id.menuPinConversation)
        assertEquals(main.getString(R.string.max_pin_number), Users.lastToast())
        assertEquals("Dara Kia", names(main).last())
        assertEquals(View.GONE, row(main, "Dara Kia").findViewById<View>(R.id.imgPin).visibility)

        // Muting shows the mute icon and stores the settings on the server.
        menu(main, "Bita Kia", R.id.menuMuteConversation)
        TestSupport.waitFor("Bita muted") { row(main, "Bita Kia").findViewById<View>(R.id.muteIcon).visibility == View.VISIBLE }
        // Muting posts to the conversation setting path of Bita's thread, whose name is built here
        // from my id and hers.
        assertTrue(TestSupport.server.log.any { it == "POST /api/v1/conversation/setting/t${me.userId}-${people[1].id}" })

        // Deleting removes the row here and me from the server's conversation.
        menu(main, "Cyrus Kia", R.id.menuDeleteConversation)
        // This wait allows 30 s.
        TestSupport.waitFor("Cyrus gone", 30_000) { "Cyrus Kia" !in names(main) }
        // The server's list for me no longer has Cyrus.
        val left = Users.json(Users.call("api/v1/conversation", null, me.token))["data"].asJsonArray
        assertEquals(setOf("Ana Kia", "Bita Kia", "Dara Kia"), left.map { it.asJsonObject["target_name"].asString }.toSet())
    }

    @Test
    fun newChatSearchesContactsAndOpensAChat() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        Users.say(sara, me.userId, "Hi there")
        Users.say(Users.other("Omid", "Rad"), me.userId, "Hello")
        val main = mainWith("Sara Karimi", "Omid Rad")

        // fabWrapper opens new chat, whose recents list the group and channel entries above the
        // people.
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("new chat") { main.supportFragmentManager.findFragmentById(R.id.container) is StartChatFragment }
        TestSupport.waitFor("the recents") { TestSupport.visibleTexts(main.window.decorView).containsAll(
            listOf("New group", "New channel", "Sara Karimi", "Omid Rad")) }

        // The search shows the recentRecyclerView, and typing "sar" keeps only Sara.
        main.findViewById<View>(R.id.searchBtn).performClick()
        TestSupport.waitFor("the search") { main.findViewById<View>(R.id.recentRecyclerView)?.isShown == true }
        main.findViewById<EditText>(R.id.searchInput).setText("sar")
        TestSupport.waitFor("the search result") {
            val texts = TestSupport.visibleTexts(main.window.decorView)
            "Sara Karimi" in texts && "Omid Rad" !in texts
        }
        // Climbs from the name to the list's direct child, the row that takes the click.
        Users.views(main.window.decorView, TextView::class.java).first { it.text == "Sara Karimi" }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }
            .performClick()
        TestSupport.waitFor("the chat") { main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }
        // The chat gets its Conversation as the "conversation" argument; it must be a single chat
        // with Sara.
        val conversation = main.supportFragmentManager.findFragmentById(R.id.container)!!
            .arguments!!.getParcelable<Conversation>("conversation")!!
        assertEquals(sara.id, conversation.targetId)
        assertEquals("single", conversation.type)

        // From the recents, "New group" starts picking members.
        main.onBackPressed()
        // Going back lands on new chat again, where the "New group" row opens the member picker.
        TestSupport.waitFor("new chat again") { "New group" in TestSupport.visibleTexts(main.window.decorView) }
        Users.views(main.window.decorView, TextView::class.java).first { it.text == "New group" }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }
            .performClick()
        TestSupport.waitFor("the member picker") {
            main.supportFragmentManager.findFragmentById(R.id.container) is GroupMemberSelectFragment
        }
    }

    /** A row's redraw asked for right after a reload of the list does not cancel the reload. */
    @Test
    fun aRowRedrawJustAfterAReloadLetsTheNewRowShow() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        Users.say(sara, me.userId, "Hi there")
        val main = mainWith("Sara Karimi")
        socket = Users.startSocket()
        // Walks the fragment tree one level at a time, each level being the child fragments of the
        // one before. ifEmpty(null) ends the walk at the first empty level, and the first
        // ConversationFragment found is the list.
        val list = generateSequence(main.supportFragmentManager.fragments) { it.flatMap { f -> f.childFragmentManager.fragments }.ifEmpty { null } }
            .flatten().first { it is ConversationFragment }
        // The ConversationViewModel scoped to that fragment, so the stream below is the one the
        // list itself reads.
        val model = ViewModelProviders.of(list,
            AppViewModelFactory(main.application as App))[ConversationViewModel::class.java]
        // each reload is followed at once by a redraw of the top row, as a mark-read of it would ask
        model.refreshRequests.filter { it < 0 }.subscribe { model.refreshRequests.onNext(0) }
        // Omid's first message makes a new conversation, so his row shows only if the reload
        // survives the redraw that follows it at once.
        val omid = Users.other("Omid", "Rad")
        Users.say(omid, me.userId, "Hello")
        TestSupport.waitFor("Omid's new row") { "Omid Rad" in names(main) }
    }

    @Test
    fun leavingNewChatWhileItsSearchFadesOutKeepsTheAppRunning() {
        Users.signIn()
        // No names are needed, so this only launches the screen.
        val main = mainWith()
        main.findViewById<View>(R.id.fabWrapper).performClick()
        TestSupport.waitFor("new chat") { "New group" in TestSupport.visibleTexts(main.window.decorView) }
        main.findViewById<View>(R.id.searchBtn).performClick()
        TestSupport.waitFor("the search") { main.findViewById<View>(R.id.recentRecyclerView)?.isShown == true }

        // Closing the search fades it out; going back before the fade ends leaves the screen.
        main.supportFragmentManager.findFragmentById(R.id.container)!!.requireView().findViewById<View>(R.id.closeBtn).performClick()
        // Goes back while the search's fade-out is still running.
        main.onBackPressed()
        TestSupport.waitFor("the chats") { main.supportFragmentManager.findFragmentById(R.id.container) !is StartChatFragment }
        // Runs the main looper 2 s on, past the fade, after new chat is gone; the main screen's
        // fabWrapper must still be shown afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(main.findViewById<View>(R.id.fabWrapper).isShown)
    }
}
