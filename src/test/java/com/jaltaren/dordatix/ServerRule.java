package com.jaltaren.dordatix;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/** Runs the parking server stand-in (stubs/server) in its own JVM, on the address the app's host resolves to, for one test class. */
public class ServerRule extends ExternalResource {

	private Process server;

	@Override
	protected void before() throws Exception {
		String host = InetAddress.getByName("api.prod.example").getHostAddress();
		if (listening(host, 1337)) throw new IllegalStateException("another server already listens on " + host + ":1337; stop it first");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dparkingserver.host=" + host, "parkingserver.ParkingServer")
				.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		for (int port : new int[] {1337, 1338})
			for (long end = System.currentTimeMillis() + 30000; !listening(host, port); Thread.sleep(100))
				if (System.currentTimeMillis() > end || !server.isAlive()) throw new IllegalStateException("server did not start; see target/server.log");
	}

	static boolean listening(String host, int port) {
		try (Socket s = new Socket(host, port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void after() {
		server.destroy();
		try { // its ports are free for the next one
			server.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
