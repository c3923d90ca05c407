/*
 * Picks a colour from a fixed palette by the key's hash code, so equal keys always map to the same
 * colour and unequal keys may share one.
 */
package com.brivarex.chat.helpers.customviews.util

import kotlin.math.abs

/**
 * Picks a colour from a fixed list by a key's hash, so one key always gets one colour.
 */
class ColorGenerator private constructor(private val colors: List<Int>) {

    /**
     * The remainder of a negative hash is negative, and abs brings it into range: with 17 colours,
     * hash -20 gives -3, so index 3. The remainder is smaller in size than the list, so abs cannot
     * overflow.
     */
    fun getColor(key: Any): Int = colors[abs(key.hashCode() % colors.size)]

    companion object {
        /**
         * JvmField exposes each palette to Java as a plain static field.
         */
        @JvmField
        val DEFAULT = ColorGenerator(
            listOf(
                0xfff16364.toInt(), 0xfff58559.toInt(), 0xfff9a43e.toInt(), 0xffe4c62e.toInt(),
                0xff67bf74.toInt(), 0xff59a2be.toInt(), 0xff2093cd.toInt(), 0xffad62a7.toInt(),
                0xff805781.toInt()
            )
        )

        @JvmField
        val MATERIAL = ColorGenerator(
            listOf(
                0xffe57373.toInt(), 0xfff06292.toInt(), 0xffba68c8.toInt(), 0xff9575cd.toInt(),
                0xff7986cb.toInt(), 0xff64b5f6.toInt(), 0xff4fc3f7.toInt(), 0xff4dd0e1.toInt(),
                0xff4db6ac.toInt(), 0xff81c784.toInt(), 0xffaed581.toInt(), 0xffff8a65.toInt(),
                0xffd4e157.toInt(), 0xffffd54f.toInt(), 0xffffb74d.toInt(), 0xffa1887f.toInt(),
                0xff90a4ae.toInt()
            )
        )
    }
}
