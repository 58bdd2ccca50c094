/*
 * Keeps the favorite map places, with entry 0 reserved for the startup position, and provides the
 * screens to browse, add, edit and delete them. The favorites array is always exactly count long
 * and is rebuilt on each add or remove. addFavorite inserts in name order, and the favorites
 * detail list is updated in step while it is on display. load and save move the array through a
 * binary stream, remapping map type numbers between the stored and current type tables. One form
 * serves new and edited favorites: its title tells commandAction which mode is active, and the OK
 * and delete paths hand off to the midlet's dialog result handling with ids 1 and 2 after
 * editIndex, editingName and returnScreen are set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FavoritePlaces extends BaseScreen implements ScaleDistances, CommandListener, ItemStateListener {

    /**
     * The form is reused for every new or edited favorite; fillCoordinates refills it and pushes
     * it over the calling screen each time.
     */
    public final Form form = new Form("");
    public TextField nameField;
    public TextField latitudeField;
    public TextField longitudeField;
    private StringItem infoItem;

    /**
     * Number of favorites; load, initStartup, addFavorite and removeFavorite each size favorites
     * so its length equals this value.
     */
    private int count;
    public CoordMapPoint[] favorites;
    /**
     * Name of the site passed to showEditForm, or null when the form is for a new favorite or for
     * the detail list's selected entry.
     */
    public String editingName;
    /**
     * Index of the favorite being edited or deleted; in edit mode commandAction leaves it out of
     * the duplicate-name search.
     */
    public int editIndex;

    /**
     * Screen confirmDelete was called from, recorded before the delete dialog is raised.
     */
    public Displayable returnScreen;

    public FavoritePlaces() {
        super();
        // Runs first so favorites holds a startup entry before any load, and again if load fails.
        initStartup();

        nameField = new TextField(Localization.getMessage("NAME") + ':', "", 100, TextField.ANY);
        latitudeField = new TextField(Localization.getMessage("LATITUDE") + ':', "", 25, TextField.ANY);
        longitudeField = new TextField(Localization.getMessage("LONGITUDE") + ':', "", 25, TextField.ANY);
        infoItem = new StringItem(Localization.getMessage("NAC") + ':', "");
        // setInitialInputMode is a MIDP 2 method, so digit input is only requested when MapApp
        // reports MIDP 2 support.
        if (MapApp.canMidp2) {
            latitudeField.setInitialInputMode("IS_LATIN_DIGITS");
            longitudeField.setInitialInputMode("IS_LATIN_DIGITS");
        }

        form.append(nameField);
        form.append(latitudeField);
        form.append(longitudeField);
        form.append(infoItem);

        form.addCommand(okCommand);
        form.addCommand(cancelCommand);

        form.setCommandListener(this);
        // Item edits come back to itemStateChanged, which keeps the info text current while
        // coordinates are typed.
        form.setItemStateListener(this);
    }

    public final MapPoint[] getPlaces() {
        return favorites;
    }

    /**
     * Reads the layout written by save. Any exception, including a truncated stream, drops what
     * was read and falls back to initStartup, leaving one startup entry.
     */
    public final void load(DataInputStream dis, int version) {
        try {
            // Streams older than version 30 hold tile x, y and zoom, converted to a GeoPoint
            // below; newer ones hold lon and lat directly.
            boolean upgradeTileCoords = (version < 30);
            count = dis.readInt();
            favorites = new CoordMapPoint[count];

            // Count of built-in map types when the stream was written; streams before version 52
            // don't record it, so 0xe is assumed.
            int prevTypeCount = 0xe;
            if (version >= 52) {
                prevTypeCount = dis.readInt();
            }

            for (int i = 0; i < count; i++) {
                String name = dis.readUTF();
                int x = dis.readInt();
                int y = dis.readInt();
                int zoom = dis.readInt();

                // This code attempts to translate the map type based on the
                // current set of active map plugins.
                int type = dis.readInt();
                // Example: with prevTypeCount 14 and a current mapTypeCount of 16, a stored type 3
                // is looked up in mapTypeIndex, while a custom type 15 gets offset 2 and becomes
                // 17. Streams before version 51, or types beyond the current built-in plus custom
                // count, fall back to type 0.
                if ((version >= 51) 
                        && (type < (MapApp.mapTypeCount + MapApp.customCount))) {
                    if (type < prevTypeCount) {
                        type = MapApp.mapTypeIndex[type];
                    } else {
                        // custom map type - just add offset to internal index
                        int offset = MapApp.mapTypeCount - prevTypeCount;
                        type += offset;
                    }
                } else {
                    type = 0;
                }
                GeoPoint location;
                TileCoord tile = null;
                if (upgradeTileCoords) {
                    tile = new TileCoord(x, y, zoom, type);
                    location = GeoPoint.tileToPoint(tile);
                } else {
                    location = new GeoPoint(x, y);
                }
                // Entry 0 always gets the localized STARTUP name, whatever name was stored.
                if (i == 0) {
                    name = Localization.getMessage("STARTUP");
                }
                favorites[i] = new CoordMapPoint(name, location, zoom, type);
            }
        } catch (Exception e) {
            initStartup();
        }
    }

    /**
     * The layout must stay in step with load(): count, mapTypeCount, then name, lon, lat, zoom and
     * a type value for each entry.
     */
    public final void save(DataOutputStream dos) {
        try {
            dos.writeInt(count);
            // Relabelled before writing so the stored startup name follows the current language.
            favorites[0].setLabel(Localization.getMessage("STARTUP"));

            // Read back by load as prevTypeCount to tell built-in from custom types.
            dos.writeInt(MapApp.mapTypeCount);
            for (int i = 0; i < count; i++) {
                dos.writeUTF(favorites[i].name);
                dos.writeInt(favorites[i].location.lon);
                dos.writeInt(favorites[i].location.lat);
                dos.writeInt(favorites[i].zoom);
                // Built-in types are written as their mapTypeIds value, which load turns back into
                // an index through mapTypeIndex; custom types are written as the internal index.
                if (favorites[i].mapType < MapApp.mapTypeCount) {
                    dos.writeInt(MapApp.mapTypeIds[favorites[i].mapType]);
                } else {
                    // custom map plugin
                    dos.writeInt(favorites[i].mapType);
                }
            }
        } catch (Throwable t) {
            // Unlike load, save does not swallow failures; the caught throwable itself reaches the
            // caller.
            throw sneakyThrow(t);
        }
    }

    // Passes checked exceptions on to the caller without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so t is thrown as is; the return type only lets
        // callers write throw sneakyThrow(t).
        throw (T) t;
    }

    /**
     * For index > 0 the startup entry takes that favorite's name and location, otherwise the map's
     * cached position; both cases take the map's current zoom and map type.
     */
    public final void setStartup(final int index) {
        if (index > 0) {
            favorites[0] = new CoordMapPoint(favorites[index].name,
                    favorites[index].location, BaseScreen.midlet.mapCanvas.mapPosition.zoom, BaseScreen.midlet.mapCanvas.mapPosition.mapType);
        } else {
            favorites[0] = new CoordMapPoint(Localization.getMessage("STARTUP"),
                    BaseScreen.midlet.mapCanvas.getCachedMap(), BaseScreen.midlet.mapCanvas.mapPosition.zoom, BaseScreen.midlet.mapCanvas.mapPosition.mapType);
        }
    }

    /**
     * Builds an array one longer, keeps entry 0 and inserts site after the last entry whose name
     * compares less than or equal to its own, so equal names land after existing ones. Example:
     * with [startup, Alpha, Delta], adding Bravo copies Alpha, stops at Delta, stores Bravo at 2
     * and shifts Delta to 3.
     */
    public final void addFavorite(final CoordMapPoint site) {
        CoordMapPoint[] oldFavorites = favorites;
        favorites = new CoordMapPoint[count + 1];
        favorites[0] = oldFavorites[0];

        int i = 1;
        while ((i < count) && (oldFavorites[i].name.compareTo(site.name) <= 0)) {
            favorites[i] = oldFavorites[i];
            i++;
        }

        favorites[i] = site;
        // Only touched while the list shows favorites, so its rows keep the same indices as the
        // array.
        if ((detailList != null) && detailList.getTitle().equals(Localization.getMessage("FAVORITES"))) {
            detailList.insert(i, site.name, site.icon);
        }

        for (; i < count; i++) {
            favorites[i + 1] = oldFavorites[i];
        }

        count++;
    }

    /**
     * Entry 0 is always copied, so oldIndex must be at least 1; confirmDelete only proceeds for
     * such indices. Example: removing 2 from [startup, A, B, C] copies A, then shifts C down,
     * giving [startup, A, C].
     */
    public final void removeFavorite(final int oldIndex) {
        CoordMapPoint[] oldFavorites = favorites;
        favorites = new CoordMapPoint[count - 1];
        favorites[0] = oldFavorites[0];

        int i = 1;
        while (i < oldIndex) {
            favorites[i] = oldFavorites[i];
            i++;
        }

        while (i < count - 1) {
            favorites[i] = oldFavorites[i + 1];
            i++;
        }

        if (detailList != null && detailList.getTitle().equals(Localization.getMessage("FAVORITES"))) {
            detailList.delete(oldIndex);
        }
        count--;
    }

    /**
     * Linear, case-sensitive search over all entries including the startup one; ignore skips one
     * index, -1 skips none, and -1 is returned when nothing matches.
     */
    public final int indexOfName(final String name, final int ignore) {
        for (int i = 0; i < count; i++) {
            if (i == ignore) {
                continue;
            }
            if (favorites[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public final String getServiceUrl() {
        return Localization.getMessage("FAVORITES");
    }

    /**
     * Screens offered by the add menu, indexed like mainList rows. Static, so it is shared by all
     * instances and rebuilt by each showAddMenu.
     */
    private static BaseScreen[] targets;

    public final void refresh() {
        setExtraCommands(selectCommand, new Command[]{detailsCommand, newCommand,
                    editCommand, deleteCommand, startupCommand, saveGpsCommand, addFavoriteCommand,
                    removeCommand, sendSmsCommand,backCommand});
        // The list title set here is what addFavorite and removeFavorite compare against before
        // changing visible rows.
        showPlaces(Localization.getMessage("FAVORITES"), null, favorites);
        detailList.setCommandListener(this);
        midlet.showScreen(detailList);
    }

    public final void showAddMenu() {
        mainList.setTitle(Localization.getMessage("ADD_WHAT"));
        TextUtils.clearList(mainList);
        targets = new BaseScreen[1];

        targets[0] = this;
        mainList.append(Localization.getMessage("ADD_FAVORITE"), MapPoint.getMarkerImage(2));

        mainList.setCommandListener(this);
        midlet.showScreen(mainList);
    }

    /**
     * The NEW_FAV title set here is what marks the form as adding rather than editing when OK is
     * pressed.
     */
    private void showNewForm() {
        form.setTitle(Localization.getMessage("NEW_FAV"));
        nameField.setString("");
        editingName = null;

        GeoPoint location = midlet.mapCanvas.getCachedMap();
        fillCoordinates(location, detailList);
    }

    /**
     * With a null site the detail list's selection is edited and editIndex updated; with a given
     * site only editingName is set and editIndex keeps its earlier value.
     */
    public final void showEditForm(CoordMapPoint site, Displayable parent) {
        if (site == null) {
            editIndex = detailList.getSelectedIndex();
            site = favorites[editIndex];
            editingName = null;
        } else {
            editingName = site.name;
        }
        form.setTitle(Localization.getMessage("EDIT_FAV"));
        nameField.setString(site.name);
        fillCoordinates(site.location, parent);
    }

    /**
     * A given site is found by name; index 0 and unmatched names (-1) do nothing. When
     * confirmation is turned off, the result handler for id 2 is called directly, as if the user
     * had confirmed.
     */
    public final void confirmDelete(CoordMapPoint site, Displayable parent) {
        returnScreen = parent;
        if (site == null) {
            editIndex = detailList.getSelectedIndex();
            site = favorites[editIndex];
        } else {
            editIndex = indexOfName(site.name, -1);
        }
        if (editIndex > 0) {
            if (MapApp.confirmFavoriteDelete) {
                midlet.showConfirm(2, Localization.getMessage("CONFIRM_DEL"),
                        Localization.formatMessage("CONF_SURE",
                        new String[]{site.name}));
            } else {
                midlet.showScreen(null);
                midlet.handleDialogResult(2);
            }
        }
    }

    private void fillCoordinates(final GeoPoint location, final Displayable parent) {
        String coordType = "";
        // coordinateFormat 0 and 1 pick their own format label. Any other value uses the decimal-degree
        // label.
        if (MapApp.coordinateFormat == 0) {
            coordType = Localization.getMessage("COORD_DDMMSS");
        } else if (MapApp.coordinateFormat == 1) {
            coordType = Localization.getMessage("COORD_DDMM");
        } else {
            coordType = Localization.getMessage("COORD_D");
        }

        coordType = " (" + coordType + ')';
        latitudeField.setLabel(Localization.getMessage("LATITUDE") + coordType);
        longitudeField.setLabel(Localization.getMessage("LONGITUDE") + coordType);

        longitudeField.setString(TextUtils.formatDms(location.lon));
        latitudeField.setString(TextUtils.formatDms(location.lat));
        // Shows the point encoded by NacCodec at the configured nacLevel.
        infoItem.setText(NacCodec.formatPoint(location, MapApp.nacLevel));

        midlet.pushScreen(parent, form);
    }

    /**
     * An edit to either coordinate re-parses both fields; if parseDms throws
     * NumberFormatException, for example on a half-typed value, the info item shows NA.
     */
    public final void itemStateChanged(final Item item) {
        if (item == longitudeField || item == latitudeField) {
            try {
                int lon = TextUtils.parseDms(longitudeField.getString());
                int lat = TextUtils.parseDms(latitudeField.getString());
                GeoPoint location = new GeoPoint(lon, lat);
                infoItem.setText(NacCodec.formatPoint(location, MapApp.nacLevel));
            } catch (NumberFormatException e) {
                infoItem.setText(Localization.getMessage("NA"));
            }
        }
    }

    public final void commandAction(final Command command, final Displayable screen) {
        // Back and cancel are checked before the screen, so they pop whichever of the three
        // screens is current.
        if (command == backCommand) {
            midlet.popScreen();
            return;
        } else if (command == cancelCommand) {
            midlet.popScreen();
            return;
        } else if (screen == detailList) {
            // List.SELECT_COMMAND arrives from the list's implicit select action and is handled
            // like selectCommand.
            if (command == selectCommand || command == List.SELECT_COMMAND) {
                int index = detailList.getSelectedIndex();
                favorites[index].select();
            } else if (command == newCommand) {
                showNewForm();
            } else if (command == editCommand) {
                showEditForm(null, detailList);
            } else if (command == deleteCommand) {
                confirmDelete(null, detailList);
            } else if (command == startupCommand) {
                int index = detailList.getSelectedIndex();
                // Index 0 is already the startup entry, so only later entries are accepted.
                if (index > 0) {
                    setStartup(index);
                    midlet.showAlert(Localization.getMessage("SET_START"),
                            favorites[index].name + ' ' + Localization.getMessage("STARTUP_SET"), false);
                    midlet.postAction(1);
                }
            } else if (command == saveGpsCommand) {
                form.setTitle(Localization.getMessage("NEW_FAV"));
                nameField.setString("");
                editingName = null;

                // Prefers the last GPS fix and falls back to the map's current position when there
                // is none.
                GeoPoint location = midlet.getCurrentLocation();
                // use the last-known GPS location and create a new edit
                // form
                if (location == null) {
                    location = midlet.mapCanvas.getCachedMap();
                }

                fillCoordinates(location, detailList);
            } else {
                // Here addFavoriteCommand sets the selected favorite as route start and
                // removeCommand as route destination; neither changes the favorites list.
                int index = detailList.getSelectedIndex();
                if (command == detailsCommand) {
                    favorites[index].showInfo();
                } else if (command == addFavoriteCommand) {
                    favorites[index].setAsRouteStart();
                } else if (command == removeCommand) {
                    favorites[index].setAsRouteDestination();
                } else if (command == sendSmsCommand) {
                    favorites[index].showSmsForm();
                }
            }
        } else if (screen == form) {
            if (command == okCommand) {
                // True after showNewForm or the saveGpsCommand branch set the NEW_FAV title, false
                // after showEditForm.
                boolean addNew = form.getTitle().equals(Localization.getMessage("NEW_FAV"));
                String name = nameField.getString().trim();

                if (name.length() == 0) {
                    midlet.showError(Localization.getMessage("ENTER_FAV_NAME"));
                } else {
                    // In edit mode the entry being edited is skipped, so keeping its own name does
                    // not count as a duplicate: editing index 3 without renaming finds -1 and goes
                    // straight to result 1.
                    int oldIndex = addNew ? -1 : editIndex;
                    int foundIndex = indexOfName(name, oldIndex);

                    // The overwrite confirmation appears only for a duplicate name while
                    // confirmFavoriteOverwrite is set. Otherwise the alert is shown directly.
                    if (foundIndex < 0 || !MapApp.confirmFavoriteOverwrite) {
                        midlet.showScreen(null);
                        midlet.handleDialogResult(1);
                    } else {
                        midlet.showConfirm(1, Localization.getMessage("CONFIRM_OVER"),
                                Localization.formatMessage("FAV_NAME_EXITS", new String[]{name}));
                    }
                }
            }
        } else if (screen == mainList && command == selectCommand) {
            // Rows of mainList match targets as built by showAddMenu, which adds only row 0.
            int selIndex = mainList.getSelectedIndex();
            targets[selIndex].onShow();
        }
    }

    /**
     * Sets one startup entry at built-in coordinates, then lets the application property Position
     * override it. The property is read as latitude, longitude, zoom and an optional map type,
     * split on commas; the stored zoom is 17 minus the given one, so 3 becomes 14.
     */
    private void initStartup() {
        favorites = new CoordMapPoint[1];
        favorites[0] = new CoordMapPoint(Localization.getMessage("STARTUP"),
                new GeoPoint(8613281, 50176898), 0xe, 0);
        count = favorites.length;

        try {
            String startupStr = midlet.midlet.getAppProperty("Position");
            if (startupStr != null && startupStr.length() > 0) {
                String[] parts = TextUtils.split(startupStr, ',');

                int lat = TextUtils.parseDms(parts[0].trim());
                int lon = TextUtils.parseDms(parts[1].trim());
                int zoom = Integer.parseInt(parts[2].trim());
                int mapType = 0;
                if (parts.length > 3) {
                    mapType = Integer.parseInt(parts[3].trim());
                }
                // Replaced only after every part parses, so a missing part or bad number is logged
                // and the built-in entry stays.
                favorites[0] = new CoordMapPoint(Localization.getMessage("STARTUP"),
                        new GeoPoint(lon, lat), 17 - zoom, mapType);
            }
        } catch (Exception e) {
            Logger.log(e, false, "Error setting startup position from JAD");
        }
    }

    /**
     * The list is shown first and the new-favorite form pushed over it, so the list is the form's
     * parent.
     */
    public final void onShow() {
        refresh();
        showNewForm();
    }
}
