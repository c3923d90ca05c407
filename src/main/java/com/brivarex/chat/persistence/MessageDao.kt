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

/**
 * The conversations (table Conversation); ConversationDaoImpl implements it.
 */
@Dao
interface MessageDao {
    /**
     * The LEFT JOIN keeps conversations without a stored last message; their message is null.
     */
    @Query("SELECT * FROM Conversation LEFT JOIN Message ON global_id = last_message_global_id ORDER BY last_update DESC")
    fun observeConversationTargets(): Flowable<List<ConversationMessageTarget>>

    @Query("SELECT * FROM Conversation WHERE owner_id = :ownerId")
    fun getConversationsByOwner(ownerId: Long): List<Conversation>

    /**
     * ABORT throws on an existing key instead of overwriting. Use upsert to replace the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(conversation: Conversation)

    /**
     * An existing row with the same thread is kept as stored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertOrIgnore(conversation: Conversation)

    /**
     * REPLACE deletes the conflicting row and inserts the given object, so every column takes the
     * passed values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(conversation: Conversation)

    @Query("UPDATE conversation SET unread_count = 0 WHERE thread = :thread")
    fun clearUnread(thread: String)

    @Query("UPDATE Conversation SET target_name = :title WHERE thread = :thread")
    fun updateTitle(thread: String, title: String)

    @Query("UPDATE Conversation SET last_message_global_id = :lastMessageGlobalId WHERE thread = :thread")
    fun updateLastMessageGlobalId(thread: String, lastMessageGlobalId: String)

    @Query("UPDATE Conversation SET target_name = :targetName, target_photo = :targetPhoto WHERE thread = :thread")
    fun updateTarget(thread: String, targetName: String, targetPhoto: String)

    @Query("UPDATE Conversation SET simple_pin_msg = :simplePinMessage WHERE thread = :thread")
    fun updateSimplePinMessage(thread: String, simplePinMessage: SimplePinMessage?)

    @Query("UPDATE Conversation SET settings = :settings WHERE thread = :thread")
    fun updateSettings(thread: String, settings: ConversationSettings?)

    @Query("UPDATE Conversation SET draft_message = :draft WHERE thread = :thread")
    fun updateDraftMessage(thread: String, draft: String?)

    @Query("UPDATE Conversation SET access_level = :accessLevel WHERE thread = :thread")
    fun updateAccessLevel(thread: String, accessLevel: String)

    @Update
    fun update(conversation: Conversation)

    /**
     * REPLACE, like upsert, for the whole list in one transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(conversations: List<Conversation>)

    /**
     * Leaves out the channels where the user is only a member, the conversations one cannot post
     * to.
     */
    @Query("SELECT * FROM Conversation LEFT JOIN Message ON global_id = last_message_global_id WHERE type != 'channel' UNION SELECT * FROM Conversation LEFT JOIN Message ON global_id = last_message_global_id WHERE access_level != 'member'")
    fun observeActiveConversationTargets(): Flowable<List<ConversationMessageTarget>>

    /**
     * Completes without a value when no row has this thread.
     */
    @Query("SELECT * FROM Conversation WHERE thread = :thread")
    fun observeConversation(thread: String): Maybe<Conversation>

    @Delete
    fun delete(conversation: Conversation)

    @Query("SELECT * FROM Conversation WHERE thread = :thread")
    fun getConversation(thread: String): Conversation?

    @Query("DELETE FROM Conversation WHERE thread = :thread")
    fun deleteByThread(thread: String)

    @Query("DELETE FROM Conversation")
    fun deleteAll()

    // The names other callers use for the methods above.

    fun getConversationByThread(thread: String): Conversation? = getConversation(thread)

    fun onlyPrivate(): Flowable<List<ConversationMessageTarget>> = observeActiveConversationTargets()
}
