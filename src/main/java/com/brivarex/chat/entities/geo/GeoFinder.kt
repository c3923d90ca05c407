/*
 * Carries a user together with a latitude, longitude and distance, read from the JSON keys user,
 * lat, lng and distance, and passed between Android components as a Parcelable. The Parcel
 * constructor reads the four values in exactly the order writeToParcel writes them, and CREATOR
 * sends unparcelling back to that constructor.
 */
package com.brivarex.chat.entities.geo

import android.os.Parcel
import android.os.Parcelable
import com.brivarex.chat.entities.User2
import com.google.gson.annotations.SerializedName

data class GeoFinder(
    @SerializedName("user")
    val user: User2,
    @SerializedName("lat")
    val lat: Double,
    @SerializedName("lng")
    val lng: Double,
    @SerializedName("distance")
    private val distance: Double

) : Parcelable {
    /**
     * Throws if the parcelled user comes back null.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<User2>(User2::class.java.classLoader)!!,
        source.readDouble(),
        source.readDouble(),
        source.readDouble()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(user, 0)
        dest.writeDouble(lat)
        dest.writeDouble(lng)
        dest.writeDouble(distance)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GeoFinder> = object : Parcelable.Creator<GeoFinder> {
            override fun createFromParcel(source: Parcel): GeoFinder = GeoFinder(source)
            override fun newArray(size: Int): Array<GeoFinder?> = arrayOfNulls(size)
        }
    }
}
