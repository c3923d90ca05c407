/*
 * Describes an audio item with remote, thumbnail and local locations, titles, size and duration,
 * tagged with type code 3 so MetaDeserializer rebuilds it as this class. It goes through a Parcel
 * field by field, except for the thumbnail bitmap.
 */
package com.brivarex.chat.entities.meta

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class AudioMeta(
    @SerializedName("remote_url")
    var remoteUrl: String,
    @SerializedName("remote_thumb_url")
    private val remoteThumbUrl: String,
    @SerializedName("local_path")
    var localPath: String,
    @SerializedName("media_title")
    val mediaTitle: String? = "",
    @SerializedName("media_sub_title")
    val mediaSubTitle: String? = "",
    @SerializedName("size")
    var size: Long = 0L,
    @SerializedName("duration")
    var duration: Int = 0,
    @Transient
    val thumbnail: Bitmap? = null
) : Meta(3), Parcelable {
    /**
     * Reads in the same order writeToParcel writes; the three paths must be non-null, and
     * thumbnail is always null after unparcelling.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString(),
        source.readString(),
        source.readLong(),
        source.readInt(),
        null
    )

    override fun describeContents() = 0

    /**
     * Writes only these seven fields and not Meta's type, which the constructor restores through
     * Meta(3).
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(remoteUrl)
        dest.writeString(remoteThumbUrl)
        dest.writeString(localPath)
        dest.writeString(mediaTitle)
        dest.writeString(mediaSubTitle)
        dest.writeLong(size)
        dest.writeInt(duration)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioMeta> = object : Parcelable.Creator<AudioMeta> {
            override fun createFromParcel(source: Parcel): AudioMeta = AudioMeta(source)
            override fun newArray(size: Int): Array<AudioMeta?> = arrayOfNulls(size)
        }
    }
}
