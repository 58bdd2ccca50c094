package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapViewTest {

	@Test
	public void keysPanZoomAndSwitchTypeAndTheNewTilesAreRequested() throws Exception {
		final MapCanvas canvas = AppHarness.start().mapCanvas;
		// Each arrow is held until the centre has moved two tiles (512 px) that way.
		int[][] moves = {{Canvas.RIGHT, 512, 0}, {Canvas.DOWN, 0, 512}, {Canvas.LEFT, -1024, 0}, {Canvas.UP, 0, -1024}};
		for (int i = 0; i < moves.length; i++) {
			final int x = canvas.mapPosition.tileX + moves[i][1];
			final int y = canvas.mapPosition.tileY + moves[i][2];
			final int dx = moves[i][1];
			final int dy = moves[i][2];
			assertFalse(AppHarness.server.requests.contains(url("tile", x, y, canvas.mapPosition.zoom)));
			canvas.keyPressed(canvas.getKeyCode(moves[i][0]));
			AppHarness.waitFor(new AppHarness.Condition() {
				public boolean holds() {
					TileCoord c = canvas.mapPosition;
					return (c.tileX - x) * dx >= 0 && (c.tileY - y) * dy >= 0;
				}
			}, 10000);
			canvas.keyReleased(canvas.getKeyCode(moves[i][0]));
			AppHarness.waitForRequest(url("tile", canvas.mapPosition.tileX, canvas.mapPosition.tileY, canvas.mapPosition.zoom), 10000);
		}
		// '#' zooms in and '*' out, once the second's pause is over; '0' goes on to the next map type.
		final int zoom = canvas.mapPosition.zoom;
		int[] keys = {Canvas.KEY_POUND, Canvas.KEY_STAR};
		for (int i = 0; i < keys.length; i++) {
			final int expected = zoom - 1 + i;
			canvas.keyPressed(keys[i]);
			AppHarness.waitFor(new AppHarness.Condition() {
				public boolean holds() {
					return canvas.mapPosition.zoom == expected && !canvas.zoomThread.isPending();
				}
			}, 5000);
			AppHarness.waitForRequest(url("tile", canvas.mapPosition.tileX, canvas.mapPosition.tileY, expected), 10000);
		}
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(1, canvas.mapPosition.mapType);
		AppHarness.waitForRequest(url("tah", canvas.mapPosition.tileX, canvas.mapPosition.tileY, zoom), 10000);

		// On type 3, laid out linearly, a place with a range of 10 km zooms out until 5 km fit above the centre.
		canvas.setMapType(3);
		VectorLayer place = new VectorLayer(2, "", MapPoint.getMarkerImage(1), false);
		place.location = new GeoPoint(24745000, 59437000);
		place.radius = 10000;
		place.select();
		TileCoord c = canvas.mapPosition;
		GeoPoint top = GeoPoint.tileToPoint(new TileCoord(c.tileX, c.tileY - MapApp.screenHeight / 2, c.zoom, 3));
		assertTrue(GeoPoint.distanceMeters(place.location, top) / 1000 > 5000);

		// Leaving type 3 while its tiles are queued, the next type's tiles are still loaded.
		canvas.setMapType(0);
		canvas.setMapPosition(place.location, 9, 0, true, true);
		AppHarness.waitForRequest(url("tile", canvas.mapPosition.tileX, canvas.mapPosition.tileY, 9), 10000);
	}

	/** Map type 0 (host tile.) and 1 (host tah., path /Tiles/tile) both end in /<17-zoom>/<x>/<y>.png. */
	private static String url(String host, int x, int y, int zoom) {
		return "http://" + host + ".openstreetmap.org/" + (host.equals("tah") ? "Tiles/tile/" : "") + (17 - zoom) + "/" + (x >> 8) + "/" + (y >> 8) + ".png";
	}
}
