/*
 * Declares month-bucket operations on CalendarBucket as member extensions. They can therefore be
 * used only inside the scope of an implementation, as with(CalendarBucketUtil) does below.
 * fromAbsoluteMonth and toAbsoluteMonth convert between a bucket and its absolute month.
 */
package com.pelnobex.campusm.util.timetable.bucket

import java.util.Calendar

interface ICalendarBucketUtil {
    fun fromAbsoluteMonth(absoluteMonth: Int): CalendarBucket
    fun CalendarBucket.getBucketState(): CalendarBucketState
    fun getBucketsInRange(start: Calendar, end: Calendar): Collection<CalendarBucket>
    fun CalendarBucket.getCalendars(): Collection<String>
    fun CalendarBucket.getIsFetching(calendar: String, defaultValue: Boolean): Boolean
    fun CalendarBucket.getRangeEnd(): Calendar
    fun CalendarBucket.getRangeStart(): Calendar
    fun CalendarBucket.hasStaleCalendar(): Boolean
    fun CalendarBucket.lastUpdated(calendar: String, defaultValue: Calendar): Calendar
    fun CalendarBucket.toAbsoluteMonth(): Int
}

/**
 * Property forms of getRangeStart, getRangeEnd and getBucketState (top level: as interface members
 * they would clash with those functions on the JVM).
 */
val CalendarBucket.rangeStart: Calendar get() = with(CalendarBucketUtil) { getRangeStart() }
/**
 * These properties have no backing field, so each read calls the function again.
 */
val CalendarBucket.rangeEnd: Calendar get() = with(CalendarBucketUtil) { getRangeEnd() }
val CalendarBucket.bucketState: CalendarBucketState get() = with(CalendarBucketUtil) { getBucketState() }
