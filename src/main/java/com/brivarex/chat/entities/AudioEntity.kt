/*
 * Holds an audio track record that Gson fills from the JSON keys in each @SerializedName and that
 * Android components pass around as a Parcelable. The Parcel constructor reads the thirteen
 * serialized fields plus the isPlaying flag in the exact order writeToParcel writes them. Because
 * strings and ints are interleaved, any field that is added, removed or reordered must be changed
 * in both places in step.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AudioEntity(
    @SerializedName("cover") private val cover: String = "",
    @SerializedName("duration") private val duration: Int = 0,
    @SerializedName("file_path") val filePath: String = "",
    @SerializedName("start_time") private val startTime: Int = 0,
    @SerializedName("updated_at") private val updatedAt: String = "",
    @SerializedName("lyric") private val lyric: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("end_time") private val endTime: Int = 0,
    @SerializedName("created_at") private val createdAt: String = "",
    @SerializedName("id") val id: Int = 0,
    @SerializedName("artist_id") val artistId: Int = 0,
    @SerializedName("artist_name") private val artistName: String = "",
    @SerializedName("deleted_at") private val deletedAt: String = "",
    @Transient private var isPlaying: Boolean = false
) : Parcelable {

    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readInt(),
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        1 == source.readInt()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(cover)
        writeInt(duration)
        writeString(filePath)
        writeInt(startTime)
        writeString(updatedAt)
        writeString(lyric)
        writeString(name)
        writeInt(endTime)
        writeString(createdAt)
        writeInt(id)
        writeInt(artistId)
        writeString(artistName)
        writeString(deletedAt)
        // The flag goes out as 1 or 0 through writeInt to match the final readInt comparison in
        // the Parcel constructor.
        writeInt((if (isPlaying) 1 else 0))
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioEntity> =
            object : Parcelable.Creator<AudioEntity> {
                override fun createFromParcel(source: Parcel): AudioEntity = AudioEntity(source)
                override fun newArray(size: Int): Array<AudioEntity?> = arrayOfNulls(size)
            }
    }
}
