/*
 * Four home views: the list, one round's detail by roundId, HandicapTrend and AdvancedStats.
 */
package com.welviren.golfsimple.features.home

internal sealed class HomeNavState {
    object List : HomeNavState()
    data class Detail(val roundId: String) : HomeNavState()
    object HandicapTrend : HomeNavState()
    object AdvancedStats : HomeNavState()
}
