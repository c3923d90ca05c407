/*
 * Loads a thread's messages through ConversationInfoViewModel and lists them, or shows an empty
 * label when there are none. onCreate reads the thread id back from the arguments and builds the
 * view model. onViewCreated fetches the messages on a background thread and hands the list to
 * renderMessages on the main thread. A tap on a row either opens the local file in another app
 * through a FileProvider URI or asks the view model to download it. Both the load and the click
 * subscriptions go into disposables, which is cleared when the view is destroyed.
 */
package com.brivarex.chat.fragments.groupchannel.detail

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.MediaAdapter
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.FileMeta
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ConversationInfoViewModel
import timber.log.Timber
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_thread_media.*
import java.io.File

class ThreadMediaFragment : BaseFragment() {
    private lateinit var thread: String
    private lateinit var viewModel: ConversationInfoViewModel
    /**
     * clear() rather than dispose() keeps the container usable, so a recreated view can add new
     * subscriptions to it.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private lateinit var mediaAdapter: MediaAdapter

    companion object {
        /**
         * thread is lateinit and set here, or in onCreate from the arguments set here, so
         * onViewCreated throws if the fragment was built any other way.
         */
        fun newThread(thread: String): ThreadMediaFragment {
            val fragment = ThreadMediaFragment()
            fragment.thread = thread
            fragment.arguments = Bundle().apply { putString("thread", thread) }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments exist but lack "thread", the !! throws; with no arguments at all, thread
        // keeps the value set by newThread.
        arguments?.let { thread = it.getString("thread")!! }
        val app = context!!.applicationContext as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(ConversationInfoViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_thread_media, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On error the failure is only logged, and the layout keeps its inflated state.
        viewModel.getMessage(thread, 4)
                .ioMainSingle()
                .subscribe({
                    renderMessages(it)
                }, {
                    Timber.d(it, "failed loading message into ThreadMediaFragment")
                })
                .addTo(disposables)
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    private fun renderMessages(list: List<Message>) {
        if (list.isNotEmpty()) {

            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            val adapter = MediaAdapter(context!!, list)

            // The lambda captures this list, so each emitted index is read against the list given
            // to this render.
            adapter.clickPublisher.subscribe { index ->
                val message = list[index]
                // The cast throws if a tapped message carries any other meta type.
                val meta = message.meta as FileMeta
                val file = File(meta.localPath)

                // A missing path or a directory both fall through to the download branch.
                if (file.exists() && file.isFile) {
                    // A stored file whose message has any other priorityLevel gets no response to
                    // the tap.
                    if (message.priorityLevel == 64) {
                        try {
                            val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
                            var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                            // With no known type for the extension, the wildcard lets any viewer
                            // offer to open the file.
                            if (mimeType == null) mimeType = "*/*"

                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                // The read grant lets the receiving app open the content URI
                                // without file permissions of its own.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                // getUriForFile throws IllegalArgumentException unless this
                                // authority and the file's location match a FileProvider declared
                                // by the app.
                                val uri = FileProvider.getUriForFile(adapter.context, "${adapter.context.applicationContext.packageName}.fileProvider", file)
                                setDataAndType(uri, mimeType)
                            }

                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Timber.d("No handler for this type of file.")
                            Toaster.show(adapter.context, getString(R.string.no_app_for_file), 3)
                        }
                    }
                } else {
                    // the file is not stored locally yet
                    viewModel.downloadMedia(adapter.context, message)
                }
            }.addTo(disposables)

            // mediaAdapter is set only on this branch, so it stays uninitialised when the list is
            // empty.
            mediaAdapter = adapter

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = mediaAdapter
        } else {
            tvEmpty.visibility = View.VISIBLE
            // The string resource is formatted with "doc" as its argument.
            tvEmpty.text = getString(R.string.label_you_have_no_items_in_your_list, "doc")
            recyclerView.visibility = View.GONE
        }
    }
}
