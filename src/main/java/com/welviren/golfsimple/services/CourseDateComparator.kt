/*
 * Orders custom courses oldest first by creation time, the same order mergeCourses uses.
 */
package com.welviren.golfsimple.services

import com.welviren.golfsimple.CustomCourse

private val CourseDateComparator = compareBy<CustomCourse> { it.dateCreated }
