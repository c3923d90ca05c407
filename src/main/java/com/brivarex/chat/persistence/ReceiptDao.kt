package com.brivarex.chat.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brivarex.chat.entities.Relation

import io.reactivex.Single

/**
 * The contact relations (table Relation); RelationDaoImpl implements it.
 */
@Dao
interface ReceiptDao {
    /**
     * The Single fails with an EmptyResultSetException rather than emitting when no row matches.
     * countRelations can check first.
     */
    @Query("SELECT * FROM Relation WHERE user_id = :userId AND contact_id = :contactId LIMIT 1")
    fun getRelation(userId: Long, contactId: Long): Single<Relation>

    @Query("SELECT count(*) FROM Relation WHERE user_id = :userId AND contact_id = :contactId")
    fun countRelations(userId: Long, contactId: Long): Int

    /**
     * FAIL throws if a relation with the same key, or the same user and contact, exists. Batch
     * inserts behave the same.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(relation: Relation)

    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertAll(relations: List<Relation>)

    @Update
    fun updateAll(relations: List<Relation>)

    @Query("SELECT * FROM Relation WHERE user_id = :userId")
    fun getRelationsForUser(userId: Long): List<Relation>

    @Query("DELETE FROM Relation WHERE user_id = :userId AND contact_id = :contactId")
    fun deleteRelation(userId: Long, contactId: Long)

    @Delete
    fun deleteRelations(relations: List<Relation>)
}
