/*
 * An open base with empty hooks, so a subclass overrides only what it needs; when ffmpeg is found,
 * every hook after onStart arrives on the main thread.
 */
package com.brivarex.chat.ffmpeg

/**
 * The callbacks of one FFmpeg run, each doing nothing until overridden: onStart, then a line of
 * ffmpeg's output at a time to onProgress, then onSuccess or onFailure with the whole output,
 * then onFinish.
 */
open class FFmpegCallbackAdapter {

    open fun onStart() {
    }

    open fun onProgress(message: String) {
    }

    open fun onSuccess(message: String) {
    }

    open fun onFailure(message: String) {
    }

    open fun onFinish() {
    }
}
