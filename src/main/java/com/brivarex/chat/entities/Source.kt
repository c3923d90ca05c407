/*
 * Parcelable origin of a forwarded message: a type code plus an optional nested Chat. Chat is not
 * Parcelable itself, so Source writes Chat's nine fields inline behind a 1 or 0 presence flag, and
 * the Parcel constructor reads them back in the same order.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Where a forwarded message comes from: type 0 a single chat, 1 a group, 2 a channel; data
 * describes the sender or the channel.
 */
class Source(
    @SerializedName("type") var type: Int = 0,
    @SerializedName("data") var data: Chat? = null
) : Parcelable {

    /**
     * Plain Gson-mapped fields, each of which may be null, with no parcel code of its own.
     */
    class Chat(
        @SerializedName("thread") var thread: String? = null,
        @SerializedName("username") var username: String? = null,
        @SerializedName("color") var color: String? = null,
        @SerializedName("global_id") var globalId: String? = null,
        @SerializedName("id") var id: Long? = null,
        @SerializedName("photo") var photo: String? = null,
        @SerializedName("image_alt") var imageAlt: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("phone") var phone: String? = null
    ) {
        // A user source is titled by its name, else by its username.
        val fullName: String
            get() = name ?: username ?: ""
    }

    /**
     * Reads type, then the flag, and reads the nine Chat fields only on 1; any field change must
     * be mirrored in writeToParcel or the later fields are misread.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        if (source.readInt() == 1) Chat(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readValue(Long::class.java.classLoader) as Long?,
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
        ) else null
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(type)
        val chat = data
        // The flag lets a null data survive the round trip: after 0, no Chat fields follow.
        writeInt(if (chat != null) 1 else 0)
        if (chat != null) {
            writeString(chat.thread)
            writeString(chat.username)
            writeString(chat.color)
            writeString(chat.globalId)
            // A nullable Long needs writeValue, which records null too, and is matched by
            // readValue on the reading side.
            writeValue(chat.id)
            writeString(chat.photo)
            writeString(chat.imageAlt)
            writeString(chat.name)
            writeString(chat.phone)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Source> = object : Parcelable.Creator<Source> {
            override fun createFromParcel(source: Parcel): Source = Source(source)
            override fun newArray(size: Int): Array<Source?> = arrayOfNulls(size)
        }
    }
}
