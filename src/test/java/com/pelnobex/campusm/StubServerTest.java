/*
 * Gives every subclass one stub server, started before its first test and stopped after its last,
 * and an app reference that is pointed at that server again before each test.
 */
package com.pelnobex.campusm;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the test classes that run against the campus stub server: one server for the class, and
 * the app pointed at it before each test.
 */
public abstract class StubServerTest {

	protected static StubServer server;
	protected cmApp app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		app = (cmApp) RuntimeEnvironment.getApplication();
		server.pointAt(app);
	}
}
