package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/**
 * The scraper's answer for one URL.
 */
class LinkPreview(
    @SerializedName("original_url") var originalUrl: String = "",
    @SerializedName("title") var title: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("image") var image: String? = null
)
