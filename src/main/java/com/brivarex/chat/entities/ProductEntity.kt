/*
 * Carries a product's id, title, price and wallet handle, filled by Gson from the JSON keys named
 * on each field and passed between Android components as a Parcelable.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ProductEntity(
        @SerializedName("id")
        private val productId: Int,
        @SerializedName("title")
        private val name: String,
        @SerializedName("price")
        val price: Float,
        @SerializedName("wallet_handle")
        val handle: String

) : Parcelable {
    /**
     * Reads int, string, float and string in exactly the order writeToParcel writes them; a null
     * string in the parcel throws at the !! check.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString()!!,
            source.readFloat(),
            source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(productId)
        writeString(name)
        writeFloat(price)
        writeString(handle)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductEntity> = object : Parcelable.Creator<ProductEntity> {
            override fun createFromParcel(source: Parcel): ProductEntity = ProductEntity(source)
            override fun newArray(size: Int): Array<ProductEntity?> = arrayOfNulls(size)
        }
    }
}
