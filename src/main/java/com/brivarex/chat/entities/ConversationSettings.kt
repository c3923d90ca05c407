/*
 * Parcelable holder of one muted string. Its parcel form is that single string, so writeToParcel
 * and the Parcel constructor must stay in step.
 */
package com.brivarex.chat.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Per-conversation settings, stored as JSON in Conversation.settings. muted is "1" or "0".
 */
data class ConversationSettings(
    @SerializedName("muted") var muted: String = "0"
) : Parcelable {

    /**
     * A null read falls back to "0", so muted is never null after unparcelling.
     */
    constructor(source: Parcel) : this(source.readString() ?: "0")

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(muted)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConversationSettings> = object : Parcelable.Creator<ConversationSettings> {
            override fun createFromParcel(source: Parcel): ConversationSettings = ConversationSettings(source)
            override fun newArray(size: Int): Array<ConversationSettings?> = arrayOfNulls(size)
        }
    }
}
