/*
 * Uploads the media of outgoing messages one at a time. The companion helpers send start intents.
 * onStartCommand adds or cancels entries, and startNextUpload takes the head of the queue, posts
 * its local file as multipart form data and subscribes on the io scheduler. Results arrive on a
 * background thread and go to handleUploadResponse or failUpload. These share the queue, the
 * globalId map and the uploading flag with onStartCommand under the service's lock. A finished,
 * failed or cancelled message is dropped from both collections, uploading is cleared and the next
 * upload starts, while state changes and progress are published as TransferEvents.
 */
package com.brivarex.chat.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.collection.ArrayMap
import com.brivarex.chat.App
import com.brivarex.chat.api.Api
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.entities.meta.FileMeta
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.entities.meta.LocationMeta
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.entities.meta.VoiceMeta
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.ProgressRequestBody
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.helpers.events.TransferEvent
import com.brivarex.chat.helpers.events.TransferEvent.TransferStatus.FINISHED
import com.brivarex.chat.helpers.events.TransferEvent.TransferStatus.PROGRESS
import com.brivarex.chat.helpers.events.TransferEvent.TransferStatus.QUEUED
import com.brivarex.chat.helpers.events.TransferEvent.TransferStatus.UPLOAD_CANCELED
import com.brivarex.chat.persistence.ThreadMessageDao
import com.google.gson.JsonObject
import timber.log.Timber
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import okhttp3.MultipartBody

/**
 * Acts as the ProgressRequestBody listener, so the request body calls back into this service while
 * a file is sent.
 */
class UploadService : Service(), ProgressRequestBody.ProgressListener {
    companion object {
        /**
         * The whole message travels as a parcelable extra and is read back in onStartCommand.
         */
        fun enqueue(context: Context, message: Message) {
            context.startService(
                    Intent(context, UploadService::class.java)
                            .putExtra("upload_intent_action", "upload")
                            .putExtra("upload_intent_message", message)
            )
        }

        /**
         * Only the globalId is sent, so a cancel matches by id whether the message is running or
         * still waiting.
         */
        fun cancel(context: Context, message: Message) {
            context.startService(
                    Intent(context, UploadService::class.java)
                            .putExtra("upload_intent_action", "cancel")
                            .putExtra("upload_intent_global_id", message.globalId)
            )
        }
    }

    /**
     * Head of the queue while uploading is true; it stays set afterwards, and the progress and log
     * callbacks read it with !!.
     */
    private var currentMessage: Message? = null
    private var uploading = false
    private var uploadDisposable: Disposable? = null
    /**
     * Last percentage published, used to drop repeated progress values.
     */
    private var lastProgress = 0
    /**
     * Holds the same messages as queue, keyed by globalId, for duplicate checks and cancel
     * lookups; both are added to and removed from together.
     */
    private val pendingMessages = ArrayMap<String, Message>()
    /**
     * Waiting messages in arrival order; index 0 is the one being uploaded while uploading is
     * true.
     */
    private val queue = ArrayList<Message>()

    @Inject
    lateinit var api: Api
    @Inject
    lateinit var messageDao: ThreadMessageDao
    @Inject
    lateinit var transferEvents: io.reactivex.processors.PublishProcessor<TransferEvent>
    @Inject
    lateinit var messageEvents: io.reactivex.processors.PublishProcessor<MessageWrapper>

