package com.brivarex.chat.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brivarex.chat.entities.Relation

import io.reactivex.Single

@Dao
interface ReceiptDao {
    /**
     * The Single fails with an error rather than emitting when no row matches. countRelations can
     * check first.
     */
    @Query("SELECT * FROM receipt WHERE user_id=:userId AND contact_id=:contactId LIMIT 1")
    fun getRelation(userId: Long, contactId: Long): Single<Relation>

    @Query("SELECT count(*) FROM receipt WHERE user_id=:userId AND contact_id=:contactId")
    fun countRelations(userId: Long, contactId: Long): Int

    /**
     * FAIL throws if a receipt with the same key exists. Batch inserts behave the same.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(receipt: Relation)

    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertAll(receipts: List<Relation>)

    @Update
    fun updateAll(receipt: List<Relation>)

    @Query("SELECT * FROM receipt WHERE user_id=:userId")
    fun getRelationsForUser(userId: Long): List<Relation>
}
