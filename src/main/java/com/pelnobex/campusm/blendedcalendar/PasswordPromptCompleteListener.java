/*
 * Runs when the calendar password prompt completes and restarts retrieval for every cached view
 * over the original task's range, with status 0 and the same listeners.
 */
package com.pelnobex.campusm.blendedcalendar;

import com.pelnobex.campusm.cmApp;

class PasswordPromptCompleteListener extends
		cmApp.OnAlertDialogCompleteListener {
	private final PasswordPromptTask owner;

	PasswordPromptCompleteListener(PasswordPromptTask owner) {
		this.owner = owner;
	}

	public void onComplete() {				
		CombiCalendarHelper.retrieveCalendarItems(owner.activity,
				0,
				owner.task.getStart(),
				owner.task.getEnd(), owner.type, owner.listener,
				owner.updateListener, owner.app);
	}
}
