/*
 * Drives SocketService against the stub server's live socket. Each test signs the app's user in
 * first, starts the service through Robolectric, and polls SocketService.isConnected until the
 * connection is up. Other users act through the server's HTTP endpoint. The test then watches what
 * the service does with their frames: rows in its DAOs, items on its messageEvents and
 * typingEvents streams, and notifications. Every test destroys the service at the end so its
 * connection closes, and the last test points the service at a short-lived host of its own to
 * check reconnection.
 */
package com.brivarex.chat.network

import android.app.NotificationManager
import android.content.Context
import com.brivarex.chat.TestSupport
import com.brivarex.chat.TestSupport.server
import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.helpers.events.TargetRef
import com.brivarex.chat.services.SocketService
import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The live socket: SocketService connects as the signed-in user; the stub server relays between people. */
@RunWith(RobolectricTestRunner::class)
class SocketTest {

    /**
     * Touches the shared stub server so it exists before any service connects.
     */
    @Before
    fun server() {
        TestSupport.server
    }

    /**
     * Creates the service and delivers one start command (flags 0, start id 1), then returns the
     * controller so tests can reach the instance and destroy it.
     */
    private fun startSocket() = Robolectric.buildService(SocketService::class.java).create().startCommand(0, 1)

    /**
     * The fields of a relayed chat message; target_id is the receiver, so passing the app's user
     * id addresses the frame to it as a single chat.
     */
    private fun frame(id: String, thread: String, to: Long) = JsonObject().apply {
        addProperty("global_id", id); addProperty("content", "hi from Reza"); addProperty("type", 0)
        addProperty("thread", thread); addProperty("target_type", "single"); addProperty("target_id", to)
    }

    @Test
    fun messageFromAnotherUserArrivesIsStoredAndShown() {
        val me = Accounts.signIn("09120000501")
        val (rezaId, reza) = Accounts.other("09120000502", "Reza")
        val socket = startSocket()
        TestSupport.waitFor("the socket to open") { SocketService.isConnected() }
        val service = socket.get()
        val received = mutableListOf<MessageWrapper>()
        // Subscribed before the frame is sent, so the event for it comes after the subscription
        // exists.
        service.messageEvents.subscribe { received.add(it) }

        // This thread id is built from both user ids and keys the frame as well as every lookup
        // below.
        val thread = Message.buildConversationId(me.userId, rezaId)
        Accounts.sendEvent(reza, "message", frame("s1", thread, me.userId))
        // The test waits on the conversation row and only then reads the message, so it relies on
        // the message being stored no later than its conversation.
        TestSupport.waitFor("the message and its conversation in the store") { service.conversationDao.getConversation(thread) != null }
        val stored = service.messageDao.findMessage("s1")!!
        assertEquals("hi from Reza", stored.content)
        assertEquals(1, stored.direction)
        assertEquals(rezaId, stored.senderId)
        val conversation = service.conversationDao.getConversation(thread)!!
        // trim limits the check to the name, whatever spacing the stored name carries.
        assertEquals("Reza", conversation.targetName.trim())
        assertEquals("s1", conversation.lastMessageGlobalId)

        // The event is matched by global id and direction because other events may pass on the
        // same stream.
        TestSupport.waitFor("the app told") { received.any { it.message.globalId == "s1" && it.direction == MessageDirection.RECEIVED } }
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        TestSupport.waitFor("the notification") { notifications.allNotifications.isNotEmpty() }
        // single() also requires that exactly one notification was posted; "android.text" is the
        // key of a notification's main text.
        assertEquals("hi from Reza", notifications.allNotifications.single().extras.getCharSequence("android.text").toString())
        // Destroying the service ends the connection before the next test starts a new one.
        socket.destroy()
    }

    @Test
    fun socketNeedsAUserCarriesTheAppsEventsAndClosesWithTheService() {
        val alone = startSocket()
        // With no stored user the service stops itself at once and never connects.
        assertTrue(shadowOf(alone.get()).isStoppedBySelf)
        assertFalse(SocketService.isConnected())

        val me = Accounts.signIn("09120000503")
        val (saraId, sara) = Accounts.other("09120000504", "Sara")
        val socket = startSocket()
        TestSupport.waitFor("the socket to open") { SocketService.isConnected() }
        val service = socket.get()
        val thread = Message.buildConversationId(me.userId, saraId)

        // A message the app sends goes to the server, which keeps it for the thread.
        val sent = Message(globalId = "out1", content = "hello Sara", type = 0, thread = thread, targetId = saraId, senderId = me.userId)
        // Outgoing messages travel on the same stream as incoming ones, marked SENT, and the
        // service is expected to send them over the socket.
        service.messageEvents.onNext(MessageWrapper(sent, MessageDirection.SENT))
        TestSupport.waitFor("the message on the server") { server.messagesOf(thread).any { it["global_id"].asString == "out1" } }
        // The newest stored message in the thread is expected to carry the app's user as its
        // sender.
        assertEquals(me.userId, server.messagesOf(thread).last()["sender_id"].asLong)

        // Sara typing reaches the app as a received event.
        val typing = mutableListOf<TargetRef>()
        service.typingEvents.subscribe { typing.add(it) }
        // A typing frame carries only the sender, the thread and the target type.
        Accounts.sendEvent(sara, "typing", JsonObject().apply {
            addProperty("sender_id", saraId); addProperty("thread", thread); addProperty("target_type", "single")
        })
        // The other user's typing must arrive for this thread marked RECEIVED.
        TestSupport.waitFor("Sara typing") { typing.any { it.thread == thread && it.direction == MessageDirection.RECEIVED } }

        socket.destroy()
        assertFalse(SocketService.isConnected())
    }

    @Test
    fun aSocketTheServerClosesWith1001IsClosedHereAndOpenedAgain() {
        // Signing in gives the service a user; without one it stops itself instead of connecting,
        // as the previous test shows.
        Accounts.signIn("09120000505")
        // A socket host of its own that takes each connection and closes the first one as a server going away does.
        val opened = LinkedBlockingQueue<WebSocket>()
        // Every socket is also kept here so the finally block can close each one.
        val all = CopyOnWriteArrayList<WebSocket>()
        val going = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(webSocket); all.add(webSocket) }
                })
            }
            start()
        }
        // The test relies on the service taking its socket URL from this property; the old value
        // is kept so finally can put it back.
        val url = System.getProperty("chat.socket.url")
        System.setProperty("chat.socket.url", going.url("/").toString())
        try {
            val socket = startSocket()
            // Waits up to ten seconds for the service's first connection, then closes it with
            // status 1001, the going-away code; a timeout gives null and the !! fails the test.
            opened.poll(10, TimeUnit.SECONDS)!!.close(1001, "going away")
            TestSupport.waitFor("the socket opened again") {
                // Each check advances the main looper by one second so delayed work, such as a
                // scheduled reconnect, can run; the condition needs a second connection and the
                // service reporting itself connected.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); opened.isNotEmpty() && SocketService.isConnected()
            }
            socket.destroy()
        } finally {
            System.setProperty("chat.socket.url", url)
            // The property is restored first so later tests reach the shared stub. Every socket is
            // then closed with the normal status 1000 before the host shuts down.
            all.forEach { it.close(1000, null) }
            going.shutdown()
        }
    }
}
