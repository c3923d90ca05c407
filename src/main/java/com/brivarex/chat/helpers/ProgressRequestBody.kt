/*
 * Streams a file as an OkHttp request body while reporting upload percentage to a listener, then
 * onComplete, or onError if anything throws.
 */
package com.brivarex.chat.helpers

import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody(private val file: File, private val listener: ProgressRequestBody.ProgressListener) : RequestBody() {

    interface ProgressListener {
        fun onProgress(progress: Int)
        fun onComplete()
        fun onError(error: Exception)
    }

    private val bufferSize = 2048

    override fun contentType(): MediaType? {
        // The type is guessed from the file extension, and unknown extensions fall back to
        // application/octet-stream.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        return (type ?: "application/octet-stream").toMediaTypeOrNull()
    }

    override fun contentLength(): Long = file.length()


    /**
     * Progress is reported before each chunk is written, so it lags one chunk and never reaches
     * 100. An empty file gives 0/0, which converts to 0. Exceptions go to onError and are not
     * rethrown.
     */
    override fun writeTo(sink: BufferedSink) {
        try {
            val fileLength = file.length()
            val buffer = ByteArray(bufferSize)
            val fileInputStream = FileInputStream(file)

            fileInputStream.use { fis ->
                var uploaded = 0L
                var read = 0
                // read starts at 0, so the first pass writes nothing and only reports 0%.
                while (read != -1) {
                    val progress = (uploaded.toFloat() / fileLength.toFloat() * 100).toInt()
                    listener.onProgress(progress)
                    uploaded += read
                    sink.write(buffer, 0, read)
                    read = fis.read(buffer)
                }
            }

            listener.onComplete()

        } catch (e: Exception) {
            listener.onError(e)
        }
    }
}
