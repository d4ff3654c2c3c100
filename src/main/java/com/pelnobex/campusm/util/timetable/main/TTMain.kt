/*
 * Declares month and week operations that each take a target date and an optional weekday offset.
 */
package com.pelnobex.campusm.util.timetable.main

import java.util.Calendar

interface TTMain {
    /**
     * force defaults to false, so callers may omit it; onComplete is nullable.
     */
    fun checkEventsForMonth(target: Calendar, weekdayOffset: Int?, force: Boolean = false, onComplete: (() -> Unit)?)
    fun checkEventsForWeek(target: Calendar, weekdayOffset: Int?, force: Boolean = false, onComplete: (() -> Unit)?)

    fun getRangeForMonthView(target: Calendar, weekdayOffset: Int?)
    fun getRangeForWeekView(target: Calendar, weekdayOffset: Int?)
}
