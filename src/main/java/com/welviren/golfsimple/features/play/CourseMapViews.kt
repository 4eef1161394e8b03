/*
 * Loads a course's map geometry from CourseMapService and draws it with Compose canvases.
 * CourseOverviewMap draws every hole's features at a fixed fit, while HoleDetailMap draws one hole
 * with pinch-zoom, pan and tap-to-measure. Both containers fetch in a LaunchedEffect keyed on
 * courseID and show a spinner or nothing until data arrives. Each geographic point goes through
 * MapTransform to a canvas offset, and applyZoom then scales it about the canvas centre and adds
 * the pan. A tap runs the inverse of that step and then toGeoCoord, and haversineMeters turns the
 * result into distances shown in yards; layering follows drawing order, with later layers covering
 * earlier ones.
 */
package com.welviren.golfsimple.features.play

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welviren.golfsimple.services.CourseMapService
import com.welviren.golfsimple.services.OSMCourseData
import com.welviren.golfsimple.services.OSMHole
import com.welviren.golfsimple.ui.theme.GCard
import com.welviren.golfsimple.ui.theme.GDark
import com.welviren.golfsimple.ui.theme.GGreen
import com.welviren.golfsimple.ui.theme.GSubtext
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// ── Shared small icons ────────────────────────────────────────────────────────

@Composable
internal fun resetIcon() = Icon(Icons.Filled.Refresh, "Reset", Modifier.size(16.dp), Color.White)

@Composable
internal fun fullscreenIcon() = Icon(Icons.Filled.Fullscreen, "Full screen", Modifier.size(14.dp), Color.White)

@Composable
internal fun closeIcon() = Icon(Icons.Filled.Close, "Close", tint = Color.White)

private const val MAP_TAG = "CourseMapViews"

// ── Coordinate transform (geo → canvas) ───────────────────────────────────────

/** Applies the zoom scale around (cx, cy) and then the pan offset to a canvas point. */
private fun applyZoom(base: Offset, cx: Float, cy: Float, s: Float, pan: Offset): Offset =
    Offset(
        x = cx + (base.x - cx) * s + pan.x,
        y = cy + (base.y - cy) * s + pan.y
    )

/**
 * Turns a list of geo points into a Compose Path: each point goes through t.toOffset and then
 * applyZoom, the first with moveTo and the rest with lineTo. close=true gives a closed outline for
 * areas such as greens, and false leaves an open polyline for centrelines and paths.
 */
private fun buildPath(
    polygon: List<List<Double>>,
    t: MapTransform,
    cx: Float, cy: Float,
    s: Float, pan: Offset,
    close: Boolean
): Path {
    val path = Path()
    // An empty polygon yields an empty Path, so drawPath draws nothing instead of polygon[0]
    // throwing.
    if (polygon.isEmpty()) return path
    val first = applyZoom(t.toOffset(polygon[0]), cx, cy, s, pan)
    path.moveTo(first.x, first.y)
    polygon.drop(1).forEach {
        val point = applyZoom(t.toOffset(it), cx, cy, s, pan)
        path.lineTo(point.x, point.y)
    }
    if (close) path.close()
    return path
}

/**
 * Truncates rather than rounds: 100 m × 1.09361 = 109.361, shown as 109.
 */
private fun metersToYards(m: Double): Int = (m * 1.09361).toInt()

/**
 * Great-circle distance in metres by the haversine formula; index 0 of each point is read as
 * latitude and index 1 as longitude, both in degrees.
 */
fun haversineMeters(from: List<Double>, to: List<Double>): Double {
    // Mean Earth radius in metres.
    val r = 6_371_000.0
    val φ1 = from[0] * PI / 180.0
    val φ2 = to[0]   * PI / 180.0
    val Δφ = (to[0] - from[0]) * PI / 180.0
    val Δλ = (to[1] - from[1]) * PI / 180.0
    val a  = sin(Δφ / 2).pow(2) + cos(φ1) * cos(φ2) * sin(Δλ / 2).pow(2)
    // 2·atan2(√a, √(1−a)) is the central angle in radians and r times it the arc length; for two
    // points 0.001° of latitude apart, Δφ ≈ 1.745e-5 rad, giving about 111 m.
    return r * 2 * atan2(sqrt(a), sqrt(1 - a))
}

// ── CourseMapContainer ─────────────────────────────────────────────────────────

