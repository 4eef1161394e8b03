/*
 * Holds one course search hit and builds display labels from its optional club, course and generic
 * names.
 */
package com.welviren.golfsimple

data class CourseSearchResult(
    val id: String,
    val clubName: String? = null,
    val courseName: String? = null,
    val name: String? = null,
    val location: CourseLocation? = null
) {
    val displayName: String
        get() = courseName ?: name ?: clubName ?: "Unknown Course"

    val fullName: String
        get() {
            // The club label prefers clubName over name.
            val club = clubName ?: name ?: "Unknown Club"
            // Adds the course only if it is non-empty and differs from the club: "Oak" and "East"
            // give "Oak – East", while "Oak" and "Oak" give "Oak".
            return if (courseName != null && courseName.isNotEmpty() && courseName != club) {
                "$club – $courseName"
            } else {
                club
            }
        }
}
