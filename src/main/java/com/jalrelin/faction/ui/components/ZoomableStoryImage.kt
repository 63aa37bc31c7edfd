package com.jalrelin.faction.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * An image that pinches to zoom (1x to 4x) and pans while zoomed. A tap calls onTap. onZoomChanged
 * reports only the change between unzoomed and zoomed, so callers can pause timers or stop paging.
 */
@Composable
fun ZoomableStoryImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
    onZoomChanged: (Boolean) -> Unit = {},
    contentScale: ContentScale = ContentScale.Crop
) {
    // Keyed on the model, so a new image starts unzoomed.
    var scale by remember(model) { mutableFloatStateOf(1f) }
    var offset by remember(model) { mutableStateOf(Offset.Zero) }
    AsyncImage(
        model, contentDescription,
        modifier
            .clipToBounds()
            .pointerInput(model) { detectTapGestures(onTap = { onTap() }) }
            .pointerInput(model) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        // One finger on an unzoomed image is left to the parent (pager swipes, list
                        // scrolling); two fingers zoom, and once zoomed one finger pans.
                        if (event.changes.size > 1 || scale > 1f) {
                            val next = (scale * event.calculateZoom()).coerceIn(1f, 4f)
                            if ((next > 1f) != (scale > 1f)) onZoomChanged(next > 1f)
                            scale = next
                            offset = if (next > 1f) offset + event.calculatePan() else Offset.Zero
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
        contentScale = contentScale
    )
}

/** The profile's full-screen viewer: a tap asks to dismiss, and the image is shown whole. */
@Composable
fun ZoomableStoryImage(
    imageUrl: String?,
    label: String,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onZoomChange: (Boolean) -> Unit
) = ZoomableStoryImage(imageUrl, label, modifier, onDismiss, onZoomChange, ContentScale.Fit)
