// Stand-in for CameraKit's constants and event types (com.wonderkiln.camerakit 0.13), which no registry here serves.
package com.wonderkiln.camerakit

import java.io.File

object CameraKit {
    object Constants {
        const val FACING_BACK = 0
        const val FACING_FRONT = 1
        const val METHOD_STANDARD = 0
    }
}

interface CameraKitEventCallback<T> {
    fun callback(event: T)
}

class CameraKitVideo(val videoFile: File)
