/*
 * Holds a video attachment for Gson JSON and Android Parcel: remote and thumbnail URLs, a local
 * path, byte size, a dimension string and a duration. Size, dimension and duration default to 0,
 * an empty string and 0, so callers can build one from just the three URL and path strings.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class VideoAttachment(
        @SerializedName("remote_url")
        var remoteUrl: String,
        @SerializedName("remote_thumb_url")
        var remoteThumbUrl: String,
        @SerializedName("local_path")
        var localPath: String,
        @SerializedName("size")
        var size: Long = 0,
        @SerializedName("dimension")
        val dimension: String = "",
        @SerializedName("duration")
        var duration: Long = 0
) : Meta(2), Parcelable {

    /**
     * Mirrors writeToParcel: three strings, a long, a string, then a long. The !! on each string
     * throws if the Parcel held null.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readLong(),
            source.readString()!!,
            source.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(remoteUrl)
        dest.writeString(remoteThumbUrl)
        dest.writeString(localPath)
        dest.writeLong(size)
        dest.writeString(dimension)
        // Unlike AudioAttachment, duration here is a Long written with writeLong, so the reader
        // must use readLong.
        dest.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoAttachment> = object : Parcelable.Creator<VideoAttachment> {
            override fun createFromParcel(source: Parcel): VideoAttachment {
                return VideoAttachment(source)
            }

            override fun newArray(size: Int): Array<VideoAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
