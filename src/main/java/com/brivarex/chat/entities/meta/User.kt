/*
 * Represents a user profile with id, phone, photo, username and first and last names, mapped by
 * Gson and passed through an Android Parcel. The name parts stay private, and callers get a
 * combined name through fullName.
 */
package com.brivarex.chat.entities.meta

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class User(
        @SerializedName("id")
        val id: Long,
        @SerializedName("phone")
        val phone: String,
        @SerializedName("photo")
        val photo: String,
        @SerializedName("username")
        private val username: String,
        @SerializedName("first_name")
        private val firstName: String,
        @SerializedName("last_name")
        private val lastName: String
) : Meta(7), Parcelable {
    /**
     * Joins the names with one space, so firstName "Ana" and lastName "Lee" give "Ana Lee". An
     * empty lastName leaves "Ana " with a trailing space.
     */
    val fullName: String
        get() = "$firstName $lastName"

    /**
     * Reads the long id first, then five non-null strings in writeToParcel order; any null string
     * throws at !!.
     */
    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(phone)
        dest.writeString(photo)
        dest.writeString(username)
        dest.writeString(firstName)
        dest.writeString(lastName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User {
                return User(source)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
