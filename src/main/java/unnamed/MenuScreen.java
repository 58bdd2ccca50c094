package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One menu of the stack that the map canvas shows over the map (MapCanvas.history). MapOverlay
 * lays it out and draws it; a chosen row is passed to the MapCanvas handler of the menu's type.
 * Menu types:
 *  0 = navigation menu (viewMode 1), 1 = navigation menu (GPS view), both to handleNavAction
 *  2 = map menu (runMapMenu), 3 = settings (runMainMenu), 4 = information (runInfoMenu)
 *  5 = track menu (runTrackMenu), 6 = keys (runKeyMenu), 7 = places tools (runToolsMenu)
 * 14 = GPS menu (runGpsMenu), 18 = advanced options (runOptionsMenu)
 * Rows whose handler item opens a menu type that no handler serves are left out, so each row
 * keeps the handler's item number in actions.
 */
public final class MenuScreen {

    /**
     * The controller; MapCanvas sets it, and its mapCanvas runs the chosen rows.
     */
    public static MapController controller;

    /**
     * Set when a setting was changed from a menu. Closing the menu, or returning to menu 0 or 1,
     * then reports and saves the settings.
     */
    public static boolean dirty;

    /**
     * Extra text shown after SAVED when the changes are reported.
     */
    public static String savedText = "";

    /**
     * Type of the menu, see the class comment.
     */
    public int menuType;

    /**
     * Highlighted row.
     */
    public int selectedIndex;

    /**
     * Number of rows.
     */
    public int itemCount;

    /**
     * Row texts.
     */
    public String[] labels;

    /**
     * Row icons, or null when the menu has none.
     */
    public Image[] icons;

    /**
     * Width of the widest row icon.
     */
    public int iconWidth;

    /**
     * Rows that switch a setting on and off, drawn with a check box; null when the menu has none.
     */
    public boolean[] expandable;

    /**
     * Current state of the switch rows.
     */
    public boolean[] expanded;

    /**
     * Size of the menu panel, height of a text line and of a row, and the pixel offset of the
     * first row shown, all set by layout.
     */
    public int width, height, lineHeight, itemHeight, scrollOffset;

    /**
     * Handler item number of each row.
     */
    private int[] actions;

    /**
     * Rows collected by add while the menu is built.
     */
    private Vector rows;

    private MenuScreen(int type) {
        this.menuType = type;
        this.rows = new Vector();
    }

    /**
     * Builds a menu of the given type with its rows in their current state.
     *
     * @param type the menu type
     * @return the new menu, with row 0 highlighted
     */
    public static MenuScreen create(int type) {
        MenuScreen menu = new MenuScreen(type);
        MapCanvas canvas = controller.mapCanvas;
        String stop = Localization.getMessage("GPS_DEVICE") + ": " + Localization.getMessage("GPS_NONE");

        switch (type) {
            case 0:
                menu.add(0, Localization.getMessage("CMD_DIRECTIONS"));
                menu.add(1, Localization.getMessage("FAVORITES"));
                menu.add(2, Localization.getMessage("MAPTYPE"));
                menu.add(3, Localization.getMessage("GOTO"));
                menu.addSwitch(4, Localization.getMessage("JOY_MODE"), canvas.keyMode == 1);
                menu.add(5, Localization.getMessage("GPS"));
                menu.add(6, Localization.getMessage("SETTINGS"));
                menu.add(7, Localization.getMessage("INVITE"));
                menu.add(8, Localization.getMessage("HELP"));
                menu.add(9, Localization.getMessage("CMD_EXIT"));
                break;
            case 1:
                menu.add(0, stop);
                menu.add(1, Localization.getMessage("GPS"));
                menu.add(2, Localization.getMessage("SETTINGS"));
                menu.add(3, Localization.getMessage("INVITE"));
                menu.add(4, Localization.getMessage("HELP"));
                menu.add(5, Localization.getMessage("CMD_EXIT"));
                break;
            case 2:
                // Items 3, 5 and 6 open menus 10, 8 and 9, which no handler serves.
                menu.addSwitch(0, Localization.getMessage("DISPLAY"), MapApp.fullScreen);
                menu.addSwitch(1, Localization.getMessage("ZOOM"), MapApp.doubleSize);
                menu.add(2, Localization.getMessage("MAP_TYPE"));
                menu.add(4, Localization.getMessage("PLACES"));
                break;
            case 3:
                // Items 3, 5 and 6 open menus 11, 15 and 16, which no handler serves; item 4 only
                // shows the map again.
                menu.add(0, Localization.getMessage("LANGUAGE"));
                menu.add(1, Localization.getMessage("GPS"));
                menu.add(2, Localization.getMessage("KEYBOARD"));
                menu.add(7, Localization.getMessage("LOAD_DEF"));
                menu.add(8, Localization.getMessage("ADVANCED"));
                menu.add(9, Localization.getMessage("BACKLIGHT"));
                menu.add(10, Localization.getMessage("OVERLAYS"));
                break;
            case 4:
                // Item 0 opens menu 17, which no handler serves.
                menu.add(1, Localization.getMessage("SETUP"));
                menu.addSwitch(2, Localization.getMessage("R_NOKIA"), MapApp.nokiaUserAgent);
                menu.add(3, Localization.getMessage("HELP"));
                break;
            case 5:
                menu.add(0, Localization.getMessage("WHEREAMI"));
                menu.add(1, stop);
                menu.addSwitch(2, Localization.getMessage("PAUSE"), TrackRecorder.isPaused());
                menu.add(3, Localization.getMessage("RESUME"));
                menu.add(4, Localization.getMessage("GPS") + " " + Localization.getMessage("SETUP"));
                break;
            case 6:
                menu.add(0, Localization.getMessage("KEY_SHORTCUTS"));
                menu.add(1, Localization.getMessage("LOAD_DEF"));
                break;
            case 7:
                // Item 3 opens menu 13, which no handler serves.
                menu.add(0, Localization.getMessage("ADD_FAVORITE"));
                menu.add(1, Localization.getMessage("CMD_LOADKML"));
                menu.add(2, Localization.getMessage("SERVICES"));
                menu.add(4, Localization.getMessage("VIEW_FRS"));
                menu.add(5, Localization.getMessage("CMD_DIRECTIONS"));
                menu.addSwitch(6, Localization.getMessage("STARTUP"), MapApp.saveOnExit);
                menu.addSwitch(7, Localization.getMessage("OVERLAYS"), MapApp.layerVisible);
                break;
            case 14:
                menu.add(0, Localization.getMessage("SEL_DEV"));
                menu.add(1, Localization.getMessage("MOB_TRACK"));
                menu.add(2, Localization.getMessage("WEB_TRACK"));
                menu.addSwitch(3, Localization.getMessage("GPS_VIEW"), MapApp.viewMode == 2);
                break;
            case 18:
                menu.addSwitch(0, Localization.getMessage("PERFORMANCE"), MapApp.memSave);
                menu.add(1, Localization.getMessage("DOWNLOADMETER"));
                menu.addSwitch(2, Localization.getMessage("NET_ACT"), MapApp.useGzip);
                break;
            default:
                break;
        }

        menu.finish();
        return menu;
    }

