/*
 * Single-method callback that reports a clicked item by its position.
 */
package com.brivarex.chat.filepicker

interface FpItemClickCallback {

    fun onItemClick(position: Int)
}
