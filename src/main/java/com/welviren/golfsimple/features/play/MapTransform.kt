/*
 * Maps [lat, lng] pairs to canvas pixels and back. build fits the points' bounding box inside w by
 * h minus padding with one uniform scale and centres any spare room. toOffset and toGeoCoord then
 * apply that linear mapping in opposite directions, with latitude flipped so higher latitudes sit
 * nearer the top.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.ui.geometry.Offset

class MapTransform private constructor(
    val minLat: Double,
    val minLng: Double,
    val latRange: Double,
    val scale: Double,
    val offsetX: Float,
    val offsetY: Float,
) {
    fun toOffset(coord: List<Double>): Offset {
        val x = ((coord[1] - minLng) * scale).toFloat() + offsetX
        val y = ((1.0 - (coord[0] - minLat) / latRange) * latRange * scale).toFloat() + offsetY
        return Offset(x, y)
    }

    fun toGeoCoord(px: Float, py: Float): List<Double> {
        val lng = (px - offsetX) / scale + minLng
        val lat = minLat + latRange * (1.0 - (py - offsetY) / (latRange * scale))
        return listOf(lat, lng)
    }

    companion object {
        fun build(coords: List<List<Double>>, w: Float, h: Float, padding: Float = 14f): MapTransform? {
            if (coords.isEmpty()) return null
            val lats = coords.map { it[0] }
            val lngs = coords.map { it[1] }
            val latR = lats.max() - lats.min()
            val lngR = lngs.max() - lngs.min()
            // Returns null when either span is under 1e-8, so scale and toGeoCoord never divide by
            // a zero span.
            if (latR < 1e-8 || lngR < 1e-8) return null
            val avW = w - 2 * padding
            val avH = h - 2 * padding
            // Taking the smaller ratio keeps the aspect ratio. For example, avW 100 with lngR 0.01
            // and avH 50 with latR 0.001 give a scale of 10000, which draws a 100 by 10 shape
            // centred vertically.
            val s = minOf(avW / lngR, avH / latR)
            val drawW = (lngR * s).toFloat()
            val drawH = (latR * s).toFloat()
            return MapTransform(
                minLat = lats.min(),
                minLng = lngs.min(),
                latRange = latR,
                scale = s,
                offsetX = padding + (avW - drawW) / 2f,
                offsetY = padding + (avH - drawH) / 2f,
            )
        }
    }
}
