/*
 * Holds one user record that Gson maps from JSON by the SerializedName keys and that Android can
 * pass between components as a Parcelable. Two records are equal when their userId matches,
 * whatever the other fields hold. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order, with booleans stored as 1 or 0. The selected
 * flag is a transient JVM field, so Gson skips it by default, but it still goes through the
 * parcel.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class User2(
    @SerializedName("id")
    var userId: Long,
    @SerializedName("phone")
    var phone: String = "",
    @SerializedName("photo")
    var photo: String = "",
    @SerializedName("email")
    var email: String = "",
    @SerializedName("active")
    var active: Int = 1,
    @SerializedName("user_level")
    var userLevel: Int = 0,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("first_name")
    var firstName: String = "",
    @SerializedName("last_name")
    var lastName: String = "",
    @SerializedName("birthday")
    var birthday: Int = 0,
    @SerializedName("bio")
    var bio: String = "",
    @SerializedName("username")
    var username: String = "",
    @SerializedName("gender")
    var gender: Int = -1,
    @SerializedName("ref_link")
    var refLink: String = "",
    @SerializedName("privacy_mode")
    var privacyMode: Int = -1,
    @SerializedName("isFirst")
    var isFirst: Boolean = false,
    @SerializedName("isActive")
    var isActive: Boolean = false,
    @SerializedName("isMine")
    var isMine: Boolean = false,
    @SerializedName("is_blocked")
    var isBlocked: Boolean = false,
    @SerializedName("profile_type")
    var profileType: Int = 0,
    @Transient
    var selected: Boolean = false,
    @SerializedName("sum")
    val sum: String = "",
    @SerializedName("rank")
    val rank: Int = 0
) : Parcelable {

    /**
     * Gives userId 0 and every other property its default, so records built this way all compare
     * equal to each other.
     */
    constructor() : this(0)

    // sum and rank are not written to the parcel, so they keep their defaults here
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readString()!!,
        source.readInt(),
        source.readString()!!,
        source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readInt(),
        1 == source.readInt()
    )

    /**
     * Always joins the two names with a single space, so firstName "Ana" with an empty lastName
     * gives "Ana " with a trailing space.
     */
    val fullName: String
        get() = "$firstName $lastName"

    fun toSummary(): com.brivarex.chat.entities.meta.User =
        com.brivarex.chat.entities.meta.User(userId, phone, photo, username, firstName, lastName)

    /**
     * Only userId is compared, so a stale copy and a fresh copy of the same user count as one, for
     * example in sets or list lookups.
     */
    override fun equals(other: Any?): Boolean {
        return  other is User2 && other.userId==userId
    }

    /**
     * Hashes the same single field that equals compares, which keeps hashed collections consistent
     * with equality.
     */
    override fun hashCode(): Int {
        return userId.hashCode()
    }

    /**
     * This order must match the read order in the Parcel constructor exactly; if a write is added
     * or moved without the matching read, every later value is read into the wrong property.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(userId)
        dest.writeString(phone)
        dest.writeString(photo)
        dest.writeString(email)
        dest.writeInt(active)
        dest.writeInt(userLevel)
        // token is nullable, so the reader takes it without the non-null assertion that the other
        // strings use.
        dest.writeString(token)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeInt(birthday)
        dest.writeString(bio)
        dest.writeString(username)
        dest.writeInt(gender)
        dest.writeString(refLink)
        dest.writeInt(privacyMode)
        // Booleans go out as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(if(isFirst) 1 else 0)
        dest.writeInt(if(isActive) 1 else 0)
        dest.writeInt(if(isMine) 1 else 0)
        dest.writeInt(if(isBlocked)1 else 0)
        dest.writeInt(profileType)
        dest.writeInt(if(selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "User(id=$userId, phone=$phone, photo=$photo, email=$email, active=$active, userLevel=$userLevel, token=$token, firstName=$firstName, lastName=$lastName, birthday=$birthday, bio=$bio, username=$username, gender=$gender, refLink=$refLink, privacy_mode=$privacyMode, isFirst=$isFirst, isActive=$isActive, isMine=$isMine, isBlocked=$isBlocked, profileType=$profileType, selected=$selected, sum=$sum, rank=$rank)"
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User2> = object : Parcelable.Creator<User2> {
            override fun createFromParcel(source: Parcel): User2 = User2(source)
            override fun newArray(size: Int): Array<User2?> = arrayOfNulls(size)
        }
    }
}
