/*
 * build and generate both pass the three values straight to TextDrawable's round-rect builder, so
 * they return the same drawable. builder() makes a new Builder on each call; it has no state.
 */
package com.brivarex.chat.helpers.customviews

import android.graphics.drawable.Drawable

/**
 * Letter avatars: initials on a rounded square of the given colour, its corners rounded by radius
 * (the same radius the photo avatar is rounded with).
 */
object AvatarGenerator {

    fun builder() = Builder()

    class Builder {
        fun generate(text: String, color: Int, radius: Int): Drawable =
            TextDrawable.builder().buildRoundRect(text, color, radius)

        fun build(text: String, color: Int, radius: Int): Drawable = generate(text, color, radius)
    }
}
