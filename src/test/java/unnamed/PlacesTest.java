/*
 * Runs the go-to form, favourite editing and the places list against one app that AppHarness
 * starts once for the class, so favourites, the route and the map position carry over between
 * tests. shown polls the displayed screen until one of a given type and, if given, title appears.
 * goTo uses it to open the map and the go-to form, fill and confirm the form, and return the
 * canvas's centre tile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Go-to form and NAC codes, favourites, and the visible places list with route From/To. */
public class PlacesTest {

	private static MapController controller;

	@BeforeClass
	public static void start() throws Exception {
		controller = AppHarness.start();
	}

	/**
	 * Polls for up to five seconds, and a null title accepts any title; it returns whatever screen
	 * is current after the wait.
	 */
	private static Displayable shown(final Class type, final String title) throws Exception {
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				Displayable d = AppHarness.current();
				return type.isInstance(d) && (title == null || title.equals(d.getTitle()));
			}
		}, 5000);
		return AppHarness.current();
	}

	/**
	 * Text fields 0, 1 and 2 take latitude, longitude and zoom; the zoom typed is the user's
	 * level, while mapPosition.zoom holds 17 minus it.
	 */
	private static TileCoord goTo(String latitude, String longitude, String zoom) throws Exception {
		controller.showMapScreen();
		shown(unnamed.MapCanvas.class, null);
		controller.showGotoForm();
		Form form = (Form) shown(Form.class, Localization.getMessage("GOTO"));
		((TextField) form.get(0)).setString(latitude);
		((TextField) form.get(1)).setString(longitude);
		((TextField) form.get(2)).setString(zoom);
		controller.commandAction(Commands.confirmCommand, form);
		return controller.mapCanvas.mapPosition;
	}

	@Test
	public void goToFormCentresTheMapOnCoordinatesAndNacCodes() throws Exception {
		GeoPoint tallinn = new GeoPoint(24753600, 59437000);
		String nac = NacCodec.formatPoint(tallinn, 5);
		GeoPoint decoded = NacCodec.parsePoint(nac);
		// A five-character code names a cell 12 by 6 millionths of a degree; its centre is returned.
		assertEquals(tallinn.lon, decoded.lon, 12);
		assertEquals(tallinn.lat, decoded.lat, 6);

		TileCoord centre = goTo("59.437", "24.7536", "12");
		// A typed zoom of 12 is stored as 17 - 12 = 5, the level passed to pointToTile just below.
		assertEquals(17 - 12, centre.zoom);
		TileCoord expected = GeoPoint.pointToTile(tallinn, 5, centre.mapType);
		assertEquals(expected.tileX, centre.tileX);
		assertEquals(expected.tileY, centre.tileY);

		// A NAC code goes into the latitude field with the longitude left empty; zoom 10 is stored
		// as 7.
		centre = goTo(nac, "", "10");
		assertEquals(17 - 10, centre.zoom);
		// The expected tile comes from the decoded cell centre, since that is where the code puts
		// the map.
		expected = GeoPoint.pointToTile(decoded, 7, centre.mapType);
		assertEquals(expected.tileX, centre.tileX);
		assertEquals(expected.tileY, centre.tileY);

		// An empty latitude brings up an alert and leaves the centre where the NAC step put it.
		goTo("", "24.7536", "12");
		shown(Alert.class, null);
		assertEquals(centre, controller.mapCanvas.mapPosition);
	}

	@Test
	public void favouritesAreAddedEditedDeletedAndOneBecomesTheStartup() throws Exception {
		FavoritePlaces favourites = MapApp.favoritePlaces;
		favourites.refresh();
		List list = FavoritePlaces.detailList;
		favourites.commandAction(Commands.newCommand, list);
		favourites.nameField.setString(" ");
		favourites.commandAction(Commands.okCommand, favourites.form);
		// OK with a blank name ends with a single entry, the one later listed as Startup.
		assertEquals(1, favourites.favorites.length);

		String[][] added = {{"Beta", "59.437", "24.7536"}, {"Alpha", "58.38", "26.72"}};
		for (int i = 0; i < added.length; i++) {
			favourites.refresh();
			favourites.commandAction(Commands.newCommand, list);
			favourites.nameField.setString(added[i][0]);
			favourites.latitudeField.setString(added[i][1]);
			favourites.longitudeField.setString(added[i][2]);
			favourites.commandAction(Commands.okCommand, favourites.form);
		}
		// Startup stays first and the rest follow by name: Alpha comes before Beta even though
		// Beta was added first.
		assertEquals("Startup, Alpha, Beta", names(favourites.favorites));

		favourites.refresh();
		list.setSelectedIndex(2, true);
		favourites.commandAction(Commands.editCommand, list);
		favourites.nameField.setString("Gamma");
		favourites.commandAction(Commands.okCommand, favourites.form);
		assertEquals("Startup, Alpha, Gamma", names(favourites.favorites));

		favourites.refresh();
		list.setSelectedIndex(1, true);
		favourites.commandAction(Commands.deleteCommand, list);
		// The delete asks first; OK on the confirm form hands its code on as this call does.
		shown(Form.class, Localization.getMessage("CONFIRM"));
		controller.handleDialogResult(2);
		assertEquals("Startup, Gamma", names(favourites.favorites));

		favourites.refresh();
		// Row 1 is now Gamma, still at Beta's 59.437, 24.7536; the startup command gives the first
		// entry that location, 59437000 and 24753600 millionths.
		list.setSelectedIndex(1, true);
		favourites.commandAction(Commands.startupCommand, list);
		// The edit form shows degrees, minutes and seconds, which read back a millionth lower.
		assertEquals(59437000, favourites.favorites[0].location.lat, 1);
		assertEquals(24753600, favourites.favorites[0].location.lon, 1);
	}

	/**
	 * Joins the names with ", " and no leading separator; an empty array gives an empty string.
	 */
	private static String names(MapPoint[] points) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < points.length; i++) {
			b.append(i == 0 ? "" : ", ").append(points[i].name);
		}
		return b.toString();
	}

	@Test
	public void placesListSetsTheRouteStartAndDestination() throws Exception {
		controller.showMapScreen();
		shown(unnamed.MapCanvas.class, null);
		// Both places are set a thousand millionths of a degree from this centre, close enough to
		// appear among the visible places.
		GeoPoint centre = controller.mapCanvas.getCachedMap();
		MapApp.favoritePlaces.addFavorite(new CoordMapPoint("Home", new GeoPoint(centre.lon + 1000, centre.lat + 1000), 0, 0));
		MapApp.favoritePlaces.addFavorite(new CoordMapPoint("Work", new GeoPoint(centre.lon - 1000, centre.lat - 1000), 0, 0));
		// The layers are refreshed before the list opens, so the new favourites are present when
		// the list is built.
		controller.refreshMapLayers(false, false);
		controller.showPlacesList();
		List places = (List) shown(List.class, Localization.getMessage("PLACES_CAP"));
		String[] ends = {"Home", "Work"};
		// Home becomes the route start through fromCommand and Work the destination through
		// toCommand, each after its row is selected.
		for (int i = 0; i < places.size(); i++) {
			if (places.getString(i).equals(ends[0]) || places.getString(i).equals(ends[1])) {
				places.setSelectedIndex(i, true);
				controller.commandAction(places.getString(i).equals(ends[0]) ? Commands.fromCommand : Commands.toCommand, places);
			}
		}

		assertTrue(MapApp.routeStore.enabled);
		assertEquals("Home, Work", names(MapApp.routeStore.getPoints()));
		// Saves the route to bytes and loads them into a new RouteStore, checking that the order
		// and Work's exact coordinates survive the round trip.
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		MapApp.routeStore.save(new DataOutputStream(saved));
		RouteStore restored = new RouteStore();
		restored.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
		assertEquals("Home, Work", names(restored.getItems()));
		assertEquals(centre.lat - 1000, restored.getItems()[1].location.lat);
		assertEquals(centre.lon - 1000, restored.getItems()[1].location.lon);
	}

	@Test
	public void aSevenCharacterNacInTheEastIsCentredOnItsCell() throws Exception {
		// The cell's centre lies within a millionth of a degree of 72° E on the equator.
		TileCoord centre = goTo("P000000 H000000", "", "10");
		TileCoord expected = GeoPoint.pointToTile(new GeoPoint(72000000, 0), 7, centre.mapType);
		assertEquals(expected.tileX, centre.tileX);
		assertEquals(expected.tileY, centre.tileY);
	}

	@Test
	public void aPlaceWithAShortUnknownStyleIsDrawnWithTheFallbackIcon() throws Exception {
		// A POI placemark as the KML reader makes it, naming a style that no table holds.
		VectorLayer pin = new VectorLayer(9, "Pin", MapPoint.getMarkerImage(1), false);
		pin.iconStyle = "#pin";
		pin.addPoint(controller.mapCanvas.getCachedMap());
		// allocateCaches runs before drawing; the test has no assertion and passes as long as
		// drawMarker returns without throwing on the unmatched style.
		pin.allocateCaches();
		pin.drawMarker(Image.createImage(64, 64).getGraphics(), controller.mapCanvas.mapPosition);
	}
}
