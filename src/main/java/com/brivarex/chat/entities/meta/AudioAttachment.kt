/*
 * Holds an audio attachment that Gson maps to and from JSON under the serialized names, and that
 * an Android Parcel can carry. The secondary constructor reads fields in exactly the order
 * writeToParcel writes them. CREATOR rebuilds instances through that constructor.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class AudioAttachment(
        @SerializedName("remote_url")
        var remoteUrl: String,
        @SerializedName("local_path")
        var localPath: String,
        @SerializedName("size")
        var size: Long = 0,
        @SerializedName("duration")
        var duration: Int = 0,
        @Transient
        @SerializedName("is_play")
        var isPlaying: Boolean = false
) : Meta(6), Parcelable {

    /**
     * Reads must mirror the writeToParcel order: two strings, a long, an int, then the play flag
     * stored as 1 or 0. A null string throws at the !! check.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readLong(),
            source.readInt(),
            1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(remoteUrl)
        dest.writeString(localPath)
        dest.writeLong(size)
        dest.writeInt(duration)
        // isPlaying is transient, so Gson leaves it out of JSON, but it still travels through the
        // Parcel here.
        dest.writeInt((if (isPlaying) 1 else 0))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioAttachment> = object : Parcelable.Creator<AudioAttachment> {
            override fun createFromParcel(source: Parcel): AudioAttachment {
                return AudioAttachment(source)
            }

            override fun newArray(size: Int): Array<AudioAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
