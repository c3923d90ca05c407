/*
 * Parses the store's JSON once at construction; malformed JSON makes the constructor throw a
 * JSONException. Missing fields read as "", and the token falls back from "token" to
 * "purchaseToken" to "".
 */
package com.brivarex.chat.helpers.iab

import org.json.JSONObject

/**
 * A purchase as the store reports it: its signed JSON data and the store's signature of it.
 */
class Purchase(val itemType: String, val originalJson: String, val signature: String) {

    private val json = JSONObject(originalJson)

    val sku: String = json.optString("productId")
    val developerPayload: String = json.optString("developerPayload")
    val token: String = json.optString("token", json.optString("purchaseToken"))

    override fun toString() = "PurchaseInfo(type:$itemType):$originalJson"
}
