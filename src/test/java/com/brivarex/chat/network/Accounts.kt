package com.brivarex.chat.network

import com.brivarex.chat.App
import com.brivarex.chat.TestSupport
import com.brivarex.chat.entities.User2
import com.brivarex.chat.viewmodel.AuthViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment

/** People on the stub server: the app's own user signed in as the login screen does it, and others with their own client. */
object Accounts {

    private val http = OkHttpClient()

    /** Signs the app in by SMS code through AuthViewModel; the code is the one the stub server sent. */
    fun signIn(phone: String): User2 {
        val auth = AuthViewModel().also { it.create((RuntimeEnvironment.getApplication() as App).diComponent) }
        var sent = false
        auth.requestCode(phone, false, "98").subscribe({ sent = true }, {})
        TestSupport.waitFor("code for $phone") { sent }
        var user: User2? = null
        auth.verifySmsCode(phone, TestSupport.server.codeFor(phone)!!, false).subscribe({ user = it }, {})
        TestSupport.waitFor("sign-in of $phone") { user != null }
        return user!!
    }

    /** Another person signed in on the server with their own client, with a first name: (id, token). */
    fun other(phone: String, firstName: String): Pair<Long, String> {
        post("api/v1/auth/otp/sms", mapOf("mobile" to phone))
        val user = post("api/v1/auth/otp/verify", mapOf("mobile" to phone, "code" to TestSupport.server.codeFor(phone)!!))
            .getAsJsonObject("data")
        val token = user["token"].asString
        post("api/v1/user/update", mapOf("first_name" to firstName), token)
        return user["id"].asLong to token
    }

    /** A frame {"event", "data"} posted by another person to the socket host's /message, as the app's own Api does. */
    fun sendEvent(token: String, event: String, data: JsonObject) = post("message",
        null, token, JsonObject().apply { addProperty("event", event); add("data", data) }.toString())

    private fun post(path: String, form: Map<String, String>?, token: String? = null, json: String? = null): JsonObject {
        val body = json?.toRequestBody("application/json".toMediaType())
            ?: FormBody.Builder().apply { form!!.forEach { add(it.key, it.value) } }.build()
        val request = Request.Builder().url(TestSupport.server.url() + path).post(body)
            .apply { token?.let { header("Authorization", it) } }.build()
        return http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            if (text.startsWith("{")) JsonParser().parse(text).asJsonObject else JsonObject()
        }
    }
}
