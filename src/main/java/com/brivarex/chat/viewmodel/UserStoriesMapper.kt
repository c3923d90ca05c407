/*
 * Unwraps the current user's story list from its response wrapper for an RxJava map step, yielding
 * null when the wrapper has no data.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.VideoStoryEntity
import io.reactivex.functions.Function

object UserStoriesMapper : Function<DataWrapper<List<VideoStoryEntity>>, List<VideoStoryEntity>?> {
    override fun apply(t: DataWrapper<List<VideoStoryEntity>>): List<VideoStoryEntity>? {
        return extractData(t)

    }

    private fun extractData(response: DataWrapper<List<VideoStoryEntity>>): List<VideoStoryEntity>? =
        response.data
}
