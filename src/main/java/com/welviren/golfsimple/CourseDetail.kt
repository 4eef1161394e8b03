/*
 * Holds one course's details, with optional names, location and tee sets.
 */
package com.welviren.golfsimple

data class CourseDetail(
    val id: String,
    val clubName: String? = null,
    val courseName: String? = null,
    val name: String? = null,
    val location: CourseLocation? = null,
    val tees: TeeSets? = null
) {
    /**
     * Uses the first non-null of courseName, name, clubName; an empty string still wins.
     */
    val displayName: String
        get() = courseName ?: name ?: clubName ?: "Unknown Course"
}
