package com.brivarex.chat.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.ConversationMessageTarget
import com.brivarex.chat.entities.ConversationSettings
import com.brivarex.chat.entities.SimplePinMessage

import io.reactivex.Flowable
import io.reactivex.Maybe

@Dao
interface MessageDao {
    /**
     * IFNULL is needed because SQLite's scalar MAX returns NULL if any argument is NULL.
     * Conversations without messages then sort by created_at, e.g. (NULL, 500) sorts as 500.
     */
    @Query("SELECT * FROM Conversation ORDER BY MAX(IFNULL(last_message_timeServer,0),created_at) DESC")
    fun observeConversationTargets(): Flowable<List<ConversationMessageTarget>>

    @Query("SELECT * FROM Conversation WHERE owner_id=:ownerId ORDER BY MAX(IFNULL(last_message_timeServer,0),created_at) DESC")
    fun getConversationsByOwner(ownerId: Long): List<Conversation>

    /**
     * FAIL throws on an existing key instead of overwriting. Use upsert to replace the row.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(conversation: Conversation)

    /**
     * REPLACE deletes the conflicting row and inserts the given object, so every column takes the
     * passed values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(conversation: Conversation)

    @Query("UPDATE Conversation SET unread = 0 WHERE thread = :thread")
    fun clearUnread(thread: String)

    @Query("UPDATE Conversation SET conversation_title = :title WHERE thread=:thread")
    fun updateTitle(thread: String, title: String)

    @Query("UPDATE Conversation SET last_message_global_id = :lastMessageGlobalId WHERE thread=:thread")
    fun updateLastMessageGlobalId(thread: String, lastMessageGlobalId: String)

    @Query("UPDATE Conversation SET target_name=:targetName, target_photo=:targetPhoto WHERE thread=:thread")
    fun updateTarget(thread: String, targetName: String, targetPhoto: String)

    @Query("UPDATE Conversation SET pin_message=:simplePinMessage WHERE thread=:thread")
    fun updateSimplePinMessage(thread: String, simplePinMessage: SimplePinMessage)

    @Query("UPDATE Conversation SET settings=:settings WHERE thread=:thread")
    fun updateSettings(thread: String, settings: ConversationSettings)

    @Update
    fun update(conversation: Conversation)

    /**
     * A duplicate key in the list raises an error, as with insert.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertAll(conversations: List<Conversation>)

    @Query("SELECT * FROM Conversation ORDER BY MAX(IFNULL(last_message_timeServer,0),created_at) DESC")
    fun observeActiveConversationTargets(): Flowable<List<ConversationMessageTarget>>

    /**
     * Completes without a value when no row has this thread.
     */
    @Query("SELECT * FROM Conversation WHERE thread = :thread")
    fun observeConversation(thread: String): Maybe<Conversation>

    @Delete
    fun delete(conversation: Conversation)

    @Query("SELECT * FROM Conversation WHERE thread = :thread")
    fun getConversationByThread(thread: String): Conversation

    @Query("DELETE FROM Conversation WHERE thread = :thread")
    fun deleteByThread(thread: String)
}
