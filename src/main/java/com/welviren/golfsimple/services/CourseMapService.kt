/*
 * Looks up golf course map data by ID from bundled assets. A per-country JSON index maps an ID
 * starting with "CAN-" or "US-" to a gzip-compressed chunk file, which is then streamed with
 * JsonReader until the matching course object turns up. The singleton must be created through
 * initialize before shared is read. courseData runs on the IO dispatcher under a mutex, so the
 * lazily loaded indexes and the result cache are touched by one coroutine at a time. Only found
 * courses are cached, so a miss is searched again on every request.
 */
package com.welviren.golfsimple.services

import android.content.Context
import android.util.Log
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TAG = "CourseMapService"

/**
 * The private constructor means instances come only from initialize, which builds at most one.
 */
class CourseMapService private constructor(private val context: Context) {

    companion object {
        /**
         * Volatile lets the unsynchronized null check in initialize see an instance published by
         * another thread.
         */
        @Volatile private var _instance: CourseMapService? = null

        /**
         * Double-checked locking means only the first call creates the instance, and later calls
         * with another context are ignored. Storing applicationContext keeps the singleton from
         * holding on to an Activity.
         */
        fun initialize(context: Context) {
            if (_instance == null) {
                synchronized(this) {
                    if (_instance == null) {
                        _instance = CourseMapService(context.applicationContext)
                    }
                }
            }
        }

        /**
         * Throws IllegalStateException if read before initialize has run.
         */
        val shared: CourseMapService
            get() = _instance
                ?: error("Call CourseMapService.initialize() in MainActivity first")
    }

    // courseID -> chunk filename, loaded lazily per country
    private var caIndex: Map<String, String>? = null
    /**
     * Null means the index is not loaded yet. A failed load stores an empty map rather than null,
     * so it is never retried and every ID for that country then misses.
     */
    private var usIndex: Map<String, String>? = null

    // Populated as courses are fetched — avoids re-scanning chunks
    private val courseCache = LinkedHashMap<String, OSMCourseData>()
    /**
     * Guards caIndex, usIndex and courseCache. Mutex is not reentrant, so nothing called inside
     * withLock may lock it again.
     */
    private val mutex = Mutex()

    // ── Public API ──────────────────────────────────────────────────────────

    suspend fun courseData(courseID: String): OSMCourseData? = withContext(Dispatchers.IO) {
        // The lock is held through the whole chunk scan, so two concurrent requests for the same
        // ID parse the chunk once, and the second request gets a cache hit.
        mutex.withLock {
            Log.d(TAG, "courseData requested: $courseID")
            courseCache[courseID]?.let {
                Log.d(TAG, "Cache hit for $courseID (${it.holes.size} holes)")
                return@withLock it
            }

            // The prefix picks the index. "US-123" consults us_index, while "GB-1" yields null
            // without loading anything.
            val chunkFile: String? = when {
                courseID.startsWith("CAN-") -> {
                    if (caIndex == null) {
                        Log.d(TAG, "Loading CA index…")
                        caIndex = loadIndex("ca_index")
                        Log.d(TAG, "CA index loaded: ${caIndex!!.size} entries")
                    }
                    caIndex!![courseID].also {
                        if (it == null) Log.w(TAG, "courseID $courseID not found in CA index")
                        else Log.d(TAG, "$courseID → chunk $it")
                    }
                }
                courseID.startsWith("US-") -> {
                    if (usIndex == null) {
                        Log.d(TAG, "Loading US index…")
                        usIndex = loadIndex("us_index")
                        Log.d(TAG, "US index loaded: ${usIndex!!.size} entries")
                    }
                    usIndex!![courseID].also {
                        if (it == null) Log.w(TAG, "courseID $courseID not found in US index")
                        else Log.d(TAG, "$courseID → chunk $it")
                    }
                }
                else -> {
                    Log.w(TAG, "courseID $courseID has unrecognised prefix — not CAN- or US-")
                    null
                }
            }

            // An unknown prefix or a missing index entry returns here and leaves the cache
            // untouched.
            if (chunkFile == null) return@withLock null

            Log.d(TAG, "Streaming chunk $chunkFile for $courseID…")
            // loadCourseFromChunk swallows I/O and parse errors and returns null, so a broken
            // chunk looks the same as a course that is absent.
            val result = loadCourseFromChunk(chunkFile, courseID)
            if (result != null) {
                Log.d(TAG, "Found $courseID: \"${result.courseName}\" — ${result.holes.size} holes")
                courseCache[courseID] = result
            } else {
                Log.w(TAG, "courseID $courseID not found inside chunk $chunkFile")
            }
            result
        }
    }

