package unnamed;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import standin.StandInServer;

/**
 * Starts the stand-in server and the MIDlet in MicroEmulator (headless), as the README's run does.
 * MicroEmulator keeps static state, so each test class runs in its own JVM (see the pom).
 */
final class AppHarness {

	static StandInServer server;

	private AppHarness() {
	}

	/** Starts everything and waits until the map canvas is the current displayable. */
	static MapController start() throws Exception {
		server = new StandInServer(new File("stubs/standin/data"), new File("src/main/resources/res/i18n"),
				new File("target/standin/reports"));
		server.start(0);
		// The app reaches the stand-in through the JAD's proxy setting, here on the server's port.
		String jad = new String(java.nio.file.Files.readAllBytes(new File("mapapp.jad").toPath()), "UTF-8");
		final File runJad = new File("target/test-" + server.getPort() + ".jad");
		java.nio.file.Files.write(runJad.toPath(), jad.replaceAll("Proxy-Port: .*", "Proxy-Port: " + server.getPort()).getBytes("UTF-8"));
		new Thread(new Runnable() {
			public void run() {
				// The phone run.sh starts: its device description sets the system properties the app probes.
				org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
						"--device", "org/microemu/device/default/phone.xml", "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.MapMidlet", "--propertiesjad", runJad.getPath()});
			}
		}).start();
		waitFor(new Condition() {
			public boolean holds() {
				return BaseScreen.midlet != null && BaseScreen.midlet.mapCanvas != null && current() == BaseScreen.midlet.mapCanvas;
			}
		}, 30000);
		return BaseScreen.midlet;
	}

	static Displayable current() {
		return Display.getDisplay(BaseScreen.midlet.midlet).getCurrent();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; requests: " + server.requests + "; error log: " + Logger.getErrorLog());
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the stand-in has received a request whose URL contains the text. */
	static void waitForRequest(final String part, long millis) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				synchronized (server.requests) {
					for (int i = 0; i < server.requests.size(); i++) {
						if (((String) server.requests.get(i)).indexOf(part) >= 0) {
							return true;
						}
					}
				}
				return false;
			}
		}, millis);
	}

	/** Waits until a screen with the title is the current displayable, and returns it. */
	static Displayable waitForScreen(final String title) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return title.equals(current().getTitle());
			}
		}, 10000);
		return current();
	}

	/** Waits until the current displayable is of the given class and returns it. */
	static Displayable waitForScreen(final Class type) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(current());
			}
		}, 10000);
		return current();
	}
}
