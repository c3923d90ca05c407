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

/**
 * The users (table User); UserDaoImpl implements it.
 */
@Dao
interface ConversationDao {

    @Query("SELECT * FROM User WHERE id=:id")
    fun getUserById(id: Long): User2?

    @Query("SELECT * FROM User WHERE username=:username")
    fun getUserByUsername(username: String): User2?

    @Query("SELECT * FROM User WHERE isMine = 0")
    fun getOtherUsers(): Flowable<List<User2>?>

    @Query("SELECT * FROM User WHERE isMine = 1")
    fun getMyUsers(): Flowable<List<User2>?>

    /**
     * The targets of single conversations that hold messages.
     */
    @Query("SELECT u.*, count(m.mthread) FROM User AS u INNER JOIN conversation AS c ON c.target_id = u.id INNER JOIN message AS m ON c.thread = m.mthread WHERE c.type = 'single' GROUP BY m.mthread")
    fun getSingleChatUsers(): List<User2>

    /**
     * The users the given user has a Relation to.
     */
    @Query("SELECT u.* FROM User AS u INNER JOIN Relation AS r ON u.id = r.contact_id WHERE r.user_id = :id")
    fun getContacts(id: Long): Single<List<User2>?>

    /**
     * The query is spliced into LIKE patterns, so % or _ typed by the user act as wildcards.
     */
    @Query("SELECT * FROM User where firstName LIKE '%' || :query || '%' OR lastName LIKE '%' || :query || '%'")
    fun searchUsers(query: String): Single<List<User2>>

    /**
     * The signed-in user, stored with isActive set. Room returns only the first row if several
     * match.
     */
    @Query("SELECT * FROM User WHERE isActive=1")
    fun getActiveUser(): User2?

    @Query("UPDATE User SET firstName = :firstName, lastName = :lastName, photo = :photo WHERE id = :userId")
    fun updateProfile(userId: Long, firstName: String, lastName: String, photo: String)

    /**
     * IGNORE keeps an existing user with the same key as stored; insertOrReplace overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(user: User2)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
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
