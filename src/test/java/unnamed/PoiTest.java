package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The service list's categories and place layers on the map, then custom types across a new list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PoiTest {

	private static MapController c;

	@BeforeClass
	public static void start() throws Exception {
		c = AppHarness.start();
	}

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
		final PoiLayer2 cats = poi.layers[PoiLayer2.TYPE_POI], wiki = poi.layers[PoiLayer2.TYPE_WIKI];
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

	@Test
	public void updatedServiceListKeepsEveryCustomType() throws Exception {
		PoiLayer2.poiList.createMenu();
		String[] names = {"Bank", "Zoo"};
		for (int i = 0; i < names.length; i++) {
			PoiLayer2.poiList.commandAction(Commands.addPoiCommand, PoiLayer2.poiList.list);
			Form form = (Form) AppHarness.waitForScreen(Localization.getMessage("POI_ADDPOI"));
			((TextField) form.get(0)).setString(names[i]);
			PoiLayer2.poiList.commandAction(Commands.okCommand, form);
		}
		// A reply of the version line alone is an empty service list: both custom types stay.
		MapApp.netThread.listener.handleResponse("http://lbs.maps-vendor.example/osm/poiservices.php?lang=en_us", new byte[][] {"1a2b\n".getBytes()});
		LayerEntry[] layers = PoiLayer2.poiList.getLayers();
		assertEquals(2, layers.length);
		assertEquals("Zoo", layers[1].value);
	}
}
