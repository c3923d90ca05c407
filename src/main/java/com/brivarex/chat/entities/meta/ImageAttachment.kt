/*
 * Carries an image attachment for Gson JSON and Android Parcel transport: full-size and thumbnail
 * remote URLs, a local path, a byte size and a dimension string. The Parcel constructor consumes
 * values in the order writeToParcel emits them. CREATOR rebuilds instances through that
 * constructor.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ImageAttachment(
        @SerializedName("remote_url")
        var remoteUrl: String,
        @SerializedName("remote_thumb_url")
        var remoteThumbUrl: String,
        @SerializedName("local_path")
        var localPath: String,
        @SerializedName("size")
        var size: Long,
        @SerializedName("dimension")
        val dimension: String
) : Meta(1), Parcelable {
    /**
     * Three strings come before the long, and moving any of these reads out of the write order
     * would shift every later field.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readLong(),
            source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(remoteUrl)
        dest.writeString(remoteThumbUrl)
        dest.writeString(localPath)
        dest.writeLong(size)
        dest.writeString(dimension)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ImageAttachment> = object : Parcelable.Creator<ImageAttachment> {
            override fun createFromParcel(source: Parcel): ImageAttachment {
                return ImageAttachment(source)
            }

            // Gives a null-filled array of the requested size for the Parcel framework to fill.
            override fun newArray(size: Int): Array<ImageAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
