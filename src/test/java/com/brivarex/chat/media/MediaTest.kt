/*
 * Tests the chat's media features under Robolectric: photos, files, voice, the audio player,
 * location, contacts and the album. Most tests sign in through Users, open a chat with Chat.open
 * and act on its views. They then take the services the app asked to start from the shadow
 * application, build those services with Robolectric, run startCommand on them and record their
 * transferEvents. The assertions check what Sara's Chat.Peer received, the server log, intent
 * extras or what the views show. The fields hold whatever close() must tear down. Gallery.photos
 * is static, so every test that builds a picture provider sets it first.
 */
package com.brivarex.chat.media

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.activities.MediaComposeActivity
import com.brivarex.chat.activities.MediaPagerActivity
import com.brivarex.chat.activities.PhotoEditorActivity
import com.brivarex.chat.filepicker.cropper.CropImageActivity
import com.brivarex.chat.filepicker.FilePickerActivity
import com.brivarex.chat.chat.Chat
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.helpers.events.TransferEvent
import com.brivarex.chat.helpers.events.TransferEvent.TransferStatus
import com.brivarex.chat.lists.Users
import com.brivarex.chat.people.PeopleTest
import com.brivarex.chat.services.SocketService
import com.brivarex.chat.services.UploadService
import com.brivarex.chat.services.DownloadService
import com.brivarex.chat.entities.meta.FileMeta
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.brivarex.chat.player.PlayerService
import com.brivarex.chat.player.PlayerView2
import com.brivarex.chat.player.AudioTrack
import com.brivarex.chat.fragments.ChatFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import android.content.ComponentName
import android.media.MediaMetadataRetriever
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.junit.Assert.assertFalse
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Media in the chat — a photo composed, uploaded and fetched by the other side; upload cancel; voice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MediaTest {

    /**
     * The shadow of this application queues every service and activity start. uploadIntents and
     * the DownloadService and PlayerService lookups read from that queue.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These three fields stay null unless a test sets them, and close() skips them through safe
     * calls when they are null.
     */
    private var socket: ServiceController<SocketService>? = null
    private var peer: Chat.Peer? = null
    private var playerService: ServiceController<PlayerService>? = null

    /**
     * Before each test this only reads TestSupport.server, so whatever that property sets up is in
     * place before the test body runs.
     */
    @Before
    fun server() {
        TestSupport.server
    }

    @After
    fun close() {
        // Sara's connection is closed first, then the socket and player services are destroyed,
        // and Users.close runs last.
        peer?.close()
        socket?.destroy()
        playerService?.destroy()
        Users.close()
    }

    /** The upload requests the app made since the last call, as UploadService would get them. */
    private fun uploadIntents() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == UploadService::class.java.name }.toList()

    /**
     * The subscription is made right after create() and before any startCommand the caller runs,
     * so the given list also receives the events of those commands. The controller is returned so
     * callers can chain withIntent and startCommand.
     */
    private fun uploader(transfers: MutableList<TransferEvent>) = Robolectric.buildService(UploadService::class.java).create()
        .also { it.get().transferEvents.subscribe { e -> transfers.add(e) } }

    /** Runs the screen the chat started for a result, lets [use] act on it, and hands its result back; returns how it was started. */
    private fun <T : Activity> answer(main: MainActivity, screen: Class<T>, use: (T) -> Unit): Intent {
        // Peeking leaves the start in the queue, so the next line can still take it.
        TestSupport.waitFor("the ${screen.simpleName}") { shadowOf(main).peekNextStartedActivityForResult() != null }
        // Taking the start here consumes it, so a later answer call sees the screen that was
        // started after this one.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        // Checking the class makes the chain of answer calls fail if the screens open in a
        // different order.
        assertEquals(screen.name, started.component!!.className)
        // The screen is built with the very intent the chat sent, and setup() runs it through
        // create, start and resume before use acts on it.
        val activity = Robolectric.buildActivity(screen, started).setup().get().also(use)
        // The screen's result code and intent are passed back to the chat as if the screen had
        // finished. This is what makes the chat start the next screen in the chain.
        shadowOf(main).receiveResult(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        return started
    }

    /**
     * This clicks the row at adapter position 0. The !! throws if the list has not bound a first
     * row yet.
     */
    private fun pickFirst(picker: FilePickerActivity) =
        picker.findViewById<RecyclerView>(R.id.filePickerList).findViewHolderForAdapterPosition(0)!!.itemView.performClick()

    /** [from] uploads [bytes] as [name] and sends them to [to] in [thread], as a message of [type] with these more meta fields. */
    private fun sendMedia(from: Users.Other, to: Long, thread: String, type: Int, name: String, bytes: ByteArray, meta: String) {
        // The upload goes straight to the server with the sender's token, bypassing the app. The
        // URL is read from the "path" field inside "data" in the JSON reply.
        val url = Users.json(Users.call("api/v1/media", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("media", name, bytes.toRequestBody()).build(), from.token))["data"].asJsonObject["path"].asString
        // The message JSON is built by string templates. nanoTime makes global_id differ on each
        // call. meta is spliced in raw after "size", so the caller must pass complete JSON fields
        // with no leading comma, for example "file_name":"notes.pdf".
        Users.call("message", """{"event":"message","data":{"global_id":"m-${System.nanoTime()}","content":"","type":$type,"thread":"$thread",
            "target_type":"single","target_id":$to,"meta":{"type":$type,"remote_url":"$url","local_path":"","size":${bytes.size},$meta}}}""".toRequestBody(),
            from.token)
    }

    /**
     * This covers the whole path of a photo: the editor's result, the compose screen,
     * UploadService with its progress events, the message Sara receives, and a byte-for-byte
     * download with Sara's token.
     */
    @Test
    fun aComposedPhotoIsUploadedWithProgressAndTheOtherSideDownloadsTheSameBytes() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        // Every test builds the thread id as "t" plus Sara's id, a dash and my user id.
        val thread = "t${sara.id}-${me.userId}"
        Users.say(sara, me.userId, "Send me the photo")
        socket = Users.startSocket()
        val peer = Chat.Peer(sara).also { peer = it }
        val (main, chat) = Chat.open(me, thread, "Sara")
        // This discards earlier start requests, so single() below sees only the photo's upload.
        uploadIntents()

        // The photo editor hands back its picture; the compose screen opens with it, I add a caption and send.
        val bytes = ByteArray(200_000) { (it * 7 % 253).toByte() }
        // Byte i of the photo is i*7 mod 253, so byte 40 is 280 mod 253 = 27. This pattern makes
        // any shifted or truncated download differ from the original.
        val photo = File(app.cacheDir, "sunset.jpg").apply { writeBytes(bytes) }
        // The chat's result handler is called directly with request code 1020 and an imagePath
        // extra, as the photo editor would return them.
        chat.onActivityResult(1020, Activity.RESULT_OK, Intent().putExtra("imagePath", photo.path))
        val composeIntent = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaComposeActivity::class.java.name, composeIntent.intent.component!!.className)
        val compose = Robolectric.buildActivity(MediaComposeActivity::class.java, composeIntent.intent).setup().get()
        compose.findViewById<EditText>(R.id.captionInput).setText("The sunset")
        compose.findViewById<View>(R.id.viewSend).performClick()
        // Returning the compose screen's result to the chat is what produces the upload request
        // read below.
        shadowOf(main).receiveResult(composeIntent.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)

        // UploadService uploads it with progress, then the message with the remote URL goes to Sara.
        val transfers = CopyOnWriteArrayList<TransferEvent>()
        // single() fails unless exactly one UploadService start was queued. The command runs with
        // startId 1.
        uploader(transfers).withIntent(uploadIntents().single()).startCommand(0, 1)
        TestSupport.waitFor("the upload") { transfers.any { it.event == TransferStatus.FINISHED } }
        // Besides finishing, at least one PROGRESS event must have been sent.
        assertTrue(transfers.any { it.event == TransferStatus.PROGRESS })
        // Only messages whose type field is 1 count as the photo. The greeting Sara sent earlier
        // does not match.
        TestSupport.waitFor("the photo at Sara's") { peer.got("message").any { it["type"].asInt == 1 } }
        val sent = peer.got("message").first { it["type"].asInt == 1 }
        assertEquals("The sunset", sent["content"].asString)
        val url = sent["meta"].asJsonObject["remote_url"].asString
        // The cast throws if the last event's meta is not an ImageMeta. The URL Sara received must
        // equal the one recorded by the upload.
        assertEquals(url, ((transfers.last().message.meta) as ImageMeta).remoteUrl)
        // The download sends Sara's token as the Authorization header, and use closes the response
        // after its body is read.
        val fetched = OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", sara.token).build())
            .execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, fetched)
    }

    /**
     * Two pending uploads are queued and the second is canceled before the service handles any
     * command. Only the first may reach the server.
     */
    @Test
    fun aCanceledUploadIsNeverSent() {
        val me = Users.signIn()
        // Each file holds 50,000 zero bytes, and the lambda returns the file's path.
        val file = { name: String -> File(app.cacheDir, name).apply { writeBytes(ByteArray(50_000)) }.path }
        // The messages are built by hand and marked pending, without going through the chat
        // screen.
        val first = Message(globalId = "u1", type = 1, thread = "t-x", senderId = me.userId, direction = 0,
            meta = ImageMeta("", "", file("a.jpg"), 0, "1x1")).apply { markPending() }
        val second = Message(globalId = "u2", type = 1, thread = "t-x", senderId = me.userId, direction = 0,
            meta = ImageMeta("", "", file("b.jpg"), 0, "1x1")).apply { markPending() }
        // This clears the queue so that only the starts made by enqueue and cancel are replayed
        // below.
        uploadIntents()
        UploadService.enqueue(app, first)
        UploadService.enqueue(app, second)
        // The cancel is requested before the service exists, so it has to act on a queued request,
        // not on a running upload.
        UploadService.cancel(app, second)
        val transfers = CopyOnWriteArrayList<TransferEvent>()
        val service = uploader(transfers)
        // Both messages go into the service's own messageDao before any command runs.
        service.get().messageDao.insert(first)
        service.get().messageDao.insert(second)
        // Counting earlier POSTs first means only this test's uploads are compared below.
        val uploadsBefore = TestSupport.server.log.count { it == "POST /api/v1/media" }
        // Every queued UploadService start is replayed in the order it was made, with startIds 1,
        // 2 and so on.
        uploadIntents().forEachIndexed { i, intent -> service.withIntent(intent).startCommand(0, i + 1) }
        TestSupport.waitFor("the first upload") { transfers.any { it.event == TransferStatus.FINISHED } }
        // The sleep leaves time for any further event before the list is checked.
        Thread.sleep(500)
        TestSupport.waitFor("idle") { true }
        // Ignoring PROGRESS events, the expected order is u2 QUEUED, then u2 UPLOAD_CANCELED, then
        // u1 FINISHED. A second FINISHED or any event for u2 after its cancel makes this fail.
        assertEquals(listOf("u2" to TransferStatus.QUEUED, "u2" to TransferStatus.UPLOAD_CANCELED, "u1" to TransferStatus.FINISHED),
            transfers.filter { it.event != TransferStatus.PROGRESS }.map { it.message.globalId to it.event })
        // Exactly one new POST to the media endpoint means the canceled file was never uploaded.
        assertEquals(1, TestSupport.server.log.count { it == "POST /api/v1/media" } - uploadsBefore)
    }

    /**
     * A press on the record button lasting 300 ms must not produce an upload. A press lasting 1300
     * ms must produce exactly one.
     */
    @Test
    fun aVoiceRecordingUnderOneSecondIsDroppedAndALongerOneSent() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        Users.say(sara, me.userId, "Call me")
        // Recording is only attempted with RECORD_AUDIO granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (main, _) = Chat.open(me, "t${sara.id}-${me.userId}", "Sara")
        val record = main.findViewById<View>(R.id.recordBtn)
        // The lambda sends DOWN at event time 0 and sleeps ms in real time. It then sends UP at
        // event time ms, so the gap both in real time and in event time equals the hold.
        val hold = { ms: Long ->
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            Thread.sleep(ms)
            record.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 5f, 5f, 0))
            Users.settle(300)
        }
        uploadIntents()

        // After the short hold the queue must hold no UploadService start.
        hold(300)
        assertEquals(0, uploadIntents().size)

        hold(1300)
        // The message travels in the "upload_intent_message" parcelable extra. single() fails if
        // the long hold queued anything other than one upload.
        val voice = uploadIntents().single().getParcelableExtra<Message>("upload_intent_message")!!
        // The recording must go out as type 6, in the chat's own thread.
        assertEquals(6, voice.type)
        assertEquals("t${sara.id}-${me.userId}", voice.thread)
    }

    /** I send these songs in the open chat, each as the compose screen hands an audio file back, and they upload; returns their paths. */
    private fun sendSongs(chat: ChatFragment, vararg names: String): List<String> {
        uploadIntents()
        // Each song holds 4000 bytes of i.toByte(), which wraps every 256, so byte 256 is 0 again.
        // Each path is registered with ShadowMediaPlayer as 3000 ms long with no preparation
        // delay.
        val songs = names.map { name ->
            File(app.cacheDir, "$name.mp3").apply { writeBytes(ByteArray(4000) { it.toByte() }) }.path
                .also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(3000, 0)) }
        }
        // The songs are handed back one by one in the order of names, so their messages follow
        // that order.
        songs.forEach {
            Thread.sleep(2) // a message id is its sender and the millisecond, and no person sends twice within one
            // Request code 9823 with audio_path and an empty des extra is the result the chat gets
            // for each song.
            chat.onActivityResult(9823, Activity.RESULT_OK, Intent().putExtra("audio_path", it).putExtra("des", ""))
        }
        val transfers = CopyOnWriteArrayList<TransferEvent>()
        val upload = uploader(transfers)
        // Each queued upload is replayed with its own startId.
        uploadIntents().forEachIndexed { i, intent -> upload.withIntent(intent).startCommand(0, i + 1) }
        // The wait ends only when the number of FINISHED events equals the number of songs.
        TestSupport.waitFor("the uploads") { transfers.count { it.event == TransferStatus.FINISHED } == songs.size }
        Users.settle(300)
        return songs
    }

    /** Taps the song in this row of the chat; the player service starts with what the tap sent, and binds as Android would bind it. */
    private fun tapSong(main: MainActivity, row: Int): PlayerService {
        // The row must be bound by the RecyclerView before its image can be clicked.
        TestSupport.waitFor("the song's row") { main.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row) != null }
        // The click goes to the row's R.id.image view, not to the row itself.
        main.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.image).performClick()
        TestSupport.waitFor("the player started") { shadowOf(app).peekNextStartedService()?.component?.className == PlayerService::class.java.name }
        // The service is built from the intent the tap queued, so it receives the tracks the tap
        // sent. It is kept in the field so close() destroys it.
        val service = Robolectric.buildService(PlayerService::class.java, shadowOf(app).nextStartedService).create().also { playerService = it }
        // Registering the binder from onBind(null) makes any later bindService for PlayerService
        // connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.get().onBind(null))
        // startCommand runs with startId 1, and get() returns the running service for the test to
        // drive.
        return service.startCommand(0, 1).get()
    }

    /**
     * Three songs are sent, and the one at row 1 is tapped.
     */
    @Test
    fun theThreadsAudioPlaysAsAPlaylistInOrderAndNextPreviousMoveThroughIt() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        Users.say(sara, me.userId, "Your songs?")
        val (main, chat) = Chat.open(me, "t${sara.id}-${me.userId}", "Sara")
        val songs = sendSongs(chat, "one", "two", "three")

        // Tapping the second song plays the thread's audio oldest first, from that song.
        val player = tapSong(main, 1)
        // This is read again on each check, so it always reflects the current track.
        val playing = { player.getCurrentTrack()?.filePath }
        TestSupport.waitFor("the second song") { playing() == songs[1] && player.isPlaying() }
        // The playlist must hold all three paths, oldest first, whichever song was tapped.
        assertEquals(songs, player.playlist.map { it.filePath })
        player.playNext()
        TestSupport.waitFor("the third song") { playing() == songs[2] }
        // Next from the third song wraps around to the first.
        player.playNext()
        TestSupport.waitFor("back to the first") { playing() == songs[0] }
        // Previous from the first song wraps around to the third.
        player.playPrevious()
        TestSupport.waitFor("the last again") { playing() == songs[2] }
    }

    /**
     * The mini player stays hidden until a song plays. It then shows the song's title, and a tap
     * on it opens a bottom sheet holding PlayerView2.
     */
    @Test
    fun aSongTappedShowsTheMiniPlayerWhoseTapOpensThePlayer() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        Users.say(sara, me.userId, "Your song?")
        val (main, chat) = Chat.open(me, "t${sara.id}-${me.userId}", "Sara")
        val song = sendSongs(chat, "rain").single()
        // The title "Rain" is registered for the song's path after sending and before the tap, so
        // the player can read it when the tap starts playback.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song), MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain")
        val mini = main.findViewById<View>(R.id.miniPlayer)
        // isShown is false before any song has been tapped.
        assertFalse(mini.isShown)

        tapSong(main, 0)
        TestSupport.waitFor("the mini player") { mini.isShown && mini.findViewById<TextView>(R.id.trackTitle).text == "Rain" }
        mini.performClick()
        // The latest dialog must be a BottomSheetDialog that is showing. Any other dialog type
        // gives null and keeps waiting.
        TestSupport.waitFor("the player") { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        // single() fails unless exactly one PlayerView2 is inside the sheet.
        val screen = Users.views(ShadowDialog.getLatestDialog().window!!.decorView, PlayerView2::class.java).single()
        // startsWith allows the title's text to be followed by other text.
        TestSupport.waitFor("the song in the player") { TestSupport.visibleTexts(screen).any { it.startsWith("Rain") } }
    }

    /**
     * Sara sends a file. The first tap downloads it through DownloadService, and a second tap
     * tries to open it.
     */
    @Test
    fun aReceivedFileIsDownloadedOnTapWithTheSameBytes() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        val thread = "t${sara.id}-${me.userId}"
        Users.say(sara, me.userId, "Here are the notes")
        // Write permission is granted so the download can be stored.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        socket = Users.startSocket()
        val (main, chat) = Chat.open(me, thread, "Sara")

        // Sara uploads a file to the server and sends it to me.
        val bytes = ByteArray(30_000) { (it % 241).toByte() }
        // Byte i of the file is i mod 241, so byte 250 is 9. The only extra meta field is the file
        // name.
        sendMedia(sara, me.userId, thread, 4, "notes.pdf", bytes, """"file_name":"notes.pdf"""")
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The row counts as shown once its R.id.fileSize view exists.
        TestSupport.waitFor("the file in my chat") { Users.settle(); list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.fileSize) != null }
        // This clears the queue, so the peek below finds the start made by the tap.
        uploadIntents()

        // A tap downloads it: DownloadService stores the same bytes and the message keeps where.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image).performClick()
        TestSupport.waitFor("the download request") { shadowOf(app).peekNextStartedService()?.component?.className == DownloadService::class.java.name }
        val download = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create()
        val transfers = CopyOnWriteArrayList<TransferEvent>()
        // Subscribing before startCommand puts every event of this command into the list.
        download.get().transferEvents.subscribe { transfers.add(it) }
        download.startCommand(0, 1)
        TestSupport.waitFor("the download") { transfers.any { it.event == TransferStatus.FINISHED } }
        // The stored file's path is taken from the FileMeta of the last event.
        val local = File((transfers.last().message.meta as FileMeta).localPath)
        assertArrayEquals(bytes, local.readBytes())
        // The finished message's priorityLevel is asserted as 64.
        assertEquals(64, transfers.last().message.priorityLevel)

        // A second tap opens it; no app here opens a PDF, so I am told so.
        shadowOf(app).checkActivities(true)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image).performClick()
        TestSupport.waitFor("the toast") { ShadowToast.shownToastCount() > 0 && Users.lastToast() == main.getString(R.string.no_app_for_file) }
    }

    /**
     * The location is a fixed point, 35.7 and 51.4. Sara must receive it as text and as meta,
     * along with a snapshot URL on the test server.
     */
    @Test
    fun aSharedLocationCarriesThePointOnTheMap() {
        // The attach button opens the album with the other choices; Location opens the map sheet, which asks for location.
        val (main, peer) = attachChoice(R.id.viewLocation)
        // The wait ends only when the last permission request includes ACCESS_FINE_LOCATION.
        TestSupport.waitFor("the location request") {
            shadowOf(main).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == true
        }
        val request = shadowOf(main).lastRequestedPermission
        // Every requested permission is granted, and the result goes back with the same request
        // code and a GRANTED entry for each one.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The phone knows where it is, and the location settings dialog comes back accepted.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
            Location(LocationManager.PASSIVE_PROVIDER).apply { latitude = 35.7; longitude = 51.4 })
        // The result for request code 4000 arrives only after the last known location is set, so
        // the map can find the point.
        shadowOf(main).callOnActivityResult(4000, Activity.RESULT_OK, null)
        // The map counts as ready once its progress view is gone.
        TestSupport.waitFor("the map at my place") { main.findViewById<View>(R.id.progress)?.visibility == View.GONE }
        // Sending the location is what queues the snapshot's upload.
        main.findViewById<View>(R.id.view_send_location).performClick()
        // The map's snapshot is uploaded, and the message goes out with its URL.
        uploader(mutableListOf()).withIntent(uploadIntents().single()).startCommand(0, 1)

        // Only a type 8 message counts as the location.
        TestSupport.waitFor("the location at Sara's") { peer.got("message").any { it["type"].asInt == 8 } }
        val sent = peer.got("message").first { it["type"].asInt == 8 }
        // The content is lat and lng joined by a comma with no space.
        assertEquals("35.7,51.4", sent["content"].asString)
        // In meta, lat and lng are read as strings and must match the values exactly.
        assertEquals(listOf("35.7", "51.4"), listOf("lat", "lng").map { sent["meta"].asJsonObject[it].asString })
        assertTrue(sent["meta"].asJsonObject["remote_url"].asString.startsWith(TestSupport.server.url()))
        // My chat shows the map's snapshot in the message.
        val shown = { main.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.messageImage) }
        // The check is the image view's layout width: 0 or a missing view keeps waiting.
        TestSupport.waitFor("the map in my chat") { (shown()?.layoutParams?.width ?: 0) > 0 }
    }

    /** Opens the chat with Sara and, from the attach button, the attach choice [choice]; both may read storage and contacts. Returns the screen and Sara's connection. */
    private fun attachChoice(choice: Int): Pair<MainActivity, Chat.Peer> {
        // Each call signs in again, creates Sara and keeps her connection in the field for
        // close().
        val me = Users.signIn()
        val sara = Users.other("Sara")
        Users.say(sara, me.userId, "Send it over")
        // Storage and contacts permissions are granted before any choice is opened.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS)
        socket = Users.startSocket()
        val peer = Chat.Peer(sara).also { peer = it }
        val (main, _) = Chat.open(me, "t${sara.id}-${me.userId}", "Sara")
        // This clears the queue so the caller's uploadIntents only sees what the choice leads to.
        uploadIntents()
        // Clicking holder2 opens the attach choices.
        main.findViewById<View>(R.id.holder2).performClick()
        // choice must be shown before it is clicked.
        TestSupport.waitFor("the attach choices") { main.findViewById<View>(choice).isShown }
        main.findViewById<View>(choice).performClick()
        return main to peer
    }

    @Test
    fun aContactPickedFromThePhoneIsSharedWithItsNumber() {
        // The phone book holds one entry, and the provider built under the "com.android.contacts"
        // authority is the one the contact picker's queries reach.
        PeopleTest.PhoneBook.entries = listOf("Plumber" to "09121234567")
        Robolectric.buildContentProvider(PeopleTest.PhoneBook::class.java).create(ProviderInfo().apply { authority = "com.android.contacts" })
        val (main, peer) = attachChoice(R.id.viewContact)
        // The list counts as loaded once it has at least one child view.
        TestSupport.waitFor("the phone's contacts") { (main.findViewById<RecyclerView>(R.id.chatContactList)?.childCount ?: 0) > 0 }
        // The first child is the only contact.
        main.findViewById<RecyclerView>(R.id.chatContactList).getChildAt(0).performClick()
        TestSupport.waitFor("the contact at Sara's") { peer.got("message").any { it["type"].asInt == 7 } }
        val contact = peer.got("message").first { it["type"].asInt == 7 }["meta"].asJsonObject
        // Sara must receive the entry's name as first_name and its number as phone.
        assertEquals(listOf("Plumber", "09121234567"), listOf(contact["first_name"].asString, contact["phone"].asString))
    }

    /**
     * A file placed in Downloads is picked, sent from the compose screen and must become one type
     * 4 upload of that path.
     */
    @Test
    fun aFilePickedFromDownloadsGoesThroughComposeToTheUpload() {
        val (main, _) = attachChoice(R.id.viewFile)
        // The Downloads folder may not exist, so it is created before the 1000-byte file is
        // written.
        val notes = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "notes.pdf")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1000)) }
        TestSupport.waitFor("the kinds of file") { main.findViewById<View>(R.id.view_file)?.isShown == true }
        main.findViewById<View>(R.id.view_file).performClick()

        // The picker lists the downloads; the picked one goes to the compose screen and from there to the upload.
        answer(main, FilePickerActivity::class.java, ::pickFirst)
        answer(main, MediaComposeActivity::class.java) { it.findViewById<View>(R.id.viewSend).performClick() }
        // single() fails unless exactly one upload was queued.
        val upload = uploadIntents().single()
        val message = upload.getParcelableExtra<Message>("upload_intent_message")!!
        assertEquals(4, message.type)
        // The local path must be the file's own path in Downloads, not a copy.
        assertEquals(notes.path, (message.meta as FileMeta).localPath)
    }

    /**
     * A 300x200 photo is picked. The chat must ask for a 1:1 crop, pass the result to the editor,
     * and send the editor's file to the compose screen.
     */
    @Test
    fun aPickedPhotoIsCroppedSquareAndEditedBeforeTheComposeScreen() {
        // The photo is a real JPEG and is not square, so the 1:1 crop has to change it.
        Gallery.photos = listOf(File(app.cacheDir, "sunset.jpg").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.path)
        // Registering the provider under the "media" authority sends the picker's media queries to
        // Gallery.
        Robolectric.buildContentProvider(Gallery::class.java).create(ProviderInfo().apply { authority = "media" })
        val (main, _) = attachChoice(R.id.viewFile)
        TestSupport.waitFor("the kinds of file") { main.findViewById<View>(R.id.view_photo)?.isShown == true }
        main.findViewById<View>(R.id.view_photo).performClick()

        // The picker lists the phone's photos; the picked one is cropped square, and the editor's picture goes to the compose screen.
        answer(main, FilePickerActivity::class.java, ::pickFirst)
        // single() fails unless the crop screen has exactly one Button, which is clicked to accept
        // the crop.
        val crop = answer(main, CropImageActivity::class.java) { Users.views(it.window.decorView, android.widget.Button::class.java).single().performClick() }
        // The crop intent's source path must be the photo. An aspect extra that is missing reads
        // as 0 and fails the 1:1 check.
        assertEquals(listOf(Gallery.photos[0], 1, 1), listOf(crop.getParcelableExtra<Uri>("CROP_IMAGE_EXTRA_SOURCE")!!.path,
            crop.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_X", 0), crop.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_Y", 0)))
        // The "file" extra is read from the intent that started the editor, so it names the
        // cropped picture.
        val cropped = answer(main, PhotoEditorActivity::class.java) { it.findViewById<View>(R.id.doneBtn).performClick() }.getStringExtra("file")!!
        // The cropped file must exist and be non-empty.
        assertTrue(File(cropped).length() > 0)
        // The compose screen started next must carry the same path in image_path.
        assertEquals(cropped, shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("image_path"))
    }

    /** The phone's pictures, as the media store lists them: one album, oldest first. */
    open class Gallery : ContentProvider() {
        /**
         * Nothing has to be set up, so onCreate only reports success.
         */
        override fun onCreate() = true
        /**
         * Every query ignores selection and sort and returns one row per photo, in list order.
         * DATA is the path, BUCKET_ID is always 7 and any other column is "Camera". The !! on
         * projection throws if a query asks for all columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { photos.forEach { photo ->
                addRow(projection!!.map { when (it) { MediaStore.MediaColumns.DATA -> photo; MediaStore.Images.Media.BUCKET_ID -> 7L; else -> "Camera" } })
            } }
        /**
         * The remaining operations are stubs: no type, no insert and zero rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * The list is static, so it carries over between tests until one sets it again.
             */
            var photos = listOf<String>()
        }
    }

    /** Two folders both named Camera (on the phone and on the card), one photo each: the store answers by id or by name. */
    class TwoCameras : Gallery() {
        /**
         * Each photo's bucket id is its index. A selection starting with BUCKET_ID matches that
         * index, and any other selection matches the name "Camera". For two photos, bucket "1"
         * returns only the second, "Camera" returns both, and no selection returns both.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { photos.forEachIndexed { bucket, photo ->
                if (selection == null || args!![0] == (if (selection.startsWith(MediaStore.Images.Media.BUCKET_ID)) "$bucket" else "Camera"))
                    addRow(projection!!.map { when (it) { MediaStore.MediaColumns.DATA -> photo; MediaStore.Images.Media.BUCKET_ID -> bucket.toLong(); else -> "Camera" } })
            } }
    }

    /** [count] small JPEG files in the cache, as the phone's photos. */
    private fun jpegs(prefix: String, count: Int) = (1..count).map { File(app.cacheDir, "$prefix$it.jpg").also { f ->
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f) }.path }

    /**
     * Two folders share a name, and the album must list each of the two photos once.
     */
    @Test
    fun twoFoldersOfTheSameNameShowEachPhotoOnce() {
        Gallery.photos = jpegs("c", 2)
        // This provider answers by id or by name, so grouping by name alone would list a photo
        // twice.
        Robolectric.buildContentProvider(TwoCameras::class.java).create(ProviderInfo().apply { authority = "media" })
        val (main, _) = attachChoice(R.id.viewGallery)
        val grid = { main.findViewById<android.widget.GridView>(R.id.grid) }
        TestSupport.waitFor("the album") { grid()?.adapter != null }
        // Two is one per photo: more would mean a duplicate.
        assertEquals(2, grid().adapter.count)
    }

    /**
     * Three photos are listed and the first two cells are ticked. Sending must queue exactly those
     * two uploads.
     */
    @Test
    fun twoPhotosTickedInTheAlbumAreSentAsTwoImages() {
        Gallery.photos = jpegs("p", 3)
        Robolectric.buildContentProvider(Gallery::class.java).create(ProviderInfo().apply { authority = "media" })
        val (main, _) = attachChoice(R.id.viewGallery)
        val grid = { main.findViewById<android.widget.GridView>(R.id.grid) }
        // The wait ends once the grid has a child view for each of the three photos.
        TestSupport.waitFor("the album, newest first") { (grid()?.childCount ?: 0) == 3 }
        (0..1).forEach { grid().getChildAt(it).findViewById<View>(R.id.check).performClick() }
        TestSupport.waitFor("the send button") { main.findViewById<View>(R.id.img_send).isShown }
        // The grid shows the newest first, so cells 0 and 1 are p3 and p2, which is
        // photos.reversed().take(2). Each is 64x48 as jpegs wrote it.
        main.findViewById<View>(R.id.img_send).performClick()
        // Each carries its picture's size, by which the chat sizes its bubble.
        assertEquals(Gallery.photos.reversed().take(2).map { it to "64x48" }, uploadIntents().map {
            (it.getParcelableExtra<Message>("upload_intent_message")!!.meta as ImageMeta).let { m -> m.localPath to m.dimension } })
        // The selection ends with the send: the bar leaves the input free and a second tap has nothing to send.
        assertEquals(View.GONE, main.findViewById<View>(R.id.rel_send_holder).visibility)
        // After the send, the selection is empty, so this second tap must queue no upload.
        main.findViewById<View>(R.id.img_send).performClick()
        assertEquals(emptyList<Intent>(), uploadIntents())
    }

    /**
     * Sara sends two photos. Tapping the older one must open the viewer at position 2 of 2, with
     * an image view.
     */
    @Test
    fun aReceivedPhotoTappedOpensTheViewerAtItAmongTheChatsPhotos() {
        val me = Users.signIn()
        val sara = Users.other("Sara")
        val thread = "t${sara.id}-${me.userId}"
        Users.say(sara, me.userId, "Two photos")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        socket = Users.startSocket()
        val (main, _) = Chat.open(me, thread, "Sara")
        // Both photos are sent as type 1 with a 64x48 dimension and an empty thumbnail URL.
        listOf("a.jpg", "b.jpg").forEach { name ->
            sendMedia(sara, me.userId, thread, 1, name, ByteArray(3000), """"remote_thumb_url":"","dimension":"64x48"""")
            // The 1100 ms pause puts more than a second between the two sends.
            Thread.sleep(1100)
        }
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 1 is the one the test taps as the older photo.
        val photo = { list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.messageImage) }
        // At least three items means the greeting and both photos are in the list.
        TestSupport.waitFor("the photos in my chat") { Users.settle(); photo() != null && list.adapter!!.itemCount >= 3 }
        uploadIntents()

        // A tap on the older photo opens the viewer at it, second of the two.
        photo()!!.performClick()
        TestSupport.waitFor("the viewer") { shadowOf(main).peekNextStartedActivity() != null }
        val viewer = Robolectric.buildActivity(MediaPagerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // Both the current and total counters must read "2".
        assertEquals(listOf("2", "2"), listOf(R.id.txv_current, R.id.txv_total).map { viewer.get().findViewById<TextView>(it).text.toString() })
        assertTrue(Users.views(viewer.get().window.decorView, com.github.piasy.biv.view.BigImageView::class.java).isNotEmpty())
        // The viewer is taken down through pause, stop and destroy before the test ends.
        viewer.pause().stop().destroy()
    }

    /**
     * A player with no tracks, and one whose tracks are files that were never written, must not
     * play.
     */
    @Test
    fun nextAndPreviousWithNoSongDownloadedAndPlayBeforeAnySongDoNothing() {
        Users.signIn()
        // This service gets no start intent, so it has no tracks when playOrResume and pause are
        // called.
        val idle = Robolectric.buildService(PlayerService::class.java).create()
        idle.get().playOrResume()
        idle.get().pause()
        assertFalse(idle.get().isPlaying())
        idle.destroy()

        // Nothing is written at these paths, and each track has only a remote URL and a message
        // ID.
        val songs = arrayListOf(AudioTrack("/nowhere/a.mp3", remoteUrl = "a", messageID = "a"), AudioTrack("/nowhere/b.mp3", remoteUrl = "b", messageID = "b"))
        // The tracks reach the service as an "audio_tracks" parcelable list in its start intent.
        val player = Robolectric.buildService(PlayerService::class.java,
            Intent(app, PlayerService::class.java).putParcelableArrayListExtra("audio_tracks", songs)).create().also { playerService = it }.startCommand(0, 1).get()
        // The wait ends once a current track is chosen.
        TestSupport.waitFor("the first song chosen") { player.getCurrentTrack() != null }
        player.playNext()
        player.playPrevious()
        // Neither next nor previous may start playback of a missing file.
        assertFalse(player.isPlaying())
    }

    /**
     * With the service unbindable, the view never connects. The test passes as long as no click
     * throws.
     */
    @Test
    fun thePlayersButtonsDoNothingBeforeItConnects() {
        // Declaring the component unbindable makes bindService to PlayerService fail.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PlayerService::class.java))
        // The view is created on its own, themed with AppTheme, without any activity.
        val screen = PlayerView2(android.view.ContextThemeWrapper(app, R.style.AppTheme))
        listOf(R.id.playBtn, R.id.nextBtn, R.id.prevBtn, R.id.repeatModeBtn, R.id.shuffleBtn).forEach { screen.findViewById<View>(it).performClick() }
    }

    /**
     * A preview is played, the screen is sent to the background and brought back, and a second tap
     * must play again, not fail on a released player.
     */
    @Test
    fun anAudioPreviewPlaysAgainAfterTheScreenWasInTheBackground() {
        val song = File(app.cacheDir, "tune.mp3").apply { writeBytes(ByteArray(4000) { it.toByte() }) }.path
        // The file is registered as 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(3000, 0))
        // A released player throws when used again, as on a phone.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        // The compose screen is opened directly with the song's path and an empty
        // audio_image_path.
        val compose = Robolectric.buildActivity(MediaComposeActivity::class.java,
            Intent(app, MediaComposeActivity::class.java).putExtra("audio_image_path", "").putExtra("audio_path", song)).setup()
        val play = compose.get().findViewById<android.widget.ImageView>(R.id.audioPlayBtn)
        play.performClick()
        // This takes the screen through the background and back before the second tap.
        compose.pause().stop().restart().resume()
        play.performClick()
        // The wait ends once the play button shows the ic_pause drawable.
        TestSupport.waitFor("the song playing") { shadowOf(play.drawable).createdFromResId == R.drawable.ic_pause }
    }
}
