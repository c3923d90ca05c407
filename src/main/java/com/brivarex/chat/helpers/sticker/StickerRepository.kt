/*
 * Serves sticker packs and their stickers from the local MediaDao and falls back to the remote Api
 * when the cache is empty, writing fetched packs back. Some branches start extra subscriptions for
 * background downloads whose failures are only logged. Adding and removing a pack call the server
 * first and change the DAO only after that call succeeds.
 */
package com.brivarex.chat.helpers.sticker

import com.brivarex.chat.api.Api
import com.brivarex.chat.persistence.MediaDao
import timber.log.Timber
import io.reactivex.functions.Consumer
import io.reactivex.Single

class StickerRepository(private val stickersDao: MediaDao,
                        private val api: Api) {

    fun loadStickerPacks() =
            stickersDao.getAllStickerPacks().flatMap {
                // nothing cached yet: fetch the user's packs and store them together with their stickers
                if (it.isNotEmpty())
                    Single.just(it)
                else
                    api.getUserStickerPacks().map {
                        stickersDao.insertStickerPacks(it.data!!)
                        it.data!!.forEach { pack ->
                            loadPackStickers(pack.id).subscribe ({ stickers ->
                                stickersDao.insertStickers(stickers)
                            }, StickerErrorLogger)
                        }
                        it.data!!
                    }
            }.map {
                // Each pack is marked selected and its stickers are awaited in turn, which blocks
                // the thread that runs this map.
                it.forEach {
                    it.selected = true
                    it.stickers = loadPackStickers(it.id).blockingGet()
                }
                it
            }

    fun fetchAllStickerPacks() =
            api.getAllStickerPacks().map {
                it.data
            }

    fun loadPackStickers(id: Int) =
            stickersDao.getStickers(id).flatMap {
                // Uses the same cache-first rule as the packs, but stickers fetched here are not
                // stored.
                if (it.isNotEmpty())
                    Single.just(it)
                else
                    api.getStickerPackStickers(id).map {
                        it.data!!
                    }
            }

    fun fetchPackWithStickers(packId: Int) =
            api.getStickerPackStickersWithInfo(packId).map {
                it.data
            }

    fun addPackToMyPacks(packId: Int) =
            api.addPackToMyPack(packId).map {
                it.data!!
            }.doOnSuccess {
                // The pack is flagged as added before it is stored, and its stickers are loaded in
                // a separate subscription that does not delay the returned Single.
                it.added = true
                stickersDao.insertStickerPack(it)
                loadPackStickers(packId).subscribe ({ packs ->
                    stickersDao.insertStickers(packs)
                }, PackErrorLogger)
            }

    fun removeFromMyPacks(packId: Int) =
            api.deleteFromMyPacks(packId).doOnComplete {
                // This runs only when the server call completes, so after an error the cached pack
                // stays.
                stickersDao.deleteStickerPack(packId)
            }

    // logs failures of the background sticker downloads
    private object StickerErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Timber.d(error, "failed getting sticker for packs")
        }
    }

    private object PackErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Timber.d(error, "failed getting sticker for packs")
        }
    }




}
