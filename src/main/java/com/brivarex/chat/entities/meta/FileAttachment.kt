/*
 * Describes a generic file attachment with its remote URL, local path, byte size and file name,
 * for Gson JSON and Android Parcel transport. writeToParcel and the Parcel constructor must keep
 * the same field order: remote URL, local path, size, file name.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class FileAttachment(
        @SerializedName("remote_url")
        var remoteUrl: String,
        @SerializedName("local_path")
        var localPath: String,
        @SerializedName("size")
        var size: Long,
        @SerializedName("file_name")
        val fileName: String
) : Meta(4), Parcelable {

    /**
     * Every string must be non-null; a null read from the Parcel raises NullPointerException at
     * !!.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readLong(),
            source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(remoteUrl)
        dest.writeString(localPath)
        dest.writeLong(size)
        dest.writeString(fileName)
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileAttachment> = object : Parcelable.Creator<FileAttachment> {
            override fun createFromParcel(source: Parcel): FileAttachment {
                return FileAttachment(source)
            }

            override fun newArray(size: Int): Array<FileAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
