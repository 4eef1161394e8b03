package com.welviren.golfsimple.shared

/** Time range used to filter stats, with its display label. */
enum class StatsPeriod(val label: String) {
    MONTH("1M"), THREE("3M"), SIX("6M"), YEAR("1Y"), LIFETIME("All");

    /** Start of the range in epoch millis, or null for no lower bound. */
    val cutoffMillis: Long?
        get() {
            val days = when (this) {
                MONTH -> 30
                THREE -> 90
                SIX -> 180
                YEAR -> 365
                LIFETIME -> return null
            }
            // The Long literals make the product Long, so YEAR's 365 days gives 31,536,000,000 ms
            // without Int overflow.
            return System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
        }
}
