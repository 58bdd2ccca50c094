package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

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

		SmsSender sender = new SmsSender();
		sender.send(controller, 0, "5551234", new String[] {"59.437000", "24.745000", "Harbour"}, null, null);
		sender.run();
		File[] sent = new File(dir, "outbox").listFiles();
		assertEquals(1, sent.length);
		// The message arrives back on this phone's application port.
		assertTrue(sent[0].renameTo(new File(dir, "incoming.txt")));
		final int favourites = MapApp.sessionData.favorites.length;
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return MapApp.sessionData.favorites.length == favourites + 1
						&& Math.abs(GeoPoint.tileToPoint(controller.mapCanvas.mapPosition).lat - 59437000) < 200000;
			}
		}, 10000);
		CoordMapPoint received = MapApp.sessionData.favorites[favourites];
		assertEquals("Harbour", received.name);
		assertEquals(59437000, received.location.lat);
		assertEquals(24745000, received.location.lon);
		assertEquals(24.745, GeoPoint.tileToPoint(controller.mapCanvas.mapPosition).lon / 1e6, 0.2);
	}
}
