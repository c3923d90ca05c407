/*
 * Wallet screen. onCreate gets a WalletViewModel scoped to this fragment. onViewCreated sets the
 * title and back button, subscribes to loadWallets to fill the wallet card with a progress bar
 * shown around the load, and wires the charge button to open DepositActivity. The subscription is
 * kept in disposable and disposed in onDestroyView so its callbacks stop touching the old view.
 */
package com.brivarex.chat.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.DepositActivity
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.WalletViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.text.NumberFormat

class WalletMainFragment : BaseFragment() {
    lateinit var viewModel: WalletViewModel
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProviders keeps the same WalletViewModel for this fragment across configuration
        // changes, built by AppViewModelFactory the first time.
        viewModel = ViewModelProviders
            .of(this, AppViewModelFactory(requireContext().applicationContext as App))
            .get(WalletViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wallet_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.title_wallet)

        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        disposable = viewModel.loadWallets().ioMainSingle()
            .doOnSubscribe {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
            .doFinally(Action {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            })
            .subscribe(Consumer { wallet ->
                view.findViewById<ConstraintLayout>(R.id.walletBg).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.walletHandle).text = wallet.handle
                // The balance uses the default locale's grouping, so 1234567 shows as "1,234,567
                // t" in a US locale.
                view.findViewById<TextView>(R.id.walletBalance).text = "${NumberFormat.getInstance().format(wallet.price)} t"
            }, Consumer {
                timber.log.Timber.d(it)
                // Failures are logged at debug level and reported with a toast.
                Toaster.show(requireContext(), getString(R.string.failed_getting_wallet_info), 3)
            })

        view.findViewById<TextView>(R.id.walletChargeBtn).setOnClickListener {
            // Passes the view model's wallet value under the key wallet.
            startActivity(Intent(requireContext(), DepositActivity::class.java)
                .putExtra("wallet", viewModel.wallet))
        }
    }

    override fun onDestroyView() {
        // Disposing here, before the view is gone, stops a late result from writing to destroyed
        // views.
        disposable?.dispose()
        super.onDestroyView()
    }

}
