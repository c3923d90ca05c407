/*
 * Builds a tabbed pager for the conversation between the signed-in user and a target user. After
 * dependency injection fills navEvents and userSession, onCreate reads targetId from the
 * arguments. onViewCreated creates a ChannelDetailPagerAdapter for their conversation id and links
 * it to both the pager and the tab strip. The back button publishes a GO_BACK request on
 * navEvents.
 */
package com.brivarex.chat.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ChannelDetailPagerAdapter
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.Message
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.customviews.PagerSlidingTabStrip
import javax.inject.Inject

class UserSharedMediaFragment : BaseFragment() {
    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    @Inject
    lateinit var userSession: CurrentUserHolder

    /**
     * Stays -1 without arguments; when arguments exist but lack the key, Bundle.getLong gives 0.
     */
    private var targetId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireContext().applicationContext as App).diComponent.inject(this)

        arguments?.let {
            targetId = it.getLong("targetId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channel_shares, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(view)

        // Requires a signed-in user, since user!! throws otherwise. The last argument is true when
        // the target is the user themselves.
        val adapter = ChannelDetailPagerAdapter(
            childFragmentManager,
            Message.buildConversationId(userSession.user!!.userId, targetId),
            requireContext(), userSession.user!!.userId == targetId)

        view.findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // Setting the limit to the page count keeps every tab's page alive instead of destroying
        // off-screen ones.
        view.findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = adapter.count
        val pagerStrip = view.findViewById<PagerSlidingTabStrip>(R.id.pagerStrip)
        pagerStrip.setViewPager(view.findViewById<ViewPager>(R.id.viewPager))
    }

    @SuppressLint("CheckResult", "SetTextI18n")
    private fun setupToolbar(view: View){
        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.shared)
    }

}
