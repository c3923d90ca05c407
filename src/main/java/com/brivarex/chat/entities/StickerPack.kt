/*
 * Gson-mapped sticker pack plus two UI flags that stay out of JSON; isSelected only reads
 * selected.
 */
package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/**
 * A sticker pack (table StickerPack). photos is stored as a JSON list; stickers, selected and
 * added are not stored.
 */
class StickerPack(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("title") var title: String = "",
    @SerializedName("description") var description: String = "",
    @SerializedName("icon") var icon: String = "",
    @SerializedName("is_mine") var isMine: Boolean = false,
    @SerializedName("photos") var photos: List<String> = emptyList(),
    @SerializedName("stickers") var stickers: List<Sticker> = emptyList()
) {
    /**
     * Gson skips transient fields by default, so this is neither read from nor written to JSON and
     * starts false.
     */
    @Transient
    var selected: Boolean = false

    @Transient
    var added: Boolean = false

    val isSelected: Boolean
        get() = selected
}
