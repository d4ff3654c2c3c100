/*
 * Posted by CalendarViewsTask when the result carries a faultstring; it sends the localized
 * lp_connectionError text to the owner's listener, if one is set.
 */
package com.pelnobex.campusm.blendedcalendar;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

final class FaultErrorNotifier implements Runnable {
	private final CalendarViewsTask owner;

	FaultErrorNotifier(CalendarViewsTask owner) {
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
