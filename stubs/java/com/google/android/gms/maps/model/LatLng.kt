// Stand-in for play-services-maps (see SupportMapFragment): a point on the map.
package com.google.android.gms.maps.model

/**
 * Stored as given, unlike the library's LatLng, which clamps latitude and wraps longitude.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
