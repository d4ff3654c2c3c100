/*
 * Holds the enum naming the ways the profile's calendar services are signed in to.
 */
package com.pelnobex.campusm.util;

/**
 * How the timetable (calendar) services of the profile are accessed.
 */
public class TTService {

	/**
	 * SSO: web sign-in with a session cookie, CMAUTH: web sign-in giving a JWT, OAUTH: access
	 * tokens, SIMPLE: stored username and password.
	 */
	public enum ProfileType {
		SSO, CMAUTH, OAUTH, SIMPLE
	}
}
