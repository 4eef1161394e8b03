/*
 * Wraps search results under data, empty by default; courses is an alias for it.
 */
package com.welviren.golfsimple

data class CourseSearchResponse(
    val data: List<CourseSearchResult> = emptyList()
) {
    val courses: List<CourseSearchResult> get() = data
}
