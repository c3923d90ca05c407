/*
 * Room type converter that stores ConversationSettings as JSON text via App.gson and rebuilds it
 * on read; a null settings object and a null column pass through as null.
 */
package com.brivarex.chat.helpers

import androidx.room.TypeConverter
import com.brivarex.chat.App
import com.brivarex.chat.entities.ConversationSettings

class EntityJsonConverter {

    @TypeConverter
    fun toJson(settings: ConversationSettings?) :String?{
        settings?.let {
            return App.gson.toJson(it)
        } ?: run {
            return null
        }
    }

    @TypeConverter
    fun fromJson(gson: String?) :ConversationSettings?{
        gson?.let {
            return  App.gson.fromJson(it, ConversationSettings::class.java)
        } ?: run {
            return null
        }
    }

}
