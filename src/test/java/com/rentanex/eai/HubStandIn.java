package com.rentanex.eai;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/DexptReceiveNormalWSStandIn.java on port 7502 (the hub.url of the tests) as its README command does,
 * and hands on the lines it prints.
 */
public class HubStandIn {
	private static Process process;
	private static final BlockingQueue lines = new LinkedBlockingQueue();

	/**
	 * Starts the process once per JVM, so every test class shares it. Later calls return at once,
	 * and a shutdown hook ends it.
	 */
	public static synchronized void start() throws Exception {
		if (process != null) {
			return;
		}
		process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/DexptReceiveNormalWSStandIn.java", "7502").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so the reader never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// The first line must announce the port; null means nothing was printed within 10 s.
		String first = nextLine();
		if (first == null || !first.contains("listening")) {
			throw new IllegalStateException("hub stand-in did not start: " + first);
		}
	}

	/** the next line the stand-in printed, null after 10s */
	public static String nextLine() throws InterruptedException {
		return (String) lines.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Drops lines left by earlier tests so nextLine() sees only this test's.
	 */
	public static void forgetLines() {
		lines.clear();
	}
}
