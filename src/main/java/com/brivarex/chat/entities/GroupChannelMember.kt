/*
 * Parcelable holder of member users and a map from user id to access level, both empty by default.
 * writeToParcel and the Parcel constructor share one layout: the typed member list, then the map
 * size, then each id and level as two strings.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The members of a group or channel and each one's access level, keyed by user id as text.
 */
class GroupChannelMember(
    @SerializedName("members") var members: MutableList<User2> = mutableListOf(),
    @SerializedName("access_levels") var accessLevels: MutableMap<String, String> = hashMapOf()
) : Parcelable {

    // Travels in a Bundle to the add-member screen, so it is written as the member list followed
    // by the access levels, and read back in the same order.
    constructor(source: Parcel) : this(
        source.createTypedArrayList(User2.CREATOR)!!.toMutableList(),
        HashMap<String, String>().also { map ->
            repeat(source.readInt()) { map[source.readString()!!] = source.readString()!! }
        }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(members)
        // The count comes first so the reader knows how many pairs follow; an empty map writes 0
        // and nothing more.
        dest.writeInt(accessLevels.size)
        accessLevels.forEach { (userId, level) ->
            dest.writeString(userId)
            dest.writeString(level)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GroupChannelMember> = object : Parcelable.Creator<GroupChannelMember> {
            override fun createFromParcel(source: Parcel): GroupChannelMember = GroupChannelMember(source)
            override fun newArray(size: Int): Array<GroupChannelMember?> = arrayOfNulls(size)
        }
    }
}

/**
 * A plural name for the same class, not a separate type.
 */
typealias GroupChannelMembers = GroupChannelMember