    // ── Private helpers ─────────────────────────────────────────────────────

    /** Loads index: tries course_data/course_maps first, then the asset root. */
    private fun loadIndex(name: String): Map<String, String> {
        // This is for diagnostics only; its result does not affect which path is read.
        logAssetDir("course_data/course_maps")

        // The first candidate that opens and parses wins, and later paths are not tried.
        val candidates = listOf("course_data/course_maps/$name.json", "$name.json")
        for (path in candidates) {
            // runCatching is inline, so the return inside exits loadIndex on success. Any
            // exception falls through to the next candidate.
            runCatching {
                Log.d(TAG, "Trying index path: $path")
                val text = context.assets.open(path).bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                val map = mutableMapOf<String, String>()
                // Entries whose value is not an object, or whose chunk_file is missing or empty,
                // are dropped. For example, {"US-1":{"chunk_file":"us_003.json.gz"}} maps "US-1"
                // to "us_003.json.gz".
                json.keys().forEach { id ->
                    json.optJSONObject(id)?.optString("chunk_file")?.takeIf { it.isNotEmpty() }
                        ?.let { map[id] = it }
                }
                Log.d(TAG, "Index $path loaded OK: ${map.size} entries")
                return map
            }.onFailure { e ->
                Log.e(TAG, "Failed to load index at $path: ${e.message}")
            }
        }
        // The caller stores this empty map as a loaded index.
        Log.e(TAG, "loadIndex($name): all paths failed — returning empty map")
        return emptyMap()
    }

    /** Logs the contents of an asset directory for diagnostics. */
    private fun logAssetDir(dir: String) {
        runCatching {
            val entries = context.assets.list(dir) ?: emptyArray()
            Log.d(TAG, "Assets[$dir] (${entries.size} entries): ${entries.toList()}")
        }.onFailure {
            Log.e(TAG, "Could not list assets[$dir]: ${it.message}")
        }
    }

    /**
     * Opens a .jsonz chunk (gzip JSON array) as a stream and returns the first entry
     * whose facility_id matches courseID.
     */
    private fun loadCourseFromChunk(filename: String, courseID: String): OSMCourseData? {
        // Normalizes the index value to the bundled file name. "us_003.json.gz" and "us_003" both
        // become "us_003.jsonz".
        val baseName = filename
            .removeSuffix(".json.gz")
            .removeSuffix(".jsonz")
        val assetName = "${baseName}.jsonz"
        // Unlike loadIndex, chunks are read from this one directory only, with no asset-root
        // fallback.
        val path = "course_data/course_maps/$assetName"
        return runCatching {
            Log.d(TAG, "Opening chunk: $path")
            val inputStream = context.assets.open(path)
            val gzipStream = GZIPInputStream(inputStream)
            val reader = android.util.JsonReader(gzipStream.reader())
            // Closing the JsonReader also closes the gzip and asset streams underneath it.
            reader.use {
                findCourseInStream(it, courseID)
            }
        }.onFailure { e ->
            Log.e(TAG, "loadCourseFromChunk($path) failed: ${e.message}")
        }.getOrNull()
    }

    /** Iterates the streaming JSON array and returns the first entry matching courseID. */
    private fun findCourseInStream(reader: android.util.JsonReader, courseID: String): OSMCourseData? {
        // The chunk must be a top-level JSON array of course objects; anything else throws and
        // becomes a null result.
        reader.beginArray()
        while (reader.hasNext()) {
            val course = readOneCourse(reader, courseID)
            if (course != null) {
                // Drain remaining array entries without parsing them
                while (reader.hasNext()) reader.skipValue()
                reader.endArray()
                return course
            }
        }
        reader.endArray()
        return null
    }

