package com.welviren.golfsimple

import java.util.UUID

data class CustomCourse(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val location: String = "",
    val holePars: List<Int>, // Par for each hole
    val courseFormat: RoundFormat = RoundFormat.EIGHTEEN,
    val dateCreated: Long = System.currentTimeMillis(),
    val submittedForReview: Boolean = false
) {
    val totalPar: Int get() = holePars.sum()
    /**
     * Front is the first nine pars and back is everything after, so a 9-hole list gives
     * backNinePar 0.
     */
    val frontNinePar: Int get() = holePars.take(9).sum()
    val backNinePar: Int get() = holePars.drop(9).sum()
    val holeCount: Int get() = holePars.size

    val displayFormat: String get() = when (courseFormat) {
        RoundFormat.FRONT9 -> "Front 9"
        RoundFormat.BACK9 -> "Back 9"
        RoundFormat.EIGHTEEN -> "18 Holes"
    }

    // Converts to a CourseDetail, using the course name as the club name
    fun toCourseDetail(): CourseDetail {
        // The id gets a "custom-" prefix; location and tees stay null, so displayName falls back
        // to clubName.
        return CourseDetail(
            id = "custom-$id",
            clubName = name,
            courseName = null,
            name = null,
            location = null,
            tees = null
        )
    }

    // Builds a single tee set from the hole pars
    fun createTeeSet(): TeeSet {
        // Back-nine courses number holes from 10: index 0 gives holeNumber 10.
        val startNumber = when (courseFormat) {
            RoundFormat.BACK9 -> 10
            else -> 1
        }
        val holes = holePars.mapIndexed { index, par ->
            HoleData(
                holeNumber = startNumber + index,
                par = par,
                yardage = null
            )
        }
        return TeeSet(
            teeName = "Standard",
            courseRating = totalPar.toDouble(),
            slopeRating = 113, // Default rating
            holes = holes
        )
    }
}
