package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import standin.BluetoothGps;

public class BluetoothGpsTest {

	@Test
	public void discoveryAndServiceSearchPickTheEmulatedGps() throws Exception {
		// BlueCove's emulated stack in this JVM; the GPS is a second device on it.
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		EmulatorTestsHelper.runNewEmulatorStack(new BluetoothGps(GpsTest.NMEA, 100));
		final MapController controller = AppHarness.start();
		// GPS device: Bluetooth runs the inquiry.
		controller.mapCanvas.runGpsMenu(0);
		Form form = GpsTest.shownForm();
		ChoiceGroup device = (ChoiceGroup) form.get(0);
		device.setSelectedIndex(1, true);
		controller.itemStateChanged(device);
		// The wait row, chosen once the inquiry has found the device, starts no service search.
		final Field found = BluetoothDeviceScreen.class.getDeclaredField("devices");
		found.setAccessible(true);
		final Field screen = MapController.class.getDeclaredField("bluetoothScreen");
		screen.setAccessible(true);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() throws Exception {
				return ((Vector) found.get(screen.get(controller))).size() > 0;
			}
		}, 30000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Commands.selectItemCommand, AppHarness.current());
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				Object shown = AppHarness.current();
				return shown instanceof List && ((List) shown).size() > 0 && ((List) shown).getString(0).startsWith("EmuDevice");
			}
		}, 30000);
		List devices = (List) AppHarness.current();
		assertEquals("Internal", MapApp.locationMode);
		// Picking the device searches it for a serial port service, whose URL becomes the GPS device.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Commands.selectItemCommand, devices);
		// GpsConnection then reads the device's NMEA: the marker reaches the last fix.
		final GeoPoint last = new GeoPoint(24769000, 59445000);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				GeoPoint marker = controller.locationSource.getPosition();
				return marker != null && GeoPoint.pointToTile(last, 5, 0).equals(GeoPoint.pointToTile(marker, 5, 0));
			}
		}, 20000);
		assertEquals(0, MapApp.protocolType(MapApp.locationMode));
	}
}
