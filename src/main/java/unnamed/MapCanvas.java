package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Central map display and interaction engine.
 *  1. Draws map tiles (grid or smooth scroll) plus markers, routes and labels.
 *  2. Handles D-pad, gameaction, key-code and touch events for panning,
 *     zooming and menu navigation.
 *  3. Feeds the tile download queue and the tile buffer.
 */
public final class MapCanvas extends Canvas implements TileListener {

    /**
     * Current map position (tile coords + zoom level).
     */
    public TileCoord mapPosition;

    /**
     * Location to apply once the canvas has been initialised. Non-null when a
     * new location is requested before the canvas has been initialised.
     */
    private GeoPoint pendingMap;

    /**
     * Zoom level to apply alongside {@link #pendingMap}.
     */
    private int pendingZoom;

    /**
     * Map-type id to apply alongside {@link #pendingMap}.
     */
    private int pendingMapType;

    /**
     * Whether the canvas has been initialised and tiles can be displayed.
     */
    private boolean initialized;

    /**
     * Location the view was last centred on; cleared when the view is panned.
     */
    private GeoPoint currentMap;

    /**
     * Cached position used by {@link #getCachedMap()}.
     */
    private TileCoord cachedPos;

    /**
     * Cached location derived from {@link #cachedPos}.
     */
    private GeoPoint cachedMap;

    /**
     * Top-level controller that orchestrates all subsystems.
     */
    public MapController controller;

    /**
     * Store of fetched map tiles.
     */
    private MapCache tileStore;

    /**
     * Off-screen tile cache used during rendering.
     */
    ScreenImageCache tileBuffer;

    /**
     * Off-screen image the map is drawn into.
     */
    private Image mapImage;

    /**
     * Snapshot of the last drawn view, used for smooth mode redraw.
     */
    private Image scrollImage;

    /**
     * Step of the custom key binding sequence (two steps per key).
     */
    private int customKeyStep;

    /**
     * Codes captured during key binding, one per command index 0..10. They are copied into
     * MapApp.keyBindings once all 11 are confirmed.
     */
    private int[] customKeyCodes;

    /**
     * Current key-handling mode:
     *  0 = menu navigation
     *  1 = pan mode
     *  2 = custom key binding
     */
    public int keyMode;

    /**
     * Zoom level at which {@link #scrollImage} was captured.
     */
    private int snapshotZoom;

    /**
     * Accumulated horizontal pan delta since last snapshot.
     */
    private int dragDx;

    /**
     * Accumulated vertical pan delta since last snapshot.
     */
    private int dragDy;

    /**
     * Current zoom minus the animator's zoom; it scales the drag offsets when the snapshot is
     * drawn, and is reset to 0 when the snapshot is rebased.
     */
    private int zoomShift;

    /**
     * X coordinate of the leftmost visible pixel.
     */
    private int visibleLeft;

    /**
     * Y coordinate of the topmost visible pixel.
     */
    private int visibleTop;

    /**
     * Number of tiles spanning the viewport horizontally.
     */
    private int tilesAcross;

    /**
     * Number of tiles spanning the viewport vertically.
     */
    private int tilesDown;

    /**
     * Cells drawn in the last drawTiles pass. paintMap compares this with tilesAcross * tilesDown
     * to decide when the snapshot can be dropped.
     */
    private int drawnTiles;

    /**
     * Flag indicating that {@link #scrollImage} holds a usable snapshot.
     */
    private volatile boolean hasSnapshot;

    /**
     * Re-entrancy guard: {@code setZoom} sets this so that
     * {@link #setMapPosition} does not discard the scroll snapshot.
     */
    private boolean recentering;

    /**
     * Set when the overlay takes a press. Drags are ignored until the release clears it.
     */
    private boolean pointerHandled;

    /**
     * Screen coordinates of the active pointer press (for drag).
     */
    private int pointerX, pointerY;

    /**
     * Null until startMap creates it, so callers check it first.
     */
    protected MapOverlay overlay;

    /* ---- Threading -------------------------------------------------------- */

    /**
     * Thread that handles keyboard/pointer map scrolling.
     */
    protected MapPanThread panThread;

    /**
     * Zoom animation thread.
     */
    protected AutoRepeater zoomThread;

    /**
     * Tile-download queue.
     */
    protected Downloader tileQueue;

    /* ---- Navigation state and input -------------------------------------------- */
    /**
     * Direction deltas for D-pad panning: {dx, dy}.
     * Indexed: 0=up, 1=left, 2=down, 3=right, 4=up-left, 5=down-left, 6=down-right, 7=up-right.
     */
    private static final int[][] DIRECTIONS =
            {{0, -1}, {-1, 0}, {0, 1}, {1, 0}, {-1, -1}, {-1, 1}, {1, 1}, {1, -1}};

    /**
     * Key codes that toggle the menu in full-screen mode.
     */
    private int[] softKeyCodes = {-6, -7, -20, -21, -22, -51, -52, -202, -203, 57345, 57346, 65529, 65530};

    /**
     * Stack of screen objects currently open in the overlay.
     */
    protected Stack history;

    /**
     * Currently visible screen object.
     */
    protected MenuScreen currentScreen;

    /* =========================================================================
     * Construction
     * ========================================================================= */

    /**
     * Creates the canvas and initialises all subsystem references.
     *
     * @param parent the top-level controller
     */
    public MapCanvas(MapController parent) {
        this.controller = parent;

        // One slot per bindable command, indexes 0..10.
        customKeyCodes = new int[11];
        MenuScreen.controller = parent;

        if (MapApp.isWindowsMobile) {
            setTitle("MapView Beta");
        }

        this.setCommandListener(parent);
    }

    /* =========================================================================
     * Screen formation and management
     * ========================================================================= */

    /**
     * Pushes a new screen of the given type onto the overlay stack
     * and makes it the active screen.
     *
     * @param type the menu ID
     */
    private void pushScreen(int type) {
        MenuScreen screen = MenuScreen.create(type);
        history.push(screen);
        currentScreen = screen;
        repaint();
    }

    /* =========================================================================
     * Key / D-pad handling
     * ========================================================================= */

    /**
     * Recomputes screen dimensions from the current canvas size and propagates
     * the change to all dependent subsystems (points, GPS, off-screen buffers).
     */
    private void resizeView() {
        // The same logical size that paint computes; paint re-runs the layout whenever the two
        // disagree.
        MapApp.screenWidth = (MapApp.rotation & 1) == 0 ?
                this.getWidth() : this.getHeight();
        MapApp.screenHeight = (MapApp.rotation & 1) == 0 ?
                this.getHeight() : this.getWidth();

        if (MapApp.doubleSize) {
            MapApp.screenWidth >>= 1;
            MapApp.screenHeight >>= 1;
        }

        MapApp.halfWidth = MapApp.screenWidth >> 1;
        MapApp.halfHeight = MapApp.screenHeight >> 1;

        initTileBuffer(false);

        FavoritePlaces session = MapApp.favoritePlaces;

        for (int i = 0; i < session.favorites.length; i++) {
            session.favorites[i].setLabel(session.favorites[i].name);
        }

        if (controller.locationSource != null) {
            controller.locationSource.restart();
        }

        // Both off-screen images are reallocated at the new size. The snapshot starts white and is
        // marked unusable, since the old one had the wrong size.
        mapImage = Image.createImage(MapApp.screenWidth, MapApp.screenHeight);

        scrollImage = Image.createImage(MapApp.screenWidth, MapApp.screenHeight);
        Graphics graphics = scrollImage.getGraphics();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, MapApp.screenWidth, MapApp.screenHeight);

