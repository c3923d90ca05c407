/*
 * Room database over six entity tables at schema version 3, with JSON type converters for the
 * column types the entities use. Room generates both the class and each abstract DAO accessor
 * below.
 */
package com.brivarex.chat.persistence

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.Relation
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.AbJsonConverter
import com.brivarex.chat.helpers.EntityJsonConverter
import com.brivarex.chat.helpers.EntityJsonConverter2
import com.brivarex.chat.helpers.MetaJsonConverter
import com.brivarex.chat.helpers.StringListJson

/**
 * Raising version requires a Migration from every older version, or opening an old database fails;
 * exportSchema = false writes no schema file.
 */
@Database(entities = [Conversation::class, Message::class, User2::class, Relation::class, StickerPack::class, Sticker::class],version = 3,exportSchema = false)
@TypeConverters(MetaJsonConverter::class, AbJsonConverter::class, EntityJsonConverter::class, EntityJsonConverter2::class, StringListJson::class)

abstract class AppDatabase:RoomDatabase() {

    abstract fun conversationDao():ConversationDao

    abstract fun threadMessageDao():ThreadMessageDao

    abstract fun messageDao():MessageDao

    abstract fun receiptDao():ReceiptDao

    abstract fun mediaDao():MediaDao

}
