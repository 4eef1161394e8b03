/*
 * Holds an optional city, state and country for a course.
 */
package com.welviren.golfsimple

data class CourseLocation(
    val city: String? = null,
    val state: String? = null,
    val country: String? = null
) {
    val displayString: String
        get() {
            // Drops null and empty parts, so only city "Paris" gives "Paris" and all-null gives an
            // empty string.
            return listOfNotNull(city, state, country)
                .filter { it.isNotEmpty() }
                .joinToString(", ")
        }
}
