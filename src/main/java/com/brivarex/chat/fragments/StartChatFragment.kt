/*
 * Hosts a screen that swaps between a recent-chats child and a contact-search child inside
 * contentLayout, driven by a back button, a search button, a close button and a search field.
 * onCreate injects navEvents from the app's DI component. onViewCreated wires the buttons and a
 * Flowable that passes each string from the search field's SearchTextWatcher to the search child.
 * onStart adds the recents child and onStop removes both children, so every start begins with
 * recents shown. The text subscription is kept in disposables and cleared in onDestroyView.
 */
package com.brivarex.chat.fragments

import android.animation.Animator
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.helpers.AnimatorEndListener
import com.brivarex.chat.helpers.NavigationRequest
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

class StartChatFragment : BaseFragment() {

    /**
     * Shared navigation channel; the back button publishes GO_BACK on it. It is filled by inject
     * in onCreate and must not be read before then.
     */
    @Inject
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    /**
     * Both children are created once per fragment instance and reused by every transaction, so
     * showPlaceholder and search always reach the same search fragment that gets shown.
     */
    private val searchFragment = ContactSearchFragment.Factory.newInstance(true)
    private val recentsFragment = RecentChatsFragment()

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context!! throws if the fragment has no context at this point.
        val requiredContext = context!!
        val app = requiredContext.applicationContext as App
        app.diComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_start_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }


    override fun onStart() {
        super.onStart()
        val transaction = childFragmentManager.beginTransaction()
        // A recents child restored from saved state is dropped so only this instance is shown.
        childFragmentManager.findFragmentByTag("recents")?.takeIf { it !== recentsFragment }
            ?.let { transaction.remove(it) }
        // The "recents" tag lets a later onStart find this child again. commit is asynchronous, so
        // the add takes effect after onStart returns.
        transaction.add(R.id.contentLayout, recentsFragment, "recents")
            .commit()

    }

    override fun onStop() {
        // commitAllowingStateLoss is used because onStop can run after state has been saved, when
        // a plain commit would throw. Both children are removed so the next onStart shows recents
        // alone.
        childFragmentManager.beginTransaction().remove(recentsFragment).commitAllowingStateLoss()
        childFragmentManager.beginTransaction().remove(searchFragment).commitAllowingStateLoss()
        super.onStop()

    }

    /**
     * Called from onViewCreated, because every lookup here uses requireView(), which throws while
     * no view exists.
     */
    @SuppressLint("CheckResult")
    private fun setupClickListeners() {

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        requireView().findViewById<ImageView>(R.id.searchBtn).setOnClickListener {
            requireView().findViewById<EditText>(R.id.searchInput).visibility =
                View.VISIBLE
            requireView().findViewById<EditText>(R.id.searchInput).alpha = 0f
            requireView().findViewById<EditText>(R.id.searchInput).animate()
                .alpha(1f)
            requireView().findViewById<ImageView>(R.id.closeBtn).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.closeBtn).alpha = 0f
            // Passing null clears the end listener left by the close button's fade-out; otherwise
            // that listener would hide both views again when this fade-in ends.
            requireView().findViewById<ImageView>(R.id.closeBtn).animate()
                .alpha(1f).setListener(null)

            childFragmentManager.beginTransaction().replace(R.id.contentLayout, searchFragment)
                .commit()
        }

        requireView().findViewById<ImageView>(R.id.closeBtn)
            .setOnClickListener {
                // The placeholder is set before recents replace the search, so search shows it when
                // reopened.
                searchFragment.showPlaceholder()
                childFragmentManager.beginTransaction().replace(R.id.contentLayout, recentsFragment)
                    .commit()

                // Both views fade to alpha 0 and are set to GONE only when the close button's fade
                // ends, so they stay visible during the fade.
                requireView().findViewById<EditText>(R.id.searchInput).animate()
                    .alpha(0f)
                requireView().findViewById<ImageView>(R.id.closeBtn).animate()
                    .alpha(0f).setListener(object : AnimatorEndListener() {
                        override fun onAnimationEnd(animation: Animator) {
                            // view?. is used because the fade can end after the view is destroyed,
                            // when requireView() would throw.
                            view?.findViewById<ImageView>(R.id.closeBtn)?.visibility =
                                View.GONE

                            view?.findViewById<EditText>(R.id.searchInput)?.visibility =
                                View.GONE
                        }
                    })

            }

        // The watcher is attached when the Flowable is subscribed, and each string it emits goes
        // to searchFragment.search. With DROP, values arriving while the subscriber cannot take
        // more are discarded.
        Flowable.create<String>(FlowableOnSubscribe { emitter ->
            requireView().findViewById<EditText>(R.id.searchInput)
                .addTextChangedListener(SearchTextWatcher(emitter))
        }, BackpressureStrategy.DROP)
            .subscribe(Consumer {
                searchFragment.search(it)
            })
            .addTo(disposables)
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the CompositeDisposable usable, so the next onViewCreated
        // can add a new text subscription to it.
        disposables.clear()
        super.onDestroyView()
    }
}
