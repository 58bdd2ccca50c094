package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StandInServerTest {

	@Test
	public void downloaderFetchesATileDrawnForItsCoordinates() throws Exception {
		final MapController controller = AppHarness.start();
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
		assertFalse(java.util.Arrays.equals(a.tileData[0], b.tileData[0]));
	}
}
