package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;

public class StoredMapsTest {

	@Test(timeout = 60000)
	public void folderChosenInTheBrowserServesItsTiles() throws Exception {
		// MicroEmulator's file system shows the folders in ~/.microemulator/filesystem as roots.
		File card = new File("target/storedmaps-home/.microemulator/filesystem/storedmap");
		new File(card, "OSM_3").mkdirs();
		String[] files = {"cache.conf", "OSM_3/0_0.mgm"};
		for (int i = 0; i < files.length; i++) {
			Files.copy(new File("src/test/resources/storedmap", files[i]).toPath(), new File(card, files[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("user.home", new File("target/storedmaps-home").getAbsolutePath());
		// The file API is probed only on MIDP 2.0, the profile the README's run sets (config2.xml).
		final MapController c = AppHarness.start();

		// Setup -> Stored maps: tick both boxes and browse for the folder.
		c.mapCanvas.runInfoMenu(1);
		List settings = (List) AppHarness.waitForScreen(List.class);
		settings.setSelectedIndex(5, true);
		c.commandAction(List.SELECT_COMMAND, settings);
		Form form = (Form) AppHarness.waitForScreen(Form.class);
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] {true, true});
		c.commandAction(Commands.browseCommand, form);
		// The browser lists the roots; choosing the folder that holds cache.conf closes it.
		List roots = (List) AppHarness.waitForScreen(List.class);
		assertEquals("storedmap/", roots.getString(0));
		c.fileBrowser.commandAction(List.SELECT_COMMAND, roots);
		AppHarness.waitForScreen(Form.class);
		assertEquals("storedmap", ((TextField) form.get(1)).getString());
		// The folder the browser listed is closed again.
		final Object fs = ImplFactory.getCGFImplementation("file:///");
		final Field open = fs.getClass().getDeclaredField("openConnection");
		open.setAccessible(true);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() throws Exception {
				return ((java.util.List) open.get(fs)).isEmpty();
			}
		}, 5000);
		c.commandAction(Commands.saveCommand, form);

		// The map builds its cache so at the next start; the config is read while the loader is busy.
		MapApp.tileLoader.submit(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		});
		MapCache cache = new MapCache(c.fileBrowser);
		byte[] png = cache.diskCache.loadTile(new MapTile(4 << 8, 2 << 8, 14, 0).getCacheUrl());
		assertEquals(0x2E7D32, ImageIO.read(new ByteArrayInputStream(png)).getRGB(128, 60) & 0xFFFFFF);

		// A folder without cache.conf gives no stored maps.
		MapApp.cacheDirectory = "storedmap/OSM_3";
		assertNull(new MapCache(c.fileBrowser).diskCache);
	}
}
