/*
 * Builds the launcher intent and, for a numeric -Dstart.destination, adds it as the destination
 * extra before running FragmentHolder through setup. Any other value is compared with each item of
 * the lvMenu list, and every match is clicked. After letting posted work run, it draws the decor
 * view into a bitmap and writes it as a PNG. It then walks the view tree and the latest dialog,
 * printing every shown non-empty text.
 */
package com.pelnobex.campusm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, the app's host here (README: start.sh): launches FragmentHolder
 * through the app's launcher intent, optionally on the destination number or home menu entry given as
 * -Dstart.destination,
 * saves the screen as target/screen.png and prints the texts that are visible on it and on a dialog on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String destination = System.getProperty("start.destination", "");
		// Only digits count as a number; with the default empty string no extra is added.
		if (destination.matches("\\d+")) launch.putExtra(FragmentHolder.EXTRA_DESTINATION, Integer.parseInt(destination));
		FragmentHolder activity = Robolectric.buildActivity(FragmentHolder.class, launch).setup().get();
		ListView menu = activity.findViewById(R.id.lvMenu);
		for (int i = 0; i < menu.getCount(); i++) {
			// Compared with equals against the items; a numeric destination matches only an item
			// equal to that string.
			if (menu.getItemAtPosition(i).equals(destination)) menu.performItemClick(null, i, i);
		}
		// Twenty rounds of running the main looper and sleeping 100 ms give background work about
		// two seconds to post its results.
		for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
		View root = activity.getWindow().getDecorView();
		// Sized to the laid-out decor view; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png; visible texts:");
		printTexts(root);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog on top:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
