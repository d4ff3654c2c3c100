/*
 * Sets a TalkBack content description on a view or menu item, choosing between two strings by the
 * static cmApp.accessiblityEnabled flag. Both overloads ignore null targets and null or empty
 * chosen strings. Exceptions are logged rather than thrown.
 */
package com.pelnobex.campusm.util;

import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import com.pelnobex.campusm.cmApp;

import outlined.text.helper.util.LogHelper;

/**
 * This helper class will be used for setting the content description values i.e for Talkback
 *
 */
public class ContentDescriptionHelper {

	/**
	 * Setting key for accessibility support
	 */
	public static final String ANDROID_ACCESSIBILITY_SUPPORT_ENABLED = "androidAccessibilitySupport";
	//Pointer to app
	cmApp app;

	/**
	 * The stored app is not read by the setters, which use the static flag instead.
	 */
	public ContentDescriptionHelper(cmApp app){
		this.app = app;
	}


	/**
	 * Call this method to decide whether to set the content description value or not
	 * @param view The view to set the content description for
	 * @param nonAccessibilityValue the original content description string value
	 * @param accessibilityValue the new accessibility value
	 */
	public void setContentDescriptionValue(View view, String nonAccessibilityValue, String accessibilityValue){

		try {

			if(view != null) {

				// Only the string for the current mode is considered; when it is null or empty,
				// the view keeps its existing description and the other string is not used as a
				// fallback.
				if (!cmApp.accessiblityEnabled) {

					if(nonAccessibilityValue != null && !nonAccessibilityValue.equals("")) {

						view.setContentDescription(nonAccessibilityValue);

					}

				} else {

					if(accessibilityValue != null && !accessibilityValue.equals("")) {

						view.setContentDescription(accessibilityValue);

					}

				}

			}

		} catch (Exception e) {

			// The failure is logged with a prefix naming this helper and method, and the caller
			// carries on.
			LogHelper.logException(e,new StringBuilder(),"ContentDescriptionHelper : setContentDescription : ");

		}

	}


	/**
	 * Try and set the content description of a menu item i.e for Talkback
	 * @param menuItem the MenuItem (API 26 and above only)
	 * @param nonAccessibilityValue the original content description string value
	 * @param accessibilityValue the new accessibility value
	 */
	public void setContentDescriptionValue(MenuItem menuItem, String nonAccessibilityValue, String accessibilityValue){

		// MenuItem.setContentDescription exists from API 26 (Build.VERSION_CODES.O); on older
		// devices this overload changes nothing.
		int sdkVersion = Build.VERSION.SDK_INT;

		try {

			if(menuItem != null) {

				if (!cmApp.accessiblityEnabled) {

					if(nonAccessibilityValue != null && !nonAccessibilityValue.equals("")) {

						if (sdkVersion >= Build.VERSION_CODES.O) {
							menuItem.setContentDescription(nonAccessibilityValue);
						}

					}

				} else {

					if(accessibilityValue != null && !accessibilityValue.equals("")) {

						if (sdkVersion >= Build.VERSION_CODES.O) {
							menuItem.setContentDescription(accessibilityValue);
						}

					}

				}

			}

		} catch (Exception e) {

			LogHelper.logException(e,new StringBuilder(),"ContentDescriptionHelper : setContentDescription->MenuItem : ");

		}

	}

}
