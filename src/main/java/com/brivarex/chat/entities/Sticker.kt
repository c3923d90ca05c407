/*
 * Gson-mapped sticker of id, pack id and icon, with path as a read-only view of icon.
 */
package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/**
 * A sticker of a pack (table Sticker). icon is the image URL.
 */
class Sticker(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("pack_id") var packId: Int = 0,
    @SerializedName("icon") var icon: String = ""
) {
    val path: String
        get() = icon
}
