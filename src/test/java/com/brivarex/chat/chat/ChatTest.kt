/*
 * UI tests that run the real MainActivity and ChatFragment under Robolectric against the shared
 * stub chat server, with the other user acting through direct server calls and, where a test
 * watches their side, a socket Chat.Peer. Most tests sign in, seed messages with write, start the
 * app's SocketService, open a chat with Chat.open and then poll with TestSupport.waitFor, which
 * runs the main looper, until the screen or the peer shows the expected result. Server contents
 * are cross-checked with messagesOf, which lists a thread oldest first, while Chat.texts reads the
 * chat newest first. The socket and peer fields let close() release whatever a test started.
 */
package com.brivarex.chat.chat

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.Message
import com.brivarex.chat.fragments.searchConversation.SearchConversationFragment
import com.brivarex.chat.lists.Users
import com.brivarex.chat.services.SocketService
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.helpers.timeAgo
import androidx.recyclerview.widget.RecyclerView
import okhttp3.FormBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The chat screen between me (the app) and Sara (another client on the stub server). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ChatTest {

    /**
     * Set by each test that starts the app's SocketService and destroyed in close(); it stays null
     * in tests that never start it, so the safe call in close() skips it.
     */
    private var socket: ServiceController<SocketService>? = null
    /**
     * Set only by tests that check what the other user receives; close() closes it whether or not
     * the test's assertions passed.
     */
    private var peer: Chat.Peer? = null

    /**
     * Reading TestSupport.server starts the stub server once per run; its getter also resets
     * ANDROID_ID, the Settings2 cache and the FileProvider roots, so this must run before each
     * test touches the app.
     */
    @Before
    fun server() {
        TestSupport.server
    }

    /**
     * Teardown order: the peer is closed first, then the app's socket service, and Users.close()
     * runs last.
     */
    @After
    fun close() {
        peer?.close()
        socket?.destroy()
        Users.close()
    }

    /**
     * Posts a message event to the stub server with the sender's token, as another client would.
     * System.nanoTime keeps each global_id unique within a run. The text and the thread are pasted
     * into the JSON unescaped, so they must not contain quotes or backslashes. The to value is
     * inserted as a bare number, and tests pass "0" for groups and channels.
     */
    private fun write(from: Users.Other, thread: String, type: String, to: String, text: String) = Users.call("message",
        """{"event":"message","data":{"global_id":"g-${System.nanoTime()}","content":"$text","type":0,"thread":"$thread",
            "target_type":"$type","target_id":$to}}""".toRequestBody(), from.token)

    /** Sara has written [first] to me, and my chat with her is open showing it. */
    private fun chatWithSara(first: String): Pair<MainActivity, ChatFragment> {
        // Shared setup for tests that only need a single chat with one incoming message already on
        // screen.
        val me = Users.signIn()
        val sara = Users.other("Sara")
        // A single chat's thread id is built as "t", then the other user's id, a dash, and my id;
        // for example, other user 7 and me 3 give "t7-3".
        val thread = "t${sara.id}-${me.userId}"
        // The message is written before the socket service starts and before the chat opens, so it
        // must reach the screen without a live socket event.
        write(sara, thread, "single", me.userId.toString(), first)
        socket = Users.startSocket()
        val (main, chat) = Chat.open(me, thread, "Sara")
        // Waiting here ensures the chat is loaded before the caller acts on it.
        TestSupport.waitFor("Sara's message") { first in Chat.texts(chat) }
        return main to chat
    }

    @Test
    fun bothSidesWriteAndTypeAndMyFirstLinkGetsAPreview() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        val thread = "t${sara.id}-${me.userId}"
        write(sara, thread, "single", me.userId.toString(), "Hi there")
        socket = Users.startSocket()
        val peer = Chat.Peer(sara).also { peer = it }
        val (main, chat) = Chat.open(me, thread, "Sara")
        TestSupport.waitFor("Sara's message") { "Hi there" in Chat.texts(chat) }

        // Sara types, then writes again: my open chat shows both.
        peer.send("typing", """{"sender_id":${sara.id},"target_id":${me.userId},"thread":"$thread","target_type":"single"}""")
        TestSupport.waitFor("Sara typing") { main.findViewById<TextView>(R.id.actionBar_status).text.toString() == "typing…" }
        write(sara, thread, "single", me.userId.toString(), "Are you there?")
        // firstOrNull is the newest row, so this waits for the second message to land on top.
        TestSupport.waitFor("Sara's second message on top") { Chat.texts(chat).firstOrNull() == "Are you there?" }

        // Blank text sends nothing.
        val edit = main.findViewById<EditText>(R.id.editText)
        val send = main.findViewById<View>(R.id.holder2)
        // Nothing is asserted at this point; the server list checked further down, which holds
        // exactly three messages, is what shows the blank text was not sent.
        edit.setText("   ")
        send.performClick()
        // The 300 ms pause gives a wrongly sent blank message time to reach the server before the
        // later count is taken.
        Users.settle(300)

        // My text with a link: the scraper's preview shows over the composer, the text reaches Sara, and so does my typing.
        edit.setText("Look at https://news.example.com/today")
        // The preview's title is the link's host, shown in the composer's reply/preview bar while
        // the text is still unsent.
        TestSupport.waitFor("the link preview") { main.findViewById<TextView>(R.id.replyTitleMain).let { it.isShown && it.text.toString() == "news.example.com" } }
        send.performClick()
        TestSupport.waitFor("Sara gets my text") { peer.got("message").any { it["content"].asString == "Look at https://news.example.com/today" } }
        assertEquals("Look at https://news.example.com/today", Chat.texts(chat).first())
        // After sending, the composer is cleared.
        assertEquals("", edit.text.toString())
        // The server lists the thread oldest first: the two incoming messages, then mine.
        assertEquals(listOf("Hi there", "Are you there?", "Look at https://news.example.com/today"),
            TestSupport.server.messagesOf(thread).map { it["content"].asString })
        // My own typing is checked with a shorter 8-second limit, after the message was already
        // delivered.
        TestSupport.waitFor("my typing at Sara's", 8000) { peer.got("typing").any { it["thread"].asString == thread } }

        // A draft is kept when I leave, and is back when I open the chat again from the list.
        edit.setText("See you at")
        main.findViewById<View>(R.id.backBtn).performClick()
        TestSupport.waitFor("the list") { main.supportFragmentManager.findFragmentById(R.id.container) !is ChatFragment }
        TestSupport.waitFor("Sara's row") { TestSupport.visibleTexts(main.window.decorView).contains("Sara Karimi") }
        // Waiting a second of wall clock, with the looper running inside waitFor, lets the reload
        // of the list rows from the database finish before a row is clicked.
        val refreshed = System.currentTimeMillis() + 1000   // the list's rows come again from the database
        TestSupport.waitFor("the list's refresh") { System.currentTimeMillis() > refreshed }
        // Walks up from the name's TextView to the view directly inside the RecyclerView, which is
        // the row, and clicks that row rather than the text.
        Users.views(main.window.decorView, TextView::class.java).first { it.text == "Sara Karimi" }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }.performClick()
        TestSupport.waitFor("the chat again") { main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }
        // The draft typed before leaving is restored into the composer when the chat opens again.
        assertEquals("See you at", main.findViewById<EditText>(R.id.editText).text.toString())
    }

    @Test
    fun replyEditPinAndDeleteForEveryoneReachTheOtherMember() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        val thread = Users.newGroup(me.token, "Friends", listOf(sara.id))
        val single = "t${sara.id}-${me.userId}"
        // This message creates the single thread with the other user, so the share sheet used for
        // the forward later has that chat to offer.
        write(sara, single, "single", me.userId.toString(), "Hi")
        socket = Users.startSocket()
        val peer = Chat.Peer(sara).also { peer = it }
        val (main, chat) = Chat.open(me, thread, "Friends")
        // Written after the chat is open, so it arrives live.
        write(sara, thread, "group", "0", "Lunch?")
        TestSupport.waitFor("Sara's question") { "Lunch?" in Chat.texts(chat) }
        val edit = main.findViewById<EditText>(R.id.editText)
        val send = main.findViewById<View>(R.id.holder2)

        // Reply: the owner's menu has pin too.
        assertTrue(R.id.pin in Chat.tap(main, chat, "Lunch?"))
        Chat.pick(main, R.id.reply)
        assertTrue("the menu closes after a choice", Users.views(main.window.decorView, MenuSheetView::class.java).isEmpty())
        edit.setText("Yes")
        send.performClick()
        TestSupport.waitFor("the reply at Sara's") { peer.got("message").any { it["content"].asString == "Yes" } }
        val reply = peer.got("message").first { it["content"].asString == "Yes" }
        assertEquals("reply", reply["reference_type"].asString)
        // messagesOf is oldest first, so index 0 is the question, and the reply must reference its
        // global id.
        assertEquals(TestSupport.server.messagesOf(thread)[0]["global_id"].asString, reply["reference_id"].asString)

        // Forward Sara's question to our single chat through the share sheet.
        Chat.tap(main, chat, "Lunch?")
        Chat.pick(main, R.id.forward)
        TestSupport.waitFor("the share sheet") { Users.settle(); main.findViewById<RecyclerView>(R.id.shareRecyclerView)?.childCount ?: 0 > 0 }
        Users.views(main.window.decorView, TextView::class.java).first { it.text.trim() == "Sara" && generateSequence(it as View) { v -> v.parent as? View }.any { v -> v.id == R.id.shareRecyclerView } }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }.performClick()
        main.findViewById<View>(R.id.shareBtn).performClick()
        TestSupport.waitFor("the forward at Sara's") { peer.got("message").any { it["thread"].asString == single && it["content"].asString == "Lunch?" } }
        // A forward goes out in the single thread with reference_type "forward".
        assertEquals("forward", peer.got("message").first { it["thread"].asString == single }["reference_type"].asString)

        // Edit my message.
        Chat.tap(main, chat, "Yes")
        // The menu item with id attach is the edit entry; the next line checks that it puts the
        // message text back into the composer.
        Chat.pick(main, R.id.attach)
        assertEquals("Yes", edit.text.toString())
        edit.setText("Yes, at one")
        send.performClick()
        TestSupport.waitFor("the edit at Sara's") { peer.got("content").any { it["content"].asString == "Yes, at one" } }
        // The edit changes the row in place, and it stays the newest row.
        assertEquals("Yes, at one", Chat.texts(chat).first())

        // Pin it: the pin bar shows it, for Sara too.
        Chat.tap(main, chat, "Yes, at one")
        Chat.pick(main, R.id.pin)
        TestSupport.waitFor("the pin bar") { main.findViewById<View>(R.id.pinMessageWrapperMain).isShown }
        // The pin is matched by the reply's global id, which the edit kept.
        assertTrue(peer.got("pin").any { it["global_id"].asString == reply["global_id"].asString })
        assertEquals("Yes, at one", main.findViewById<TextView>(R.id.pinMessageSubtitleMain).text.toString())

        // Closing the pin bar unpins it for both.
        main.findViewById<View>(R.id.pinMessageCloseMain).performClick()
        TestSupport.waitFor("the bar gone") { !main.findViewById<View>(R.id.pinMessageWrapperMain).isShown }
        // The newest pin event the peer received carries unpin true.
        assertTrue(peer.got("pin").last()["unpin"].asBoolean)

        // Delete it for everyone.
        Chat.tap(main, chat, "Yes, at one")
        Chat.pick(main, R.id.delete)
        val dialog = ShadowDialog.getLatestDialog()
        // The delete dialog offers the delete-for-everyone checkbox.
        assertEquals(main.getString(R.string.delete_for_everyone), dialog.findViewById<CheckBox>(R.id.checkEveryOne).text.toString())
        dialog.findViewById<CheckBox>(R.id.checkEveryOne).isChecked = true
        dialog.findViewById<View>(R.id.confirmBtn).performClick()
        TestSupport.waitFor("the delete at Sara's") { peer.got("target").any { it["global_id"].asString == reply["global_id"].asString } }
        assertFalse("Yes, at one" in Chat.texts(chat))
        // Only the question is left in the group on the server; the reply was deleted for everyone
        // and the forward went to the single thread.
        assertEquals(listOf("Lunch?"), TestSupport.server.messagesOf(thread).map { it["content"].asString })
    }

    @Test
    fun aChannelMemberGetsNoReplyDeleteOrPinAndAGroupMemberNoPin() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        // The other user creates the channel with me as a member; the thread id is read from
        // data.thread of the JSON answer.
        val channel = Users.json(Users.call("api/v1/channel", FormBody.Builder().add("name", "News")
            .add("members_id", "[${me.userId}]").build(), sara.token))["data"].asJsonObject["thread"].asString
        val group = Users.newGroup(sara.token, "Team", listOf(me.userId))
        socket = Users.startSocket()

        val (main, chat) = Chat.open(me, channel, "News")
        write(sara, channel, "channel", "0", "Headline")
        TestSupport.waitFor("the post") { "Headline" in Chat.texts(chat) }
        assertEquals(listOf(R.id.forward, R.id.copy), Chat.tap(main, chat, "Headline"))

        // A second Chat.open gives a separate activity and fragment pair for the group.
        val (main2, chat2) = Chat.open(me, group, "Team")
        write(sara, group, "group", "0", "Standup")
        TestSupport.waitFor("the group message") { "Standup" in Chat.texts(chat2) }
        assertEquals(listOf(R.id.reply, R.id.forward, R.id.copy, R.id.delete), Chat.tap(main2, chat2, "Standup"))
    }

    @Test
    fun multiSelectCopiesTheTextsAndDeletesMyOwnForEveryone() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        val thread = "t${sara.id}-${me.userId}"
        write(sara, thread, "single", me.userId.toString(), "a")
        socket = Users.startSocket()
        val peer = Chat.Peer(sara).also { peer = it }
        val (main, chat) = Chat.open(me, thread, "Sara")
        TestSupport.waitFor("Sara's message") { "a" in Chat.texts(chat) }
        // Two sends in a row, each through the composer and the send holder.
        listOf("b", "c").forEach { main.findViewById<EditText>(R.id.editText).setText(it); main.findViewById<View>(R.id.holder2).performClick() }
        // The newest message is first, so c comes before b.
        TestSupport.waitFor("my messages") { Chat.texts(chat).take(2) == listOf("c", "b") }
        val bubble = { text: String -> Chat.bubble(chat, text) }
        val toolbar = main.findViewById<View>(R.id.toolbar_selected_message)
        val count = { main.findViewById<TextView>(R.id.selected_count).text.toString() }

        // Copy from one message's menu.
        Chat.tap(main, chat, "a")
        Chat.pick(main, R.id.copy)
        val clipboard = main.getSystemService(android.content.ClipboardManager::class.java)
        // Copy from the single-message menu puts just that message's text on the clipboard.
        assertEquals("a", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A long press starts the selection; a tap then adds to it. Copy puts the texts on the clipboard, oldest first.
        bubble("b").performLongClick()
        Users.settle()
        assertTrue(toolbar.isShown)
        bubble("a").performClick()
        Users.settle()
        assertEquals("2", count())
        // Reply is hidden while more than one message is selected.
        assertFalse(main.findViewById<View>(R.id.replyBtn).isShown)
        main.findViewById<View>(R.id.copyBtn).performClick()
        // Although b was selected first, the copied text is ordered oldest first: a, then b,
        // joined with " \n ".
        assertEquals("a \n b", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Copying ends the selection, so the toolbar hides.
        assertFalse(toolbar.isShown)

        // My own two messages may go for everyone: they leave my chat, Sara's and the server.
        bubble("b").performLongClick()
        Users.settle()
        bubble("c").performClick()
        Users.settle()
        main.findViewById<View>(R.id.deleteBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The checkbox shows because both selected messages are mine.
        dialog.findViewById<CheckBox>(R.id.checkEveryOne).let { assertTrue(it.isShown); it.isChecked = true }
        dialog.findViewById<View>(R.id.confirmBtn).performClick()
        // The peer gets one target event per deleted message, so two.
        TestSupport.waitFor("the deletes at Sara's") { peer.got("target").size == 2 }
        TestSupport.waitFor("my list") { Chat.texts(chat) == listOf("a") }
        // Only the other user's message is left on the server.
        assertEquals(listOf("a"), TestSupport.server.messagesOf(thread).map { it["content"].asString })
    }

    @Test
    fun anAtInAGroupOffersItsMembersAndThePickedOneIsMentioned() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        // Gives the other user a username, which is what the mention inserts, separate from the
        // display name that the search matches.
        Users.call("api/v1/user/update", okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("username", "sara_k").build(), sara.token)
        val thread = Users.newGroup(me.token, "Trip", listOf(sara.id))
        socket = Users.startSocket()
        val peer = Chat.Peer(sara).also { peer = it }
        val (main, _) = Chat.open(me, thread, "Trip")

        val edit = main.findViewById<EditText>(R.id.editText)
        // The partial "@kar" matches the surname, not the username.
        edit.append("ask @kar")
        val mentions = main.findViewById<RecyclerView>(R.id.recycler_mention)
        TestSupport.waitFor("the member list") { Users.settle(); mentions.isShown && mentions.childCount == 1 }
        assertEquals("Sara Karimi", TestSupport.visibleTexts(mentions).first().trim())
        // Each mention row spans the whole list width.
        assertEquals(mentions.width, mentions.getChildAt(0).width)
        mentions.getChildAt(0).findViewById<View>(R.id.consWrapper).performClick()
        // Picking a member replaces the typed partial with @ and the member's username.
        assertEquals("ask @sara_k", edit.text.toString())
        assertFalse(mentions.isShown)

        main.findViewById<View>(R.id.holder2).performClick()
        TestSupport.waitFor("the message at Sara's") { peer.got("message").isNotEmpty() }
        val objects = peer.got("message").single()["objects"].asJsonArray.map { it.asJsonObject }
        // The sent message's objects include a mention whose handler is the inserted @username.
        assertTrue(objects.any { it["handler"].asString == "@sara_k" })
    }

    /** Someone found by search, whom the app has not stored, is written to from the search result. */
    @Test
    fun aUserFoundBySearchIsWrittenTo() {
        val me = Users.signIn()
        val bahar = Users.other("Bahar", "Rad")
        socket = Users.startSocket()
        val peer = Chat.Peer(bahar).also { peer = it }
        // No chat is opened directly; the path goes through the list, the search screen and a
        // search result.
        val main = Users.launch(MainActivity::class.java)
        TestSupport.waitFor("the list") { main.findViewById<View>(R.id.actionBar_search) != null }
        main.findViewById<View>(R.id.actionBar_search).performClick()
        TestSupport.waitFor("search") { main.supportFragmentManager.findFragmentById(R.id.container) is SearchConversationFragment }
        main.findViewById<EditText>(R.id.etSearchText).setText("bahar")
        TestSupport.waitFor("Bahar found") { "Bahar Rad" in TestSupport.visibleTexts(main.window.decorView) }
        // Clicks the result's row, found by walking up to the RecyclerView's direct child as in
        // the list test.
        Users.views(main.window.decorView, TextView::class.java).first { it.text == "Bahar Rad" }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }.performClick()
        TestSupport.waitFor("the chat") { main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }

        main.findViewById<EditText>(R.id.editText).setText("Hello Bahar from search")
        main.findViewById<View>(R.id.holder2).performClick()
        TestSupport.waitFor("the message at Bahar's") { peer.got("message").any { it["content"].asString == "Hello Bahar from search" } }
        // in the pair's own thread, the one every other way into this chat uses
        assertEquals(Message.buildConversationId(me.userId, bahar.id), peer.got("message").last()["thread"].asString)
        // The sent message also shows on top of the chat opened from search.
        assertEquals("Hello Bahar from search", Chat.texts(main.supportFragmentManager.findFragmentById(R.id.container) as ChatFragment).first())
    }

    /** A group member the app has not stored writes before I first open the group. */
    @Test
    fun aGroupMessageFromSomeoneNotStoredIsListedAndRepliedToByName() {
        val me = Users.signIn()
        val sara = Users.other("Sara", "Karimi")
        socket = Users.startSocket()
        // The group is created after the socket service starts, and the message below arrives
        // while no chat is open.
        val group = Users.newGroup(sara.token, "Team", listOf(me.userId))
        write(sara, group, "group", "0", "Standup at nine")
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
        // A posted notification confirms that the app received the message before the group is
        // opened.
        TestSupport.waitFor("the message's notification") { notifications.allNotifications.isNotEmpty() }

        val (main, chat) = Chat.open(me, group, "Team")
        TestSupport.waitFor("the message in the group") { "Standup at nine" in Chat.texts(chat) }
        Chat.tap(main, chat, "Standup at nine")
        Chat.pick(main, R.id.reply)
        // The reply bar titles the quoted message with the sender's full name, even though that
        // user was not stored before the message came.
        assertEquals("Sara Karimi", main.findViewById<TextView>(R.id.replyTitleMain).text.toString())
    }

    /** A group message from someone not stored comes with the sync, and a pin keeps the row's last message. */
    @Test
    fun aSyncedGroupMessageShowsAndPinningKeepsTheRowsLastMessage() {
        val me = Users.signIn()
        val shirin = Users.other("Shirin", "Azad")
        val group = Users.newGroup(me.token, "Book Swap", listOf(shirin.id))
        // Written before the socket service starts, so the first message reaches the chat through
        // the sync, not a live event.
        write(shirin, group, "group", "0", "Bring two books each")
        socket = Users.startSocket()
        val (main, chat) = Chat.open(me, group, "Book Swap")
        TestSupport.waitFor("the synced message") { "Bring two books each" in Chat.texts(chat) }
        write(shirin, group, "group", "0", "Meet at the library at five")
        TestSupport.waitFor("the live message") { "Meet at the library at five" in Chat.texts(chat) }

        // Pinning leaves the list row on the newest message.
        Chat.tap(main, chat, "Bring two books each")
        Chat.pick(main, R.id.pin)
        TestSupport.waitFor("the pin bar") { main.findViewById<View>(R.id.pinMessageWrapperMain).isShown }
        val pinned = TestSupport.server.messagesOf(group)[0]["global_id"].asString
        // Reads the stored conversation through the running SocketService's DAO and waits until
        // its simple pin carries the pinned message's global id.
        TestSupport.waitFor("the pin stored") { socket!!.get().conversationDao.getConversation(group)?.simplePinMsg?.globalId == pinned }
        main.findViewById<View>(R.id.backBtn).performClick()
        // Back on the list, the group's row must still show the newest message, not the pinned
        // one.
        TestSupport.waitFor("the row's last message") { "Meet at the library at five" in TestSupport.visibleTexts(main.window.decorView) }
    }

    /** A group synced with an older message pinned lists its newest message. */
    @Test
    fun aGroupSyncedWithAPinnedMessageListsItsNewestMessage() {
        val me = Users.signIn()
        val shirin = Users.other("Shirin")
        val group = Users.newGroup(shirin.token, "Book Swap", listOf(me.userId))
        write(shirin, group, "group", "0", "Bring two books each")
        val pinned = TestSupport.server.messagesOf(group)[0]["global_id"].asString
        // The pin is posted to the server by the other user before the app runs; no socket service
        // is started in this test.
        Users.call("message", """{"event":"pin","data":{"thread":"$group","global_id":"$pinned"}}""".toRequestBody(), shirin.token)
        write(shirin, group, "group", "0", "Meet at the library at five")
        val main = Users.launch(MainActivity::class.java)
        // After launch, the row shows the newest message even though an older one is pinned.
        TestSupport.waitFor("the row's last message") { "Meet at the library at five" in TestSupport.visibleTexts(main.window.decorView) }
    }

    /** After a second message is deselected, the one left selected can be replied to. */
    @Test
    fun deselectingBackToOneMessageShowsReplyAgain() {
        val (main, chat) = chatWithSara("a")
        main.findViewById<EditText>(R.id.editText).setText("b")
        main.findViewById<View>(R.id.holder2).performClick()
        TestSupport.waitFor("my message") { Chat.texts(chat).take(2) == listOf("b", "a") }
        Chat.bubble(chat, "b").performLongClick()
        Users.settle()
        Chat.bubble(chat, "a").performClick()
        Users.settle()
        // With two messages selected, reply is hidden.
        assertFalse(main.findViewById<View>(R.id.replyBtn).isShown)
        // A second tap on a selected message deselects it, leaving one.
        Chat.bubble(chat, "a").performClick()
        Users.settle()
        assertEquals("1", main.findViewById<TextView>(R.id.selected_count).text.toString())
        assertTrue(main.findViewById<View>(R.id.replyBtn).isShown)
    }

    /** A selection's forward closed unsent leaves back working: the chat is left as before. */
    @Test
    fun backAfterClosingTheForwardOfASelectionLeavesTheChat() {
        val (main, chat) = chatWithSara("a")
        Chat.bubble(chat, "a").performLongClick()
        Users.settle()
        main.findViewById<View>(R.id.forwardBtn).performClick()
        // The forward of a selection opens the share sheet; the wait ends once its list has rows.
        TestSupport.waitFor("the share sheet") { Users.settle(); main.findViewById<RecyclerView>(R.id.shareRecyclerView)?.childCount ?: 0 > 0 }
        // The first back only closes the share sheet.
        main.onBackPressed()
        TestSupport.waitFor("the share sheet closed") { Users.settle(); main.findViewById<RecyclerView>(R.id.shareRecyclerView)?.isShown != true }
        // The second back must leave the chat, as it would have if the sheet had never opened.
        main.onBackPressed()
        TestSupport.waitFor("the list") { main.supportFragmentManager.findFragmentById(R.id.container) !is ChatFragment }
    }

    /** A tapped link opens as written, the capitals of its path and query kept; only a bare domain gets www. */
    @Test
    fun aTappedLinkOpensWithItsCapitals() {
        val (main, chat) = chatWithSara("Hi")
        // Covers capitals in path and query, a double slash in the path, and a bare domain; the
        // comma after the first link is not part of it.
        val text = "Read https://www.example.com/Docs?Id=AbC, https://docs.example.com/a//b or example.com"
        main.findViewById<EditText>(R.id.editText).setText(text)
        main.findViewById<View>(R.id.holder2).performClick()
        TestSupport.waitFor("my message") { Chat.texts(chat).firstOrNull() == text }
        val shown = Users.views(chat.requireView(), TextView::class.java).first { it.id == R.id.messageText && it.text.toString() == text }
        // Drains the activities already started, so that each nextStartedActivity below belongs to
        // a span click.
        while (shadowOf(main).nextStartedActivity != null) Unit
        // The spans are sorted by start offset, so their order matches the text.
        val spans = (shown.text as android.text.Spanned).let { s ->
            s.getSpans(0, text.length, android.text.style.ClickableSpan::class.java).sortedBy { s.getSpanStart(it) } }
        assertEquals(listOf("https://www.example.com/Docs?Id=AbC", "https://docs.example.com/a//b", "https://www.example.com"),
            spans.map { it.onClick(shown); shadowOf(main).nextStartedActivity.data.toString() })
    }

    /** Last seen under a year ago, though in the last calendar year, shows its date rather than a year count. */
    @Test
    fun underAYearAgoShowsTheDate() {
        // One year back, then two days forward, gives a time just under a year ago: on 10 March it
        // is 12 March of the previous year.
        val time = Calendar.getInstance().apply { add(Calendar.YEAR, -1); add(Calendar.DAY_OF_MONTH, 2) }.time
        // timeAgo takes seconds, hence the division by 1000; the expected text is the day and
        // short month in the device locale, such as "12 Mar".
        assertEquals(SimpleDateFormat("d MMM", Locale.getDefault()).format(time), timeAgo(RuntimeEnvironment.getApplication(), time.time / 1000))
    }
}
