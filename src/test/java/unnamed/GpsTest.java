package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class GpsTest {

	/** Fixes 59°26.22'N 24°44.70'E .. 59°26.70'N 24°46.14'E, as a TCP GPS sends them, then a cut RMC. */
	static final String NMEA = "$GPRMC,120000.000,A,5926.2200,N,02444.7000,E,35.5,62.0,070106,,,A*00\r\n"
			+ "$GPGGA,120005.000,5926.4600,N,02445.4200,E,1,08,0.9,41.0,M,18.0,M,,*00\r\n"
			+ "$GPRMC,120010.000,A,5926.7000,N,02446.1400,E,35.5,62.0,070106,,,A*00\r\n"
			+ "$GPRMC,120015.000,A,5930.0000,N,02450.0000,E,35.5\r\n";

	/** Connections the TCP GPS has taken; it hangs up after its sentences. */
	static volatile int connections;

	@Test
	public void tcpGpsMovesTheMarkerAndTheMap() throws Exception {
		final ServerSocket gps = new ServerSocket(20175);
		Thread feed = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = gps.accept();
						connections++;
						OutputStream out = s.getOutputStream();
						out.write(NMEA.getBytes("US-ASCII"));
						s.close();
					}
				} catch (Exception e) {
				}
			}
		};
		feed.setDaemon(true);
		feed.start();
		final MapController controller = AppHarness.start();
		// The TCP device is offered on Windows Mobile phones only.
		MapApp.isWindowsMobile = true;
		// Mobile track: show the marker, move the map, every second, at once after a pan.
		controller.mapCanvas.runGpsMenu(1);
		Form form = shownForm();
		((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {true, true, true, false});
		((TextField) form.get(2)).setString("1");
		((TextField) form.get(3)).setString("0");
		controller.commandAction(Commands.saveCommand, form);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return AppHarness.current() == controller.mapCanvas;
			}
		}, 5000);
		// GPS device: TCP.
		controller.mapCanvas.runGpsMenu(0);
		form = shownForm();
		ChoiceGroup device = (ChoiceGroup) form.get(0);
		device.setSelectedIndex(4, true);
		controller.itemStateChanged(device);
		controller.commandAction(Commands.saveCommand, form);
		// The marker and the map centre follow to the last fix, 59°26.70'N 24°46.14'E; the cut RMC
		// (fewer than 12 fields) is skipped.
		final GeoPoint last = new GeoPoint(24769000, 59445000);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				TileCoord centre = controller.mapCanvas.mapPosition;
				GeoPoint marker = controller.locationSource.getPosition();
				TileCoord fix = GeoPoint.pointToTile(last, centre.zoom, centre.mapType);
				return marker != null && fix.equals(GeoPoint.pointToTile(marker, centre.zoom, centre.mapType))
						&& fix.equals(centre);
			}
		}, 20000);
		assertEquals("TCP", MapApp.locationMode);
		// The GPS menu's info view row shows the GPS info view (viewMode 2); chosen again, the map.
		MenuScreen.create(14).select(3);
		assertEquals(2, MapApp.viewMode);
		MenuScreen.create(14).select(3);
		assertEquals(1, MapApp.viewMode);
		// At the end of the stream the reader closes and connects again, in the buffered read mode
		// and then in the blocking one.
		final GpsReader reader = (GpsReader) controller.locationSource.sources[3];
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return !reader.isConnected();
			}
		}, 5000);
		controller.showAdvancedSettings();
		form = shownForm();
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		controller.commandAction(Commands.saveCommand, form);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return connections == 3;
			}
		}, 40000);
	}

	/** Waits until a form is shown and returns it. */
	static Form shownForm() throws Exception {
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return AppHarness.current() instanceof Form;
			}
		}, 5000);
		return (Form) AppHarness.current();
	}
}
