/*
 * Checks app startup under Robolectric: the package's launch intent must resolve to IntroActivity,
 * whose built screen must show some text, and MainActivity must list a conversation that another
 * user wrote, then swap ChatFragment into its container when an open-conversation request is
 * pushed on navEvents. List loading and navigation finish asynchronously, so each check polls with
 * TestSupport.waitFor instead of asserting once.
 */
package com.brivarex.chat.start

import android.content.Intent
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.IntroActivity
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.di.NetworkModule
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.lists.Users
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the real App and its component, the launcher, MainActivity's chat list and its navigation. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Runs before every test, so whatever reading TestSupport.server sets up happens before any
     * activity is built or any request is made.
     */
    @Before
    fun server() {
        TestSupport.server
    }

    @Test
    fun launcherIsTheIntro() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry; if the package declares
        // none, the !! fails the test with a null pointer.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(IntroActivity::class.java.name, launch.component!!.className)
        // The activity is built from a copy of that intent, as a launcher would start it; setup()
        // takes it through create, start and resume before its views are read.
        val intro = Robolectric.buildActivity(IntroActivity::class.java, Intent(launch)).setup().get()
        assertTrue(TestSupport.visibleTexts(intro.window.decorView).isNotEmpty())
    }

    @Test
    fun mainShowsTheChatListAndOpensAConversation() {
        // I sign in through the app's own AuthViewModel; Sara signs up elsewhere and writes to me.
        val me = Users.signIn()
        // The message is written on the server before MainActivity exists, so the conversation is
        // there when the list first loads.
        Users.say(Users.other("Sara", "Karimi"), me.userId, "Hi there")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitFor("Sara's conversation in the list") {
            TestSupport.visibleTexts(main.window.decorView).any { it.contains("Sara") }
        }

        // The conversation as the server gives it, sent on the app's navigation processor.
        val list = Users.json(Users.call("api/v1/conversation", null, me.token))["data"]
        // The app's own Gson from NetworkModule decodes the first conversation the server returns,
        // so fields map exactly as they do in the app's network layer.
        val conversation = NetworkModule().provideGson().fromJson(list.asJsonArray[0], Conversation::class.java)
        // The request is pushed straight onto the activity's navigation subject, the same path a
        // tap in the list would take, so only the navigation handling is tested.
        main.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_CONVERSATION, conversation))
        TestSupport.waitFor("the chat screen") {
            main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment
        }
    }
}
