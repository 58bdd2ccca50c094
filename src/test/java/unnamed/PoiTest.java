package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PoiTest {

	/** Names of the places, sorted. */
	static String names(MapPoint[] places) {
		TreeSet<String> s = new TreeSet<String>();
		for (int i = 0; i < places.length; i++) {
			s.add(places[i].name);
		}
		return s.toString();
	}

	@Test
	public void tickedCategoriesAndPlaceLayerShowTheirPlacesInView() throws Exception {
		final MapController c = AppHarness.start();
		final PoiLayer poi = (PoiLayer) c.screens[MapController.poiIndex];
		poi.refresh(); // the service list's POI row
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return poi.loaded && AppHarness.current() == PoiLayer2.poiList.list;
			}
		}, 20000);
		final List list = PoiLayer2.poiList.list;
		// Open two groups and tick three rows, as the select key does.
		String[] rows = {"Food and drink", "Cafe", "Pub", "Places", "Wiki places"};
		for (int i = 0; i < rows.length; i++) {
			for (int r = 0; r < list.size(); r++) {
				if (list.getString(r).trim().equals(rows[i])) {
					list.setSelectedIndex(r, true);
				}
			}
			PoiLayer2.poiList.commandAction(List.SELECT_COMMAND, list);
		}
		java.lang.reflect.Field show = PoiManager.class.getDeclaredField("showCommand");
		show.setAccessible(true);
		PoiLayer2.poiList.commandAction((Command) show.get(null), list);
		c.showMapScreen();
		final PoiLayer2 cats = poi.layers[PoiLayer2.TYPE_CI], wiki = poi.layers[PoiLayer2.TYPE_W];
		// Both layers' places in view reach the map's visible markers (7 + 6).
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return cats.getPlaces().length > 0 && wiki.getPlaces().length > 0 && c.getMapLayers().length == 13;
			}
		}, 20000);
		AppHarness.waitForRequest("/osm/poi.php?cat=cafe,pub&BBOX=", 1000);
		assertEquals("[Cafe Frankfurt, Cafe Paris, Cafe Vienna, Pub Dublin, Pub London, Pub Prague, Pub Warsaw]", names(cats.getPlaces()));
		assertEquals("[Athens Acropolis, Belgrade Fortress, Naples Harbour, Oslo City Hall, Sagrada Familia, Stockholm Palace]", names(wiki.getPlaces()));
		// The markers' icons come from the POI host by their style number.
		final VectorLayer cafe = (VectorLayer) cats.getPlaces()[0];
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return cafe.getIcon(false) != IconCache.emptyIcon;
			}
		}, 10000);
		assertEquals(16, cafe.getIcon(false).getWidth());
		AppHarness.waitForRequest("/osm/2m.png", 1000);
	}
}
