/*
 * Media kinds, including voice, video shots and video story.
 */
package com.brivarex.chat.helpers

enum class MediaType2{
    AUDIO,
    VOICE,
    IMAGE,
    FILE,
    VIDEO,
    VIDEOSHOTS,
    VIDEO_STORY
}
