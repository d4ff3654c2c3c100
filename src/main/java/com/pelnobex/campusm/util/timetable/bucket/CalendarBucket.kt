/*
 * Holds a year and one-based month that name one timetable month bucket.
 */
package com.pelnobex.campusm.util.timetable.bucket

data class CalendarBucket(
    val year: Int,
    val month: Int
)
