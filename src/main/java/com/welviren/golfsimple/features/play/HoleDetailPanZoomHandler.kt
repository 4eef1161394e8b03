package com.welviren.golfsimple.features.play

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Builds the pan-and-zoom gesture handler for the hole-detail map.
 *
 * Pinch zoom is clamped to 1x..8x and applied about the gesture
 * centroid (relative to the canvas center), then the pan delta is
 * added to the current offset.
 *
 * @return a [PointerInputEventHandler] suitable for
 *   `Modifier.pointerInput(...) { ... }`.
 */
internal fun holeDetailPanZoomHandler(
    cx: Float,
    cy: Float,
    mapScale: MutableFloatState,
    panOffset: MutableState<Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    // With panZoomLock false, pan and pinch can both apply within one gesture.
    detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
        applyHoleDetailPanZoom(cx, cy, mapScale, panOffset, centroid, pan, zoom)
    }
}

/**
 * Applies one committed pan/zoom step.
 */
private fun applyHoleDetailPanZoom(
    cx: Float,
    cy: Float,
    mapScale: MutableFloatState,
    panOffset: MutableState<Offset>,
    centroid: Offset,
    pan: Offset,
    zoom: Float,
) {
    // Clamp first, then use the applied ratio rather than the raw zoom, so at the 1x or 8x limit
    // only the pan moves the map.
    val newScale = (mapScale.floatValue * zoom).coerceIn(1f, 8f)
    val ratio = newScale / mapScale.floatValue
    // Scales the offset about the centroid so the point under the fingers stays put. With ratio 2,
    // offset 0 and the centroid 100px right of center, x becomes -100 plus pan.
    val newPanX = panOffset.value.x * ratio +
        (centroid.x - cx) * (1f - ratio) + pan.x
    val newPanY = panOffset.value.y * ratio +
        (centroid.y - cy) * (1f - ratio) + pan.y
    // The offset is computed from the old scale, so mapScale is written only after it.
    panOffset.value = Offset(newPanX, newPanY)
    mapScale.floatValue = newScale
}
