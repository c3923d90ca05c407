/*
 * Holds a channel record that Gson fills from the JSON keys in @SerializedName and that Android
 * can pass between components as a Parcelable. writeToParcel and the Parcel constructor are a
 * pair: fields go out and come back in one fixed order, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Channel(@SerializedName("id") val id: Int,
              @SerializedName("thread") val thread: String = "",
              @SerializedName("name") val name: String = "",
              @SerializedName("type") val type: String = "free",
              @SerializedName("is_public") val isPublic: Boolean = true,
              @SerializedName("username") var username: String = "",
              @SerializedName("description") var description: String = "",
              @SerializedName("access_level") val accessLevel: String = "member",
              @SerializedName("media") val media:
              Media? = null) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly, since a shift would put strings into the
     * wrong fields. Each !! holds because writeToParcel only writes the non-null String
     * properties.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        1 == source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readParcelable<Media>(Media::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(thread)
        writeString(name)
        writeString(type)
        // isPublic travels as 1 or 0, and the constructor maps only 1 back to true.
        writeInt((if (isPublic) 1 else 0))
        writeString(username)
        writeString(description)
        writeString(accessLevel)
        writeParcelable(media, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Channel> = object : Parcelable.Creator<Channel> {
            override fun createFromParcel(source: Parcel): Channel = Channel(source)
            override fun newArray(size: Int): Array<Channel?> = arrayOfNulls(size)
        }
    }
}
