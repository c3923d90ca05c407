package com.brivarex.chat.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.StickerPack

import io.reactivex.Single

/**
 * The sticker packs and their stickers (tables StickerPack and Sticker); StickerDaoImpl
 * implements it.
 */
@Dao
interface  MediaDao {

    @Query("SELECT * FROM StickerPack")
    fun getAllStickerPacks(): Single<List<StickerPack>>

    @Query("SELECT * FROM Sticker WHERE packId = :stickerPackId")
    fun getStickers(stickerPackId: Int): Single<List<Sticker>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStickerPack(stickerPack: StickerPack)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStickerPacks(stickerPacks: List<StickerPack>)

    /**
     * REPLACE overwrites only stickers whose keys match. Stickers dropped from a pack stay until
     * deleteStickersForPack removes them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStickers(stickers: List<Sticker>)

    @Update
    fun updateStickerPacks(stickerPacks: List<StickerPack>)

    /**
     * Clear the pack before inserting its new list so that stale stickers do not remain.
     */
    @Query("DELETE FROM Sticker WHERE packId = :stickerPackId")
    fun deleteStickersForPack(stickerPackId: Int)

    /**
     * The pack's stickers and their emoji go with it (ON DELETE CASCADE).
     */
    @Query("DELETE FROM StickerPack WHERE id = :stickerPackId")
    fun deleteStickerPack(stickerPackId: Int)
}
