/*
 * Maps a key to one colour of the material palette; both functions return the same colour for
 * equal keys.
 */
package com.brivarex.chat.helpers.customviews.colors

import com.brivarex.chat.helpers.customviews.util.ColorGenerator

/**
 * The background colour of a letter avatar: one colour per key (a user id, or a name's hash).
 */
object AvatarColors {

    fun forKey(key: Any): Int = ColorGenerator.MATERIAL.getColor(key)

    fun colorFor(key: Any): Int = forKey(key)
}
