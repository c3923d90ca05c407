/*
 * Lets Room store a List<String> column as a JSON array string and rebuild the list from that
 * string when reading.
 */
package com.brivarex.chat.helpers

import androidx.room.TypeConverter
import com.brivarex.chat.App
import com.google.gson.reflect.TypeToken

class StringListJson {

    @TypeConverter
    fun toJson(value: List<String>) = App.gson.toJson(value).toString()

    @TypeConverter
    fun fromJson(meta: String): List<String> {
        val listType = object : TypeToken<List<String>>() {}.type
        return   App.gson.fromJson<List<String>>(meta, listType)

    }
}
