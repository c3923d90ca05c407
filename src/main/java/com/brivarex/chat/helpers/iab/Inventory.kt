/*
 * Holds verified purchases keyed by sku; a purchase added for a sku already held replaces it. Call
 * hasPurchase before getPurchase, because getValue throws NoSuchElementException for a missing
 * sku.
 */
package com.brivarex.chat.helpers.iab

/**
 * The purchases the store holds for the user, by sku.
 */
class Inventory {

    private val purchases = HashMap<String, Purchase>()

    fun hasPurchase(sku: String) = purchases.containsKey(sku)

    fun getPurchase(sku: String): Purchase = purchases.getValue(sku)

    internal fun addPurchase(purchase: Purchase) {
        purchases[purchase.sku] = purchase
    }
}
