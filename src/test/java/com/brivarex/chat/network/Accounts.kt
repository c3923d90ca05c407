/*
 * Gives the socket and push tests their users on the stub server. signIn must run before anything
 * that needs the app's stored user. It drives AuthViewModel through the code request and then the
 * verification, and polls with TestSupport.waitFor after each step because both results arrive
 * asynchronously. other and sendEvent pass the work to Users for everyone besides the app's own
 * user.
 */
package com.brivarex.chat.network

import com.brivarex.chat.App
import com.brivarex.chat.TestSupport
import com.brivarex.chat.entities.User2
import com.brivarex.chat.lists.Users
import com.brivarex.chat.viewmodel.AuthViewModel
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment

/** People on the stub server: the app's own user signed in as the login screen does it, and others with their own client. */
object Accounts {

    /** Signs the app in by SMS code through AuthViewModel; the code is the one the stub server sent. */
    fun signIn(phone: String): User2 {
        val auth = AuthViewModel().also { it.create((RuntimeEnvironment.getApplication() as App).diComponent) }
        var sent = false
        // Only a success sets the flag, and the wait below polls that flag.
        auth.requestCode(phone, false, "98").subscribe({ sent = true }, {})
        TestSupport.waitFor("code for $phone") { sent }
        var user: User2? = null
        // The code is taken from the stub server, which has recorded the request by now; the !!
        // throws if the server holds no code for this phone.
        auth.verifySmsCode(phone, TestSupport.server.codeFor(phone)!!, false).subscribe({ user = it }, {})
        TestSupport.waitFor("sign-in of $phone") { user != null }
        return user!!
    }

    /** Another person signed in on the server with their own client, with a first name: (id, token). */
    fun other(phone: String, firstName: String): Pair<Long, String> =
        Users.other(firstName, phone = phone).let { it.id to it.token }

    /** A frame {"event", "data"} posted by another person to the socket host's /message, as the app's own Api does. */
    fun sendEvent(token: String, event: String, data: JsonObject) = Users.call("message",
        JsonObject().apply { addProperty("event", event); add("data", data) }.toString()
            .toRequestBody("application/json".toMediaType()), token)
}
