/*
 * Subclasses of MessageObject that pass the fixed type codes 1, 2 and 3 to the base, along with
 * the handler, position and offset they are given. Only UserMessage and LinkMessage add JSON
 * fields of their own.
 */
package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/** Type 1: a mention of a user. */
class UserMessage(
    handler: String,
    position: Int,
    offset: Int,
    @SerializedName("user") var user: User? = null
) : MessageObject(1, handler, position, offset)

/** Type 2: a hashtag. */
class ImageMessage(
    handler: String,
    position: Int,
    offset: Int
) : MessageObject(2, handler, position, offset)

/** Type 3: a link, with its preview when one was scraped. */
class LinkMessage(
    handler: String,
    position: Int,
    offset: Int,
    @SerializedName("title") var title: String? = null,
    @SerializedName("excerpt") var description: String? = null,
    @SerializedName("thumbnail") var imageUrl: String? = null
) : MessageObject(3, handler, position, offset)

/**
 * Another name for UserMessage, not a new type.
 */
typealias Mention = UserMessage

/**
 * Another name for LinkMessage.
 */
typealias Link = LinkMessage
