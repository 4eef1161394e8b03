/*
 * Wraps a single CourseDetail under data; course is an alias for it.
 */
package com.welviren.golfsimple

data class CourseDetailResponse(
    val data: CourseDetail
) {
    val course: CourseDetail get() = data
}
