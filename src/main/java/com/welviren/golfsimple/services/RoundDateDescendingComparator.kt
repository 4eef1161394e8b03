/*
 * Orders golf rounds newest first by date in milliseconds, as fetchRounds returns them.
 */
package com.welviren.golfsimple.services

import com.welviren.golfsimple.GolfRound

private val RoundDateDescendingComparator = compareByDescending<GolfRound> { it.date }
