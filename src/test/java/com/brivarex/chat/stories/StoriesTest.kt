/*
 * Drives MainActivity's story screens end to end against TestSupport.server: other users' uploads
 * are made as multipart POSTs, then the feed is opened from the drawer and checked through
 * StoryViewModel and the RecyclerView's laid-out rows. Audio and video are generated by running
 * the host's ffmpeg, and the final upload is inspected with ffprobe, so both must be on the PATH.
 * Timer- and paging-sensitive tests swap RxJava's computation or io scheduler for a TestScheduler
 * through RxJavaPlugins and reset it in finally, so the swap never leaks into later tests.
 * Robolectric shadows supply permissions, dialogs, toasts and media durations.
 */
package com.brivarex.chat.stories

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.fragments.ProfileFragment
import com.brivarex.chat.fragments.story.StoryChallengeListFragment
import com.brivarex.chat.fragments.story.StoryMainFragment
import com.brivarex.chat.fragments.story.StoryTrimFragment
import com.brivarex.chat.fragments.story.StoryVideoListFragment
import com.brivarex.chat.helpers.MediaType2
import com.brivarex.chat.helpers.mediaDirectory
import com.brivarex.chat.lists.Users
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.StoryViewModel
import com.google.android.material.navigation.NavigationView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.NavigationRequest
import com.google.gson.Gson
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.robolectric.shadows.ShadowToast
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/** The story feed, a challenge's page, and recording a story to a challenge's audio. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class StoriesTest {

    /**
     * Runs before every test, so whatever reading TestSupport.server sets up happens before any
     * upload or activity.
     */
    @Before
    fun server() {
        TestSupport.server
    }

    /**
     * Runs after every test whether it passed or failed.
     */
    @After
    fun close() = Users.close()

    /** Media made on this machine with the ffmpeg the story recorder also uses. */
    private fun ffmpeg(vararg args: String): File {
        // The last argument is only the file extension; ffmpeg picks the output format from the
        // temp file's name.
        val out = File.createTempFile("media", "." + args.last())
        // -y lets ffmpeg overwrite the empty file createTempFile already made. Stderr is merged
        // into stdout, so one read drains all output and the process cannot stall on a full pipe.
        val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args.dropLast(1) + out.path).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        // The output is read to its end before waitFor. It then serves as the assertion message,
        // so a failing ffmpeg shows its own error when the exit code is not 0.
        assertEquals(log, 0, process.waitFor())
        return out
    }

    /**
     * A 3-second 440 Hz tone as MP3, used as the audio of every challenge these tests add.
     */
    private fun sine() = ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "mp3")

    /** Someone records a story to a challenge and uploads it, as the app does. */
    private fun upload(by: Users.Other, challenge: Int, name: String) {
        // The file part holds only the bytes of "clip of <id>" with type video/mp4. The challenge
        // id is sent as both the video and the audio track id, with type "dubsmash".
        Users.call("api/v1/recording", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file_path", "clip.mp4", "clip of ${by.id}".toByteArray().toRequestBody("video/mp4".toMediaType()))
            .addFormDataPart("video_track_id", challenge.toString()).addFormDataPart("audio_track_id", challenge.toString())
            .addFormDataPart("name", name).addFormDataPart("type", "dubsmash").build(), by.token)
    }

    /**
     * Returns the fragment currently in R.id.container, or null before one is added.
     */
    private fun fragment(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.container)

    /** The StoryViewModel of the story screen shown. */
    private fun storyModel(main: MainActivity) =
        ViewModelProviders.of(fragment(main)!!, AppViewModelFactory(main.application as App)).get(StoryViewModel::class.java)

    /**
     * Lists only the attached children, the rows actually laid out, so index 0 is the topmost row
     * on screen, not necessarily adapter item 0.
     */
    private fun feed(main: MainActivity): List<View> = main.findViewById<RecyclerView>(R.id.recyclerView).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Opens the stories from the drawer and grants the storage permission the feed asks for. */
    private fun openFeed(main: MainActivity, count: Int): StoryViewModel {
        // The previous request is kept so the wait below can tell a new request from one left by
        // an earlier opening; the two are compared by identity.
        val earlier = shadowOf(main).lastRequestedPermission
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawer_stories, 0)
        TestSupport.waitFor("the permission request") { fragment(main) is StoryMainFragment && shadowOf(main).lastRequestedPermission !== earlier }
        val request = shadowOf(main).lastRequestedPermission
        // The grant is made in the shadow so later permission checks pass. The result is then
        // handed to the activity, because that callback is how the activity learns of the answer.
        shadowOf(main.application).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val stories = storyModel(main)
        // Waits until the model holds at least count stories and at least one row is laid out.
        TestSupport.waitFor("the stories") { stories.stories.size >= count && feed(main).isNotEmpty() }
        return stories
    }

    /**
     * Counts the server's log entries for the reaction endpoint; tests compare counts taken before
     * and after an action, because the log may already hold entries.
     */
    private fun reactions() = TestSupport.server.log.count { it == "POST /api/v1/recording/reaction" }

    @Test
    fun theFeedShowsTheServersStoriesNewestFirstAndADoubleTapLikesOnce() {
        val me = Users.signIn()
        val nima = Users.other("Nima", "Dancer")
        val sara = Users.other("Sara", "Singer")
        val dance = TestSupport.server.addChallenge(nima.id, "dance", "Dance with us", sine().readBytes())
        upload(nima, dance, "dance")
        upload(sara, dance, "dance")
        val main = Users.launch(MainActivity::class.java)
        val stories = openFeed(main, 2)
        // The feed is newest first, so the second upload leads.
        assertEquals(listOf("Sara Singer", "Nima Dancer"), stories.stories.take(2).map { it.user.fullName })
        val top = feed(main)[0]
        assertEquals("Sara Singer", top.findViewById<TextView>(R.id.tvOriginUser).text.toString())
        assertEquals("#dance", top.findViewById<TextView>(R.id.tvChallengeName).text.toString())

        val before = reactions()
        // Two taps in quick succession make a double tap, which must like the story once.
        top.performClick()
        top.performClick()
        TestSupport.waitFor("the like") { stories.stories[0].isLike }
        assertEquals(setOf(me.userId), TestSupport.server.likesOf(stories.stories[0].id))
        assertEquals(1, stories.stories[0].like)
        // The 700 ms pause, and the wait whose condition holds at once, give any late request time
        // to reach the server before the count is checked.
        Thread.sleep(700)
        TestSupport.waitFor("nothing more") { true }
        assertEquals(before + 1, reactions())
        // The tap before the double tap's second one toggled the menu; a tap shows it again with the like.
        top.performClick()
        // One like is shown in the menu as "1 K".
        TestSupport.waitFor("the menu with the like") { top.findViewById<TextView>(R.id.tvFavorite).text == "1 K" }
    }

    @Test
    fun aTapTogglesTheMenuTheHeartTogglesTheLikeAndTheRowOpensTheCreatorAndShares() {
        Users.signIn()
        val nima = Users.other("Nima", "Dancer")
        val sing = TestSupport.server.addChallenge(nima.id, "sing", "Sing along", sine().readBytes())
        upload(nima, sing, "sing")
        val main = Users.launch(MainActivity::class.java)
        val stories = openFeed(main, 1)
        val top = feed(main)[0]
        val story = stories.stories[0]
        val before = reactions()

        // A single tap followed by 600 ms without a second one is taken as a tap, not a double
        // tap. It hides the menu and must send no reaction.
        top.performClick()
        Thread.sleep(600)
        TestSupport.waitFor("the menu hidden") { !story.isShowMenu }
        assertEquals(before, reactions())

        // The heart toggles the like: the first click sets it to 1 and the second back to 0, and
        // the server's like set ends up empty.
        top.findViewById<View>(R.id.imgFavorite).performClick()
        TestSupport.waitFor("liked") { story.isLike && story.like == 1 }
        top.findViewById<View>(R.id.imgFavorite).performClick()
        TestSupport.waitFor("unliked") { !story.isLike && story.like == 0 }
        assertEquals(emptySet<Long>(), TestSupport.server.likesOf(story.id))

        top.findViewById<View>(R.id.imgShare).performClick()
        // Sharing starts a chooser; the actual share intent travels inside it as EXTRA_INTENT, and
        // its EXTRA_TEXT must be the story's link.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(story.link, share.getStringExtra(Intent.EXTRA_TEXT))

        top.findViewById<View>(R.id.imgOriginUser).performClick()
        TestSupport.waitFor("the creator's profile") { fragment(main) is ProfileFragment }
    }

    /**
     * Overrides the class's 1000dp screen height with 640dp for this test only.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun aChallengeListsItsVideosAndARecordingToItsAudioIsMergedUploadedAndShown() {
        val me = Users.signIn()
        val nima = Users.other("Nima", "Dancer")
        // The nanoTime suffix, 0 to 999, keeps the challenge name apart from names earlier tests
        // added to the same server.
        val challenge = "jump" + System.nanoTime() % 1000
        val jump = TestSupport.server.addChallenge(nima.id, challenge, "Jump high", sine().readBytes())
        // 13 uploads are one more than the grid's page of 12, so the second page has to be
        // fetched.
        repeat(13) { upload(nima, jump, challenge) }
        val main = Users.launch(MainActivity::class.java)
        openFeed(main, 2)

        // The story's "add" button opens the challenges, newest first; the challenge's name opens its page.
        feed(main)[0].findViewById<View>(R.id.imgAddFile).performClick()
        TestSupport.waitFor("the challenges") { fragment(main) is StoryVideoListFragment &&
                TestSupport.visibleTexts(main.window.decorView).containsAll(listOf("# $challenge", "Jump high", "13 videos")) }
        val row = main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        assertEquals("# $challenge", row.findViewById<TextView>(R.id.tvChallengeName).text.toString())
        row.findViewById<View>(R.id.tvChallengeName).performClick()
        // Its grid shows the first page of 12; scrolled to the end, it loads the second, once.
        TestSupport.waitFor("the challenge page") {
            fragment(main) is StoryChallengeListFragment && (main.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0) > 0
        }
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Each poll scrolls the grid 2000 px further until the adapter holds 13 items. The
        // distinct-id check after it shows the second page was added once, without repeats.
        TestSupport.waitFor("the second page") { grid.scrollBy(0, 2000); grid.adapter!!.itemCount == 13 }
        val shown = storyModel(main).stories
        assertEquals(13, shown.map { it.id }.distinct().size)
        assertEquals(13, shown.size)
        // The play button previews the challenge's track; close hides it again.
        main.findViewById<View>(R.id.imgPlay).performClick()
        val preview = main.findViewById<PlayerView>(R.id.playerView)
        // The preview counts as playing only when its PlayerView is shown and its player has
        // reached STATE_READY.
        TestSupport.waitFor("the preview playing") { preview.isShown && preview.player?.playbackState == Player.STATE_READY }
        main.findViewById<View>(R.id.tvClose).performClick()
        TestSupport.waitFor("the preview closed") { !preview.isShown }
        assertEquals("# $challenge", main.findViewById<TextView>(R.id.tvChallengeName).text.toString())

        // Record: the audio is downloaded first, then recording starts with it playing.
        main.findViewById<View>(R.id.tvRecord).performClick()
        TestSupport.waitFor("the recorder") { fragment(main) is StoryTrimFragment }
        // The challenge audio is saved as "<name>.mp3" in the app's audio directory. Robolectric's
        // MediaPlayer only accepts data sources it has MediaInfo for, so this registers that path
        // with a 3000 ms duration.
        val audio = File(mediaDirectory(MediaType2.AUDIO), "$challenge.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        main.findViewById<View>(R.id.imgSelectFile).performClick()
        // Waits until the audio file has content and the latest dialog is showing with the
        // are_you_ready text.
        TestSupport.waitFor("are you ready?") { audio.length() > 0 && ShadowDialog.getLatestDialog()?.isShowing == true &&
                TestSupport.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains(main.getString(R.string.are_you_ready)) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmBtn).performClick()
        val videos = mediaDirectory(MediaType2.VIDEO)
        // Recording has begun once an .mp4 file appears in the app's video directory.
        TestSupport.waitFor("the camera recording") { videos.listFiles()!!.any { it.name.endsWith(".mp4") } }
        // What the camera saw (the stand-in camera writes an empty file).
        val clip = videos.listFiles()!!.first { it.name.endsWith(".mp4") }
        // The recorded file is overwritten with a 2-second 64x64 test pattern, so the merge with
        // the challenge audio has real video to work on.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=64x64:rate=10", "mp4").copyTo(clip, true)
        // The second tap on the record button ends the recording. Merging can take a while, so the
        // wait for the send button allows 30 seconds.
        main.findViewById<View>(R.id.imgSelectFile).performClick()
        TestSupport.waitFor("the merged story", 30_000) { main.findViewById<View>(R.id.textViewSend)?.isShown == true }
        // The recorded file is deleted so later tests find the video directory without it.
        clip.delete()

        // A copy is saved among the phone's movies.
        main.findViewById<View>(R.id.textViewSave).performClick()
        val movies = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES),
            main.getString(R.string.stories_folder_name))
        // single() also asserts that exactly one file was saved in the stories folder under
        // Movies.
        assertTrue(movies.listFiles()!!.single().length() > 0)

        main.findViewById<View>(R.id.textViewSend).performClick()
        TestSupport.waitFor("back on the main screen") { fragment(main) !is StoryTrimFragment }
        // The server's first recording on page 0 must be the one just sent, with type "dubsmash"
        // and this challenge as its video track.
        val mine = Users.json(Users.call("api/v1/recording?page=0", null, me.token))["data"].asJsonArray[0].asJsonObject
        assertEquals("dubsmash", mine["type"].asString)
        assertEquals(jump, mine["video_track_id"].asInt)
        val uploaded = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(mine["file_path"].asString).build()).execute().body!!.bytes()
        // An MP4 file holds the box type "ftyp" at bytes 4 to 7, so this checks the uploaded bytes
        // are an MP4.
        assertEquals("ftyp", String(uploaded, 4, 4))
        val streams = File.createTempFile("story", ".mp4").apply { writeBytes(uploaded) }.let {
            ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", it.path).start()
                .inputStream.bufferedReader().readLines().toSet()
        }
        // ffprobe prints one codec_type per stream; the set must be exactly video and audio, so
        // the challenge audio was merged in.
        assertEquals(setOf("video", "audio"), streams)

        // The new story leads the feed.
        val stories = openFeed(main, 3)
        assertEquals(me.userId, stories.stories[0].user.userId)
        assertEquals(mine["id"].asInt, stories.stories[0].id)
    }

    @Test
    fun recordingStopsItselfAtSixtySecondsAndAClipThatCannotBeMergedIsReported() {
        Users.signIn()
        val nima = Users.other("Nima", "Dancer")
        val name = "run" + System.nanoTime() % 1000
        TestSupport.server.addChallenge(nima.id, name, "Run", sine().readBytes())
        val challenge = Users.json(Users.call("api/v1/videoTrack/getAll?page=0", null, nima.token))["data"].asJsonArray[0]
        // With the TestScheduler as the computation scheduler, the recording timer only moves when
        // the test advances the clock.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val main = Users.launch(MainActivity::class.java)
            shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Opens the challenge list directly through the navigation subject rather than through
            // the feed.
            main.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_VIDEO_STORY_LIST,
                Gson().fromJson(challenge, VideoStoryEntity::class.java)))
            TestSupport.waitFor("the challenges") { "# $name" in TestSupport.visibleTexts(main.window.decorView) }
            main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.tvRecord).performClick()
            TestSupport.waitFor("the recorder") { fragment(main) is StoryTrimFragment }
            val audio = File(mediaDirectory(MediaType2.AUDIO), "$name.mp3")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
            main.findViewById<View>(R.id.imgSelectFile).performClick()
            TestSupport.waitFor("are you ready?") { audio.length() > 0 && ShadowDialog.getLatestDialog()?.isShowing == true &&
                    TestSupport.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains(main.getString(R.string.are_you_ready)) }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmBtn).performClick()
            // Runs main-looper tasks due within the next 300 ms, so work posted after the confirm
            // click is carried out.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
            val videos = mediaDirectory(MediaType2.VIDEO)
            TestSupport.waitFor("the camera recording") { videos.listFiles()!!.any { it.name.endsWith(".mp4") } }

            // The timer ticks every 100 ms; a tenth of a second at a time, as the screen takes them.
            val tick = { clock.advanceTimeBy(100, TimeUnit.MILLISECONDS); shadowOf(android.os.Looper.getMainLooper()).idle() }
            repeat(599) { tick() }
            // After 599 ticks the bar reads 59800 and is still visible, short of the 60-second
            // stop; two more ticks carry it past.
            assertEquals(59800, main.findViewById<android.widget.ProgressBar>(R.id.progressBar).progress)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressBar).visibility)
            repeat(2) { tick() }
            // The stand-in camera's clip is empty: ffmpeg can't merge it and the user is told.
            TestSupport.waitFor("the failure", 30_000) { ShadowToast.shownToastCount() > 0 &&
                    Users.lastToast() == main.getString(R.string.preparing_story_failed) }
            // Once the failure is reported, both the progress bar and the send group are hidden.
            assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
            assertEquals(View.GONE, main.findViewById<View>(R.id.groupSend).visibility)
            // Deletes the recorded files so later tests start without them.
            videos.listFiles()!!.forEach { it.delete() }
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun theFeedLoadsItsNextPageAtItsLastStory() {
        // With 11 stories, the first page holds only 10.
        val (main, stories) = feedOfEleven("skate", "Skate")
        assertEquals(10, stories.stories.size)
        val feed = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling to index 9, the last loaded story, must start the fetch of the next page. The
        // ids must then stay in descending order, so the appended page follows the feed's
        // newest-first order.
        feed.scrollToPosition(9)
        TestSupport.waitFor("the feed's second page") { stories.stories.size > 10 }
        assertEquals(stories.stories.map { it.id }.sortedDescending(), stories.stories.map { it.id })
    }

    /** Nima has posted 11 stories to a new challenge; the feed is open on the first 10. */
    private fun feedOfEleven(prefix: String, title: String): Pair<MainActivity, StoryViewModel> {
        Users.signIn()
        val nima = Users.other("Nima", "Dancer")
        val name = prefix + System.nanoTime() % 1000
        val challenge = TestSupport.server.addChallenge(nima.id, name, title, sine().readBytes())
        repeat(11) { upload(nima, challenge, name) }
        val main = Users.launch(MainActivity::class.java)
        return main to openFeed(main, 10)
    }

    /** Opens the page of a new challenge by Nima, called [name], from the list of challenges. */
    private fun challengePage(name: String): MainActivity {
        Users.signIn()
        val nima = Users.other("Nima", "Dancer")
        TestSupport.server.addChallenge(nima.id, name, "Hop", sine().readBytes())
        val challenge = Users.json(Users.call("api/v1/videoTrack/getAll?page=0", null, nima.token))["data"].asJsonArray[0]
        val main = Users.launch(MainActivity::class.java)
        main.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_VIDEO_STORY_LIST,
            Gson().fromJson(challenge, VideoStoryEntity::class.java)))
        TestSupport.waitFor("the challenges") { "# $name" in TestSupport.visibleTexts(main.window.decorView) }
        return main
    }

    @Test
    fun backWhileAChallengesPreviewPlaysStopsThePreview() {
        val main = challengePage("hop" + System.nanoTime() % 1000)
        main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.tvChallengeName).performClick()
        TestSupport.waitFor("the challenge page") { fragment(main) is StoryChallengeListFragment }
        val preview = main.findViewById<PlayerView>(R.id.playerView)
        // Tries both ways back in turn, the screen's back button and the activity's onBackPressed.
        // Each must stop and hide the preview while the challenge page stays shown.
        for (back in listOf({ fragment(main)!!.requireView().findViewById<View>(R.id.backBtn).performClick() }, { main.onBackPressed() })) {
            main.findViewById<View>(R.id.imgPlay).performClick()
            TestSupport.waitFor("the preview playing") { preview.isShown && preview.player?.isPlaying == true }
            back()
            TestSupport.waitFor("the preview closed") { !preview.isShown }
            // Comparing with false rather than null also requires the player to still be attached,
            // just paused.
            assertEquals(false, preview.player?.isPlaying)
            assertTrue(fragment(main) is StoryChallengeListFragment)
        }
    }

    @Test
    fun aRecordingStartedAndStoppedAtOnceOrLeftRunningEndsQuietly() {
        val name = "walk" + System.nanoTime() % 1000
        val clock = TestScheduler()
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // Errors RxJava cannot deliver go to this handler instead of being thrown, so the
        // assertion at the end can list them.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // A released player throws when used again, as on a phone.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        try {
            val main = challengePage(name)
            shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.tvRecord).performClick()
            TestSupport.waitFor("the recorder") { fragment(main) is StoryTrimFragment }
            val audio = File(mediaDirectory(MediaType2.AUDIO), "$name.mp3")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
            val record = main.findViewById<View>(R.id.imgSelectFile)
            record.performClick()
            TestSupport.waitFor("are you ready?") { audio.length() > 0 && ShadowDialog.getLatestDialog()?.isShowing == true &&
                    TestSupport.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains(main.getString(R.string.are_you_ready)) }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmBtn).performClick()
            // A short settle lets the recording start before the tap that stops it.
            Users.settle(300)
            // One recording to its end; the stand-in camera's empty clip can't be merged.
            record.performClick()
            TestSupport.waitFor("the merge failure", 30_000) { ShadowToast.shownToastCount() > 0 && ShadowDialog.getLatestDialog()?.isShowing != true }
            // Without the storage permission only the timer starts: one is stopped at once, the next left running.
            shadowOf(main.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Three taps: start, stop at once, then start again and leave it running.
            record.performClick()
            record.performClick()
            record.performClick()
            // Leaving the recorder while the timer still runs must end it quietly.
            fragment(main)!!.requireView().findViewById<View>(R.id.backBtn).performClick()
            TestSupport.waitFor("the recorder left") { fragment(main) !is StoryTrimFragment }
            // Advancing 300 ms after leaving fires any timers still scheduled; no error may reach
            // the RxJava handler.
            repeat(3) { clock.advanceTimeBy(100, TimeUnit.MILLISECONDS); Users.settle() }
            assertEquals(emptyList<Throwable>(), errors)
            mediaDirectory(MediaType2.VIDEO).listFiles()!!.forEach { it.delete() }
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun aHiddenMenuTakesNoTaps() {
        Users.signIn()
        val nima = Users.other("Nima", "Dancer")
        upload(nima, TestSupport.server.addChallenge(nima.id, "clap", "Clap", sine().readBytes()), "clap")
        val main = Users.launch(MainActivity::class.java)
        val story = openFeed(main, 1).stories[0]
        val top = feed(main)[0]
        // The menu starts shown, so the heart is visible before the tap.
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.imgFavorite).visibility)
        top.performClick()
        Thread.sleep(600)
        TestSupport.waitFor("the menu hidden") { !story.isShowMenu }
        // After a single tap hides the menu, the heart is GONE rather than just transparent, so it
        // cannot receive taps.
        assertEquals(View.GONE, top.findViewById<View>(R.id.imgFavorite).visibility)
    }

    @Test
    fun theFeedAsksForItsNextPageOnceWhileItLoads() {
        val (main, stories) = feedOfEleven("swim", "Swim")
        val feed = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolling on at the end before the next page is back.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            // Scrolls far past the end, then back and forth by a pixel, producing several
            // end-of-list scroll events while the request is still pending.
            feed.scrollBy(0, 100_000)
            feed.scrollBy(0, -1)
            feed.scrollBy(0, 1)
            // Runs all queued io work at once, including any requests the scrolls above made.
            io.triggerActions()
            TestSupport.waitFor("the feed's second page") { stories.stories.size > 10 }
        } finally {
            RxJavaPlugins.reset()
        }
        // Exactly 11, so the repeated scrolls did not add the second page more than once.
        assertEquals(11, stories.stories.size)
    }
}
