/*
 * Parcelable pair of a path and an optional thumb, written as two strings in that order and read
 * back the same way.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The picture of a group or channel; path is its URL.
 */
class Media(
    @SerializedName("path") var path: String = "",
    @SerializedName("thumb") var thumb: String? = null
) : Parcelable {

    /**
     * Reads in writeToParcel's order; a null path becomes an empty string, while a null thumb
     * stays null.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(path)
        writeString(thumb)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Media> = object : Parcelable.Creator<Media> {
            override fun createFromParcel(source: Parcel): Media = Media(source)
            override fun newArray(size: Int): Array<Media?> = arrayOfNulls(size)
        }
    }
}
