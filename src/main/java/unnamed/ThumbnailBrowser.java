package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Base class for filesystem browsers that can display thumbnails
 */
public abstract class ThumbnailBrowser
implements Runnable, CommandListener {
    // parent map controller
    private MapController controller;

    // selection list
    protected List list;

    // path currently shown on the list
    protected String currentPath;

    // last path successfully read
    private String lastPath;

    // filtering mode and filter string
    protected String filter;
    /**
     * filterMode decides which entries end the session on selection: 0 needs an exact match with
     * filter, 1 a prefix match and 2 a suffix match against any '|'-separated alternative.
     */
    protected int filterMode;

    /**
     * Set by startBrowsing and cleared on the first directory change. While set, run() installs
     * this as command listener and pushes the list onto the controller's screen stack instead of
     * just replacing the display.
     */
    private boolean browsing;

    // selection has been done
    private boolean pathChosen;

    // should we try to retrieve image thumbnails
    private boolean thumbnailPending = false;

    // textfield control we are updating
    private TextField pathField;

    // thumbnail imageitem
    private ImageItem thumbnailItem;

    /**
     * Called to initialize a browser screen.
     */
    public final void initialize(MapController controller) {
        this.controller = controller;

        list = new List("", Choice.IMPLICIT);
        // An IMPLICIT list fires its select command when an item is picked. On MIDP 2 the default
        // can be replaced; otherwise the command is added as an ordinary one.
        if (MapApp.canMidp2) {
            list.setSelectCommand(Commands.selectCommand);
        } else {
            list.addCommand(Commands.selectCommand);
        }
        list.addCommand(Commands.dismissCommand);
    }

    /**
     * Checks the file name against an OR'ed list of Strings.
     * @param path file name to check
     * @param filter OR'ed list of valid filters
     * @param suffix true to use suffix comparison, false for prefix.
     * @return true, if matches filter.
     */
    private static boolean matchesFilter(String path, String filter, boolean suffix) {
        // Each alternative is tested on its own and the first match wins, so "a|b" accepts names
        // starting (or ending) with either.
        String[] filters = TextUtils.split(filter, '|');

        for (int i = 0; i < filters.length; ++i) {
            if ((!suffix && path.startsWith(filters[i]))
                    || (suffix && path.endsWith(filters[i])) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Browsers implement this method to list directory entries to #list
     */
    protected abstract void loadEntries() throws IOException;

    /**
     * Enters browse mode. Called by the requesting screen with parameters
     * on how to filter the entries. Browsing always starts at the root.
     *
     * @param requestingField text field where the path should be saved as a result of this browsing session
     * @param filterMode  0 = exact match on filter, 1 = prefix, 2 = suffix
     * @param filter     filter to use
     * @param startPath not used
     */
    public final void startBrowsing(TextField requestingField, int filterMode,
                                    String filter, String startPath) {
        pathField = requestingField;
        this.filter = filter;

        // A null currentPath means the root; the title then shows "/" alone.
        currentPath = null;
        this.filterMode = filterMode;

        browsing = true;
        pathChosen = false;
    }

    /**
     * Call after the operation is complete and the controller can return
     * to the previous screen.
     */
    protected final void commitPath(String name) {
        // The path is written to the field before popping, so the requesting screen already has it
        // when it reappears. pathChosen tells run() not to show the list again.
        pathField.setString(name);
        controller.popScreen();
        pathChosen = true;
    }

    /**
     * Loads thumbnails and refreshes the list view
     */
    public void run() {
        // One method serves two jobs on the loader thread: a pending thumbnail is loaded;
        // otherwise the directory listing is refreshed.
        if (thumbnailPending) {
            // try to retrieve and load thumbnail image
            try {
                Logger.log("Starting to read...");
                // The file is named by the requesting text field, not by the highlighted list
                // entry.
                byte[] imageBytes = readFile("file:///" + pathField.getString().trim());
                Logger.log("Finished reading, length: " + imageBytes.length);

                Image im = Image.createImage(imageBytes, 0, imageBytes.length);
                Logger.log("im..");
                Image thumb = null;

                // scale preserving aspect ratio
                final int MAX_W = 100;
                final int MAX_H = 100;

                int srcW = im.getWidth();
                int srcH = im.getHeight();
                int thumbW;
                int thumbH;
                // Fit inside 100x100 keeping the aspect ratio, with integer division truncating.
                // Example: 400x300 gives 100x75 and 300x400 gives 75x100.
                if (srcW >= srcH) {
                    thumbW = MAX_W;
                    thumbH = srcH * MAX_W / srcW;
                    if (thumbH > MAX_H) {
                        thumbH = MAX_H;
                        thumbW = srcW * MAX_H / srcH;
                    }
                } else {
                    thumbH = MAX_H;
                    thumbW = srcW * MAX_H / srcH;
                    if (thumbW > MAX_W) {
                        thumbW = MAX_W;
                        thumbH = srcH * MAX_W / srcW;
                    }
                }

                // never scale up
                thumb = scaleImage(im, srcW < thumbW ? srcW : thumbW, srcH < thumbH ? srcH : thumbH);

                Logger.log("thumb..");
                thumbnailItem.setImage(thumb);
                Logger.log("thumbnail..");
            } catch (Exception e) {
                // A failure while reading, decoding or scaling leaves the item's image unchanged.
                // The pending flag is still cleared below.
                Logger.log(e, false, "in run_readthumbnail");
            }

            // done with this
            thumbnailPending = false;
            thumbnailItem = null;
            Logger.log("done");
        } else {
            // showing directory listing
            if (browsing) {
                list.setCommandListener(this);
            }

            try {
                loadEntries();

                // if file was chosen at this point we can return ...
                if (pathChosen) {
                    // loadEntries may commit a path itself. The browser has then already been
                    // popped and the list must not be shown again.
                    return;
                }

                if (list.size() > 0) {
                    list.setSelectedIndex(0, true);
                }
                // remember this as the last sucessfully read path
                lastPath = currentPath;
            } catch (Exception e) {
                Logger.log(e, false, "Error reading filesystem");

                // return to previous
                currentPath = lastPath;
            }

            // update title
            list.setTitle('/' + (currentPath == null ? "" : currentPath));

            // The first listing of a session is pushed so that close pops back to the caller.
            // Later listings only replace the visible screen.
            if (browsing) {
                controller.showScreen(list);
            } else {
                controller.display.setCurrent(list);
            }
        }
    }

    /*
      Processes messages from the menu system and keypresses.
     */
    public void commandAction(Command c, Displayable s) {
        // when browser is closed, the user wants to go back to the
        // initial screen, from which the browser was called.
        if (c == Commands.dismissCommand) {
            controller.popScreen();
        } else if (c == List.SELECT_COMMAND || c == Commands.selectCommand) {
            int selected = list.getSelectedIndex();
            String entry = list.getString(selected);

            // do nothing if path has no name
            if (entry == null) {
                return;
            }

            String cleanedEntry = entry;

            // see whether we are selecting a directory
            boolean isDir = false;
            // Directories carry a trailing slash, which is stripped before filter matching so a
            // directory name can match too.
            if (entry.endsWith("/")) {
                // remove the trailing slash
                cleanedEntry = entry.substring(0, entry.length() - 1);
                isDir = true;
            }

            // check filters and commit path if needed ...
            if ((filterMode == 0 && cleanedEntry.equals(filter))
                    || (filterMode == 1 && matchesFilter(cleanedEntry, filter, false))
                    || (filterMode == 2 && matchesFilter(cleanedEntry, filter, true))) {
                commitPath((currentPath == null ? "" : currentPath) + cleanedEntry);
                return;
            }

            // see whether we need to enter another directory
            if (isDir) {
                // find the parent directory if we're selecting '..'
                if (cleanedEntry.equals("..")) {
                    // find last slash
                    int idx = currentPath.length() - 2;
                    // The search starts two characters from the end to skip currentPath's own
                    // trailing slash. Example: "a/b/" stops at index 1, so the parent is "a/";
                    // "a/" runs past 0, so the parent is the root.
                    while (idx >= 0 && currentPath.charAt(idx) != '/') {
                        --idx;
                    }

                    // the parent is the root
                    if (idx < 0) {
                        currentPath = null;
                    } else {
                        currentPath = currentPath.substring(0, idx + 1);
                    }
                } else {
                    // concatenate current path with selected item
                    if (currentPath == null || currentPath == "/") {
                        currentPath = entry;
                    } else {
                        currentPath += entry;
                    }
                }
                // remove extra slashes
                if (currentPath != null) {
                    // Leading slashes are dropped to keep the path relative to the root, and
                    // trailing slash runs collapse to one. Example: "/a//" becomes "a/".
                    while (currentPath.startsWith("/")) {
                        currentPath = currentPath.substring(1);
                    }
                    while (currentPath.endsWith("//")) {
                        currentPath = currentPath.substring(0, currentPath.length() - 1);
                    }
                }

                // From here on this session replaces the display rather than pushing screens.
                browsing = false;

                // invoke the thread which will take care of refresh
                // this calls back the implementing browser which loads the entries
                MapApp.tileLoader.submit(this);
            }
        }
    }

    /** Attempts reading a file and return a byte array with its contents */
    public abstract byte[] readFile(String filePath) throws IOException;

    /**
     * Scale an image to the desired dimensions by sampling its pixels.
     * The horizontal step is used for both axes.
     *
     * @param src  image to scale as an immutable Image
     * @param dstW new image width
     * @param dstH new image height
     *
     * @return new image with desired dimensions.
     */
    private static Image scaleImage(Image src, int dstW, int dstH) {

        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // The same ratio steps both axes. Example: 400 wide scaled to 100 gives ratio 4. A dstW
        // larger than srcW gives ratio 0, and every sample then repeats column or row 0.
        int ratio = srcW / dstW;

        int[] nextBuffer = new int[srcW];
        int[] dest = new int[dstW * dstH];

        // source column for each destination column
        int[] xMap = new int[dstW];

        int xIdx = 0;

        // After each step of ratio, the index is nudged by one. It steps back if the remaining
        // steps would run past srcW, and forward if they would end short of srcW - ratio.
        for (int i = 0; i < dstW; i++) {
            xMap[i] = xIdx;
            xIdx += ratio;
            int next = xIdx + (dstW - i) * ratio;
            if (next > srcW) {
                xIdx--;
            } else if (next < (srcW - ratio)) {
                xIdx++;
            }
        }

        int yIdx = 0;
        int dstIdx = 0;

        for (int i = 0; i < dstH; i++) {
            // Only one source row is held at a time, so memory is one row plus the output.
            src.getRGB(nextBuffer, 0, srcW, 0, yIdx, srcW, 1);
            for (int j = 0; j < dstW; j++) {
                dest[dstIdx++] = nextBuffer[xMap[j]];
            }

            yIdx += ratio;
            int next = yIdx + (dstH - i) * ratio;
            if (next > srcH) {
                yIdx--;
            } else if (next < (srcH - ratio)) {
                yIdx++;
            }
        }

        // false: the thumbnail has no alpha channel.
        return Image.createRGBImage(dest, dstW, dstH, false);
    }
}
