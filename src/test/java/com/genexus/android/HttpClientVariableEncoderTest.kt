/*
 * Checks that the encoder reads a file URI through the content resolver into one Base64 string,
 * and that it throws IOException when the URI cannot be opened.
 */
package com.genexus.android

import android.net.Uri
import com.genexus.android.core.externalobjects.helpers.httpclient.HttpClientVariableEncoder
import java.io.File
import java.io.IOException
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpClientVariableEncoderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val encoder = HttpClientVariableEncoder(app.contentResolver)

    @Test
    fun encodesTheFileOnOneLine() {
        // The byte values count up and wrap past 255. 3000 bytes give 4000 Base64 characters, well
        // past a 76-character line, and the basic encoder used for comparison adds no line breaks.
        val bytes = ByteArray(3000) { it.toByte() }
        val file = File(app.filesDir, "photo.bin").apply { writeBytes(bytes) }
        assertEquals(Base64.getEncoder().encodeToString(bytes), encoder.getBase64String(Uri.fromFile(file).toString()))
    }

    @Test
    fun unopenableUriThrows() {
        assertThrows(IOException::class.java) { encoder.getBase64String(Uri.fromFile(File(app.filesDir, "missing")).toString()) }
    }
}
