/*
 * Checks how CourseMapService finds map data from a facility id, going through an index to an
 * entry in a chunk. It checks the course found, its outline, its holes and the feature types on
 * each hole, and the ids that have no map at all.
 */
package com.welviren.golfsimple.services

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourseMapServiceTest {

    /**
     * CourseMapService is initialized with the application context, and its shared instance is
     * used for every lookup.
     */
    private val maps = CourseMapService.run {
        initialize(ApplicationProvider.getApplicationContext())
        shared
    }

    @Test
    fun indexLeadsEachCountryToItsCourseInTheChunk() = runBlocking {
        val ca = maps.courseData("CAN-1001")!!
        // The facility id CAN-1001 leads to a course stored under a different id, CAN-2001.
        assertEquals("CAN-2001", ca.courseId)
        assertEquals("Birchwood Hollow", ca.courseName)
        // The outline needs more than two points to enclose an area.
        assertTrue(ca.coursePolygon!!.size > 2)
        assertEquals((1..18).toList(), ca.holes.map { it.number })
        assertEquals(4, ca.holes[0].par)
        assertEquals(7, ca.holes[0].handicap)
        assertEquals(setOf("hole", "tee", "green", "fairway", "bunker"), ca.holes[0].features.map { it.type }.toSet())

        // The second entry of the same chunk; a lateral water hazard reads as water_hazard.
        val us = maps.courseData("US-5001")!!
        assertEquals("Sandpiper Dunes Golf Links", us.courseName)
        assertEquals(18, us.holes.size)
        val sixteen = us.holes.first { it.number == 16 }.features.map { it.type }
        // The feature type is normalized, so lateral hazards appear as plain water_hazard.
        assertTrue("water_hazard" in sixteen && "lateral_water_hazard" !in sixteen)
    }

    @Test
    fun idsMissingFromTheIndexOrWithAnotherPrefixHaveNoMap() = runBlocking {
        assertNull(maps.courseData("CAN-1002"))
        assertNull(maps.courseData("US-9999"))
        // An id with no country prefix finds nothing.
        assertNull(maps.courseData("1001"))
    }
}
