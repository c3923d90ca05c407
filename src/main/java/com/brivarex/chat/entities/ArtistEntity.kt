/*
 * Holds an artist record that Gson fills from the JSON keys named in each @SerializedName, with
 * every field falling back to an empty string or zero when its key is absent, and lets that record
 * move between Android components as a Parcelable. writeToParcel writes the fourteen fields in
 * declaration order, the Parcel constructor reads them back in that same order, and CREATOR builds
 * instances through that constructor, so all three must change together.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ArtistEntity(
    @SerializedName("cover") val cover: String = "",
    @SerializedName("updated_at") private val updatedAt: String = "",
    @SerializedName("name") private val name: String = "",
    @SerializedName("photo") private val photo: String = "",
    @SerializedName("bio") private val bio: String = "",
    @SerializedName("created_at") private val createdAt: String = "",
    @SerializedName("id") private val id: Int = 0,
    @SerializedName("deleted_at") private val deletedAt: String = "",
    @SerializedName("desc") val desc: String = "",
    @SerializedName("user_id") private val userId: String = "",
    @SerializedName("video_name") val videoName: String = "",
    @SerializedName("first_name") private val firstName: String = "",
    @SerializedName("last_name") private val lastName: String = "",
    @SerializedName("username") private val userName: String = ""
) : Parcelable {

    /**
     * Joins first and last name with one space, so empty parts still leave the space: "Ana" and ""
     * give "Ana ", and two empty names give " ".
     */
    val fullName: String
        get() = this.firstName + " " + this.lastName


    /**
     * Reads values in exactly the order writeToParcel writes them; id is the only Int and comes
     * seventh, so reordering either side shifts every later field.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(cover)
        writeString(updatedAt)
        writeString(name)
        writeString(photo)
        writeString(bio)
        writeString(createdAt)
        writeInt(id)
        writeString(deletedAt)
        writeString(desc)
        writeString(userId)
        writeString(videoName)
        writeString(firstName)
        writeString(lastName)
        writeString(userName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ArtistEntity> =
            object : Parcelable.Creator<ArtistEntity> {
                override fun createFromParcel(source: Parcel): ArtistEntity = ArtistEntity(source)
                override fun newArray(size: Int): Array<ArtistEntity?> = arrayOfNulls(size)
            }
    }
}
