/*
 * Selects the history view: the round list or one round's detail.
 */
package com.welviren.golfsimple.features.history

internal sealed class HistoryNavState {
    object List : HistoryNavState()
    data class Detail(val roundId: String) : HistoryNavState()
}
