package com.brivarex.chat.helpers

/**
 * The media folders of mediaDirectory, under the name the story screens use.
 */
typealias MediaFolder = MediaType2
