/*
 * Width and height pair that can be parsed from, or printed as, "WIDTHxHEIGHT" text; two instances
 * are equal when that text form matches.
 */
package com.brivarex.chat.helpers

class Dimensions(
    var width: Int,
    var height: Int
) : Cloneable {

    public override fun clone(): Dimensions {
        return Dimensions(width, height)
    }

    /**
     * Parses "1920x1080" into 1920 and 1080; fractional parts are cut, so "12.7x3" gives 12 and 3,
     * and an unparsable or one-part string leaves 0x0.
     */
    constructor(widthXHeight: String) : this(0, 0) {
        try {
            val dimParts = widthXHeight.split("x").dropLastWhile { it.isEmpty() }
            this.width = dimParts[0].toDouble().toInt()
            this.height = dimParts[1].toDouble().toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            this.width = 0
            this.height = 0
        }

    }

    fun isEmpty(): Boolean {
        return this.width == 0 || this.height == 0
    }

    fun fitWithin(boundary: Dimensions, enlarge: Boolean): Dimensions =
        fitWithin(this, boundary, enlarge)

    override fun toString(): String {
        return "${this.width}x${this.height}"
    }

    override fun equals(other: Any?): Boolean {
        return (other is Dimensions && other.toString() == this.toString())
    }


}
