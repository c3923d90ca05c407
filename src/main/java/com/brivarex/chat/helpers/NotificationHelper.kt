/*
 * Turns chat messages and group or channel events into Android notifications, then posts or
 * cancels them. Messages are queued per thread in pendingMessages. Each call to
 * buildMessageNotifications rebuilds one notification for every queued thread, using the settings
 * for that message's target type. Each notification is emitted as a NotificationWrapper keyed by
 * the thread's hash code. Event notifications are built once per CG and keyed by its hash code.
 * The large icon is either a Glide-loaded photo or a letter avatar, so a wrapper may be emitted
 * later from Glide's callback rather than inline.
 */
package com.brivarex.chat.helpers

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.CG
import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.customviews.TextDrawable
import com.brivarex.chat.services.DirectReplyReceiver
import com.brivarex.chat.helpers.customviews.util.ColorGenerator
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The pending queue lives on the instance, so a thread's messages accumulate only across calls
 * made on the same helper.
 */
class NotificationHelper(private val app: App) {

    /**
     * Every message notification shares this group key, so the system can bundle them together.
     */
    val groupKey = "stars_chat_notification"
    /**
     * Queued messages keyed by thread id, in arrival order. An entry stays until
     * cancelNotifications removes it, so each rebuild includes all earlier messages of that
     * thread.
     */
    private val pendingMessages = androidx.collection.ArrayMap<String, MutableList<Message>>()
    /**
     * getSystemService(Class) is used only from Android O on. Older versions take the string
     * lookup followed by a cast.
     */
    private val notificationManager: NotificationManager = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        app.getSystemService(NotificationManager::class.java)
    else
        app.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager

    /**
     * Null below Android O, where channels do not exist; every !! on it sits behind an SDK check.
     */
    private val channel: NotificationChannel?

    init {
        // High importance with the default notification ringtone as the sound, applied to every
        // message and event notification posted on O and later.
        channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel("chat_messages", app.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH).apply {
                setShowBadge(true)
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val audioAttributes = AudioAttributes.Builder()
                        .build()
                setSound(soundUri, audioAttributes)
            }
        } else null


