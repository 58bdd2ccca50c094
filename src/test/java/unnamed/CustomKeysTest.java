package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class CustomKeysTest {

	@Test
	public void boundKeysAreKeptInTheSettingsAndLoadDefaultKeysUndoesThem() throws Exception {
		final MapController controller = AppHarness.start();
		final MapCanvas canvas = controller.mapCanvas;
		// Menu > Settings (7) > Keyboard (3) > Key shortcuts (1); then each of the 11 commands gets
		// its key, pressed twice: menu, menu, left, right ('6' at index 3), up, down, zoom in/out,
		// next/previous type, back. The first time, another key as the last press abandons the binding.
		int[] keys = {-6, -6, '4', '6', '2', '8', '3', '1', '9', '7', '5'};
		for (int round = 0; round < 2; round++) {
			controller.commandAction(Commands.menuCommand, canvas);
			canvas.keyPressed('7');
			canvas.keyPressed('3');
			canvas.keyPressed('1');
			for (int i = 0; i < 2 * keys.length; i++) {
				canvas.keyPressed(round == 0 && i == 21 ? '0' : keys[i >> 1]);
			}
			assertEquals(0, canvas.keyMode);
			assertEquals(round == 1, MapApp.customKeysActive);
		}
		final int x = canvas.mapPosition.tileX;
		canvas.keyPressed('6');
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return canvas.mapPosition.tileX > x;
			}
		}, 5000);
		canvas.keyReleased('6');
		// The settings as the next start reads them.
		assertTrue(reload() && MapApp.customKeysActive && MapApp.keyBindings[3] == '6');

		// The menu key is now -6; Settings > Keyboard > Load defaults (2), confirmed.
		canvas.keyPressed(-6);
		canvas.keyPressed('7');
		canvas.keyPressed('3');
		canvas.keyPressed('2');
		// The confirm form's OK, through the listener the form has.
		final Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() throws Exception {
				return listener.invoke(AppHarness.current()) instanceof ConfirmDialog;
			}
		}, 5000);
		Displayable form = AppHarness.current();
		((CommandListener) listener.invoke(form)).commandAction(Commands.confirmCommand, form);
		assertFalse(MapApp.customKeysActive);
		assertTrue(reload() && !MapApp.customKeysActive);
	}

	/** Loads the settings as a start does, once the actions posted to the UI thread (the save) have run. */
	private static boolean reload() throws Exception {
		final boolean[] ran = {false};
		Display.getDisplay(BaseScreen.midlet.midlet).callSerially(new Runnable() {
			public void run() {
				ran[0] = true;
			}
		});
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return ran[0];
			}
		}, 5000);
		// Flipped, so the flag read back can only come from the store.
		MapApp.customKeysActive = !MapApp.customKeysActive;
		MapApp.openRecordStore("");
		boolean loaded = MapApp.loadSettings(false);
		MapApp.closeRecordStore();
		return loaded;
	}
}
