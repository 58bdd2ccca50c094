package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Map type editor/creator */
public final class MapTypeEditor extends TreeBrowser implements CommandListener {

	/**
	 * -1 means not set yet. The first use sets it to mapTypeCount, so custom ids follow the
	 * built-in types.
	 */
	private int nextId = -1;

	/** name text field */
	public TextField nameField;

	/** url text field */
	public TextField urlField;

	/** form which displays Urls */
	public Form form;

	/** type selected when edit starts */
	private MenuPreset editing;

	private MenuPreset mapTypes[];

	
	/**
	 * Creates the empty tree map browser.
	 */
	public MapTypeEditor() {
		super(true);
	}

	/**
	 * Builds the editor form once; showEditor fills it in and shows it.
	 */
	public final void buildForm() {
		form = new Form(Localization.getMessage("CMD_ADD_CMAP"));
		nameField = new TextField(Localization.getMessage("NAME") + ':', "", 50, TextField.ANY);
		urlField = new TextField(Localization.getMessage("WEB_ENTERURL"), "http://", 250, TextField.URL);
		form.append(nameField);
		form.append(urlField);
		form.addCommand(Commands.okCommand);
		form.addCommand(Commands.cancelCommand);
		form.setCommandListener(this);
	}

	/**
	 * Shows the editor.
	 *
	 * @param isNew flag to indicate whether new map type is to be created
	 */
	public final void showEditor(final boolean isNew) {
		if (isNew) {
			editing = null;
			nameField.setString("");
			urlField.setString("http://");
		} else {
			editing = MapTypeEditor.getSelectedType();
			// Only entries with typeId at or above mapTypeCount are custom. That offset indexes the
			// custom arrays, e.g. typeId 7 with mapTypeCount 5 uses customUrls[2].
			if (editing.typeId < MapApp.mapTypeCount) {
				BaseScreen.midlet.showAlertTimed(Localization
						.getMessage("CMD_ADD_CMAP"), Localization
						.getMessage("ONLY_CUSTOM"), false, 0);
				return;
			}
			nameField.setString((String)editing.value);
			urlField.setString(MapApp.customUrls[editing.typeId - MapApp.mapTypeCount]);
		}
		BaseScreen.midlet.showScreen(form);
	}

	/** get the selected MapType */
	public static MenuPreset getSelectedType() {
		// determine selected Map Type
		final int index = MapApp.mapTypeTable.list.getSelectedIndex();
		// Row indexes match visibleNodes because rebuildList fills both in the same order. Returns
		// null when no row is selected.
		return (index >= 0) ? (MenuPreset) visibleNodes[index] : null;
	}

	/* (non-Javadoc)
	 * @see unnamed.TreeBrowser#createNode(java.lang.String)
	 */
	protected final TreeNode createNode(final String value) {
		return new MenuPreset(value);
	}

	/** get the available Map Types */
	public final MenuPreset[] getMapTypes() {
		// The cache stays until addTypes or a new custom type resets it to null.
		if ( mapTypes == null ) { 
			final Vector v = new Vector();
			
			TreeNode node = root;
			nodeStack.removeAllElements();
			while (node != null) {
				// firstChild holds the first node of the nested level, as parseTree links it. The
				// stack remembers where to resume with the next sibling, and only nodes without a
				// nested level are collected.
				if (node.firstChild != null) {
					nodeStack.push(node);
					node = node.firstChild;
				} else {
					v.addElement(node);
	
					if (node.next != null) {
						node = node.next;
					} else if (nodeStack.empty()) {
						break;
					} else {
						node = ((TreeNode) nodeStack.pop()).next;
					}
				}
			}

			mapTypes = new MenuPreset[v.size()];
			v.copyInto(mapTypes);
		}
		return mapTypes;
	}

	public final String getNameAt(int index) {
		MenuPreset types[] = getMapTypes();
		return (String)types[index].value;
	}
	

	/**
	 * create new MapType nodes
	 * 
	 * @param names Map Type names
	 * @param flags Map Type supported values
	 */
	public final void addTypes(final String[] names, final boolean[] flags) {
		if (nextId < 0) {
			nextId = MapApp.mapTypeCount;
		}
		TreeNode node = root;
		// New nodes go after the last top-level sibling.
		while (node.next != null) {
			node = node.next;
		}

		final int max = names.length;
		try {
			for (int i = 0; i < max; i++) {
				// Node text is "name|5||id|y" or "...|n". A flags array shorter than names throws
				// here; the error is logged and the nodes added so far stay linked.
				final TreeNode nextNode = new MenuPreset(names[i] + "|5||"
						+ nextId + '|'
						+ (flags[i] ? 'y' : 'n'));
				node.next = nextNode;
				node = nextNode;
				nextId++;
			}
		} catch (final Exception e) {
			Logger.log(e, false, "Error adding new map type");
		}

		// update to get stored values and rebuild tree
		mapTypes = null;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(final Command c, final Displayable s) {
		if (c == Commands.cancelCommand) {
			// discard changes
			BaseScreen.midlet.popScreen();
		}

		else if (c == Commands.okCommand) {
			final String name = this.nameField.getString();
			final String url = this.urlField.getString();
			if (this.editing == null) {
				// add map type data
				String[] newCustomNames = new String[MapApp.customCount + 1];
				// Each array grows by one by copying. All three are replaced before customCount is
				// raised, so they keep the same length.
				System.arraycopy(MapApp.customNames, 0, newCustomNames, 0,
						MapApp.customCount);
				newCustomNames[MapApp.customCount] = name;
				MapApp.customNames = newCustomNames;

				String[] newCustomUrls = new String[MapApp.customCount + 1];
				System.arraycopy(MapApp.customUrls, 0, newCustomUrls, 0,
						MapApp.customCount);
				newCustomUrls[MapApp.customCount] = url;
				MapApp.customUrls = newCustomUrls;

				// activate map
				boolean[] newCustomFlags = new boolean[MapApp.customCount + 1];
				System.arraycopy(MapApp.customFlags, 0, newCustomFlags, 0,
						MapApp.customCount);
				newCustomFlags[MapApp.customCount] = true;
				MapApp.customFlags = newCustomFlags;
				MapApp.customCount++;

				// create map type
				if (this.nextId < 0) {
					this.nextId = MapApp.mapTypeCount;
				}
				TreeNode node = this.root;
				while (node.next != null) {
					node = node.next;
				}

				try {
					// New types are always created as "y", matching the true custom flag above.
					final TreeNode newNode = new MenuPreset(name + "|5||"
							+ this.nextId
							+ "|y");
					node.next = newNode;

					// update to get stored values and rebuild tree
					this.mapTypes = null;

					// Selecting the new node makes rebuildList show it.
					this.selected = newNode;
					this.nextId++;
				} catch (final Exception e) {
					Logger.log(e, false, "Error adding new map type");
				}
			} else {
				// update changed map type data
				MapApp.customNames[this.editing.typeId - MapApp.mapTypeCount] = name;
				MapApp.customUrls[this.editing.typeId - MapApp.mapTypeCount] = url;

				this.editing.value = name;
				this.selected = this.editing;
			}

			// rebuild maptype tree to show changes
			this.rebuildList();

			BaseScreen.midlet.popScreen();
		}
	}
}
