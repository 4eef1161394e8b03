package com.welviren.golfsimple.services

/**
 * Log tag used by this file's log calls.
 */
private const val TAG = "CSVCourseService"
