/*
 * Runs a friend-locating service screen: a three-entry menu, a friend list loaded from a server,
 * and a map display of positions returned as KML. The mode field drives the flow: commandAction
 * sets it, sendRequest and loadFriendList build requestUrl from it and queue this object on
 * MapApp.netThread, and handleResponse branches on it when the reply arrives. Friend-list replies
 * are parsed into parallel arrays indexed like the displayed list, while KML replies go to the
 * worker thread, which calls onParsed with the points. Points named in pendingNames are held back
 * and announced instead of shown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EmptyStackException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class FriendListScreen extends BaseScreen
        implements ByteSink, ScaleDistances, KmlCallback, CommandListener {

    private InputStreamReader kmlReader;
    private String requestUrl;
    private List friendList;
    private Form noFriendsForm;
    private Form helpForm;
    /**
     * Indexed by status minus one, so status values 1 to 4 map to slots 0 to 3; selectedIcons
     * holds the same icons with MapApp.checkerImage drawn over them.
     */
    private Image[] statusIcons = new Image[4];
    private Image[] selectedIcons = new Image[4];
    /**
     * friendNames, friendIcons, friendStatuses and friendSelected are parallel arrays that
     * parseFriendList rebuilds, with one slot per non-blank line of the last friend-list reply, in
     * the order of friendList.
     */
    private Image[] friendIcons;
    private int[] friendStatuses;
    private boolean[] friendSelected;
    private static Command positionCommand;
    private static Command selectCommand;
    /**
     * Names of selected status-4 friends from the last mode 2 request; onParsed leaves out points
     * with these names.
     */
    private final Vector pendingNames = new Vector();
    private String[] friendNames;
    /**
     * Trimmed text of the last friend-list reply; it is reset to empty when the no-friends form is
     * shown.
     */
    public static String lastResponse = "";
    /**
     * -1 is idle, 0 is the kmlp.php point request, 1 is the friend-list request and 2 is the
     * request for the selected friends' points; handleResponse and sendRequest act only on the
     * modes they test.
     */
    private int mode = -1;

    public FriendListScreen() {
        initPlaces(Localization.getMessage("MPS_MPS"));
    }

    public final String getServiceUrl() {
        return Localization.getMessage("MPS_MPS");
    }

    public final Image getIcon() {
        return MapPoint.getMarkerImage(32);
    }

    public final void refresh() {
        mainList.setTitle(Localization.getMessage("MPS_MPS"));
        TextUtils.clearList(mainList);
        mainList.append(Localization.getMessage("MPS_MYLOC"), null);
        mainList.append(Localization.getMessage("MPS_FAMLOC"), null);
        mainList.append(Localization.getMessage("HELP"), null);
        mainList.setSelectedIndex(0, true);
        // The list is shared: the KML menu swaps its Back for Refresh, so Back is put back here.
        mainList.removeCommand(refreshCommand);
        mainList.addCommand(backCommand);
        mainList.setCommandListener(this);

        setExtraCommands(Commands.selectCommand, new Command[]{detailsCommand, backCommand});

        // When the screen is not active, places starts from currentPlaces before showPlaces builds
        // the detail list.
        if (!active) {
            places = currentPlaces;
        }

        showPlaces(Localization.getMessage("KML_PLACES"), title, currentPlaces);
        detailList.setCommandListener(this);

        midlet.showScreen(mainList);
    }

    public final void handleResponse(byte[][] data) {
        // Modes 0 and 2 expect KML: the reply bytes are read as UTF-8, falling back to the
        // platform encoding if that reader can't be created, and places is emptied until onParsed
        // supplies new points.
        if (mode == 2 || mode == 0) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data[0]);
            try {
                kmlReader = new InputStreamReader(stream, "utf-8");
            } catch (Exception exception) {
                kmlReader = new InputStreamReader(stream);
            }
            places = EMPTY_PLACES;
            MapApp.workerThread.parseKml(kmlReader, 10, this);
            kmlReader = null;
        }
        if (mode == 1) {
            // Mode 1 expects plain text; both the literal reply "no friends" and a reply with no
            // non-blank lines lead to the no-friends form.
            lastResponse = TextUtils.decodeUtf8(data[0]).trim();
            if (lastResponse.equals("no friends")) {
                showNoFriendsForm();
                return;
            } else {
                String[] names = parseFriendList(lastResponse);
                Logger.log("parsedListLength: " + names.length);
                if (names == null || names.length < 1) {
                    showNoFriendsForm();
                    return;
                } else {
                    // The two list commands are created once and kept in static fields, so every
                    // rebuilt friendList shares the instances that commandAction compares against.
                    if (positionCommand == null) {
                        positionCommand = new Command(Localization.getMessage("POSITION"),
                                Command.ITEM, 2);
                    }
                    if (selectCommand == null) {
                        selectCommand = new Command(Localization.getMessage("CMD_SELECT"),
                                Command.OK, 3);
                    }
                    friendList = new List("", List.IMPLICIT, names, friendIcons);
                    friendList.addCommand(positionCommand);
                    friendList.addCommand(selectCommand);
                    friendList.addCommand(Commands.backCommand);
                    friendList.addCommand(Commands.okCommand);
                    friendList.addCommand(Commands.friendSetupCommand);
                    // Because positionCommand is the select command, pressing select on an item
                    // asks for positions rather than toggling the item.
                    friendList.setSelectCommand(positionCommand);
                    friendList.setCommandListener(this);
                    midlet.display.setCurrent(friendList);
                }
            }
        }
    }

    private void showSelectedLocation() {
        // Needs a non-empty places array; onParsed calls this only after checking that at least
        // one point remains.
        if (places == null || places[0] == null) {
            return;
        }
        if (location != null) {
            // With a known location, GeoPoint.findZoom picks the zoom at which half the radius
            // around it fits the screen in the current map type; otherwise the map is centred on
            // the first place.
            int zoom = GeoPoint.findZoom(location, (long) radius / 2L,
                    MapApp.screenWidth, MapApp.screenHeight,
                    midlet.mapCanvas.mapPosition.mapType);
            midlet.mapCanvas.setMapPosition(location, zoom,
                    midlet.mapCanvas.mapPosition.mapType, true, false);
        } else if (places != null) {
            midlet.mapCanvas.setMap(places[0].location, true, false);
        }
        midlet.showMapScreen();
    }

    /**
     * Joins the elements with ", " between them: a vector of "a" and "b" gives "a, b", and an
     * empty vector gives an empty string.
     */
    private static String joinNames(Vector vector) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < vector.size(); ++index) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(vector.elementAt(index));
        }
        return buffer.toString();
    }

    private void showNoFriendsForm() {
        lastResponse = "";

        StringItem emptyItem = new StringItem("",
                Localization.getMessage("MPS_FL_EMPTY"));
        StringItem infoItem = new StringItem(Localization.getMessage("MPS_WAP_INFO"),
                Localization.getMessage("MPS_WAP_HELP"));
        noFriendsForm = new Form(Localization.getMessage("MPS_MPS"),
                new Item[]{emptyItem, infoItem});

        noFriendsForm.setCommandListener(this);
        // A new wapSetCommand is made each time the form is built; commandAction matches it only
        // together with the noFriendsForm it was added to.
        wapSetCommand = new Command(Localization.getMessage("MPS_WAP_SET"), Command.SCREEN, 28);
        noFriendsForm.addCommand(wapSetCommand);
        noFriendsForm.addCommand(backCommand);

        midlet.display.setCurrent(noFriendsForm);
    }

    private String[] parseFriendList(String response) {
        // Blank lines are dropped first, so the arrays below have one slot per non-blank line.
        String[] strings = TextUtils.split(response, '\n');
        Vector vector = new Vector();
        for (int index = 0; index < strings.length; ++index) {
            if (!"".equals(strings[index].trim())) {
                vector.addElement(strings[index]);
            }
        }
        if (vector.size() == 0) {
            strings = new String[0];
        } else {
            strings = new String[vector.size()];
            vector.copyInto(strings);
        }
        friendNames = new String[strings.length];
        friendIcons = new Image[strings.length];
        friendStatuses = new int[strings.length];
        friendSelected = new boolean[strings.length];
        for (int index = 0; index < strings.length; index++) {
            // Each line is split on spaces: field 0 is the name used in request URLs and field 1
            // joins it in the displayed text. Field 2, when present, is the status 1 to 4; lines
            // with fewer fields get status 4 and keep the whole line as display text.
            String[] items = TextUtils.split(strings[index], ' ');
            friendNames[index] = items[0];
            if (items.length > 2) {
                friendStatuses[index] = Integer.parseInt(items[2]);
                friendIcons[index] = statusIcons[friendStatuses[index] - 1];
                strings[index] = new StringBuffer(items[0]).append(" ").append(items[1]).toString();
            } else {
                friendStatuses[index] = 4;
                friendIcons[index] = statusIcons[friendStatuses[index] - 1];
            }

            // The display text loses a leading "372": the line "372123 A 1" gets status 1 and
            // display text "123 A", while friendNames still holds "372123".
            if (strings[index].startsWith("372")) {
                strings[index] = strings[index].substring(3);
            }
        }
        return strings;
    }

    public final void handleError(byte value) {
        // Value 2 shows the security error text; every other value shows the generic service
        // error, and notifyError is called in both cases.
        if (value == 2) {
            midlet.showAlertThenTimed(Localization.getMessage("MPS_MPS"),
                    Localization.getMessage("GEN_SEC_ERR"),
                    null,
                    0);
        } else {
            midlet.showAlertThenTimed(Localization.getMessage("MPS_MPS"),
                    Localization.getMessage("MPS_ERROR"),
                    null,
                    0);
        }
        super.notifyError("", "", "", false);
    }

    /**
     * Returns the address set by the latest loadFriendList or sendRequest call, or null before any
     * request.
     */
    public final String getName() {
        return requestUrl;
    }

    private void loadFriendList() {
        showInfo(this, Localization.getMessage("MPS_MPS"),
                Localization.getMessage("LOADING"));
        requestUrl = "http://lbs.maps.example/mps/friendlist.php";
        // mode must be 1 before the request is queued, so that handleResponse treats the reply as
        // a friend list.
        mode = 1;

        MapApp.netThread.enqueueRequest(this);
    }

    public final void showDemoConfirm() {
        mode = 0;
        midlet.showConfirm(5, Localization.getMessage("CONFIRM"),
                Localization.getMessage("MPS_DEMO_INFO"));
    }

    /**
     * Queues the request that matches mode 0 or 2; in any other mode nothing is sent.
     */
    public final void sendRequest() {
        if (mode == 0) {
            showInfo(this, Localization.getMessage("MPS_MPS"),
                    Localization.getMessage("LOADING"));
            requestUrl = "http://lbs.maps.example/mps/kmlp.php";
            MapApp.netThread.enqueueRequest(this);
        } else if (mode == 2) {
            // Cleared before the loop, so only this request's status-4 selections are held back
            // from the map.
            pendingNames.setSize(0);
            showInfo(this, Localization.getMessage("MPS_MPS"),
                    Localization.getMessage("LOADING"));
            StringBuffer buffer = new StringBuffer("http://lbs.maps.example/mps/kmlpf.php");
            // Every selected name is followed by a comma, including the last: selecting "a" with
            // status 1 and "b" with status 4 gives ?friend=a,b, and pendingNames holds only "b".
            buffer.append("?friend=");
            for (int index = 0; index < friendList.size(); ++index) {
                if (friendSelected[index]) {
                    buffer.append(friendNames[index]).append(',');
                    // Status 4 friends have not confirmed yet (the confirmation named them).
                    if (friendStatuses[index] == 4) {
                        pendingNames.addElement(friendNames[index]);
                    }
                }
            }
            requestUrl = buffer.toString();
            Logger.log("searchFriendUrl: " + requestUrl);
            MapApp.netThread.enqueueRequest(this);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command == backCommand
                || command == dismissCommand) {
            // With mode -1 a reply that arrives later matches no branch in handleResponse.
            mode = -1;
            try {
                midlet.popScreen();
            } catch (EmptyStackException ese) {
                midlet.showMapScreen();
            }
        }
        if (displayable == mainList
                && (command == Commands.selectCommand
                || command == List.SELECT_COMMAND)
                && command != detailsCommand) {
            // Index 0 asks for the demo confirmation, 1 loads the friend list and 2 opens help, in
            // the order of the entries added in refresh.
            int selectedIndex = mainList.getSelectedIndex();
            switch (selectedIndex) {
                case 0:
                    showDemoConfirm();
                    return;
                case 1: {
                    // Status icons are built once; statusIcons[0] is still null if they were never
                    // built or loading failed, and in either case the next visit tries again.
                    if (statusIcons[0] == null) {
                        try {
                            Image image = Image.createImage("/res/images/icon_ff.png");
                            for (int index = 0; index < statusIcons.length; ++index) {
                                statusIcons[index] = TextUtils.cropImage(image, 16, index, 0, 16);
                                selectedIcons[index] = Image.createImage(16, 16);
                                Graphics graphics = selectedIcons[index].getGraphics();
                                graphics.drawImage(statusIcons[index], 0, 0,
                                        Graphics.TOP | Graphics.LEFT);
                                graphics.drawImage(MapApp.checkerImage, 1, 1,
                                        Graphics.TOP | Graphics.LEFT);
                                // An immutable copy: List.set refuses mutable images on the
                                // emulator (as MIDP 1 does).
                                selectedIcons[index] = Image.createImage(selectedIcons[index]);
                            }
                        } catch (IOException ioe) {
                            Logger.error("Could not load friend status icons!");
                        }
                    }
                    loadFriendList();
                    return;
                }
                case 2: {
                    StringItem helpItem = new StringItem(Localization.getMessage("MPS_MPS"),
                            Localization.getMessage("MPS_HELP"));
                    helpForm = new Form(Localization.getMessage("HELP"),
                            new Item[]{helpItem});
                    helpForm.setCommandListener(this);
                    helpForm.addCommand(backCommand);
                    midlet.pushScreen(mainList, helpForm);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (displayable == friendList) {
            if (command == selectCommand) {
                int selectedIndex = friendList.getSelectedIndex();
                // Only friends with status 1 or 4 can be selected; items with status 2 or 3 ignore
                // the select command.
                if (friendStatuses[selectedIndex] == 1
                        || friendStatuses[selectedIndex] == 4) {
                    toggleFriend(selectedIndex);
                }
            } else if (command == positionCommand) {
                boolean offLine = false;
                boolean onLine = false;
                // Records whether any selected friend has status 1 (offLine) or status 4 (onLine),
                // and stops early once both are found.
                for (int index = 0; index < friendList.size(); index++) {
                    if (friendSelected[index]) {
                        if (friendStatuses[index] == 1) {
                            offLine = true;
                        } else if (friendStatuses[index] == 4) {
                            onLine = true;
                        }
                    }
                    if (offLine && onLine) {
                        break;
                    }
                }
                // With nothing selected, the highlighted item is selected automatically when its
                // status allows it; for status 2 or 3 neither flag is set and no request is
                // offered.
                if (!offLine && !onLine) {
                    int selected = friendList.getSelectedIndex();
                    if (friendStatuses[selected] == 1) {
                        toggleFriend(selected);
                        offLine = true;
                    } else if (friendStatuses[selected] == 4) {
                        toggleFriend(selected);
                        onLine = true;
                    }
                }
                // Any status-4 selection makes the confirmation name those friends, while a
                // selection of only status-1 friends shows the demo text; both set mode 2 so that
                // sendRequest builds the kmlpf.php address.
                if (onLine) {
                    mode = 2;
                    String names = buildSelectedNames();
                    midlet.showConfirm(5,
                            Localization.getMessage("CONFIRM"),
                            Localization.formatMessage("MPS_FRIENDS_CONFIRM",
                                    new String[]{names}));
                } else if (offLine) {
                    mode = 2;
                    midlet.showConfirm(5,
                            Localization.getMessage("CONFIRM"),
                            Localization.getMessage("MPS_DEMO_INFO"));
                }
            } else if (command == okCommand) {
                loadFriendList();
            } else if (command == friendSetupCommand) {
                try {
                    // Only the first two characters of MapApp.languageCode go into the lang
                    // parameter; with no code set, the parameter is empty.
                    String language = MapApp.languageCode != null
                            ? MapApp.languageCode.substring(0, 2) : "";
                    midlet.midlet.platformRequest(
                            "http://wap.operator.example/ffwap/friendSetup.com?lang=" + language);
                    Logger.log("Opening link " + "http://wap.operator.example/ffwap/friendSetup.com?lang=" + language);
                } catch (ConnectionNotFoundException cnte) {
                    Logger.log("Opening link failed");
                    cnte.printStackTrace();
                }
            }
        }

        if (displayable == noFriendsForm && command == wapSetCommand) {
            try {
                midlet.midlet.platformRequest("http://wap.operator.example/ffwap/friendSetup.com");
                Logger.log("Opening link " + "http://wap.operator.example/ffwap/friendSetup.com");
            } catch (ConnectionNotFoundException cnte) {
                Logger.log("Opening link failed");
                cnte.printStackTrace();
            }
        }
    }

    /**
     * Uses the displayed strings, not friendNames, and includes only selected status-4 friends,
     * joined with ", ".
     */
    private String buildSelectedNames() {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < friendList.size(); ++index) {
            if (friendSelected[index]) {
                if (friendStatuses[index] == 4) {
                    if (buffer.length() > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(friendList.getString(index));
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Flips the selection and swaps in the icon variant that matches the friend's status; the item
     * text is set back to itself, so only the image changes.
     */
    private void toggleFriend(int index) {
        friendSelected[index] = !friendSelected[index];
        Image friendIcon;

        if (friendSelected[index]) {
            friendIcon = selectedIcons[friendStatuses[index] - 1];
        } else {
            friendIcon = statusIcons[friendStatuses[index] - 1];
        }

        friendList.set(index, friendList.getString(index), friendIcon);
    }

    /**
     * An empty result goes through handleError(0) and shows the generic error text.
     */
    public final void onParsed(Vector vector) {
        if (vector.size() == 0) {
            handleError((byte) 0);
        } else {
            MapPoint[] mapItems = new MapPoint[vector.size()];
            vector.copyInto(mapItems);
            // Points whose name matches a pending friend are left out, and the map moves only if
            // any points remain, but the 10-second notice naming the pending friends is shown
            // either way.
            if (pendingNames.size() > 0) {
                Vector remaining = new Vector();

                for (int index = 0; index < mapItems.length; ++index) {
                    if (!pendingNames.contains(mapItems[index].name)) {
                        remaining.addElement(mapItems[index]);
                    }
                }

                places = new MapPoint[remaining.size()];
                remaining.copyInto(places);
                if (places.length > 0) {
                    showSelectedLocation();
                }
                midlet.showAlertTimed("",
                        Localization.formatMessage("MPS_ASKING_PERMISSION",
                                new String[]{joinNames(pendingNames)}),
                        true,
                        10000);
            } else {
                // Without pending names, every point is shown and the map layers are refreshed.
                places = mapItems;

                showSelectedLocation();
                midlet.updateLayers(true, false);
            }
        }
    }

    /**
     * Left empty; this screen acts only on results passed to onParsed.
     */
    public final void process(KmlParseThread thread) {
    }
}
