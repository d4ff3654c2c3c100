/*
 * Per-month state: stale flag, calendar states keyed by string, update time, fetching flag.
 */
package com.pelnobex.campusm.util.timetable.bucket

data class CalendarBucketState(
    val isStale: Boolean,
    val calendars: HashMap<String, CalendarState>,
    val lastUpdated: Long,
    val fetching: Boolean
)