@Composable
fun CourseMapContainer(courseID: String) {
    // Null both before the fetch finishes and when the service returns no data or throws.
    var courseData    by remember { mutableStateOf<OSMCourseData?>(null) }
    var isLoading     by remember { mutableStateOf(true) }

    // Re-runs whenever courseID changes, setting isLoading back to true so the spinner shows while
    // the new course loads.
    LaunchedEffect(courseID) {
        Log.d(MAP_TAG, "CourseMapContainer: loading overview for courseID=$courseID")
        isLoading = true
        // runCatching turns an exception from the service into a failure result, so courseData
        // becomes null and the error is only logged.
        val result = runCatching { CourseMapService.shared.courseData(courseID) }
        courseData = result.getOrNull()
        if (result.isFailure) {
            Log.e(MAP_TAG, "CourseMapContainer: exception for $courseID: ${result.exceptionOrNull()?.message}")
        } else {
            val data = courseData
            if (data == null) Log.w(MAP_TAG, "CourseMapContainer: no map data for courseID=$courseID")
            else Log.d(MAP_TAG, "CourseMapContainer: got data for $courseID — ${data.holes.size} holes, polygon=${data.coursePolygon?.size ?: 0} pts")
        }
        // Reached after success, an empty result and a failure alike, so the spinner does not stay
        // up once a fetch ends.
        isLoading = false
    }

    // Data counts as drawable only if the course boundary has at least one point or some hole has
    // at least one feature; otherwise the when below matches no branch and nothing is shown.
    val hasData = courseData?.let { data ->
        data.coursePolygon?.isNotEmpty() == true || data.holes.any { it.features.isNotEmpty() }
    } ?: false
    Log.d(MAP_TAG, "CourseMapContainer compose: courseID=$courseID isLoading=$isLoading hasData=$hasData")

    when {
        isLoading -> Box(
            Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(GCard, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = GSubtext, strokeWidth = 2.dp)
        }

        hasData -> Box(
            Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(GCard, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The !! holds because hasData is false whenever courseData is null.
            CourseOverviewMap(courseData = courseData!!)
            Text(
                text = "© OpenStreetMap contributors",
                color = GSubtext.copy(alpha = 0.55f),
                fontSize = 8.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 6.dp, bottom = 4.dp)
            )
        }
        // else: not mapped — nothing shown
    }
}

// ── HoleMapContainer ───────────────────────────────────────────────────────────

