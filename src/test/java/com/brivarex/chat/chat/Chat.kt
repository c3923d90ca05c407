/*
 * Helpers that drive the chat screen through its views, plus a second user's raw WebSocket to the
 * stub server. open launches MainActivity, fetches my conversation list from the server, and
 * pushes the matching conversation into the activity's navEvents so the chat fragment replaces the
 * list. texts, bubble, tap and pick then read message rows and click through the bottom-sheet
 * menu. Peer records every frame the server pushes to the other user, and lets a test send frames
 * as that user.
 */
package com.brivarex.chat.chat

import android.view.MenuItem
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.di.NetworkModule
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.bottomsheet.commons.MenuSheetView
import com.brivarex.chat.lists.Users
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.CopyOnWriteArrayList

/** The chat screen as a person uses it, and another person on the socket host with their own connection. */
object Chat {

    /** Someone else's live connection to the stub server: the frames it gets, and frames sent from it. */
    class Peer(val other: Users.Other) {
        /**
         * This is a copy-on-write list because OkHttp's listener thread appends frames while the
         * test thread filters them.
         */
        val frames = CopyOnWriteArrayList<JsonObject>()
        private var open = false
        /**
         * The connection starts during construction, with the other user's token as the
         * Authorization header.
         */
        private val socket: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(TestSupport.server.url()).header("Authorization", other.token).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { open = true }
                // Every text frame is parsed as a JSON object and kept in arrival order, so got
                // returns the oldest frames first.
                override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JsonParser().parse(text).asJsonObject) }
            })

        init {
            // Construction blocks until onOpen fires, or fails after waitFor's default timeout.
            TestSupport.waitFor("the peer's socket") { open }
            Thread.sleep(200)
        }

        /**
         * data is inserted as raw text, so callers pass a JSON object literal, for example
         * {"thread":"t5-2"}.
         */
        fun send(event: String, data: String) = socket.send("""{"event":"$event","data":$data}""")

        /** The data of the frames of this event the server sent on to this person. */
        fun got(event: String) = frames.filter { it["event"].asString == event }.map { it["data"].asJsonObject }

        /**
         * 1000 is the WebSocket protocol's normal-closure code.
         */
        fun close() = socket.close(1000, "done")
    }

    /** MainActivity, with the conversation of this thread as the server gives it to me opened on its navigation processor. */
    fun open(me: User2, thread: String, name: String): Pair<MainActivity, ChatFragment> {
        val main = Users.launch(MainActivity::class.java)
        // Waiting for a row that contains the name makes sure the list has loaded before
        // navigation is pushed.
        TestSupport.waitFor("$name in the list") { TestSupport.visibleTexts(main.window.decorView).any { it.contains(name) } }
        // Takes the raw conversation JSON from the server's list for my token. first throws if the
        // thread is not in that list.
        val json = Users.json(Users.call("api/v1/conversation", null, me.token))["data"].asJsonArray
            .first { it.asJsonObject["thread"].asString == thread }
        // The conversation is parsed with the app's own Gson and pushed as an OPEN_CONVERSATION
        // request, so no list row needs to be tapped.
        main.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_CONVERSATION,
            NetworkModule().provideGson().fromJson(json, Conversation::class.java)))
        TestSupport.waitFor("the chat screen") { main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }
        // The fragment is looked up again after the wait, and the cast fails if the container no
        // longer holds a ChatFragment.
        return main to main.supportFragmentManager.findFragmentById(R.id.container) as ChatFragment
    }

    /** The message texts shown, newest first. */
    fun texts(chat: ChatFragment): List<String> = chat.requireView().findViewById<RecyclerView>(R.id.recyclerView).let { rv ->
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.messageText)?.text?.toString() }
    }

    /** Taps the bubble of the message with this text, which opens its menu sheet; returns the menu's item ids. */
    fun tap(main: MainActivity, chat: ChatFragment, text: String): List<Int> {
        // A click on the bubble's consWrapper is what opens the menu sheet.
        bubble(chat, text).performClick()
        TestSupport.waitFor("the message menu") { sheet(main) != null }
        // Each adapter item must be a MenuItem. The ids come back in adapter order, which the
        // tests compare as exact lists.
        return sheet(main)!!.let { lv -> (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as MenuItem).itemId } }
    }

    /** The bubble of the message with this text. */
    fun bubble(chat: ChatFragment, text: String): android.view.View = chat.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        .let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        .first { it.findViewById<TextView>(R.id.messageText)?.text?.toString() == text }.findViewById(R.id.consWrapper)

    /** Picks an item of the open message menu. */
    fun pick(main: MainActivity, id: Int) {
        // The !! throws if no menu sheet is open.
        val lv = sheet(main)!!
        val position = (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as MenuItem).itemId == id }
        // Calls the list's item click with a freshly built item view, the position and the id as
        // row id.
        lv.performItemClick(lv.adapter.getView(position, null, lv), position, id.toLong())
        // After the settle, the tests can check the outcome right away; ChatTest checks straight
        // after a pick that the sheet is gone.
        Users.settle(600)
    }

    /**
     * When several sheets are in the tree, the last one found is used. A null result means no menu
     * is open.
     */
    private fun sheet(main: MainActivity) = Users.views(main.window.decorView, MenuSheetView::class.java).lastOrNull()
        ?.let { Users.views(it, ListView::class.java).first() }
}
