/*
 * Reads the content behind a URI through a ContentResolver and returns it as one Base64 string
 * without line breaks.
 */
package com.genexus.android.core.externalobjects.helpers.httpclient

import android.content.ContentResolver
import android.net.Uri
import android.util.Base64
import android.util.Base64OutputStream

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

class HttpClientVariableEncoder(private val contentResolver: ContentResolver) {

    @Throws(IOException::class)
    fun getBase64String(fileUri: String): String {
        val uri = Uri.parse(fileUri)
        val base64OS = ByteArrayOutputStream()
        // openInputStream may return null; turning that into an IOException gives callers a single
        // failure type.
        val inputStream = contentResolver.openInputStream(uri) ?: throw IOException("Unable to open input stream for Uri: $fileUri")
        // The encoder is closed before toString runs, which flushes its final bytes and padding
        // into base64OS.
        inputStream.use { input ->
            Base64OutputStream(base64OS, Base64.NO_WRAP).use { output ->
                val buffer = ByteArray(2048)
                var bytesRead: Int
                // Copies in 2048-byte chunks until read returns -1. The whole encoded result is
                // still held in memory.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
            }
        }
        return base64OS.toString(StandardCharsets.UTF_8.name())
    }
}
