/*
 * Models one chat message as Gson reads and writes it and as Android passes it between components
 * through Parcel. Most fields map to JSON keys, while extras, attachment and isSelected are
 * transient, though isSelected still travels in the parcel. The status integer packs a delivery
 * state, a pinned flag and a send state into separate bit ranges, and each mark or set method
 * rewrites one range and keeps the others. The type code decides how meta is cast for both the
 * preview text and the local media path, so meta must match type. Identity rests on globalId
 * alone.
 */
package com.brivarex.chat.entities

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.collection.ArrayMap
import com.brivarex.chat.R
import com.brivarex.chat.entities.meta.AudioMeta
import com.brivarex.chat.entities.meta.ChatActionMeta
import com.brivarex.chat.entities.meta.FileMeta
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.entities.meta.LocationMeta
import com.brivarex.chat.entities.meta.Meta
import com.brivarex.chat.entities.meta.VideoMeta
import com.brivarex.chat.entities.meta.VoiceMeta
import com.google.gson.annotations.SerializedName
import org.hashids.Hashids

class Message(

    @SerializedName("global_id")
    var globalId: String = "",

    @SerializedName("content")
    var content: String = "",

    @SerializedName("type")
    var type: Int = -1,

    @SerializedName("thread")
    var thread: String = "",

    @SerializedName("meta")
    var meta: Meta? = null,

    @SerializedName("reference_type")
    var referenceType: String = "none",

    @SerializedName("reference_id")
    var referenceId: String = "",

    @SerializedName("target_type")
    var targetType: String = "single",

    @SerializedName("target_id")
    var targetId: Long = -1,

    @SerializedName("sender_id")
    var senderId: Long = -1,

    @SerializedName("direction")
    var direction: Int = -1,

    @SerializedName("status")
    var status: Int = 0,

    @SerializedName("time_created")
    var timeCreated: Long = -1,

    @SerializedName("time_received")
    var timeReceived: Long = -1,

    @SerializedName("time_server")
    var timeServer: Long = -1,

    @SerializedName("sender")
    var sender: Sender? = null,

    @Transient
    var isSelected: Boolean = false,

    @SerializedName("conversation_name")
    var conversationName: String? = null,

    @SerializedName("conversation_photo")
    var conversationPhoto: String? = null,

    @SerializedName("source")
    var source: Source? = null,

    @SerializedName("is_edited")
    var isEdited: Boolean = false,

    @SerializedName("objects")
    var objects: List<MessageObject>? = null,

    @SerializedName("is_premium")
    var isPremium : Boolean = false

) : Parcelable {



    companion object {
        /**
         * Joins the sender id and the current epoch milliseconds as decimals with no separator;
         * sender 42 at millis 123456 gives "42123456".
         */
        fun generateId(sender: Long): String {
            return String.format("%d%d", sender, System.currentTimeMillis())
        }

        /**
         * Puts the smaller id first before encoding, so (5, 9) and (9, 5) give the same Hashids
         * string and both users of a one-to-one chat share one conversation id.
         */
        fun buildConversationId(id1: Long, id2: Long): String {
            return if (id1 > id2) {
                Hashids("examplechat").encode(id2, id1)
            } else {
                Hashids("examplechat").encode(id1, id2)
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Message> {
            override fun createFromParcel(source: Parcel): Message {
                return Message(source)
            }

            override fun newArray(size: Int): Array<Message?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Per-instance values only: @Transient keeps this out of Gson and writeToParcel never writes
    // it, so it is lost on serialization or parceling, and the attachment below is lost the same
    // way.
    @Transient
    private val extras: MutableMap<String, Any> = ArrayMap()

    @Transient private var attachment: User? = null

    fun setAttachment(user: User?){
        this.attachment = user
    }

    fun getAttachment(): User?{
        return attachment
    }

    fun putExtra(key: String, value: Any) {
        extras[key] = value
    }

    // The cast to T is unchecked, so asking for the wrong type fails with ClassCastException where
    // the caller uses the value, not here; a missing key gives null.
    fun <T> getExtra(key: String): T? {
        return if (extras.containsKey(key)) extras[key] as T else null
    }

    fun getDisplayText(context: Context): String {
        return when (type) {
            1 -> context.getString(R.string.photo)
            2 -> context.getString(R.string.video)
            3 -> context.getString(R.string.audio)
            4 -> context.getString(R.string.file)
            5 -> context.getString(R.string.sticker)
            6 -> context.getString(R.string.voice)
            7 -> context.getString(R.string.contact)
            8 -> context.getString(R.string.location)
            9 -> {
                // Type 9 requires meta to be a ChatActionMeta, so a null or differently typed meta
                // throws here; an action not listed below yields an empty string.
                val meta = meta as ChatActionMeta
                when (meta.action) {
                    "joined" -> context.getString(R.string.message_preview_action_joined,meta.name1)
                    "kicked" -> context.getString(R.string.message_preview_action_kicked,meta.name1,meta.name2)
                    "register" -> context.getString(R.string.message_preview_action_registered,meta.name1)
                    "left" -> context.getString(R.string.message_preview_action_left,meta.name1)
                    "added" -> context.getString(R.string.message_preview_action_added,meta.name1,meta.name2)
                    else -> ""
                }

            }
            else -> content
        }
    }


    // Status bits: 0-2 delivery state, 3 pinned flag, 4-7 send state.

    // Property forms of getDeliveryState() and getPriorityLevel(), as the view holders read them.
    val deliveryState: Int
        // @JvmName gives these getters their own JVM names, because the default getter names would
        // clash with the getDeliveryState and getPriorityLevel functions.
        @JvmName("deliveryStateValue") get() = getDeliveryState()

    val priorityLevel: Int
        @JvmName("priorityLevelValue") get() = getPriorityLevel()

    // status == (status or 4) holds exactly when bit 2 is set. Read (4) wins over delivered (2):
    // 0x16 has both bits and returns 4, while 0x10 has neither and returns 0.
    fun getDeliveryState(): Int {
        return if (status == (status or 4)) 4
        else if (status == (status or 2)) 2
        else 0
    }

    // The mark methods keep bits 0-3 and replace the send state with one bit; markSeen on 0x1C
    // gives (0x1C and 0xF) or 0x20 = 0x2C, so the read and pinned bits survive.
    fun markSeen() {
        status = (status and 0xF).toInt() or 0x20
    }

    fun markSent() {
        status = (status and 0xF).toInt() or 0x10
    }

    fun markFailed() {
        status = (status and 0xF).toInt() or 0x40
    }

    fun markPending() {
        status = (status and 0xF).toInt() or 0x80
    }

    // These keep bits 3-7 and write the new delivery value into bits 0-2; setDeliveryStateRead on
    // 0x12 gives 0x10 or 4 = 0x14.
    fun resetDeliveryState() {
        status = (status and 0xF8).toInt() or 0
    }

    fun setDeliveryStateDelivered() {
        status = (status and 0xF8).toInt() or 2
    }

    fun setDeliveryStateRead() {
        status = (status and 0xF8).toInt() or 4
    }

    // Checks 0x40, then 0x20, then 0x10 in that order; when none is set the answer is 0x80, so a
    // status of 0 also reports 0x80.
    fun getPriorityLevel(): Int {
        return if (status == (status or 0x40)) 0x40
        else if (status == (status or 0x20)) 0x20
        else if (status == (status or 0x10)) 0x10
        else 0x80
    }

    // 0x8 is bit 3, between the delivery and send ranges; clearing with 0xF7 also drops any bits
    // above bit 7.
    fun setPinned(value: Boolean) {
        if (value) {
            status = status or 0x8
        } else {
            status = status and 0xF7
        }
    }

    /** The sender as a User row, from what the message carries of them (null if it carries none). */
    fun senderAsUser(): User2? =
        sender?.let { User2(senderId, firstName = it.firstName, lastName = it.lastName, photo = it.photo, username = it.username) }

    // Each media type casts meta to its own class, so a null or mismatched meta throws; every
    // other type returns null.
    fun getMediaUrl() : String?{
        return when(type){
            3 -> (meta as AudioMeta).localPath
            8 -> (meta as LocationMeta).localPath
            1 -> (meta as ImageMeta).localPath
            2 -> (meta as VideoMeta).localPath
            6 -> (meta as VoiceMeta).localPath
            4 -> (meta as FileMeta).localPath
            else -> null
        }
    }

    // Images (1) and locations (8) have a media path above but are not treated as downloadable.
    fun isDownloadable() : Boolean{
        return type in arrayOf(3, 2, 6, 4)
    }

    // Every field except globalId is ignored, so two instances with the same global id but
    // different content or status compare equal.
    override fun equals(other: Any?): Boolean {
        return if (other is Message){
            other.globalId == this.globalId
        }
        else {
            false
        }
    }



    // Reads fields in exactly the order writeToParcel writes them, so changing one side without
    // the other shifts every later value. objects and isPremium are never parceled, so a copy
    // built here has null and false.
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readParcelable<Meta>(Meta::class.java.classLoader),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readLong(),
        source.readLong(),
        source.readInt(),
        source.readInt(),
        source.readLong(),
        source.readLong(),
        source.readLong(),
        source.readParcelable<Sender>(Sender::class.java.classLoader),
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        source.readParcelable<Source>(Source::class.java.classLoader),
        1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(globalId)
        writeString(content)
        writeInt(type)
        writeString(thread)
        writeParcelable(meta, 0)
        writeString(referenceType)
        writeString(referenceId)
        writeString(targetType)
        writeLong(targetId)
        writeLong(senderId)
        writeInt(direction)
        writeInt(status)
        writeLong(timeCreated)
        writeLong(timeReceived)
        writeLong(timeServer)
        writeParcelable(sender, 0)
        writeInt((if (isSelected) 1 else 0))
        writeString(conversationName)
        writeString(conversationPhoto)
        writeParcelable(source,0)
        writeInt((if (isEdited) 1 else 0))
    }

    override fun describeContents(): Int {
        return 0
    }

    // equals compares globalId alone, so the hash is taken from it alone too.
    override fun hashCode(): Int {
        return globalId.hashCode()
    }

    override fun toString(): String {
        return "Message(globalId=$globalId, content=$content, type=$type, thread=$thread, meta=$meta, " +
                "referenceType=$referenceType, referenceId=$referenceId, targetType=$targetType, targetId=$targetId, " +
                "senderId=$senderId, direction=$direction, status=$status, timeCreated=$timeCreated, " +
                "timeReceived=$timeReceived, timeServer=$timeServer, sender=$sender, isSelected=$isSelected, " +
                "conversationName=$conversationName, conversationPhoto=$conversationPhoto, source=$source, " +
                "isEdited=$isEdited, objects=$objects, isPremium=$isPremium)"
    }


}
