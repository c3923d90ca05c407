/*
 * Shows a list of celebrities from a Gson JsonArray in a RecyclerView, one row per array element.
 * onCreateViewHolder and onBindViewHolder forward to the public create and bind helpers, which
 * inflate item_user_celeb and pass the element at the row position to CelebViewHolder. The holder
 * loads the element's "image" URL into a rounded photo with Glide and puts its "name" into a text
 * view.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.dpToPx
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class CelebAdapter(private val context: Context, private val celebs: JsonArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createCelebViewHolder(group, viewType)
    }

    fun createCelebViewHolder(parent: ViewGroup, viewType: Int): CelebViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_user_celeb, parent, false)
        return CelebViewHolder(context, v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindCelebViewHolder(holder as CelebViewHolder, position)

    }

    override fun getItemCount(): Int {
        return celebs.size()
    }

    fun bindCelebViewHolder(holder: CelebViewHolder, position: Int) {
        // The row position is used directly as the array index, and each element must be a JSON
        // object, since asJsonObject throws for primitives or arrays.
        val celeb = celebs[position].asJsonObject
        holder.bindCeleb(celeb)
    }

    class CelebViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindCeleb(jsonObject: JsonObject) {

            val radius = 15
            // Both "image" and "name" must be present string fields, because a missing key yields
            // null and asString then throws. The placeholder drawable is shown until the image
            // loads, and 15 goes through dpToPx to give the corner radius.
            GlideApp.with(context).load(jsonObject["image"].asString).applyRoundedDrawable(dpToPx(radius)).placeholder(ContextCompat.getDrawable(context, R.drawable.placeholder))
                .into(itemView.findViewById<ImageView>(R.id.celebPhoto))
            itemView.findViewById<TextView>(R.id.celebName).text = jsonObject["name"].asString

        }

    }
}
