/*
 * Wraps a sticker repository behind contact-named methods, each returning a Single or Completable
 * that the caller subscribes to. countContacts is the only method with logic of its own: it zips
 * two loads, pushes the pair to contactsSubject and then succeeds. As a result, observers of
 * contactsSubject receive data only after someone subscribes to countContacts. Its inner
 * subscription is held in disposable and disposed in onCleared. create must run first so that
 * repository is injected.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.sticker.StickerRepository
import timber.log.Timber
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.processors.PublishProcessor
import javax.inject.Inject

class ContactsViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var repository: StickerRepository
    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun loadContacts(): Single<List<StickerPack>> {
        return repository.loadStickerPacks()
    }
    private fun loadFavorites(): Single<List<StickerPack>> {
        // If the repository emits null, the !! throws inside map, so the Single ends with an error
        // instead of a null list.
        return repository.fetchAllStickerPacks().map { it!! }
    }

    val contactsSubject: PublishProcessor<Pair<List<StickerPack>,List<StickerPack>>> = PublishProcessor.create()
    private var disposable: Disposable? = null

    // Loads both lists together, publishes them and completes with 0
    fun countContacts(): Single<Int> {
        // zipWith waits for both Singles. If either fails, the whole call fails and nothing is
        // published. The pair holds the loaded packs first and the full pack list second.
        return Single.create { e ->
            disposable = loadContacts()
                .zipWith(loadFavorites(), BiFunction { t1, t2 ->
                    return@BiFunction t1 to t2
                })
                .subscribe({ pair ->
                    contactsSubject.onNext(pair)
                     e.onSuccess(0)
                }, { error ->
                    Timber.e(error)
                     e.onError(error)
                })
        }

    }

    fun loadPage(i: Int): Single<List<Sticker>> {
        return repository.loadPackStickers(i)
    }

    fun getContact(i: Int): Single<StickerPack> {
        return repository.fetchPackWithStickers(i).map { it!! }
    }

    fun getContactDetails(i: Int): Single<StickerPack> {
        return repository.addPackToMyPacks(i)
    }

    fun deleteContact(packId: Int): Completable {

        return repository.removeFromMyPacks(packId)
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
    }
}
