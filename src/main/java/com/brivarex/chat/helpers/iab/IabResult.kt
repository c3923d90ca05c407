/*
 * Pairs a response code with a message that always names the code's meaning. For example,
 * IabResult(3, null) reads "Billing Unavailable", and IabResult(0, "Setup successful.") reads
 * "Setup successful. (response: OK)".
 */
package com.brivarex.chat.helpers.iab

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
class IabResult(val response: Int, message: String?) {

    val message: String = if (message.isNullOrBlank()) IabHelper.describe(response)
    else "$message (response: ${IabHelper.describe(response)})"

    val isSuccess: Boolean
        get() = response == IabHelper.BILLING_RESPONSE_RESULT_OK

    override fun toString() = "IabResult: $message"
}
