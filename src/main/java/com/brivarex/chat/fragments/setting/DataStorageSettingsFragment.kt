/*
 * Shows how much space the "Stars" folder on external storage takes and offers to empty it.
 * onCreate obtains the view model, and onViewCreated wires the toolbar, starts the size
 * calculation and sets up the clear action behind a confirmation dialog. Clearing recalculates the
 * size once it completes. All subscriptions go into one container that is cleared when the view is
 * destroyed.
 */
package com.brivarex.chat.fragments.setting

import android.os.Bundle
import android.os.Environment
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.SettingsViewModel2
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.io.File

class DataStorageSettingsFragment : BaseFragment(){

    lateinit var viewModel: SettingsViewModel2
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App))
                .get(SettingsViewModel2::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_data_storage_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tvTitle)
                .text = getString(R.string.dataStorage)

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        // The size is computed each time the view is created, not cached.
        loadStorageUsage()

        requireView().findViewById<CardView>(R.id.clearAll).setOnClickListener {

            ConfirmDialog(context!!, getString(R.string.clear_all_files), getString(R.string.clear_all_files_desc)
                    , {
                // Built the same way as in loadStorageUsage, so the folder that is cleared is the
                // one that was measured.
                val dir = File(Environment.getExternalStorageDirectory(),
                        "Stars").absolutePath

                // Only success is handled here; after clearing, the size is reloaded so the label
                // shows the new usage.
                viewModel.clearDirectory(dir)
                        .ioMainCompletable()
                        .subscribe {
                            Toaster.show(context!!, getString(R.string.cleared_all_files), 1)
                            loadStorageUsage()
                        }
                        .addTo(disposables)
            }).show()
        }
    }

    override fun onDestroyView() {
        // Clears pending size and clear subscriptions, whose callbacks use requireView() and
        // context!!, which would throw once the view is gone.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Runs the size calculation through ioMainSingle and shows the result in storageUsage, hiding
     * the label and showing a spinner while it works.
     */
    private fun loadStorageUsage() {
        val dir = File(Environment.getExternalStorageDirectory(),
                "Stars").absolutePath

        // Errors go to DataStorageErrorLogger, and the usage label then stays hidden.
        viewModel.calculateSize(dir)
                .ioMainSingle()
                .doOnSubscribe {
                    requireView().findViewById<TextView>(R.id.storageUsage)
                            .visibility = View.GONE
                    requireView().findViewById<ProgressBar>(R.id.allProgress)
                            .visibility = View.VISIBLE
                }
                .doFinally {
                    // The spinner is hidden on success and on error alike; the label reappears
                    // only on success.
                    requireView().findViewById<ProgressBar>(R.id.allProgress)
                            .visibility = View.GONE
                }
                .subscribe(
                        {
                            requireView().findViewById<TextView>(R.id.storageUsage)
                                    .visibility = View.VISIBLE
                            // Turns the byte count into a short human-readable size for the
                            // current locale.
                            requireView().findViewById<TextView>(R.id.storageUsage)
                                    .text = Formatter.formatShortFileSize(context, it)

                        },
                        DataStorageErrorLogger
                )
                .addTo(disposables)
    }
}
