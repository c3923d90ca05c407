/*
 * Models one chat conversation (single, group or channel) as a mutable record that Gson maps from
 * JSON and Android can parcel. The companion factories build a conversation from a ChatChannel, a
 * Channel or a User2, and each stamps lastUpdate with the current time in seconds. The muted value
 * in settings is read through isEnabled and replaced by enable, disable and toggleEnabled.
 * writeToParcel and the Parcel constructor must agree on field order. equals, hashCode and
 * toString all cover every constructor property, including the @Transient UI flags.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Conversation(@SerializedName("thread") var thread: String = "",
                   @SerializedName("type") var type: String = "single",
                   @SerializedName("target_id") var targetId: Long? = null,
                   @SerializedName("owner_id") var ownerId: Long = -1L,
                   @SerializedName("target_name") var targetName: String = "",
                   @SerializedName("target_photo") var targetPhoto: String = "",
                   @SerializedName("last_update") var lastUpdate: Long = -1L,
                   @SerializedName("unread_count") var unreadCount: Int = -1,
                   @SerializedName("last_message_global_id") var lastMessageGlobalId: String? = null,
                   @Transient var isTyping: Boolean = false,
                   @SerializedName("last_msg") var lastMsg: Message? = null,
                   @SerializedName("target") var target: User2? = null,
                   @SerializedName("access_level") var accessLevel: String = "member",
                   @SerializedName("group") var group: ChatChannel? = null,
                   @SerializedName("channel") var channel: Channel? = null,
                   @Transient var isSelected: Boolean = false,
                   @SerializedName("settings") var settings: ConversationSettings? = null,
                   @SerializedName("is_favorite") var isFavorite: Boolean = false,
                   @SerializedName("username") var username: String = "",
                   @SerializedName("description") var description: String = "",
                   @SerializedName("simple_pin_msg") var simplePinMsg: SimplePinMessage? = null,
                   @SerializedName("pin_msg") var pinMsg: Message? = null,
                   @Transient var isShowTransientHistory: Boolean = false,
                   @Transient var globalIdTransientHistory: String = "",
                   @Transient var draftMessage: String = "",
                   @SerializedName("is_public") var isPublic: Boolean = true,
                   @Transient var isChange: Boolean = false
) : Parcelable {

    // Declared outside the constructor, so it is not parcelled and takes no part in equals,
    // hashCode or toString; an unparcelled or freshly built conversation starts with false.
    var isLocal: Boolean = false

    // True only when settings exists and its muted value equals "1"; a null settings reads as
    // false.
    val isEnabled: Boolean
        get() = settings?.muted == "1"

    val isSingle: Boolean
        get() = type == "single"
    // Gives -1 when targetId is null, which is the case for conversations made by fromGroup and
    // fromChannel.
    val targetIdOrDefault: Long
        get() = targetId ?: -1L

    // Each branch replaces settings with a new object rather than editing it. A conversation whose
    // settings is null counts as not enabled, so the first toggle calls enable.
    fun toggleEnabled() {
        if (this.isEnabled) {
            this.disable()
        } else {
            this.enable()
        }
    }

    fun enable() {
        this.settings = ConversationSettings("1")
    }

    fun disable() {
        this.settings = ConversationSettings("0")
    }

    // Transient fields are not parcelled and keep their defaults
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readLong(),
        source.readString()!!,
        source.readString()!!,
        source.readLong(),
        source.readInt(),
        source.readString(),
        1 == source.readInt(),
        source.readParcelable<Message>(Message::class.java.classLoader),
        source.readParcelable<User2>(User2::class.java.classLoader),
        source.readString()!!,
        source.readParcelable<ChatChannel>(ChatChannel::class.java.classLoader),
        source.readParcelable<Channel>(Channel::class.java.classLoader),
        1 == source.readInt(),
        source.readParcelable<ConversationSettings>(ConversationSettings::class.java.classLoader),
        1 == source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readParcelable<SimplePinMessage>(SimplePinMessage::class.java.classLoader),
        source.readParcelable<Message>(Message::class.java.classLoader)
    )

    override fun describeContents() = 0

    // This order is the contract with the Parcel constructor: 22 values are written. The remaining
    // constructor parameters (isShowTransientHistory, globalIdTransientHistory, draftMessage,
    // isPublic, isChange) take their defaults on the reading side, so isPublic comes back as true
    // whatever it was.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(thread)
        writeString(type)
        // writeValue records a type tag with the value, so a null targetId survives the round trip
        // and readValue returns either null or a Long.
        writeValue(targetId)
        writeLong(ownerId)
        writeString(targetName)
        writeString(targetPhoto)
        writeLong(lastUpdate)
        writeInt(unreadCount)
        // Nullable, so the constructor reads it with readString() and no !!.
        writeString(lastMessageGlobalId)
        // isTyping and isSelected are @Transient, which Gson skips by default, yet both are still
        // written here as 1 or 0.
        writeInt((if (isTyping) 1 else 0))
        // writeParcelable accepts null and the matching readParcelable returns null, which is how
        // each optional nested object is carried.
        writeParcelable(lastMsg, 0)
        writeParcelable(target, 0)
        writeString(accessLevel)
        writeParcelable(group, 0)
        writeParcelable(channel, 0)
        writeInt((if (isSelected) 1 else 0))
        writeParcelable(settings, 0)
        writeInt((if (isFavorite) 1 else 0))
        writeString(username)
        writeString(description)
        writeParcelable(simplePinMsg, 0)
        writeParcelable(pinMsg, 0)
    }

    // Compares every constructor property, including isTyping, isSelected and the draft and
    // transient-history fields, so a selected copy and an unselected copy of the same conversation
    // are not equal; isLocal is ignored. Nested objects compare through their own equals.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return when (other) {
            is Conversation -> thread == other.thread &&
                    type == other.type &&
                    targetId == other.targetId &&
                    ownerId == other.ownerId &&
                    targetName == other.targetName &&
                    targetPhoto == other.targetPhoto &&
                    lastUpdate == other.lastUpdate &&
                    unreadCount == other.unreadCount &&
                    lastMessageGlobalId == other.lastMessageGlobalId &&
                    isTyping == other.isTyping &&
                    lastMsg == other.lastMsg &&
                    target == other.target &&
                    accessLevel == other.accessLevel &&
                    group == other.group &&
                    channel == other.channel &&
                    isSelected == other.isSelected &&
                    settings == other.settings &&
                    isFavorite == other.isFavorite &&
                    username == other.username &&
                    description == other.description &&
                    simplePinMsg == other.simplePinMsg &&
                    pinMsg == other.pinMsg &&
                    isShowTransientHistory == other.isShowTransientHistory &&
                    globalIdTransientHistory == other.globalIdTransientHistory &&
                    draftMessage == other.draftMessage &&
                    isPublic == other.isPublic &&
                    isChange == other.isChange
            else -> false
        }
    }

    // Folds the same properties as equals, in the same order, with a multiplier of 31, so equal
    // conversations hash alike. A null nested object or targetId adds 0 and a boolean adds 1 or 0;
    // for example, with running value r, a true isTyping gives 31*r+1.
    override fun hashCode(): Int {
        var result = thread.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (targetId?.hashCode() ?: 0)
        result = 31 * result + ownerId.hashCode()
        result = 31 * result + targetName.hashCode()
        result = 31 * result + targetPhoto.hashCode()
        result = 31 * result + lastUpdate.hashCode()
        // unreadCount is already an Int, so it is added directly; the default -1 contributes -1.
        result = 31 * result + unreadCount
        result = 31 * result + (lastMessageGlobalId?.hashCode() ?: 0)
        result = 31 * result + if (isTyping) 1 else 0
        result = 31 * result + (lastMsg?.hashCode() ?: 0)
        result = 31 * result + (target?.hashCode() ?: 0)
        result = 31 * result + accessLevel.hashCode()
        result = 31 * result + (group?.hashCode() ?: 0)
        result = 31 * result + (channel?.hashCode() ?: 0)
        result = 31 * result + if (isSelected) 1 else 0
        result = 31 * result + (settings?.hashCode() ?: 0)
        result = 31 * result + if (isFavorite) 1 else 0
        result = 31 * result + username.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (simplePinMsg?.hashCode() ?: 0)
        result = 31 * result + (pinMsg?.hashCode() ?: 0)
        result = 31 * result + if (isShowTransientHistory) 1 else 0
        result = 31 * result + globalIdTransientHistory.hashCode()
        result = 31 * result + draftMessage.hashCode()
        result = 31 * result + if (isPublic) 1 else 0
        result = 31 * result + if (isChange) 1 else 0
        return result
    }

    // Some labels differ from the property names (unReadCount, user, selected,
    // showTransientHistory), which matters when searching logs.
    override fun toString(): String {
        return "Conversation(" +
                "thread=$thread, " +
                "type=$type, " +
                "targetId=$targetId, " +
                "ownerId=$ownerId, " +
                "targetName=$targetName, " +
                "targetPhoto=$targetPhoto, " +
                "lastUpdate=$lastUpdate, " +
                "unReadCount=$unreadCount, " +
                "lastMessageGlobalId=$lastMessageGlobalId, " +
                "isTyping=$isTyping, " +
                "lastMsg=$lastMsg, " +
                "user=$target, " +
                "accessLevel=$accessLevel, " +
                "group=$group, " +
                "channel=$channel, " +
                "selected=$isSelected, " +
                "settings=$settings, " +
                "isFavorite=$isFavorite, " +
                "username=$username, " +
                "description=$description, " +
                "simplePinMsg=$simplePinMsg, " +
                "pinMsg=$pinMsg, " +
                "showTransientHistory=$isShowTransientHistory, " +
                "globalIdTransientHistory=$globalIdTransientHistory, " +
                "draftMessage=$draftMessage, " +
                "isPublic=$isPublic, " +
                "isChange=$isChange" +
                ")"
    }

    companion object {

        /**
         * Builds a group conversation with no targetId, taking the thread and name from the group
         * and using an empty photo when the group has no media. lastUpdate is in whole seconds, so
         * 12_345 ms since the epoch becomes 12.
         */
        fun fromGroup(group: ChatChannel, ownerId: Long, accessLevel: String): Conversation {
            return Conversation(
                thread = group.thread,
                type = "group",
                ownerId = ownerId,
                targetName = group.name,
                targetPhoto = group.media?.path ?: "",
                lastUpdate = System.currentTimeMillis() / 1000,
                accessLevel = accessLevel,
                group = group
            )
        }

        /**
         * Same shape as fromGroup but built from a Channel, and accessLevel defaults to "member"
         * so callers may omit it.
         */
        fun fromChannel(channel: Channel, ownerId: Long, accessLevel: String = "member"): Conversation {
            return Conversation(
                thread = channel.thread,
                type = "channel",
                ownerId = ownerId,
                targetName = channel.name,
                targetPhoto = channel.media?.path ?: "",
                lastUpdate = System.currentTimeMillis() / 1000,
                accessLevel = accessLevel,
                channel = channel
            )
        }

        /**
         * Only this factory sets targetId, so only these conversations carry a real target. The
         * thread comes from Message.buildConversationId over the owner and target ids.
         */
        fun fromTarget(target: User2, ownerId: Long): Conversation {
            // lastUpdate is truncated to seconds as in the other factories, and accessLevel keeps
            // its "member" default.
            return Conversation(
                thread = Message.buildConversationId(ownerId, target.userId),
                type = "single",
                targetId = target.userId,
                ownerId = ownerId,
                targetName = target.fullName,
                targetPhoto = target.photo,
                lastUpdate = System.currentTimeMillis() / 1000,
                target = target
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Conversation> = object : Parcelable.Creator<Conversation> {
            override fun createFromParcel(source: Parcel): Conversation = Conversation(source)
            override fun newArray(size: Int): Array<Conversation?> = arrayOfNulls(size)
        }
    }
}
