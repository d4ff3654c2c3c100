/*
 * Holds an error message and a Long time, kept as a calendar state's lastError.
 */
package com.pelnobex.campusm.util.timetable.bucket

data class CalendarStateError(
    val time: Long,
    val message: String
)
