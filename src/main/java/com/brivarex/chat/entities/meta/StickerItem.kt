/*
 * Identifies a sticker by sticker and pack ids plus an icon string, with Gson field names and
 * Android Parcel support.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class StickerItem(
    @SerializedName("sticker_id")
    private val stickerId: Int, @SerializedName("pack_id")
    val packId: Int, @SerializedName("icon")
    val icon: String
) : Meta(5), Parcelable {

    /**
     * Reads stickerId, packId, then icon; a null icon throws at !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!
    ) {
    }

    /**
     * Meta's own writeToParcel output comes first, then stickerId, packId and icon in that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(stickerId)
        parcel.writeInt(packId)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object itself, named CREATOR, serves as the Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<StickerItem> {
        override fun createFromParcel(parcel: Parcel): StickerItem {
            return StickerItem(parcel)
        }

        override fun newArray(size: Int): Array<StickerItem?> {
            return arrayOfNulls(size)
        }
    }

}
