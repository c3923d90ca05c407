/*
 * Checks how the app's requests reach the stub chat server. Each test runs the sign-in flow
 * against the stub, then inspects what the server recorded and what the app stored. The server
 * side is read as the last request to a path with its headers; the app side is read from the app's
 * user store afterwards. Requests run asynchronously, so a subscriber copies each result into a
 * local variable, and TestSupport.waitFor polls that variable before any assertion reads it.
 */
package com.brivarex.chat.network

import com.brivarex.chat.App
import com.brivarex.chat.TestSupport
import com.brivarex.chat.TestSupport.server
import com.brivarex.chat.entities.LinkPreview
import com.brivarex.chat.entities.User2
import com.brivarex.chat.viewmodel.AuthViewModel
import com.brivarex.chat.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The app's requests to the stub chat server: signing up by SMS code, the headers they carry, the host settings. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /**
     * Reads the shared stub server before each test so it is in place before anything is sent.
     */
    @Before
    fun server() {
        TestSupport.server
    }

    /**
     * Lazy, so the ViewModel is built on first use, after any sign-in the test runs first, and is
     * bound to the application's DI component.
     */
    private val auth by lazy { AuthViewModel().also { it.create((RuntimeEnvironment.getApplication() as App).diComponent) } }

    @Test
    fun signUpBySmsCodeThenTheTokenGoesWithLaterCalls() {
        val user = Accounts.signIn("09120000401")
        assertTrue(user.isFirst)
        // The verification goes out before any token exists, so it must carry no Authorization
        // header.
        assertNull(server.lastRequest("/api/v1/auth/otp/verify")!!.getHeader("Authorization"))
        // A separate AuthViewModel's user store is expected to hold the user the sign-in produced.
        assertEquals(user.userId, auth.userDao.getActiveUser()!!.userId)

        var me: User2? = null
        auth.api.getUser().subscribe({ me = it.data }, {})
        TestSupport.waitFor("the user's own profile") { me != null }
        assertEquals(user.userId, me!!.userId)
        val headers = server.lastRequest("/api/v1/user")!!.headers
        assertEquals(user.token, headers["Authorization"])
        // The fixed headers are compared as one list, paired by position with the names below;
        // uuid and language are only required to be non-empty.
        assertEquals(listOf("0", "application/json", "android", "stars", "zarinpal"),
            listOf("X-DEBUG", "Accept", "agent", "app", "market").map { headers[it] })
        assertTrue(headers["uuid"]!!.isNotEmpty() && headers["language"]!!.isNotEmpty())
    }

    @Test
    fun wrongCodeStoresNobodyAndOtherHostsReachTheStub() {
        auth.requestCode("09120000402", false, "98").subscribe({}, {})
        TestSupport.waitFor("code") { server.codeFor("09120000402") != null }
        var failure: Throwable? = null
        // A code other than the one the server sent, which the server is expected to refuse with
        // HTTP 422.
        auth.verifySmsCode("09120000402", "00000", false).subscribe({}, { failure = it })
        TestSupport.waitFor("the refusal") { failure != null }
        // The cast fails the test if the error is not a Retrofit HTTP error.
        assertEquals(422, (failure as retrofit2.HttpException).code())
        // The refusal is reported as a non-fatal error by the error-logging interceptor.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable?.message?.startsWith("422 - ") == true })
        assertNull(auth.userDao.getActiveUser())
        assertTrue(!auth.userSession.hasUser())

        // A second sign-in of the same phone is no longer a first one.
        Accounts.signIn("09120000402")
        assertTrue(!Accounts.signIn("09120000402").isFirst)

        // The link scraper's host is reached through its setting.
        val chat = ChatViewModel().also { it.create((RuntimeEnvironment.getApplication() as App).diComponent) }
        var preview: LinkPreview? = null
        chat.fetchLinkPreview("https://example.org/news/1").subscribe({ preview = it }, {})
        TestSupport.waitFor("the link preview") { preview != null }
        // The stub is expected to answer with the URL's host as the title and to echo the URL
        // unchanged.
        assertEquals("example.org", preview!!.title)
        assertEquals("https://example.org/news/1", preview!!.originalUrl)
    }
}
