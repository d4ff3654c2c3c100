/*
 * start finds a free loopback port, launches the server on it as a separate java process, and
 * waits until it accepts connections. pointAt then rewrites the app's URLs, and stop kills the
 * process.
 */
package com.pelnobex.campusm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the campus stub server (stubs/CampusServer.java) on a free loopback port for a test class, and
 * points the app's settings at it.
 */
public final class StubServer {

	private final Process process;
	public final int port;

	private StubServer(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	public static StubServer start() throws Exception {
		return start("stubs/campus-data.xml");
	}

	/** Runs the server with its data from that file instead of stubs/campus-data.xml. */
	public static StubServer start(String dataFile) throws Exception {
		int port = closedPort();
		// Runs the source file directly with the java launcher; its output is discarded.
		Process process = new ProcessBuilder("java", "stubs/CampusServer.java", String.valueOf(port), dataFile)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Tries to connect every 100 ms for up to 60 seconds, and gives up early if the process
		// has exited.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
			try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return new StubServer(process, port);
			} catch (IOException notYet) {
				if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("stub server did not start", notYet);
			}
		}
	}

	/** A free loopback port: nothing listens on it, so a service pointed there can't be reached. */
	public static int closedPort() throws IOException {
		// Port 0 lets the system choose; the socket closes on return, leaving the port unused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Points the app's service URLs at this server. */
	public void pointAt(cmApp app) {
		String host = "http://127.0.0.1:" + port;
		app.defaults.setProperty("baseURL", host + "/campus");
		app.defaults.setProperty("addonURL", host + "/addon");
		app.defaults.setProperty("webHost", host);
		// webHost is also set on the field, as the OAuth and SSO code reads app.webHost directly.
		app.webHost = host;
	}

	public void stop() {
		process.destroy();
	}
}
