/*
 * Describes a video story with its artist, user, origin and audio sub-objects plus file, cover and
 * metadata fields, read by Gson from the named JSON keys and sent between Android components as a
 * Parcelable. Every parameter has a default, so a JSON object missing a key leaves that field at
 * its empty-string, zero or false default. The secondary constructor and writeToParcel must stay
 * in lockstep, since a Parcel holds values only by position.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class VideoStoryEntity(
        @SerializedName("artist")
        private val artist: ArtistEntity = ArtistEntity(),
        @SerializedName("user")
        val user: User2 = User2(),
        @SerializedName("origin")
        val origin: ArtistEntity = ArtistEntity(),
        @SerializedName("audio")
        val audio: AudioEntity = AudioEntity(),
        @SerializedName("file_path")
        val filePath: String = "",
        @SerializedName("created_at")
        private val createdAt: String = "",
        @SerializedName("audio_track_id")
        private val audioTrackId: Int = 0,
        @SerializedName("video_track_id")
        private val videoTrackId: Int = 0,
        @SerializedName("type")
        private val type: String = "",
        @SerializedName("artist_id")
        private val artistId: Int = 0,
        @SerializedName("deleted_at")
        private val deletedAt: String = "",
        @SerializedName("cover")
        val cover: String = "",
        @SerializedName("duration")
        private val duration: Int = 0,
        @SerializedName("updated_at")
        private val updatedAt: String = "",
        @SerializedName("size")
        private val size: Int = 0,
        @SerializedName("user_id")
        private val userId: Int = 0,
        @SerializedName("name")
        val name: String = "",
        @SerializedName("desc")
        val desc: String = "",
        @SerializedName("width")
        private val width: Int = 0,
        @SerializedName("id")
        val id: Int = 0,
        @SerializedName("height")
        private val height: Int = 0,
        @SerializedName("like")
        var like: Int = 0,
        @SerializedName("is_like")
        var isLike: Boolean = false,
        @SerializedName("video_name")
        private val videoName: Int = 0,
        @SerializedName("video_by_user")
        val videoByUser: Int = 0,
        @Transient
        var isShowMenu: Boolean = true,
        @SerializedName("link")
        val link: String? = ""

) : Parcelable {
    // Reads the 27 values back in write order: the four nested parcelables first, then strings and
    // ints, with each Boolean stored as an int, so 1 gives true and 0 or any other number gives
    // false. Non-null strings and parcelables use !!, so a parcel holding null in those places
    // throws; only link may come back null.
    constructor(source: Parcel) : this(
            source.readParcelable<ArtistEntity>(ArtistEntity::class.java.classLoader)!!, source.readParcelable<User2>(User2::class.java.classLoader)!!, source.readParcelable<ArtistEntity>(ArtistEntity::class.java.classLoader)!!, source.readParcelable<AudioEntity>(AudioEntity::class.java.classLoader)!!,
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readInt(),
            source.readString()!!,
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readString()!!,
            source.readInt(),
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            1 == source.readInt(),
            source.readInt(),
            source.readInt(),
            1 == source.readInt(),
            source.readString()
    )

    // Writes every constructor property, private ones included, in the order the Parcel
    // constructor reads them; adding a field means inserting it at the same position in both.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(artist, 0)
        writeParcelable(user, 0)
        writeParcelable(origin, 0)
        writeParcelable(audio, 0)
        writeString(filePath)
        writeString(createdAt)
        writeInt(audioTrackId)
        writeInt(videoTrackId)
        writeString(type)
        writeInt(artistId)
        writeString(deletedAt)
        writeString(cover)
        writeInt(duration)
        writeString(updatedAt)
        writeInt(size)
        writeInt(userId)
        writeString(name)
        writeString(desc)
        writeInt(width)
        writeInt(id)
        writeInt(height)
        writeInt(like)
        // Because like and isLike are var, changing them also changes this data class's equals and
        // hashCode; true is written as 1 and reads back as true.
        writeInt((if (isLike) 1 else 0))
        writeInt(videoName)
        writeInt(videoByUser)
        // isShowMenu is transient, so Gson neither reads nor writes it, yet it still travels
        // through the parcel; a Gson-built instance keeps the default true.
        writeInt((if (isShowMenu) 1 else 0))
        // link is the only nullable field; writeString accepts null, and the constructor reads it
        // without !!.
        writeString(link)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoStoryEntity> = object : Parcelable.Creator<VideoStoryEntity> {
            override fun createFromParcel(source: Parcel): VideoStoryEntity = VideoStoryEntity(source)
            override fun newArray(size: Int): Array<VideoStoryEntity?> = arrayOfNulls(size)
        }
    }
}
