// Stand-in for play-services-maps (see SupportMapFragment): a marker to put on the map and the one put there.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(title: String?) = apply { this.title = title }

    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

/**
 * Unlike the library's Marker, it has no setters or remove; only GoogleMap.clear drops it.
 */
class Marker internal constructor(val position: LatLng, val title: String?, internal val icon: BitmapDescriptor?)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}
