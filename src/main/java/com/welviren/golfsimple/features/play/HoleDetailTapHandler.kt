package com.welviren.golfsimple.features.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Builds the tap-to-measure gesture handler for the hole-detail map.
 *
 * Each tap inverse-transforms the touch position out of the
 * pan/zoom wrapper, converts it to a geo coord, and measures the
 * haversine distance from tee + green.
 *
 * @return a [PointerInputEventHandler] suitable for
 *   `Modifier.pointerInput(...) { ... }`.
 */
internal fun holeDetailTapHandler(
    transform: MapTransform?,
    cx: Float,
    cy: Float,
    teeGeoCoord: List<Double>?,
    greenGeoCoord: List<Double>?,
    panOffset: MutableState<Offset>,
    mapScale: MutableFloatState,
    tapPoint: MutableState<Offset?>,
    distToTee: MutableState<Double?>,
    distToGreen: MutableState<Double?>,
): PointerInputEventHandler = PointerInputEventHandler {
    // Every tap replaces the previous tap point and both distances.
    detectTapGestures(onTap = { tapScreenPt ->
        onHoleDetailTap(
            transform, cx, cy, teeGeoCoord, greenGeoCoord,
            panOffset, mapScale,
            tapPoint, distToTee, distToGreen, tapScreenPt,
        )
    })
}

/**
 * Applies one committed tap position.
 */
private fun onHoleDetailTap(
    baseTransform: MapTransform?,
    cx: Float,
    cy: Float,
    teeGeoCoord: List<Double>?,
    greenGeoCoord: List<Double>?,
    panOffset: MutableState<Offset>,
    mapScale: MutableFloatState,
    tapPoint: MutableState<Offset?>,
    distToTee: MutableState<Double?>,
    distToGreen: MutableState<Double?>,
    tapScreenPt: Offset,
) {
    // Without a transform a tap is ignored and earlier results stay.
    if (baseTransform == null) return
    // Undoes the pan, then the zoom about the center. With scale 2, cx 200, pan 0 and a tap at x
    // 300, baseX is 250.
    val baseX = (tapScreenPt.x - cx - panOffset.value.x) / mapScale.floatValue + cx
    val baseY = (tapScreenPt.y - cy - panOffset.value.y) / mapScale.floatValue + cy
    val geo = baseTransform.toGeoCoord(baseX, baseY)
    // Stored in unzoomed map coordinates, not screen pixels.
    tapPoint.value = Offset(baseX, baseY)
    // Null when the tee coordinate is missing; the green works the same way.
    distToTee.value = teeGeoCoord?.let { haversineMeters(geo, it) }
    distToGreen.value = greenGeoCoord?.let { haversineMeters(geo, it) }
}
