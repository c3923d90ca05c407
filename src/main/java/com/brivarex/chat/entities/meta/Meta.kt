/*
 * Base class for payloads, holding only an integer type code that each subclass shown fixes in its
 * constructor call, such as 3 for AudioMeta and 9 for ActionMeta.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class Meta(
    @SerializedName("type")
    private val type: Int
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Meta> = object : Parcelable.Creator<Meta> {
            // Rebuilds a plain Meta, so subclass data is not restored through this creator.
            override fun createFromParcel(source: Parcel): Meta = Meta(source)
            override fun newArray(size: Int): Array<Meta?> = arrayOfNulls(size)
        }
    }
}
