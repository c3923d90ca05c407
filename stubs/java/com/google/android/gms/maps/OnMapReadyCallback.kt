// Stand-in for play-services-maps (see SupportMapFragment): told when a map can be used.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
