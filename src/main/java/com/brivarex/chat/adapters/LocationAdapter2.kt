/*
 * Shows GeoFinder locations as ProfileHolder rows, all sharing one clickSubject for click events.
 * The adapter keeps and mutates the caller's MutableList directly. updateLocations swaps its
 * contents and then tells RecyclerView to rebind everything.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.geo.GeoFinder
import com.brivarex.chat.viewholders.ProfileHolder
import io.reactivex.processors.PublishProcessor

class LocationAdapter2(private val context: Context, val locations: MutableList<GeoFinder>): RecyclerView.Adapter<ProfileHolder>() {

    val clickSubject = PublishProcessor.create<Int>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileHolder {
        return createLocationViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ProfileHolder, position: Int) {
       bindLocation(holder, position)
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    fun createLocationViewHolder(parent: ViewGroup, viewType: Int): ProfileHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false)
        return ProfileHolder(context, view, clickSubject)
    }

    fun bindLocation(holder: ProfileHolder, position: Int){
        holder.bind(locations[position])
    }

    fun updateLocations(newLocation: List<GeoFinder>){
        // Clearing then refilling the same list object means the caller's list changes too;
        // passing locations itself as newLocation would leave it empty.
        locations.clear()
        locations.addAll(newLocation)
        // Needed because the list changed in place without per-item notifications.
        notifyDataSetChanged()
    }
}
