package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void formsAreSavedAtExitAndReadAfterRestart() throws Exception {
		final MapController c = AppHarness.start();
		// A first run takes the defaults, which keep the tracking server's URL as FriendsView builds it.
		assertTrue(MapApp.serverUrl, MapApp.serverUrl.endsWith("?v=1.05"));
		// So does "Load defaults" (settings menu row 4).
		menu(c, Canvas.KEY_NUM7, Canvas.KEY_NUM4);
		press(Commands.confirmCommand, (Form) shown(Form.class, null));
		assertTrue(MapApp.serverUrl, MapApp.serverUrl.endsWith("?v=1.05"));
		shown(MapCanvas.class, null);

		// Settings menu (navigation row 7): rows 6 backlight, 7 overlays.
		Form form = menuForm(c, Canvas.KEY_NUM6);
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((TextField) form.get(1)).setString("40");
		save(c, form);
		form = menuForm(c, Canvas.KEY_NUM7);
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
		save(c, form);

		// Settings list (help menu row 1): rows 6 proxy, 9 performance.
		menu(c, Canvas.KEY_NUM9, Canvas.KEY_NUM1);
		List settings = (List) shown(List.class, null);
		form = listForm(c, settings, 6);
		((TextField) form.get(3)).setString("alice");
		save(c, form);
		form = listForm(c, settings, 9);
		((TextField) form.get(0)).setString("256");
		save(c, form);

		// Language (settings menu row 1): the list and the bundle come from the app host.
		c.commandAction(Commands.backCommand, settings);
		shown(MapCanvas.class, null);
		form = menuForm(c, Canvas.KEY_NUM1);
		((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
		c.commandAction(Commands.saveCommand, form);
		AppHarness.waitForRequest("/messages_et_ee.properties", 10000);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return "Seaded".equals(Localization.getMessage("SETTINGS"));
			}
		}, 10000);

		// The map position is kept only by the save at exit.
		c.mapCanvas.setMapPosition(new GeoPoint(24745000, 59437000), 5, 0, true, true);
		press(TimedForm.okCommand, (Form) shown(Form.class, form));
		shown(MapCanvas.class, null);
		menu(c, Canvas.KEY_NUM0);
		press(Commands.confirmCommand, (Form) shown(Form.class, null));
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return org.microemu.MIDletBridge.getCurrentMIDlet() != c.midlet;
			}
		}, 10000);
		new Thread(new Runnable() {
			public void run() {
				((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
			}
		}).start();
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return BaseScreen.midlet != c && BaseScreen.midlet.mapCanvas != null && AppHarness.current() == BaseScreen.midlet.mapCanvas;
			}
		}, 30000);

		assertTrue(MapApp.backlightOffOnExit);
		assertEquals(40, MapApp.backlightLevel);
		assertFalse(MapApp.showCursor);
		assertEquals(256, MapApp.memCacheKb);
		assertEquals("alice", MapApp.proxyConfig.username);
		assertEquals("et_ee", MapApp.languageCode);
		assertEquals("Seaded", Localization.getMessage("SETTINGS"));
		// The map opens where it was left: the startup place (within a pixel) and the zoom.
		GeoPoint startup = MapApp.favoritePlaces.favorites[0].location;
		assertEquals(24745000, startup.lon, 400);
		assertEquals(59437000, startup.lat, 400);
		assertEquals(5, BaseScreen.midlet.mapCanvas.mapPosition.zoom);
		// The tiles saved at exit are read back after the defaults' empty tile list.
		assertFalse(Logger.getErrorLog(), Logger.getErrorLog().indexOf("record #12") >= 0);

		// A language list line with a code only is listed under its code.
		Localization.loadLanguages("2\nen_us English\nlv_lv\n".getBytes("UTF-8"));
		assertEquals("lv_lv", Localization.languageNames[1]);
		assertEquals(1, Localization.indexOfLanguage("lv_lv"));
	}

	/** Opens the map's menu, the settings menu and the form on the given row. */
	private static Form menuForm(MapController c, int key) throws Exception {
		menu(c, Canvas.KEY_NUM7, key);
		return (Form) shown(Form.class, null);
	}

	/** Opens the form on the row of the settings list. */
	private static Form listForm(MapController c, List settings, int row) throws Exception {
		shown(List.class, null);
		settings.setSelectedIndex(row, true);
		c.commandAction(List.SELECT_COMMAND, settings);
		return (Form) shown(Form.class, null);
	}

	/** Closes the map's menus if open, opens the menu and presses the keys. */
	private static void menu(MapController c, int key, int... next) {
		if (!c.mapCanvas.history.empty()) {
			c.commandAction(Commands.menuCommand, c.mapCanvas);
		}
		c.commandAction(Commands.menuCommand, c.mapCanvas);
		c.mapCanvas.keyPressed(key);
		for (int i = 0; i < next.length; i++) {
			c.mapCanvas.keyPressed(next[i]);
		}
	}

	/** Waits until a screen of the type is shown, other than the download note and the one given. */
	private static Object shown(final Class type, final Displayable not) throws Exception {
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return type.isInstance(AppHarness.current()) && AppHarness.current() != BaseScreen.messageForm && AppHarness.current() != not;
			}
		}, 10000);
		return AppHarness.current();
	}

	/** Runs the command as its soft key would, through the screen's own listener. */
	private static void press(Command command, Displayable screen) throws Exception {
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(screen)).commandAction(command, screen);
	}

	private static void save(MapController c, final Form form) throws Exception {
		c.commandAction(Commands.saveCommand, form);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return AppHarness.current() != form;
			}
		}, 5000);
	}
}
