/*
 * Shows a payment dialog that runs an in-app purchase through IabHelper and reports the outcome to
 * confirmListener. On create it binds a PaymentViewModel scoped to the hosting MainActivity and
 * fetches the product. Once the product loads it sets up billing, then checks inventory for the
 * product's sku, verifying an owned purchase or launching the purchase flow otherwise.
 * Verification results arrive on paymentPublisher; a verified purchase is consumed, and a
 * successful consume dismisses the dialog with SUCCESS. Failures go through reportFailure, which
 * dismisses and sends FAILED with a reason.
 */
package com.brivarex.chat.helpers.dialogs

import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.MarketProduct
import com.brivarex.chat.entities.StoreProvider
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.iab.IabHelper
import com.brivarex.chat.helpers.iab.IabResult
import com.brivarex.chat.helpers.iab.Inventory
import com.brivarex.chat.helpers.iab.Purchase
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.PaymentViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class PaymentDialog(private val mContext: Context,
                    private val title: String = mContext.getString(R.string.payment),
                    private val content: String = mContext.getString(R.string.please_wait),
                    private val confirmListener: (PaymentDialog, Pair<PaymentStatus,Any>)->Unit,
                    cancelable:Boolean = true,
                    cancelListener:DialogInterface.OnCancelListener? = null)
    : Dialog(mContext,cancelable,cancelListener), IabHelper.OnConsumeFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {

    companion object {
        /**
         * Held in the companion, so every dialog instance shares one helper, which setupBilling
         * replaces each run; reading it before any assignment throws.
         */
        lateinit var iabHelper: IabHelper
    }

    /**
     * Sent as the first element of the pair given to confirmListener; the second is -1 for SUCCESS
     * and CANCEL and the reason string for FAILED.
     */
    enum class PaymentStatus {
        SUCCESS, FAILED, CANCEL
    }
    private lateinit var viewModel:PaymentViewModel

    /**
     * Becomes true only after billing setup succeeds and gates the inventory query.
     */
    private var isReady = false

    /**
     * Set from either the purchase flow or the inventory query, and must be set before
     * PURCHASE_VERIFIED arrives, since that branch consumes it.
     */
    private lateinit var purchase: Purchase

    private lateinit var product: MarketProduct

    private val disposables = CompositeDisposable()


    override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
        if(result.isSuccess){
            // The stored purchase is what the PURCHASE_VERIFIED handler in onCreate later
            // consumes.
            this.purchase = purchase!!
            viewModel.verifyPurchase(purchase.developerPayload, purchase.token)
        }else{
            reportFailure(mContext.getString(R.string.reason_purchase_failed))
        }
    }

    override fun onConsumeFinished(purchase: Purchase, result: IabResult) {
        if(result.isSuccess){
            dismiss()
            confirmListener(this,PaymentStatus.SUCCESS to -1)
        }else{
            reportFailure(mContext.getString(R.string.reason_consume_failed))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_payment)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val titleTV:TextView = findViewById(R.id.titleTV)!!
        titleTV.text = title

        val contentTV:TextView = findViewById(R.id.contentTV)!!
        contentTV.text = content

        val app = mContext.applicationContext as App

        // mContext must be a MainActivity. The ViewModel is scoped to that activity, so its
        // PaymentViewModel instance is shared with the activity.
        viewModel = ViewModelProviders.of(mContext as MainActivity, AppViewModelFactory(app))
            .get(PaymentViewModel::class.java)

        // cancel() also fires any cancelListener given to the constructor, before CANCEL is
        // reported.
        findViewById<TextView>(R.id.dismissBtn)!!.setOnClickListener {
            cancel()
            confirmListener(this, PaymentStatus.CANCEL to -1)
        }

        // Only the verified and verify-failed statuses act; the subscription joins disposables so
        // onStop and onDetachedFromWindow end it.
        viewModel.paymentPublisher.ioMainFlowable().subscribe {
            when(it.first){
                PaymentViewModel.PurchaseStatus.PURCHASE_VERIFIED -> {
                    iabHelper.consumeAsync(purchase,this)
                }
                PaymentViewModel.PurchaseStatus.PURCHASE_VERIFY_FAILED -> {
                    reportFailure(mContext.getString(R.string.reason_verify_failed))
                }
                else -> {
                }
            }
        }.addTo(disposables)

        loadProduct()
    }

    @SuppressLint("CheckResult")
    private fun loadProduct(){
       // product is assigned before setupBilling because the inventory query and purchase flow
       // read product.sku.
       viewModel.fetchProduct().ioMainSingle()
           .subscribe({
               product = it
               setupBilling()
           },{
               Toaster.show(context, context.getString(R.string.ERROR2), 3)
               timber.log.Timber.e(it)
           })
    }

    private fun setupBilling(){
        val provider = StoreProvider.current()!!
        iabHelper = IabHelper(mContext, provider)
        iabHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if(result.isSuccess){
                    isReady =true
                    checkOwnedPurchase()
                }else{
                    reportFailure(mContext.getString(R.string.payment_service_not_available))
                }
            }
        })
    }

    private fun checkOwnedPurchase(){
        if(isReady) {
            iabHelper.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                override fun onQueryInventoryFinished(result: IabResult, inv: Inventory?) {
                    if (result.isSuccess) {
                        // An already owned sku is verified and consumed rather than bought again.
                        if(inv!!.hasPurchase(product.sku)) {
                            purchase = inv.getPurchase(product.sku)
                            viewModel.verifyPurchase(purchase.developerPayload,purchase.token)
                        }else{
                            // The last argument passes product.paymentId, which comes back as
                            // developerPayload in onIabPurchaseFinished for verification.
                            iabHelper.launchPurchaseFlow(mContext as MainActivity, product.sku,2145,this@PaymentDialog,product.paymentId)
                        }
                    }else{
                        // A failed inventory query does not stop the payment; it falls through to
                        // a fresh purchase flow.
                        iabHelper.launchPurchaseFlow(mContext as MainActivity, product.sku,2145,this@PaymentDialog,product.paymentId)
                    }
                }
            })
        }
    }

    /**
     * Each failure path ends here: log the reason, close the dialog, then hand FAILED and the
     * reason to the caller.
     */
    private fun reportFailure(reason:String){
        timber.log.Timber.d(reason)
        dismiss()
        confirmListener(this,PaymentStatus.FAILED to reason)
    }

    override fun onStop() {
        // This dialog sets the helper up only once its product loads; cancelled before that, there is none to dispose.
        if (::product.isInitialized) iabHelper.dispose()
        // CompositeDisposable.dispose is idempotent, so running it again in onDetachedFromWindow
        // is harmless.
        disposables.dispose()
        super.onStop()
    }

    override fun onDetachedFromWindow() {
        disposables.dispose()
        super.onDetachedFromWindow()
    }
}