@Composable
fun HoleMapContainer(courseID: String, holeNumber: Int) {
    // Unlike CourseMapContainer there is no loading flag: until data arrives the hole lookup below
    // finds nothing and this composable emits nothing.
    var courseData   by remember { mutableStateOf<OSMCourseData?>(null) }
    var showFullScreen by remember { mutableStateOf(false) }

    LaunchedEffect(courseID) {
        Log.d(MAP_TAG, "HoleMapContainer: loading map for courseID=$courseID")
        val result = runCatching { CourseMapService.shared.courseData(courseID) }
        courseData = result.getOrNull()
        if (result.isFailure) {
            Log.e(MAP_TAG, "HoleMapContainer: exception for $courseID: ${result.exceptionOrNull()?.message}")
        } else {
            val data = courseData
            if (data == null) Log.w(MAP_TAG, "HoleMapContainer: no map data for courseID=$courseID")
            else Log.d(MAP_TAG, "HoleMapContainer: got data for $courseID — ${data.holes.size} holes")
        }
    }

    // Picks the first hole whose number matches and that has at least one feature, so a matching
    // hole with an empty feature list leaves the map hidden.
    val hole = courseData?.holes?.firstOrNull { it.number == holeNumber && it.features.isNotEmpty() }
    Log.d(MAP_TAG, "HoleMapContainer compose: courseID=$courseID holeNumber=$holeNumber courseData=${courseData != null} currentHole=${hole?.number}")
    if (hole == null) return

    Box(
        Modifier
            .fillMaxWidth()
            .height(220.dp)
            .background(GCard, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The inline map and the one in the dialog are separate HoleDetailMap calls, each with its
        // own remembered zoom, pan and tap state, so opening full screen starts from an unzoomed
        // view.
        HoleDetailMap(hole = hole)
        // Expand button
        IconButton(
            onClick = { showFullScreen = true },
            modifier = Modifier
                .padding(8.dp)
                .size(28.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                .align(Alignment.TopEnd)
        ) {
            Icon(Icons.Default.Fullscreen, contentDescription = "Full view", tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }

    if (showFullScreen) {
        // usePlatformDefaultWidth = false lets the dialog content fill the whole screen instead of
        // the platform's default dialog width.
        Dialog(
            onDismissRequest = { showFullScreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(Modifier.fillMaxSize().background(GDark), contentAlignment = Alignment.TopStart) {
                HoleDetailMap(hole = hole)
                IconButton(
                    onClick = { showFullScreen = false },
                    modifier = Modifier
                        .padding(top = 16.dp, end = 16.dp)
                        .size(36.dp)
                        .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                        .align(Alignment.TopEnd)
                ) {
                    Icon(Icons.Default.FullscreenExit, contentDescription = "Close", tint = Color.White)
                }
            }
        }
    }
}

// ── CourseOverviewMap ──────────────────────────────────────────────────────────

@Composable
fun CourseOverviewMap(courseData: OSMCourseData) {
    // Points used to fit the map: hole, tee, green and fairway features from every hole; if those
    // have no points, every feature's points are used instead. Recomputed only when courseData
    // changes.
    val allPoints = remember(courseData) {
        val holePts = courseData.holes.flatMap { hole ->
            hole.features
                .filter { it.type in setOf("hole", "tee", "green", "fairway") }
                .flatMap { it.polygon }
        }
        holePts.ifEmpty { courseData.holes.flatMap { h -> h.features.flatMap { it.polygon } } }
    }

    Canvas(Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // With no transform the canvas draws nothing.
        val t = MapTransform.build(allPoints, size.width, size.height) ?: return@Canvas
        // The overview has no zoom or pan: scale 1 and zero pan make applyZoom return its input,
        // so buildPath only maps through t.
        val s = 1f
        val pan = Offset.Zero
        val sand = Color(0.88f, 0.80f, 0.56f)

        // Layer 1: course boundary
        courseData.coursePolygon?.takeIf { it.size > 2 }?.let { poly ->
            drawPath(buildPath(poly, t, cx, cy, s, pan, true), GGreen.copy(alpha = 0.07f))
            // The outline goes over the faint fill, built a second time from the same boundary
            // points; the boundary is only drawn with more than two points.
            drawPath(buildPath(poly, t, cx, cy, s, pan, true), GGreen.copy(alpha = 0.65f), style = Stroke(width = 1.5.dp.toPx()))
        }

        // Layer 2: areas
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type == "rough" && it.polygon.isNotEmpty() }.forEach {
                // Rough, fairway and tee areas of all holes are drawn first so the features in
                // later passes sit on top of them.
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), GGreen.copy(alpha = 0.12f))
            }
        }
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type == "fairway" && it.polygon.isNotEmpty() }.forEach {
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), GGreen.copy(alpha = 0.22f))
            }
        }
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type == "tee" && it.polygon.isNotEmpty() }.forEach {
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.White.copy(alpha = 0.20f))
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.White.copy(alpha = 0.30f), style = Stroke(width = 0.5.dp.toPx()))
            }
        }

        // Layer 3: paths (below holes/hazards)
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type in setOf("path", "cartpath", "track") && it.polygon.isNotEmpty() }.forEach {
                // Paths, cart paths and tracks are open lines (close=false) with round caps, drawn
                // before centrelines, water, bunkers and greens so those cover them.
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, false), Color.White.copy(alpha = 0.20f), style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round))
            }
        }

        // Layer 4: hole centrelines (green tint at overview level)
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type == "hole" && it.polygon.isNotEmpty() }.forEach {
                // Hole features are drawn as open polylines, not filled areas.
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, false), GGreen.copy(alpha = 0.45f), style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }

        // Layer 5: water
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type in setOf("water", "water_hazard", "lateral_water_hazard") && it.polygon.isNotEmpty() }.forEach {
                // Water is a semi-transparent fill followed by a stronger outline of the same
                // shape.
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.Blue.copy(alpha = 0.55f))
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.Blue.copy(alpha = 0.75f), style = Stroke(width = 0.5.dp.toPx()))
            }
        }

        // Layer 6: bunkers
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type in setOf("bunker", "sand_trap") && it.polygon.isNotEmpty() }.forEach {
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), sand.copy(alpha = 0.85f))
            }
        }

        // Layer 7: greens
        courseData.holes.forEach { hole ->
            hole.features.filter { it.type == "green" && it.polygon.isNotEmpty() }.forEach {
                // Greens come last, so no other feature covers them.
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), GGreen)
                drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.White.copy(alpha = 0.30f), style = Stroke(width = 0.6.dp.toPx()))
            }
        }
    }
}

// ── HoleDetailMap ──────────────────────────────────────────────────────────────

