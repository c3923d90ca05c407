package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/**
 * The product a store purchase buys: its store sku and the server's payment id.
 */
class MarketProduct(
    @SerializedName("sku") var sku: String = "",
    @SerializedName("payment_id") var paymentId: String = ""
)
