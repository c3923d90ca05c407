// Stand-in for the chat server (REST API, socket host and link scraper) that the app talks to, which can't be had
// here: a small working server on this machine, state in memory, every answer computed from the requests it got.
// Tests and the start command run it and point the app's host settings (README) at its URL.
package com.brivarex.chat.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.hashids.Hashids
import java.net.URLDecoder
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class ChatStubServer : Dispatcher() {

    class Account(val id: Long, val token: String) {
        val user = JsonObject()
        var settings = JsonObject()
        val contacts = linkedSetOf<Long>()
        val blocked = linkedSetOf<Long>()
        val photos = JsonArray()
    }

    class Thread(val thread: String, val type: String, val ownerId: Long) {
        val info = JsonObject()
        val members = linkedMapOf<Long, String>()   // user id -> role, as the app names them: creator, admin, member
        val messages = CopyOnWriteArrayList<JsonObject>()
        var settings = JsonObject()
        val read = ConcurrentHashMap<Long, MutableSet<String>>()   // user id -> global ids of the messages that user has seen

        fun readBy(id: Long): MutableSet<String> = read.getOrPut(id) { ConcurrentHashMap.newKeySet() }

        /** The messages of others that this user has not seen. */
        fun unread(id: Long) = messages.count { it.get("sender_id")?.asLong != id && it.get("global_id")?.asString !in readBy(id) }
    }

    private val gson = Gson()
    private val server = MockWebServer()
    private val random = Random()
    private val ids = AtomicLong(1000)
    private val accounts = ConcurrentHashMap<Long, Account>()
    private val byToken = ConcurrentHashMap<String, Account>()
    private val byContact = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, String>()
    private val threads = ConcurrentHashMap<String, Thread>()
    private val media = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val sockets = ConcurrentHashMap<Long, MutableList<WebSocket>>()
    private val lastSeen = ConcurrentHashMap<Long, Long>()   // user id -> when (seconds) that user's last connection closed
    // Written by the server's threads while tests read it.
    val log = CopyOnWriteArrayList<String>()
    // Sticker catalogue (pack id -> title, sticker count) and the packs each user added
    private val stickerPacks = linkedMapOf(1 to ("Cats" to 3), 2 to ("Dogs" to 2), 3 to ("Faces" to 4))
    private val myStickerPacks = ConcurrentHashMap<Long, MutableSet<Int>>()
    private val positions = ConcurrentHashMap<Long, Pair<Double, Double>>()   // user id -> last lat, lng sent to the geofinder
    private val lastRequests = ConcurrentHashMap<String, RecordedRequest>()
    private val balances = ConcurrentHashMap<Long, Long>()           // wallet balance per user id
    private val payments = ConcurrentHashMap<String, Long>()         // superuser payment id the server issued -> user id
    private val storePurchases = ConcurrentHashMap<String, String>() // payment id -> purchase token the store confirmed
    private val points = ConcurrentHashMap<Long, Int>()              // earn-money points per user id
    private val taskPoints = linkedMapOf<String, Int>()              // earn-money task tag -> its points
    private val celebrities = linkedSetOf<Long>()
    private val periodStart = System.currentTimeMillis() / 1000

    /** Money the payment gateway confirmed into a user's wallet. */
    fun deposit(userId: Long, amount: Long) { balances.merge(userId, amount) { x, y -> x + y } }

    /** The store tells the server a payment it issued was bought, with the purchase's token. */
    fun storeConfirms(paymentId: String, token: String) { storePurchases[paymentId] = token }

    /** The superuser payments the server issued to a user and that are not verified yet. */
    fun paymentsOf(userId: Long): Set<String> = payments.filterValues { it == userId }.keys

    /** An earn-money task with its points; award gives a user the points of a task done. */
    fun setTask(tag: String, point: Int) { taskPoints[tag] = point }

    fun award(userId: Long, tag: String) { points.merge(userId, taskPoints[tag] ?: 0) { x, y -> x + y } }

    fun makeCelebrity(userId: Long) { celebrities.add(userId) }

    // stories: challenges (video tracks, each a hashtag with its origin and the audio users record to) and recordings
    class Recording(val id: Int, val ownerId: Long, val challenge: JsonObject, val info: JsonObject) {
        val likes = linkedSetOf<Long>()
    }

    private val challenges = mutableListOf<JsonObject>()
    private val recordings = mutableListOf<Recording>()

    /** Someone starts a challenge: its hashtag, description and the audio others record to; returns its id. */
    fun addChallenge(by: Long, name: String, desc: String, audio: ByteArray): Int {
        val file = "m" + ids.incrementAndGet()
        media[file] = "audio/mpeg" to audio
        val id = ids.incrementAndGet().toInt()
        val user = accounts[by]!!.user
        challenges.add(JsonObject().apply {
            addProperty("id", id); addProperty("name", name); addProperty("desc", desc); addProperty("cover", "")
            addProperty("file_path", server.url("/media/$file/$name.mp3").toString())
            add("audio", JsonObject().apply {
                addProperty("id", id); addProperty("name", name); addProperty("artist_id", by)
                addProperty("file_path", server.url("/media/$file/$name.mp3").toString())
            })
            add("origin", JsonObject().apply {
                listOf("first_name", "last_name", "photo").forEach { addProperty(it, user.get(it)?.asString ?: "") }
                addProperty("desc", desc); addProperty("video_name", name)
            })
        })
        return id
    }

    /** The reactions a recording got from each user, as the server holds them. */
    fun likesOf(recordingId: Int): Set<Long> = recordings.first { it.id == recordingId }.likes.toSet()

    private fun challengeJson(c: JsonObject) = c.deepCopy().apply {
        addProperty("video_by_user", recordings.count { it.challenge === c })
    }

    private fun recordingJson(r: Recording, viewer: Account) = r.info.deepCopy().apply {
        addProperty("id", r.id); addProperty("user_id", r.ownerId); add("user", accounts[r.ownerId]!!.user)
        add("audio", r.challenge.get("audio")); add("origin", r.challenge.get("origin"))
        addProperty("like", r.likes.size); addProperty("is_like", viewer.id in r.likes)
        addProperty("video_by_user", recordings.count { it.challenge === r.challenge })
        addProperty("link", server.url("/story/${r.id}").toString())
    }

    private fun page(items: List<JsonObject>, page: String?, size: Int = 10) =
        data(JsonArray().apply { items.drop((page?.toIntOrNull() ?: 0) * size).take(size).forEach { add(it) } })

    /** Users by points, most first (ties by id); with each one's points (sum) and zero-based rank. */
    private fun board(): List<JsonObject> = accounts.values.sortedWith(compareBy({ -(points[it.id] ?: 0) }, { it.id }))
        .mapIndexed { rank, a -> a.user.deepCopy().apply { addProperty("sum", (points[a.id] ?: 0).toString()); addProperty("rank", rank) } }

    /** The last request the server got on this path (its headers and body), or null. */
    fun lastRequest(path: String): RecordedRequest? = lastRequests[path]

    /** The messages the server holds for a thread, oldest first. */
    fun messagesOf(thread: String): List<JsonObject> = threads[thread]?.messages?.toList() ?: emptyList()

    fun start(): ChatStubServer {
        server.dispatcher = this
        server.start()
        return this
    }

    override fun shutdown() {
        // Connections the app left open (its websocket) may keep the server's queue busy; the JVM ends them anyway.
        runCatching { server.shutdown() }
    }

    /** Base URL, such as http://127.0.0.1:PORT/ */
    fun url(): String = server.url("/").toString()

    /** The one-time code last sent to a phone number or e-mail address, as the server's log tells it. */
    fun codeFor(contact: String): String? = codes[contact]

    fun accountOf(contact: String): Account? = byContact[contact]

    private fun json(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun data(value: JsonElement?) = json(200, JsonObject().apply { add("data", value) })

    private fun error(status: Int, message: String) = json(status, JsonObject().apply { addProperty("message", message) })

    private fun ok() = MockResponse().setResponseCode(200).setBody("")

    private fun form(request: RecordedRequest): Map<String, String> {
        val type = request.getHeader("Content-Type") ?: ""
        val body = request.body.clone().readUtf8()
        if (type.startsWith("multipart/")) return multipart(type, body)
        if (!type.startsWith("application/x-www-form-urlencoded")) return emptyMap()
        return body.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }

    private fun multipart(type: String, body: String): Map<String, String> {
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        return body.split(boundary).mapNotNull { part ->
            val name = Regex("name=\"([^\"]+)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
            if (part.contains("filename=")) return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }

    private fun fileOf(request: RecordedRequest): String? {
        val type = request.getHeader("Content-Type") ?: return null
        if (!type.startsWith("multipart/")) return null
        val bytes = request.body.clone().readByteArray()
        val text = String(bytes, Charsets.ISO_8859_1)
        val header = Regex("filename=\"([^\"]*)\"[^\\r]*\\r\\n(Content-Type: ([^\\r]+)\\r\\n)?").find(text) ?: return null
        val start = text.indexOf("\r\n\r\n", header.range.first) + 4
        val end = text.indexOf("\r\n--" + type.substringAfter("boundary=").trim('"'), start)
        val id = "m" + ids.incrementAndGet()
        media[id] = (header.groupValues[3].ifEmpty { "application/octet-stream" }) to bytes.copyOfRange(start, end)
        return server.url("/media/$id/" + header.groupValues[1]).toString()
    }

    /**
     * Unlike a real one-time-code service, nothing reaches the phone or mailbox: the six-digit
     * code (100000 to 999999) is only kept in codes, added to log and printed, and codeFor hands
     * it to tests. A new request for the same contact replaces the earlier code.
     */
    private fun newCode(contact: String): JsonElement {
        val code = (100000 + random.nextInt(900000)).toString()
        codes[contact] = code
        log.add("code for $contact: $code")
        println("[stub server] one-time code for $contact: $code")
        return JsonObject().apply { addProperty("message", "code sent") }
    }

    private fun verify(contact: String, code: String?, field: String): MockResponse {
        if (code == null || codes[contact] != code) return error(422, "wrong code")
        codes.remove(contact)
        return signIn(contact, field)
    }

    private fun signIn(contact: String, field: String): MockResponse {
        var first = false
        val account = byContact.getOrPut(contact) {
            first = true
            val id = ids.incrementAndGet()
            Account(id, "t" + id + "x" + Integer.toHexString(random.nextInt())).also {
                it.user.addProperty("id", id)
                it.user.addProperty(field, contact)
                it.user.addProperty("token", it.token)
                it.user.addProperty("ref_link", "u$id")
                accounts[id] = it
                byToken[it.token] = it
            }
        }
        val user = account.user.deepCopy()
        user.addProperty("isFirst", first)
        return data(user)
    }

    /** Ids sent as one number or as a JSON array of numbers ("42" or "[42,43]"). */
    private fun idList(value: String?): List<Long> = Regex("\\d+").findAll(value ?: "").map { it.value.toLong() }.toList()

    private fun me(request: RecordedRequest) = request.getHeader("Authorization")?.let { byToken[it] }

    /** A user as the viewer gets it: the viewer's own contacts carry "isMine". */
    private fun userFor(user: JsonObject, viewer: Account) = user.deepCopy().apply {
        if (get("id")?.asLong in viewer.contacts) addProperty("isMine", true)
    }

    /** Whether a group or channel other than [except] already has this public link. */
    private fun linkTaken(link: String, except: Thread? = null) =
        threads.values.any { it !== except && it.info.get("username")?.asString.equals(link, true) }

    /** Whether the user's first, last or user name holds the (lower-case) search text. */
    private fun nameHolds(user: JsonObject, q: String) =
        listOf("first_name", "last_name", "username").any { user.get(it)?.asString?.lowercase()?.contains(q) == true }

    private fun conversationJson(thread: Thread, viewer: Account): JsonObject {
        val out = thread.info.deepCopy()
        out.addProperty("thread", thread.thread)
        out.addProperty("type", thread.type)
        out.addProperty("owner_id", viewer.id)   // the app keeps each conversation row as its viewer's (sent = sender is owner)
        out.addProperty("access_level", thread.members[viewer.id] ?: "none")
        out.add("settings", thread.settings)
        out.addProperty("unread_count", thread.unread(viewer.id))
        if (thread.type == "single") {
            val other = thread.members.keys.firstOrNull { it != viewer.id } ?: viewer.id
            val target = accounts[other]!!.user
            out.addProperty("target_id", other)
            out.add("target", userFor(target, viewer))
            out.addProperty("target_name", "${target.get("first_name")?.asString ?: ""} ${target.get("last_name")?.asString ?: ""}".trim())
            out.addProperty("target_photo", target.get("photo")?.asString ?: "")
        }
        thread.messages.lastOrNull()?.let {
            out.add("last_msg", it)
            out.addProperty("last_update", it.get("time_server")?.asLong ?: 0)
        }
        return out
    }

    private fun deliver(message: JsonObject, from: Account) {
        val threadId = message.get("thread")?.asString ?: return
        val thread = threads.getOrPut(threadId) {
            Thread(threadId, message.get("target_type")?.asString ?: "single", from.id).also { t ->
                t.members[from.id] = "creator"
                message.get("target_id")?.asLong?.let { if (accounts.containsKey(it)) t.members[it] = "member" }
            }
        }
        message.addProperty("sender_id", from.id)
        if (!message.has("sender")) message.add("sender", JsonObject().apply {
            listOf("first_name", "last_name", "photo", "username").forEach { addProperty(it, from.user.get(it)?.asString ?: "") }
        })
        message.addProperty("time_server", System.currentTimeMillis() / 1000)   // seconds, as the app reads it
        if (thread.type != "single") {   // a group's or channel's name and photo, which the app names a new conversation from
            message.addProperty("conversation_name", thread.info.get("target_name")?.asString ?: "")
            message.addProperty("conversation_photo", thread.info.get("target_photo")?.asString ?: "")
        }
        thread.messages.add(message)
        val frame = JsonObject().apply { addProperty("event", "message"); add("data", message) }.toString()
        thread.members.keys.filter { it != from.id }.forEach { id -> sockets[id]?.forEach { it.send(frame) } }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val query = { name: String -> request.requestUrl!!.queryParameter(name) }
        val f = form(request)
        val user = me(request)
        log.add("${request.method} $path")
        lastRequests[path] = request
        when {
            path == "/api/v1/auth/otp/sms" || path == "/api/v1/auth/otp/call" -> return json(200, newCode(f["mobile"] ?: ""))
            path == "/api/v1/auth/otp/email" -> return json(200, newCode(f["email"] ?: ""))
            path == "/api/v1/auth/otp/verify" -> return verify(f["mobile"] ?: "", f["code"], "phone")
            path == "/api/v1/auth/otp/emailVerify" -> return verify(f["email"] ?: "", f["code"], "email")
            path == "/api/v1/google-user" -> return f["code"]?.let { signIn("google:$it", "email") } ?: error(422, "no token")
            path.startsWith("/media/") -> {
                val item = media[path.split('/')[2]] ?: return error(404, "no such media")
                return MockResponse().setHeader("Content-Type", item.first).setBody(Buffer().write(item.second))
            }
            path == "/" && request.getHeader("Upgrade") == "websocket" -> {
                val account = user ?: query("token")?.let { byToken[it] } ?: return error(401, "unauthorized")
                return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        sockets.getOrPut(account.id) { mutableListOf() }.add(webSocket)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        onSocketEvent(account, JsonParser().parse(text).asJsonObject)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        gone(webSocket)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        gone(webSocket)
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        gone(webSocket)
                    }

                    // the user's presence: offline since now once no connection is left open
                    private fun gone(webSocket: WebSocket) {
                        if (sockets[account.id]?.remove(webSocket) == true) lastSeen[account.id] = System.currentTimeMillis() / 1000
                    }
                })
            }
            path == "/" && request.method == "POST" -> return linkPreview(f["url"] ?: "")
        }
        val account = user ?: return error(401, "unauthorized")
        return route(request, path, f, query, account) ?: error(404, "no such endpoint: ${request.method} $path")
    }

    private fun onSocketEvent(account: Account, frame: JsonObject) {
        when (frame.get("event")?.asString) {
            "message" -> deliver(frame.getAsJsonObject("data"), account)
            // a user's own thread event (mark read / clear) is confirmed to all of that user's connections
            "thread" -> {
                threads[frame.getAsJsonObject("data").get("thread")?.asString ?: ""]?.let { t ->
                    t.messages.forEach { m -> m.get("global_id")?.let { t.readBy(account.id).add(it.asString) } }
                }
                sockets[account.id]?.forEach { it.send(frame.toString()) }
            }
            // a read receipt: its messages count as seen by the reader, and it goes on to the thread's other members
            "seen" -> {
                val data = frame.getAsJsonObject("data")
                val thread = threads[data.get("thread")?.asString ?: ""] ?: return
                data.getAsJsonArray("messages")?.forEach { m -> m.asJsonObject.get("global_id")?.let { thread.readBy(account.id).add(it.asString) } }
                thread.members.keys.filter { it != account.id }.forEach { id -> sockets[id]?.forEach { it.send(frame.toString()) } }
            }
            // the info screen asks for a thread's member count; the answer goes back to the asker
            "unread_count" -> {
                val thread = threads[frame.getAsJsonObject("data").get("thread")?.asString ?: ""] ?: return
                answer(account, "unread_count", JsonObject().apply { addProperty("thread", thread.thread); addProperty("count", thread.members.size) })
            }
            // a profile asks for a user's presence: online (1) while that user has a connection open, else 0 with the
            // time the last one closed
            "presence" -> {
                val id = frame.getAsJsonObject("data").get("user_id")?.asLong ?: return
                answer(account, "presence", JsonObject().apply {
                    addProperty("user_id", id)
                    addProperty("status", if (sockets[id].isNullOrEmpty()) 0 else 1)
                    addProperty("last_seen", lastSeen[id] ?: 0)
                })
            }
            // a pin or unpin reaches every member of the thread, the pinner too (its pin bar shows from it), with the message
            "pin" -> {
                val data = frame.getAsJsonObject("data")
                val thread = threads[data.get("thread")?.asString ?: ""] ?: return
                val pinned = thread.messages.firstOrNull { it.get("global_id")?.asString == data.get("global_id")?.asString }
                if (data.get("unpin")?.asBoolean != true && pinned != null) data.add("message", pinned)
                // the thread keeps its pinned message, which its conversation carries as "pin_msg"
                if (data.get("unpin")?.asBoolean == true) thread.info.remove("pin_msg") else pinned?.let { thread.info.add("pin_msg", it) }
                thread.members.keys.forEach { id -> sockets[id]?.forEach { it.send(frame.toString()) } }
            }
            // an edit, or a delete for everyone (mutual), changes the stored message and goes on to the thread's other
            // members; a delete for me only stays with its sender
            "content", "target" -> {
                val data = frame.getAsJsonObject("data")
                val globalId = data.get("global_id")?.asString
                val thread = threads.values.firstOrNull { t -> t.messages.any { it.get("global_id")?.asString == globalId } } ?: return
                if (frame.get("event").asString == "target") {
                    if (data.get("mutual")?.asBoolean != true) return
                    thread.messages.removeIf { it.get("global_id")?.asString == globalId }
                } else thread.messages.first { it.get("global_id")?.asString == globalId }
                    .apply { addProperty("content", data.get("content")?.asString ?: ""); addProperty("is_edited", true) }
                thread.members.keys.filter { it != account.id }.forEach { id -> sockets[id]?.forEach { it.send(frame.toString()) } }
            }
            else -> {
                // typing events go on to the other members of the thread
                val data = frame.get("data")
                val threadId = (data as? JsonObject)?.get("thread")?.asString ?: return
                threads[threadId]?.members?.keys?.filter { it != account.id }?.forEach { id ->
                    sockets[id]?.forEach { it.send(frame.toString()) }
                }
            }
        }
    }

    private fun answer(to: Account, event: String, data: JsonObject) {
        val frame = JsonObject().apply { addProperty("event", event); add("data", data) }.toString()
        sockets[to.id]?.forEach { it.send(frame) }
    }

    private fun stickerPackJson(id: Int, me: Account) = JsonObject().apply {
        val (title, count) = stickerPacks[id]!!
        addProperty("id", id)
        addProperty("title", title)
        addProperty("icon", server.url("/sticker/$id/icon.png").toString())
        addProperty("is_mine", myStickerPacks[me.id]?.contains(id) == true)
        add("stickers", JsonArray().apply {
            (1..count).forEach { n ->
                add(JsonObject().apply {
                    addProperty("id", id * 100 + n); addProperty("pack_id", id)
                    addProperty("icon", server.url("/sticker/$id/$n.png").toString())
                })
            }
        })
    }

    private fun linkPreview(url: String): MockResponse {
        val out = JsonObject()
        out.addProperty("url", url)
        out.addProperty("original_url", url)
        out.addProperty("title", url.substringAfter("://").substringBefore('/'))
        out.addProperty("description", url)
        return json(200, out)
    }

    private fun route(
        request: RecordedRequest, path: String, f: Map<String, String>, query: (String) -> String?, me: Account
    ): MockResponse? {
        val parts = path.trim('/').split('/')
        when {
            path == "/api/v1/recording" && request.method == "POST" -> {
                val file = fileOf(request) ?: return error(422, "no video")
                // the challenge of the video track, else of the audio track the story was recorded to
                val challenge = challenges.firstOrNull { it.get("id").asString == f["video_track_id"] }
                    ?: challenges.firstOrNull { it.getAsJsonObject("audio").get("id").asString == f["audio_track_id"] }
                    ?: return error(422, "no such challenge")
                val r = Recording(ids.incrementAndGet().toInt(), me.id, challenge, JsonObject().apply {
                    addProperty("file_path", file); addProperty("cover", ""); addProperty("name", f["name"] ?: "")
                    addProperty("type", f["type"] ?: ""); addProperty("audio_track_id", f["audio_track_id"]?.toIntOrNull() ?: 0)
                    addProperty("video_track_id", challenge.get("id").asInt); addProperty("artist_id", f["artist_id"]?.toIntOrNull() ?: 0)
                    addProperty("created_at", System.currentTimeMillis().toString())
                })
                synchronized(recordings) { recordings.add(r) }
                return data(recordingJson(r, me))
            }
            path == "/api/v1/recording" -> return page(recordings.filter { it.ownerId == me.id }.reversed().map { recordingJson(it, me) }, query("page"))
            path == "/api/v1/recording/all" -> return page(recordings.reversed().map { recordingJson(it, me) }, query("page"))
            path == "/api/v1/recording/getByName" ->
                return page(recordings.filter { it.challenge.get("name").asString == query("hashTagName") }.reversed().map { recordingJson(it, me) }, query("page"), 12)
            path == "/api/v1/recording/reaction" -> {
                val r = recordings.firstOrNull { it.id.toString() == f["recording_id"] } ?: return error(404, "no such recording")
                when (f["reaction"]) { "like" -> r.likes.add(me.id); "unlike" -> r.likes.remove(me.id); else -> return error(422, "no such reaction") }
                return data(recordingJson(r, me))
            }
            path == "/api/v1/videoTrack/getAll" -> return page(challenges.reversed().map { challengeJson(it) }, query("page"))
            path == "/api/v1/videoTrack/search" ->
                return page(challenges.filter { it.get("name").asString.contains(query("search") ?: "", true) }.map { challengeJson(it) }, query("page"))
            path == "/api/v1/audioTrack/getAll" -> return page(challenges.reversed().map { it.getAsJsonObject("audio") }, query("page"))
            path == "/api/v1/audioTrack/search" ->
                return page(challenges.filter { it.get("name").asString.contains(query("search") ?: "", true) }.map { it.getAsJsonObject("audio") }, query("page"))
            // the operator's (VAS) code goes to the user's phone; the verify call carries the phone and the code
            path == "/api/v1/vas/auth/otp/sms" ->
                return me.user.get("phone")?.asString?.let { json(200, newCode("vas:$it")) } ?: error(422, "no phone number")
            path == "/api/v1/vas/auth/otp/verify" -> {
                val key = "vas:" + (me.user.get("phone")?.asString ?: "")
                if (f["mobile"] != me.user.get("phone")?.asString || f["code"] == null || codes[key] != f["code"]) return error(422, "wrong code")
                codes.remove(key)
                return data(me.user)
            }
            path == "/api/v1/wallet" -> return data(JsonObject().apply {
                addProperty("id", me.id); addProperty("title", "wallet"); addProperty("price", balances[me.id] ?: 0)
                addProperty("wallet_handle", "W" + me.id)
            })
            path == "/api/v1/user/payment/superuser" -> {
                val id = "p" + ids.incrementAndGet()
                payments[id] = me.id
                return data(JsonObject().apply { addProperty("sku", "superuser"); addProperty("payment_id", id) })
            }
            path == "/api/v1/user/payment/superuser/verify" -> {
                val id = f["payment_id"] ?: ""
                if (payments[id] != me.id || storePurchases[id] == null || storePurchases[id] != f["payment_token"])
                    return error(422, "no such purchase")
                payments.remove(id)
                me.user.addProperty("profile_type", 1)
                return data(me.user)
            }
            path == "/api/v1/task" -> return data(JsonObject().apply {
                add("user", board().first { it.get("id").asLong == me.id })
                add("time", JsonObject().apply { addProperty("start", periodStart); addProperty("end", periodStart + 7 * 86400) })
                add("tasks", JsonArray().apply { taskPoints.forEach { (tag, point) ->
                    add(JsonObject().apply { addProperty("tag", tag); addProperty("point", point) }) } })
            })
            path == "/api/v1/user/best/point" -> {
                val page = query("page")?.toIntOrNull() ?: 0
                val all = board()
                return data(JsonObject().apply {
                    add("users", JsonArray().apply { all.drop(page * 20).take(20).forEach { add(it) } })
                    add("user", all.first { it.get("id").asLong == me.id })
                })
            }
            path == "/api/v1/celebrities" -> return data(JsonArray().apply {
                celebrities.mapNotNull { accounts[it]?.user }.forEach { u -> add(JsonObject().apply {
                    addProperty("name", "${u.get("first_name")?.asString ?: ""} ${u.get("last_name")?.asString ?: ""}".trim())
                    addProperty("image", u.get("photo")?.asString ?: "")
                }) }
            })
            path == "/api/v1/user" && request.method == "GET" -> return data(me.user)
            path == "/api/v1/user/update" -> {
                fileOf(request)?.let { url ->
                    me.user.addProperty("photo", url)
                    me.photos.add(JsonObject().apply { addProperty("path", url) })
                }
                listOf("first_name", "last_name", "bio", "username", "gender", "birthday").forEach { key ->
                    f[key]?.let { me.user.addProperty(key, it) }
                }
                return data(me.user)
            }
            path == "/api/v1/user/usernameCheck" -> {
                val name = f["username"] ?: ""
                val taken = accounts.values.any { it !== me && it.user.get("username")?.asString == name }
                // The app takes any error answer as "not available".
                if (taken) return error(422, "username taken")
                return json(200, JsonObject().apply { addProperty("status", !taken); addProperty("available", !taken) })
            }
            path == "/api/v1/user/setting" && request.method == "GET" -> return data(me.settings)
            path == "/api/v1/user/setting" -> {
                me.settings = JsonParser().parse(request.body.clone().readUtf8()).asJsonObject
                return ok()
            }
            path == "/api/v1/user/phoneChange/sms" -> return json(200, newCode(f["mobile"] ?: ""))
            path == "/api/v1/user/phoneChange/verify" -> {
                val phone = f["mobile"] ?: ""
                if (codes[phone] != f["code"]) return error(422, "wrong code")
                codes.remove(phone)
                me.user.addProperty("phone", phone)
                byContact[phone] = me
                return data(me.user)
            }
            parts.size == 5 && path.startsWith("/api/v1/user/refLink/") ->
                return accounts.values.firstOrNull { it.user.get("ref_link")?.asString == parts[4] }
                    ?.let { data(it.user) } ?: error(404, "no such user")
            parts.size == 5 && path.startsWith("/api/v1/user/allPhoto/") ->
                return accounts[parts[4].toLongOrNull()]?.let { data(it.photos) } ?: error(404, "no such user")
            path == "/api/v1/media" -> {
                val url = fileOf(request) ?: return error(422, "no file")
                return data(JsonObject().apply {
                    addProperty("url", url); addProperty("path", url); addProperty("thumb", url)
                    addProperty("size", media[url.split('/')[4]]!!.second.size)
                    addProperty("duration", f["duration"]?.toLongOrNull() ?: 0)
                })
            }
            path == "/api/v1/users/suggestions" ->
                return data(JsonArray().apply { accounts.values.filter { it !== me }.forEach { add(userFor(it.user, me)) } })
            path == "/api/v1/contact" -> {
                val phones = JsonParser().parse(request.body.clone().readUtf8())
                val found = JsonArray()
                phones.toString().let { text ->
                    accounts.values.filter { it !== me && text.contains(it.user.get("phone")?.asString ?: "\u0000") }
                        .forEach { me.contacts.add(it.id); found.add(userFor(it.user, me)) }
                }
                return data(JsonObject().apply { add("users", found) })
            }
            path == "/api/v1/contact/add" -> { idList(f["contacts_id"]).forEach { me.contacts.add(it) }; return ok() }
            parts.size == 4 && parts[2] == "contact" && request.method == "DELETE" -> {
                me.contacts.remove(parts[3].toLongOrNull()); return ok()
            }
            path == "/api/v1/user/block" -> { idList(f["users_block_id"]).forEach { me.blocked.add(it) }; return ok() }
            path == "/api/v1/user/unBlock" -> { idList(f["users_block_id"]).forEach { me.blocked.remove(it) }; return ok() }
            path == "/api/v1/user/block/data" ->
                return data(JsonArray().apply { me.blocked.mapNotNull { accounts[it] }.forEach { add(it.user) } })
            path == "/api/v1/sticker/pack" || path == "/api/v1/user/sticker" && request.method == "GET" -> {
                val mine = myStickerPacks[me.id] ?: emptySet<Int>()
                val ids = if (parts[2] == "user") stickerPacks.keys.filter { it in mine } else stickerPacks.keys.toList()
                return data(JsonArray().apply { ids.forEach { add(stickerPackJson(it, me)) } })
            }
            path == "/api/v1/user/sticker" -> {
                val id = f["sticker_pack_id"]?.toIntOrNull()?.takeIf { it in stickerPacks } ?: return error(404, "no such pack")
                myStickerPacks.getOrPut(me.id) { mutableSetOf() }.add(id)
                return data(stickerPackJson(id, me))
            }
            parts.size == 5 && parts[2] == "user" && parts[3] == "sticker" && request.method == "DELETE" -> {
                myStickerPacks[me.id]?.remove(parts[4].toIntOrNull()); return ok()
            }
            parts.size >= 4 && parts[2] == "sticker" && parts[3].toIntOrNull()?.let { it in stickerPacks } == true -> {
                val id = parts[3].toInt()
                return if (parts.getOrNull(4) == "info") data(stickerPackJson(id, me)) else data(stickerPackJson(id, me)["stickers"])
            }
            path == "/api/v1/user/block/usersId" -> return data(gson.toJsonTree(me.blocked))
            path == "/api/v1/conversation" ->
                return data(JsonArray().apply {
                    threads.values.filter { me.id in it.members }.forEach { add(conversationJson(it, me)) }
                })
            parts.size == 4 && parts[2] == "conversation" && request.method == "DELETE" -> {
                threads[parts[3]]?.members?.remove(me.id); return ok()
            }
            parts.size == 5 && parts[2] == "conversation" && parts[3] == "setting" -> {
                threads[parts[4]]?.settings = JsonParser().parse(request.body.clone().readUtf8()).asJsonObject
                return ok()
            }
            path == "/geofinder" -> {
                // records where the asker is and answers with the other users whose last position lies within distance metres
                val ask = JsonParser().parse(request.body.clone().readUtf8()).asJsonObject
                val lat = ask["lat"].asDouble
                val lng = ask["lng"].asDouble
                positions[me.id] = lat to lng
                return data(JsonArray().apply {
                    positions.filter { it.key != me.id }.forEach { (id, at) ->
                        val dLat = Math.toRadians(at.first - lat)
                        val dLng = Math.toRadians(at.second - lng)
                        val h = Math.sin(dLat / 2).let { it * it } +
                            Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(at.first)) * Math.sin(dLng / 2).let { it * it }
                        val metres = 2 * 6371000 * Math.asin(Math.sqrt(h))
                        if (metres <= (ask["distance"]?.asDouble ?: 1000.0)) add(JsonObject().apply {
                            add("user", accounts[id]!!.user); addProperty("lat", at.first); addProperty("lng", at.second)
                            addProperty("distance", metres)
                        })
                    }
                })
            }
            path == "/message" -> {
                val frame = JsonParser().parse(request.body.clone().readUtf8()).asJsonObject
                onSocketEvent(me, frame)
                return MockResponse().setBody("ok")
            }
            path == "/api/v1/group" || path == "/api/v1/channel" -> {
                val type = parts[2]
                val thread = Thread("${type.first()}${ids.incrementAndGet()}", type, me.id)
                thread.members[me.id] = "creator"
                thread.info.addProperty("target_name", f["name"] ?: f["title"] ?: "")
                thread.info.addProperty("description", f["description"] ?: "")
                thread.info.addProperty("username", f["username"] ?: "")
                thread.info.addProperty("payment", f["type"] ?: "free")
                fileOf(request)?.let { thread.info.addProperty("target_photo", it) }
                idList(f["members_id"]).forEach { thread.members[it] = "member" }
                threads[thread.thread] = thread
                return data(conversationJson(thread, me))
            }
            path == "/api/v1/channel/username" -> {
                // a channel's public link is free when no other group or channel uses it
                val name = f["username"] ?: ""
                return if (name.isEmpty() || linkTaken(name)) error(422, "link is taken") else ok()
            }
            // the edit screens' new name, description, link, payment kind and photo, from the creator or an admin
            parts.size == 4 && (parts[2] == "group" || parts[2] == "channel") && parts[3] == "update" -> {
                val thread = threads[f["thread"] ?: ""]?.takeIf { it.type == parts[2] } ?: return error(404, "no such ${parts[2]}")
                if (thread.members[me.id] != "creator" && thread.members[me.id] != "admin") return error(403, "not an admin")
                val link = f["username"] ?: ""
                if (link.isNotEmpty() && linkTaken(link, thread))
                    return error(422, "link is taken")
                f["name"]?.let { thread.info.addProperty("target_name", it) }
                f["description"]?.let { thread.info.addProperty("description", it) }
                f["username"]?.let { thread.info.addProperty("username", it) }
                f["type"]?.let { thread.info.addProperty("payment", it) }
                fileOf(request)?.let { thread.info.addProperty("target_photo", it) }
                return data(conversationJson(thread, me))
            }
            parts.size == 4 && (parts[2] == "group" || parts[2] == "channel") -> {
                val thread = threads[parts[3]] ?: return error(404, "no such ${parts[2]}")
                if (request.method == "DELETE") {
                    if (thread.members[me.id] != "creator") return error(403, "not the creator")
                    threads.remove(thread.thread); return ok()
                }
                return data(conversationJson(thread, me))
            }
            parts.size >= 4 && (parts[2] == "groupSubscriptions" || parts[2] == "channelSubscriptions") -> {
                val thread = threads[parts[3]] ?: return error(404, "no such thread")
                when (parts.getOrNull(4)) {
                    null -> if (request.method == "GET") {
                        return data(JsonObject().apply {
                            add("members", JsonArray().apply {
                                thread.members.forEach { (id, role) ->
                                    add(accounts[id]?.user?.let { userFor(it, me) }?.apply { addProperty("role", role) } ?: return@forEach)
                                }
                            })
                            add("access_levels", JsonObject().apply { thread.members.forEach { (id, role) -> addProperty(id.toString(), role) } })
                        })
                    } else {
                        idList(f["members_id"])
                            .forEach { thread.members.putIfAbsent(it, "member") }
                        return ok()
                    }
                    "promote" -> {
                        val id = f["member_id"]?.toLongOrNull() ?: return error(422, "no member")
                        if (id in thread.members) thread.members[id] = if (f["type"] == "admin") "admin" else "member"
                        return ok()
                    }
                    "kicked" -> { thread.members.remove(f["member_id"]?.toLongOrNull()); return ok() }
                    "leave" -> { thread.members.remove(me.id); return ok() }
                    // members for a mention: those whose first, last or user name holds the search text
                    "search" -> {
                        val q = (query("search") ?: "").lowercase()
                        return data(JsonObject().apply { add("members", JsonArray().apply {
                            thread.members.keys.mapNotNull { accounts[it]?.user }.filter { nameHolds(it, q) }.forEach { add(it) }
                        }) })
                    }
                    "joined" -> { thread.members.putIfAbsent(me.id, "member"); return data(conversationJson(thread, me)) }
                }
            }
            path in listOf("/api/v1/searchUsers", "/api/v1/searchAllSections", "/api/v1/searchGroupChannel", "/api/v1/searchMessages") -> {
                // results as ChatSnapshot: users, groups and channels as chats {id, thread, name, username, type, photo}
                val q = (query("search") ?: "").lowercase()
                val users = JsonArray().apply {
                    accounts.values.filter { a -> a !== me && nameHolds(a.user, q) }.forEach { a ->
                        add(JsonObject().apply {
                            addProperty("id", a.id.toString()); addProperty("type", "user")
                            // the pair's one-to-one thread: the one they have, else the id the app gives a new one
                            addProperty("thread", threads.values.firstOrNull { it.type == "single" && it.members.keys == setOf(me.id, a.id) }?.thread
                                ?: Hashids("examplechat").encode(minOf(me.id, a.id), maxOf(me.id, a.id)))
                            addProperty("name", "${a.user.get("first_name")?.asString ?: ""} ${a.user.get("last_name")?.asString ?: ""}".trim())
                            addProperty("username", a.user.get("username")?.asString ?: "")
                            addProperty("photo", a.user.get("photo")?.asString ?: "")
                        })
                    }
                }
                val chats = { type: String -> JsonArray().apply {
                    threads.values.filter { it.type == type && (me.id in it.members || (it.info.get("username")?.asString ?: "").isNotEmpty()) }
                        .filter { it.info.get("target_name")?.asString?.lowercase()?.contains(q) == true }
                        .forEach { t -> add(JsonObject().apply {
                            addProperty("id", t.thread.filter { it.isDigit() }); addProperty("thread", t.thread); addProperty("type", type)
                            addProperty("name", t.info.get("target_name").asString)
                            addProperty("username", t.info.get("username")?.asString ?: "")
                            addProperty("photo", t.info.get("target_photo")?.asString ?: "")
                            addProperty("payment", t.info.get("payment")?.asString ?: "free")
                        }) }
                } }
                val messages = JsonArray().apply {
                    threads.values.filter { me.id in it.members }.flatMap { it.messages }
                        .filter { it.get("content")?.asString?.lowercase()?.contains(q) == true }
                        .forEach { m -> add(m.deepCopy().apply { accounts[m.get("sender_id").asLong]?.let { add("sender", it.user) } }) }
                }
                return when (path) {
                    "/api/v1/searchUsers" -> data(users)
                    "/api/v1/searchGroupChannel" -> data(chats("group").apply { addAll(chats("channel")) })
                    "/api/v1/searchMessages" -> data(messages)
                    else -> data(JsonObject().apply {
                        add("users", users); add("groups", chats("group")); add("channels", chats("channel")); add("messages", messages)
                    })
                }
            }
        }
        return null
    }
}
