/*
 * Starts the prosody chat server and the HTTP backend the tests use, and hands out the backend.
 * start reuses the backend stored under sns.backend. If that backend came from another class
 * loader, start replaces it on the same folder, and if there is none, it launches prosody first.
 * restart replaces a stopped backend. The folder stored in sns.backend.dir holds prosody's data
 * and the backend's data and pictures.
 */
package com.zentetor.sns;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import backend.Backend;

// Starts prosody and the backend once per JVM; the backend is kept in the system properties,
// which Robolectric's sandboxes share
public class Servers {

	private static final String KEY = "sns.backend";

	public static synchronized Backend start() {
		Object running = System.getProperties().get(KEY);
		// The instanceof check is false for a Backend loaded by another sandbox's class loader, so
		// that case falls to the branch below.
		if (running instanceof Backend) {
			return (Backend) running;
		}
		try {
			File dir;
			if (running != null) {
				// started from another sandbox: hand its prosody over to a backend of this class loader
				running.getClass().getMethod("stop").invoke(running);
				dir = new File(System.getProperty(KEY + ".dir"));
			} else {
				dir = startProsody();
			}
			return backend(dir);
		} catch (Exception e) {
			// Failures are wrapped unchecked so that start needs no throws clause.
			throw new IllegalStateException("servers did not start", e);
		}
	}

	// a new, empty backend in place of one that a test stopped
	static synchronized Backend restart() throws Exception {
		return backend(new File(System.getProperty(KEY + ".dir")));
	}

	private static Backend backend(File dir) throws Exception {
		String host = System.getProperty("sns.server", "127.0.0.1");
		int port = host.contains(":") ? Integer.parseInt(host.substring(host.indexOf(':') + 1)) : 80;
		Backend backend = new Backend(port, new File(dir, "data"), new File(dir, "pictures"));
		backend.start();
		// Stored so that later start calls, from any sandbox, find this backend.
		System.getProperties().put(KEY, backend);
		return backend;
	}

	private static File startProsody() throws Exception {
		File dir = Files.createTempDirectory("sns").toFile();
		new File(dir, "certs").mkdir();
		new File(dir, "data").mkdir();
		File config = new File(dir, "prosody.cfg.lua");
		// The data and pid paths are written ahead of the contents of prosody/prosody.cfg.lua,
		// which is read relative to the working directory.
		Files.writeString(config.toPath(), "data_path = \"" + dir + "/data\"\npidfile = \"" + dir + "/prosody.pid\"\n"
				+ Files.readString(new File("prosody/prosody.cfg.lua").toPath()));
		// -F keeps prosody in the foreground so that this Process tracks it, and its output goes
		// to prosody.log.
		Process prosody = new ProcessBuilder("prosody", "--config", config.getPath(), "-F")
				.redirectErrorStream(true).redirectOutput(new File(dir, "prosody.log")).start();
		System.setProperty(KEY + ".dir", dir.getPath());
		// At JVM exit, whichever backend is then stored is stopped by reflection, since it may
		// come from any class loader; then prosody is killed and awaited, and errors are ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				Object backend = System.getProperties().get(KEY);
				backend.getClass().getMethod("stop").invoke(backend);
			} catch (Exception ignored) {
			}
			prosody.destroy();
			try {
				prosody.waitFor();
			} catch (InterruptedException ignored) {
			}
		}));
		// Polls port 5222 up to 100 times, 100 ms apart (about 10 s), and gives up early if
		// prosody exits.
		for (int i = 0; i < 100 && prosody.isAlive(); i++) {
			try {
				new Socket("127.0.0.1", 5222).close();
				return dir;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("prosody did not open port 5222, see " + dir + "/prosody.log");
	}
}
