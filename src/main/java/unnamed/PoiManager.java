/*
 * Keeps the list of point-of-interest layers as a tree browser whose leaf entries are cached in a
 * flat array. Static parallel arrays (names, urls, categories, flags) mirror the user-added
 * entries that come after the first baseIndex layers. parseTree loads the initial entries and sets
 * baseIndex; addTypes and the add form append more entries at the end of the top level, and each
 * change clears the cache. commandAction drives the list and the form and writes each confirmed
 * change to both the tree and the static arrays. initIcons must run before either icon getter.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class PoiManager extends TreeBrowser implements CommandListener {
    /**
     * Flat cache of the leaf entries in tree order; null means stale, and getLayers rebuilds it on
     * demand, so every change to the tree sets it back to null.
     */
    private LayerEntry[] layers = null;

    private Form addForm;
    private TextField nameField;
    private TextField urlField;
    private TextField categoryField;

    /**
     * Entry being changed by the form; null while the form is adding a new entry, which is how
     * commandAction tells the two modes apart.
     */
    private LayerEntry editedLayer;

    /**
     * Number of entries produced by parseTree; entries at this index and beyond in the layers
     * array map to slot i - baseIndex of names, urls, categories and flags.
     */
    public static int baseIndex;

    public static boolean[] enabled;
    /**
     * Length in use of the four parallel arrays below; the add path copies exactly this many
     * items, so each array must hold at least poiCount items.
     */
    public static int poiCount;

    public static String[] names;
    public static String[] urls;
    public static String[] categories;
    public static boolean[] flags;

    private static Command showCommand;
    private static Hashtable treeIcons;
    private static Hashtable markerIcons;
    private static final Image blankIcon = Image.createImage(14, 14);

    private static Image defaultIcon;

    public PoiManager() {
        super(true);
    }

    public static final void initIcons() {
        // defaultIcon is the checker image drawn over an empty 14x14 image, used for types that
        // have no marker icon of their own.
        defaultIcon = overlayIcon(blankIcon, MapApp.checkerImage);
        // getTreeIcon looks entries up by Integer.toString(type), so an icon is found only if its
        // key is that decimal string, e.g. "7" for type 7.
        treeIcons = ImageStore.loadAllImages("POI_TREE_ICONS_RMS");
        markerIcons = new Hashtable();

        // Builds one marker icon for each tree icon under the same key, so both tables cover the
        // same types.
        Enumeration k = treeIcons.keys();
        while (k.hasMoreElements()) {
            Object key = k.nextElement();
            // Hashtable.put rejects a null value and overlayIcon returns null when either image is
            // null, so MapApp.checkerImage must be loaded before this runs.
            markerIcons.put(key, overlayIcon((Image) treeIcons.get(key), MapApp.checkerImage));
        }

    }

    /**
     * Returns null if either image is missing; otherwise a 14x14 image with overlay drawn after
     * base, so opaque overlay pixels hide the base.
     */
    private static Image overlayIcon(Image base, Image overlay) {
        if (base != null && overlay != null) {
            Image result = Image.createImage(14, 14);
            Graphics g = result.getGraphics();
            // Both images are placed at the top-left corner of the 14x14 result.
            g.drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
            // An immutable copy: List.set refuses mutable images on the emulator (as MIDP 1 does).
            return TextUtils.cropImage(result, 14, 0, 0, 14);
        } else {
            return null;
        }
    }

    /**
     * Returns each layer's id, in the order produced by getLayers.
     */
    public final int[] getLayerIds() {
        // Fills the cache first so the loop below never reads a null array.
        if (this.layers == null) {
            this.getLayers();
        }

        int[] layerIds = new int[this.layers.length];

        for (int i = 0; i < layerIds.length; ++i) {
            layerIds[i] = this.layers[i].id;
        }

        return layerIds;
    }

    public final void refresh() {
        this.updateView(null);
        this.rebuildList();
    }

    public static Image getTreeIcon(int type) {
        String key = Integer.toString(type);
        // An unknown type gets the blank 14x14 image instead of null.
        return (Image) (treeIcons.containsKey(key) ? treeIcons.get(key) : blankIcon);
    }

    public static Image getMarkerIcon(int type) {
        String key = Integer.toString(type);
        // An unknown type gets defaultIcon, the checker on a blank tile.
        return (Image) (markerIcons.containsKey(key) ? markerIcons.get(key) : defaultIcon);
    }

    private void setAllVisible(boolean visible) {
        // Applies to every leaf entry, built-in ones included; rebuildList then redraws the list
        // with the new marks.
        LayerEntry[] allLayers = this.getLayers();

        for (int i = 0; i < allLayers.length; ++i) {
            allLayers[i].setSelected(visible);
        }

        this.rebuildList();
    }

    /**
     * With clear true the form opens empty for a new entry; with clear false it loads the selected
     * entry, and shows nothing if no row is selected or the entry is built-in.
     */
    private void showEditForm(boolean clear) {
        // The form and its fields are built once and reused; commandAction drops the form when the
        // list is closed, so the next call builds it again.
        if (this.addForm == null) {
            this.addForm = new Form(Localization.getMessage("POI_ADDPOI"));
            this.nameField = new TextField(Localization.getMessage("POI_NAME"), "", 50, TextField.ANY);
            this.urlField = new TextField(Localization.getMessage("POI_URL"), "", 250, TextField.URL);
            this.categoryField = new TextField("Poi catecory", "", 50, TextField.ANY);

            this.addForm.append(this.nameField);
            this.addForm.append(this.urlField);
            this.addForm.append(this.categoryField);
            this.addForm.addCommand(Commands.okCommand);
            this.addForm.addCommand(Commands.cancelCommand);
            this.addForm.setCommandListener(this);
        }

        if (clear) {
            this.editedLayer = null;
            this.nameField.setString("");
            this.categoryField.setString("");
            // The URL field starts with the scheme prefix so the user types only the rest.
            this.urlField.setString("http://");
        } else {
            int index;
            // The selected row indexes visibleNodes, the rows currently shown; -1 means no
            // selection and leaves editedLayer null.
            this.editedLayer = (index = this.list.getSelectedIndex()) < 0 ? null : (LayerEntry) this.visibleNodes[index];
            if (this.editedLayer == null) {
                return;
            }
            // Built-in entries cannot be edited
            if (this.editedLayer.id < 500) {
                BaseScreen.midlet
                        .showAlert(Localization.getMessage("POI_POIS"), Localization.getMessage("POI_CANT_CHANGE"), false);
                return;
            }

            // For an entry, value holds the name.
            this.nameField.setString((String) this.editedLayer.value);
            this.urlField.setString(this.editedLayer.serviceUrl);
            this.categoryField.setString(this.editedLayer.category);
        }

        BaseScreen.midlet.showScreen(this.addForm);
    }

    protected final TreeNode createNode(String edata) {
        return new LayerEntry(edata);
    }

    /**
     * Walks the tree only when the cache is stale; later calls return the same array until
     * something resets layers to null.
     */
    public final LayerEntry[] getLayers() {
        if (this.layers == null) {
            Vector v = new Vector();
            // nodeStack is inherited state, so it is emptied before this walk uses it.
            this.nodeStack.removeAllElements();
            TreeNode next = this.root;

            // Depth-first walk collecting the leaf entries
            while (next != null) {
                // A node with children is pushed instead of collected, so only childless nodes end
                // up in the array.
                if (next.firstChild != null) {
                    this.nodeStack.push(next);
                    next = next.firstChild;
                    continue;
                }
                v.addElement(next);
                if (next.next != null) {
                    next = next.next;
                    continue;
                }
                if (this.nodeStack.empty()) {
                    break;
                }
                // After a last sibling, climb back to the parent and continue with the parent's
                // next sibling. Example: root A with children B and C, then sibling D, gives B, C,
                // D.
                next = ((LayerEntry) this.nodeStack.pop()).next;
            }

            this.layers = new LayerEntry[v.size()];
            v.copyInto(this.layers);
        }

        return this.layers;
    }

    public final void parseTree(String input, char recordSeparator) {
        // Clears the cache before parsing so getLayers below walks the new tree instead of
        // returning the old array.
        layers = null;
        super.parseTree(input, recordSeparator);
        this.getLayers();
        // Entries added later land after these, so this count is where user entries begin.
        baseIndex = this.layers.length;
    }

    /**
     * The four arrays are read by the same index, so each must be at least as long as typeNames.
     */
    public final void addTypes(String[] typeNames, String[] typeUrls, String[] typeCategories,
            boolean[] typeSelected) {
        int n = 0;
        TreeNode currentNode = this.root;

        if (typeNames.length > 0) {

            // With an empty tree the first type becomes the root and the selection, and n then
            // counts it as done.
            if (currentNode == null) {
                try {

                    LayerEntry newLayer = new LayerEntry(new StringBuffer().append(typeNames[n]).append("|300|")
                            .append(500).append("|").append(typeCategories[n]).append("|")
                            .append(typeSelected[n] ? "y|" : "n|").append(typeUrls[n]).toString());
                    this.root = newLayer;
                    this.selected = newLayer;
                    currentNode = newLayer;
                    ++n;
                } catch (Exception e) {
                    Logger.log(e, false, "Error adding new service layer (POI) type, 0");
                }

            }
            // The remaining types are linked after the last node.
            if (currentNode != null) {
                // Only next links are followed, so new entries join the top level after its last
                // node, never inside a branch.
                while (currentNode.next != null) {
                    currentNode = currentNode.next;
                }

                int numTypes = typeNames.length;

                try {
                    while (n < numTypes) {
                        TreeNode newNode = new LayerEntry(new StringBuffer().append(typeNames[n]).append("|300|")
                                .append(500).append("|").append(typeCategories[n]).append("|")
                                .append(typeSelected[n] ? "y|" : "n|").append(typeUrls[n]).toString());
                        currentNode.next = newNode;
                        currentNode = newNode;
                        ++n;
                    }
                } catch (Exception e) {
                    Logger.log(e, false, "Error adding new service layer (POI) type");
                }

            }

            // Reached only when typeNames is non-empty; an empty array leaves the cache as it was.
            this.layers = null;
        }
    }

    /**
     * Creates a fresh list and show command on each call, since closing the list drops both.
     */
    public final void createMenu() {
        // An implicit list, so a plain select also arrives as List.SELECT_COMMAND.
        this.list = new List(Localization.getMessage("POI_POIS"), List.IMPLICIT);
        showCommand = new Command(Localization.getMessage("POI_SHOW"), Command.OK, 2);
        // On MIDP 2 the select command becomes the list's select action; on MIDP 1 it can only be
        // added as an ordinary command.
        if (MapApp.canMidp2) {
            this.list.setSelectCommand(Commands.selectCommand);
        } else {
            this.list.addCommand(Commands.selectCommand);
        }

        this.list.addCommand(Commands.addPoiCommand);
        this.list.addCommand(Commands.editCommand);
        this.list.addCommand(showCommand);
        this.list.addCommand(Commands.cancelCommand);
        this.list.addCommand(Commands.selectAllCommand);
        this.list.addCommand(Commands.deselectAllCommand);
        this.list.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back and cancel skip to the end, where the screen is popped; other commands return from
        // inside this block, and only OK on the form pops a screen.
        if (command != Commands.backCommand && command != Commands.cancelCommand) {
            if (displayable == this.addForm) {
                if (command == Commands.okCommand) {
                    String poiName = this.nameField.getString();
                    String poiUrl = this.urlField.getString();
                    String poiCategory = this.categoryField.getString();

                    // A non-null editedLayer means the form was opened by edit, not by add.
                    if (this.editedLayer != null) {

                        this.editedLayer.value = poiName;
                        this.editedLayer.serviceUrl = poiUrl;
                        this.editedLayer.category = poiCategory;
                        this.selected = this.editedLayer;
                        if (this.layers == null) {
                            this.getLayers();
                        }

                        // Only entries from baseIndex on have slots in the static arrays. Example:
                        // with baseIndex 12, editing layers[14] writes slot 2; a match below
                        // baseIndex updates the node alone.
                        for (int i = baseIndex; i < this.layers.length; ++i) {
                            if (this.editedLayer == this.layers[i]) {
                                names[i - baseIndex] = poiName;
                                urls[i - baseIndex] = poiUrl;
                                categories[i - baseIndex] = poiCategory;
                                break;
                            }
                        }

                    } else {

                        // Each parallel array is replaced by a copy one longer that keeps the
                        // first poiCount items and puts the new value last; flags starts false for
                        // the new entry.
                        String[] grownStrings = new String[poiCount + 1];
                        System.arraycopy(names, 0, grownStrings, 0, poiCount);
                        grownStrings[poiCount] = poiName;
                        names = grownStrings;

                        grownStrings = new String[poiCount + 1];
                        System.arraycopy(urls, 0, grownStrings, 0, poiCount);
                        grownStrings[poiCount] = poiUrl;
                        urls = grownStrings;

                        grownStrings = new String[poiCount + 1];
                        System.arraycopy(categories, 0, grownStrings, 0, poiCount);
                        grownStrings[poiCount] = poiCategory;
                        categories = grownStrings;

                        boolean[] grownFlags = new boolean[poiCount + 1];
                        System.arraycopy(flags, 0, grownFlags, 0, poiCount);
                        grownFlags[poiCount] = false;
                        flags = grownFlags;

                        // poiCount rises only after all four arrays have grown, so it matches
                        // their new length.
                        ++poiCount;
                        TreeNode lastNode = this.root;
                        // An empty tree makes the new entry the root; otherwise it is linked after
                        // the last top-level node. Either way it becomes this.selected with
                        // setSelected(false) applied.
                        if (lastNode == null) {
                            try {
                                LayerEntry customPoi = new LayerEntry(new StringBuffer().append(poiName).append("|300|")
                                        .append(500).append("|").append(poiCategory).append("|n|").append(poiUrl).toString());
                                this.root = customPoi;
                                this.selected = customPoi;
                                this.selected.setSelected(false);
                            } catch (Exception e) {

                                Logger.log(e, false, "Error adding new map type");
                            }
                        } else {
                            while (lastNode.next != null) {
                                lastNode = lastNode.next;
                            }

                            try {
                                LayerEntry customPoi = new LayerEntry(new StringBuffer().append(poiName).append("|300|")
                                        .append(500).append("|").append(poiCategory).append("|n|").append(poiUrl).toString());
                                lastNode.next = customPoi;
                                this.layers = null;
                                this.selected = customPoi;
                                this.selected.setSelected(false);
                            } catch (Exception e) {

                                Logger.log(e, false, "Error adding new map type");
                            }
                        }
                    }

                    ((PoiLayer2) BaseScreen.midlet.screens[MapController.poiIndex]).saveCustomPoiData();
                    this.layers = null;
                    this.rebuildList();
                    BaseScreen.midlet.popScreen();
                    return;
                }
            } else if (displayable == this.list) {
                // List.SELECT_COMMAND covers the implicit list's plain select, so both paths
                // toggle the highlighted entry.
                if (command == Commands.selectCommand || command == List.SELECT_COMMAND) {
                    this.toggleNode();
                    return;
                }

                if (command == showCommand) {
                    ((PoiLayer2) BaseScreen.midlet.screens[MapController.poiIndex]).saveSelections();
                    return;
                }

                if (command == Commands.selectAllCommand) {
                    this.setAllVisible(true);
                    return;
                }

                if (command == Commands.deselectAllCommand) {
                    this.setAllVisible(false);
                    return;
                }

                if (command == Commands.editCommand) {
                    this.showEditForm(false);
                    return;
                }

                if (command == Commands.addPoiCommand) {
                    // The form opens cleared, so OK on it appends a new entry.
                    this.showEditForm(true);
                }
            }

            return;
        }

        // Closing the list drops it, the show command and the form, so createMenu and showEditForm
        // build fresh ones next time; closing the form keeps the list.
        if (displayable == this.list) {
            list = null;
            showCommand = null;
            this.addForm = null;
        }

        BaseScreen.midlet.popScreen();
    }

    /**
     * Reads the cache without building it, so before any getLayers call it returns an empty array.
     */
    public final String[] getDistinctTypes() {
        if (this.layers == null) {
            return new String[0];
        } else {
            Vector res = new Vector();

            for (int i = 0; i < this.layers.length; ++i) {
                String layerType = Integer.toString(this.layers[i].type);
                // Keeps first occurrences in order. Example: types 3, 7, 3 give {"3", "7"}.
                if (!res.contains(layerType)) {
                    res.addElement(layerType);
                }
            }

            String[] types = new String[res.size()];
            res.copyInto(types);
            return types;
        }
    }
}
