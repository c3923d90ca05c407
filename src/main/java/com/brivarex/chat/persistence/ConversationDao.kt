package com.brivarex.chat.persistence

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brivarex.chat.entities.User2

import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface ConversationDao {

    @Query("SELECT * FROM user_table WHERE id = :id")
    fun getUserById(id: Long): User2?

    @Query("SELECT * FROM user_table WHERE username LIKE '@'||:username")
    fun getUserByUsername(username: String): User2?

    @Query("SELECT * FROM user_table WHERE is_active = 1 AND id NOT IN(126061) ORDER BY id DESC")
    fun getOtherUsers(): Flowable<List<User2>?>

    @Query("SELECT * FROM user_table WHERE is_active = 1 ORDER BY id DESC")
    fun getMyUsers(): Flowable<List<User2>?>

    /**
     * Parsed as is_active = (1 - is_debug). It matches active non-debug users, and also inactive
     * users with is_debug = 1.
     */
    @Query("SELECT * FROM user_table WHERE is_active = 1 - user_table.is_debug AND  username != '' AND  profile_photo != '' ORDER BY id DESC")
    fun getSingleChatUsers(): List<User2>

    @Query("SELECT * FROM user_table WHERE is_active=1 AND id != :id")
    fun getContacts(id: Long): Single<List<User2>?>

    /**
     * The query is spliced into LIKE patterns, so % or _ typed by the user act as wildcards.
     * Usernames are matched with a leading '@'.
     */
    @Query("SELECT * FROM user_table WHERE is_active=1 AND is_bot = 0 AND is_debug = 0 AND (name LIKE '%'||:query||'%' OR username LIKE '@'||:query||'%' OR last_name LIKE '%'||:query||'%')")
    fun searchUsers(query: String): Single<List<User2>>

    /**
     * Room returns only the first row if several users match.
     */
    @Query("SELECT * FROM user_table WHERE is_active = 1 AND id != 1")
    fun getActiveUser(): User2?

    @Query("UPDATE user_table set name=:firstName, last_name=:lastName,bio=:bio where id=:userId")
    fun updateProfile(userId: Long, firstName: String, lastName: String, bio: String)

    /**
     * REPLACE overwrites an existing user with the same key. insertOrFail throws instead.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User2)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(users: List<User2>)

    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertOrFail(users: List<User2>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace(users: List<User2>)

    @Update
    fun update(user: User2)

    @Update
    fun update(users: List<User2>)

    @Delete
    fun delete(user: User2)

    @Delete
    fun delete(users: List<User2>)
}
