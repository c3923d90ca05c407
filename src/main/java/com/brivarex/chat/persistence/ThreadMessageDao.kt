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

@Dao
interface ThreadMessageDao {


    @Query("SELECT * FROM message WHERE deleted = 0 AND thread_owner=:thread ORDER BY time_server DESC LIMIT :limit")
    fun observeMessagesForThread(thread: String, limit: Int): Flowable<List<Message>>

    @Transaction
    @Query("SELECT * FROM message WHERE deleted = 0 AND thread_owner=:thread ORDER BY time_server DESC LIMIT :offset,:limit")
    fun getMessagesForThreadPage(thread: String,offset: Int,limit: Int): Single<List<MessagePair>>

    /**
     * This is keyset paging: pass the oldest time_server already shown. The strict < skips other
     * messages with that exact timestamp.
     */
    @Transaction
    @Query("SELECT * FROM message WHERE deleted = 0 AND thread_owner=:thread AND time_server < :timeServer ORDER BY time_server DESC LIMIT :limit")
    fun getMessagesForThreadAndTimeServerWithReferenced(thread: String,timeServer: Long,limit: Int=20): Single<List<MessagePair>>

    @Query("SELECT * FROM message WHERE deleted = 0 AND thread_owner=:thread ORDER BY time_server DESC")
    fun getMessagesForThread(thread: String): Single<List<Message>>

    @Query("SELECT * FROM message WHERE deleted = 0 ORDER BY time_server DESC")
    fun getAllMessages():Single<List<Message>>

    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(message: Message)

    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertAll(messages: List<Message>)

    @Delete
    fun delete(message: Message)

    /**
     * An empty array gives IN (), which deletes nothing.
     */
    @Query("DELETE FROM message WHERE global_id IN(:globalIds)")
    fun deleteByGlobalIds(globalIds: Array<String>)

    @Update
    fun update(message: Message)


    @Update
    fun updateAll(messages: List<Message>)

    @Delete
    fun remove(message: Message)

    /**
     * Unlike the reads above, this count includes rows marked deleted.
     */
    @Query("SELECT count(*) FROM message WHERE sent = 0 AND thread_owner=:thread")
    fun countPending(thread: String): Int

    @Query("SELECT count(*) FROM message WHERE thread_owner=:thread")
    fun countByThread(thread: String): Int

    @Query("SELECT * FROM message WHERE global_id=:globalId")
    fun getByGlobalId(globalId: String): Message?

}
