/*
 * Gson deserializer that turns a JSON object into the MessageObject subtype chosen by its integer
 * "type" member. Type 1 gives a UserMessage with its nested user, 2 gives an ImageMessage and 3
 * gives a LinkMessage. All three read handler, position and offset. deserialize only delegates to
 * parseMessageObject, which can also be called directly.
 */
package com.brivarex.chat.helpers

import com.brivarex.chat.App
import com.brivarex.chat.entities.ImageMessage
import com.brivarex.chat.entities.LinkMessage
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.User
import com.brivarex.chat.entities.UserMessage
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class MessageObjectDeserializer  : JsonDeserializer<MessageObject> {


    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): MessageObject {
        return parseMessageObject(json, type, context)
    }

    fun parseMessageObject(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): MessageObject {


        // The input must be a JSON object; anything else, or null, fails this cast.
        val jsonObj = json as JsonObject


        // A missing "type" member makes get return null, so the read fails here; any number other
        // than 1, 2 or 3 ends in the RuntimeException below.
        return when (jsonObj.get("type").asInt) {
            1 -> {
                UserMessage(
                    handler = jsonObj.get("handler").asString,
                    position = jsonObj.get("position").asInt,
                    offset = jsonObj.get("offset").asInt,
                    user = App.gson.fromJson(jsonObj.get("user"), User::class.java)
                )
            }
            2 -> {
                ImageMessage(
                    handler = jsonObj.get("handler").asString,
                    position = jsonObj.get("position").asInt,
                    offset = jsonObj.get("offset").asInt
                )
            }
            3 -> {

                // The preview fields come from "title", "excerpt" and "thumbnail"; an absent
                // member makes get return null, so that field stays null.
                LinkMessage(
                    handler = jsonObj.get("handler").asString,
                    position = jsonObj.get("position").asInt,
                    offset = jsonObj.get("offset").asInt,
                    title = jsonObj.get("title")?.asString,
                    description = jsonObj.get("excerpt")?.asString,
                    imageUrl = jsonObj.get("thumbnail")?.asString
                )
            }
            else -> {
                throw RuntimeException("Invalid Message Object type")
            }
        }
    }
}
