/*
 * Converts each recognised Meta subclass to a JSON tree with the shared App.gson instance, and
 * rejects a plain Meta or any other subtype with a RuntimeException.
 */
package com.brivarex.chat.entities.meta

import com.brivarex.chat.App
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class MetaSerializer
    : JsonSerializer<Meta> {
    // toJsonTree(src) serializes by the object's runtime class, so each subclass's own fields and
    // the inherited type field are written.
    override fun serialize(src: Meta, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        when (src) {
            is ImageAttachment -> App.gson.toJsonTree(src)
            is VideoAttachment -> App.gson.toJsonTree(src)
            is AudioMeta -> App.gson.toJsonTree(src)
            is StickerItem -> App.gson.toJsonTree(src)
            is User -> App.gson.toJsonTree(src)
            is LocationAttachment -> App.gson.toJsonTree(src)
            is ActionMeta -> App.gson.toJsonTree(src)
            is AudioAttachment -> App.gson.toJsonTree(src)
            is FileAttachment -> App.gson.toJsonTree(src)
            else -> throw RuntimeException("Invalid Meta Type")
        }
}
