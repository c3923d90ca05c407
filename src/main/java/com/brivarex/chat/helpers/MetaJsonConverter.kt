/*
 * Room type converters that store a Meta object, and a list of MessageObject, as JSON text through
 * App.gson, returning null for null in each direction.
 */
package com.brivarex.chat.helpers

import androidx.room.TypeConverter
import com.brivarex.chat.App
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.meta.Meta
import com.google.gson.reflect.TypeToken

class MetaJsonConverter {

    @TypeConverter
    fun toJson(meta: Meta?) : String? {
        meta?.let {
            return App.gson.toJson(it).toString()
        } ?: run {
            return null
        }
    }

    @TypeConverter
    fun fromJson(json: String?) : Meta? {
        json?.let {
            return App.gson.fromJson(it, Meta::class.java)
        } ?: run {
            return null
        }
    }


    @TypeConverter
    fun parseMessageList(json: String?): MutableList<MessageObject>? {
        json?.let {
            // The TypeToken keeps the element type, so Gson decodes each element as MessageObject
            // through the adapter App.gson has for that type.
            val listType = object : TypeToken<List<MessageObject>>() {}.type
            val jsonBdy = json
            return App.gson.fromJson(jsonBdy,listType)
        }?:run {
            return null
        }

    }

    @TypeConverter
    fun toJsonList(list: List<MessageObject>?): String? {
        list?.let {
            return App.gson.toJson(list)
        }?:run {
            return null
        }

    }


}
