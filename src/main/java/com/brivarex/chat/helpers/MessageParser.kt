/*
 * Scans message text for mentions, hashtags and URLs and returns one MessageObject per match. Each
 * object records the matched text as handler, its start index as position and its length as
 * offset. parseTags yields a UserMessage for each mention and an ImageMessage for each hashtag.
 * parseLinks yields a LinkMessage for each URL, filling in preview data only for the URL that
 * matches the given LinkPreview.
 */
package com.brivarex.chat.helpers

import com.brivarex.chat.entities.ImageMessage
import com.brivarex.chat.entities.LinkMessage
import com.brivarex.chat.entities.LinkPreview
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.UserMessage
import java.util.Locale
import java.util.regex.Pattern

object MessageParser {

    // لیست تمام تگ های موجود در متن رو حساب میکنه
    fun parseTags(content: String): List<MessageObject> {
        // In "hi @ali.r and #fun" the mention is "@ali.r" at position 3 with offset 6, and the
        // hashtag "#fun" is at position 14 with offset 4; the handler keeps the @ or # sign.
        val mentionPattern = Pattern.compile("@([\\w.]+)")
        val mentionMatcher = mentionPattern.matcher(content)

        val hashtagPattern = Pattern.compile("#([\\w]+)")
        val tagMatcher = hashtagPattern.matcher(content)

        // Find all matches
        val messageObjects = mutableListOf<MessageObject>()
        while (mentionMatcher.find()) {
            messageObjects.add(
                UserMessage(
                    handler = mentionMatcher.group(),
                    position = mentionMatcher.start(),
                    offset = mentionMatcher.end() - mentionMatcher.start()
                )
            )
        }

        // Hashtags are appended after all mentions, so the list is grouped by kind rather than
        // sorted by position.
        while (tagMatcher.find()) {
            messageObjects.add(
                ImageMessage(
                    handler = tagMatcher.group(),
                    position = tagMatcher.start(),
                    offset = tagMatcher.end() - tagMatcher.start(),
                )
            )
        }

        return messageObjects
    }

    // لیست تمام لینک های موجود در متن رس حساب میکنه
    fun parseLinks(content: String, link: LinkPreview): List<MessageObject> {

        val urlPattern = Pattern.compile("(https?:\\/\\/)?(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)", Pattern.CASE_INSENSITIVE)
        val urlMatcher = urlPattern.matcher(content)



        val messageObjects = mutableListOf<MessageObject>()
        while (urlMatcher.find()) {

            if (urlMatcher.group().lowercase(Locale.getDefault()) == link.originalUrl.lowercase(Locale.getDefault()))
                messageObjects.add(
                    LinkMessage(
                        handler = urlMatcher.group(),
                        position = urlMatcher.start(),
                        offset = urlMatcher.end() - urlMatcher.start(),
                        title = link.title,
                        description = link.description,
                        imageUrl = link.image
                    )
                )
            else
                messageObjects.add(
                    LinkMessage(
                        handler = urlMatcher.group(),
                        position = urlMatcher.start(),
                        offset = urlMatcher.end() - urlMatcher.start()
                    )
                )

        }

        return messageObjects
    }
}
