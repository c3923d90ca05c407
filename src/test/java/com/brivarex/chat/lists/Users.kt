package com.brivarex.chat.lists

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.LoginActivity
import com.brivarex.chat.entities.User2
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.AuthViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import com.brivarex.chat.services.SocketService
import org.robolectric.RuntimeEnvironment

/** People for the list, people and group tests: accounts made on the stub server, and the app's own sign-in. */
object Users {
    private val http = OkHttpClient()

    class Other(val id: Long, val token: String, val phone: String)

    fun call(path: String, body: RequestBody?, token: String? = null, method: String? = null): String {
        val request = Request.Builder().url(TestSupport.server.url() + path)
        if (method != null) request.method(method, body) else body?.let { request.post(it) }
        token?.let { request.header("Authorization", it) }
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    fun newPhone() = "0912" + (1000000 + (System.nanoTime() / 1000) % 8999999)

    /** Someone signs up on another device and sets a name. */
    fun other(first: String, last: String = "", phone: String = newPhone()): Other {
        call("api/v1/auth/otp/sms", FormBody.Builder().add("mobile", phone).add("country", "98").build())
        val user = JsonParser().parse(call("api/v1/auth/otp/verify", FormBody.Builder().add("mobile", phone)
            .add("code", TestSupport.server.codeFor(phone)!!).build())).asJsonObject["data"].asJsonObject
        val token = user["token"].asString
        call("api/v1/user/update", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("first_name", first).addFormDataPart("last_name", last).build(), token)
        return Other(user["id"].asLong, token, phone)
    }

    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** Starts an activity as the system would; close() ends it, so nothing of it runs on into the next test. */
    fun <T : android.app.Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).also { opened.add(it) }.setup().get()

    /** Rebuilds an activity launch() started, as the system does when the phone is turned; returns the new one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : android.app.Activity> recreate(activity: T): T = opened.first { it.get() === activity }.recreate().get() as T

    /** Ends the activities launch() started (call it @After). */
    fun close() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }

    /** I sign in in the app through its AuthViewModel, as the login screen does. */
    fun signIn(): User2 {
        val app = RuntimeEnvironment.getApplication() as App
        val login = launch(LoginActivity::class.java)
        val auth = ViewModelProviders.of(login, AppViewModelFactory(app)).get(AuthViewModel::class.java)
        val phone = newPhone()
        auth.requestCode(phone, false, "98").subscribe()
        TestSupport.waitFor("the code") { TestSupport.server.codeFor(phone) != null }
        auth.verifySmsCode(phone, TestSupport.server.codeFor(phone)!!, false).subscribe()
        TestSupport.waitFor("the session") { auth.userSession.user != null }
        return auth.userSession.user!!
    }

    /** A message from someone to me in our single chat, sent through the server. */
    fun say(from: Other, to: Long, text: String) {
        val frame = """{"event":"message","data":{"global_id":"g-${System.nanoTime()}","content":"$text","type":0,
            "thread":"t${from.id}-$to","target_type":"single","target_id":$to}}"""
        call("message", frame.toRequestBody(), from.token)
    }

    /** The app's socket service, started as for a signed-in user; returns once the server has its connection. */
    fun startSocket(): ServiceController<SocketService> {
        val upgrades = { TestSupport.server.log.count { it == "GET /" } }
        val before = upgrades()
        val service = Robolectric.buildService(SocketService::class.java).create().startCommand(0, 1)
        TestSupport.waitFor("the socket") { upgrades() > before && SocketService.isConnected() }
        Thread.sleep(300)
        return service
    }

    /** Lets the main looper's clock run on, so animations (sheets closing, fades) end. */
    fun settle(ms: Long = 100) = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    fun json(text: String): JsonObject = JsonParser().parse(text).asJsonObject

    /** A group the owner (a token) creates on the server with these members; its thread. */
    fun newGroup(owner: String?, name: String, members: List<Long>) = json(call("api/v1/group",
        FormBody.Builder().add("name", name).add("members_id", members.toString()).build(), owner))["data"].asJsonObject["thread"].asString

    /** Every shown view of the given type under this one (all of them if shownOnly is false), in drawing order. */
    fun <T : View> views(root: View, type: Class<T>, shownOnly: Boolean = true): List<T> {
        val out = mutableListOf<T>()
        if ((root.isShown || !shownOnly) && type.isInstance(root)) out.add(type.cast(root)!!)
        if (root is ViewGroup) (0 until root.childCount).forEach { out.addAll(views(root.getChildAt(it), type, shownOnly)) }
        return out
    }

    /** The text of the app's last toast (Toaster shows a text in a box). */
    fun lastToast(): String = views(org.robolectric.shadows.ShadowToast.getLatestToast().view!!, android.widget.TextView::class.java, false)
        .first().text.toString()
}
