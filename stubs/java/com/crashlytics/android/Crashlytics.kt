// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which no registry here serves.
// There is no crash-reporting service on this machine: reports go to the Android log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"

    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e(TAG, "non-fatal", throwable)
    }

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }
}