@Composable
fun HoleDetailMap(hole: OSMHole) {
    // Interactive state is keyed on the hole number, so moving to another hole resets zoom, pan,
    // tap and distances to their initial values.
    var mapScale   by remember(hole.number) { mutableFloatStateOf(1f) }
    var panOffset  by remember(hole.number) { mutableStateOf(Offset.Zero) }
    var tapPoint   by remember(hole.number) { mutableStateOf<Offset?>(null) }
    var distToTee  by remember(hole.number) { mutableStateOf<Double?>(null) }
    var distToGreen by remember(hole.number) { mutableStateOf<Double?>(null) }
    // Controls the reset button; scale must exceed 1.01 to count, so a pinch that ends just above
    // 1 does not keep it visible.
    val hasInteraction = tapPoint != null || mapScale > 1.01f || panOffset != Offset.Zero

    // Reference point for the tee distance: the first vertex of the first feature of type "hole",
    // or null if there is none or it has no points.
    val teeGeoCoord   = remember(hole) { hole.features.firstOrNull { it.type == "hole" }?.polygon?.firstOrNull() }
    // Reference point for the pin distance: the plain mean of the first green feature's vertices,
    // index by index; vertices [0,0], [0,2], [2,2], [2,0] give [1,1].
    val greenGeoCoord = remember(hole) {
        hole.features.firstOrNull { it.type == "green" }?.polygon?.takeIf { it.isNotEmpty() }?.let { pts ->
            listOf(pts.sumOf { it[0] } / pts.size, pts.sumOf { it[1] } / pts.size)
        }
    }

    // Fit points come from hole, tee and green features only, leaving out fairways unlike the
    // overview, and fall back to all features when those have no points.
    val allPoints = remember(hole) {
        hole.features.filter { it.type in setOf("hole", "tee", "green") }.flatMap { it.polygon }
            .ifEmpty { hole.features.flatMap { it.polygon } }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Canvas size in pixels from the box constraints; its centre (cx, cy) is the pivot for
        // zoom and for the tap inverse.
        val canvasW = constraints.maxWidth.toFloat()
        val canvasH = constraints.maxHeight.toFloat()
        val cx = canvasW / 2f
        val cy = canvasH / 2f

        // Rebuilt only when the hole or canvas size changes; zoom and pan are applied on top at
        // draw time, so gestures never rebuild it.
        val baseTransform = remember(hole, canvasW, canvasH) {
            MapTransform.build(allPoints, canvasW, canvasH, 22f)
        }

        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(hole, baseTransform) {
                    // Each gesture event multiplies the scale by the pinch factor and shifts the
                    // pan so the content under the centroid stays in place.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val oldScale = mapScale
                        // Clamped to 1..6: at scale 5 a pinch factor of 1.5 gives 7.5 and stops at
                        // 6, and zooming out never shrinks below the fitted view.
                        val newScale = (oldScale * zoom).coerceIn(1f, 6f)
                        val center = Offset(cx, cy)
                        // Keep the content under the gesture centroid in place while zooming.
                        panOffset = centroid - center - (centroid - center - panOffset) * (newScale / oldScale) + pan
                        // Example of the pan update: centre (50,50), centroid (150,50), pan 0 and
                        // scale 1→2 give pan (−100,0); base x = 150 then maps to 50 + 100·2 − 100
                        // = 150, unchanged under the fingers.
                        mapScale = newScale
                    }
                }
                .pointerInput(hole, baseTransform) {
                    // Shares keys with the gesture handler, so both restart when the hole or its
                    // transform changes.
                    detectTapGestures { screenPoint ->
                        val t = baseTransform ?: return@detectTapGestures
                        // Reads the current scale and pan at tap time so the inverse matches what
                        // is on screen.
                        val s = mapScale; val pan = panOffset
                        // Undo zoom and pan so the tap is kept in unzoomed canvas space.
                        val basePoint = Offset(
                            x = (screenPoint.x - pan.x - cx) / s + cx,
                            y = (screenPoint.y - pan.y - cy) / s + cy
                        )
                        // Example of the inverse: centre (50,50), scale 2, pan (10,0) and a tap at
                        // (160,50) give base x = (160−10−50)/2 + 50 = 100, which applyZoom maps
                        // back to 160.
                        val geoPoint = t.toGeoCoord(basePoint.x, basePoint.y)
                        // Stored in unzoomed canvas space so the marker stays on the same map spot
                        // when the user later zooms or pans.
                        tapPoint = basePoint
                        // Each distance stays null when its reference point is missing, and the
                        // panel then leaves out that line.
                        distToTee  = teeGeoCoord?.let  { haversineMeters(geoPoint, it) }
                        distToGreen = greenGeoCoord?.let { haversineMeters(geoPoint, it) }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Draws fairway, tee, centreline, water, bunker and green layers in that order, then
            // the tap overlay on top.
            Canvas(Modifier.fillMaxSize()) {
                val t = baseTransform ?: return@Canvas
                val s = mapScale; val pan = panOffset
                val sand = Color(0.88f, 0.80f, 0.56f)

                hole.features.filter { it.type == "fairway" && it.polygon.isNotEmpty() }.forEach {
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), GGreen.copy(alpha = 0.28f))
                }
                hole.features.filter { it.type == "tee" && it.polygon.isNotEmpty() }.forEach {
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.White.copy(alpha = 0.22f))
                }
                // Centrelines are open polylines, drawn thicker than on the overview.
                hole.features.filter { it.type == "hole" && it.polygon.isNotEmpty() }.forEach {
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, false), GGreen.copy(alpha = 0.55f), style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
                hole.features.filter { it.type in setOf("water_hazard", "lateral_water_hazard", "water") && it.polygon.isNotEmpty() }.forEach {
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.Blue.copy(alpha = 0.6f))
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.Blue.copy(alpha = 0.8f), style = Stroke(width = 0.8.dp.toPx()))
                }
                hole.features.filter { it.type in setOf("bunker", "sand_trap") && it.polygon.isNotEmpty() }.forEach {
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), sand.copy(alpha = 0.88f))
                }
                hole.features.filter { it.type == "green" && it.polygon.isNotEmpty() }.forEach {
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), GGreen.copy(alpha = 0.90f))
                    drawPath(buildPath(it.polygon, t, cx, cy, s, pan, true), Color.White.copy(alpha = 0.35f), style = Stroke(width = 0.8.dp.toPx()))
                }

                // User tap overlay
                tapPoint?.let { tap ->
                    val tapZoomed = applyZoom(tap, cx, cy, s, pan)
                    // Red lines from the tap marker to the tee and green reference points go
                    // through the same zoom and pan as the map, so they stay aligned with it.
                    teeGeoCoord?.let { tee ->
                        val teeZoomed = applyZoom(t.toOffset(tee), cx, cy, s, pan)
                        drawPath(Path().apply { moveTo(tapZoomed.x, tapZoomed.y); lineTo(teeZoomed.x, teeZoomed.y) }, Color.Red.copy(alpha = 0.75f), style = Stroke(width = 1.5.dp.toPx()))
                    }
                    greenGeoCoord?.let { green ->
                        val greenZoomed = applyZoom(t.toOffset(green), cx, cy, s, pan)
                        drawPath(Path().apply { moveTo(tapZoomed.x, tapZoomed.y); lineTo(greenZoomed.x, greenZoomed.y) }, Color.Red.copy(alpha = 0.75f), style = Stroke(width = 1.5.dp.toPx()))
                    }
                    // The marker is a filled red dot with a thin white ring of the same radius.
                    drawCircle(Color.Red.copy(alpha = 0.9f), radius = 6.dp.toPx(), center = tapZoomed)
                    drawCircle(Color.White.copy(alpha = 0.65f), radius = 6.dp.toPx(), center = tapZoomed, style = Stroke(width = 1.dp.toPx()))
                }
            }

            // Hole label
            Box(
                Modifier
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .align(Alignment.TopStart)
            ) {
                Text("Hole ${hole.number}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }

            // Distance panel (bottom-left) — shown after first tap
            if (tapPoint != null) {
                // Shown from the first tap until reset, with one line per available distance in
                // whole yards.
                Column(
                    Modifier
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 9.dp, vertical = 6.dp)
                        .align(Alignment.BottomStart)
                ) {
                    distToTee?.let  { Text("${metersToYards(it)} yd  tee", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                    distToGreen?.let{ Text("${metersToYards(it)} yd  pin", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                }
            }

            // Reset button (bottom-right)
            if (hasInteraction) {
                // Restores the initial zoom and pan and clears the tap and both distances, which
                // also hides this button and the distance panel.
                IconButton(
                    onClick = { mapScale = 1f; panOffset = Offset.Zero; tapPoint = null; distToTee = null; distToGreen = null },
                    modifier = Modifier
                        .padding(8.dp)
                        .size(32.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .align(Alignment.BottomEnd)
                ) {
                    Icon(Icons.Default.RestartAlt, contentDescription = "Reset", tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }

            // Attribution
            Text(
                text = "© OpenStreetMap",
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 7.sp,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp)
            )
        }
    }
}
