/*
 * An immutable bundle that RetrieveCalendarBackgroundTask passes, one per calendar, to
 * CombiCalendarHelper.runCalendarTask. Every field is set once in the constructor and only read
 * afterwards.
 */
package com.pelnobex.campusm.blendedcalendar;

import com.pelnobex.campusm.calendar.CalendarRootPageData;

/**
 * One calendar to refresh over start to end (local ms) with the given status.
 */
class CalendarItemTask {

    private final CalendarRootPageData data;
    private final int status;
    private final long start;
    private final long end;

    CalendarItemTask(CalendarRootPageData data, int status, long start, long end) {
        this.data = data;
        this.status = status;
        this.start = start;
        this.end = end;
    }

    public CalendarRootPageData getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
