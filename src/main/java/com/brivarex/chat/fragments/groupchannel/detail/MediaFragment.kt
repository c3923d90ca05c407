/*
 * Shows the media messages of one thread in a three-column grid, or an empty-state text when there
 * are none. newInstance sets the thread id and also stores it in the arguments bundle, which
 * onCreate reads back. onCreate gets the ConversationInfoViewModel, onViewCreated requests
 * messages of type 1 through ioMainSingle, and showMedia builds the adapter from the result. The
 * load subscription and the click subscription share one CompositeDisposable, which is cleared in
 * onDestroyView.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MediaAdapter
import com.brivarex.chat.entities.Message
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_pager_media.*
import java.util.ArrayList

class MediaFragment : BaseFragment() {

    private lateinit var thread: String

    private lateinit var viewModel: ConversationInfoViewModel
    private lateinit var mediaAdapter: MediaAdapter

    private var disposables = CompositeDisposable()


    companion object MediaFragmentCompanion {
        fun newInstance(thread: String): MediaFragment {
            val fragment = MediaFragment()
            fragment.thread = thread
            // The arguments copy survives recreation by the system; the direct field assignment
            // above does not.
            fragment.arguments = Bundle().apply { putString("thread", thread) }
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes arguments without a thread entry fail here instead of at the later lateinit
        // read.
        arguments?.let { thread = it.getString("thread")!! }

        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(ConversationInfoViewModel::class.java)

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pager_media, container, false)
    }


    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // message type 1: media
        viewModel.getMessage(thread, 1).ioMainSingle()
                .subscribe({
                    showMedia(it)
                }, MediaLoadErrorHandler).addTo(disposables)

    }


    private fun showMedia(it: List<Message>) {

        if (it.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            this@MediaFragment.mediaAdapter = MediaAdapter(context!!, it)

            // Each click emits a position, which is looked up in the adapter's userMedias and
            // passed to openMedia as a one-item list.
            this@MediaFragment.mediaAdapter.clickPublisher.subscribe {
                val selected = ArrayList<Message>()
                selected.add(this@MediaFragment.mediaAdapter.userMedias[it])
                viewModel.openMedia(selected)
            }.addTo(this@MediaFragment.disposables)

            recyclerView.layoutManager = GridLayoutManager(context, 3)
            recyclerView.adapter = this@MediaFragment.mediaAdapter
        } else {
            tvEmpty.visibility = View.VISIBLE
            // The literal word media fills the empty_files format string.
            tvEmpty.text = getString(R.string.empty_files, "media")
            recyclerView.visibility = View.GONE
        }

    }


    override fun onDestroyView() {

        // clear disposes the subscriptions but leaves the container usable, so a view created
        // again from the back stack can add new ones.
        disposables.clear()

        super.onDestroyView()
    }

}
