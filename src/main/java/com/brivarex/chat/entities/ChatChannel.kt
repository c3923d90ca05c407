/*
 * Holds one group's fields, filled by Gson from the server's JSON by their SerializedName keys,
 * and carried between screens as a Parcelable. writeToParcel writes the eight fields in
 * declaration order. The Parcel constructor reads them back in that order and falls back to the
 * defaults for null strings. CREATOR is the static field Android looks up to rebuild instances.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A group, as the server sends it inside a conversation or a CG event. Same shape as Channel.
 */
class ChatChannel(@SerializedName("id") val id: Int,
                  @SerializedName("thread") val thread: String = "",
                  @SerializedName("name") val name: String = "",
                  @SerializedName("is_public") val isPublic: Boolean = true,
                  @SerializedName("username") var username: String = "",
                  @SerializedName("description") var description: String = "",
                  @SerializedName("access_level") val accessLevel: String = "member",
                  @SerializedName("media") val media: Media? = null) : Parcelable {

    // Reads fields in exactly the order writeToParcel writes them.
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString() ?: "",
        source.readString() ?: "",
        1 == source.readInt(),
        source.readString() ?: "",
        source.readString() ?: "",
        source.readString() ?: "member",
        source.readParcelable<Media>(Media::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(thread)
        writeString(name)
        // The Boolean travels as an int, 1 for true; the reader treats only 1 as true.
        writeInt((if (isPublic) 1 else 0))
        writeString(username)
        writeString(description)
        writeString(accessLevel)
        // Null media is written as a null parcelable and read back as null.
        writeParcelable(media, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatChannel> = object : Parcelable.Creator<ChatChannel> {
            override fun createFromParcel(source: Parcel): ChatChannel = ChatChannel(source)
            // newArray supplies the typed array that Parcel fills when it reads ChatChannel
            // arrays.
            override fun newArray(size: Int): Array<ChatChannel?> = arrayOfNulls(size)
        }
    }
}
