package com.brivarex.chat.helpers.iab

import org.json.JSONObject

/**
 * A purchase as the store reports it: its signed JSON data and the store's signature of it.
 */
class Purchase(val itemType: String, val originalJson: String, val signature: String) {

    private val json = JSONObject(originalJson)

    val orderId: String = json.optString("orderId")
    val packageName: String = json.optString("packageName")
    val sku: String = json.optString("productId")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val purchaseState: Int = json.optInt("purchaseState")
    val developerPayload: String = json.optString("developerPayload")
    val token: String = json.optString("token", json.optString("purchaseToken"))

    override fun toString() = "PurchaseInfo(type:$itemType):$originalJson"
}
