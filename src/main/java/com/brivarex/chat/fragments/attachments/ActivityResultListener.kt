/*
 * Declares one callback through which an activity result, keyed by request code, is handed to a
 * listener.
 */
package com.brivarex.chat.fragments.attachments

import android.content.Intent

interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
