/*
 * Keeps a user's contacts and a name-filtered subset for a contact list, announcing changes
 * through listUpdates. create must inject the fields before loadContacts runs. loadContacts
 * replaces the full and displayed lists and emits RESET. searchContacts filters a copy of the full
 * list on a computation thread, then stores the matches on the main thread and emits UPDATE.
 * Matches reach displayedContacts only through showSearchResults.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.ListChangeType
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.persistence.ConversationDao
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import timber.log.Timber

class ContactsViewModel2 : ViewModel(), DIComponent.Factory
{
	@Inject
	lateinit var userSession: CurrentUserHolder

	@Inject
	lateinit var userDao: ConversationDao

	@Inject
	lateinit var navEvents: PublishProcessor<NavigationRequest>

	private val disposables = CompositeDisposable()

	val listUpdates: PublishProcessor<Pair<ListChangeType, Int>> = PublishProcessor.create()

	private val allContacts: MutableList<User2> = mutableListOf()
	val displayedContacts: MutableList<User2> = mutableListOf()
	val searchResults: MutableList<User2> = mutableListOf()

	override fun create(component: DIComponent) = component.inject(this)

	fun loadContacts() {
		// Requires userSession.user to be set; when it is null the call throws before any query.
		userSession.user!!
				.run { userDao.getContacts(this.userId).subscribe({ setContacts(it.orEmpty()) }, ErrorLogger) }
				.addTo(disposables)
	}

	// Case-insensitive name filter over all loaded contacts
	fun searchContacts(query: String) {
		// The copy gives the background filter a fixed list even if setContacts refills
		// allContacts meanwhile. With query "an", "Anna" and "Dan" both match.
		val snapshot = allContacts.toList()
		Flowable.create<List<User2>>({
			snapshot
					.filter { it.fullName.contains(query, ignoreCase = true) }
					.let(it::onNext); it.onComplete()
		}, BackpressureStrategy.DROP)
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this@ContactsViewModel2::setSearchResults)
				.addTo(disposables)
	}

	private fun setContacts(contacts: List<User2>) = run {
		allContacts.clear(); displayedContacts.clear()
		allContacts.addAll(contacts); displayedContacts.addAll(contacts)
		listUpdates.onNext(Pair(ListChangeType.RESET, -1))
	}

	private fun setSearchResults(results: List<User2>) = run {
		searchResults.clear()
		searchResults.addAll(results)
		listUpdates.onNext(Pair(ListChangeType.UPDATE, -1))
	}

	fun showSearchResults() {
		// No listUpdates event is emitted here, so observers of displayedContacts get no notice of
		// this swap.
		displayedContacts.clear()
		displayedContacts.addAll(searchResults)
	}

	override fun onCleared() {
		// Disposes any pending contact load or search, so their callbacks no longer touch the
		// lists.
		disposables.clear()
		super.onCleared()
	}

	// Receives loadContacts failures and only logs them, leaving the lists unchanged.
	object ErrorLogger : Consumer<Throwable>
	{
		override fun accept(t: Throwable) = run { Timber.e(t) }
	}
}
