/*
 * Groups a last-update time, a nullable last error and the cached calendar entries.
 */
package com.pelnobex.campusm.util.timetable.main

import java.util.Calendar

data class CalendarViewsCacheState(
        val lastUpdate: Calendar,
        val lastError: CalendarViewsCacheError?,
        val calendars: Collection<CalendarCache>
)
