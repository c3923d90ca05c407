// Stand-in for Google Play services' SupportMapFragment (play-services-maps), whose map needs Google Play services and
// its map renderer, which this machine doesn't have. The fragment shows a plain map area; getMapAsync hands its
// GoogleMap to the callback once that area exists.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null
    private val waiting = mutableListOf<OnMapReadyCallback>()

    companion object {
        @JvmStatic
        fun newInstance() = SupportMapFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.rgb(170, 211, 223)) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        map = GoogleMap(view)
        view.post { waiting.toList().also { waiting.clear() }.forEach { it.onMapReady(map!!) } }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready != null) view!!.post { callback.onMapReady(ready) } else waiting.add(callback)
    }
}
