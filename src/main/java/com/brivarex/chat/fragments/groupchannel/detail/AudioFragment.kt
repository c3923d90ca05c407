/*
 * Shows the messages the view model returns for one thread as a list, or an empty-state text when
 * there are none, and opens the player when a row is tapped. The thread id comes from newInstance
 * or from the arguments in onCreate and must be set before onViewCreated asks the view model for
 * messages. showMessages switches visibility between the RecyclerView and tvEmpty, and passes the
 * adapter's clicks to PlayerLauncher together with the full list. Every subscription goes into one
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import com.brivarex.chat.helpers.ioMainSingle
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
import com.brivarex.chat.adapters.MediaAdapter
import com.brivarex.chat.entities.Message
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.player.PlayerLauncher
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import io.reactivex.disposables.CompositeDisposable

class AudioFragment : BaseFragment() {
    private lateinit var viewModel: ConversationInfoViewModel
    private lateinit var thread:String
    /**
     * Holds both the load subscription and the adapter click subscription. clear() keeps the
     * container usable, so a view recreated from the back stack can add new subscriptions.
     */
    private val disposables = CompositeDisposable()
    private lateinit var mediaAdapter:MediaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs both for newInstance fragments and for fragments the system rebuilds. If the
        // arguments lack "thread", the !! throws a NullPointerException.
        arguments?.let { thread = it.getString("thread")!! }
        viewModel = ViewModelProviders.of(this,AppViewModelFactory(requireContext().applicationContext as App )).get(ConversationInfoViewModel::class.java)
    }
    companion object{
        /**
         * Sets thread directly on the instance and in the arguments, from which onCreate sets it on
         * a fragment the system rebuilds. onViewCreated reads it, so a fragment built any other way
         * throws UninitializedPropertyAccessException there.
         */
        fun newInstance(thread:String):AudioFragment{
            val instance = AudioFragment()
            instance.thread = thread
            instance.arguments = Bundle().apply { putString("thread", thread) }
            return instance
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audio,container,false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // showMessages runs only on success. On an error the layout keeps its inflated state and
        // only a debug log is written.
        disposables.add(
            viewModel.getMessage(thread,3).ioMainSingle()
                .subscribe({ messages ->
                    showMessages(messages)
                },{
                    timber.log.Timber.d(it,"failed loading message into AudioFragment")
                })
        )
    }
    private fun showMessages(messages:List<Message>){
        if (messages.isNotEmpty()){
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
            // The adapter and the click handler share the same list, so the playlist given to the
            // player matches the rows shown.
            mediaAdapter = MediaAdapter(requireContext(),messages)
            disposables.add(
                mediaAdapter.clickPublisher.subscribe{
                    // Passes whatever clickPublisher emits for the tap, along with the complete
                    // list.
                    PlayerLauncher.startPlaylist(mediaAdapter.context,messages,it)
                }
            )
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mediaAdapter
        }else{
            requireView().findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            // Fills the format argument of str_no_x_message with "audio".
            requireView().findViewById<TextView>(R.id.tvEmpty).text = getString(R.string.str_no_x_message,"audio")
        }
    }

    override fun onDestroyView() {
        // Cleared before super so that no pending result or click reaches the view being torn
        // down.
        disposables.clear()
        super.onDestroyView()
    }
}
