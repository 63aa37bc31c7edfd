/*
 * Handles the CameraX save result: either outcome clears the shared capturing flag, but only
 * success passes the saved file's absolute path to onCaptured.
 */
package com.jalrelin.faction.ui.screens

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

internal class CaptureImageCallback(
    private val onCaptured: (String) -> Unit,
    private val file: File,
    private val capturing: androidx.compose.runtime.MutableState<Boolean>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        capturing.value = false
        onCaptured(file.absolutePath)
    }

    override fun onError(exception: ImageCaptureException) {
        // The exception is not passed on; only the flag is reset.
        capturing.value = false
    }
}
