/*
 * Type aliases only: each name is the very same type as its target, so values pass between the two
 * names without conversion.
 */
package com.brivarex.chat.entities.meta

// The names the rest of the app uses for the Meta kinds, by type code.
typealias ImageMeta = ImageAttachment
typealias VideoMeta = VideoAttachment
typealias FileMeta = FileAttachment
typealias StickerMeta = StickerItem
typealias VoiceMeta = AudioAttachment
typealias ContactMeta = User
typealias LocationMeta = LocationAttachment
typealias ChatActionMeta = ActionMeta
