/*
 * Shows a list of nearby users around the location held by FriendFinderMapFragment. Each time the
 * fragment becomes visible it waits half a second, then either queries the view model's geoFinder
 * with the current location and search radius or shows the not-found label. Loading start and end
 * go out through the companion's publisher so the parent fragment can show and hide its indicator.
 * Results fill a LocationAdapter that is built once per view and updated after that. Subscriptions
 * sit in viewDisposables, which is cleared together with the adapter in onDestroyView.
 */
package com.brivarex.chat.fragments.friendfinder

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.LocationAdapter
import com.brivarex.chat.entities.geo.GeoFinder
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.LocationViewModel
import timber.log.Timber
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit

class NearbyFriendsFragment: BaseFragment() {

    private lateinit var viewModel: LocationViewModel
    private var adapter: LocationAdapter? = null

    companion object NearbyFriendsCompanion{

        fun create(actionsPublisher: PublishProcessor<Pair<MainFriendFinderFragment.LoadingState, Any?>>): NearbyFriendsFragment {
            // The publisher lives in the companion, not the instance, so every instance emits to
            // whichever publisher was passed last.
            NearbyFriendsCompanion.actionsPublisher = actionsPublisher
            return NearbyFriendsFragment()
        }

        // Carries loading state events to the parent fragment.
        var actionsPublisher: PublishProcessor<Pair<MainFriendFinderFragment.LoadingState, Any?>> = PublishProcessor.create()

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       // The view model is scoped to this fragment, and context!! relies on the fragment being
       // attached, which holds in onCreate.
       viewModel = ViewModelProviders.of(this,AppViewModelFactory(context!!.applicationContext as App)).get(LocationViewModel::class.java)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nearby_friends,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    @SuppressLint("CheckResult")
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)

        if (visible){

            // After a 500 ms delay the check runs through ioMainSingle; errors go to the empty
            // handler and are dropped.
            Single.just(true).delay(500,TimeUnit.MILLISECONDS)
                    .ioMainSingle()
                    .subscribe({

                        if (FriendFinderMapFragment.currentLocation != null) {
                            loadFriends()
                        }else{
                            requireView().findViewById<TextView>(R.id.tvNotFound).visibility= View.VISIBLE
                        }

                    }, { })
                    .addTo(viewDisposables)




        }

    }

    private fun loadFriends(){
        // doOnSubscribe sends SHOW_LOADING when the query starts. doFinally sends HIDE_LOADING on
        // success, on error and on disposal, so clearing viewDisposables also hides the indicator.
        viewModel.geoFinder(FriendFinderMapFragment.currentLocation!!.latitude,FriendFinderMapFragment.currentLocation!!.longitude,FriendFinderMapFragment.searchRadius)
                .delay(500,TimeUnit.MILLISECONDS)
                .ioMainSingle()
                .doOnSubscribe { actionsPublisher.onNext(Pair(MainFriendFinderFragment.LoadingState.SHOW_LOADING,null)) }
                .doFinally { actionsPublisher.onNext(Pair(MainFriendFinderFragment.LoadingState.HIDE_LOADING,null)) }

                .subscribe({

                    // For an empty result the label is shown and an empty list is still passed on,
                    // so the adapter drops entries from an earlier search.
                    if (!it.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvNotFound).visibility= View.GONE
                        showFriends(it)
                    }else {
                        requireView().findViewById<TextView>(R.id.tvNotFound).visibility= View.VISIBLE
                        showFriends(ArrayList())
                    }

                }, {
                    // On failure the label is shown, the error is logged and a toast appears,
                    // while any list already shown stays as it was.
                    requireView().findViewById<TextView>(R.id.tvNotFound).visibility= View.VISIBLE
                    Timber.e(it)
                    Toaster.show(context!!, getString(R.string.ERROR2), 3)
                }).addTo(viewDisposables)
    }

    private fun showFriends(list:List<GeoFinder>){
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility= View.VISIBLE

        if (adapter == null) {
            val mAdapter = LocationAdapter(context!!, list as MutableList<GeoFinder>)

            val subscribe = mAdapter.clickPublisher.subscribe {
                // The clicked position indexes the adapter's current locations, so after
                // updateLocations it points into the newest list.
                viewModel.openConversation(mAdapter.locations[it])

            }
            subscribe.addTo(viewDisposables)
            this.adapter = mAdapter


            requireView().findViewById<RecyclerView>(R.id.recyclerView).run {

                layoutManager = LinearLayoutManager(context)
                adapter = this@NearbyFriendsFragment.adapter
            }
        } else {
            // Later loads reuse the same adapter and scroll back to the first item.
            adapter!!.updateLocations(list)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        }
    }

    /**
     * Holds subscriptions that must end with the view.
     */
    private val viewDisposables = CompositeDisposable()
    private val pauseDisposables = CompositeDisposable()


    override fun onPause() {

        pauseDisposables.clear()
        super.onPause()
    }

    override fun onDestroyView() {
        // Clearing the adapter makes the next view build a fresh one and bind it to its new
        // RecyclerView.
        adapter = null
        viewDisposables.clear()
        super.onDestroyView()
    }



}
