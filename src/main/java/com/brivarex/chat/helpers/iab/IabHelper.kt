/*
 * Talks to the billing service over a raw binder. startSetup binds to it and, once connected,
 * checks that in-app items are supported, setting setupDone; until then every other call fails
 * with a bad-state result. Inventory queries and consumes make blocking binder calls on a new
 * thread and post their listener on the main looper, and they drop it once dispose has run. A
 * purchase launches the store's buy intent from the activity. It is finished when the activity
 * passes its result to handleActivityResult with the same request code. Every binder call goes
 * through call, which marshals the arguments and reads the reply.
 */
package com.brivarex.chat.helpers.iab

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.brivarex.chat.entities.StoreProvider

/**
 * In-app billing through a store's billing service (the IInAppBillingService protocol, version 3),
 * which the store app provides under the provider's bind action and package. Without such a
 * service on the device, setup reports billing unavailable. Purchases whose signature does not
 * verify with the provider's public key are treated as failed.
 */
class IabHelper(context: Context, private val provider: StoreProvider) {

    /**
     * Told once per startSetup: on the caller's thread when nothing can be bound, otherwise on the
     * main thread that delivers onServiceConnected.
     */
    interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    /**
     * inv is null whenever the result is not a success.
     */
    interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult, inv: Inventory?)
    }

    interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?)
    }

    interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: Purchase, result: IabResult)
    }

    /**
     * Binding and unbinding both use the application context, so they match whatever context the
     * helper was given.
     */
    private val context = context.applicationContext
    /**
     * Posts the results of the background threads back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set on connect and cleared on disconnect or dispose; call fails with bad state while it is
     * null.
     */
    private var service: IBinder? = null
    private var connection: ServiceConnection? = null
    /**
     * True only after isBillingSupported answered OK; checkSetup needs it together with a bound
     * service.
     */
    private var setupDone = false
    /**
     * Once set, connection callbacks and posted results are dropped; nothing resets it.
     */
    private var disposed = false
    /**
     * Matched by handleActivityResult; 0 until a purchase flow starts.
     */
    private var purchaseRequestCode = 0
    /**
     * The one pending purchase: a new flow replaces it, and its result clears it.
     */
    private var purchaseListener: OnIabPurchaseFinishedListener? = null

    fun startSetup(listener: OnIabSetupFinishedListener) {
        val action = provider.billingAction
        val pkg = provider.packageName
        // Without both a bind action and a package, the listener is told at once and nothing is
        // bound.
        if (action.isNullOrEmpty() || pkg.isNullOrEmpty()) {
            listener.onIabSetupFinished(IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."))
            return
        }
        // setPackage confines the intent to the store's app, so only that app's service can answer
        // it.
        val intent = Intent(action).setPackage(pkg)
        val connection = object : ServiceConnection {
            // A disconnect only drops the binder. setupDone stays true, but checkSetup fails until
            // onServiceConnected runs again.
            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }

            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // A connection arriving after dispose is ignored, and the listener is never told.
                if (disposed) return
                service = binder
                // Any exception from the support check is reported as IABHELPER_REMOTE_EXCEPTION
                // (-1001).
                val response = try {
                    isBillingSupported()
                } catch (e: Exception) {
                    IABHELPER_REMOTE_EXCEPTION
                }
                setupDone = response == BILLING_RESPONSE_RESULT_OK
                listener.onIabSetupFinished(
                    if (setupDone) IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                    else IabResult(response, "Error checking for billing v3 support.")
                )
            }
        }
        // bindService is not tried when no service answers the intent; a SecurityException from
        // binding also counts as billing unavailable.
        val bound = try {
            context.packageManager.queryIntentServices(intent, 0).isNotEmpty() &&
                    context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        if (bound) {
            // Stored only when bound, so dispose unbinds only a connection that exists.
            this.connection = connection
        } else {
            listener.onIabSetupFinished(IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."))
        }
    }

    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        // Runs the blocking binder calls off the caller's thread.
        Thread {
            // Stays null unless every page of the query succeeds.
            var inventory: Inventory? = null
            val result = try {
                checkSetup()
                inventory = queryPurchases()
                IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
            } catch (e: IabException) {
                e.result
            } catch (e: Exception) {
                IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.")
            }
            // Delivered on the main thread, and not at all if dispose ran in the meantime.
            mainHandler.post { if (!disposed) listener.onQueryInventoryFinished(result, inventory) }
        }.start()
    }

    fun launchPurchaseFlow(
        activity: Activity, sku: String, requestCode: Int,
        listener: OnIabPurchaseFinishedListener, extraData: String?
    ) {
        // Runs on the caller's thread, including the synchronous getBuyIntent call; every failure
        // goes to the listener and none is thrown.
        try {
            checkSetup()
            // A null extraData is sent as an empty developer payload.
            val buyIntentBundle = getBuyIntent(sku, extraData ?: "")
            val response = responseCode(buyIntentBundle)
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(IabResult(response, "Unable to buy item"), null)
                return
            }
            // An OK response that carries no buy intent is treated as a bad response.
            val pendingIntent = buyIntentBundle?.getParcelable<PendingIntent>(RESPONSE_BUY_INTENT)
                ?: throw IabException(IabResult(IABHELPER_BAD_RESPONSE, "No buy intent."))
            // Saved before the store's activity starts, so that handleActivityResult can match its
            // result to this listener.
            purchaseRequestCode = requestCode
            purchaseListener = listener
            activity.startIntentSenderForResult(pendingIntent.intentSender, requestCode, Intent(), 0, 0, 0)
        } catch (e: IabException) {
            listener.onIabPurchaseFinished(e.result, null)
        } catch (e: Exception) {
            // For example, a SendIntentException thrown while starting the flow.
            listener.onIabPurchaseFinished(IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null)
        }
    }

    /**
     * Takes the store's answer to a purchase flow; returns false when the request code is not the
     * purchase's.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Any other request code belongs to another caller and is left for it.
        if (requestCode != purchaseRequestCode) return false
        // A matching code with no pending purchase, because none was started or it was already
        // answered, is still reported as handled.
        val listener = purchaseListener ?: return true
        // Cleared before the listener runs, so each purchase gets exactly one answer.
        purchaseListener = null
        if (data == null) {
            listener.onIabPurchaseFinished(IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null)
            return true
        }
        // A missing or non-numeric RESPONSE_CODE extra counts as OK.
        val response = data.extras?.get(RESPONSE_CODE).let { (it as? Number)?.toInt() ?: BILLING_RESPONSE_RESULT_OK }
        val purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA)
        val signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE)
        when {
            // Success needs RESULT_OK, an OK code, both data and signature, and a signature that
            // verifies with the provider's key. For example, RESULT_OK with response 7 falls to
            // the last branch and reports 7.
            resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK -> {
                if (purchaseData == null || signature == null) {
                    listener.onIabPurchaseFinished(IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null)
                } else if (!Security.verifyPurchase(provider.signature, purchaseData, signature)) {
                    listener.onIabPurchaseFinished(IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null)
                } else {
                    listener.onIabPurchaseFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), Purchase(ITEM_TYPE_INAPP, purchaseData, signature))
                }
            }
            // A cancelled activity reports user-cancelled whatever the response code says.
            resultCode == Activity.RESULT_CANCELED ->
                listener.onIabPurchaseFinished(IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null)
            else ->
                listener.onIabPurchaseFinished(IabResult(response, "Problem purchasing item."), null)
        }
        return true
    }

    fun consumeAsync(purchase: Purchase, listener: OnConsumeFinishedListener) {
        Thread {
            val result = try {
                checkSetup()
                // An empty token is reported without asking the service.
                if (purchase.token.isEmpty()) {
                    IabResult(IABHELPER_MISSING_TOKEN, "Missing token for sku ${purchase.sku}")
                } else {
                    // The service's own code becomes the result, so a failed consume reports, for
                    // example, 8.
                    val response = consumePurchase(purchase.token)
                    IabResult(response, if (response == BILLING_RESPONSE_RESULT_OK) "Successful consume of sku ${purchase.sku}" else "Error consuming sku ${purchase.sku}")
                }
            } catch (e: IabException) {
                e.result
            } catch (e: Exception) {
                IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.")
            }
            mainHandler.post { if (!disposed) listener.onConsumeFinished(purchase, result) }
        }.start()
    }

    fun dispose() {
        // Set first, so that results already posted and a connection still arriving are both
        // dropped.
        disposed = true
        setupDone = false
        connection?.let {
            try {
                // Unbinding a connection the system no longer holds throws
                // IllegalArgumentException, which is ignored here.
                context.unbindService(it)
            } catch (e: IllegalArgumentException) {
            }
        }
        connection = null
        service = null
        purchaseListener = null
    }

    private fun checkSetup() {
        // Both checks are needed, because setupDone stays true after a disconnect.
        if (!setupDone || service == null) {
            throw IabException(IabResult(IABHELPER_BAD_STATE, "IAB helper is not set up."))
        }
    }

    private fun queryPurchases(): Inventory {
        val inventory = Inventory()
        var continuationToken: String? = null
        // Pages through the owned items, since each reply may carry a continuation token for the
        // next page. For example, a first page with a token and a second without one make two
        // calls.
        do {
            val owned = getPurchases(continuationToken)
            val response = responseCode(owned)
            // A non-OK code or a null bundle on any page fails the whole query and discards the
            // pages already read.
            if (response != BILLING_RESPONSE_RESULT_OK || owned == null) {
                throw IabException(IabResult(response, "Error refreshing inventory (querying owned items)."))
            }
            val data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST) ?: arrayListOf()
            val signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST) ?: arrayListOf()
            for (i in data.indices) {
                // The data and signature lists are paired by index; an entry with no signature at
                // its index is skipped.
                val signature = signatures.getOrNull(i) ?: continue
                // Purchases that fail verification are left out without an error; a sku seen twice
                // keeps the later purchase.
                if (Security.verifyPurchase(provider.signature, data[i], signature)) {
                    inventory.addPurchase(Purchase(ITEM_TYPE_INAPP, data[i], signature))
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN)
        } while (!continuationToken.isNullOrEmpty())
        return inventory
    }

    /**
     * A reply with no RESPONSE_CODE counts as OK; a value that is not a number is a bad response.
     */
    private fun responseCode(bundle: Bundle?): Int =
        when (val o = bundle?.get(RESPONSE_CODE)) {
            null -> BILLING_RESPONSE_RESULT_OK
            is Number -> o.toInt()
            else -> IABHELPER_BAD_RESPONSE
        }

    // The IInAppBillingService calls, marshalled as its AIDL proxy does.

    private fun isBillingSupported(): Int = call(TRANSACTION_IS_BILLING_SUPPORTED, { data ->
        data.writeInt(API_VERSION)
        // The arguments follow the interface token in the service method's parameter order, which
        // the service reads back in the same order.
        data.writeString(context.packageName)
        data.writeString(ITEM_TYPE_INAPP)
    }) { reply -> reply.readInt() }

    private fun getBuyIntent(sku: String, developerPayload: String): Bundle? = call(TRANSACTION_GET_BUY_INTENT, { data ->
        data.writeInt(API_VERSION)
        data.writeString(context.packageName)
        data.writeString(sku)
        data.writeString(ITEM_TYPE_INAPP)
        data.writeString(developerPayload)
    }) { reply -> readBundle(reply) }

    private fun getPurchases(continuationToken: String?): Bundle? = call(TRANSACTION_GET_PURCHASES, { data ->
        data.writeInt(API_VERSION)
        data.writeString(context.packageName)
        data.writeString(ITEM_TYPE_INAPP)
        // A null token asks for the first page.
        data.writeString(continuationToken)
    }) { reply -> readBundle(reply) }

    private fun consumePurchase(token: String): Int = call(TRANSACTION_CONSUME_PURCHASE, { data ->
        data.writeInt(API_VERSION)
        data.writeString(context.packageName)
        data.writeString(token)
    }) { reply -> reply.readInt() }

    /**
     * A nullable Bundle is marshalled as a flag int, 0 for null, followed by its contents.
     */
    private fun readBundle(reply: Parcel): Bundle? =
        if (reply.readInt() != 0) Bundle.CREATOR.createFromParcel(reply) else null

    private fun <T> call(code: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        // Fails with bad state when the service is not connected, or no longer is.
        val binder = service ?: throw IabException(IabResult(IABHELPER_BAD_STATE, "Billing service is not connected."))
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The interface token lets the service check that the caller names its interface.
            data.writeInterfaceToken(DESCRIPTOR)
            write(data)
            // Flags 0 make the call synchronous: it blocks until the service replies.
            binder.transact(code, data, reply, 0)
            // Rethrows an exception the service wrote to the reply, before any result is read.
            reply.readException()
            return read(reply)
        } finally {
            // Both parcels go back to the pool whether the call succeeded or threw.
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * Carries a result out of the inner steps; the public methods catch it and pass its result to
     * the listener.
     */
    private class IabException(val result: IabResult) : Exception(result.message)

    companion object {
        /**
         * Response codes that the billing service itself returns.
         */
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3
        const val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4
        const val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5
        const val BILLING_RESPONSE_RESULT_ERROR = 6
        const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8

        /**
         * Negative codes belong to this helper and are never sent by the service.
         */
        const val IABHELPER_REMOTE_EXCEPTION = -1001
        const val IABHELPER_BAD_RESPONSE = -1002
        const val IABHELPER_VERIFICATION_FAILED = -1003
        const val IABHELPER_SEND_INTENT_FAILED = -1004
        const val IABHELPER_USER_CANCELLED = -1005
        const val IABHELPER_UNKNOWN_ERROR = -1008
        const val IABHELPER_MISSING_TOKEN = -1007
        const val IABHELPER_BAD_STATE = -1010

        const val ITEM_TYPE_INAPP = "inapp"
        const val RESPONSE_CODE = "RESPONSE_CODE"
        const val RESPONSE_BUY_INTENT = "BUY_INTENT"
        const val RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
        const val RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"
        const val RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
        const val RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"
        const val INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN"

        private const val API_VERSION = 3
        private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        /**
         * The service's transaction codes, counted from FIRST_CALL_TRANSACTION; the method at +1
         * is not called here.
         */
        private const val TRANSACTION_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION
        private const val TRANSACTION_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2
        private const val TRANSACTION_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3
        private const val TRANSACTION_CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4

        /**
         * Supplies the text for IabResult messages; a code with no entry, such as -1001, gives
         * "Unknown response (-1001)".
         */
        fun describe(code: Int): String = when (code) {
            BILLING_RESPONSE_RESULT_OK -> "OK"
            BILLING_RESPONSE_RESULT_USER_CANCELED -> "User Canceled"
            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE -> "Billing Unavailable"
            BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE -> "Item unavailable"
            BILLING_RESPONSE_RESULT_DEVELOPER_ERROR -> "Developer Error"
            BILLING_RESPONSE_RESULT_ERROR -> "Error"
            BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED -> "Item Already Owned"
            BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED -> "Item not owned"
            IABHELPER_VERIFICATION_FAILED -> "Purchase signature verification failed"
            IABHELPER_USER_CANCELLED -> "User cancelled"
            else -> "Unknown response ($code)"
        }
    }
}
