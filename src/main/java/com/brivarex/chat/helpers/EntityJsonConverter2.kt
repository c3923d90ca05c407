/*
 * Room type converter that stores a SimplePinMessage as a JSON string through the shared Gson
 * instance, with null mapping to null both ways.
 */
package com.brivarex.chat.helpers

import androidx.room.TypeConverter
import com.brivarex.chat.App
import com.brivarex.chat.entities.SimplePinMessage

class EntityJsonConverter2 {

    @TypeConverter
    fun toJson(pinMessage: SimplePinMessage?): String? {
        return if(pinMessage == null) null else App.gson.toJson(pinMessage)
    }

    @TypeConverter
    fun fromJson(json: String?): SimplePinMessage? {
        return  if(json == null) null else App.gson.fromJson(json, SimplePinMessage::class.java)
    }
}
