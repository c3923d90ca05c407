/*
 * A lazily created singleton. Each execute starts its own thread, streams the merged output to
 * onProgress on the main thread, then posts the result and onFinish.
 */
package com.brivarex.chat.ffmpeg

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Runs the ffmpeg command-line tool found on the device's PATH. isSupported() tells whether there
 * is one; execute runs a command off the main thread and reports to the callbacks on it.
 */
class FFmpeg private constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Takes the first executable file named ffmpeg along PATH; an unset PATH counts as empty, and
     * no match gives null.
     */
    private fun binary(): File? =
        (System.getenv("PATH") ?: "").split(File.pathSeparator)
            .map { File(it, "ffmpeg") }
            .firstOrNull { it.isFile && it.canExecute() }

    fun isSupported(): Boolean = binary() != null

    fun execute(command: Array<String>, callback: FFmpegCallbackAdapter) {
        val ffmpeg = binary()
        // onStart runs on the calling thread, even when the binary is missing.
        callback.onStart()
        if (ffmpeg == null) {
            callback.onFailure("ffmpeg is not available on this device")
            callback.onFinish()
            return
        }
        Thread {
            val output = StringBuilder()
            val succeeded = try {
                val process = ProcessBuilder(listOf(ffmpeg.absolutePath) + command)
                    .redirectErrorStream(true)
                    .start()
                process.inputStream.bufferedReader().forEachLine { line ->
                    output.append(line).append('\n')
                    mainHandler.post { callback.onProgress(line) }
                }
                // Success means exit code 0; stderr is merged into stdout, so both reach
                // onProgress and the final message.
                process.waitFor() == 0
            } catch (e: Exception) {
                // Any exception, e.g. a failed start, becomes a failure whose output ends with its
                // message.
                output.append(e.message)
                false
            }
            mainHandler.post {
                if (succeeded) callback.onSuccess(output.toString()) else callback.onFailure(output.toString())
                callback.onFinish()
            }
        }.start()
    }

    companion object {
        private val instance by lazy { FFmpeg() }

        /**
         * context is ignored; every caller shares the one instance.
         */
        @JvmStatic
        fun getInstance(context: Context?): FFmpeg = instance
    }
}
