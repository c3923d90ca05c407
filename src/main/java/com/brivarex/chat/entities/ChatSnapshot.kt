package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/**
 * The lists default to empty, never null, when the constructor supplies them.
 */
class ChatSnapshot(
    @SerializedName("users") val users: MutableList<Chat> = ArrayList(),
    @SerializedName("groups") val groups: MutableList<Chat> = ArrayList(),
    @SerializedName("channels") val channels: MutableList<Chat> = ArrayList(),
    @SerializedName("messages") val messages: MutableList<Message> = ArrayList(),
) {

    /**
     * As a nested class, each Chat holds no enclosing ChatSnapshot and can be created without
     * one. Unset payment reads as "free" and access level as "member".
     */
    class Chat(
        @SerializedName("id") val id: String = "",
        @SerializedName("thread") val thread: String = "",
        @SerializedName("name") val name: String = "",
        @SerializedName("username") val username: String = "",
        @SerializedName("type") val type: String = "",
        @SerializedName("photo") val photo: String = "",

        @SerializedName("global_id") var globalId: String = "",
        @SerializedName("target_id") var targetId: Long = -1,

        @SerializedName("payment") val payment: String = "free",
        @SerializedName("access_level") var accessLevel: String = "member"
    )

}
