package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MapTypesTest {

	@Test
	public void disabledTypeLeavesTheCycleAndCustomTypeLoadsFromItsTemplate() throws Exception {
		MapController c = AppHarness.start();
		c.mapCanvas.runInfoMenu(1);
		List settings = (List) AppHarness.waitForScreen(List.class);
		settings.setSelectedIndex(3, true);
		c.commandAction(List.SELECT_COMMAND, settings);

		// Row 1, "Street map 2", is on by default: switch it off, then add a custom type.
		MapTypeEditor editor = MapApp.mapTypeTable;
		editor.list.setSelectedIndex(1, true);
		c.commandAction(List.SELECT_COMMAND, editor.list);
		c.commandAction(Commands.addMapTypeCommand, editor.list);
		editor.nameField.setString("Custom");
		editor.urlField.setString("http://custom.example/tile.png");
		editor.commandAction(Commands.okCommand, editor.form);
		// Save shows the highlighted type, the new one.
		c.commandAction(Commands.saveCommand, editor.list);
		TileCoord p = c.mapCanvas.mapPosition;
		assertEquals(MapApp.mapTypeCount, p.mapType);
		AppHarness.waitForRequest("http://custom.example/tile.png?x=" + (p.tileX >> 8) + "&y=" + (p.tileY >> 8) + "&zoom=" + p.zoom, 20000);

		// '0' goes on to type 0, then past the switched-off type 1 to type 5.
		c.mapCanvas.keyPressed(Canvas.KEY_NUM0);
		c.mapCanvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(5, c.mapCanvas.mapPosition.mapType);

		// Exit saves both in the settings record of the map types.
		MapApp.resetRecordStore("");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("Nutikaart Beta", false).getRecord(6)));
		in.skipBytes(4);
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		in.skipBytes(MapApp.mapTypeCount - 2);
		assertEquals(1, in.readInt());
		assertEquals("Custom", in.readUTF());
		assertEquals("http://custom.example/tile.png", in.readUTF());
	}
}
