/*
 * Formats a Long as a short string with a metric suffix, choosing the largest power of 1000 not
 * above the value from the sorted map and keeping one decimal digit only when the scaled number is
 * below ten.
 */
package com.brivarex.chat.helpers.display

import java.util.TreeMap

class CompactNumberFormatter {
     private val suffixes = TreeMap<Long, String>()

    init {
        suffixes[1000L] = "k"
        suffixes[1_000_000L] = "M"
        suffixes[1_000_000_000L] = "G"
        suffixes[1_000_000_000_000L] = "T"
        suffixes[1_000_000_000_000_000L] = "P"
        suffixes[1_000_000_000_000_000_000L] = "E"
    }

    fun format(value: Long): String {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == java.lang.Long.MIN_VALUE) return format(java.lang.Long.MIN_VALUE + 1)
        if (value < 0) return "-" + format(-value)
        if (value < 1000) return value.toString() //deal with easy case

        val e = suffixes.floorEntry(value)
        val literal = e.key
        val suffix = e.value
        // For 1500 the floor entry is 1000, so truncated is 15 and the result is 1.5k, while 25000
        // gives 250 and so 25k.
        val truncated = value / (literal!! / 10) //the number part of the output times 10
        val hasDecimal = truncated < 100 && truncated / 10.0 != (truncated / 10).toDouble()
        return if (hasDecimal) (truncated / 10.0).toString() + suffix else (truncated / 10).toString() + suffix
    }
    }
