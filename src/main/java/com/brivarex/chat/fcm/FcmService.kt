/*
 * Receives Firebase Cloud Messaging pushes, turns "message" payloads into posted notifications and
 * stores each refreshed token. onCreate injects the NotificationHelper before any message arrives
 * and registers the DirectReplyReceiver for the service's lifetime. onDestroy unregisters it. For
 * a message, the JSON string under "data" is mapped by Gson to a Message. The helper then builds
 * notifications as an Rx stream, each one is posted on the main thread, and errors go to
 * ErrorLogger.
 */
package com.brivarex.chat.fcm

import android.content.IntentFilter
import com.brivarex.chat.App
import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.NotificationHelper
import com.brivarex.chat.services.DirectReplyReceiver
import com.crashlytics.android.Crashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import timber.log.Timber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import javax.inject.Inject

@Suppress("SpellCheckingInspection")
class FcmService : FirebaseMessagingService() {


    @Inject
    lateinit var notificationBuilder: NotificationHelper

    override fun onCreate() {
        super.onCreate()
        (application as App).diComponent.inject(this)
        // The receiver listens only for DirectReplyReceiver.ACTION while this service instance is
        // alive.
        registerReceiver(directReplyReceiver, IntentFilter(DirectReplyReceiver.ACTION))
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(directReplyReceiver)
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Timber.d("FCM Message Received: %s", remoteMessage.data.toString())

        // Payloads without a "type" key, or with a type not matched below, are logged and
        // otherwise ignored.
        if (remoteMessage.data.containsKey("type"))
            when (remoteMessage.data["type"]) {
                "message" -> {

                    val dataJson = JsonParser().parse(remoteMessage.data["data"] as String?)

                    val message: Message = App.gson.fromJson(dataJson, Message::class.java)

                    notificationBuilder.buildMessageNotifications(message)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { notificationBuilder.postNotification(it) }, ErrorLogger)
                }
                "update" -> {

                }

            }


    }


    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("New FCM Token: %s", token)
        // The token is kept in Hawk under "fcm_token", and each new token overwrites the previous
        // one.
        com.orhanobut.hawk.Hawk.put("fcm_token", token)
    }


    /**
     * Created at construction, so the instance already exists when onCreate registers it and
     * onDestroy unregisters it.
     */
    private val directReplyReceiver = DirectReplyReceiver()


    // Logs and reports errors from building message notifications.
    private object ErrorLogger : io.reactivex.functions.Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Timber.d(t)
            Crashlytics.logException(t)
        }
    }
}
