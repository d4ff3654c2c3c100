/*
 * Fetch status of one calendar in a bucket: last error, last update time, fetching flag.
 */
package com.pelnobex.campusm.util.timetable.bucket

import java.util.Calendar

data class CalendarState(
    val lastError: CalendarStateError?,
    val lastUpdated: Calendar,
    val fetching: Boolean
)
