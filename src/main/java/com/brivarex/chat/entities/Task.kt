/*
 * Gson-mapped task payload in which every field has a default, e.g. time is a zero period and
 * tasks an empty list.
 */
package com.brivarex.chat.entities

import com.google.gson.annotations.SerializedName

/**
 * The earn-money tasks of the current period, with the user's points and the award image.
 */
class Task(
    @SerializedName("user") var user: User2? = null,
    @SerializedName("time") var time: Period = Period(),
    @SerializedName("tasks") var tasks: List<Item> = emptyList(),
    @SerializedName("image") var image: Image? = null
) {
    /** start and end of the period, in epoch seconds. */
    class Period(
        @SerializedName("start") var start: Long = 0,
        @SerializedName("end") var end: Long = 0
    )

    /**
     * One task: a tag and its point value, defaulting to an empty tag and 0.
     */
    class Item(
        @SerializedName("tag") var tag: String = "",
        @SerializedName("point") var point: Int = 0
    )

    class Image(
        @SerializedName("thumb") var thumb: String? = null
    )
}
