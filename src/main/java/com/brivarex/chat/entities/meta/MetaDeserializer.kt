/*
 * Turns a JSON object into the Meta subclass named by its integer type field, reading each
 * subclass's fields by their JSON keys. Objects without a type, and type codes outside 1 to 9,
 * yield null rather than an error. Keys read without a null check must be present: Gson's
 * JsonObject.get returns null for a missing key, so calling asString or asLong on it throws.
 */
package com.brivarex.chat.entities.meta

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class MetaDeserializer
    : JsonDeserializer<Meta> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Meta? {
        // A null element throws here, and a JSON value that is not an object makes asJsonObject
        // throw.
        val obj = json!!.asJsonObject
        if (!obj.has("type")) return null
        val type = obj["type"].asInt
        return when (type) {
            // A missing local_path becomes an empty string through orEmpty, here and in the
            // branches for types 2, 3, 4 and 6.
            1 -> {
                ImageAttachment(
                    remoteUrl = obj["remote_url"].asString,
                    remoteThumbUrl = obj["remote_thumb_url"].asString,
                    localPath = obj["local_path"]?.asString.orEmpty(),
                    size = obj["size"].asLong,
                    dimension = obj["dimension"].asString
                )
            }
            2 -> {
                VideoAttachment(
                    remoteUrl = obj["remote_url"].asString,
                    remoteThumbUrl = obj["remote_thumb_url"].asString,
                    localPath = obj["local_path"]?.asString.orEmpty(),
                    size = obj["size"].asLong,
                    dimension = obj["dimension"].asString,
                    duration = obj["duration"].asLong
                )
            }
            // thumbnail is not read from the JSON, so the rebuilt AudioMeta keeps its null
            // default.
            3 -> {
                AudioMeta(
                    remoteUrl = obj["remote_url"].asString,
                    remoteThumbUrl = obj["remote_thumb_url"].asString,
                    localPath = obj["local_path"]?.asString.orEmpty(),
                    mediaTitle = obj["media_title"].asString,
                    mediaSubTitle = obj["media_sub_title"].asString,
                    size = obj["size"].asLong,
                    duration = obj["duration"].asInt
                )
            }
            4 -> {
                FileAttachment(
                    remoteUrl = obj["remote_url"].asString,
                    localPath = obj["local_path"]?.asString.orEmpty(),
                    size = obj["size"].asLong,
                    fileName = obj["file_name"].asString
                )
            }
            5 -> {
                StickerItem(
                    stickerId = obj["sticker_id"].asInt,
                    packId = obj["pack_id"].asInt,
                    icon = obj["icon"].asString
                )
            }
            // size and duration are optional here and fall back to 0; for example
            // {"type":6,"remote_url":"u"} yields size 0, duration 0 and an empty localPath.
            6 -> {
                AudioAttachment(
                    remoteUrl = obj["remote_url"].asString,
                    localPath = obj["local_path"]?.asString.orEmpty(),
                    size = if (obj.has("size")) obj["size"].asLong else 0,
                    duration = if (obj.has("duration")) obj["duration"].asInt else 0
                )
            }
            7 -> {
                User(
                    id = obj["id"].asLong,
                    phone = obj["phone"].asString,
                    photo = obj["photo"].asString,
                    username = obj["username"].asString,
                    firstName = obj["first_name"].asString,
                    lastName = obj["last_name"].asString
                )
            }
            // Unlike the other branches, a missing local_path stays null instead of becoming
            // empty, and lat and lng are read as strings.
            8 -> {
                LocationAttachment(
                    lat = obj["lat"].asString,
                    lng = obj["lng"].asString,
                    localPath = obj["local_path"]?.asString,
                    remoteUrl = obj["remote_url"].asString,
                    size = if (obj.has("size")) obj["size"].asLong else 0,
                    dimension = obj["dimension"].asString
                )
            }
            // name_2 and id_2 may be absent and then become null, so a one-party action such as
            // {"type":9,"action":"a","name_1":"n","id_1":5} still parses.
            9 -> {
                ActionMeta(
                    action = obj["action"].asString,
                    name1 = obj["name_1"].asString,
                    id1 = obj["id_1"].asLong,
                    name2 = obj["name_2"]?.asString,
                    id2 = obj["id_2"]?.asLong
                )
            }
            else -> null
        }
    }
}
