/*
 * A TextWatcher added at construction reruns the mention check after every edit, using the cursor
 * position. currentQuery finds the word before the cursor. showing remembers whether suggestions
 * were last reported visible, so the visibility listener hears only changes, while the query
 * listener hears every edit inside a mention. The builder only gathers settings, and build
 * attaches the watcher.
 */
package com.brivarex.chat.helpers.mention

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Watches an EditText for a mention being typed: the word at the cursor starting with "@". While
 * there is one, the visibility listener is told true and the query listener gets the text after
 * the "@"; when the cursor leaves it, the visibility listener is told false.
 */
class ContactsHelper private constructor(
    private val editText: EditText,
    private val threshold: Int,
    private val queryListener: MentionQueryListener?,
    private val visibilityListener: MentionVisibilityListener?
) {

    private var showing = false

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Only the final text is needed; the cursor is read after the edit is applied.
        override fun afterTextChanged(s: Editable?) {
            onTextChanged(s?.toString() ?: "", editText.selectionEnd)
        }
    }

    init {
        editText.addTextChangedListener(watcher)
    }

    private fun onTextChanged(text: String, cursor: Int) {
        val query = currentQuery(text, cursor)
        if (query != null) {
            if (!showing) {
                // Visibility is reported once each time the cursor enters a mention, not on every
                // keystroke.
                showing = true
                visibilityListener?.onVisibilityChanged(true)
            }
            queryListener?.onQuery(query)
        } else if (showing) {
            showing = false
            visibilityListener?.onVisibilityChanged(false)
        }
    }

    /**
     * The text between an "@" and the cursor, when no space comes between them and it is at most
     * threshold characters long; else null.
     */
    private fun currentQuery(text: String, cursor: Int): String? {
        // selectionEnd is -1 when there is no selection, which gives no query.
        if (cursor < 0 || cursor > text.length) return null
        // Trace "hi @jo" with the cursor at 6: the last space before the cursor is at 2, so the
        // word starts at 3. That character is "@", so the query is "jo".
        val wordStart = text.lastIndexOfAny(charArrayOf(' ', '\n'), cursor - 1) + 1
        // A cursor at a word's start, or a word that does not begin with "@", gives no query; a
        // bare "@" gives an empty query.
        if (wordStart >= cursor || text[wordStart] != '@') return null
        val query = text.substring(wordStart + 1, cursor)
        return if (query.length <= threshold) query else null
    }

    class MentionPopupBuilder(private val activity: Activity?, private val editText: EditText) {
        /**
         * Int.MAX_VALUE means there is no length limit.
         */
        private var threshold = Int.MAX_VALUE
        private var queryListener: MentionQueryListener? = null
        private var visibilityListener: MentionVisibilityListener? = null

        /**
         * The longest query taken as a mention; a longer word after "@" hides the suggestions.
         */
        fun setThreshold(threshold: Int) = apply { this.threshold = threshold }

        fun setQueryListener(listener: MentionQueryListener) = apply { queryListener = listener }

        fun setVisibilityListener(listener: MentionVisibilityListener) = apply { visibilityListener = listener }

        fun build() = ContactsHelper(editText, threshold, queryListener, visibilityListener)
    }
}
