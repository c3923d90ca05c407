/*
 * A fun interface, so a lambda taking the new visibility can be passed.
 */
package com.brivarex.chat.helpers.mention

/**
 * Told when the mention suggestions should show (a mention is being typed) or hide.
 */
fun interface MentionVisibilityListener {
    fun onVisibilityChanged(visible: Boolean)
}
