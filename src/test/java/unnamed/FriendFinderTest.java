/*
 * Drives the friend finder through the emulated UI: it opens the friends service, waits for the
 * friend list, ticks three rows, asks for their positions and confirms. It then checks the request
 * URL the server received, the alert that names the pending friend, and the two places the screen
 * keeps. Commands are sent straight to the listeners, so no key presses are involved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class FriendFinderTest {

	@Test
	public void tickedFriendsAreShownAndAPendingOneIsNamedInTheAlert() throws Exception {
		final MapController c = AppHarness.start();
		// The same index both picks the screen from the controller's screens array and selects its
		// row in serviceList, which SELECT_COMMAND then opens.
		final FriendListScreen ff = (FriendListScreen) c.screens[MapController.friendsIndex];
		c.serviceList.setSelectedIndex(MapController.friendsIndex, true);
		c.commandAction(List.SELECT_COMMAND, c.serviceList);
		BaseScreen.mainList.setSelectedIndex(1, true);
		ff.commandAction(Commands.selectCommand, BaseScreen.mainList);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				// The wait passes only once a List with exactly four rows is current, so the
				// friend data must have loaded.
				return AppHarness.current() instanceof List && ((List) AppHarness.current()).size() == 4;
			}
		}, 20000);
		// Tick Alice and Bob (status 1) and Carol (status 4, not confirmed yet), then ask their positions.
		List friends = (List) AppHarness.current();
		for (int row = 0; row < 3; row++) {
			friends.setSelectedIndex(row, true);
			// selectCommand and positionCommand are private static fields of FriendListScreen, so
			// they are read through field with a null owner.
			ff.commandAction((Command) field(null, FriendListScreen.class, "selectCommand"), friends);
		}
		ff.commandAction((Command) field(null, FriendListScreen.class, "positionCommand"), friends);
		((CommandListener) field(c, MapController.class, "confirmDialog")).commandAction(Commands.confirmCommand, AppHarness.current());
		// The numbers appear in row order, each followed by a comma, so the pending friend is
		// still part of the request.
		AppHarness.waitForRequest("/mps/kmlpf.php?friend=3725551234,3725555678,3725559012,", 10000);
		// The alert names the pending friend; the two others are the places shown.
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				// The size check guards get(1), and item 1 must name the pending number.
				return AppHarness.current() instanceof Form && ((Form) AppHarness.current()).size() > 1
						&& ((StringItem) ((Form) AppHarness.current()).get(1)).getText().indexOf("3725559012") >= 0;
			}
		}, 10000);
		// Only the two confirmed friends become places, in row order.
		assertEquals(2, ff.getPlaces().length);
		assertEquals("3725551234", ff.getPlaces()[0].name);
		assertEquals("3725555678", ff.getPlaces()[1].name);
	}

	/**
	 * Reads a declared field by reflection; setAccessible lifts private access, and owner is null
	 * for static fields.
	 */
	private static Object field(Object owner, Class cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
