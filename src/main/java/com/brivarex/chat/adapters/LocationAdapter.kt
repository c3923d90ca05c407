/*
 * Shows a mutable list of GeoFinder entries as ProfileHolder rows that all share one click
 * processor; updateLocations replaces the list contents in place and redraws every row.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.entities.geo.GeoFinder
import com.brivarex.chat.viewholders.ProfileHolder
import io.reactivex.processors.PublishProcessor

/**
 * locations is public and mutable, and the adapter reads it directly, so edits made from outside
 * show up only after a notify call.
 */
class LocationAdapter(private val context: Context, val locations: MutableList<GeoFinder>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val clickPublisher = PublishProcessor.create<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createLocationHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createLocationHolder is the only place holders are made.
        bindLocationHolder(holder as ProfileHolder, position)
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since no per-item change is computed.
     */
    fun updateLocations(newLocation: List<GeoFinder>){
        locations.clear()
        locations.addAll(newLocation)
        notifyDataSetChanged()
    }

    fun createLocationHolder(parent: ViewGroup, viewType: Int): ProfileHolder{
        val view = LayoutInflater.from(context).inflate(2131558642, parent, false)
        return ProfileHolder(context, view,  clickPublisher)
    }

    fun bindLocationHolder(holder: ProfileHolder, position: Int) {
        holder.bind(locations[position])
    }

}
