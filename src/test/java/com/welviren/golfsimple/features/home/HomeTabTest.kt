package com.welviren.golfsimple.features.home

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welviren.golfsimple.MainActivity
import com.welviren.golfsimple.RoundFormat
import com.welviren.golfsimple.billing.BillingStandIn
import com.welviren.golfsimple.newAccount
import com.welviren.golfsimple.playRound
import com.welviren.golfsimple.services.SubscriptionManager
import com.welviren.golfsimple.store
import com.welviren.golfsimple.testCourse
import com.welviren.golfsimple.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class HomeTabTest {
    // The account is made before the activity starts, so the app opens signed in as it.
    @get:Rule(order = 0)
    val account = object : ExternalResource() { override fun before() { newAccount(name = "Home Player") } }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The dashboard with two finished rounds (rating 70.0, slope 125):
     * Test Links, every hole a bogey (90, +18, differential 18.08), then Pine Hills, a birdie on
     * hole 1, pars to hole 9 and bogeys after (80, +8, differential 9.04), three putts a hole.
     */
    private fun dashboardWithTwoRounds() {
        rule.waitForText("Home Player")
        rule.store.playRound()
        Thread.sleep(5)
        rule.store.playRound(testCourse("TEST-2", "Pine Hills"), putts = 3) { hole -> if (hole == 1) -1 else if (hole <= 9) 0 else 1 }
        rule.waitForIdle()
    }

    private fun shows(vararg texts: String) = texts.forEach {
        assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun dashboardShowsTheStoreFigures() {
        dashboardWithTwoRounds()
        // Handicap 9.04 × 0.96 → 8.7; average 85.0 strokes, +13.0 to par; best 80.
        shows("8.7", "85.0", "+13.0", "80")
        // The trend and the recent-round cards both show each round's to par.
        rule.onAllNodesWithText("+18").assertCountEquals(2)
        rule.onAllNodesWithText("+8").assertCountEquals(2)
    }

    @Test
    fun recentRoundOpensItsScorecard() {
        dashboardWithTwoRounds()
        rule.onNodeWithText("Pine Hills").performClick()
        rule.waitForText("TOT")
        // Front nine 35 and back nine 45 of 80, differential +9; three putts a hole, 27 a nine.
        shows("OUT", "35", "IN", "45", "+9", "Birdies", "PUTTS", "27", "54")
    }

    @Test
    fun handicapOpensTheTrendWithOnePointPerRound() {
        dashboardWithTwoRounds()
        rule.onNodeWithText("Handicap Index").performClick()
        rule.waitForText("Handicap Trend")
        // First point 18.08 − 2.0 = 16.08; then 8.7, a change of −7.38.
        shows("Diff: +18.1", "16.1", "Diff: +9.0", "-7.38")

        // A front nine at par (differential 0.9) counts for neither the index nor the trend.
        rule.store.playRound(format = RoundFormat.FRONT9) { 0 }
        rule.waitForIdle()
        rule.onAllNodesWithText("Diff:", substring = true).assertCountEquals(2)

        // 19 more rounds at 108 (differential 34.35): the newest point counts the 20 most recent, as
        // the index does, without the oldest 18.08: 9.04 and nine 34.35s give 30.5.
        repeat(19) { Thread.sleep(2); rule.store.playRound { 2 } }
        rule.waitForIdle()
        rule.onAllNodesWithText("%.1f".format(rule.store.handicapIndex.value)).assertCountEquals(2)
        assertEquals(30.5, rule.store.handicapIndex.value, 0.0)
    }

    @Test
    fun advancedStatisticsStayLockedAfterRestore() {
        dashboardWithTwoRounds()
        rule.onNodeWithText("Advanced Statistics").performClick()
        rule.waitForText("GolfSimple Pro")
        rule.onNodeWithText("Restore Purchases").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("GolfSimple Pro").assertExists()
        rule.onNodeWithText("Birdie Rate").assertDoesNotExist()
    }

    @Test
    fun subscriberSeesTheAdvancedStatistics() {
        @Suppress("UNCHECKED_CAST")
        val purchases = BillingStandIn::class.java.getDeclaredField("purchases")
            .apply { isAccessible = true }.get(null) as MutableSet<String>
        purchases += SubscriptionManager.PRODUCT_ID
        try {
            dashboardWithTwoRounds()
            rule.onNodeWithText("Advanced Statistics").performClick()
            rule.waitForText("Birdie Rate")
            rule.onNodeWithText("GolfSimple Pro").assertDoesNotExist()
            // Par 3/4/5 per round: (+4, +2), (+10, +4), (+4, +2); 1 birdie and 27 bogeys in 36 holes.
            shows("+3.0", "+7.0", "3%", "75%", "Avg +18.0", "Best +8")
        } finally {
            purchases -= SubscriptionManager.PRODUCT_ID
        }
    }
}