        // Re-creating an existing channel id keeps the settings the user has changed, so this runs
        // on every construction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel!!)
        }
    }

    /**
     * A null msg queues nothing and just rebuilds the notifications for the existing queue. When
     * the queue is empty, it emits a single wrapper with id -1 and no notification, which
     * postNotification turns into cancelAll.
     */
    fun buildMessageNotifications(msg: Message?): Flowable<NotificationWrapper> {
        return Flowable.create({ emitter ->

            msg?.let {
                // Appends to the thread's queue, creating the queue on its first message. For
                // example, two messages on thread T give T a list of two, so size below is 2.
                if (!pendingMessages.containsKey(it.thread))
                    pendingMessages[it.thread] = mutableListOf(it)
                else
                    pendingMessages[it.thread]!!.add(it)
            }

            if (pendingMessages.isEmpty()) {
                emitter.onNext(NotificationWrapper(-1, null))
            }

            // Walks the whole queue, not only msg's thread, so every queued thread's notification
            // is rebuilt and emitted again.
            for (thread in pendingMessages) {
                // Below O the channel id passed to the builder is ignored.
                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    NotificationCompat.Builder(app, channel!!.id)
                else
                    NotificationCompat.Builder(app, "01").setDefaults(Notification.DEFAULT_ALL)

                builder.setSmallIcon(R.drawable.ic_notification)

                val size = thread.value.size
                // first() is the oldest queued message. Its target type, sender and thread drive
                // the settings, title, reply intent and notification id.
                val msg = thread.value.first()


                builder.setDefaults(Notification.DEFAULT_ALL)

                var ledLight = app.resources.getColor(R.color.colorAccent)
                var showPreview = true
                var enableAlert = true
                var vibrate = "default"

                // Each target type reads its own settings keys, defaulting to the accent LED
                // colour, preview on, alert on and default vibration. Any other type keeps those
                // defaults.
                when (msg.targetType) {
                    "single" -> {
                        ledLight = Settings2.getSetting("message_notif_led", ledLight)
                        showPreview = Settings2.getSetting("message_notif_preview", true)
                        enableAlert = Settings2.getSetting("message_notif_alert", true)
                        vibrate = Settings2.getSetting("message_notif_vibrate", "default")
                    }

                    "channel" -> {
                        ledLight = Settings2.getSetting("channel_notif_led", ledLight)
                        showPreview = Settings2.getSetting("channel_notif_preview", true)
                        enableAlert = Settings2.getSetting("channel_notif_alert", true)
                        vibrate = Settings2.getSetting("channel_notif_vibrate", "default")
                    }

                    "group" -> {
                        ledLight = Settings2.getSetting("group_notif_led", ledLight)
                        showPreview = Settings2.getSetting("group_notif_preview", true)
                        enableAlert = Settings2.getSetting("group_notif_alert", true)
                        vibrate = Settings2.getSetting("group_notif_vibrate", "default")
                    }
                }

                // With alerts off, nothing is emitted for this thread, but its messages stay
                // queued and come back on a later rebuild if alerts are turned on again.
                if (!enableAlert)
                    continue


                // Patterns alternate wait and vibrate times in milliseconds, starting at once.
                // "long" is three 700 ms pulses 500 ms apart, and "short" is two 250 ms pulses.
                val vibratePattern = when (vibrate) {
                    "long" -> longArrayOf(0, 700, 500, 700, 500, 700)
                    "short" -> longArrayOf(0, 250, 250, 250)
                    else -> null
                }

                if (vibratePattern != null) {
                    builder.setVibrate(vibratePattern)
                } else
                    builder.setDefaults(Notification.DEFAULT_ALL)

                // The LED blinks 1000 ms on and 1000 ms off.
                builder.setLights(ledLight, 1000, 1000)


                // The request code comes from the message's globalId, so each notification gets
                // its own PendingIntent, and the thread extra carries the thread id to
                // MainActivity.
                builder.setContentIntent(
                        PendingIntent.getActivity(app, msg.globalId.hashCode(), Intent(app, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("thread", msg.thread), 0)
                )

                builder.setAutoCancel(true)
                builder.setCategory("msg")

                var photo: String? = null

                // The title is the sender for single chats and the conversation otherwise. Group
                // text is prefixed with the sender's first name, and a hidden preview swaps the
                // text for a fixed string.
                when (msg.targetType) {
                    "single" -> {
                        photo = msg.sender!!.photo
                        builder.setContentTitle(msg.sender!!.fullName)
                        builder.setContentText(if (showPreview) msg.getDisplayText(app) else app.getString(R.string.notif_content_hidden))

                    }
                    "group" -> {
                        photo = msg.conversationPhoto
                        builder.setContentTitle(msg.conversationName)
                        builder.setContentText("${msg.sender!!.firstName}: ${if (showPreview) msg.getDisplayText(app) else app.getString(R.string.notif_content_hidden)}")
                    }
                    "channel" -> {
                        photo = msg.conversationPhoto
                        builder.setContentTitle(msg.conversationName)
                        builder.setContentText(if (showPreview) msg.getDisplayText(app) else app.getString(R.string.notif_content_hidden))
                    }
                }

                builder.setGroup(groupKey)

                // With more than one message, an inbox style lists them newest first because the
                // queue is reversed. For example, messages A, B, C show as C, B, A.
                if (size > 1) {
                    val inboxStyle = NotificationCompat.InboxStyle()

                    for (m in thread.value.reversed()) {
                        inboxStyle.addLine("${if (m.targetType == "group") "${m.sender!!.firstName}: " else ""}${if (showPreview) m.getDisplayText(app) else app.getString(R.string.notif_content_hidden)}")
                    }

                    if (msg.targetType == "single") {
                        inboxStyle.setBigContentTitle(msg.sender!!.fullName)
                    } else
                        inboxStyle.setBigContentTitle(msg.conversationName)

                    builder.setStyle(inboxStyle)
                }

                // The count shown is the number of queued messages in the thread.
                builder.setNumber(size)
                builder.extras.putLong("userId", msg.senderId)

                // Channel messages get no reply action. Single and group chats get an inline reply
                // whose text is stored under key_text_reply.
                if (msg.targetType != "channel") {
                    val replyLabel = app.getString(R.string.notif_reply_hint)
                    val remoteInput = RemoteInput.Builder("key_text_reply")
                            .setLabel(replyLabel)
                            .build()

                    // There is one broadcast PendingIntent per thread, and FLAG_UPDATE_CURRENT
                    // replaces its extras with the current first message on each rebuild.
                    val replyPendingIntent = PendingIntent.getBroadcast(app, msg.thread.hashCode(), createReplyIntent(msg), PendingIntent.FLAG_UPDATE_CURRENT)

                    val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_reply, app.getString(R.string.notif_reply_button), replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build()

                    builder.addAction(replyAction)
                }


                // Without a photo, or when it fails to load, the sender's (or the conversation's)
                // letter avatar is the large icon.
                val avatarName = (if (msg.targetType == "single") msg.sender?.fullName else msg.conversationName) ?: ""
                // Without a photo the wrapper is emitted at once; otherwise it is emitted from
                // Glide's callback. As a result, threads can come out in a different order from
                // the one they are iterated in.
                if (photo.isNullOrEmpty()) {
                    builder.setLargeIcon(letterAvatar(avatarName, msg.thread))
                    // The id is the thread's hash code, the same id cancelNotifications later
                    // cancels.
                    emitter.onNext(NotificationWrapper(msg.thread.hashCode(), builder.build()))
                } else {
                    val glide = GlideApp.with(app)

                    // The photo is loaded as a bitmap, with corners rounded by getDimenOffset.
                    glide
                            .asBitmap()
                            .load(photo)
                            .apply(
                                    RequestOptions().transform(RoundedCornersTransformation(app.getDimenOffset(), 3))
                            )
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    builder.setLargeIcon(resource)
                                    emitter.onNext(NotificationWrapper(msg.thread.hashCode(), builder.build()))
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    builder.setLargeIcon(letterAvatar(avatarName, msg.thread))
                                    emitter.onNext(NotificationWrapper(msg.thread.hashCode(), builder.build()))
                                }
                            })
                }
            }


        }, BackpressureStrategy.BUFFER)
    }

    /**
     * The builder is prepared eagerly, on the calling thread, while the action check and photo
     * load wait for subscription. Actions outside the listed set complete empty; the listed ones
     * yield one wrapper whose id is cg's hash code.
     */
    fun buildEventNotification(cg: CG): Maybe<NotificationWrapper> {

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            NotificationCompat.Builder(app, channel!!.id)
        else
            NotificationCompat.Builder(app, "01").setDefaults(Notification.DEFAULT_ALL)

        builder.setSmallIcon(R.mipmap.ic_launcher)
        val photo = cg.getTargetImage()
        val title = cg.getTargetName()

        builder.setContentText(cg.getDescription(app))
        builder.setContentTitle(title)

        // Group events open the group's thread and other types the channel's. A missing group or
        // channel leaves the extra null.
        val thread = when (cg.type) {
            "group" -> cg.group?.thread
            else -> cg.channel?.thread
        }

        builder.setContentIntent(
                PendingIntent.getActivity(app, cg.hashCode(), Intent(app, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("thread", thread), 0)
        )

        return Maybe.create<NotificationWrapper> {

            when (cg.action) {
                "create",
                "add",
                "promote",
                "demote",
                "kick",
                "ascend" -> {


                }
                else -> {
                    it.onComplete()
                    return@create
                }
            }


            if (photo.isNullOrEmpty()) {
                // Without a photo, a letter avatar is used as the large icon
                builder.setLargeIcon(letterAvatar(title, cg))
                it.onSuccess(NotificationWrapper(cg.hashCode(), builder.build()))
                it.onComplete()
            } else {
                // Glide's into() must run on the main thread, so the load starts inside a
                // Completable subscribed there. The Maybe then resolves from Glide's callback.
                Completable.create { completable ->
                    GlideApp.with(app)
                            .asBitmap()
                            .load(photo)
                            .apply(
                                    RequestOptions().transform(RoundedCornersTransformation(app.getDimenOffset(), 3))
                            )
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    builder.setLargeIcon(resource)
                                    it.onSuccess(NotificationWrapper(cg.hashCode(), builder.build()))
                                    it.onComplete()
                                    completable.onComplete()
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    builder.setLargeIcon(letterAvatar(title, cg))
                                    it.onSuccess(NotificationWrapper(cg.hashCode(), builder.build()))
                                    completable.onComplete()
                                }
                            })
                }.subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe()


            }

        }
    }

    private fun createReplyIntent(msg: Message): Intent {
        // Addressed to the manifest's DirectReplyReceiver, so the reply is handled even when
        // FcmService (which also listens for this action) is no longer running.
        return Intent(app, DirectReplyReceiver::class.java)
                .setAction(DirectReplyReceiver.ACTION)
                .putExtra("message", App.gson.toJson(msg))
    }

    /**
     * The name's initials on a round colour picked by key, at the size of a large icon.
     */
    private fun letterAvatar(name: String, key: Any): Bitmap {
        // Sized to the platform's large icon width and used for both sides, so the round avatar
        // fills the icon slot.
        val size = app.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        return toBitmap(
            TextDrawable.builder().width(size).height(size)
                .buildRound(name.initials(), ColorGenerator.DEFAULT.getColor(key))
        )
    }

    /**
     * A wrapper with no notification, emitted when nothing is queued, clears every notification
     * this app has shown, not only chat ones.
     */
    fun postNotification(notification: NotificationWrapper) {

        if (notification.notification != null)
            notificationManager.notify(notification.id, notification.notification)
        else {
            notificationManager.cancelAll()
        }

    }

    /**
     * Only threads still queued are cancelled. After removal, the next message for the thread
     * starts a fresh queue with a count of 1.
     */
    @SuppressLint("CheckResult")
    fun cancelNotifications(thread: String) {
        if (pendingMessages.containsKey(thread)) {
            pendingMessages.remove(thread)
            notificationManager.cancel(thread.hashCode())
        }
    }
}
