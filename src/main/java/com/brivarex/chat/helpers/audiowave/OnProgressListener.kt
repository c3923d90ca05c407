/*
 * In AudioWaveView, onStartTracking comes on touch down before the first change, and
 * onStopTracking comes after the last change on release or cancel.
 */
package com.brivarex.chat.helpers.audiowave

/**
 * Told of an AudioWaveView's progress (a percentage, 0 to 100): byUser is true when the user
 * dragged the wave.
 */
interface OnProgressListener {
    fun onProgressChanged(progress: Float, byUser: Boolean)

    fun onStartTracking(progress: Float)

    fun onStopTracking(progress: Float)
}
