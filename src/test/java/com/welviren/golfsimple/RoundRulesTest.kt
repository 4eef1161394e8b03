/*
 * Checks round scoring rules on HandicapIndex, GolfRound, OtherPlayer, ScoringBreakdown and
 * CustomCourse against worked numbers. Each test builds rounds with the round helper, whose
 * defaults are a completed eighteen-hole round with par 4 on every hole, rating 72.0 and slope
 * 113.
 */
package com.welviren.golfsimple

import org.junit.Assert.assertEquals
import org.junit.Test

class RoundRulesTest {

    /**
     * Holes are numbered from 1 in list order, and a null stroke marks an unplayed hole; strokes
     * must be at least as long as pars, or the index lookup throws.
     */
    private fun round(
        strokes: List<Int?>,
        pars: List<Int> = List(strokes.size) { 4 },
        format: RoundFormat = RoundFormat.EIGHTEEN,
        rating: Double = 72.0,
        slope: Int = 113,
        completed: Boolean = true
    ) = GolfRound(
        courseID = "c", courseName = "Course", teeSet = "Blue",
        courseRating = rating, slopeRating = slope, roundFormat = format, isCompleted = completed,
        scores = pars.mapIndexed { i, p -> HoleScore(hole = i + 1, par = p, strokes = strokes[i]) }
    )

    @Test
    fun handicapIndexAveragesTheLowestDifferentialsForTheCount() {
        // An empty list of differentials is expected to give an index of 0.0.
        assertEquals(0.0, HandicapIndex.calculate(emptyList()), 0.0)
        assertEquals(13.0, HandicapIndex.calculate(listOf(15.0)), 1e-9)
        // 2–5 rounds: the lowest one, times 0.96
        assertEquals(9.6, HandicapIndex.calculate(listOf(20.0, 18.0, 10.0, 25.0, 30.0)), 1e-9)
        // 6 rounds: the lowest two (10 and 12) average 11, 10.56 rounds to 10.6
        assertEquals(10.6, HandicapIndex.calculate(listOf(20.0, 12.0, 10.0, 25.0, 30.0, 40.0)), 1e-9)
        // 20 or more: the lowest ten, 1..10 average 5.5, 5.28 rounds to 5.3
        assertEquals(5.3, HandicapIndex.calculate((25 downTo 1).map { it.toDouble() }), 1e-9)
        // 10.0 × 130 / 113 = 11.5, plus 74 − 72 gives 13.5, rounded to 14
        assertEquals(14, HandicapIndex(index = 10.0).courseHandicap(74.0, 130))
    }

    @Test
    fun differentialUsesFullRatingForEighteenHolesAndHalfForNine() {
        // Eighteen 5s make 90, and (90 − 72) × 113 / 130 ≈ 15.6, shown as "+16".
        val eighteen = round(List(18) { 5 }, rating = 72.0, slope = 130)
        assertEquals((90 - 72.0) * 113 / 130, eighteen.handicapDifferential, 1e-9)
        assertEquals("+16", eighteen.differentialString)

        // A nine-hole round uses half of the 72.0 rating: 45 − 36 = 9, and slope 113 leaves it
        // unchanged.
        val nine = round(List(9) { 5 }, format = RoundFormat.FRONT9)
        assertEquals(45 - 36.0, nine.handicapDifferential, 1e-9)
        // Three 3s and fifteen 4s total 69, and 69 − 72 gives "-3" at slope 113.
        assertEquals("-3", round(List(18) { 4 }.mapIndexed { i, s -> if (i < 3) 3 else s }).differentialString)

        // Slope 0 is expected to give 0.0, and an incomplete round shows a dash.
        assertEquals(0.0, round(List(18) { 5 }, slope = 0).handicapDifferential, 0.0)
        assertEquals("–", round(List(18) { 5 }, completed = false).differentialString)
    }

    @Test
    fun totalsCountPlayedHolesAndNinesSplitOnlyForEighteen() {
        // Front nine all 4s on par 4, back nine 5s on par 3 except an unplayed last hole
        val strokes = List(9) { 4 } + List(8) { 5 } + listOf(null)
        // Totals count only played holes: strokes 36 + 40 = 76, and par 36 + 8 × 3 = 60 because
        // the unplayed 18th's par is left out.
        val full = round(strokes, pars = List(9) { 4 } + List(9) { 3 })
        assertEquals(76, full.totalStrokes)
        assertEquals(60, full.totalPar)
        assertEquals(16, full.totalToPar)
        assertEquals(17, full.holesPlayed)
        assertEquals(36, full.frontNine)
        assertEquals(40, full.backNine)
        assertEquals(36, full.frontPar)
        assertEquals(24, full.backPar)

        // A nine-hole round puts everything in the front nine, whether it is FRONT9 or BACK9.
        for (format in listOf(RoundFormat.FRONT9, RoundFormat.BACK9)) {
            val nine = round(List(9) { 5 }, format = format)
            assertEquals(45, nine.frontNine)
            assertEquals(0, nine.backNine)
            assertEquals(36, nine.frontPar)
            assertEquals(0, nine.backPar)
        }

        // Nine 4s make 36 and eight 6s make 48; under BACK9 all 84 count as the front nine, and
        // under FRONT9 the back nine is 0.
        val other = OtherPlayer(name = "Pat", scores = List(9) { 4 } + List(8) { 6 } + listOf(null))
        assertEquals(36, other.frontNine(RoundFormat.EIGHTEEN))
        assertEquals(48, other.backNine(RoundFormat.EIGHTEEN))
        assertEquals(84, other.frontNine(RoundFormat.BACK9))
        assertEquals(0, other.backNine(RoundFormat.FRONT9))
        // To par counts only the pars of the holes the player has a score on
        assertEquals(84 - 60, other.totalToPar(full.scores))
    }

    @Test
    fun scoringBreakdownCountsAnAceBeforeItsScoreToPar() {
        // Traced hole by hole: 1 on a par 4 counts only as an ace, 2 on a par 5 is an albatross,
        // then birdie, par, bogey, double, and 9 on a par 4 is worse, with no eagle.
        val bd = round(listOf(1, 2, 3, 4, 5, 6, 9), pars = listOf(4, 5, 4, 4, 4, 4, 4)).scoringBreakdown
        assertEquals(ScoringBreakdown(aces = 1, albatrosses = 1, birdies = 1, pars = 1, bogeys = 1, doubles = 1, worse = 1), bd)
    }

    @Test
    fun customCourseTeeSetNumbersHolesByFormat() {
        // A BACK9 course numbers its holes 10 to 18, and its tee is expected to be "Standard" with
        // rating 36.0 and slope 113.
        val back = CustomCourse(name = "Back", holePars = listOf(4, 4, 3, 5, 4, 4, 3, 5, 4), courseFormat = RoundFormat.BACK9)
        val tee = back.createTeeSet()
        assertEquals((10..18).toList(), tee.holes!!.map { it.holeNumber })
        assertEquals(listOf(4, 4, 3, 5, 4, 4, 3, 5, 4), tee.holes!!.map { it.par })
        assertEquals(TeeSet("Standard", 36.0, 113, tee.holes), tee)

        val full = CustomCourse(name = "Full", holePars = List(18) { 4 })
        assertEquals((1..18).toList(), full.createTeeSet().holes!!.map { it.holeNumber })
    }
}
