/*
 * Carries a message sender's name, photo and username, which Gson parses from JSON, and passes
 * them between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same order of four strings.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Sender(
    @SerializedName("first_name") var firstName: String = "",
    @SerializedName("last_name") var lastName: String = "",
    @SerializedName("photo") var photo: String = "",
    @SerializedName("username") var username: String = ""
) : Parcelable {

    /**
     * A space is always inserted, so an empty lastName leaves a trailing space, for example "Ann
     * ".
     */
    val fullName: String get() = "${firstName} ${lastName}"

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Sender> = object : Parcelable.Creator<Sender> {
            override fun createFromParcel(source: Parcel): Sender {
                return Sender(source)
            }

            override fun newArray(size: Int): Array<Sender?> {
                return arrayOfNulls(size)
            }
        }

        fun fromUser(user: User2): Sender {
            return Sender(user.firstName, user.lastName, user.photo, user.username)
        }

    }

    /**
     * Fields must be read in the order writeToParcel writes them. A null string fails the !! with
     * a NullPointerException.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeString(photo)
        dest.writeString(username)
    }
}
