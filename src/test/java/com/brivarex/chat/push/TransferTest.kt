/*
 * Drives the upload and download services under Robolectric against the shared stub server. Each
 * test builds a message, calls a service's static starter, then builds the service from the intent
 * that starter recorded on the shadow application and runs startCommand by hand. Outcomes are read
 * from the services' transferEvents and messageEvents processors and from the message DAO. The
 * work ends on another thread, so every check waits through TestSupport.waitFor on a condition.
 * The tests share the cache folder and the server, so each uses its own global id and file name.
 */
package com.brivarex.chat.push

import android.Manifest
import android.app.Service
import com.brivarex.chat.TestSupport
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.helpers.MessageDirection
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.helpers.events.TransferEvent
import com.brivarex.chat.network.Accounts
import com.brivarex.chat.services.DownloadService
import com.brivarex.chat.services.UploadService
import io.reactivex.processors.PublishProcessor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** A photo message's media uploaded by UploadService to the stub server, then downloaded back by DownloadService. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {

    @Before
    fun server() {
        // The property is read only so the stub server is set up before any test asks for its url
        // or account records.
        TestSupport.server
    }

    /**
     * The shadow of this application records started-service intents and holds granted permissions
     * for every test below.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun photoIsUploadedThenDownloadedBack() {
        val me = Accounts.signIn("09120000701")
        // Values cycle through 0..250 (byte 251 is 0 again, byte 300 is 49), so a download that
        // came back shifted or cut short fails the array compare at the end.
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        val photo = File(app.cacheDir, "beach.jpg").apply { writeBytes(bytes) }
        // The message starts with empty first two ImageMeta fields and only a local path.
        // markPending is applied before it is queued.
        val message = Message(globalId = "up1", type = 1, thread = "t-photos", senderId = me.userId, direction = 0,
            meta = ImageMeta("", "", photo.path, 0, "10x10")).apply { markPending() }

        UploadService.enqueue(app, message)
        // enqueue left its intent on the shadow application, and nextStartedService hands that
        // same intent to the built service.
        val upload = Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create()
        // The row goes in through the service's own DAO before startCommand, so findMessage("up1")
        // below has a row to return.
        upload.get().messageDao.insert(message)
        val transfers = mutableListOf<TransferEvent.TransferStatus>()
        val sent = mutableListOf<MessageWrapper>()
        // Both subscriptions come before startCommand because a PublishProcessor does not replay
        // events sent before a subscriber joins.
        upload.get().transferEvents.subscribe { transfers.add(it.event) }
        upload.get().messageEvents.subscribe { sent.add(it) }
        upload.startCommand(0, 1)
        // PROGRESS events may come first, so the wait looks for FINISHED anywhere in the list.
        TestSupport.waitFor("the upload") { TransferEvent.TransferStatus.FINISHED in transfers }
        val uploaded = upload.get().messageDao.findMessage("up1")!!
        val remote = uploaded.meta as ImageMeta
        assertTrue(remote.remoteUrl.startsWith(TestSupport.server.url() + "media/"))
        assertEquals(3000L, remote.size)
        // After a finished upload the message is expected to hold priorityLevel 64.
        assertEquals(64, uploaded.priorityLevel)
        // Exactly one message event is expected, and it is marked SENT.
        assertEquals(listOf(MessageDirection.SENT), sent.map { it.direction })

        // Without this grant the download is refused; see the last test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // remote is the meta of the uploaded message, so clearing its path sends a message with no
        // local copy, and the wait below takes a non-empty path as the end of the download.
        remote.localPath = ""
        DownloadService.startDownload(app, uploaded)
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        TestSupport.waitFor("the download") { (upload.get().messageDao.findMessage("up1")!!.meta as ImageMeta).localPath.isNotEmpty() }
        val local = File((upload.get().messageDao.findMessage("up1")!!.meta as ImageMeta).localPath)
        assertEquals("beach.jpg", local.name)
        // The downloaded file keeps the photo's name and holds the same 3000 bytes.
        assertArrayEquals(bytes, local.readBytes())
    }

    @Test
    fun missingMediaFailsTheDownload() {
        // Storage is granted, so the failure here comes only from the media url the server has
        // nothing at.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val message = Message(globalId = "gone1", type = 1, thread = "t", senderId = 1,
            meta = ImageMeta(TestSupport.server.url() + "media/none/x.jpg", "", "", 0, "1x1"))
        DownloadService.startDownload(app, message)
        val download = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create()
        // The collector attaches before startCommand so the FAILED event is not missed.
        val events = collect(download.get().transferEvents)
        download.startCommand(0, 1)
        TestSupport.waitFor("the failure") { events.any { it.event == TransferEvent.TransferStatus.FAILED } }
        val failed = events.last().message
        assertEquals("gone1", failed.globalId)
        // After a failed download the message is expected to hold priorityLevel 128, with its
        // local path still empty.
        assertEquals(128, failed.priorityLevel)
        assertEquals("", (failed.meta as ImageMeta).localPath)
    }

    /** Every event of this stream, in a list the test may read while the service's thread adds to it. */
    private fun collect(events: PublishProcessor<TransferEvent>) = CopyOnWriteArrayList<TransferEvent>().also { list -> events.subscribe { list.add(it) } }

    @Test
    fun aRestartedTransferServiceWithNoIntentKeepsRunning() {
        // Built with no intent, as the system builds a sticky service it restarts.
        val download: Service = Robolectric.buildService(DownloadService::class.java).create().get()
        val upload: Service = Robolectric.buildService(UploadService::class.java).create().get()
        // A null intent with START_FLAG_RETRY is what the system sends when it restarts the
        // service, and both services must answer START_STICKY.
        assertEquals(Service.START_STICKY, download.onStartCommand(null, Service.START_FLAG_RETRY, 2))
        assertEquals(Service.START_STICKY, upload.onStartCommand(null, Service.START_FLAG_RETRY, 2))
    }

    @Test
    fun cancelingAPhotoAfterItsUploadAndDownloadFinishedChangesNothing() {
        val me = Accounts.signIn("09120000702")
        val photo = File(app.cacheDir, "hill.jpg").apply { writeBytes(ByteArray(2000) { it.toByte() }) }
        val message = Message(globalId = "up2", type = 1, thread = "t-photos", senderId = me.userId, direction = 0,
            meta = ImageMeta("", "", photo.path, 0, "10x10")).apply { markPending() }
        UploadService.enqueue(app, message)
        val upload = Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create()
        val events = collect(upload.get().transferEvents)
        upload.startCommand(0, 1)
        TestSupport.waitFor("the upload") { events.any { it.event == TransferEvent.TransferStatus.FINISHED } }
        UploadService.cancel(app, message)
        // The cancel intent arrives as startId 2, after the upload already finished.
        upload.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The message from the FINISHED event carries the remote url. Its local path is cleared so
        // a real download is needed.
        val uploaded = events.first { it.event == TransferEvent.TransferStatus.FINISHED }.message.apply { (meta as ImageMeta).localPath = "" }
        DownloadService.startDownload(app, uploaded)
        val download = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create()
        download.startCommand(0, 1)
        // The list was collected from the upload service, yet the test waits for the download's
        // FINISHED on it, so it counts on download events reaching that same stream.
        TestSupport.waitFor("the download") { events.count { it.event == TransferEvent.TransferStatus.FINISHED } == 2 }
        DownloadService.cancelDownload(app, uploaded)
        download.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The real sleep gives a late cancel time to send any event before the final check.
        Thread.sleep(300)
        // With PROGRESS dropped, exactly two FINISHED events must remain, and neither cancel added
        // one.
        assertEquals(listOf(TransferEvent.TransferStatus.FINISHED, TransferEvent.TransferStatus.FINISHED),
            events.map { it.event }.filter { it != TransferEvent.TransferStatus.PROGRESS })
    }

    @Test
    fun aPhotoWhoseFileIsGoneFailsItsUploadAndTheNextIsSent() {
        val me = Accounts.signIn("09120000703")
        val photo = File(app.cacheDir, "lake.jpg").apply { writeBytes(ByteArray(1000)) }
        val gone = Message(globalId = "up3", type = 1, thread = "t-photos", senderId = me.userId, direction = 0,
            meta = ImageMeta("", "", File(app.cacheDir, "deleted.jpg").path, 0, "10x10")).apply { markPending() }
        val kept = Message(globalId = "up4", type = 1, thread = "t-photos", senderId = me.userId, direction = 0,
            meta = ImageMeta("", "", photo.path, 0, "10x10")).apply { markPending() }
        UploadService.enqueue(app, gone)
        UploadService.enqueue(app, kept)
        // The service is built without an intent. Each queued intent is then delivered in order as
        // startId 1 and 2.
        val upload = Robolectric.buildService(UploadService::class.java).create()
        val events = collect(upload.get().transferEvents)
        upload.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        upload.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        TestSupport.waitFor("the second upload") { events.any { it.message.globalId == "up4" && it.event == TransferEvent.TransferStatus.FINISHED } }
        // single throws unless up3 produced exactly one event, so even a PROGRESS event for it
        // fails the test.
        val failed = events.single { it.message.globalId == "up3" }
        assertEquals(TransferEvent.TransferStatus.FAILED, failed.event)
        assertEquals(128, failed.message.priorityLevel)
    }

    @Test
    fun aDownloadRefusedForWantOfStorageCanBeAskedForAgain() {
        val message = Message(globalId = "perm1", type = 1, thread = "t", senderId = 1,
            meta = ImageMeta(TestSupport.server.url() + "media/none/y.jpg", "", "", 0, "1x1"))
        // Storage is not granted yet, so the first request must be refused.
        val download = Robolectric.buildService(DownloadService::class.java).create()
        val events = collect(download.get().transferEvents)
        DownloadService.startDownload(app, message)
        download.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        TestSupport.waitFor("the refusal") { events.any { it.event == TransferEvent.TransferStatus.FAILED } }

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        DownloadService.startDownload(app, message)
        download.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The second request, with storage granted, still fails on the missing media. A second
        // FAILED proves the earlier refusal did not block asking again.
        TestSupport.waitFor("the second try") { events.count { it.event == TransferEvent.TransferStatus.FAILED } == 2 }
    }
}
