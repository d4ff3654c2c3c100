/*
 * Posted by CalendarViewsTask when the result has neither a handled status nor a
 * calendarViewsResponse; it gives the listener, if set, the same lp_connectionError text.
 */
package com.pelnobex.campusm.blendedcalendar;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

final class NoResponseErrorNotifier implements Runnable {
	private final CalendarViewsTask owner;

	NoResponseErrorNotifier(CalendarViewsTask owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.listener != null) {
			owner.listener
					.onError(DataHelper
							.getDatabaseString(owner.app
									.getString(R.string.lp_connectionError)));
		}
	}
}
