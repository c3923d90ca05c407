/*
 * Gson-mapped description of one entry in a message's object list: its type, handler, position and
 * offset.
 */
package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

open class MessageObject(
    @SerializedName("type")
    val type : Int,
    @SerializedName("handler")
    val handler : String,
    @SerializedName("position")
    val position : Int,
    @SerializedName("offset")
    val offset : Int
) {

    companion object



}
