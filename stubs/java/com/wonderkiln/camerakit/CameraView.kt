// Stand-in for CameraKit's CameraView (com.wonderkiln.camerakit 0.13), which no registry here serves. There is no
// camera on this machine: the view shows a dark preview area, and a video capture writes an empty file that is handed
// to the callback when the capture stops.
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import java.io.File

class CameraView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var facing = CameraKit.Constants.FACING_BACK
    private var method = CameraKit.Constants.METHOD_STANDARD
    private var cropOutput = false
    private var started = false
    private val listeners = mutableListOf<Any>()
    private var videoFile: File? = null
    private var videoCallback: CameraKitEventCallback<CameraKitVideo>? = null

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun start() {
        started = true
    }

    fun stop() {
        stopVideo()
        started = false
    }

    fun isStarted() = started

    fun isFacingFront() = facing == CameraKit.Constants.FACING_FRONT

    fun setFacing(facing: Int) {
        this.facing = facing
    }

    fun setMethod(method: Int) {
        this.method = method
    }

    fun setCropOutput(cropOutput: Boolean) {
        this.cropOutput = cropOutput
    }

    /**
     * Listeners are kept but never called, so no event, error or capture reaches them, while the
     * library's view sends them its camera events.
     */
    fun bindCameraKitListener(listener: Any) {
        listeners.add(listener)
    }

    fun captureVideo(file: File, callback: CameraKitEventCallback<CameraKitVideo>) {
        file.parentFile?.mkdirs()
        file.createNewFile()
        videoFile = file
        videoCallback = callback
    }

    fun stopVideo() {
        val file = videoFile ?: return
        val callback = videoCallback
        videoFile = null
        videoCallback = null
        callback?.callback(CameraKitVideo(file))
    }
}
