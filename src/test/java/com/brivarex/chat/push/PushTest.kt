/*
 * Feeds pushes straight into FcmService.onMessageReceived and checks what the notification manager
 * received. push builds a remote message whose data field is JSON shaped like a chat message, with
 * a sender name and a conversation name. The tests read the posted notifications from the
 * Robolectric shadow and fire their intents. They then start the services or the activity those
 * intents name, and look for the effects on the stub server and in the app's DAOs. Notification
 * ids tie each notification to its thread, or to its event, through hashCode.
 */
package com.brivarex.chat.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.brivarex.chat.TestSupport
import com.brivarex.chat.TestSupport.server
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.chat.Chat
import com.brivarex.chat.lists.Users
import com.brivarex.chat.R
import com.brivarex.chat.entities.CG
import com.brivarex.chat.entities.ChatChannel
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fcm.FcmService
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.Settings2
import com.brivarex.chat.network.Accounts
import com.brivarex.chat.services.DirectReplyService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pushes delivered to FcmService as Firebase would, their notifications, and the direct reply from one. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Before
    fun server() {
        TestSupport.server
    }

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Lazy, so the service is created only when the first push is delivered.
     */
    private val fcm by lazy { Robolectric.buildService(FcmService::class.java).create().get() }

    /**
     * The defaults make a single-chat message. The target id, sender name and conversation name
     * are the same in every push, so the titles and texts checked below come from them.
     */
    private fun push(type: String, id: String, thread: String, content: String, targetType: String = "single", from: Long = 77) =
        fcm.onMessageReceived(RemoteMessage.Builder("app").addData("type", type).addData("data", JsonObject().apply {
            addProperty("global_id", id); addProperty("content", content); addProperty("type", 0)
            addProperty("thread", thread); addProperty("target_type", targetType); addProperty("target_id", 5)
            addProperty("sender_id", from); addProperty("conversation_name", "Team")
            add("sender", JsonObject().apply { addProperty("first_name", "Reza"); addProperty("last_name", "M") })
        }.toString()).build())

    /**
     * Waits for any notification, then requires exactly one; a second notification makes single()
     * fail.
     */
    private fun shown(): Notification {
        TestSupport.waitFor("a notification") { notifications.allNotifications.isNotEmpty() }
        return notifications.allNotifications.single()
    }

    @Test
    fun messagePushIsNotifiedAndAReplyFromItIsSentAndStored() {
        val me = Accounts.signIn("09120000601")
        val (rezaId, _) = Accounts.other("09120000602", "Reza")
        val thread = Message.buildConversationId(me.userId, rezaId)
        push("message", "p1", thread, "are you coming?", from = rezaId)
        val first = shown()
        // The title joins the sender's first and last names.
        assertEquals("Reza M", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val open = shadowOf(first.contentIntent).savedIntent
        // Tapping the notification must open MainActivity on this thread.
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(thread, open.getStringExtra("thread"))

        push("message", "p2", thread, "it starts at 8", from = rezaId)
        // A second message in the thread turns the notification into an inbox style holding both
        // lines.
        TestSupport.waitFor("the inbox") { notifications.allNotifications.single().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.size == 2 }
        val inbox = shown()
        // Lines run newest first.
        assertEquals(listOf("it starts at 8", "are you coming?"), inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })

        // The person types a reply into the notification.
        val action = NotificationCompat.getAction(inbox, 0)!!
        val typed = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs!!, typed, Bundle().apply { putCharSequence("key_text_reply", "on my way") })
        // Sends the action's intent with the typed results as fill-in, then idles the main looper
        // so whatever it delivers runs before the started services are checked.
        action.actionIntent.send(app, 0, typed)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(DirectReplyService::class.java.name, started.component!!.className)
        // Starts the recorded service with the reply intent and keeps the instance so its DAOs can
        // be read.
        val reply = Robolectric.buildService(DirectReplyService::class.java, started).create().startCommand(0, 1).get()

        TestSupport.waitFor("the reply on the server") { server.messagesOf(thread).any { it["content"].asString == "on my way" } }
        // A sent reply clears the thread's notification.
        TestSupport.waitFor("the notification gone") { notifications.allNotifications.isEmpty() }
        // Exactly one message is stored for the thread, and it is the reply.
        val stored = reply.messageDao.getMessagesForThread(thread).blockingGet().single()
        assertEquals("on my way", stored.content)
        // The reply is addressed to the sender of the push.
        assertEquals(rezaId, stored.targetId)
        assertEquals(stored.globalId, reply.conversationDao.getConversation(thread)!!.lastMessageGlobalId)

        // Tapping the notification opens the app on that thread's chat.
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        TestSupport.waitFor("the chat") { main.supportFragmentManager.fragments.any { it is ChatFragment } }
        val chat = main.supportFragmentManager.fragments.first { it is ChatFragment }
        assertEquals(thread, chat.requireArguments().getParcelable<Conversation>("conversation")!!.thread)
    }

    /** The push of someone the app has not stored opens their chat, with their message. */
    @Test
    fun aPushFromSomeoneNewOpensTheirChat() {
        val me = Accounts.signIn(Users.newPhone())
        val reza = Users.other("Reza", "M")
        // Built by hand, with the other user's id before the app's, as the server's thread id for
        // this message is expected to look.
        val thread = "t${reza.id}-${me.userId}"
        Users.say(reza, me.userId, "I am new here")
        // The push uses the global id the server assigned, taken from the thread's only stored
        // message.
        push("message", server.messagesOf(thread).single()["global_id"].asString, thread, "I am new here", from = reza.id)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown().contentIntent).savedIntent).setup()
        TestSupport.waitFor("Reza's chat") { main.get().supportFragmentManager.findFragmentById(R.id.container) is ChatFragment }
        val chat = main.get().supportFragmentManager.findFragmentById(R.id.container) as ChatFragment
        TestSupport.waitFor("his message") { "I am new here" in Chat.texts(chat) }
        assertEquals("Reza M", main.get().findViewById<android.widget.TextView>(R.id.actionBar_name).text.toString())
        // The activity is paused, stopped and destroyed so it does not outlive the test.
        main.pause().stop().destroy()
    }

    @Test
    fun pushKindsSettingsAndTokenFollowTheirRules() {
        push("update", "u1", "t-update", "new version")
        // Neither an update push nor a push without a type may post a notification; idling the
        // main looper lets any queued posting run before the check.
        fcm.onMessageReceived(RemoteMessage.Builder("app").addData("data", "{}").build())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())

        // A channel post: titled by the channel, no reply action, its text hidden by the channel setting.
        Settings2.saveSettings(mapOf("channel_notif_preview" to false))
        push("message", "c1", "t-channel", "secret news", "channel")
        val channel = shown()
        assertEquals("Team", channel.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("New message", channel.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification has no actions at all, so a channel post offers no reply.
        assertNull(channel.actions)
        Settings2.saveSettings(mapOf("channel_notif_preview" to true))

        // A group message names its sender before the text.
        push("message", "g1", "t-group", "lunch?", "group")
        // Notification ids are the thread's hashCode, so each thread has one notification slot.
        TestSupport.waitFor("the group notification") { notifications.getNotification("t-group".hashCode()) != null }
        assertEquals("Reza: lunch?", notifications.getNotification("t-group".hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A group event (someone removed) posts its own notification that opens the group; an unknown action posts none.
        val helper = fcm.notificationBuilder
        val kicked = CG("kick", "group", user = User2(9, firstName = "Sara", lastName = "K"), group = ChatChannel(4, "t-team", "Team"))
        helper.buildEventNotification(kicked).subscribe { helper.postNotification(it) }
        // The event's own hashCode is its notification id.
        val event = notifications.getNotification(kicked.hashCode())
        assertEquals("Team", event.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text is the kick string resource filled with the removed user's full name.
        assertEquals(app.getString(R.string.chGroupCG_groupKick, "Sara K"), event.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("t-team", shadowOf(event.contentIntent).savedIntent.getStringExtra("thread"))
        // An action with no notification of its own completes empty.
        assertTrue(helper.buildEventNotification(kicked.copy(action = "rename")).isEmpty.blockingGet())

        // A new push token is kept; the passcode stays as the person set it.
        Hawk.put("passcode_value", "1234")
        fcm.onNewToken("token-2")
        assertEquals("token-2", Hawk.get<String>("fcm_token"))
        assertEquals("1234", Hawk.get<String>("passcode_value"))
    }

    /** A thread whose kind has alerts off is passed over; the threads after it are still notified. */
    @Test
    fun aThreadWithAlertsOffDoesNotHoldBackTheOthers() {
        // Turns off alerts for single chats before both pushes are sent.
        Settings2.saveSettings(mapOf("message_notif_alert" to false))
        push("message", "s1", "t-single", "see you")
        push("message", "g1", "t-group", "lunch?", "group")
        TestSupport.waitFor("the group notification") { notifications.getNotification("t-group".hashCode()) != null }
        // The single-chat push was sent first, and its absence is checked only after the later
        // group notification has shown.
        assertNull(notifications.getNotification("t-single".hashCode()))
    }
}
