/*
 * Shows a superuser screen with a title, a back button, a horizontal list of celebrities loaded
 * from the API, and two tappable rows. onCreate injects navEvents, api and userSession from the
 * app's DI component. onViewCreated sets the title and listeners and starts the celebrity request.
 * The request's disposable is kept so onDestroyView can cancel it, and failures go to ErrorLogger.
 */
package com.brivarex.chat.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.CelebAdapter
import com.brivarex.chat.api.Api
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.ioMainSingle
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import javax.inject.Inject

class SuperuserFragment : BaseFragment() {

    @Inject
    lateinit var navEvents: PublishProcessor<NavigationRequest>


    @Inject
    lateinit var api: Api

    @Inject
    lateinit var userSession: CurrentUserHolder

    /**
     * Holds the pending celebrity request; it stays null until onViewCreated subscribes.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requiredContext = context!!
        val app = requiredContext.applicationContext as App
        app.diComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_superuser, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.superuser)

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        // CelebrityUnwrapper strips the DataWrapper. A response with null data makes the map
        // throw, which ends the chain with an error that goes to ErrorLogger instead of the list
        // callback.
        val disp = api.getCelebrities()
            .map(CelebrityUnwrapper)

        disposable = disp.ioMainSingle()
            .subscribe({ celebrities ->
                run {
                    // This callback can only run while the view exists, because onDestroyView
                    // disposes the request. The list scrolls horizontally, and context!! throws if
                    // the fragment has no context by then.
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                        LinearLayoutManager(
                            context,
                            LinearLayoutManager.HORIZONTAL,
                            false
                        )

                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                        CelebAdapter(context!!, celebrities)

                }
            }, ErrorLogger)

        requireView().findViewById<LinearLayout>(R.id.vasWrapper).setOnClickListener {
            val user = userSession.user!!
            user.phone.isNullOrEmpty()
        }

        requireView().findViewById<LinearLayout>(R.id.walletWrapper)
            .setOnClickListener(NoOpClickListener)
    }


    override fun onDestroyView() {
        disposable?.dispose()

        super.onDestroyView()
    }

}
