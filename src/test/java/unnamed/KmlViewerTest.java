package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class KmlViewerTest {

	@Test
	public void aNetworkLinkLoadsTheViewsPlacesAndWebKmlIsListedWithoutLinesAndPolygons() throws Exception {
		final MapController c = AppHarness.start();
		// The services list's KML row opens the KML menu, whose row 0 opens the URL form.
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		final KmlScreen kml = (KmlScreen) c.screens[0];
		// A NetworkLink (<Link><href>) is followed at once with the view's BBOX; its places go to the map.
		open(kml, "http://kml.example/kml-link.kml");
		AppHarness.waitForRequest("kml%2Dcities%2Ekml%3FBBOX%3D", 20000);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return kml.getPlaces().length > 0 && c.getMapLayers().length == kml.getPlaces().length;
			}
		}, 10000);
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		open(kml, "http://kml.example/kml-sample.kml");
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return AppHarness.current() == BaseScreen.detailList && BaseScreen.detailList.size() > 1;
			}
		}, 20000);
		String[] names = {"Town Hall Square", "Kadriorg Palace", "TV Tower"};
		assertEquals(names.length, kml.getPlaces().length);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], BaseScreen.detailList.getString(i + 1));
		}
	}

	private static void open(KmlScreen kml, String url) {
		kml.commandAction(Commands.selectCommand, BaseScreen.mainList);
		((TextField) BaseScreen.infoForm.get(0)).setString(url);
		kml.commandAction(Commands.okCommand, BaseScreen.infoForm);
	}
}
