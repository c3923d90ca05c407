// Stand-in for play-services-maps' GoogleMap (see SupportMapFragment). It keeps the camera, the markers and the
// settings the app gives it; moving the camera tells the camera listeners as a map does, and a snapshot is a picture
// of the map area with a dot for each marker.
package com.google.android.gms.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val surface: View) {

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveCanceledListener {
        fun onCameraMoveCanceled()
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(bitmap: Bitmap?)
    }

    var mapType = MAP_TYPE_NORMAL
    var isBuildingsEnabled = true
    var isIndoorEnabled = true
    var isTrafficEnabled = false
    /**
     * Setting this only stores the flag. The library's map needs a location permission for true,
     * throws SecurityException without it and shows the user's location, which nothing here draws.
     */
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    private val markers = mutableListOf<Marker>()
    private var moveStarted: OnCameraMoveStartedListener? = null
    private var idle: OnCameraIdleListener? = null

    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) {
        moveStarted = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        idle = listener
    }

    // A move here is never cancelled, so this listener is kept by no one.
    fun setOnCameraMoveCanceledListener(listener: OnCameraMoveCanceledListener?) {}

    fun moveCamera(update: CameraUpdate) {
        // 3: the app moved it (a map's REASON_DEVELOPER_ANIMATION).
        moveStarted?.onCameraMoveStarted(3)
        cameraPosition = update.position
        surface.post { idle?.onCameraIdle() }
    }

    fun addMarker(options: MarkerOptions) = Marker(options.position, options.title, options.icon).also { markers.add(it) }

    fun clear() = markers.clear()

    fun snapshot(callback: SnapshotReadyCallback) {
        val bitmap = Bitmap.createBitmap(maxOf(surface.width, 1), maxOf(surface.height, 1), Bitmap.Config.ARGB_8888)
        surface.draw(Canvas(bitmap))
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { color = Color.RED }
        // 2^zoom tiles of 256 px span the world; markers are drawn where they lie from the camera's centre.
        val scale = 256 * Math.pow(2.0, cameraPosition.zoom.toDouble()) / 360
        for (marker in markers) {
            val x = (bitmap.width / 2 + (marker.position.longitude - cameraPosition.target.longitude) * scale).toFloat()
            // Latitude is scaled linearly like longitude. The library's Mercator map stretches
            // latitude away from the equator, so dots far from the camera's centre land off their
            // true places.
            val y = (bitmap.height / 2 - (marker.position.latitude - cameraPosition.target.latitude) * scale).toFloat()
            val icon = marker.icon?.bitmap
            if (icon != null) canvas.drawBitmap(icon, x - icon.width / 2, y - icon.height, null)
            else canvas.drawCircle(x, y, 12f, paint)
        }
        surface.post { callback.onSnapshotReady(bitmap) }
    }
}

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
}
