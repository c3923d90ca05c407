/*
 * Lists the voice messages of one thread vertically, and plays or pauses a message when its item
 * is clicked. The thread id is set by newInstance and restored from the arguments in onCreate.
 * onViewCreated then loads messages of type 6, and showMessages builds a MediaAdapter from them.
 * Clicks go to VoiceClickHandler, which reaches voicePlayer through this fragment's viewModel; for
 * that reason the field is internal. Playback stops in onStop, while the subscriptions live until
 * onDestroyView.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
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
import kotlinx.android.synthetic.main.fragment_pager_voice.*

class VoiceFragment : BaseFragment() {

    private lateinit var thread: String

    internal lateinit var viewModel: ConversationInfoViewModel
    private lateinit var mediaAdapter: MediaAdapter

    private var disposables = CompositeDisposable()


    companion object VoiceFragmentCompanion {
        fun newInstance(thread: String): VoiceFragment {
            val fragment = VoiceFragment()
            fragment.thread = thread
            fragment.arguments = Bundle().apply { putString("thread", thread) }
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes arguments without a thread entry fail here.
        arguments?.let { thread = it.getString("thread")!! }

        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(ConversationInfoViewModel::class.java)

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pager_voice, container, false)
    }


    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // message type 6: voice
        viewModel.getMessage(thread, 6).ioMainSingle()
                .subscribe({
                    showMessages(it)
                }, VoiceLoadErrorHandler).addTo(disposables)

    }


    private fun showMessages(it: List<Message>) {
        if (it.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            val adapter = MediaAdapter(context!!, it)
            // The click subscription joins disposables, so it ends together with the load when the
            // view is destroyed.
            adapter.clickPublisher.subscribe(VoiceClickHandler(adapter,this,it))
                    .addTo(disposables)

            this@VoiceFragment.mediaAdapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(context!!)
            recyclerView.adapter = this@VoiceFragment.mediaAdapter

        } else {
            tvEmpty.visibility = View.VISIBLE
            // The literal word voice fills the empty_files format string.
            tvEmpty.text = getString(R.string.empty_files, "voice")
            recyclerView.visibility = View.GONE
        }
    }


    override fun onStop() {
        // Stops playback whenever the fragment leaves the screen; the loaded list and its
        // subscriptions stay until onDestroyView.
        viewModel.voicePlayer.stop()
        super.onStop()
    }


    override fun onDestroyView() {

        disposables.clear()

        super.onDestroyView()
    }
}
