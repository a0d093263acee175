/*
 * Pairs an output stream with an optional URI and closes it without throwing.
 */
package com.example.widrop

import android.net.Uri
import java.io.OutputStream

// An output stream, paired with the URI it writes to when one is known.
class Sink(val stream: OutputStream, val uri: Uri? = null) {
    fun closeQuietly() {
        try {
            // Any exception from close is caught and dropped.
            stream.close()
        } catch (e: Exception) {
        }
    }
}
