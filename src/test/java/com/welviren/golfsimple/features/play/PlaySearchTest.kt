/*
 * Drives the Play tab's course search through the UI on a phone-sized Robolectric screen, then
 * checks both the text shown and the store's searchResults. FreshAccount is the outer rule (order
 * 0), so it runs before the activity rule launches MainActivity. The tests cover a query by name,
 * a query by city after clearing, a blank query and a query with no match.
 */
package com.welviren.golfsimple.features.play

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.store
import com.welviren.golfsimple.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class PlaySearchTest {
    @get:Rule(order = 0)
    val fresh = FreshAccount()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Substring matching finds a city line such as "Lakeport Falls, ON" inside a longer label.
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * can be used inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun findsAShippedFacilityByNameAndByCity() {
        rule.openPlayTab()
        // The lower-case query still finds the club, and its city line is shown with it.
        rule.searchFor("birchwood", "Birchwood Hollow Golf Club")
        assertTrue(shown("Lakeport Falls, ON"))

        rule.onNodeWithContentDescription("Clear").performClick()
        rule.searchFor("Port Wexley", "Sandpiper Dunes Golf Links")
        assertTrue(shown("Port Wexley, SC"))
        // Port Wexley matches exactly one shipped facility, so the store holds a single result.
        assertEquals(listOf("US-5001"), rule.store.searchResults.value.map { it.id })
    }

    @Test
    fun blankOrUnknownSearchShowsNoResults() {
        rule.openPlayTab()
        rule.searchFor("Cedar", "Cedar Narrows")
        // Text made only of spaces counts as blank: the earlier results disappear and the store
        // empties, rather than searching for spaces.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.waitUntil(5_000) { !shown("Cedar Narrows") }
        assertTrue(rule.store.searchResults.value.isEmpty())

        rule.onNode(hasSetTextAction()).performTextReplacement("Zzyzx")
        // An unknown name shows the empty-state message and leaves the store's results empty.
        rule.waitForText("No courses found")
        assertTrue(rule.store.searchResults.value.isEmpty())
    }
}
