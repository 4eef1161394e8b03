/*
 * Checks CSVCourseService, built on the application context, against its shipped course data. It
 * covers how queries match and are ordered, detail lookup by id, how tee names are built and where
 * USA tees get their rating. Results are compared by id, name and tee order, so changes to the
 * data or to sorting show up here.
 */
package com.welviren.golfsimple.services

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CSVCourseServiceTest {

    private val service = CSVCourseService(ApplicationProvider.getApplicationContext())

    @Test
    fun searchMatchesNameCityOrRegionIgnoringCaseInNameOrder() {
        // The upper-case query still matches, so matching ignores case.
        assertEquals(listOf("CAN-1001"), service.searchCourses("BIRCHWOOD").map { it.id })
        assertEquals(listOf("US-5002"), service.searchCourses("dry wash").map { it.id })
        // "sc" matches the state in "Port Wexley, SC", so the region counts as well as the name
        // and city.
        assertEquals(listOf("US-5001"), service.searchCourses("sc").map { it.id })
        val all = service.searchCourses("golf")
        assertEquals(6, all.size)
        // Six facilities contain "golf", and the result must equal its own club names sorted,
        // which means it is in name order.
        assertEquals(all.map { it.clubName }.sortedBy { it }, all.map { it.clubName })

        val hit = service.searchCourses("Lakeport").single()
        assertEquals("Birchwood Hollow Golf Club", hit.clubName)
        assertEquals("Birchwood Hollow", hit.courseName)
        assertEquals("Lakeport Falls", hit.location?.city)
        assertEquals("ON", hit.location?.state)
    }

    @Test
    fun blankOrUnknownQueryFindsNothing() {
        assertTrue(service.searchCourses("").isEmpty())
        // A query made only of spaces counts as blank, not as a search for spaces.
        assertTrue(service.searchCourses("   ").isEmpty())
        assertTrue(service.searchCourses("no such course").isEmpty())
    }

    @Test
    fun canadaDetailKeepsTeeRatingSlopeAndSortedHoles() {
        val detail = service.fetchCourseDetail("CAN-1001")!!
        assertEquals("Birchwood Hollow Golf Club", detail.clubName)
        assertEquals("Birchwood Hollow", detail.courseName)
        val tees = detail.tees!!.all
        assertEquals(listOf("Blue", "White", "Red"), tees.map { it.teeName })
        assertEquals(72.6, tees[0].courseRating!!, 0.001)
        assertEquals(131, tees[0].slopeRating)
        // Holes come back numbered 1 to 18 in order, and their pars add up to 72.
        val holes = tees[0].holes!!
        assertEquals((1..18).toList(), holes.map { it.holeNumber })
        assertEquals(72, tees[0].totalPar)
        assertEquals(402, holes[0].yardage)
        assertEquals(7, holes[0].handicap)
        // Every tee of this Canadian facility has complete data.
        assertTrue(tees.all { it.hasCompleteData })

        assertNull(service.fetchCourseDetail("CAN-9999"))
    }

    @Test
    fun teeNamesCarryTheCourseNameOnlyWhenAFacilityHasSeveralCourses() {
        // CAN-1002 and US-5002 each hold two courses, so every tee name starts with its course
        // name.
        assertEquals(
            listOf("North - Blue", "North - White", "South - Blue", "South - White"),
            service.fetchCourseDetail("CAN-1002")!!.tees!!.all.map { it.teeName }
        )
        assertEquals(
            listOf("Canyon - Black", "Canyon - Gold", "Ridge - Black", "Ridge - Gold"),
            service.fetchCourseDetail("US-5002")!!.tees!!.all.map { it.teeName }
        )
        // One course: bare tee names, with the USA teebox type after the colour.
        assertEquals(
            listOf("Blue - Men", "White - Men", "Red - Women"),
            service.fetchCourseDetail("US-5001")!!.tees!!.all.map { it.teeName }
        )
    }

    @Test
    fun usaTeesTakeTheirRatingFromTheParsAndHaveNoSlope() {
        val blue = service.fetchCourseDetail("US-5001")!!.tees!!.all.first()
        // A rating of 72.0 comes from the pars, and the slope is null.
        assertEquals(72.0, blue.courseRating!!, 0.001)
        assertNull(blue.slopeRating)

        val nine = service.fetchCourseDetail("US-5003")!!
        // This facility has one course with no name, so courseName is null.
        assertNull(nine.courseName)
        val white = nine.tees!!.all.first()
        assertEquals(9, white.holes!!.size)
        // Nine holes give a rating of 34.0, the sum of their pars.
        assertEquals(34.0, white.courseRating!!, 0.001)
    }
}
