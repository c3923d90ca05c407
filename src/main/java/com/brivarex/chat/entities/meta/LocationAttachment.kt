/*
 * Stores a shared location for Gson and Android Parcel: latitude and longitude strings, plus a
 * local path, remote URL, size and dimension. Every constructor parameter has a default, so a
 * no-argument instance has empty strings and size 0.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class LocationAttachment(
        @SerializedName("lat")
        val lat: String? = "",
        @SerializedName("lng")
        val lng: String? = "",
        @SerializedName("local_path")
        val localPath: String? = "",
        @SerializedName("remote_url")
        var remoteUrl: String? = "",
        @SerializedName("size")
        var size: Long = 0,
        @SerializedName("dimension")
        val dimension: String = ""
) : Meta(8), Parcelable {
    /**
     * The first four strings are nullable and pass through as read. Dimension is forced non-null
     * with !!, so a null dimension in the Parcel throws.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readLong(),
            source.readString()!!
    )

    /**
     * This write order fixes the read order in the Parcel constructor: lat, lng, local path,
     * remote URL, size, dimension.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(lat)
        dest.writeString(lng)
        dest.writeString(localPath)
        dest.writeString(remoteUrl)
        dest.writeLong(size)
        dest.writeString(dimension)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationAttachment> = object : Parcelable.Creator<LocationAttachment> {
            override fun createFromParcel(source: Parcel): LocationAttachment {
                return LocationAttachment(source)
            }

            override fun newArray(size: Int): Array<LocationAttachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
