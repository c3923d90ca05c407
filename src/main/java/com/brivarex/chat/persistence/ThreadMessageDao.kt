/*
 * Room DAO over the Message table. Reads are scoped by mthread and ordered by time_server. The two
 * paged reads also join the sender's User row and the referenced message. Flowable queries emit
 * again whenever the table changes; Single queries emit once.
 */
package com.brivarex.chat.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.MessagePair

import io.reactivex.Flowable
import io.reactivex.Single

/**
 * The messages (table Message); MessageDaoImpl implements it.
 */
@Dao
interface ThreadMessageDao {

    /**
     * Newest first, capped at limit, so the list holds the latest messages of the thread.
     */
    @Query("SELECT * FROM Message WHERE mthread = :thread ORDER BY time_server DESC LIMIT :limit")
    fun observeMessagesForThread(thread: String, limit: Int): Flowable<List<Message>>

    /**
     * Newest first; offset and limit page through the thread. Messages whose sender has no User row
     * are left out.
     */
    @Transaction
    @Query("SELECT m.*,u.*, m2.global_id 'ref_global_id', m2.content 'ref_content', m2.mtype 'ref_mtype', m2.mthread 'ref_mthread',m2.meta 'ref_meta',m2.sender_id 'ref_sender_id' FROM Message AS m LEFT JOIN Message as m2 ON m2.global_id = m.reference_id INNER JOIN User as u on u.id = m.sender_id  WHERE m.mthread = :thread ORDER BY m.time_server DESC LIMIT :offset, :limit")
    fun getMessagesForThreadPage(thread: String, offset: Int, limit: Int): Single<List<MessagePair>>

    /**
     * Loads the page older than timeServer: pass the time_server of the oldest message already
     * shown. With timeServer 1000 and the default limit, it returns up to the 20 newest messages
     * whose time_server is below 1000. Messages at exactly 1000 are not returned.
     */
    @Transaction
    @Query("SELECT m.*,u.*, m2.global_id 'ref_global_id', m2.content 'ref_content', m2.mtype 'ref_mtype', m2.mthread 'ref_mthread',m2.meta 'ref_meta',m2.sender_id 'ref_sender_id' FROM Message AS m LEFT JOIN Message as m2 ON m2.global_id = m.reference_id INNER JOIN User as u on u.id = m.sender_id  WHERE m.mthread = :thread AND :timeServer > m.time_server ORDER BY m.time_server DESC LIMIT :limit")
    fun getMessagesForThreadAndTimeServerWithReferenced(thread: String, timeServer: Long, limit: Int = 20): Single<List<MessagePair>>

    /**
     * Oldest first.
     */
    @Query("SELECT * FROM Message WHERE mthread = :thread ORDER BY time_server ASC")
    fun getMessagesForThread(thread: String): Single<List<Message>>

    /**
     * All threads, newest first.
     */
    @Query("SELECT * FROM Message ORDER BY time_server DESC")
    fun getAllMessages(): Single<List<Message>>

    /**
     * Uses the same bit test as countPending, applied across every thread.
     */
    @Query("SELECT * FROM Message WHERE status & 112 = 0 AND direction = 0")
    fun getUnsentOutgoing(): Single<List<Message>>

    /**
     * Oldest first. The list emits again on each change to Message.
     */
    @Query("SELECT * FROM Message WHERE mthread = :thread AND mtype = :type ORDER BY time_server ASC")
    fun observeByThreadAndType(thread: String, type: Int): Flowable<List<Message>>

    /**
     * ABORT throws when the key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(message: Message)

    /**
     * For the list, the throw rolls back the whole transaction, so none of the list is stored.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertAll(messages: List<Message>)

    /**
     * IGNORE skips a message whose key exists and keeps the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnore(message: Message)

    /**
     * Conflicting rows are skipped while the rest are inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAllIgnore(messages: List<Message>)

    @Delete
    fun delete(message: Message)

    @Delete
    fun deleteAll(messages: List<Message>)

    /**
     * Room binds each array element as its own parameter of the IN list.
     */
    @Query("DELETE FROM Message WHERE global_id IN(:globalIds)")
    fun deleteByGlobalIds(globalIds: Array<String>)

    /**
     * Returns the number of rows deleted, which is 0 when the thread has none.
     */
    @Query("DELETE FROM Message WHERE mthread = :thread")
    fun deleteByThread(thread: String): Int

    @Query("DELETE FROM Message WHERE global_id = :globalId")
    fun deleteById(globalId: String): Int

    @Query("DELETE FROM Message")
    fun deleteAll()

    @Update
    fun update(message: Message)

    @Update
    fun updateAll(messages: List<Message>)

    /**
     * Sets status to exactly 4 for every listed id. This replaces all other status bits.
     */
    @Query("UPDATE Message SET status = 4 WHERE global_id IN (:ids)")
    fun updateStatusForIds(ids: Array<String>)

    /**
     * Outgoing messages of the thread that are not yet sent, seen or failed (send-state bits
     * 0x10, 0x20 and 0x40 clear).
     */
    @Query("SELECT count(*) FROM Message WHERE mthread = :thread AND direction = 0 AND status & 112 = 0")
    fun countPending(thread: String): Int

    @Query("SELECT count(*) FROM Message WHERE mthread = :thread")
    fun countByThread(thread: String): Int

    @Query("SELECT * FROM Message WHERE global_id = :globalId")
    fun getByGlobalId(globalId: String): Message?

    // The names other callers use for the methods above.

    fun remove(message: Message) = delete(message)

    fun findMessage(globalId: String): Message? = getByGlobalId(globalId)
}
