/*
 * One hole's layout; par defaults to 4, yardage and handicap optional.
 */
package com.welviren.golfsimple

data class HoleData(
    val holeNumber: Int,
    val par: Int = 4,
    val yardage: Int? = null,
    val handicap: Int? = null
) {
    val id: Int get() = holeNumber
}
