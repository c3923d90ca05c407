/*
 * A fun interface, so a Kotlin lambda can serve as the query listener.
 */
package com.brivarex.chat.helpers.mention

/**
 * Told the text typed after "@" while a mention is being written.
 */
fun interface MentionQueryListener {
    fun onQuery(query: String)
}
