package com.win.lib_net.net

import android.os.Handler
import android.os.Looper
import com.win.lib_net.interfaces.UploadCallbacks
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Sends a file in chunks of bufferSize bytes and reports the percentage sent. Callbacks run on
 * the main thread, because callers update views from them.
 */
class ProgressRequestBody(
    private val file: File,
    private val contentType: String,
    private val bufferSize: Int,
    private val callbacks: UploadCallbacks
) : RequestBody() {
    private val handler = Handler(Looper.getMainLooper())

    override fun contentType(): MediaType? = contentType.toMediaTypeOrNull()

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        val buffer = ByteArray(bufferSize)
        var uploaded = 0L
        var lastPercent = -1
        try {
            file.inputStream().use { input ->
                var read = input.read(buffer)
                while (read != -1) {
                    sink.write(buffer, 0, read)
                    uploaded += read
                    // Only changes are posted, so a large file does not flood the main looper.
                    val percent = (100 * uploaded / total).toInt()
                    if (percent != lastPercent) {
                        lastPercent = percent
                        handler.post { callbacks.onProgressUpdate(percent) }
                    }
                    read = input.read(buffer)
                }
            }
        } catch (e: IOException) {
            handler.post { callbacks.onError() }
            throw e
        }
        handler.post { callbacks.onFinish() }
    }
}
