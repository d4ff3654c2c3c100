/*
 * Holds one event's id, reference, calendar string, start and end times, and two text fields.
 */
package com.pelnobex.campusm.util.timetable.main

import java.util.Calendar

data class CalendarEvent(
    val id: String,
    val eventRef : String,
    val calendar: String,
    val start: Calendar,
    val end: Calendar,
    val desc1: String,
    val etc: String
)
