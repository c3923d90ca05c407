package com.brivarex.chat.start

import android.content.Intent
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.IntroActivity
import com.brivarex.chat.activities.LoginActivity
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.di.NetworkModule
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.AuthViewModel
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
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

    private val http = OkHttpClient()

    @Before
    fun server() {
        TestSupport.server
    }

    private fun call(path: String, body: RequestBody?, token: String? = null): String {
        val request = Request.Builder().url(TestSupport.server.url() + path)
        body?.let { request.post(it) }
        token?.let { request.header("Authorization", it) }
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    private fun newPhone() = "0912" + (1000000 + (System.nanoTime() / 1000) % 8999999)

    @Test
    fun launcherIsTheIntro() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(IntroActivity::class.java.name, launch.component!!.className)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, Intent(launch)).setup().get()
        assertTrue(TestSupport.visibleTexts(intro.window.decorView).isNotEmpty())
    }

    @Test
    fun mainShowsTheChatListAndOpensAConversation() {
        val app = RuntimeEnvironment.getApplication() as App
        // I sign in through the app's own AuthViewModel.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val auth = ViewModelProviders.of(login, AppViewModelFactory(app)).get(AuthViewModel::class.java)
        val myPhone = newPhone()
        auth.requestCode(myPhone, false, "98").subscribe()
        TestSupport.waitFor("the code") { TestSupport.server.codeFor(myPhone) != null }
        auth.verifySmsCode(myPhone, TestSupport.server.codeFor(myPhone)!!, false).subscribe()
        TestSupport.waitFor("the session") { auth.userSession.user != null }
        val me = auth.userSession.user!!

        // Sara signs up elsewhere and writes to me.
        val saraPhone = newPhone()
        call("api/v1/auth/otp/sms", FormBody.Builder().add("mobile", saraPhone).add("country", "98").build())
        val sara = JsonParser().parse(call("api/v1/auth/otp/verify", FormBody.Builder().add("mobile", saraPhone)
            .add("code", TestSupport.server.codeFor(saraPhone)!!).build())).asJsonObject["data"].asJsonObject
        val saraToken = sara["token"].asString
        call("api/v1/user/update", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("first_name", "Sara").addFormDataPart("last_name", "Karimi").build(), saraToken)
        val frame = """{"event":"message","data":{"global_id":"g-${System.nanoTime()}","content":"Hi there","type":0,
            "thread":"t${sara["id"].asLong}-${me.userId}","target_type":"single","target_id":${me.userId}}}"""
        call("message", frame.toRequestBody(), saraToken)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitFor("Sara's conversation in the list") {
            TestSupport.visibleTexts(main.window.decorView).any { it.contains("Sara") }
        }

        // The conversation as the server gives it, sent on the app's navigation processor.
        val list = JsonParser().parse(call("api/v1/conversation", null, me.token)).asJsonObject["data"]
        val conversation = NetworkModule().provideGson().fromJson(list.asJsonArray[0], Conversation::class.java)
        main.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_CONVERSATION, conversation))
        TestSupport.waitFor("the chat screen") {
            main.supportFragmentManager.findFragmentById(R.id.container) is ChatFragment
        }
    }
}
