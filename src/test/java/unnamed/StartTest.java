/*
 * Starts the app once and checks that the map has a centre position and that the tile under it is
 * requested within 20 seconds.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesTheMapAndRequestsTheVisibleTiles() throws Exception {
		MapController controller = AppHarness.start();
		TileCoord centre = controller.mapCanvas.mapPosition;
		assertNotNull(centre);
		// Map type 0 builds /<17-zoom>/<x>/<y>.png tile URLs.
		AppHarness.waitForRequest("/" + (17 - centre.zoom) + "/" + (centre.tileX >> 8) + "/" + (centre.tileY >> 8) + ".png", 20000);
	}
}
