/*
 * Sends one event over an OkHttp WebSocket as a JSON text frame holding an event name and a data
 * value; for example sendEvent("typing", true) sends {"event":"typing","data":true}.
 */
package com.brivarex.chat.services

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.WebSocket

fun WebSocket.sendEvent(event: String, data: Any?): Boolean {
    val request = JsonObject()
    request.addProperty("event", event)
    // JSON trees are embedded as they are and primitives become JSON primitives; null or any other
    // type throws instead of sending.
    when (data) {
        is JsonElement -> {
            request.add("data", data)
        }
        is String -> {
            request.addProperty("data", data)
        }
        is Boolean -> {
            request.addProperty("data", data)
        }
        is Number -> {
            request.addProperty("data", data)
        }
        is Char -> {
            request.addProperty("data", data)
        }
        is JsonObject -> {
            request.add("data", data)
        }
        else -> {
            throw RuntimeException("I don't know how to send this object: " + data)
        }
    }

    // Returns OkHttp's send result, which is false when the frame could not be enqueued.
    return this.send(request.toString())
}
