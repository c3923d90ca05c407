/*
 * Holds a pinned message's id, thread, content, type, sender and server time. Gson maps these from
 * JSON, and the class passes them between Android components as a Parcelable. A value of -1 or an
 * empty string marks a value that the payload left out.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SimplePinMessage(
    @SerializedName("global_id") var globalId: String = "",
    @SerializedName("thread") var thread: String = "",
    @SerializedName("content") var content: String = "",
    @SerializedName("type") var type: Int = -1,
    @SerializedName("sender_id") var senderId: Long = -1,
    @SerializedName("time_server") var timeServer: Long = -1

) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SimplePinMessage> = object : Parcelable.Creator<SimplePinMessage> {
            override fun createFromParcel(source: Parcel): SimplePinMessage {
                return SimplePinMessage(source)
            }

            override fun newArray(size: Int): Array<SimplePinMessage?> {
                return arrayOfNulls(size)
            }
        }

    }
    /**
     * Reads three strings, an Int and two Longs in exactly the order writeToParcel writes them. A
     * null string throws at the !!.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readLong(),
        source.readLong()
    )

    override fun describeContents() = 0

    /**
     * Each write runs on dest inside the with block. Any change to this order needs the same
     * change in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(globalId)
        writeString(thread)
        writeString(content)
        writeInt(type)
        writeLong(senderId)
        writeLong(timeServer)
    }
}
