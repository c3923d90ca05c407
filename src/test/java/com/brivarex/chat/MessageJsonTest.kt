/*
 * Runs message, conversation and search-result JSON through the Gson the app builds, checking that
 * fields are parsed correctly. A message's meta object is read into the class its numeric type
 * selects: 1 gives ImageAttachment and 7 gives User. Serializing the message writes that type
 * number back, so the same class can be chosen again. An unknown type leaves meta null, and fields
 * that are missing from the JSON take the defaults the asserts require.
 */
package com.brivarex.chat

import com.brivarex.chat.di.NetworkModule
import com.brivarex.chat.entities.ChatSnapshot
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.ImageAttachment
import com.brivarex.chat.entities.meta.User
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A message as the server sends it, through the Gson that NetworkModule provides to the app. */
@RunWith(RobolectricTestRunner::class)
class MessageJsonTest {

    /**
     * The Gson is built the same way the app builds it, so whatever NetworkModule configures for
     * meta also applies here.
     */
    private val gson = NetworkModule().provideGson()

    /**
     * Every message field except meta is fixed, so each test varies only meta. Meta is inserted as
     * raw text, so the argument must already be valid JSON.
     */
    private fun message(meta: String) =
        """{"global_id":"g1","content":"hello","type":1,"thread":"t1","target_type":"single","target_id":7,
           "sender_id":3,"status":0,"time_server":1700000000,"meta":$meta}"""

    @Test
    fun imageAttachmentIsReadAndWrittenBack() {
        val parsed = gson.fromJson(message(
            """{"type":1,"remote_url":"http://h/a.jpg","remote_thumb_url":"http://h/a_t.jpg","size":2048,"dimension":"640x480"}"""
        ), Message::class.java)

        val image = parsed.meta as ImageAttachment
        assertEquals("http://h/a.jpg", image.remoteUrl)
        assertEquals("http://h/a_t.jpg", image.remoteThumbUrl)
        assertEquals(2048L, image.size)
        // local_path is absent from the input, yet it reads as an empty string rather than null.
        assertEquals("", image.localPath)

        // Parsing the output back into a tree lets fields be checked by key, whatever order Gson
        // wrote them in.
        val written = JsonParser().parse(gson.toJson(parsed)).asJsonObject
        assertEquals("g1", written["global_id"].asString)
        val meta = written["meta"].asJsonObject
        // The meta's type number survives serialization, which is what lets the written JSON be
        // read back as an ImageAttachment.
        assertEquals(1, meta["type"].asInt)
        assertEquals("640x480", meta["dimension"].asString)
    }

    @Test
    fun contactAttachmentIsReadAndWrittenBack() {
        val parsed = gson.fromJson(message(
            """{"type":7,"id":42,"phone":"09120000000","photo":"","username":"sara","first_name":"Sara","last_name":"K"}"""
        ), Message::class.java)

        val contact = parsed.meta as User
        assertEquals(42L, contact.id)
        // fullName joins the first and last names with a single space, so Sara and K give "Sara
        // K".
        assertEquals("Sara K", contact.fullName)

        val meta = JsonParser().parse(gson.toJson(parsed)).asJsonObject["meta"].asJsonObject
        assertEquals(7, meta["type"].asInt)
        assertEquals("09120000000", meta["phone"].asString)
    }

    @Test
    fun metaOfUnknownTypeIsDropped() {
        // Type 99 matches no meta class. The message still parses, with meta null rather than an
        // exception.
        assertNull(gson.fromJson(message("""{"type":99}"""), Message::class.java).meta)
    }

    /** A private conversation reads as private. */
    @Test
    fun conversationMarkedNotPublicIsReadSo() {
        val parsed = gson.fromJson("""{"thread":"c1","type":"channel","is_public":false}""", Conversation::class.java)
        assertFalse(parsed.isPublic)
    }

    /** A search result chat without payment or access level gets their defaults. */
    @Test
    fun searchChatWithoutPaymentGetsTheDefaults() {
        // The channel JSON has no payment or access-level key. The asserts require the parsed
        // values "free" and "member".
        val parsed = gson.fromJson("""{"channels":[{"id":"4","thread":"c4","name":"News","type":"channel"}]}""", ChatSnapshot::class.java)
        assertEquals("free", parsed.channels.single().payment)
        assertEquals("member", parsed.channels.single().accessLevel)
    }
}
