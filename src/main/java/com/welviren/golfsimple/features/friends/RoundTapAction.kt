/*
 * Binds one round to a tap callback as a no-argument function value.
 */
package com.welviren.golfsimple.features.friends

import com.welviren.golfsimple.GolfRound

class RoundTapAction(
    private val onRoundTap: (GolfRound) -> Unit,
    private val round: GolfRound
) : () -> Unit {
    override fun invoke() {
        onRoundTap(round)
    }
}