    /**
     * Reads one course object from the stream.
     * Returns null if the object's facility_id doesn't match courseID (skips remaining fields cheaply).
     */
    private fun readOneCourse(reader: android.util.JsonReader, courseID: String): OSMCourseData? {
        // Skipping only starts once facility_id has been read. If that key comes after holes, the
        // holes of a non-matching course are fully parsed and then thrown away.
        var facilityId: String? = null
        var courseName: String? = null
        var courseId: String? = null
        var coursePolygon: List<List<Double>>? = null
        val holes = mutableListOf<OSMHole>()

        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Once we know the wrong facility, skip everything cheaply
            if (facilityId != null && facilityId != courseID) {
                reader.skipValue()
                continue
            }
            when (name) {
                "facility_id" -> facilityId = reader.nextString()
                "course_name" -> courseName = reader.nextString()
                "course_id" -> courseId = reader.nextString()
                "course_polygon" -> coursePolygon = readCoordsArray(reader)
                "holes" -> {
                    // Holes that readHole rejects are left out, and the rest keep their order from
                    // the file.
                    reader.beginArray()
                    while (reader.hasNext()) {
                        readHole(reader)?.let { holes.add(it) }
                    }
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // A matching object without course_name counts as no match, and the scan goes on to later
        // entries. course_id falls back to the facility ID.
        return if (facilityId == courseID && courseName != null) {
            OSMCourseData(
                facilityId = facilityId,
                courseId = courseId ?: facilityId,
                courseName = courseName,
                coursePolygon = coursePolygon,
                holes = holes,
            )
        } else null
    }

    /**
     * Parses one hole object. A hole without hole_number is discarded, while par and handicap may
     * stay null.
     */
    private fun readHole(reader: android.util.JsonReader): OSMHole? {
        var holeNumber: Int? = null
        var par: Int? = null
        var handicap: Int? = null
        val features = mutableListOf<OSMHoleFeature>()

        reader.beginObject()
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                "hole_number" -> holeNumber = reader.nextIntOrNull()
                "par" -> par = reader.nextIntOrNull()
                "handicap" -> handicap = reader.nextIntOrNull()
                "routing_line" -> {
                    val coords = readCoordsArray(reader)
                    if (coords.isNotEmpty()) features.add(OSMHoleFeature("hole", coords))
                }
                "features" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginObject()
                        var kind: String? = null
                        var coords: List<List<Double>>? = null
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "kind" -> kind = reader.nextString()
                                "coords" -> coords = readCoordsArray(reader)
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        // Features missing kind or coords, or with no valid pairs, are dropped.
                        if (kind != null && coords != null && coords.isNotEmpty()) {
                            // Normalize lateral_water_hazard → water_hazard
                            val normalizedKind = if (kind == "lateral_water_hazard") "water_hazard" else kind
                            features.add(OSMHoleFeature(normalizedKind, coords))
                        }
                    }
                    reader.endArray()
                }
                "fairway", "tee", "green" -> {
                    val shapeCoords = readShapeCoords(reader)
                    if (shapeCoords.isNotEmpty()) features.add(OSMHoleFeature(key, shapeCoords))
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        return holeNumber?.let { OSMHole(it, par, handicap, features) }
    }

    /** Reads a shape object like {"coords": [...], ...} and returns just the coords. */
    private fun readShapeCoords(reader: android.util.JsonReader): List<List<Double>> {
        // A shape without coords returns an empty list, which the caller drops.
        var coords = emptyList<List<Double>>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "coords" -> coords = readCoordsArray(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return coords
    }

    /** Reads a JSON array of coordinate pairs; entries with fewer than two numbers are dropped. */
    private fun readCoordsArray(reader: android.util.JsonReader): List<List<Double>> {
        val result = mutableListOf<List<Double>>()
        reader.beginArray()
        while (reader.hasNext()) {
            val pair = mutableListOf<Double>()
            reader.beginArray()
            // A null or non-numeric value throws, and loadCourseFromChunk turns that into a null
            // result for the whole lookup.
            while (reader.hasNext()) pair.add(reader.nextDouble())
            reader.endArray()
            // Pairs with fewer than two numbers are dropped, while extra values are kept. [1.0] is
            // discarded, and [1.0, 2.0, 3.0] is kept with all three values.
            if (pair.size >= 2) result.add(pair)
        }
        reader.endArray()
        return result
    }

    /**
     * A JSON null becomes Kotlin null instead of throwing. A non-integer number still throws from
     * nextInt.
     */
    private fun android.util.JsonReader.nextIntOrNull(): Int? =
        if (peek() == android.util.JsonToken.NULL) { nextNull(); null } else nextInt()
}
