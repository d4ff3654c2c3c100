/*
 * Checks that DateHelper writes a Calendar as text with a numeric zone offset and reads it back to
 * the same instant and offset. It uses an offset half an hour past a whole hour, both east and
 * west of UTC.
 */
package com.pelnobex.campusm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class DateHelperTest {

	@Test
	public void timestampsKeepTheirInstantAndZoneOffsetThroughARoundTrip() throws Exception {
		Calendar kolkata = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
		// clear() zeroes the milliseconds and the other fields, so the text ends in .000 and the
		// round trip can compare exact milliseconds.
		kolkata.clear();
		kolkata.set(2024, Calendar.MAY, 6, 9, 0, 0);
		String text = DateHelper.getTimeStamp(kolkata);
		assertEquals("2024-05-06T09:00:00.000+0530", text);
		assertEquals(kolkata.getTimeInMillis(), DateHelper.getCalFromStringIncludeTimeZone(text).getTimeInMillis());
		// 5 h 30 min is 19,800 s, which is 19,800,000 ms. Likewise -2 h 30 min further down is
		// -9,000,000 ms.
		assertEquals(19800000L, DateHelper.getOffsetFromStringIncludingTimeZone(text));

		Calendar newfoundland = Calendar.getInstance(TimeZone.getTimeZone("America/St_Johns"));
		// It is the same instant as before: 09:00 at +05:30 is 03:30 UTC, which is 01:00 at
		// -02:30.
		newfoundland.setTimeInMillis(kolkata.getTimeInMillis());
		String west = DateHelper.getTimeStamp(newfoundland);
		assertEquals("2024-05-06T01:00:00.000-0230", west);
		assertEquals(-9000000L, DateHelper.getOffsetFromStringIncludingTimeZone(west));
		assertEquals(kolkata.getTimeInMillis(), DateHelper.getCalFromStringIncludeTimeZone(west).getTimeInMillis());
	}
}
