/*
 * Loads golf facilities, courses, tees and holes from two gzipped CSV assets into memory and
 * serves text search and per-facility detail from that copy. A daemon thread started in init
 * parses the Canada file and then the USA file into one shared map of mutable builders keyed by
 * prefixed facility IDs. buildFacilities then turns those builders into immutable Parsed records
 * sorted by facility name. facilities and isLoaded are volatile and are written under loadLock, so
 * a search that arrives during the background load blocks until the load ends; once isLoaded is
 * set, later loads return at once. isLoading turns false when the thread ends, whether or not
 * loading succeeded.
 */
package com.welviren.golfsimple.services

import android.content.Context
import android.util.Log
import com.welviren.golfsimple.CourseDetail
import com.welviren.golfsimple.CourseLocation
import com.welviren.golfsimple.CourseSearchResult
import com.welviren.golfsimple.HoleData
import com.welviren.golfsimple.TeeSet
import com.welviren.golfsimple.TeeSets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

private const val TAG = "CSVCourseService"

/**
 * CSV Course Data Service
 *
 * Parses Canada and USA CSV files from gzipped assets,
 * loads all courses, and provides search + detail fetch.
 */
class CSVCourseService(private val context: Context) {

    // MARK: - Data Structures

    class TeeBuilder(
        val teeId: String?,
        val teeName: String?,
        val teeColor: String?,
        val teeType: String?,
        val teePar: Int?,
        val teeYardage: Int?,
        val teeRating: Double?,
        val teeSlope: Int?,
        val holes: MutableList<ParsedHole> = mutableListOf()
    )

    /**
     * tees is keyed by a CAN- tee ID or "default" for Canada rows, and by course key plus tee name
     * for USA rows. Rows for the same tee therefore append to one holes list.
     */
    class CourseBuilder(
        val courseName: String?,
        val tees: MutableMap<String, TeeBuilder> = mutableMapOf()
    )

    /**
     * Name, city, region and coordinates come from the first row seen for a facility ID; later
     * rows only add courses, tees and holes.
     */
    class FacilityBuilder(
        val facilityId: String,
        val facilityName: String,
        val city: String,
        val region: String,
        val latitude: Double?,
        val longitude: Double?,
        val courses: MutableMap<String, CourseBuilder> = mutableMapOf()
    )

    // MARK: - Fully built models

    data class ParsedFacility(
        val facilityId: String,
        val facilityName: String,
        val city: String,
        val region: String,
        val latitude: Double?,
        val longitude: Double?,
        val courses: List<ParsedCourse>
    )

    /**
     * courseId is null when the Canada rows had no course ID, which is the "default" key.
     */
    data class ParsedCourse(
        val courseId: String?,
        val courseName: String?,
        val tees: List<ParsedTee>
    )

    /**
     * teeRating falls back to the total par when the CSV gives no rating, and holes are sorted by
     * hole number.
     */
    data class ParsedTee(
        val teeName: String,
        val teeRating: Double?,
        val teeSlope: Int?,
        val holes: List<ParsedHole>
    )

    /**
     * Built only from rows whose hole number and par are both positive.
     */
    data class ParsedHole(
        val holeNumber: Int,
        val par: Int,
        val yardage: Int?,
        val handicap: Int?
    )

    // MARK: - State

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Replaced as a whole exactly once per successful load, so readers see either the empty list
     * or the full list.
     */
    @Volatile
    private var facilities: List<ParsedFacility> = emptyList()
    private val loadLock = Any()

    /**
     * Read without the lock in ensureLoaded and checked again inside the lock, so concurrent
     * callers run the load only once.
     */
    @Volatile
    private var isLoaded = false

    /**
     * The daemon thread does not keep the process alive. Errors are logged, and the finally block
     * still clears isLoading.
     */
    init {
        // Load CSV on background thread
        Thread {
            try {
                loadCSVInternal()
            } catch (e: Throwable) {
                Log.e(TAG, "Load failed: ${e.message}", e)
            } finally {
                _isLoading.value = false
            }
        }.apply { isDaemon = true; start() }
    }

    // MARK: - Helper: open a .csvz file from assets

