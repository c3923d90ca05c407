/*
 * Gson serializer for MessageObject that accepts only ImageMessage, UserMessage and LinkMessage,
 * turning each into a JSON tree with App.gson; it throws RuntimeException for any other subtype or
 * null.
 */
package com.brivarex.chat.helpers

import com.brivarex.chat.App
import com.brivarex.chat.entities.ImageMessage
import com.brivarex.chat.entities.LinkMessage
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.UserMessage
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class MessageObjectSerializer : JsonSerializer<MessageObject> {

    override fun serialize(
        src: MessageObject?,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement {


        // toJsonTree with one argument uses the runtime class of src, so each subtype's own fields
        // are written.
        return if(src is ImageMessage){
            App.gson.toJsonTree(src)
        }
        else if(src is UserMessage){
            App.gson.toJsonTree(src)
        }
        else if(src is LinkMessage){
            App.gson.toJsonTree(src)
        } else {
            throw RuntimeException("Invalid Message Object")
        }
    }


}