        hasSnapshot = false;
    }

    /**
     * Rebuilds the command list on the canvas.
     */
    public final void updateCommands() {
        // removeCommand is wrapped so that a failure does not stop the command from being added
        // again.
        try {
            this.removeCommand(Commands.menuCommand);
        } catch (Exception e) {
        }

        // The map command is shown when not in full-screen mode, and always on touch devices.
        if (!MapApp.fullScreen || this.hasPointerEvents()) {
            this.addCommand(Commands.menuCommand);
        }
    }

    /* =========================================================================
     * Lifecycle and startup
     * ========================================================================= */

    /**
     * Initialises all subsystems and starts rendering.
     */
    protected final void startMap() {
        FavoritePlaces session = MapApp.favoritePlaces;
        CoordMapPoint first = session.favorites[0];

        //apply full screen mode
        // Keeps the view's top-left pixel fixed across the mode switch below, as toggleLegend
        // does.
        int oldX = 0;
        int oldY = 0;

        if (this.mapPosition != null) {
            oldX = this.mapPosition.tileX - MapApp.halfWidth;
            oldY = this.mapPosition.tileY - MapApp.halfHeight;
        }

        // resizeView reads the canvas size, so it runs after each setFullScreenMode call.
        this.setFullScreenMode(true);
        this.resizeView();

        if (!MapApp.fullScreen) {
            this.setFullScreenMode(false);
            this.resizeView();
        }

        // The menu command is otherwise only added by toggleLegend.
        this.updateCommands();

        if (this.mapPosition != null) {
            this.mapPosition.tileX = oldX + MapApp.halfWidth;
            this.mapPosition.tileY = oldY + MapApp.halfHeight;
            this.computeTileBounds();
            this.updateOverlay();
            this.controller.updateLayers(false, true);
        }

        // Synchronised with setMapPosition. A position set earlier wins; otherwise a parked
        // request is used; otherwise the first session point.
        synchronized (this) {
            if (this.mapPosition == null) {
                if (this.pendingMap == null) {
                    this.currentMap = first.location;
                    this.mapPosition = first.screenPoint;
                } else {
                    this.currentMap = this.pendingMap;
                    this.mapPosition = GeoPoint.pointToTile(this.pendingMap, this.pendingZoom, this.pendingMapType);
                }
                clampZoom();
            }
        }

        getCachedMap();

        //threads
        keyMode = 0;
        history = new Stack();
        MenuScreen.dirty = false;
        MenuScreen.savedText = "";

        panThread = new MapPanThread(this);
        panThread.start();

        zoomThread = new AutoRepeater(this);
        zoomThread.start();

        //check net version
        if (!MapApp.traceEnabled) {
            MapApp.netThread.enqueueUrl("http://www.maps-vendor.example/mv.txt");
        }

        //start downloading tiles
        Downloader.canvas = this;
        tileQueue = new Downloader(MapApp.useProxy ? MapApp.proxyConfig : null);
        tileQueue.start();

        //create map name list
        MenuPreset[] mapTypes = MapApp.mapTypeTable.getMapTypes();

        MapApp.tileNames = new String[MapApp.mapTypeCount];

        for (int i2 = 0; i2 < MapApp.mapTypeCount; i2++) {
            MapApp.tileNames[i2] = mapTypes[i2].label;
        }

        //create tile store, overlays etc
        tileStore = new MapCache(controller.fileBrowser);

        // Without a usable disk cache, and with sdCacheEnabled off, map types 15..19 are replaced
        // by type 0.
        if (tileStore.diskCache == null || tileStore.diskCache.disabled) {
            if (!MapApp.sdCacheEnabled &&
                    (mapPosition.mapType == 15 || mapPosition.mapType == 16 ||
                            mapPosition.mapType == 17 || mapPosition.mapType == 18 ||
                            mapPosition.mapType == 19)) {
                mapPosition.mapType = 0;
                clampZoom();
            }
        } else {
            //map view restored
            if (MapApp.traceEnabled) {
                // The view stored with the disk cache is restored only with traceEnabled, and only
                // when it differs from MapApp.lastPosition.
                GeoPoint configCenter = tileStore.diskCache.center;

                if (configCenter != null && !configCenter.equals(MapApp.lastPosition)) {
                    currentMap = configCenter;
                    MapApp.lastPosition = configCenter;
                    MapApp.lastZoom = tileStore.diskCache.zoom;
                    MapApp.lastMapType = tileStore.diskCache.mapType;

                    mapPosition = GeoPoint.pointToTile(
                            configCenter, MapApp.lastZoom, MapApp.lastMapType);
                    clampZoom();
                }
            }
        }

        getCachedMap();

        tileQueue.cache = tileStore.diskCache;

        overlay = new MapOverlay(this);

        MapTile.listener = this;

        // Tiles in MapApp.visibleTiles are moved into the store and the buffer. The array is
        // dropped afterwards, even when loading failed.
        if (MapApp.saveOnExit) {
            try {
                synchronized (tileStore) {
                    int length = MapApp.visibleTiles.length;

                    for (int i2 = 0; i2 < length; i2++) {
                        MapTile tile;

                        if ((tile = MapApp.visibleTiles[i2]) != null) {
                            tileStore.store(tile);
                            tileBuffer.addToCache(tile);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(e, false, "Error loading initial map tiles");
            }

            MapApp.visibleTiles = null;
        }

        // From here on setMapPosition moves the view directly. Before this point the overlay and
        // the tile store did not yet exist, so requests were parked.
        synchronized (this) {
            initialized = true;
        }

        controller.updateSmsReceiver();

        computeTileBounds();
        requestTiles();

        controller.updateLayers(true, true);
    }

    /**
     * Clamps the current zoom level to the valid [min,max] range for the map type
     * and marks the map type as enabled.
     */
    private void clampZoom() {
        int maxZ = maxZoom(mapPosition.mapType);
        if (mapPosition.zoom > maxZ) {
            mapPosition.zoom = maxZ;
        }

        int minZ = minZoom(mapPosition.mapType);
        if (mapPosition.zoom < minZ) {
            mapPosition.zoom = minZ;
        }

        // Custom types are stored after the built-in ones, so their flag index is offset by
        // mapTypeCount.
        if (mapPosition.mapType < MapApp.mapTypeCount) {
            MapApp.mapTypeEnabled[mapPosition.mapType] = true;
        } else {
            MapApp.customFlags[mapPosition.mapType - MapApp.mapTypeCount] = true;
        }
    }

    /* =========================================================================
     * Tile grid and pipeline management
     * ========================================================================= */

    /**
     * Recomputes {@link #visibleLeft}, {@link #visibleTop}, {@link #tilesAcross},
     * and {@link #tilesDown} from the current map position and screen dimensions.
     */
    private void computeTileBounds() {
        if (mapPosition == null) {
            return;
        }

        int dx = mapPosition.tileX - MapApp.halfWidth;
        int dy = mapPosition.tileY - MapApp.halfHeight;

        // Pixel offset of the viewport's left edge inside its 256-px tile, kept in 0..255 even for
        // negative coordinates. Example: x 100 with halfWidth 120 gives -20, which becomes 256 -
        // 20 = 236. An offset of -256 gives 256, which is folded back to 0.
        if ((dx = dx >= 0 ? dx % 256 : 256 - -dx % 256) == 256) {
            dx = 0;
        }

        if ((dy = dy >= 0 ? dy % 256 : 256 - -dy % 256) == 256) {
            dy = 0;
        }

        // Columns needed to cover the width starting at that offset. Example: width 240 with
        // offset 236 spans 476 px, so 476 >> 8 = 1 plus 1 gives 2 columns. With offset 0 one
        // column is enough.
        int across = ((MapApp.screenWidth + dx) >> 8) + 1;
        int down = ((MapApp.screenHeight + dy) >> 8) + 1;

        // visibleLeft and visibleTop are pixel coordinates of the screen's top-left corner, not
        // tile-aligned. Tiles are requested at these plus multiples of 256.
        visibleLeft = mapPosition.tileX - MapApp.halfWidth;
        visibleTop = mapPosition.tileY - MapApp.halfHeight;
        tilesAcross = across;
        tilesDown = down;
    }

    /**
     * Requests tiles to cover all currently visible cells and triggers a repaint.
     * Tiles are enqueued in outward order from the viewport centre.
     */
    public final void requestTiles() {
        repaint();

        // Cells are enqueued ring by ring around the centre cell (tilesAcross >> 1, tilesDown >>
        // 1), so tiles nearest the middle of the screen are queued first. i is the sum of the
        // column offset colOffset and the row offset rowOffset.
        for (int i = 0; i <= (tilesAcross >> 1) + (tilesDown >> 1); i++) {
            for (int colOffset = Math.max(0, i - (tilesDown >> 1));
                 colOffset <= tilesAcross >> 1; colOffset++) {
                int rowOffset;
                if ((rowOffset = i - colOffset) < 0 || rowOffset > tilesDown >> 1) {
                    continue;
                }

                // Each (colOffset, rowOffset) pair names up to four cells mirrored around the
                // centre. rightCol/downRow step right and down from the centre, and leftCol/upRow
                // step left and up starting one cell before it, so every cell is reached once.
                // Example: a 3x2 grid has centre (1,1); i = 0 queues (1,1), (1,0), (0,1) and
                // (0,0), and i = 1 adds (2,1) and (2,0).
                int leftCol = (tilesAcross >> 1) - colOffset - 1;
                int upRow = (tilesDown >> 1) - rowOffset - 1;
                int rightCol = (tilesAcross >> 1) + colOffset;
                int downRow = (tilesDown >> 1) + rowOffset;

                if (rightCol < tilesAcross && downRow < tilesDown) {
                    this.queueTile(new MapTile(
                            this.visibleLeft + (rightCol << 8), this.visibleTop + (downRow << 8),
                            this.mapPosition.zoom, this.mapPosition.mapType));
                }

                if (rightCol < tilesAcross && upRow >= 0) {
                    this.queueTile(new MapTile(
                            this.visibleLeft + (rightCol << 8), this.visibleTop + (upRow << 8),
                            this.mapPosition.zoom, this.mapPosition.mapType));
                }

                if (leftCol >= 0 && downRow < tilesDown) {
                    this.queueTile(new MapTile(
                            this.visibleLeft + (leftCol << 8), this.visibleTop + (downRow << 8),
                            this.mapPosition.zoom, this.mapPosition.mapType));
                }

                if (leftCol >= 0 && upRow >= 0) {
                    this.queueTile(new MapTile(
                            this.visibleLeft + (leftCol << 8), this.visibleTop + (upRow << 8),
                            this.mapPosition.zoom, this.mapPosition.mapType));
                }
            }
        }
    }

    /**
     * Enqueues {@code tile} for background download if it is not already buffered
     * or stored.
     *
     * @param tile the tile to enqueue
     */
    private void queueTile(MapTile tile) {
        // Checking buffer and store under the tileStore lock keeps this test in step with addTile
        // and drawTiles, which move tiles between the two. A tile already held in either place is
        // not queued again.
        synchronized (tileStore) {
            if (tileBuffer.indexOf(tile) < 0 && !tileStore.contains(tile)) {
                tileQueue.enqueueRequest(tile);
            }
        }
    }

    /**
     * Stores a freshly-downloaded tile and adds it to the tile buffer if it is
     * currently within the viewport.
     *
     * @param tile newly retrieved tile
     */
    public final synchronized void addTile(MapTile tile) {
        synchronized (tileStore) {
            tileStore.store(tile);
            // The tile is always stored; only a tile lying in the current view also goes into the
            // screen buffer.
            if (tile.isInViewport(mapPosition)) {
                tileBuffer.addToCache(tile);
            }
        }
    }

    /**
     * Allocates or resizes the {@link #tileBuffer} to match the current screen
     * dimensions.
     *
     * @param clear passed on when resizing an existing buffer; true keeps none of its contents
     */
    public final synchronized void initTileBuffer(boolean clear) {
        // Buffer slots for the tile grid are columns times rows, each at least 2. Example: a
        // 240x320 screen gives (2 + 0) * (2 + 1) = 6 slots.
        int tileCount = (2 + (MapApp.screenWidth - 2 >> 8)) * (2 + (MapApp.screenHeight - 2 >> 8));

        if (tileBuffer == null) {
            tileBuffer = new ScreenImageCache(this, tileCount);
        } else {
            tileBuffer.resize(tileCount, clear);
        }
    }

    /**
     * Passes the current proxy configuration to the download queue.
     */
    protected final void restartDownloads() {
        if (this.tileQueue != null) {
            this.tileQueue.setProxy(MapApp.useProxy ? MapApp.proxyConfig : null);
        }
    }

    /* =========================================================================
     * Rendering pipeline
     * ========================================================================= */

    /**
     * Primary paint callback. Draws either the key binding prompt or the map,
     * then copies the off-screen image to the screen when it is scaled or rotated.
     *
     * @param targetGraphics screen Graphics target
     */
    protected final void paint(Graphics targetGraphics) {
        // Odd rotation values are the 90 and 270 degree rotations, so there the logical map
        // width is the canvas height.
        int w = ((MapApp.rotation & 1) == 0 ? this.getWidth() : this.getHeight());
        int h = ((MapApp.rotation & 1) == 0 ? this.getHeight() : this.getWidth());

        // With doubleSize the map is drawn at half size and enlarged when copied to the screen, so
        // the logical size is halved.
        if (MapApp.doubleSize) {
            w >>= 1;
            h >>= 1;
        }

        // The canvas size has changed. Flipping fullScreen and then calling toggleLegend, which
        // flips it back, re-runs the layout without changing the full-screen mode.
        if (w != MapApp.screenWidth || h != MapApp.screenHeight) {
            MapApp.fullScreen = !MapApp.fullScreen;
            toggleLegend();
        }

        Graphics mapGraphics = mapImage.getGraphics();
        mapGraphics.setColor(0xffffff);
        mapGraphics.fillRect(0, 0, MapApp.screenWidth, MapApp.screenHeight);

        //paint according to graphics drawing mode
        if (keyMode == 2) {
            targetGraphics.setColor(0xffffff);
            targetGraphics.fillRect(0, 0, MapApp.screenWidth, MapApp.screenHeight);
            targetGraphics.setColor(0);

            String s = "";

            // Binding takes 22 presses, steps 0..21. An even step records key number step >> 1,
            // and the next odd step must repeat that key. After a confirmed key, its code is
            // echoed, and also its character when it is printable ASCII (32..126).
            if ((this.customKeyStep & 1) == 0 && this.customKeyStep > 0) {
                int code = this.customKeyCodes[(this.customKeyStep >> 1) - 1];

                s += Localization.getMessage("KEY_CONFIRMED") + " code: " + code +
                        (code >= 32 && code <= 126 ? " char: "
                                + (char) code : "");
            }

            // Shows the 1-based number of the key being bound. Example: step 4 shows (3/11).
            String prompt = "(" + (1 + (this.customKeyStep >> 1)) +
                    "/" + 11 + ") " + s;

            String[] lines = TextUtils.wrapText(prompt, MapApp.font, MapApp.screenWidth, 0);
            targetGraphics.setFont(MapApp.font);

            for (int i2 = 0; i2 < lines.length; i2++) {
                targetGraphics.drawString(lines[i2],
                        0, MapApp.fontHeight * i2, Graphics.TOP | Graphics.LEFT);
            }

            // The binding prompt is drawn straight to the screen, so the rotation and enlargement
            // below are skipped.
            return;
        } else {
            boolean labelShown = false;

            switch (MapApp.viewMode) {
                case 1:
                    labelShown = paintMap(targetGraphics, mapGraphics);
                    break;
                case 2:
                    drawTiles(targetGraphics);
                    break;
                default:
                    break;
            }

            // Unrotated, full-size screens take the overlay directly. Otherwise it goes into
            // mapImage so that it is rotated and enlarged together with the map.
            if (overlay != null) {
                overlay.paintOverlay(
                        !MapApp.doubleSize && MapApp.rotation == 0 ?
                                targetGraphics : mapGraphics, labelShown);
            }
        }

        // mapImage holds the frame in logical orientation; it is copied to the screen, enlarged
        // for doubleSize and rotated to match rotation.
        if (MapApp.doubleSize || MapApp.rotation != 0) {
            Image image;

            if (MapApp.doubleSize) {
                image = TextUtils.enlargeImage(mapImage);
            } else {
                image = mapImage;
            }

            targetGraphics.drawRegion(image, 0, 0,
                    image.getWidth(), image.getHeight(), MapApp.rotation == 0 ? Sprite.TRANS_NONE
                    : MapApp.rotation == 1 ? Sprite.TRANS_ROT90
                    : MapApp.rotation == 2 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT270,
                    0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* =========================================================================
     * Display, paint and rendering
     * ========================================================================= */

    /**
     * Paints all buffered tiles onto {@code targetGraphics} at their screen
     * offsets. A buffered tile without an image is drawn with the default
     * placeholder image.
     *
     * @param targetGraphics the Graphics to paint into
     */
    private void drawTiles(Graphics targetGraphics) {
        if (mapPosition == null) {
            return;
        }

        // Held on tileStore so that no tile moves between store and buffer while cells are looked
        // up and drawn. All cells are placed relative to the one origin taken here.
        synchronized (this.tileStore) {
            TileCoord origin = this.mapPosition.copy();
            this.drawnTiles = 0;

            for (int i = 0; i < this.tilesAcross; i++) {
                for (int i1 = 0; i1 < this.tilesDown; i1++) {
                    MapTile tile = new MapTile((this.visibleLeft + (i << 8)),
                            this.visibleTop + (i1 << 8), origin.zoom, origin.mapType);


                    //check buffer

                    int slot = this.tileBuffer.indexOf(tile);
                    //fetch tile
                    if (slot < 0 && (tile = (MapTile) this.tileStore.fetch(tile)) != null) {

                        // A tile fetched from the store moves into the screen buffer and is
                        // evicted from the store, so each tile is kept in only one of the two.
                        slot = this.tileBuffer.addToCache(tile);
                        this.tileStore.evict(tile);
                    }

                    int drawn;
                    //draw tiles
                    if (slot >= 0) {
                        ScreenImageCache buffer = this.tileBuffer;

                        // Screen position of the tile is its pixel origin minus the view centre
                        // plus half the screen. Example: tileX 3 is pixel 768; with x 800 and
                        // halfWidth 120 the tile is drawn at 88.
                        int screenX = (buffer.keys[slot].tileX << 8) - origin.tileX + MapApp.halfWidth;
                        int screenY = (buffer.keys[slot].tileY << 8) - origin.tileY + MapApp.halfHeight;

                        // With memSave the tile is kept as raw data, decoded into pendingImage
                        // only for this draw, and then released. Otherwise the decoded image is
                        // kept, and a slot without an image draws MapTile.tileImage.
                        if (MapApp.memSave) {
                            buffer.loadImage(buffer.keys[slot].mapType, buffer.imageData[slot]);
                            targetGraphics.drawImage(buffer.pendingImage, screenX, screenY,
                                    Graphics.TOP | Graphics.LEFT);
                            buffer.pendingImage = null;
                        } else {
                            targetGraphics.drawImage(buffer.images[slot] == null ?
                                    MapTile.tileImage : buffer.images[slot], screenX, screenY,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        drawn = 1;
                    } else {
                        drawn = 0;
                    }

                    // Every buffered cell counts as drawn, placeholder included. paintMap compares
                    // this count with the total number of cells.
                    if (drawn != 0) {
                        this.drawnTiles++;
                    }
                }
            }
        }
    }

    /**
     * Painting procedure of the map canvas where all drawing operations are performed.
     *
     * @param targetGraphics    graphics for target to be presented on canvas
     * @param offscreenGraphics graphics for the offscreen buffer
     * @return the selected point's label result when the display mode is 2, otherwise false
     */
    private boolean paintMap(Graphics targetGraphics, Graphics offscreenGraphics) {
        Graphics target = offscreenGraphics;

        try {
            if (zoomThread.isPending()) {
                if (!MapApp.doubleSize && MapApp.rotation == 0) {
                    target = targetGraphics;
                }

                // An animated zoom is running, so the saved snapshot is scaled toward the
                // animator's zoom targetZoom and no tiles are drawn. zoomShift is the current zoom
                // minus that value and rescales the drag offsets below.
                int zoomDiff = mapPosition.zoom - zoomThread.targetZoom;
                zoomShift = zoomDiff;
                int snapshotDiff;

                // snapshotDiff is the snapshot's zoom minus the animator's. A negative snapshotDiff
                // shrinks the snapshot by 2^-snapshotDiff and centres it. Example: 240x320 with
                // snapshotDiff = -1 gives a 120x160 image placed at (60, 80).
                if ((snapshotDiff = snapshotZoom - zoomThread.targetZoom) < 0) {
                    int shrunkWidth = MapApp.screenWidth >> -snapshotDiff;
                    int shrunkHeight = MapApp.screenHeight >> -snapshotDiff;
                    int left = MapApp.halfWidth - (shrunkWidth >> 1);
                    int top = MapApp.halfHeight - (shrunkHeight >> 1);

                    // Shrinking by many levels can round the size down to 0; the snapshot is then
                    // left unchanged.
                    if (shrunkWidth > 0 && shrunkHeight > 0) {
                        Image image = TextUtils.shrinkImage(this.scrollImage, -snapshotDiff);
                        // snapshotZoom follows the animator, so each frame scales only by the step
                        // since the previous frame, starting from the already scaled snapshot.
                        snapshotZoom = zoomThread.targetZoom;

                        //draw white gaps
                        Graphics snapshotGraphics;
                        (snapshotGraphics = scrollImage.getGraphics()).setColor(0xffffff);
                        // Whites out the four margins around the shrunk image, which the larger
                        // old content would otherwise still fill.
                        snapshotGraphics.fillRect(0, 0, left, MapApp.screenHeight);
                        snapshotGraphics.fillRect(0, 0, MapApp.screenWidth, top);
                        snapshotGraphics.fillRect(left + shrunkWidth, 0, left, MapApp.screenHeight);
                        snapshotGraphics.fillRect(0, top + shrunkHeight, MapApp.screenWidth, top);

                        snapshotGraphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (snapshotDiff > 0) {
                    // A positive snapshotDiff enlarges the snapshot around its centre by
                    // 2^snapshotDiff.
                    Image image = TextUtils.zoomImageCentered(scrollImage, snapshotDiff);
                    snapshotZoom = zoomThread.targetZoom;
                    this.scrollImage.getGraphics().drawImage(image, 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                }

                int dx = this.dragDx;
                int dy = this.dragDy;

                // Drag offsets were collected at the current zoom and are moved to the animator's
                // scale. Example: zoomShift 1 turns a 10 px drag into 20 px.
                if (zoomShift > 0) {
                    dx <<= zoomShift;
                    dy <<= zoomShift;
                } else if (zoomShift < 0) {
                    dx >>= -zoomShift;
                    dy >>= -zoomShift;
                }

                target.drawImage(this.scrollImage, -dx, -dy, Graphics.TOP | Graphics.LEFT);

                //draw focus box
                if (zoomDiff < 0) {
                    zoomDiff = -zoomDiff;

                    // While the current zoom is below the animator's, a centred box of screen size
                    // >> zoomDiff is outlined, drawn as a black frame with a white frame inside.
                    // Example: zoomDiff = 1 on 240x320 gives a 120x160 box.
                    int boxWidth = MapApp.screenWidth >> zoomDiff;
                    int boxHeight = MapApp.screenHeight >> zoomDiff;
                    int boxX = MapApp.halfWidth - (boxWidth >> 1);
                    int boxY = MapApp.halfHeight - (boxHeight >> 1);
                    target.setColor(0);
                    target.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
                    target.setColor(0xffffff);
                    target.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
                }

                // Nothing but the scaled snapshot is drawn during the animation, and the overlay
                // gets false.
                return false;
            }

            // hasSnapshot means scrollImage holds a usable snapshot. It is drawn first, shifted by
            // the pan made since it was taken, so cells whose tiles are still missing show the old
            // map instead of white.
            if (this.hasSnapshot) {
                int dx = 0;
                int dy = 0;

                if (this.dragDx != 0 || this.dragDy != 0) {
                    dx = this.dragDx;
                    dy = this.dragDy;

                    if (zoomShift > 0) {
                        dx <<= zoomShift;
                        dy <<= zoomShift;
                    } else if (zoomShift < 0) {
                        dx >>= -zoomShift;
                        dy >>= -zoomShift;
                    }

                    // The snapshot is rebased: drag offsets and zoomShift go back to 0, because
                    // either it is refreshed from this frame below or it is dropped.
                    this.setScrollOffset(this.mapPosition.zoom, false);
                    this.zoomShift = 0;
                }

                target.drawImage(this.scrollImage, -dx, -dy, Graphics.TOP | Graphics.LEFT);
            }

            this.drawTiles(target);

            // Once every cell has a tile, the snapshot is no longer needed. While some cells are
            // missing, the frame just drawn into mapImage becomes the new snapshot, now with zero
            // offset.
            if (this.hasSnapshot && this.drawnTiles == this.tilesAcross * this.tilesDown) {
                this.hasSnapshot = false;
            }

            if (this.hasSnapshot) {
                this.scrollImage.getGraphics().drawImage(this.mapImage, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
            }

            // From here on routes, markers and labels go straight to the screen when no rotation
            // or enlargement is needed. Otherwise they stay in mapImage, which paint transforms.
            if (!MapApp.doubleSize && MapApp.rotation == 0) {
                targetGraphics.drawImage(this.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                target = targetGraphics;
            }

            try {
                //draw routes
                if (MapApp.routeStore.enabled) {
                    MapApp.routeStore.draw(target, mapPosition);
                }

                //draw markers
                MapPoint[] layers = controller.getMapLayers();
                boolean focusedInLayers = false;
                MapPoint topLayer = null;

                // This first pass only finds out whether the focused point is among the layers and
                // which layer has type 2; if several do, the last one wins. Both are drawn later
                // so that they end up on top.
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] == MapPoint.focusedPoint) {
                        focusedInLayers = true;
                    }

                    if (layers[i].type == 2) {
                        topLayer = layers[i];
                    }
                }

                //draw markers and labels
                boolean labelResult = focusedInLayers;
                // hoveredPoint is cleared before the marker passes. Whatever it holds afterwards
                // becomes selectedPoint and is drawn last, together with its label.
                MapPoint.hoveredPoint = null;

                // Draw order from bottom to top: plain layers, places, the type 2 layer, the
                // focused point, then the selection.
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] != MapPoint.focusedPoint && layers[i] != topLayer) {
                        layers[i].drawMarker(target, mapPosition);
                        // Display mode 5 ("All") labels every point, not only the selection.
                        if (MapApp.nameDisplayMode == 5) {
                            layers[i].drawLabel(target, mapPosition);
                        }
                    }
                }

                //draw place layer and poi markers
                Vector vector = controller.getPlaces();
                for (int i = 0; i < vector.size(); i++) {
                    MapPoint place;

                    if ((place = (MapPoint) vector.elementAt(i)) != MapPoint.focusedPoint) {
                        place.drawMarker(target, mapPosition);
                        if (MapApp.nameDisplayMode == 5) {
                            place.drawLabel(target, mapPosition);
                        }
                    }
                }

                System.gc();

                //draw the type 2 layer above the others
                if (topLayer != null) {
                    topLayer.drawMarker(target, mapPosition);
                }

                //draw focused point
                if (focusedInLayers) {
                    MapPoint.focusedPoint.drawMarker(target, mapPosition);
                }

                //draw current selection
                if ((MapPoint.selectedPoint = MapPoint.hoveredPoint) != null) {
                    MapPoint.selectedPoint.drawMarker(target, mapPosition);
                    labelResult = MapPoint.selectedPoint.drawLabel(target, mapPosition);
                }

                // The label result is only passed back in display mode 2. It starts as whether the
                // focused point is among the layers.
                if (MapApp.nameDisplayMode != 2) {
                    return false;
                }

                return labelResult;
            } catch (Exception e) {
                Logger.log(e, false, "exception caught");
            }

            return false;
        } catch (Exception e2) {
            Logger.log(e2, false, "Exception at Canvas.paint()");
            return false;
        }
    }

    /* =========================================================================
     * Input events and D-pad
     * ========================================================================= */

    /**
     * Runs a command bound to a custom key.
     *  0, 1 = toggle menu
     *  2..5 = move cursor in an open screen, or pan the map
     *  6 = zoom step up
     *  7 = zoom step down
     *  8 = select next map type
     *  9 = select previous map type
     * 10 = select
     */
    private void handleCommand(int type) {
        boolean menuOpen = !history.empty();

        switch (type) {
            case 0:
                // When both menu keys share one code, that key toggles either way. Otherwise key 0
                // only opens the menu and key 1 only closes it.
                if (
                        MapApp.keyBindings[1] == MapApp.keyBindings[0]
                                || history.empty()) {
                    toggleMenu();
                }
                break;
            case 1:
                if (
                        MapApp.keyBindings[1] == MapApp.keyBindings[0]
                                || !history.empty()) {
                    toggleMenu();
                }
                break;
            case 2:
                if (!menuOpen) {
                    if (MapApp.viewMode != 2) {
                        panByDirection(1);
                    }

                    break;
                }

                // With a screen open, in rotation 0 left goes back, right activates, and up and
                // down move the cursor. Each other rotation assigns the same four actions to
                // other keys to match the rotation.
                if (MapApp.rotation == 0) {
                    popScreen();
                } else if (MapApp.rotation == 1) {
                    scrollCursorNext();
                } else if (MapApp.rotation == 2) {
                    activateCursor();
                } else if (MapApp.rotation == 3) {
                    scrollCursorPrev();
                }

                repaint();
                break;
            case 3:
                if (!menuOpen) {
                    if (MapApp.viewMode != 2) {
                        panByDirection(3);
                    }

                    break;
                }

                if (MapApp.rotation == 0) {
                    activateCursor();
                } else if (MapApp.rotation == 1) {
                    scrollCursorPrev();
                } else if (MapApp.rotation == 2) {
                    popScreen();
                } else if (MapApp.rotation == 3) {
                    scrollCursorNext();
                }

                repaint();
                break;
            case 4:
                if (!menuOpen) {
                    if (MapApp.viewMode != 2) {
                        panByDirection(0);
                    }

                    break;
                }

                if (MapApp.rotation == 0) {
                    scrollCursorPrev();
                } else if (MapApp.rotation == 1) {
                    popScreen();
                } else if (MapApp.rotation == 2) {
                    scrollCursorNext();
                } else if (MapApp.rotation == 3) {
                    activateCursor();
                }

                repaint();
                break;
            case 5:
                if (!menuOpen) {
                    if (MapApp.viewMode != 2) {
                        panByDirection(2);
                    }

                    break;
                }

                if (MapApp.rotation == 0) {
                    scrollCursorNext();
                } else if (MapApp.rotation == 1) {
                    activateCursor();
                } else if (MapApp.rotation == 2) {
                    scrollCursorPrev();
                } else if (MapApp.rotation == 3) {
                    popScreen();
                }

                repaint();
                break;
            case 6:
                this.zoomThread.stepUp();
                break;
            case 7:
                this.zoomThread.stepDown();

                break;
            case 8:
                this.selectNextMapType();
                break;
            case 9:
                // If next and previous share one code, the key already runs next because index 8
                // matches first, so previous does nothing. With no enabled map type the search
                // below would never end.
                if (MapApp.keyBindings[8] == MapApp.keyBindings[9] ||
                        !hasEnabledMapType()) {
                    return;
                }

                // Searches backwards from the current type, wrapping below 0 to the last custom
                // type. Only a return leaves the loop, so case 9 never falls into case 10.
                for (int i2 = this.mapPosition.mapType - 1; ; i2--) {
                    if (i2 < 0) {
                        i2 += MapApp.mapTypeCount + MapApp.customCount;
                    }

                    // Indexes below mapTypeCount are built-in types checked in mapTypeEnabled.
                    // Higher indexes are custom types in customFlags, offset by mapTypeCount.
                    if (i2 >= MapApp.mapTypeCount || !MapApp.mapTypeEnabled[i2]) {
                        if (i2 < MapApp.mapTypeCount || !MapApp.customFlags[i2 - MapApp.mapTypeCount]) {
                            continue;
                        }
                    }

                    this.setMapType(i2);
                    return;
                }
            case 10:
                handleSelect();
                break;
        }
    }

    /**
     * Stops continuous panning when a custom key for a direction is released.
     *
     * @param kc the command index
     */
    private void handleKeyUp(int kc) {
        // Releasing a direction stops only the axis it moves. Left and right move along x in
        // rotation 0 and 2 but along y in the 90 and 270 degree modes; up and down work the
        // other way round.
        switch (kc) {
            case 2:
            case 3:
                if ((MapApp.rotation & 1) == 0) {
                    this.panThread.setDx(0);
                    return;
                }
                break;
            case 4:
            case 5:
                if ((MapApp.rotation & 1) != 0) {
                    this.panThread.setDx(0);
                    return;
                }
                break;
            default:
                return;
        }

        this.panThread.setDy(0);
    }

    /**
     * Handles key-press events including D-pad, numpad and softkeys.
     *
     * @param kc the key number
     */
    protected final void keyPressed(int kc) {
        if (this.keyMode == 2) {
            // An even step records the key. On an odd step the same key must be pressed again,
            // otherwise binding is abandoned.
            if ((this.customKeyStep & 1) == 0) {
                this.customKeyCodes[this.customKeyStep >> 1] = kc;
            } else if (kc != this.customKeyCodes[this
                    .customKeyStep >> 1]) {
                this.keyMode = 0;
                controller.showAlert(
                        Localization.getMessage("KEYBOARD"), Localization.getMessage("KEY_CANCEL"), true);
            }

            // Step 21 is the second press of the eleventh key; unless binding was abandoned, the
            // codes become MapApp.keyBindings, and customKeysActive makes the key handlers look them up.
            if (this.keyMode == 2 && this.customKeyStep == 21) {
                MapApp.customKeysActive = true;

                for (int i1 = 0; i1 < 11; i1++) {
                    MapApp.keyBindings[i1] = this.customKeyCodes[i1];
                }

                this.keyMode = 0;
                controller.showAlert(Localization.getMessage("KEYBOARD"), Localization.getMessage("CUSTOMKEYS_ACT"), true);
                controller.postAction(1);
            } else {
                this.customKeyStep++;
            }

            this.repaint();
            return;
        }

        boolean menuOpen = !history.empty();
        int item;

        //digit keys select items of the open screen
        if (menuOpen && isDigitKey(kc)) {
            // '1'..'9' (49..57) select items 0..8, and '0' (48) selects item 9.
            item = kc == KEY_NUM0 ? 9 : kc - KEY_NUM0 - 1;
            currentScreen.select(item);
            return;
        }

        // In reconnectOnFail mode only a fixed set of keys work, and none of them while
        // keysLocked. Custom bindings are not consulted.
        if (MapApp.reconnectOnFail) {
            if (!MapApp.keysLocked) {
                switch (kc) {
                    case -151:
                    case -101:
                    case -52:
                    case -39:
                    case -37:
                    case -31:
                    case 6:
                    case 42:
                    case 45:
                    case 97:
                    case 111:
                    case 112:
                        // These codes call stepDown unless an open screen or a device flag routes
                        // the key to handleGameAction. In rotation 2 or 3 the '*' key (42)
                        // calls stepUp instead.
                        if (MapApp.SONY_ERICSSON_JAVA && kc == -31 || !MapApp.canMotoGps && kc == -52 || menuOpen) {
                            this.handleGameAction(kc);
                            return;
                        }

                        if (MapApp.rotation >= 2 && kc == KEY_STAR) {
                            zoomThread.stepUp();
                            return;
                        }

                        zoomThread.stepDown();
                        return;

                    case -150:
                    case -100:
                    case -51:
                    case -38:
                    case -36:
                    case -30:
                    case 1:
                    case 35:
                    case 43:
                    case 105:
                    case 113:
                        if (!MapApp.canMotoGps && kc == -51 || menuOpen) {
                            this.handleGameAction(kc);
                            return;
                        }

                        if (MapApp.rotation >= 2 && kc == KEY_POUND) {
                            this.zoomThread.stepDown();
                            return;
                        }

                        this.zoomThread.stepUp();
                        return;

                    case -23:
                    case 10:
                        this.handleSelect();
                        return;

                    case -11:
                    case 8:
                    case 27:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 98:
                    case 99:
                    case 103:
                    case 108:
                    case 114:
                    case 117:
                    case 119:
                    case 122:
                    case 127:
                        return;

                    case 53:
                    case 100:
                        // Keys 53 and 100 suspend the tracking network worker; handleMenuKey
                        // resumes it on other unhandled keys.
                        MapApp.trackingSession.slideshow.suspend();
                        return;

                    default:
                        this.handleMenuKey(kc);
                        return;
                }
            }
        } else {
            //digit keys select items of the open screen
            menuOpen = !this.history.empty();

            if (menuOpen && isDigitKey(kc)) {
                currentScreen.select(
                        kc == KEY_NUM0 ? 9 : kc - KEY_NUM0 - 1);
                return;
            }

            // Custom bindings are tried first, and the first matching command index wins. Code 0
            // never matches.
            if (MapApp.customKeysActive && kc != 0) {
                for (int i4 = 0; i4 < 11; i4++) {
                    if (kc == MapApp.keyBindings[i4]) {
                        handleCommand(i4);
                        return;
                    }
                }
            }

            // Remembered so that a change of key mode gets repainted after the switch.
            int oldKeyMode = this.keyMode;

            switch (kc) {
                case -151:
                case -101:
                case -52:
                case -39:
                case -37:
                case -31:
                case 6:
                case 42:
                case 45:
                case 97:
                case 111:
                case 112:
                    if (MapApp.viewMode != 2) {
                        if ((MapApp.SONY_ERICSSON_JAVA && kc == -31) || (!MapApp.canMotoGps && kc == -52) ||
                                menuOpen) {
                            this.handleGameAction(kc);
                        } else if (MapApp.rotation >= 2 && kc == KEY_STAR) {
                            this.zoomThread.stepUp();
                        } else {
                            this.zoomThread.stepDown();
                        }
                    }

                    break;

                case -150:
                case -100:
                case -51:
                case -38:
                case -36:
                case -30:
                case 1:
                case 35:
                case 43:
                case 105:
                case 113:
                    if (MapApp.viewMode != 2) {
                        if ((!MapApp.canMotoGps && kc == -51) || menuOpen) {
                            this.handleGameAction(kc);
                        } else if (MapApp.rotation >= 2 && kc == KEY_POUND) {
                            this.zoomThread.stepDown();
                        } else {
                            this.zoomThread.stepUp();
                        }
                    }

                    break;

                case -23:
                case 10:
                    this.handleSelect();
                    break;

                case -11: {
                    int gameAction;

                    try {
                        gameAction = this.getGameAction(kc);
                    } catch (Exception e) {
                        gameAction = kc;
                    }

                    if (gameAction == 6) {
                        this.handleGameAction(kc);
                        break;
                    }
                }
                //otherwise handled like the back keys below

                case 8:
                case 27:
                case 127:
                    if (menuOpen) {
                        this.popScreen();
                    } else {
                        this.controller.confirmExit(true);
                    }

                    break;

                case 32:
                case 109:
                    this.toggleMenu();
                    break;

                case 48:
                    if (MapApp.viewMode != 2) {
                        this.selectNextMapType();
                        this.reloadTiles();
                    }

                    break;

                case 49:
                case 119:
                    if (MapApp.viewMode == 2) {
                        TrackRecorder.pauseTracking();
                    } else {
                        switch (this.keyMode) {
                            case 0:
                                this.controller.selectNextPlace();
                                break;
                            case 1:
                                this.panByDirection(4);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                case 50:
                case 108:
                    if (MapApp.viewMode == 2) {
                        TrackRecorder.resumeTracking();
                    } else {
                        switch (this.keyMode) {
                            case 0:
                                if (MapApp.routeStore.getItems().length == 0 &&
                                        MapApp.poiStore.getPlaces().length == 0) {
                                    MapPoint.focusedPoint = null;
                                    MapApp.routeStore.clear();
                                    BaseScreen.mainList.setSelectedIndex(3, true);
                                    MapApp.routeStore.open();
                                } else {
                                    MapApp.routeStore.close();
                                    MapApp.poiStore.resetState();
                                    MapPoint.focusedPoint = null;
                                }

                                try {
                                    this.controller.removePlacesOfClass(Class.forName("unnamed.GpsTrack"), false);
                                } catch (ClassNotFoundException e) {
                                    Logger.log(e, false, "can't remove tracks from display, class not found");
                                }

                                this.controller.refreshMapLayers(true, false);
                                break;
                            case 1:
                                this.panByDirection(0);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                case 51:
                case 114:
                    if (MapApp.viewMode != 2) {
                        switch (this.keyMode) {
                            case 0:
                                this.controller.selectPreviousPlace();
                                break;
                            case 1:
                                this.panByDirection(7);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                case 52:
                case 98:
                    if (MapApp.viewMode != 2) {
                        switch (this.keyMode) {
                            case 0:
                                MapApp.favoritePlaces.showAddMenu();
                                break;
                            case 1:
                                this.panByDirection(1);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                case 53:
                case 100:
                    if (MapApp.viewMode != 2) {
                        // Toggles between menu mode 0 and pan mode 1. Mode 2 never gets here,
                        // because binding returns early.
                        this.keyMode = 1 - this.keyMode;
                    }

                    break;

                case 54:
                case 103:
                    switch (this.keyMode) {
                        case 0:
                            if (MapApp.routeStore.isEmpty() ||
                                    MapApp.poiStore.isEmpty()) {
                                this.controller.showScreen(BaseScreen.detailList);
                            } else if (controller.locationSource != null) {
                                TrackRecorder.stopTracking();
                            }

                            break;
                        case 1:
                            this.panByDirection(3);
                            break;
                        default:
                            break;
                    }

                    break;

                case 55:
                case 122:
                    if (MapApp.viewMode == 2) {
                        MapApp.coordinateFormat = 0;
                        controller.showAlert(Localization.getMessage("COORDS"),
                                Localization.getMessage("COORD_FORM") + ' ' + Localization.getMessage("COORD_DMS"), false);
                    } else {
                        switch (this.keyMode) {
                            case 0:
                                // Cycles rotation through 0..3, so 3 + 1 wraps to 0. Flipping
                                // fullScreen before toggleLegend, which flips it back, re-lays out
                                // the rotated view without changing full-screen mode.
                                MapApp.rotation = MapApp.rotation + 1 & 3;
                                MapApp.fullScreen = !MapApp.fullScreen;
                                this.toggleLegend();
                                break;
                            case 1:
                                this.panByDirection(5);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                case 56:
                case 117:
                    if (MapApp.viewMode == 2) {
                        MapApp.coordinateFormat = 1;
                        controller.showAlert(Localization.getMessage("COORDS"),
                                Localization.getMessage("COORD_FORM") + ' ' + Localization.getMessage("COORD_DM"), false);
                    } else {
                        switch (this.keyMode) {
                            case 0:
                                this.toggleLegend();
                                break;
                            case 1:
                                this.panByDirection(2);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                case 57:
                case 99:
                    if (MapApp.viewMode == 2) {
                        MapApp.coordinateFormat = 2;
                        controller.showAlert(Localization.getMessage("COORDS"),
                                Localization.getMessage("COORD_FORM") + ' ' + Localization.getMessage("COORD_D"), false);
                    } else {
                        switch (this.keyMode) {
                            case 0:
                                if (controller.locationSource == null || controller.locationSource.getIndex() < 0) {
                                    ((FriendListScreen) this.controller.screens[MapController.friendsIndex]).refresh();
                                } else {
                                    controller.locationSource.toggleRecording();
                                }

                                break;
                            case 1:
                                this.panByDirection(6);
                                break;
                            default:
                                break;
                        }
                    }

                    break;

                default:
                    this.handleGameAction(kc);
                    break;
            }

            if (this.keyMode != oldKeyMode) {
                this.repaint();
            }
        }
    }

    /**
     * Handles keys by their game action.
     *
     * @param kc the keycode
     */
    private void handleGameAction(int kc) {
        boolean menuOpen = !history.empty();
        int gameAction = 0;

        try {
            gameAction = getGameAction(kc);
        } catch (Exception e) {
            gameAction = kc;
        }

        switch (gameAction) {
            case UP:
                if (!menuOpen && MapApp.viewMode == 1 &&
                        (MapApp.isWindowsMobile ||
                                MapApp.SONY_ERICSSON_JAVA_p1i) && this.hasPointerEvents()) {
                    //on touch devices the up key zooms
                    if (MapApp.rotation < 2) {
                        this.zoomThread.stepUp();
                    } else {
                        this.zoomThread.stepDown();
                    }

                    return;
                }

                this.handleCommand(4);
                break;
            case LEFT:
                this.handleCommand(2);
                break;
            case RIGHT:
                this.handleCommand(3);
                break;
            case DOWN:
                if (!menuOpen && MapApp.viewMode == 1 &&
                        (MapApp.isWindowsMobile ||
                                MapApp.SONY_ERICSSON_JAVA_p1i) && this.hasPointerEvents()) {
                    //on touch devices the down key zooms
                    if (MapApp.rotation < 2) {
                        this.zoomThread.stepDown();
                    } else {
                        this.zoomThread.stepUp();
                    }

                    return;
                }

                this.handleCommand(5);
                break;
            case FIRE:
                //soft keys -6 and -7 are handled as -51 and -52
                if (kc == -6 || kc == -7) {
                    // -6 - 45 = -51 and -7 - 45 = -52. Neither can reach this branch again, so the
                    // recursion ends after one call.
                    this.keyPressed(kc - 45);
                    break;
                }

                this.handleSelect();
                break;
            default:
                if (MapApp.fullScreen) {
                    // With fullScreen set, any listed soft key code
                    // toggles the menu.
                    for (int i = 0; i < this.softKeyCodes.length; i++) {
                        if (kc == this.softKeyCodes[i]) {
                            this.toggleMenu();
                            break;
                        }
                    }
                }
        }
    }

    /**
     * Handles keys not consumed by {@code keyPressed()} in reconnect mode.
     *
     * @param kc the keycode to handle
     */
    private void handleMenuKey(int kc) {
        if (MapApp.reconnectOnFail) {
            int gameAction = 0;

            try {
                gameAction = getGameAction(kc);
            } catch (Exception e) {
                gameAction = kc;
            }

            switch (gameAction) {
                case UP:
                    // Directions pan only while pendingFlag is set.
                    if (MapApp.pendingFlag) {
                        this.panByDirection(0);
                        return;
                    }

                    break;
                case LEFT:
                    if (MapApp.pendingFlag) {
                        this.panByDirection(1);
                        return;
                    }

                    break;
                case RIGHT:
                    if (MapApp.pendingFlag) {
                        this.panByDirection(3);
                        return;
                    }

                    break;
                case DOWN:
                    if (MapApp.pendingFlag) {
                        this.panByDirection(2);
                        return;
                    }

                    break;
                case FIRE:
                    if (kc != -6 && kc != -7) {
                        if (MapApp.pendingFlag) {
                            this.handleSelect();
                            return;
                        }

                        break;
                    }

                    // The same soft key re-dispatch as in handleGameAction.
                    this.keyPressed(kc - 45);
                    return;
                default:
                    MapApp.trackingSession.slideshow.resume();
                    break;
            }
        }
    }

    /**
     * Moves the cursor of the active screen to the next item.
     */
    private void scrollCursorNext() {
        // Wraps to 0 after the last item. A screen with itemCount 0 would throw
        // ArithmeticException here.
        currentScreen.selectedIndex = (currentScreen.selectedIndex + 1)
                % currentScreen.itemCount;
    }

    /**
     * Moves the cursor to the previous item. Adding itemCount before subtracting keeps the result
     * non-negative: index 0 of 5 items becomes 4.
     */
    private void scrollCursorPrev() {
        currentScreen.selectedIndex =
                (currentScreen.selectedIndex + currentScreen.itemCount - 1)
                        % currentScreen.itemCount;
    }

    /* =========================================================================
     * Navigation / panning helpers
     * ========================================================================= */

    /**
     * Activates the currently highlighted item in the active screen.
     */
    private void activateCursor() {
        currentScreen.select(
                currentScreen.selectedIndex);
    }

    /**
     * Handles the select/back action: activates the cursor of an open screen,
     * activates the selected point, or opens the search.
     */
    private void handleSelect() {
        // In reconnectOnFail mode the action needs pendingFlag and never opens the search.
        if (MapApp.reconnectOnFail) {
            if (!MapApp.pendingFlag) {
                return;
            }

            if (MapPoint.selectedPoint != null) {
                MapPoint.selectedPoint.showInfo();
                return;
            }
        } else {
            if (!history.empty()) {
                this.activateCursor();
                return;
            }

            if (MapApp.viewMode == 2) {
                return;
            }

            if (MapPoint.selectedPoint != null) {
                MapPoint.selectedPoint.showInfo();
                return;
            }

            controller.showPlacesList();
        }
    }

    /**
     * Pops the current screen off the stack. If it was the last visible screen,
     * clears all layers.
     */
    private void popScreen() {
        try {
            // Popping an empty stack throws EmptyStackException, which is ignored when no screen
            // is open.
            history.pop();

            if (history.empty()) {
                clearScreens();
            } else {
                currentScreen = (MenuScreen) history.peek();

                // On returning to screen type 0 or 1 with pending changes, what was saved is
                // reported first.
                if (MenuScreen.dirty &&
                        (currentScreen.menuType == 0 ||
                                currentScreen.menuType == 1)) {
                    finishChanges();
                }
            }

            repaint();
        } catch (EmptyStackException stackException) {
        }
    }

    /**
     * Opens the default screen when none is active,
     * or closes all screens when one is already open.
     */
    protected final void toggleMenu() {
        if (history.empty()) {
            pushScreen(MapApp.viewMode == 1 ? 0 : 1);
        } else {
            clearScreens();
            this.repaint();
        }
    }

    /* =========================================================================
     * Menu, section and user navigation
     * ========================================================================= */

    /**
     * Finishes pending changes, then removes all screens.
     */
    private void clearScreens() {
        if (MenuScreen.dirty) {
            finishChanges();
        }

        history.removeAllElements();
        currentScreen = null;
    }

    /**
     * Clears the dirty flag, tells the user what was saved and shows menu 1.
     */
    private void finishChanges() {
        MenuScreen.dirty = false;

        if (MenuScreen.savedText.length() > 0) {
            controller.showAlertThen(
                    Localization.getMessage("SAVED_T"),
                    Localization.getMessage("SAVED") + '\n' + MenuScreen.savedText + '\n', null
            );
        }

        MenuScreen.savedText = "";
        controller.postAction(1);
    }

    /* =========================================================================
     * Menu command handlers
     * ========================================================================= */

    /**
     * Pans the map in a direction, rotated to match the display orientation.
     *
     * @param direction direction number:
     *                  0 = up, 1 = left, 2 = down, 3 = right,
     *                  4 = up-left, 5 = down-left,
     *                  6 = down-right, 7 = up-right
     */
    private void panByDirection(int direction) {
        // The table holds four cardinal entries and four diagonal ones. Adding rotation rotates
        // a direction within its own group, one table step per 90 degrees. Example: in rotation
        // 1, up (0) becomes left (1) and up-left (4) becomes down-left (5).
        int count = DIRECTIONS.length >> 1;
        int idx;

        if (direction < count) {
            idx = (direction + MapApp.rotation) % count;
        } else {
            idx = count + ((direction + MapApp.rotation) % count);
        }

        int idir = DIRECTIONS[idx][0];
        int jdir = DIRECTIONS[idx][1];

        // With smoothPan, panning runs continuously through panThread at 2 units per axis
        // until release. Otherwise each press moves the view by 16 px.
        if (MapApp.smoothPan) {
            if (idir != 0 && jdir != 0) {
                this.panThread.setVelocity(idir << 1, jdir << 1);
            } else if (idir != 0) {
                this.panThread.setDx(idir << 1);
            } else if (jdir != 0) {
                this.panThread.setDy(jdir << 1);
            }

            return;
        }

        idir <<= 4;
        jdir <<= 4;

        // During a zoom animation the step is scaled by 2 to the power of the animator's zoom
        // minus the current one. Example: one level above gives 32 px.
        if (this.zoomThread.isPending()) {
            int zoomDiff;

            if ((zoomDiff = this.zoomThread.targetZoom - this.mapPosition.zoom) > 0) {
                idir <<= zoomDiff;
                jdir <<= zoomDiff;
            } else if (zoomDiff < 0) {
                idir >>= -zoomDiff;
                jdir >>= -zoomDiff;
            }
        }

        this.panBy(idir, jdir);
    }

    /**
     * Rebuilds the top screen, preserving the cursor position, and marks
     * the state dirty.
     */
    protected final void reloadScreen() {
        int savedType = currentScreen.menuType;

        try {
            if (this.currentScreen == null ||
                    this.currentScreen.menuType != savedType) {
                //menu is not top screen, avoid stack pop
            } else {
                // Rebuilding is a pop and a push of the same type. The old cursor is kept if the
                // new screen still has that many items.
                int savedIndex = this.currentScreen.selectedIndex;

                this.history.pop();
                this.pushScreen(savedType);

                if (savedIndex < this.currentScreen.itemCount) {
                    this.currentScreen.selectedIndex = savedIndex;
                }

                this.repaint();
            }
        } catch (EmptyStackException e) {
        }


        MenuScreen.dirty = true;
    }

    /* =========================================================================
     * Tile management and map-position state
     * ========================================================================= */

    /**
     * Main menu actions.
     *
     * @param item item selected
     */
    protected final void runMainMenu(int item) {
        switch (item) {
            case 0:
                clearScreens();
                controller.showLanguageDownload();
                break;
            case 1:
                pushScreen(14);
                break;
            case 2:
                pushScreen(6);
                break;
            case 3:
                pushScreen(11);
                break;
            case 4:
                controller.showMapScreen();
                break;
            case 5:
                pushScreen(15);
                break;
            case 6:
                pushScreen(16);
                break;
            case 7:
                controller.showConfirm(3,
                        Localization.getMessage("LOAD_DEF"), Localization.getMessage("CONF_LOAD_DEF"));
                break;
            case 8:
                pushScreen(18);
                break;
            case 9:
                controller.showBacklightSettings();
                break;
            case 10:
                controller.showOverlaySettings();
                break;
        }
    }

    /**
     * Map menu actions. Case 1 flips doubleSize and fullScreen; toggleLegend flips fullScreen back,
     * so only the layout is redone at the new size.
     */
    protected final void runMapMenu(int item) {
        switch (item) {
            case 0:
                MenuScreen.dirty = true;
                this.toggleLegend();
                this.updateOverlay();
                this.reloadScreen();
                return;
            case 1:
                MapApp.doubleSize = !MapApp.doubleSize;
                MapApp.fullScreen = !MapApp.fullScreen;
                this.toggleLegend();
                this.updateOverlay();
                this.reloadScreen();
                return;
            case 2:
                controller.showMapTypeSettings();
                return;
            case 3:
                this.pushScreen(10);
                break;
            case 4:
                this.pushScreen(7);
                return;
            case 5:
                this.pushScreen(8);
                return;
            case 6:
                this.pushScreen(9);
                return;
            default:
        }
    }

    /**
     * Tools menu actions; loading a file needs canFileAccess.
     */
    protected final void runToolsMenu(int item) {
        switch (item) {
            case 0:
                controller.showSaveForm();
                break;
            case 1:
                if (!MapApp.canFileAccess) {
                    this.controller.showAlert(Localization.getMessage("ERROR"), Localization.getMessage("FILESYS_NOT_SUP"), false);
                    return;
                }

                controller.showLoadForm();
                break;
            case 2:
                controller.showScreen(controller.serviceList);
                break;
            case 3:
                pushScreen(13);
                break;
            case 4:
                controller.showTrackForm();
                break;
            case 5:
                this.controller.showRouteForm();
                break;
            case 6:
                MapApp.saveOnExit = !MapApp.saveOnExit;
                this.reloadScreen();
                break;
            case 7:
                MapApp.layerVisible = !MapApp.layerVisible;
                this.reloadScreen();
        }
    }

    /**
     * GPS menu actions; shows an alert when no GPS is available.
     *
     * @param item item selected
     */
    protected final void runGpsMenu(int item) {
        if (controller.locationSource == null) {
            controller.showAlert(
                    Localization.getMessage("GPS_NA"), Localization.getMessage("GPS_NOT_AVAIL"), false);
            return;
        }

        switch (item) {
            case 0:
                controller.showGpsSettings();
                break;
            case 1:
                controller.showMobileTrackSettings();
                break;
            case 2:
                controller.showWebTrackSettings(false);
                break;
            case 3:
                // The GPS info view (viewMode 2) and the map (viewMode 1) take turns.
                this.clearScreens();
                MapApp.viewMode = 3 - MapApp.viewMode;
                this.repaint();
                break;
        }
    }

    /**
     * Key menu = 0: start custom key binding, 1: ask to load default keys.
     *
     * @param item item selected
     */
    protected final void runKeyMenu(int item) {
        switch (item) {
            case 0:
                //remap keys
                this.keyMode = 2;
                this.customKeyStep = 0;
                clearScreens();
                this.repaint();
                break;
            case 1:
                this.clearScreens();
                controller.showConfirm(6,
                        Localization.getMessage("LOAD_DEF"), Localization.getMessage("CONF_LOAD_KEYS"));
        }
    }

    /**
     * Options menu = 0: toggle memory saving, 1: downloads,
     * 2: toggle auto update.
     *
     * @param item item selected
     */
    protected final void runOptionsMenu(int item) {
        switch (item) {
            case 0:
                // memSave changes whether the buffer keeps decoded images, so the buffer is
                // resized with useOffscreen set.
                MapApp.memSave = !MapApp.memSave;
                MapApp.smoothPan = false;
                this.initTileBuffer(true);
                this.reloadScreen();
                break;
            case 1:
                this.controller.showHelpItem(4);
                break;
            case 2:
                MapApp.useGzip = !MapApp.useGzip;
                this.reloadScreen();
                break;
        }
    }

    /**
     * Info menu actions.
     */
    protected final void runInfoMenu(int item) {
        switch (item) {
            case 0:
                pushScreen(17);
                break;
            case 1:
                controller.showSettings();
                break;
            case 2:
                MapApp.nokiaUserAgent = !MapApp.nokiaUserAgent;
                this.reloadScreen();
                break;
            case 3:
                controller.showHelpList();
                break;
        }
    }

    /**
     * Track menu actions.
     *
     * @param item item selected
     */
    protected final void runTrackMenu(int item) {
        switch (item) {
            case 0:
                clearScreens();
                controller.locationSource.toggleRecording();
                break;
            case 1:
                clearScreens();
                TrackRecorder.stopTracking();
                break;
            case 2:
                TrackRecorder.pauseTracking();
                reloadScreen();
                break;
            case 3:
                TrackRecorder.resumeTracking();
                reloadScreen();
                break;
            case 4:
                pushScreen(14);
                break;
        }
    }

    /* =========================================================================
     * Key / pointer event handling
     * ========================================================================= */

    /**
     * @param key key number
     * @return true if key number represents a keypad digit, '*' or '#'
     */
    private static boolean isDigitKey(int key) {
        // KEY_NUM0..KEY_NUM9 are the contiguous codes 48..57; '*' is 42 and '#' is 35.
        if (key >= KEY_NUM0 && key <= KEY_NUM9
                || key == KEY_STAR || key == KEY_POUND) {
            return true;
        }

        return false;
    }

    /**
     * Opens the GPS screen matching the GPS state.
     */
    private void openGpsScreen() {
        if (controller.locationSource == null) {
            return;
        }

        if (controller.locationSource.getIndex() < 0) {
            this.pushScreen(14);
        } else {
            this.pushScreen(5);
        }
    }

    /**
     * Runs an item of the navigation menu.
     *
     * @param item the item index
     */
    protected final void handleNavAction(int item) {
        // Item numbers mean different actions depending on viewMode: viewMode 1 uses items 1..10,
        // the other layout 1..6.
        if (MapApp.viewMode == 1) {
            switch (item) {
                case 1:
                    this.clearScreens();
                    MapApp.routeStore.showList();
                    break;
                case 2:
                    this.clearScreens();
                    MapApp.favoritePlaces.refresh();
                    break;
                case 3:
                    this.pushScreen(2);
                    this.repaint();
                    break;
                case 4:
                    this.clearScreens();
                    this.controller.showGotoForm();
                    break;
                case 5:
                    this.clearScreens();

                    if (this.keyMode != 1) {
                        this.keyMode = 1;
                    } else {
                        this.keyMode = 0;
                    }

                    this.repaint();
                    break;
                case 6:
                    this.openGpsScreen();
                    break;
                case 7:
                    this.pushScreen(3);
                    this.repaint();
                    break;
                case 8:
                    this.clearScreens();
                    this.controller.handleInviteScreen(this);
                    break;
                case 9:
                    this.pushScreen(4);
                    this.repaint();
                    break;
                case 10:
                    this.clearScreens();
                    this.controller.confirmExit(MapApp.confirmExit);
                    break;
                default:
            }
        } else {
            switch (item) {
                case 1:
                    this.clearScreens();
                    TrackRecorder.stopTracking();
                    break;
                case 2:
                    this.openGpsScreen();
                    break;
                case 3:
                    this.pushScreen(3);
                    this.repaint();
                    break;
                case 4:
                    this.controller.handleInviteScreen(this);
                    break;
                case 5:
                    this.pushScreen(4);
                    this.repaint();
                    break;
                case 6:
                    this.controller.confirmExit(MapApp.confirmExit);
                    break;
                default:
            }
        }
    }

    /**
     * Called when a key is held down (may generate multiple key-repeated events).
     *
     * @param kc the key number
     */
    protected final void keyRepeated(int kc) {
        if (this.keyMode == 2) {
            return;
        }

        if (MapApp.customKeysActive && kc != 0) {
            for (int i = 0; i < 11; i++) {
                if (
                        kc == MapApp.keyBindings[i]) {

                    int j = i;
                    // Only pan commands (2..5) and step commands (6, 7) repeat while held. Menu,
                    // map-type and back commands fire once.
                    if (j != 4 && j != 5 && j != 2 && j != 3 && j != 6 && j != 7) {
                        return;
                    }

                    this.handleCommand(j);
                    return;
                }
            }
        }


        if (isDigitKey(kc)) {
            // '*' and '#' repeat as presses. Digits 1..9 other than 5 repeat only in pan mode and
            // only without smoothPan, where panning already continues until release.
            if (kc == KEY_STAR || kc == KEY_POUND) {
                this.keyPressed(kc);
                return;
            }

            if (this.keyMode == 1 && !MapApp.smoothPan &&
                    kc >= KEY_NUM1 && kc
                    <= KEY_NUM9 && kc != KEY_NUM5) {
                this.keyPressed(kc);
                return;
            }
        }

        int gameAction = 0;

        try {
            gameAction = getGameAction(kc);
        } catch (Exception e) {
            gameAction = kc;
        }

        // Other keys repeat only for the four directions.
        if (gameAction != UP && gameAction != DOWN &&
                gameAction != LEFT && gameAction != RIGHT) {
            return;
        }

        this.keyPressed(kc);
    }

    /**
     * Called when a key is released.
     *
     * @param kc the key number
     */
    protected final void keyReleased(int kc) {
        if (
                this.keyMode == 2) {
            return;
        }

        // With a screen open, digit releases are ignored.
        if (!this.history.empty()) {
            //digit keys belong to the open screen
            if (isDigitKey(kc)) {
                return;
            }
        }

        if (MapApp.customKeysActive && kc != 0) {
            for (int i = 0; i < 11; i++) {
                if (kc == MapApp.keyBindings[i]) {
                    this.handleKeyUp(i);
                    return;
                }
            }
        }


        // Releasing a pan digit in pan mode stops motion on both axes.
        if (isDigitKey(kc) && this.keyMode == 1 &&
                kc >= KEY_NUM1 && kc <= KEY_NUM9
                && kc != KEY_NUM5) {
            this.panThread.setVelocity(0, 0);
            return;
        }

        int gameAction = 0;

        try {
            gameAction = getGameAction(kc);
        } catch (Exception e) {
            gameAction = kc;
        }

        switch (gameAction) {
            case UP:
                this.handleKeyUp(4);
                return;
            case LEFT:
                this.handleKeyUp(2);
                return;
            case RIGHT:
                this.handleKeyUp(3);
                return;
            case DOWN:
                this.handleKeyUp(5);
            default:
        }
    }

    /**
     * Handles a pointer-press event. Passes it to the overlay first, otherwise
     * stores the coordinates for subsequent drag calculation.
     *
     * @param x pointer x position
     * @param y pointer y position
     */
    protected final void pointerPressed(int x, int y) {
        if (this.controller.display.getCurrent() != this) {
            return;
        }

        if (this.keyMode == 2) {
            return;
        }

        // Pointer positions are in canvas pixels, so they are halved to match the half-size map of
        // doubleSize.
        if (MapApp.doubleSize) {
            x >>= 1;
            y >>= 1;
        }

        // Maps canvas coordinates back into the unrotated map frame, inverting the rotation used
        // when painting. Example, rotation 2: (10, 20) becomes (screenWidth - 10, screenHeight
        // - 20).
        if (MapApp.rotation == 1) {
            int oldX = x;
            x = y;
            y = MapApp.screenHeight - oldX;
        } else if (MapApp.rotation == 2) {
            x = MapApp.screenWidth - x;
            y = MapApp.screenHeight - y;
        } else if (MapApp.rotation == 3) {
            int oldX = x;
            x = MapApp.screenWidth - y;
            y = oldX;
        }

        // The overlay gets the press first. If it takes the press, the following drag is ignored
        // until release.
        if (this.overlay.handlePointer(x, y)) {
            this.pointerHandled = true;
            return;
        }

        if (MapApp.viewMode == 2) {
            return;
        }

        this.pointerX = x;
        this.pointerY = y;
    }

    /**
     * Handles pointer-motion events (drag). Uses previous and current pointer
     * coordinates to compute the pan offset, adjusted for a pending zoom.
     *
     * @param x pointer x position
     * @param y pointer y position
     */
    protected final void pointerDragged(int x, int y) {
        if (!this.pointerHandled &&
                this.controller.display.getCurrent() == this) {
            if (this.keyMode == 2) {
                return;
            }

            if (MapApp.viewMode == 2) {
                return;
            }

            if (MapApp.doubleSize) {
                x >>= 1;
                y >>= 1;
            }

            MapApp.lastMoveTime = System.currentTimeMillis();

            if (MapApp.rotation == 1) {
                int oldX = x;
                x = y;
                y = MapApp.screenHeight - oldX;
            } else if (MapApp.rotation == 2) {
                x = MapApp.screenWidth - x;
                y = MapApp.screenHeight - y;
            } else if (MapApp.rotation == 3) {
                int oldX = x;
                x = MapApp.screenWidth - y;
                y = oldX;
            }

            // Previous minus current, so moving the finger right moves the view left and the map
            // follows the finger.
            int dx = this.pointerX - x;
            int dy = this.pointerY - y;

            // The same zoom-animation scaling as in panByDirection.
            if (this.zoomThread.isPending()) {
                int zoomDiff;

                if ((zoomDiff = this.zoomThread.targetZoom - this.mapPosition.zoom) > 0) {
                    dx <<= zoomDiff;
                    dy <<= zoomDiff;
                } else if (zoomDiff < 0) {
                    dx >>= -zoomDiff;
                    dy >>= -zoomDiff;
                }
            }

            this.shiftView(dx, dy);
            // The new point becomes the base for the next drag event, so no movement is counted
            // twice.
            this.pointerX = x;
            this.pointerY = y;

            this.computeTileBounds();

            // New tiles are requested only when an edge crosses a tile border; otherwise a repaint
            // is enough.
            if (crossesTileBoundary(dx, dy)) {
                this.requestTiles();
                this.controller.updateLayers(false, true);
            } else {
                controller.updateLayers(false, false);
                repaint();
            }
        }
    }

    /**
     * Handles pointer-release events; stops overlay-driven panning.
     *
     * @param x pointer x position
     * @param y pointer y position
     */
    protected final void pointerReleased(int x, int y) {
        if (this.controller.display.getCurrent() != this) {
            return;
        }

        if (this.keyMode == 2) {
            return;
        }

        // A press taken by the overlay may have started a motion. Releasing it stops the motion
        // and accepts drags again.
        if (this.pointerHandled) {
            this.panThread.setVelocity(0, 0);
            this.pointerHandled = false;
            return;
        }

        if (MapApp.viewMode == 2) {
            return;
        }
    }

    /* =========================================================================
     * Listener delegates and interaction
     * ========================================================================= */

    /**
     * Resets the pan deltas for a new snapshot zoom level and, if requested,
     * captures the current tiles into the scroll snapshot.
     *
     * @param zoom    zoom level of the snapshot
     * @param capture true to capture a new snapshot if none is held
     */
    final void setScrollOffset(int zoom, boolean capture) {
        this.snapshotZoom = zoom;
        this.dragDx = 0;
        this.dragDy = 0;

        // Only a missing snapshot is captured; an existing one is kept, with its offsets reset.
        if (capture && !this.hasSnapshot) {
            Graphics graphics;
            (graphics = this.scrollImage.getGraphics()).setColor(0xffffff);
            graphics.fillRect(0, 0, MapApp.screenWidth, MapApp.screenHeight);
            this.drawTiles(graphics);
            this.hasSnapshot = true;
        }
    }

    /**
     * Moves the map position by the given offset, clamped vertically to the
     * map, and accumulates the applied offset.
     *
     * @param offsetX horizontal pixel offset
     * @param offsetY vertical pixel offset
     */
    private void shiftView(int offsetX, int offsetY) {
        // After any real move the view is no longer centred on currentMap, so setZoom and
        // setMapType work from the position itself instead.
        if (offsetX != 0 || offsetY != 0) {
            this.currentMap = null;
        }

        // x is not limited here; only y is held within the map.
        this.mapPosition.tileX += offsetX;
        this.mapPosition.tileY += offsetY;

        //clamp to the top and bottom map edges
        if (this.mapPosition.tileY < 0) {
            // A clamped move reduces offsetY by the overshoot, so the accumulated drag matches the
            // movement really made. Example: y 10 moved by -30 ends at 0, with offsetY -10.
            offsetY += this.mapPosition.tileY;
            this.mapPosition.tileY = 0;
        } else {
            // Map height in pixels at this zoom is 1 << (25 - zoom), because shift binds more
            // weakly than minus. Example: zoom 17 is 256 px, a single tile, and zoom 16 is 512 px.
            // minZoom -5 gives 1 << 30, which still fits in an int.
            int mapHeight = 1 << 25 - this.mapPosition.zoom;

            if (this.mapPosition.tileY >= mapHeight) {
                offsetY -= this.mapPosition.tileY - mapHeight;
                this.mapPosition.tileY = mapHeight;
            }
        }

        // These totals tell paintMap how far to shift the snapshot until it is rebased.
        this.dragDx += offsetX;
        this.dragDy += offsetY;
    }

    /**
     * Pans the map by the specified offset and requests new tiles if the view
     * now overlaps a tile boundary.
     *
     * @param offsetX horizontal pixel offset
     * @param offsetY vertical pixel offset
     */
    protected final void panBy(int offsetX, int offsetY) {
        this.shiftView(offsetX, offsetY);
        this.overlay.updateScaleBar();
        this.computeTileBounds();

        if (crossesTileBoundary(offsetX, offsetY)) {
            this.requestTiles();
            this.controller.updateLayers(false, true);
        } else {
            controller.updateLayers(false, false);
        }
    }

    /* =========================================================================
     * Map rendering and preview
     * ========================================================================= */

    /**
     * @param dx horizontal pixel offset
     * @param dy vertical pixel offset
     * @return true if the pan crosses a 256-px tile boundary
     */
    private boolean crossesTileBoundary(int dx, int dy) {
        // Compares the tile column and row of each viewport edge before and after the move. >> 8
        // floors for negatives too, so -1 >> 8 is -1. Example: a left edge moving from 250 to 260
        // goes from column 0 to column 1, and the result is true.
        int left = this.mapPosition.tileX - MapApp.halfWidth;
        int top = this.mapPosition.tileY - MapApp.halfHeight;
        int right = left + MapApp.screenWidth - 1;
        int bottom = top + MapApp.screenHeight - 1;

        if (left >> 8 == left - dx >> 8 &&
                top >> 8 == top - dy >> 8 && right >> 8 == right - dx >> 8
                && bottom >> 8 == bottom - dy >> 8) {
            return false;
        }

        return true;
    }

    /**
     * Clears the download queue, then requests fresh tiles.
     */
    public final synchronized void reloadTiles() {
        this.tileQueue.clearQueue();
        this.requestTiles();
    }

    /**
     * Centres the map on a location, keeping the current zoom level and map type.
     *
     * @param map    the location to view
     * @param faster unused
     * @param record true to store the time of the change
     */
    public final void setMap(GeoPoint map, boolean faster, boolean record) {
        // Before startMap there is no mapPosition, so the zoom and type of the first session point
        // are used.
        TileCoord current = this.mapPosition == null ?
                MapApp.favoritePlaces.favorites[0].screenPoint : this.mapPosition;

        this.setMapPosition(map, current.zoom, current.mapType, true, record);
    }

    /**
     * Sets the map position to the given location, zoom and type.
     *
     * @param map     the location to centre on
     * @param zoom    Initial zoom level
     * @param mapType map type
     * @param refreshLayers true to refresh the controller view
     * @param record  true to store the time of the change
     */
    public final void setMapPosition(GeoPoint map, int zoom, int mapType,
                                     boolean refreshLayers, boolean record) {
        this.currentMap = map;
        TileCoord old = this.mapPosition;
        int oldType = this.mapPosition == null ? -1 : this.mapPosition.mapType;

        // Clamped before storing, so parked values are in range too.
        if (zoom < minZoom(mapType)) {
            zoom = minZoom(mapType);
        }

        if (zoom > maxZoom(mapType)) {
            zoom = maxZoom(mapType);
        }


        synchronized (this) {
            // Until startMap has finished, the request is parked. startMap applies it only if it
            // finds no position yet.
            if (!this.initialized) {
                this.pendingMap = map;
                this.pendingZoom = zoom;
                this.pendingMapType = mapType;
            } else {
                this.mapPosition = GeoPoint.pointToTile(map, zoom, mapType);
                clampZoom();
            }
        }

        // A new map type always drops the snapshot. A new zoom drops it too, unless setZoom is
        // re-centring, which keeps it.
        if (this.mapPosition != null) {
            if (old.mapType != mapType) {
                this.hasSnapshot = false;
            } else if (old.zoom != zoom) {
                if (!this.recentering) {
                    this.hasSnapshot = false;
                }
            }

            if (this.overlay != null) {
                this.overlay.updateScaleBar();
            }

            this.computeTileBounds();

            if (refreshLayers) {
                this.controller.updateLayers(false, true);
            }

            MapApp.routeStore.refresh();

            if (controller.locationSource != null) {
                MapApp.lastMoveTime = record ? System.currentTimeMillis() : 0L;
            }

            this.requestTiles();
        }

        // Leaving map type 3 frees the pixel tables that setMapType builds when entering it. Type-3
        // tiles still queued need them for their URLs, so the queue is refilled first.
        if (oldType == 3 && mapType != 3) {
            this.reloadTiles();
            MapTile.clearPixelTables();
        }
    }

    /**
     * Changes the zoom level, keeping the view centre.
     *
     * @param newZoom the new zoom level
     */
    public final void setZoom(int newZoom) {
        // While the view is still centred on a known location, it is re-projected at the new zoom.
        // Halving and doubling x and y drops the low bit, so repeated zooming by shifts alone
        // could move the centre by a pixel each time.
        if (this.currentMap != null) {
            this.recentering = true;
            this.setMapPosition(
                    this.currentMap, newZoom, this.mapPosition.mapType, true, false);
            this.recentering = false;
            return;
        }

        int oldZoom = this.mapPosition.zoom;

        // Map type 3 is always re-projected through a GeoPoint instead of being shifted.
        if (this.mapPosition.mapType == 3) {
            this.setMapPosition(GeoPoint.tileToPoint(
                    this.mapPosition), newZoom, this.mapPosition.mapType, true, true);
        } else if (newZoom > oldZoom) {
            // Each level up halves the pixel coordinates and each level down doubles them. Steps
            // stop at the type's max or min zoom. Example: going from zoom 10 to 11 turns x 40000
            // into 20000.
            for (int i1 = oldZoom; i1 < newZoom; i1++) {
                if (this.mapPosition.zoom != maxZoom(this.mapPosition.mapType)) {
                    this.mapPosition.zoom++;
                    this.mapPosition.tileX >>= 1;
                    this.mapPosition.tileY >>= 1;
                }
            }
        } else {
            for (int i1 = newZoom; i1 < oldZoom; i1++) {
                if (this.mapPosition.zoom != minZoom(this.mapPosition.mapType)) {
                    this.mapPosition.zoom--;
                    this.mapPosition.tileX <<= 1;
                    this.mapPosition.tileY <<= 1;
                }
            }
        }

        this.computeTileBounds();
        this.overlay.updateScaleBar();
        this.controller.updateLayers(false, true);

        MapApp.routeStore.refresh();
    }

    /**
     * Sets a new map type (tile source).
     *
     * @param newMapType the map type number
     */
    protected final void setMapType(int newMapType) {
        TileCoord position = this.mapPosition;

        // The tables are built before the position moves to map type 3; setMapPosition frees them
        // again when the view leaves type 3.
        if (newMapType == 3 && this.mapPosition.mapType != 3) {
            MapTile.initPixelTables();
        }

        if (this.currentMap != null) {
            this.setMapPosition(this.currentMap, this.mapPosition.zoom, newMapType, true, true);
        } else {
            this.setMapPosition(GeoPoint.tileToPoint(
                    position), this.mapPosition.zoom, newMapType, true, true);
        }

        this.clampZoom();
        // The snapshot shows the old map type, so it is dropped.
        this.hasSnapshot = false;
        //triggers loading
        this.requestTiles();
    }

    /**
     * @param mapType the map type number
     * @return supported minimum zoom level of map type
     */
    public static int minZoom(int mapType) {
        if (mapType == 16 || mapType == 17) {
            return -5;
        } else if (mapType == 18) {
            return 2;
        } else if (mapType == 20 || mapType == 21 || mapType == 22 ||
                mapType == 23 || mapType == 24 ||
                mapType == 3) {
            return 0;
        }

        return -2;
    }

    /**
     * @param mapType the map type number
     * @return supported maximum zoom level of map type
     */
    public static int maxZoom(int mapType) {
        if (mapType == 15 || mapType == 16 ||
                mapType == 17 ||
                mapType == 18 ||
                mapType == 19) {
            return 17;
        }

        return 16;
    }

    /* =========================================================================
     * Zoom, map-type and image resources
     * ========================================================================= */

    /**
     * Updates the scale-bar information.
     */
    public final void updateOverlay() {
        if (this.overlay != null) {
            this.overlay.updateScaleBar();
        }
    }

    /**
     * Checks whether any built-in or custom map type is currently enabled.
     *
     * @return true if at least one map type is available
     */
    private static boolean hasEnabledMapType() {
        for (int i = 0; i < MapApp.mapTypeCount; i++) {
            if (MapApp.mapTypeEnabled[i]) {
                return true;
            }
        }

        for (int i = 0; i < MapApp.customCount; i++) {
            if (MapApp.customFlags[i]) {
                return true;
            }
        }

        return false;
    }

    /* ---- Map controls -------------------------------------------- */

    /**
     * Switches to the next enabled map type in cycle order.
     */
    protected final void selectNextMapType() {
        // With no enabled type the loop below would never end.
        if (!hasEnabledMapType()) {
            return;
        }

        int i = this.mapPosition.mapType + 1;

        while (true) {
            // Wraps past the last custom type back to built-in type 0.
            if (i >= MapApp.mapTypeCount +
                    MapApp.customCount) {
                i -= MapApp.mapTypeCount + MapApp.customCount;
            }

            if (i < MapApp.mapTypeCount && MapApp.mapTypeEnabled[i] ||
                    i >= MapApp.mapTypeCount &&
                            MapApp.customFlags[i - MapApp.mapTypeCount]) {
                break;
            }

            i++;
        }

        this.setMapType(i);
    }

    /**
     * Toggles full-screen mode, resizes the view and requests new tiles
     * so the viewport stays aligned with the updated draw area.
     */
    private void toggleLegend() {
        int i = 0;
        int j = 0;

        if (this.mapPosition != null) {
            // Keeps the top-left map pixel fixed while the viewport size changes, not the centre.
            // Example: x 500 with halfWidth 120 gives left edge 380; if halfWidth becomes 160, the
            // new x is 540.
            i = this.mapPosition.tileX - MapApp.halfWidth;
            j = this.mapPosition.tileY - MapApp.halfHeight;
        }

        MapApp.fullScreen = !MapApp.fullScreen;
        this.setFullScreenMode(MapApp.fullScreen);
        this.resizeView();
        this.updateCommands();

        if (this.mapPosition != null) {
            this.mapPosition.tileX = i + MapApp.halfWidth;
            this.mapPosition.tileY = j + MapApp.halfHeight;
        }

        this.computeTileBounds();
        this.requestTiles();
    }

    /* =========================================================================
     * Shutdown and resource cleanup
     * ========================================================================= */

    /**
     * Stops all background worker threads (pan, zoom, download queue) and
     * optionally joins them.
     */
    public final void stopThreads() {
        if (this.panThread != null) {
            this.panThread.stopped = true;

            // notify must be called while holding the thread object's monitor, otherwise
            // IllegalMonitorStateException is thrown. It wakes a worker waiting on that object.
            synchronized (this.panThread) {
                this.panThread.notify();
            }

            // Joining is optional. An interrupted join just stops waiting for that thread.
            if (MapApp.waitOnExit) {
                try {
                    this.panThread.join();
                } catch (InterruptedException e) {
                }
            }
        }

        if (this.zoomThread != null) {
            this.zoomThread.stopped = true;

            synchronized (this.zoomThread) {
                this.zoomThread.notify();
            }

            if (MapApp.waitOnExit) {
                try {
                    this.zoomThread.join();
                } catch (InterruptedException e2) {
                }
            }
        }

        if (this.tileQueue != null) {
            this.tileQueue.requestStop();

            if (MapApp.waitOnExit) {
                try {
                    this.tileQueue.join();
                } catch (InterruptedException e3) {
                }
            }
        }
    }

    /**
     * Returns the location for the current map position, caching the
     * result so only changed positions trigger a new object allocation.
     *
     * @return the location for the current position
     */
    public final GeoPoint getCachedMap() {
        // The conversion is only redone when the position differs from the cached one. With no
        // position, the last cached value is returned, which may be null.
        if (this.mapPosition != null && !this.mapPosition.equals(cachedPos)) {
            this.cachedPos = this.mapPosition.copy();
            this.cachedMap = GeoPoint.tileToPoint(cachedPos);
        }

        return cachedMap;
    }
}
