/*
 * Exercises KML loading through the KML screen with four sources: a document holding a
 * NetworkLink, a plain KML list of places, an RSS feed read from a local file, and a gzipped KML
 * body handed straight to a POI layer. For each it checks what matters there: the requests sent,
 * the places kept, the detail list rows, or a styled icon being fetched. Later steps depend on
 * earlier ones, because the places list is checked again after a second NetworkLink load replaces
 * the map's places.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class KmlViewerTest {

	@Test
	public void aNetworkLinkLoadsTheViewsPlacesAndWebKmlIsListedWithoutLinesAndPolygons() throws Exception {
		final MapController c = AppHarness.start();
		// The services list's KML row opens the KML menu, whose row 0 opens the URL form.
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		// screens[0] is the KML screen that the service list's SELECT_COMMAND has just opened.
		final KmlScreen kml = (KmlScreen) c.screens[0];
		// A NetworkLink (<Link><href>) is followed at once with the view's BBOX; its places go to the map.
		open(kml, "http://kml.example/kml-link.kml");
		// The request text is percent-encoded (%2D '-', %2E '.', %3F '?', %3D '='), so it matches
		// kml-cities.kml?BBOX= carried inside another URL.
		AppHarness.waitForRequest("kml%2Dcities%2Ekml%3FBBOX%3D", 20000);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				// Passes once places exist and the controller's map layers count equals them.
				return kml.getPlaces().length > 0 && c.getMapLayers().length == kml.getPlaces().length;
			}
		}, 10000);
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		open(kml, "http://kml.example/kml-sample.kml");
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				// Place names start at row 1 of the detail list, so the wait needs more than one
				// row and names are read at i + 1.
				return AppHarness.current() == BaseScreen.detailList && BaseScreen.detailList.size() > 1;
			}
		}, 20000);
		String[] names = {"Town Hall Square", "Kadriorg Palace", "TV Tower"};
		assertEquals(names.length, kml.getPlaces().length);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], BaseScreen.detailList.getString(i + 1));
		}
		// After another NetworkLink load fills the map, the last places list still acts on its own rows.
		final MapPoint[] listed = kml.getPlaces();
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		open(kml, "http://kml.example/kml-link.kml");
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return kml.getPlaces() != listed && kml.getPlaces().length > 0;
			}
		}, 20000);
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		// Row 2 of mainList, then details on row 1: the info form must show the first place of the
		// sample list, not one from the later NetworkLink load.
		BaseScreen.mainList.setSelectedIndex(2, true);
		kml.commandAction(Commands.selectCommand, BaseScreen.mainList);
		BaseScreen.detailList.setSelectedIndex(1, true);
		kml.commandAction(Commands.detailsCommand, BaseScreen.detailList);
		assertEquals(names[0], MapPoint.infoForm.getTitle());

		// An RSS feed: an item without a title or without a point does not end the list.
		File feed = new File("target/kml-feed.xml");
		// Three items go in; the asserts below expect two places, with TV Tower, the last item, at
		// row 2.
		Files.write(feed.toPath(), ("<rss><channel><item><description>Old town</description><geo:Point><geo:lat>59.4372</geo:lat><geo:long>24.7453</geo:long></geo:Point></item>"
				+ "<item><title>No point</title></item><item><title>TV Tower</title><geo:Point><geo:lat>59.4711</geo:lat><geo:long>24.8875</geo:long></geo:Point></item></channel></rss>").getBytes("UTF-8"));
		// Same identity check as before, so the wait needs the feed's own array.
		final MapPoint[] shown = kml.getPlaces();
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		open(kml, feed.getAbsolutePath());
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return kml.getPlaces() != shown && AppHarness.current() == BaseScreen.detailList;
			}
		}, 20000);
		assertEquals(2, kml.getPlaces().length);
		assertEquals("TV Tower", BaseScreen.detailList.getString(2));

		// A POI layer's KML: points and lines without altitude, an IconStyle with its scale before the Icon.
		PoiLayer poi = (PoiLayer) ((PoiLayer) c.screens[MapController.poiIndex]).layers[PoiLayer2.TYPE_POI];
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write(("<kml><Document><Style id=\"s\"><IconStyle><scale>1.1</scale><Icon><href>http://lbs.maps-vendor.example/osm/5.png</href></Icon></IconStyle></Style>"
				+ "<Placemark><name>Square</name><styleUrl>#s</styleUrl><Point><coordinates>24.7453,59.4372</coordinates></Point></Placemark>"
				+ "<Placemark><name>Walk</name><LineString><coordinates>24.752,59.443 24.760,59.447</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
		out.close();
		// One gzipped body in the array, so the layer unpacks gzip itself.
		poi.handleResponse(new byte[][] {gz.toByteArray()});
		final VectorLayer square = (VectorLayer) poi.getPlaces()[0];
		// Coordinates are longitude first; latitude 59.4372 is stored as the int 59437200, in
		// millionths of a degree.
		assertEquals(59437200, square.location.lat);
		// The LineString's two coordinate pairs give a first line of length 2.
		assertEquals(2, ((VectorLayer) poi.getPlaces()[1]).lines[0].length);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				// The icon is IconCache.emptyIcon until the href of the style referenced by #s has
				// been fetched.
				return square.getIcon(false) != IconCache.emptyIcon;
			}
		}, 10000);
		// The icon has already been fetched, so its request must have reached the server and a
		// short timeout is enough.
		AppHarness.waitForRequest("/osm/5.png", 1000);
	}

	/**
	 * selectCommand on mainList shows infoForm; field 0 takes the URL or file path, and okCommand
	 * starts the load.
	 */
	private static void open(KmlScreen kml, String url) {
		kml.commandAction(Commands.selectCommand, BaseScreen.mainList);
		((TextField) BaseScreen.infoForm.get(0)).setString(url);
		kml.commandAction(Commands.okCommand, BaseScreen.infoForm);
	}
}
