/*
 * Holds only the two strings used to build the CMAUTH sign-in address and to recognise where it
 * ends.
 */
package com.pelnobex.campusm.activity.profile;

/**
 * The CMAUTH sign-in: webHost + kcmAuthSSOPath + profile group + "?redirect=" + kcmAuthCallback
 * shows the sign-in page, which ends at kcmAuthCallback?token=(JWT).
 */
public class SetupCredentialsCMAUTHViewController {

	public static final String kcmAuthSSOPath = "/cmauth/sso/";

	public static final String kcmAuthCallback = "campusm://cmauth/callback";
}
