/*
 * Maps calendar months to buckets and reads each bucket's fetch state from the shared stateModel.
 * Months convert to and from an absolute month count. Each bucket spans whole weeks, from the
 * start of the week holding the 1st to the end of the week holding the last day. getBucketsInRange
 * walks month by month from start to end. The readers fall back to a fresh stale, empty state when
 * stateModel is null or has no entry for the bucket.
 */
package com.pelnobex.campusm.util.timetable.bucket

import com.pelnobex.campusm.util.timetable.main.TTStateModel
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtil
import java.util.Calendar
import kotlin.math.floor

object CalendarBucketUtil : ICalendarBucketUtil {
    /**
     * While this is null, every bucket reads as stale, with no calendars.
     */
    var stateModel: TTStateModel? = null

    /**
     * Splits a month count (year * 12 + month - 1) into year and month, e.g. 24301 gives year 2025,
     * month 2, while floor and mod round down for negative input.
     */
    override fun fromAbsoluteMonth(absoluteMonth: Int): CalendarBucket {
        val year = floor(absoluteMonth / 12.0).toInt()
        val month = absoluteMonth.mod(12) + 1

        return CalendarBucket(year, month)
    }

    override fun CalendarBucket.getBucketState(): CalendarBucketState {
        return stateModel?.buckets?.get(this) ?: CalendarBucketState(true, HashMap(), 0, false)
    }

    override fun getBucketsInRange(start: Calendar, end: Calendar): Collection<CalendarBucket> {
        var currentMonth = fromAbsoluteMonth(TTCalendarUtil.getAbsoluteMonth(start))
        val endMonth = fromAbsoluteMonth(TTCalendarUtil.getAbsoluteMonth(end))
        val months = ArrayList<CalendarBucket>()

        // Compares bucket end times, so the end month is included, and an end before start gives
        // an empty list.
        while (currentMonth.rangeEnd.time <= endMonth.rangeEnd.time) {
            months.add(currentMonth)
            currentMonth = fromAbsoluteMonth(currentMonth.toAbsoluteMonth() + 1)
        }

        return months
    }

    override fun CalendarBucket.getCalendars(): Collection<String> = bucketState.calendars.keys

    override fun CalendarBucket.getIsFetching(calendar: String, defaultValue: Boolean): Boolean =
        bucketState.calendars[calendar]?.fetching ?: defaultValue

    override fun CalendarBucket.getRangeEnd(): Calendar {
        val monthDate = Calendar.getInstance()
        // Day 1 stops a current day such as 31 from rolling a shorter month over into the next.
        monthDate[Calendar.DAY_OF_MONTH] = 1
        monthDate[Calendar.MONTH] = month - 1
        monthDate[Calendar.YEAR] = year

        return TTCalendarUtil.getEndOfWeek(TTCalendarUtil.getLastDayOfMonth(monthDate))
    }

    override fun CalendarBucket.getRangeStart(): Calendar {
        val monthDate = Calendar.getInstance()
        monthDate[Calendar.DAY_OF_MONTH] = 1
        monthDate[Calendar.MONTH] = month - 1
        monthDate[Calendar.YEAR] = year

        return TTCalendarUtil.getStartOfWeek(TTCalendarUtil.getFirstDayOfMonth(monthDate))
    }

    override fun CalendarBucket.hasStaleCalendar() =
        bucketState.isStale

    override fun CalendarBucket.lastUpdated(calendar: String, defaultValue: Calendar): Calendar =
        bucketState.calendars[calendar]?.lastUpdated ?: defaultValue

    /**
     * Inverse of fromAbsoluteMonth: January 2025 gives 2025 * 12 + 1 - 1 = 24300.
     */
    override fun CalendarBucket.toAbsoluteMonth(): Int = year * 12 + month - 1
}
