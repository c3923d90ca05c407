/*
 * Lists the purchase providers the app can offer, each with a lookup key and with string and icon
 * resources. Stores reached through an in-app billing service also carry the package to bind, the
 * bind action and a signature value. Callers pick an entry by its key through the companion's
 * lookup functions.
 */
package com.brivarex.chat.entities

import com.brivarex.chat.App
import com.brivarex.chat.R

class StoreProvider(
    var key: String,
    var nameRes: Int,
    var iconRes: Int,
    var packageName: String? = null,
    var billingAction: String? = null,
    var signature: String? = null
) {
    companion object {
        
        /**
         * The list is built once, when the companion is first initialized, and it reads
         * App.config.sslSkpi at that moment. The "zarinpal" entry leaves package, action and
         * signature null, while "indep" sets all three to empty strings, so a null check finds
         * only the first one lacking them.
         */
        val providers = listOf(
            StoreProvider(
                "zarinpal",
                R.string.zarinpal,
                R.drawable.zarinpal
            ),
            StoreProvider(
                "charkhoneh",
                R.string.charkhoneh,
                R.drawable.charkhoneh,
                "net.jhoobin.jhub.charkhune",
                "net.jhoobin.jhub.InAppBillingService.BIND",
                App.config.sslSkpi
            ),
            StoreProvider(
                "cafebazaar",
                R.string.cafebazaar,
                R.drawable.avize,
                "com.farsitel.bazaar",
                "ir.cafebazaar.pardakht.InAppBillingService.BIND",
                App.config.sslSkpi
            ),
            StoreProvider(
                "iranapps",
                R.string.iranapps,
                R.drawable.iranapps,
                "ir.tgbs.android.iranapp",
                "ir.tgbs.iranapps.billing.InAppBillingService.BIND",
                App.config.sslSkpi
            ),
            StoreProvider(
                "myket",
                R.string.myket,
                R.drawable.myket,
                "ir.mservices.market",
                "ir.mservices.market.InAppBillingService.BIND",
                App.config.sslSkpi
            ),
            StoreProvider(
                "googleplay",
                R.string.googleplay,
                R.drawable.google_play,
                "com.android.vending",
                "com.android.vending.billing.InAppBillingService.BIND",
                App.config.sslSkpi
            ),
            StoreProvider(
                "indep",
                R.string.indep,
                R.drawable.avize,
                "",
                "",
                ""
            )
        )

        
        /**
         * Uses first, so it throws NoSuchElementException if no entry has the key "zarinpal". If
         * keys are duplicated, the earliest entry in the list wins.
         */
        fun findZarinpal(): StoreProvider = providers.first { it.key == "zarinpal" }

        /**
         * The store this build is published for ("indep", the store App reads the payment key
         * for); null if no entry has that key.
         */
        fun current(): StoreProvider? = providers.firstOrNull { it.key == "indep" }
    }
}
