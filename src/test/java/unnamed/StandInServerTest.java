/*
 * Checks tile downloading against the HTTP server the harness runs, and how a Downloader reports a
 * reply that its proxy cuts short. The first test queues two tiles on the canvas's tile queue and
 * waits until both carry data. The second points a new Downloader at a one-shot local socket and
 * records what its ByteSink receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StandInServerTest {

	private static MapController controller;

	@BeforeClass
	public static void start() throws Exception {
		controller = AppHarness.start();
	}

	@Test
	public void downloaderFetchesATileDrawnForItsCoordinates() throws Exception {
		// a is tile 5, 6 and b its right-hand neighbour 6, 6; zoom 13 appears in the URL as 17 -
		// 13 = 4, hence 4/5/6.png for a.
		final MapTile a = new MapTile(5 << 8, 6 << 8, 13, 0);
		final MapTile b = new MapTile(6 << 8, 6 << 8, 13, 0);
		controller.mapCanvas.tileQueue.enqueueRequest(a);
		controller.mapCanvas.tileQueue.enqueueRequest(b);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return a.tileData != null && b.tileData != null;
			}
		}, 20000);
		AppHarness.waitForRequest("tile.openstreetmap.org/4/5/6.png", 1000);
		Image image = Image.createImage(a.tileData[0], 0, a.tileData[0].length);
		assertNotNull(image);
		assertEquals(256, image.getWidth());
		// Different bytes for neighbouring tiles show that each image is drawn for its own
		// coordinates.
		assertFalse(java.util.Arrays.equals(a.tileData[0], b.tileData[0]));
	}

	@Test
	public void proxyReplyEndingBeforeItsLengthIsAConnectionError() throws Exception {
		// A proxy that declares ten bytes and closes after three.
		final java.net.ServerSocket proxy = new java.net.ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					java.net.Socket s = proxy.accept();
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					// Reads request lines until the blank line that ends the headers, and only
					// then replies.
					while (in.readLine().length() > 0) {
					}
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes());
					s.close();
				} catch (java.io.IOException e) {
				}
			}
		}.start();
		Entry entry = new Entry();
		entry.host = "127.0.0.1";
		entry.port = proxy.getLocalPort();
		entry.username = entry.password = "";
		Downloader downloader = new Downloader(entry);
		downloader.start();
		final String[] got = new String[1];
		downloader.enqueueRequest(new ByteSink() {
			public void handleError(byte b) {
				got[0] = "error " + b;
			}

			public void handleResponse(byte[][] rows) {
				got[0] = new String(rows[0]);
			}

			public String getName() {
				return "http://tile.openstreetmap.org/4/5/6.png";
			}
		});
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return got[0] != null;
			}
		}, 10000);
		// The downloader is stopped before the assertion, so it stops whatever the outcome.
		downloader.requestStop();
		assertEquals("error 1", got[0]);
	}
}
