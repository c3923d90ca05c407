/*
 * Returns false for an empty key, data or signature without trying to verify. It also returns
 * false, after logging a warning, when decoding, key parsing or verification throws.
 */
package com.brivarex.chat.helpers.iab

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's data against the store's signature with the store's public key (base64,
 * X.509): a purchase that fails the check is not taken.
 */
internal object Security {

    fun verifyPurchase(base64PublicKey: String?, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isNullOrEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            verify(generatePublicKey(base64PublicKey), signedData, signature)
        } catch (e: Exception) {
            timber.log.Timber.w(e, "Purchase signature check failed")
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val sig = Signature.getInstance("SHA1withRSA")
        sig.initVerify(publicKey)
        // Kotlin's toByteArray encodes as UTF-8, so the signature is checked over the JSON's UTF-8
        // bytes.
        sig.update(signedData.toByteArray())
        return sig.verify(Base64.decode(signature, Base64.DEFAULT))
    }
}