    override fun onCreate() {
        super.onCreate()
        (application as App).diComponent.inject(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Shares the instance lock with the two result handlers, which run on an io thread, so their
     * queue edits do not interleave.
     */
    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, and the queue lives only in memory, so nothing
        // is resumed.
        if (intent == null) return START_STICKY
        // A missing action extra is treated as an upload.
        when (intent.getStringExtra("upload_intent_action") ?: "upload") {
            "upload" -> {
                val message = intent.getParcelableExtra<Message>("upload_intent_message")!!
                // A second enqueue of the same globalId is ignored while the first is still
                // pending.
                if (pendingMessages[message.globalId] == null) {
                    pendingMessages[message.globalId] = message
                    this.queue.add(message)

                    // QUEUED is announced only when another upload is busy; otherwise
                    // startNextUpload begins this one at once.
                    if (uploading)
                        transferEvents.onNext(TransferEvent(message, QUEUED))

                    startNextUpload()
                }
            }
            "cancel" -> {
                val globalId = intent.getStringExtra("upload_intent_global_id")

                // Cancelling the running upload disposes its subscription, so neither result
                // handler fires, and then advances the queue. A waiting message is only removed,
                // and an unknown id does nothing.
                if (this.currentMessage?.globalId == globalId && pendingMessages.containsKey(globalId)) {
                    val message = pendingMessages[globalId]!!
                    transferEvents.onNext(TransferEvent(message, UPLOAD_CANCELED))
                    uploadDisposable?.dispose()
                    this.queue.remove(this.currentMessage)
                    pendingMessages.remove(globalId)
                    uploading = false
                    startNextUpload()
                } else if (pendingMessages.containsKey(globalId)) {
                    val message = pendingMessages[globalId]!!
                    transferEvents.onNext(TransferEvent(message, UPLOAD_CANCELED))
                    this.queue.remove(message)
                    pendingMessages.remove(globalId)
                }
            }
        }

        return START_STICKY
    }

    private fun startNextUpload() {
        // Returns while a transfer runs or when nothing is queued, which keeps at most one
        // subscription alive.
        if (uploading || queue.size <= 0) return

        uploading = true
        currentMessage = queue[0]

        val message = currentMessage!!

        // Each type code is paired with the meta class it is cast to; an unlisted code gives null,
        // which the !! turns into an exception.
        val path = when (message.type) {
            3 ->
                (message.meta as AudioMeta).localPath
            2 ->
                (message.meta as VideoMeta).localPath
            8 ->
                (message.meta as LocationMeta).localPath
            1 ->
                (message.meta as ImageMeta).localPath
            4 ->
                (message.meta as FileMeta).localPath
            6 ->
                (message.meta as VoiceMeta).localPath
            else ->
                null
        }!!

        val file = File(path)

        // A missing local file fails the message at once; failUpload then calls startNextUpload
        // for the following entry.
        if (!file.exists()) {
            failUpload(message)
            return
        }

        // Reports progress to onProgress as the file is written into the request.
        val body = ProgressRequestBody(file, this)
        val formData = MultipartBody.Part.createFormData("media", file.name, body)

        // image and video have their own mapper, every other supported type shares the file mapper
        val observable = when (message.type) {
            1 ->
                api.uploadMedia(formData).map(ImageUploadMapper)
            2 ->
                api.uploadMedia(formData).map(VideoUploadMapper)
            6, 3, 4, 8 ->
                api.uploadMedia(formData).map(FileUploadMapper)
            else ->
                throw RuntimeException("Unsupported message")
        }

        // Kept so a cancel can dispose the request.
        uploadDisposable = observable
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            Timber.d("Upload Response: %s", response.toString())
                            handleUploadResponse(message, response)
                        },
                        { error ->
                            UploadErrorLogger.accept(error)
                            failUpload(message)
                        })
    }

    @Synchronized
    private fun failUpload(message: Message) {
        // Ignores a message that is no longer at the head of the queue, so a late callback cannot
        // remove the wrong entry.
        if (queue.firstOrNull() !== message) return
        // The message is saved as pending and reported FAILED before the queue moves on.
        message.markPending()
        messageDao.update(message)
        transferEvents.onNext(TransferEvent(message, TransferEvent.TransferStatus.FAILED))
        pendingMessages.remove(message.globalId)
        queue.removeAt(0)
        uploading = false
        startNextUpload()
    }

    @Synchronized
    private fun handleUploadResponse(message: Message, json: JsonObject) {
        if (queue.firstOrNull() !== message) return
        // Copies the server's path and size, plus thumb and duration where the meta class has
        // them, from the same JSON keys for every kind.
        when (val meta = message.meta!!) {
            is ImageMeta -> {
                with(meta) {
                    remoteUrl = json["path"].asString
                    remoteThumbUrl = json["thumb"].asString
                    size = json["size"].asLong
                }
            }
            is VideoMeta -> {
                with(meta) {
                    remoteUrl = json["path"].asString
                    remoteThumbUrl = json["thumb"].asString
                    size = json["size"].asLong
                    duration = json["duration"].asLong
                }
            }
            is AudioMeta -> {
                with(meta) {
                    remoteUrl = json["path"].asString
                    size = json["size"].asLong
                    duration = json["duration"].asInt
                }
            }
            is VoiceMeta -> {
                with(meta) {
                    remoteUrl = json["path"].asString
                    size = json["size"].asLong
                    duration = json["duration"].asInt
                }
            }
            is FileMeta -> {
                with(meta) {
                    remoteUrl = json["path"].asString
                    size = json["size"].asLong
                }
            }
            is LocationMeta -> {
                with(meta) {
                    remoteUrl = json["path"].asString
                    size = json["size"].asLong
                }
            }
            else -> {
                throw RuntimeException("Unsupported Meta")
            }
        }

        message.markFailed()

        // The message is saved, then announced as FINISHED and as a SENT message, and only after
        // that removed so the next upload can start.
        messageDao.update(message)

        transferEvents.onNext(TransferEvent(message, FINISHED))

        messageEvents.onNext(MessageWrapper(message, MessageDirection.SENT))

        pendingMessages.remove(message.globalId)

        queue.removeAt(0)
        uploading = false

        startNextUpload()
    }

    /**
     * Publishes only when the percentage changes; for example 40, 40, 41 yields events for 40 and
     * 41.
     */
    override fun onProgress(progress: Int) {
        Timber.d("Upload Progress: %d", progress)

        if (lastProgress != progress) {
            lastProgress = progress

            transferEvents.onNext(TransferEvent(this.currentMessage!!, PROGRESS, lastProgress))
        }
    }

    /**
     * Only logs; the outcome of the request is decided by the subscribe callbacks.
     */
    override fun onError(e: Exception) {
        Timber.w("Upload Failed: %s", currentMessage!!.globalId)
        Timber.d(e)
    }

    override fun onComplete() {
        Timber.d("Upload Finished: %s", currentMessage!!.globalId)
    }

    /**
     * Unwraps the server envelope; a null data field throws inside map, which reaches the error
     * callback and so failUpload.
     */
    object ImageUploadMapper : Function<DataWrapper<JsonObject>, JsonObject> {
        @Throws(Exception::class)
        override fun apply(it: DataWrapper<JsonObject>): JsonObject {
            return it.data!!
        }
    }

    object VideoUploadMapper : Function<DataWrapper<JsonObject>, JsonObject> {
        @Throws(Exception::class)
        override fun apply(it: DataWrapper<JsonObject>): JsonObject {
            return it.data!!
        }
    }

    object FileUploadMapper : Function<DataWrapper<JsonObject>, JsonObject> {
        @Throws(Exception::class)
        override fun apply(it: DataWrapper<JsonObject>): JsonObject {
            return it.data!!
        }
    }

    /**
     * Logs at debug level; the subscriber calls failUpload right after.
     */
    object UploadErrorLogger : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            Timber.d(throwable)
        }
    }
}
