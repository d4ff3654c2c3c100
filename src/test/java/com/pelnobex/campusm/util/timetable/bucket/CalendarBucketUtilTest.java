/*
 * Tests the CalendarBucketUtil singleton: month buckets for a date range, conversion to and from
 * an absolute month number, the week-aligned range a bucket covers, and the per-calendar state it
 * reads from a TTStateModel. The state model is set on the shared INSTANCE, so clearState resets
 * it after every test to keep the tests independent.
 */
package com.pelnobex.campusm.util.timetable.bucket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnobex.campusm.util.timetable.main.CalendarViewsCacheState;
import com.pelnobex.campusm.util.timetable.main.TTStateModel;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CalendarBucketUtilTest {

	private final CalendarBucketUtil util = CalendarBucketUtil.INSTANCE;

	@After
	public void clearState() {
		// Without this reset, the state model set by one test would still be there in the next.
		util.setStateModel(null);
	}

	@Test
	public void bucketsInRangeCoverEveryMonthFromStartToEnd() {
		// From the 15th of January to the 15th of March gives three buckets, so partly covered
		// months count. Buckets number months 1 to 12, while GregorianCalendar months start at 0.
		List<CalendarBucket> buckets = new ArrayList<>(util.getBucketsInRange(
				new GregorianCalendar(2025, Calendar.JANUARY, 15), new GregorianCalendar(2025, Calendar.MARCH, 15)));
		assertEquals(Arrays.asList(new CalendarBucket(2025, 1), new CalendarBucket(2025, 2), new CalendarBucket(2025, 3)), buckets);

		// A range over the year end gives four buckets, and the year rolls over after month 12.
		List<CalendarBucket> overYearEnd = new ArrayList<>(util.getBucketsInRange(
				new GregorianCalendar(2024, Calendar.NOVEMBER, 30), new GregorianCalendar(2025, Calendar.FEBRUARY, 1)));
		assertEquals(Arrays.asList(new CalendarBucket(2024, 11), new CalendarBucket(2024, 12),
				new CalendarBucket(2025, 1), new CalendarBucket(2025, 2)), overYearEnd);
	}

	@Test
	public void absoluteMonthsRoundTrip() {
		// Year -1 checks that the round trip also holds for a year below zero.
		for (CalendarBucket bucket : Arrays.asList(new CalendarBucket(2025, 1), new CalendarBucket(2025, 12), new CalendarBucket(-1, 12))) {
			assertEquals(bucket, util.fromAbsoluteMonth(util.toAbsoluteMonth(bucket)));
		}
	}

	@Test
	public void bucketRangeRunsFromWeekStartToWeekEnd() {
		for (int month = 1; month <= 12; month++) {
			CalendarBucket bucket = new CalendarBucket(2025, month);
			// month - 1 turns the bucket's 1-based month into GregorianCalendar's 0-based one.
			Calendar first = new GregorianCalendar(2025, month - 1, 1);
			Calendar start = util.getRangeStart(bucket);
			// The start falls on the locale's first day of the week at midnight, no later than the
			// 1st and less than a week before it.
			assertEquals(first.getFirstDayOfWeek(), start.get(Calendar.DAY_OF_WEEK));
			assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
			assertFalse(start.after(first));
			assertTrue(first.getTimeInMillis() - start.getTimeInMillis() < 7L * 24 * 3600 * 1000);

			Calendar lastDayEnd = new GregorianCalendar(2025, month - 1, first.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
			Calendar end = util.getRangeEnd(bucket);
			// This formula gives the weekday before the first day of the week. For Sunday (1) it
			// gives (1+5)%7+1 = 7, Saturday; for Monday (2) it gives 7%7+1 = 1, Sunday.
			assertEquals((first.getFirstDayOfWeek() + 5) % 7 + 1, end.get(Calendar.DAY_OF_WEEK));
			assertFalse(end.before(lastDayEnd));
			// The end is no earlier than 23:59:59 on the month's last day and less than a week
			// after it.
			assertTrue(end.getTimeInMillis() - lastDayEnd.getTimeInMillis() < 7L * 24 * 3600 * 1000);
		}
	}

	@Test
	public void bucketStateComesFromTheStateModelWithDefaultsForUnknownCalendars() {
		CalendarBucket bucket = new CalendarBucket(2025, 2);
		Calendar updated = new GregorianCalendar(2025, Calendar.FEBRUARY, 3);
		HashMap<String, CalendarState> calendars = new HashMap<>();
		// TT is the only calendar in this bucket. The assertions below show it as fetching, with
		// updated as its last update.
		calendars.put("TT", new CalendarState(null, updated, true));
		HashMap<CalendarBucket, CalendarBucketState> buckets = new HashMap<>();
		buckets.put(bucket, new CalendarBucketState(false, calendars, updated.getTimeInMillis(), true));
		util.setStateModel(new TTStateModel(buckets, Collections.emptyList(), new CalendarViewsCacheState(updated, null, Collections.emptyList())));

		// The result is compared as a set, so neither the order nor the collection type returned
		// by getCalendars matters.
		assertEquals(Collections.singleton("TT"), new java.util.HashSet<>(util.getCalendars(bucket)));
		assertTrue(util.getIsFetching(bucket, "TT", false));
		// For EX, which is not in the bucket, getIsFetching gives false and lastUpdated gives the
		// fallback that was passed in.
		assertFalse(util.getIsFetching(bucket, "EX", false));
		Calendar fallback = new GregorianCalendar(2000, Calendar.JANUARY, 1);
		assertEquals(updated, util.lastUpdated(bucket, "TT", fallback));
		assertEquals(fallback, util.lastUpdated(bucket, "EX", fallback));
		// A bucket in the model whose only calendar is TT is not stale. A bucket with no state at
		// all, checked below, counts as stale.
		assertFalse(util.hasStaleCalendar(bucket));

		CalendarBucket unknown = new CalendarBucket(2025, 3);
		assertTrue(util.getCalendars(unknown).isEmpty());
		assertTrue(util.hasStaleCalendar(unknown));
	}
}
