package com.welviren.golfsimple.services

import com.welviren.golfsimple.CustomCourse
import com.welviren.golfsimple.GolfRound

/** What FirebaseSyncManager.performFullSync hands back to AppDataStore.performInitialSync. */
data class SyncResult(
    val mergedCourses: List<CustomCourse>,
    val mergedRounds: List<GolfRound>
)
