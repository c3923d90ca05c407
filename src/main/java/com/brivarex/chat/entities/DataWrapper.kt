/*
 * Generic holder that Gson fills from a JSON "data" key; callers can read it but not reassign it.
 */
package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

class DataWrapper<T> {
    @SerializedName("data")
    var data: T? = null
        private set
}
