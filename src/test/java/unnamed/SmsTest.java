package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SmsTest {

	@Test
	public void aPlaceSentBySmsIsReceivedAsAFavouriteAndCentresTheMap() throws Exception {
		final File dir = new File("target/sms-test-" + System.currentTimeMillis());
		System.setProperty("standin.sms.dir", dir.getPath());
		final MapController controller = AppHarness.start();
		// SMS settings: receive while running, move the map and add a favourite.
		controller.showSmsSettings();
		final Form form = (Form) AppHarness.waitForScreen(Localization.getMessage("SMS"));
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] {true, false});
		((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {true, true});
		controller.commandAction(Commands.saveCommand, form);

		// "Send as SMS" on a place, to the application on 5551234; SmsSender runs on the worker thread.
		CoordMapPoint place = new CoordMapPoint("Harbour", new GeoPoint(24745000, 59437000), 3, 0);
		place.commandAction(Commands.sendSmsCommand, controller.mapCanvas);
		Form sms = (Form) AppHarness.waitForScreen(Localization.getMessage("SEND_AS_SMS"));
		((TextField) sms.get(1)).setString("5551234");
		place.commandAction(Commands.sendCommand, sms);
		final File outbox = new File(dir, "outbox");
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return outbox.list() != null && outbox.list().length == 1;
			}
		}, 10000);
		File[] sent = outbox.listFiles();
		// The message arrives back on this phone's application port.
		assertTrue(sent[0].renameTo(new File(dir, "incoming.txt")));
		final int favourites = MapApp.favoritePlaces.favorites.length;
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				// After the "sent" notice the map is shown again.
				return MapApp.favoritePlaces.favorites.length == favourites + 1 && AppHarness.current() == controller.mapCanvas
						&& Math.abs(GeoPoint.tileToPoint(controller.mapCanvas.mapPosition).lat - 59437000) < 200000;
			}
		}, 10000);
		CoordMapPoint received = MapApp.favoritePlaces.favorites[favourites];
		assertEquals("Harbour", received.name);
		assertEquals(59437000, received.location.lat);
		assertEquals(24745000, received.location.lon);
		assertEquals(24.745, GeoPoint.tileToPoint(controller.mapCanvas.mapPosition).lon / 1e6, 0.2);
	}
}
