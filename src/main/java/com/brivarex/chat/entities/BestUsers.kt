package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/**
 * One page of the earn-money leaderboard, with the signed-in user's own row.
 */
class BestUsers(
    @SerializedName("users") var users: MutableList<User2> = mutableListOf(),
    @SerializedName("user") var user: User2? = null
)
