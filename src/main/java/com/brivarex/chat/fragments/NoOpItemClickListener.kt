/*
 * Item click listener whose onItemClick does nothing, so taps on the list's rows have no effect.
 */
package com.brivarex.chat.fragments

import android.view.View
import android.widget.AdapterView

internal object NoOpItemClickListener: AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        //item clicks are ignored
    }

}