    private fun openCSVReader(path: String): BufferedReader? {
        // Returns null after logging if the asset is missing or its gzip header cannot be read.
        // The caller owns and closes the reader.
        return runCatching {
            val inputStream = context.assets.open(path)
            BufferedReader(InputStreamReader(GZIPInputStream(inputStream), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
        }.onFailure { e ->
            Log.e(TAG, "openCSVReader($path) failed: ${e.message}")
        }.getOrNull()
    }

    // MARK: - Load CSV (background)

    private fun loadCSVInternal() {
        synchronized(loadLock) {
            // A caller that waited on the lock while the background load ran finds isLoaded true
            // here and returns immediately.
            if (isLoaded) return

            val facilityMap = mutableMapOf<String, FacilityBuilder>()

            // Load both Canada and USA files
            loadCanadaCSV(facilityMap)
            loadUSACSV(facilityMap)

            Log.d(TAG, "Grouping ${facilityMap.size} facilities...")
            // facilities is assigned before isLoaded, so any thread that sees isLoaded as true
            // also sees the finished list.
            facilities = buildFacilities(facilityMap)
            Log.d(TAG, "Loaded ${facilities.size} usable facilities")
            isLoaded = true
        }
    }

    /**
     * Runs on the caller's thread. While the background load holds loadLock, this call waits for
     * it to finish instead of starting a second parse.
     */
    private fun ensureLoaded() {
        if (!isLoaded) {
            loadCSVInternal()
        }
    }

    // MARK: - Canada CSV (header row skipped, 0-indexed columns)

    private fun loadCanadaCSV(facilityMap: MutableMap<String, FacilityBuilder>) {
        var rows = 0
        val reader = openCSVReader("course_data/course_holes/courses_canada_v002.csvz")
        if (reader == null) { Log.e(TAG, "Canada CSV not found"); return }
        // An error partway through the file is logged, and the rows already added stay in the map;
        // the USA file still loads afterwards.
        runCatching {
            reader.use { r ->
                r.readLine() // skip header
                for (line in r.lineSequence()) {
                    if (line.isBlank()) continue
                    val c = parseCSVLine(line)
                    // Rows with fewer than 38 fields are skipped and not counted. Counted rows may
                    // still be dropped inside processCanadaRow.
                    if (c.size >= 38) { processCanadaRow(c, facilityMap); rows++ }
                }
            }
        }.onFailure { Log.e(TAG, "Canada CSV error: ${it.message}", it) }
        Log.d(TAG, "Canada rows processed: $rows")
    }

    /**
     * A missing column reads as an empty string, so short rows never throw an index error.
     */
    private fun col(c: List<String>, i: Int): String = if (i < c.size) c[i] else ""
    /**
     * Returns null for both an empty column and a non-numeric column.
     */
    private fun intAt(c: List<String>, i: Int): Int? {
        val t = col(c, i); return if (t.isEmpty()) null else t.toIntOrNull()
    }
    private fun doubleAt(c: List<String>, i: Int): Double? {
        val t = col(c, i); return if (t.isEmpty()) null else t.toDoubleOrNull()
    }

    private fun processCanadaRow(c: List<String>, facilityMap: MutableMap<String, FacilityBuilder>) {
        val facilityID = "CAN-${col(c, 0)}"
        // A row missing its name, city, province, hole number or par is dropped entirely.
        val facilityName = col(c, 1).takeIf { it.isNotEmpty() } ?: return
        val city = col(c, 2).takeIf { it.isNotEmpty() } ?: return
        val province = col(c, 3).takeIf { it.isNotEmpty() } ?: return
        val holeNumber = intAt(c, 28) ?: return
        val holePar = intAt(c, 29) ?: return

        if (holeNumber <= 0 || holePar <= 0) return

        val facility = facilityMap.getOrPut(facilityID) {
            FacilityBuilder(facilityID, facilityName, city, province, doubleAt(c, 4), doubleAt(c, 5))
        }

        // Course and tee IDs also get the CAN- prefix, which keeps them apart from USA keys. Rows
        // without an ID fall back to "default", so all ID-less rows of one facility merge into a
        // single course or tee.
        val canadaCourseID = col(c, 6).takeIf { it.isNotEmpty() }?.let { "CAN-$it" }
        val courseKey = canadaCourseID ?: "default"
        val course = facility.courses.getOrPut(courseKey) {
            CourseBuilder(col(c, 7).takeIf { it.isNotEmpty() })
        }

        val canadaTeeID = col(c, 12).takeIf { it.isNotEmpty() }
        val teeKey = canadaTeeID?.let { "CAN-$it" } ?: "default"
        val teeName = col(c, 13).takeIf { it.isNotEmpty() }
        val teeColor = col(c, 14).takeIf { it.isNotEmpty() }

        // Tee type, par, yardage, rating and slope (columns 15 to 19) are taken from the first row
        // seen for that tee only.
        val tee = course.tees.getOrPut(teeKey) {
            TeeBuilder(
                canadaTeeID?.let { "CAN-$it" },
                teeName,
                teeColor,
                col(c, 15).takeIf { it.isNotEmpty() },
                intAt(c, 16),
                intAt(c, 17),
                doubleAt(c, 18),
                intAt(c, 19)
            )
        }

        // Yardage and handicap come from columns 30 and 31. Repeated hole numbers are all kept,
        // because nothing deduplicates them.
        tee.holes.add(ParsedHole(holeNumber, holePar, intAt(c, 30), intAt(c, 31)))
    }

    // MARK: - USA CSV (header row skipped)

    private fun loadUSACSV(facilityMap: MutableMap<String, FacilityBuilder>) {
        var rows = 0
        val reader = openCSVReader("course_data/course_holes/courses_usa_002.csvz")
        if (reader == null) { Log.e(TAG, "USA CSV not found"); return }
        runCatching {
            reader.use { r ->
                r.readLine() // skip header
                for (line in r.lineSequence()) {
                    if (line.isBlank()) continue
                    val c = parseCSVLine(line)
                    // The threshold is 18 fields, yet column 18 is read for the teebox type. A row
                    // with exactly 18 fields therefore gets an empty type through col.
                    if (c.size >= 18) { processUSARow(c, facilityMap); rows++ }
                }
            }
        }.onFailure { Log.e(TAG, "USA CSV error: ${it.message}", it) }
        Log.d(TAG, "USA rows processed: $rows")
    }

    private fun processUSARow(c: List<String>, facilityMap: MutableMap<String, FacilityBuilder>) {
        val rawFacilityID = col(c, 0).takeIf { it.isNotEmpty() } ?: return
        val facilityName = col(c, 1).takeIf { it.isNotEmpty() } ?: return
        val city = col(c, 4).takeIf { it.isNotEmpty() } ?: return
        val region = col(c, 5).takeIf { it.isNotEmpty() } ?: return
        // These use toIntOrNull directly; an empty column still yields null and drops the row,
        // just as intAt would.
        val holeNumber = col(c, 13).toIntOrNull() ?: return
        val holePar = col(c, 16).toIntOrNull() ?: return
        val courseName = col(c, 11)

        if (holeNumber <= 0 || holePar <= 0) return

        val facilityID = "US-$rawFacilityID"
        val teeColor = col(c, 14)
        val teeboxType = col(c, 18).takeIf { it.isNotEmpty() }
        // For example, color "Blue" with type "Men" gives "Blue - Men", "Blue" alone gives "Blue",
        // and neither gives "Standard".
        val teeName = when {
            teeboxType != null && teeboxType.isNotEmpty() -> "$teeColor - $teeboxType"
            teeColor.isNotEmpty() -> teeColor
            else -> "Standard"
        }

        // A course name that differs from the facility name becomes part of the key, for example
        // "US-123-North". An empty course name, or one equal to the facility name, maps to the
        // facility ID itself, so those rows share one course. The key later becomes courseId.
        val uniqueCourseId = if (courseName.isNotEmpty() && courseName != facilityName) {
            "$facilityID-$courseName"
        } else {
            facilityID
        }

        // The tee ID includes the course key, so the same tee name on two courses stays separate.
        val uniqueTeeId = "$uniqueCourseId-$teeName"

        val facility = facilityMap.getOrPut(facilityID) {
            FacilityBuilder(facilityID, facilityName, city, region, col(c, 9).toDoubleOrNull(), col(c, 10).toDoubleOrNull())
        }

        val course = facility.courses.getOrPut(uniqueCourseId) {
            CourseBuilder(courseName.takeIf { it.isNotEmpty() })
        }

        // USA tees carry no par, yardage, rating or slope, so buildFacilities uses the summed par
        // as both total par and rating.
        val tee = course.tees.getOrPut(uniqueTeeId) {
            TeeBuilder(uniqueTeeId, teeName, teeColor.takeIf { it.isNotEmpty() }, teeboxType, null, null, null, null)
        }

        tee.holes.add(ParsedHole(holeNumber, holePar, col(c, 15).toIntOrNull(), col(c, 17).toIntOrNull()))
    }

    // MARK: - Build facilities

    private fun buildFacilities(facilityMap: Map<String, FacilityBuilder>): List<ParsedFacility> {
        val result = mutableListOf<ParsedFacility>()
        for ((_, fb) in facilityMap) {
            // Facilities without a name, city or region are dropped, although the row processors
            // already reject such rows.
            if (fb.facilityName.isEmpty() || fb.city.isEmpty() || fb.region.isEmpty()) continue

            val parsedCourses = mutableListOf<ParsedCourse>()
            for ((courseKey, cb) in fb.courses) {
                val parsedTees = mutableListOf<ParsedTee>()
                for ((teeKey, tb) in cb.tees) {
                    // Drops Canada tees filed under "default" that have neither an ID nor a name;
                    // USA tees never use that key.
                    if (teeKey == "default" && tb.teeName == null && tb.teeId == null) continue

                    val sortedHoles = tb.holes.sortedBy { it.holeNumber }
                    if (sortedHoles.isEmpty()) continue

                    // For example, an 18-hole tee of all par-4 holes with no CSV par gets a
                    // totalPar of 72, and with no rating its teeRating becomes 72.0.
                    val totalPar = tb.teePar ?: sortedHoles.sumOf { it.par }
                    parsedTees.add(
                        ParsedTee(
                            teeName = tb.teeName ?: "Standard",
                            teeRating = tb.teeRating ?: totalPar.toDouble(),
                            teeSlope = tb.teeSlope,
                            holes = sortedHoles
                        )
                    )
                }
                if (parsedTees.isNotEmpty()) {
                    // Courses with no remaining tees are skipped, and facilities with no remaining
                    // courses are skipped below. The "default" key becomes a null courseId.
                    parsedCourses.add(ParsedCourse(if (courseKey == "default") null else courseKey, cb.courseName, parsedTees))
                }
            }
            if (parsedCourses.isNotEmpty()) {
                result.add(ParsedFacility(fb.facilityId, fb.facilityName, fb.city, fb.region, fb.latitude, fb.longitude, parsedCourses))
            }
        }
        // Sorted by the natural, case-sensitive order of String.
        return result.sortedBy { it.facilityName }
    }

    // MARK: - CSV line parser

    private fun parseCSVLine(line: String): List<String> {
        val fields = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        for (char in line) {
            when {
                // Quotes only toggle the quoted state and are never kept, so commas inside quotes
                // stay in the field and a doubled quote adds nothing. For example, a,"b,c", d
                // gives a, b,c and d, with each field trimmed.
                char == '"' -> inQuotes = !inQuotes
                char == ',' && !inQuotes -> {
                    fields.add(current.toString().trim())
                    current = StringBuilder()
                }
                else -> current.append(char)
            }
        }
        // The last field is added after the loop, so a line with n commas outside quotes yields
        // n+1 fields, and a trailing comma yields a final empty field.
        fields.add(current.toString().trim())
        return fields
    }

    // MARK: - Search (no state filter)

    fun searchCourses(query: String): List<CourseSearchResult> {
        // Blocks until the load finishes if it is still running.
        ensureLoaded()
        if (query.isBlank()) return emptyList()
        val q = query.lowercase()

        // Case-insensitive substring match on name, city or region. The hole check always passes
        // for loaded data, because buildFacilities drops tees with no holes.
        return facilities.filter { facility ->
            (facility.facilityName.lowercase().contains(q) ||
                    facility.city.lowercase().contains(q) ||
                    facility.region.lowercase().contains(q)) &&
                    facility.courses.any { it.tees.any { tee -> tee.holes.isNotEmpty() } }
        }.map { facility ->
            CourseSearchResult(
                id = facility.facilityId,
                clubName = facility.facilityName,
                courseName = facility.courses.singleOrNull()?.courseName,
                location = CourseLocation(
                    city = facility.city,
                    state = facility.region
                )
            )
        }
    }

    // MARK: - Fetch course detail

    fun fetchCourseDetail(id: String): CourseDetail? {
        ensureLoaded()
        // Linear scan by facility ID; an unknown ID returns null.
        val facility = facilities.firstOrNull { it.facilityId == id } ?: return null

        val tees = buildList {
            for (course in facility.courses) {
                val teeSets = course.tees.map { tee ->
                    val holes = tee.holes.map { h ->
                        HoleData(h.holeNumber, h.par, h.yardage, h.handicap)
                    }
                    // When a facility has several courses, each named course prefixes its tees,
                    // for example "North - Blue", so tees from different courses stay
                    // distinguishable in one flat list.
                    val teeName = if (facility.courses.size > 1 && course.courseName != null)
                        "${course.courseName} - ${tee.teeName}"
                    else
                        tee.teeName
                    // holes is never empty here for loaded data, so the ifEmpty null branch does
                    // not occur.
                    TeeSet(teeName, tee.teeRating, tee.teeSlope, holes.ifEmpty { null })
                }
                addAll(teeSets)
            }
        }

        // Every tee goes into the male list. The "Standard" 72.0/113 fallback applies only to an
        // empty list, and each loaded facility keeps at least one tee.
        return CourseDetail(
            id = id,
            clubName = facility.facilityName,
            courseName = facility.courses.singleOrNull()?.courseName,
            location = CourseLocation(facility.city, facility.region),
            tees = TeeSets(male = tees.ifEmpty { listOf(TeeSet("Standard", 72.0, 113)) })
        )
    }
}
