/*
 * Holds one contact relation record that Gson maps from JSON by the SerializedName keys. A value
 * of -1 or an empty string marks a field that the payload left out.
 */
package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

data class Relation(
    @SerializedName("id") var id: Long = -1,
    @SerializedName("user_id") var userId: Long = -1,
    @SerializedName("contact_id") var contactId: Long = -1,
    @SerializedName("status") var status: Int = -1,
    @SerializedName("created_at") var createdAt: String = "",
    @SerializedName("updated_at") var updatedAt: String = "",
    @SerializedName("deleted_at") var deletedAt: String? = "",
    @SerializedName("display_phone") var displayPhone: Boolean? = true
)
