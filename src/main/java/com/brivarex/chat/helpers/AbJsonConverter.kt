/*
 * Room type converter that stores a Source column as JSON text through the shared App.gson
 * instance and reads it back; null maps to null in both directions.
 */
package com.brivarex.chat.helpers

import androidx.room.TypeConverter
import com.brivarex.chat.App
import com.brivarex.chat.entities.Source

class AbJsonConverter {

    @TypeConverter
    fun toJson(ab: Source?) : String? {
        ab?.let {
            return App.gson.toJson(it)
        } ?: run {
            return null
        }
    }

    @TypeConverter
    fun fromJson(json: String?) : Source? {
        json?.let {
            return App.gson.fromJson(it, Source::class.java)
        } ?: run {
            return null
        }
    }

}
