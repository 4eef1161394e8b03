package com.welviren.golfsimple.services

// ── Data models ──────────────────────────────────────────────────────────────

data class OSMCourseData(
    val facilityId: String,
    val courseId: String,
    val courseName: String,
    val coursePolygon: List<List<Double>>?,
    val holes: List<OSMHole>
)