    /**
     * Adds a row.
     *
     * @param action the handler item number
     * @param label  the row text
     */
    private void add(int action, String label) {
        rows.addElement(new Object[] {new Integer(action), label, null});
    }

    /**
     * Adds a row that switches a setting, drawn with its state.
     *
     * @param action the handler item number
     * @param label  the row text
     * @param on     the current state
     */
    private void addSwitch(int action, String label, boolean on) {
        rows.addElement(new Object[] {new Integer(action), label, on ? Boolean.TRUE : Boolean.FALSE});
    }

    /**
     * Turns the collected rows into the arrays MapOverlay reads.
     */
    private void finish() {
        itemCount = rows.size();
        labels = new String[itemCount];
        actions = new int[itemCount];
        boolean[] switches = new boolean[itemCount];
        boolean[] states = new boolean[itemCount];
        boolean anySwitch = false;

        for (int i = 0; i < itemCount; i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            actions[i] = ((Integer) row[0]).intValue();
            labels[i] = (String) row[1];

            if (row[2] != null) {
                switches[i] = true;
                states[i] = ((Boolean) row[2]).booleanValue();
                anySwitch = true;
            }
        }

        // Without switch rows the arrays stay null, so MapOverlay reserves no room for the box.
        if (anySwitch) {
            expandable = switches;
            expanded = states;
        }

        rows = null;
        selectedIndex = 0;
    }

    /**
     * Computes the panel size for the given font and scrolls so that the highlighted row is
     * shown.
     *
     * @param font       the font of the rows
     * @param fontHeight height of the font
     * @param maxHeight  the highest the panel may be
     * @param extraWidth room for the shortcut numbers and the check box
     */
    public final void layout(Font font, int fontHeight, int maxHeight, int extraWidth) {
        lineHeight = fontHeight;
        iconWidth = 0;

        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null) {
                    lineHeight = Math.max(lineHeight, icons[i].getHeight());
                    iconWidth = Math.max(iconWidth, icons[i].getWidth());
                }
            }
        }

        if (expandable != null && TreeBrowser.levelIcons != null && TreeBrowser.levelIcons[0] != null) {
            lineHeight = Math.max(lineHeight, TreeBrowser.levelIcons[0].getHeight());
        }

        itemHeight = lineHeight;

        int textWidth = 0;

        for (int i = 0; i < itemCount; i++) {
            textWidth = Math.max(textWidth, font.stringWidth(labels[i]));
        }

        width = textWidth + iconWidth + extraWidth;
        height = Math.min(itemCount * itemHeight, maxHeight);

        // The highlighted row is scrolled into the panel, and the offset stays within the rows.
        int top = selectedIndex * itemHeight;

        if (top < scrollOffset) {
            scrollOffset = top;
        } else if (top + itemHeight > scrollOffset + height) {
            scrollOffset = top + itemHeight - height;
        }

        scrollOffset = Math.max(0, Math.min(scrollOffset, itemCount * itemHeight - height));
    }

    /**
     * Highlights a row and runs it. Indexes outside the rows (keys '*' and '#', taps below the
     * last row) are ignored.
     *
     * @param index the row
     */
    public final void select(int index) {
        if (index < 0 || index >= itemCount) {
            return;
        }

        selectedIndex = index;
        MapCanvas canvas = controller.mapCanvas;
        int action = actions[index];

        switch (menuType) {
            case 0:
            case 1:
                // The navigation items are numbered from 1.
                canvas.handleNavAction(action + 1);
                break;
            case 2:
                canvas.runMapMenu(action);
                break;
            case 3:
                canvas.runMainMenu(action);
                break;
            case 4:
                canvas.runInfoMenu(action);
                break;
            case 5:
                canvas.runTrackMenu(action);
                break;
            case 6:
                canvas.runKeyMenu(action);
                break;
            case 7:
                canvas.runToolsMenu(action);
                break;
            case 14:
                canvas.runGpsMenu(action);
                break;
            case 18:
                canvas.runOptionsMenu(action);
                break;
            default:
                break;
        }

        canvas.repaint();
    }
}
