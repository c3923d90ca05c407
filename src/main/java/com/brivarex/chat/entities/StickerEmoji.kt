package com.brivarex.chat.entities

/**
 * An emoji a sticker stands for (table StickerEmoji, key stickerId + emoji).
 */
class StickerEmoji(
    var stickerId: Int = 0,
    var emoji: Int = 0
)
