/*
 * Sends a debug-level message to Android's log under the given tag.
 */
package com.ixrevan.sns.internal.features.presentation.camera.photo.document

import android.util.Log

internal object DocCaptureLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
