/*
 * Static helpers for Robolectric tests, which run the main looper by hand because posted work and
 * dialog clicks take effect only when it is idled.
 */
package com.pelnobex.campusm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnobex.campusm.bigskyu.R;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * What tests do as the user would: wait for the app while its main looper runs, and answer its
 * password prompt.
 */
public final class UiDriver {

	/** Runs the main looper until the condition holds, for 15 seconds at most; returns the condition. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms against a wall-clock deadline. A condition that never holds costs the
		// full 15 seconds and then returns false instead of failing.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	/** Types the username and password into cmApp's password prompt and presses OK. */
	public static void typeIntoPrompt(AlertDialog prompt, String username, String password) {
		((EditText) prompt.findViewById(R.id.etUsername)).setText(username);
		((EditText) prompt.findViewById(R.id.etPassword)).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so that whatever the click posted, such as the dialog's listener, has run before
		// the caller checks what it stored.
		ShadowLooper.idleMainLooper();
	}
}
