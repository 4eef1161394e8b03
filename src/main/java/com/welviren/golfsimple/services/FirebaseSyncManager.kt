package com.welviren.golfsimple.services

/**
 * Log tag, visible only within this file.
 */
private const val TAG = "FirebaseSyncManager"
