/*
 * Formats a to-par number: 0 gives "E", 3 gives "+3", -2 gives "-2".
 */
package com.welviren.golfsimple

fun Int.toParString(): String = when {
    this == 0 -> "E"
    this > 0  -> "+$this"
    else      -> this.toString()
}
