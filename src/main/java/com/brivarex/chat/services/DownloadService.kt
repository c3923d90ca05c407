/*
 * Runs media downloads for chat messages one at a time in a started Android service. Callers send
 * intents through the companion helpers, and onStartCommand, under the service lock, either adds
 * messages to a FIFO queue keyed by global id or cancels a queued or running one.
 * startNextDownload spawns a worker thread that claims the queue head, streams its remote URL over
 * HTTP into a per-type media directory, and reports progress through transferEvents. The worker
 * ends in completeDownload or failDownload, which save the message through messageDao, pop the
 * head and start the next one, while the downloading and cancelRequested flags coordinate the
 * worker with incoming cancels.
 */
package com.brivarex.chat.services

import com.brivarex.chat.helpers.mediaDirectory
import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import com.brivarex.chat.App
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.entities.meta.FileMeta
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.entities.meta.VoiceMeta
import com.brivarex.chat.helpers.MediaType2
import com.brivarex.chat.helpers.events.TransferEvent
import com.brivarex.chat.helpers.events.TransferEvent.TransferStatus
import com.brivarex.chat.persistence.ThreadMessageDao
import com.crashlytics.android.Crashlytics
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DownloadService : Service() {

    /**
     * True while a worker has claimed the queue head; it is read and written only under the
     * service lock, so at most one download runs.
     */
    private var downloading = false
    /**
     * Set on the main thread when the running download is cancelled and polled by the worker loop,
     * hence volatile; every path that acts on it resets it to false.
     */
    @Volatile
    private var cancelRequested = false
    private var currentMessage: Message? = null

    /**
     * Index of every queued or running message by global id, used to drop duplicate requests and
     * to look up messages to cancel.
     */
    private val messagesById = androidx.collection.ArrayMap<String, Message>()

    /**
     * Pending downloads in arrival order; index 0 is the active one once downloading is true.
     */
    private val queue = ArrayList<Message>()

    lateinit var transferEvents: io.reactivex.processors.PublishProcessor<TransferEvent>

    /**
     * Last percentage sent, so updateProgress emits only on change; it starts at -1 so that a
     * first 0 differs and is sent.
     */
    private var progress = -1

    lateinit var messageDao: ThreadMessageDao

    override fun onCreate() {
        // Fills transferEvents and messageDao, which onStartCommand and the worker use; onCreate
        // runs before any onStartCommand.
        super.onCreate()
        (application as App).diComponent.inject(this)
    }

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system restart the service with a null intent, which carries no
        // work.
        if (intent == null) return Service.START_STICKY

        // An intent without an action extra is treated as a download.
        val action = intent.getStringExtra("download_intent_action") ?: "download"

        when(action) {

            "download" -> {

                if (intent.hasExtra("download_intent_message")) {

                    val message = intent.getParcelableExtra<Message>("download_intent_message")!!
                    // A message already queued or running is ignored, so repeated requests don't
                    // queue it twice.
                    if (!messagesById.containsKey(message.globalId)) {
                        messagesById[message.globalId] = message
                        queue.add(message)

                        // QUEUED is only announced when another download is running; otherwise the
                        // message is expected to start at once, and its first event is PROGRESS.
                        if (downloading) transferEvents.onNext(
                            TransferEvent(
                                message,
                                TransferStatus.QUEUED
                            )
                        )

                        startNextDownload()
                    }
                }
                else if(intent.hasExtra("download_intent_message_multiple")) {

                    val messages = intent.getParcelableArrayListExtra<Message>("download_intent_message_multiple")!!

                    for (msg in messages) {

                        if (!messagesById.containsKey(msg.globalId)) {

                            messagesById[msg.globalId] = msg
                            queue.add(msg)

                            if (downloading) transferEvents.onNext(
                                TransferEvent(
                                    msg,
                                    TransferStatus.QUEUED
                                )
                            )
                        }
                    }

                    // Called once after the whole batch; it does nothing if a download is already
                    // running.
                    startNextDownload()
                }
            }
            "cancel" -> {

                val globalId = intent.getStringExtra("download_intent_global_id")

                /**
                 * If the selected download to cancel
                 * is the current being downloaded
                 */
                if (currentMessage?.globalId == globalId && messagesById.containsKey(globalId)) {

                    val reader = messagesById[globalId]!!
                    transferEvents.onNext(TransferEvent(reader, TransferStatus.DOWNLOAD_CANCELED))

                    // The head is removed right here, which is why the cancel branches in
                    // completeDownload and failDownload skip removeAt(0); the worker sees the flag
                    // in its read loop, or in those methods if it has already left the loop.
                    cancelRequested = true

                    queue.remove(currentMessage)
                    messagesById.remove(globalId)

                    // The worker thread stops on its next cancel check and then clears downloading,
                    // so startNextDownload can pick the next message.

                    startNextDownload()
                }
                /**
                 * If is not the case then cancels
                 * the download on the queue
                 */
                else if (messagesById.containsKey(globalId)) {

                    // A message still waiting in the queue is simply dropped, since no worker has
                    // touched it yet.
                    val reader = messagesById[globalId]!!
                    transferEvents.onNext(TransferEvent(reader, TransferStatus.DOWNLOAD_CANCELED))

                    queue.remove(reader)
                    messagesById.remove(globalId)

                }
            }
        }

        return Service.START_STICKY
    }

    private fun startNextDownload() {

        // Each call starts a new thread even when nothing will be claimed; such a thread just
        // exits.
        thread {

            // The head of the queue is always the active download, which is why completeDownload
            // and failDownload remove index 0.
            // Taken under the lock, so two worker threads can't both start the head of the queue.
            val idle = synchronized(this@DownloadService) {
                if(!downloading && queue.size > 0) {
                    currentMessage = queue[0]
                    downloading = true
                    true
                } else false
            }
            if(idle) {

                val permission = androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)

                // Without storage permission, the claimed message goes through failDownload, which
                // pops it and moves on.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    timber.log.Timber.w("Must have write permission")
                    failDownload()
                    return@thread
                }

                val url: String
                var directory: File

                // The message type picks the meta class and the directory: 1 image, 2 video, 3
                // audio, 4 file, 6 voice; any other type throws a RuntimeException.
                when(currentMessage!!.type) {

                    1 -> {
                        url = (currentMessage!!.meta as ImageMeta).remoteUrl
                        directory = mediaDirectory(MediaType2.IMAGE)
                    }
                    3 -> {
                        url = (currentMessage!!.meta as AudioMeta).remoteUrl
                        directory = mediaDirectory(MediaType2.AUDIO)
                    }
                    6 -> {
                        url = (currentMessage!!.meta as VoiceMeta).remoteUrl
                        directory = mediaDirectory(MediaType2.VOICE)
                    }
                    4 -> {
                        url = (currentMessage!!.meta as FileMeta).remoteUrl
                        directory = mediaDirectory(MediaType2.FILE)
                    }
                    2 -> {
                        url = (currentMessage!!.meta as VideoMeta).remoteUrl
                        directory = mediaDirectory(MediaType2.VIDEO)
                    }
                    else -> throw RuntimeException("Invalid Message type")
                }

                // The file name is the text after the last slash, so a URL ending in /media/a1.jpg
                // gives a1.jpg; with no slash, lastIndexOf gives -1 and the whole URL is used.
                val slashIndex = url.lastIndexOf("/") + 1
                val fileName = url.substring(slashIndex)

                try {
                    // Url connection
                    val url = URL(url)
                    val con = url.openConnection() as HttpURLConnection
                    con.requestMethod = "GET"
                    con.connect()

                    val responseCode = con.responseCode
                    if (responseCode!= HttpURLConnection.HTTP_OK) {
                        throw Exception("Error in connection")
                    }

                    // Resolve file
                    val downloadFile = File(directory, fileName)
                    // Rejects names that resolve outside the media directory, such as .., which
                    // canonicalizes to the directory's parent.
                    if (!isInsideDirectory(directory, downloadFile)) {
                        con.disconnect()
                        throw Exception("Invalid file name")
                    }
                    val fileOutput = FileOutputStream(downloadFile)
                    //Get Input Stream
                    val inputStream = con.inputStream

                    //Fetch Data

                    val buffer = ByteArray(1024)
                    var len1 = 0
                    var downloadByteCount = 0L

                    val size = con.contentLength

                    // len1 starts at 0, so the first pass writes nothing and only reads. Progress
                    // is computed before the latest read is counted, so it lags one buffer: with a
                    // 4096-byte body, the third pass reports 1024/4096, i.e. 25.
                    while (len1 != -1) {
                        // A cancel mid-stream deletes the partial file and starts the next message
                        // itself, bypassing completeDownload and failDownload; the cancel has
                        // already removed the queue head.
                        if(cancelRequested) {
                            fileOutput.close()
                            inputStream.close()
                            downloadFile.delete()
                            con.disconnect()
                            cancelRequested = false
                            synchronized(this@DownloadService) { downloading = false }
                            startNextDownload()
                            return@thread
                        }

                        updateProgress((downloadByteCount / size.toFloat() * 100).toInt())

                        downloadByteCount += len1

                        fileOutput.write(buffer, 0, len1)

                        len1 = inputStream.read(buffer)

                    }

                    // completeDownload stores this path on the message and starts the next
                    // download before this thread closes its streams below.
                    val path = downloadFile.absolutePath

                    //After downloading Complete
                    completeDownload(path)

                    fileOutput.close()
                    inputStream.close()
                    con.disconnect()
                }
                catch (e: Exception) {

                    // Any HTTP status other than 200, a rejected file name or an I/O error lands
                    // here.
                    timber.log.Timber.d(e)
                    Crashlytics.logException(e)

                    /**
                     *  Marks the download as failed
                     */
                    failDownload()
                }
            }
        }
    }

    /**
     * Walks up from the file's canonical parent and returns true once it meets the canonical base,
     * so a file in a subfolder also counts; reaching the filesystem root returns false.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalFile
        var current: File? = file.canonicalFile.parentFile
        while (current != null) {
            if (current == basePath) return true
            current = current.parentFile
        }
        return false
    }

    @Synchronized
    private fun completeDownload(path: String) {
        // A cancel that came in as the file finished: the file is dropped and the queue moves on.
        if (cancelRequested) {
            // The cancel has already removed the head, so only the flags are reset before moving
            // on.
            cancelRequested = false
            downloading = false
            File(path).delete()
            startNextDownload()
            return
        }

        // Cleared first so that the startNextDownload call at the end can claim the next head.
        downloading = false

        val message = currentMessage!!

        message.markFailed()

        // Only these five types set a local path; startNextDownload throws on any other type
        // before reaching here.
        when(message.type) {

            1 -> {
                (message.meta as ImageMeta).localPath = path
            }
            3 -> {
                (message.meta as AudioMeta).localPath = path
            }
            6 -> {
                (message.meta as VoiceMeta).localPath = path

            }
            4 -> {

                (message.meta as FileMeta).localPath = path
            }
            2 -> {
                (message.meta as VideoMeta).localPath = path
            }
        }

        transferEvents.onNext(TransferEvent(message, TransferStatus.FINISHED))

        messageDao.update(message)

        messagesById.remove(message.globalId)

        // The finished message is the head, which startNextDownload claimed at index 0.
        queue.removeAt(0)

        startNextDownload()
    }

    @Synchronized
    private fun failDownload() {
        // As in completeDownload, the cancel has already removed the message, so only the flags
        // are reset.
        if (cancelRequested) {
            cancelRequested = false
            downloading = false
            startNextDownload()
            return
        }

        downloading = false

        val message = currentMessage!!

        message.markPending()

        transferEvents.onNext(TransferEvent(message, TransferStatus.FAILED))

        messageDao.update(message)

        messagesById.remove(message.globalId)

        queue.removeAt(0)

        startNextDownload()

    }

    /**
     * Called from the worker thread for each buffer; it stores the percentage in the message's
     * extras and emits a PROGRESS event only when the value changes.
     */
    private fun updateProgress(_progress: Int) {

        if(progress != _progress) {
            progress = _progress

            val message = currentMessage!!
            message.markSeen()
            message.putExtra("progress", progress)
            transferEvents.onNext(TransferEvent(message, TransferStatus.PROGRESS, progress))

        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? = null

    companion object {

        /**
         * Queues one message for download through onStartCommand.
         */
        fun startDownload(context: Context, message: Message) {
            val intent = Intent(context, DownloadService::class.java)
            intent.putExtra("download_intent_action", "download")
            intent.putExtra("download_intent_message", message)
            context.startService(intent)
        }

        /**
         * Only the global id is sent; the service matches it against the running download first
         * and then against its queue.
         */
        fun cancelDownload(context: Context, message: Message) {
            val intent = Intent(context, DownloadService::class.java)
            intent.putExtra("download_intent_action", "cancel")
            intent.putExtra("download_intent_global_id", message.globalId)
            context.startService(intent)
        }
    }

}
