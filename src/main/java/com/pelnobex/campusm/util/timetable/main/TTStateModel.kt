/*
 * Bundles per-bucket states, events and calendar-view cache state; val fixes the buckets
 * reference, yet the HashMap itself stays mutable.
 */
package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketState

data class TTStateModel(val buckets: HashMap<CalendarBucket, CalendarBucketState>, val events: Collection<CalendarEvent>, val calendarViews: CalendarViewsCacheState)
