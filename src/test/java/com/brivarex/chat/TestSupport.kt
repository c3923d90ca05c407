package com.brivarex.chat

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivarex.chat.helpers.Settings2
import com.brivarex.chat.stub.ChatStubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the stub chat server with the app's host settings pointed at it, and waiting for the app. */
object TestSupport {

    private val shared: ChatStubServer by lazy {
        ChatStubServer().start().also {
            System.setProperty("chat.api.url", it.url())
            System.setProperty("chat.socket.url", it.url())
            System.setProperty("chat.scraper.url", it.url())
        }
    }

    /**
     * One stub server for the whole test run, the host settings the README names pointed at it. Reading it in a test
     * (or @Before) also gives the emulated device the ANDROID_ID a phone has (Robolectric's has none), which the app
     * sends with each request, and the app's settings a fresh start.
     */
    val server: ChatStubServer
        get() {
            RuntimeEnvironment.getApplication()?.let {
                Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "5d1e7a0c9b3f2e48")
                // Each test's app starts with empty storage, but Settings2 keeps its cache in a static field that a
                // new process would not have: reload it from the (empty) store.
                Settings2.saveSettings(emptyMap())
                // FileProvider keeps each authority's roots (the last test's folders) in a static cache too.
                (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                    .get(null) as HashMap<*, *>).clear()
            }
            return shared
        }

    /** Runs the main looper (where the app's Rx results arrive) until the condition holds, or fails after the timeout. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts a person sees under this view. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
