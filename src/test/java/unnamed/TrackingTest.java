package unnamed;

import static org.junit.Assert.assertFalse;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class TrackingTest {

	/** A request of a second phone to the stand-in tracking server, through the same proxy. */
	static String get(String query) throws Exception {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", AppHarness.server.getPort()));
		Scanner s = new Scanner(new URL(MapApp.serverUrl + query).openConnection(proxy).getInputStream(), "UTF-8");
		return s.useDelimiter("\\A").next();
	}

	@Test
	public void loginAndFriendsRefreshShowAFriendOnTheMap() throws Exception {
		final MapController controller = AppHarness.start();
		// Bob's phone logs in and uploads his position at the centre of the view.
		String bob = get("&out=xml&m=login&user=bob&tid=5678");
		bob = bob.substring(bob.indexOf("<text>") + 6, bob.indexOf("</text>"));
		GeoPoint p = GeoPoint.tileToPoint(controller.mapCanvas.mapPosition);
		get("&out=xml&m=location.set&sid=" + bob + "&lon=" + TextUtils.formatDecimal(p.lon, 6) + "&lat=" + TextUtils.formatDecimal(p.lat, 6));

		// Alice enters her user and id in the web-track form and saves it.
		controller.showWebTrackSettings(false);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return AppHarness.current() instanceof Form;
			}
		}, 5000);
		Form form = (Form) AppHarness.current();
		((TextField) form.get(4)).setString("alice");
		((TextField) form.get(5)).setString("1234");
		controller.commandAction(Commands.saveCommand, form);

		// Before login the friend list only shows an error and asks nothing without a session.
		controller.showTrackForm();
		BaseScreen.mainList.setSelectedIndex(2, true);
		MapApp.trackingSession.commandAction(List.SELECT_COMMAND, BaseScreen.mainList);

		// The tracking screen: "show friends" logs in and fetches the friends in the view.
		controller.showTrackForm();
		BaseScreen.mainList.setSelectedIndex(0, true);
		MapApp.trackingSession.commandAction(List.SELECT_COMMAND, BaseScreen.mainList);
		AppHarness.waitForRequest("m=login&user=alice&tid=1234", 10000);
		AppHarness.waitForRequest("m=location.get.friends", 10000);
		controller.showMapScreen();
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				MapPoint[] shown = controller.getMapLayers();
				for (int i = 0; i < shown.length; i++) {
					if (shown[i] instanceof PositionItem && shown[i].name.startsWith("bob ")) {
						return true;
					}
				}
				return false;
			}
		}, 10000);
		assertFalse(AppHarness.server.requests.toString().indexOf("sid=null") >= 0);
	}
}
