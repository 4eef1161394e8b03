/*
 * Holds optional male and female tee lists; all joins them, treating nulls as empty.
 */
package com.welviren.golfsimple

data class TeeSets(
    val male: List<TeeSet>? = null,
    val female: List<TeeSet>? = null
) {
    val all: List<TeeSet>
        get() = (male ?: emptyList()) + (female ?: emptyList())
}
