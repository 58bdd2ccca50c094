package unnamed;

import static org.junit.Assert.assertEquals;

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
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				Object shown = AppHarness.current();
				return shown instanceof List && ((List) shown).size() > 0 && ((List) shown).getString(0).startsWith("EmuDevice");
			}
		}, 30000);
		List devices = (List) AppHarness.current();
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
