/*
 * Calendar arithmetic for timetable ranges; every function works on a clone, so the Calendar
 * passed in is never changed.
 */
package com.pelnobex.campusm.util.timetable.util

import java.util.Calendar

object TTCalendarUtil {
    /**
     * year * 12 + Calendar.MONTH (0 for January).
     */
    fun getAbsoluteMonth(date: Calendar): Int = date[Calendar.YEAR] * 12 + date[Calendar.MONTH]

    /**
     * Midnight of the calendar's first day of the week on or before date.
     */
    fun getStartOfWeek(date: Calendar): Calendar {
        val start = date.clone() as Calendar
        // Counts the days back to the week start: with Monday first and a Sunday date, (1 - 2 + 7)
        // % 7 = 6 days; the +7 keeps the result non-negative.
        start.add(Calendar.DAY_OF_MONTH, -((start[Calendar.DAY_OF_WEEK] - start.firstDayOfWeek + 7) % 7))
        start[Calendar.HOUR_OF_DAY] = 0
        start[Calendar.MINUTE] = 0
        start[Calendar.SECOND] = 0
        start[Calendar.MILLISECOND] = 0
        return start
    }

    /**
     * The last millisecond of the week that holds date.
     */
    fun getEndOfWeek(date: Calendar): Calendar {
        val end = getStartOfWeek(date)
        end.add(Calendar.DAY_OF_MONTH, 7)
        // Seven days after the start, less one millisecond, gives 23:59:59.999 on the last day of
        // the week.
        end.add(Calendar.MILLISECOND, -1)
        return end
    }

    fun getFirstDayOfMonth(date: Calendar): Calendar {
        val first = date.clone() as Calendar
        // The time of day is kept.
        first[Calendar.DAY_OF_MONTH] = 1
        return first
    }

    fun getLastDayOfMonth(date: Calendar): Calendar {
        val last = getFirstDayOfMonth(date)
        // Gives 28 to 31 depending on the month; a leap-year February gives 29.
        last[Calendar.DAY_OF_MONTH] = last.getActualMaximum(Calendar.DAY_OF_MONTH)
        return last
    }
}
