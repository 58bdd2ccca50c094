/*
 * Draws the map screen's overlay (map-type labels, title bar, touch controls, key hints, GPS panel
 * or coordinate box, scale bar, zoom slider, status icons, heading arrows and stacked menus) and
 * turns touch taps on those same regions into map actions. The constructor loads sprite sheets and
 * measures their cells. The painters then clip to one cell and shift the sheet so only that cell
 * shows. paintOverlay is the single paint entry: it reads MapApp's static settings and calls the
 * private painters in a fixed order, so later pieces land on top. refreshMetrics and
 * updateScaleBar cache values that paintOverlay draws from, so they must be rerun after font,
 * zoom, position or unit changes.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance keeps its own images, menu metrics and scale-bar text. arrowsImage and its cell
 * sizes are static, so every new instance overwrites them for all instances.
 */
public final class MapOverlay implements ScaleDistances {
	/**
	 * Each inner array is one hint page of cell indexes into keys.png. paintButtons pairs
	 * keys[page][c] with labels[page][c], so each key table must match its label table in shape.
	 */
	private static final int[][] zoomKeys = { {10,11}, {9} };
	private static final int[][] navKeys = { {1,3}, {2}, {6} };
	private static final int[][] pauseKeys = { {5}, {5} };
	
	/**
	 * These strings are looked up once, while the field is initialised, so they keep the messages
	 * in effect when the overlay is built.
	 */
	private String[][] zoomLabels = {
		{ Localization.getMessage("ZOOM-"), Localization.getMessage("ZOOM+") }, { ' '+Localization.getMessage("WHEREAMI") }};
	private String[][] navLabels = {
		{ Localization.getMessage("PREV"), Localization.getMessage("NEXT") }, { Localization.getMessage("CLEAR_MAP") },
		{ Localization.getMessage("S_RESULTS") }};
	private String[][] pauseLabels = { { Localization.getMessage("PAUSE")+"/"+Localization.getMessage("RESUME") },
		{ Localization.getMessage("PAUSE")+"/"+Localization.getMessage("RESUME") }};
	/**
	 * Starts at -1 so the first refreshMetrics call always recomputes the bar metrics.
	 */
	private int lastFontStyle;
	private MapCanvas mapScreen;
	
	private static Image arrowsImage;
	private Image gpsIcons;
	private Image gpsText;
	private Image markerSheet;
	private Image mapTypeIcons;
	private Image keyImages;
	private Image titleBar;
	protected Image trackIconOn;
	protected Image trackIconOff;
	
	private int gpsIconWidth, gpsIconHeight, gpsTextWidth;
	private static int arrowWidth, arrowHeight;
	private int keyWidth, keyHeight;
	
	private int menuBarHeight, menuWidth;
	
	private int scaleBarLength;
	private String scaleText;
	/**
	 * Current hint page. It is only ever used modulo a table's page count, so it may keep growing
	 * without going out of range.
	 */
	public int labelPage;
	
	public MapOverlay(MapCanvas map) {
		// mapScreen must be set before refreshMetrics and updateScaleBar, because both read it.
		// updateScaleBar also needs the canvas to already have a cached map point and a position.
		mapScreen = map;
		
		labelPage = 0;
		lastFontStyle = -1;
		refreshMetrics();
		updateScaleBar();
		
		try {
			arrowsImage = Image.createImage("/res/images/arrows.png");
			// The arrow sheet is a 4 by 4 grid of 16 direction cells, so each cell is a quarter of
			// the width and a quarter of the height.
			arrowWidth = arrowsImage.getWidth() >> 2;
			arrowHeight = arrowsImage.getHeight() >> 2;
			gpsIcons = Image.createImage("/res/images/gpsic.png");
			// gpsic.png holds five icon cells side by side. They are the four GPS status cells and
			// the network activity cell.
			gpsIconWidth = gpsIcons.getWidth() / 5;
			gpsIconHeight = gpsIcons.getHeight();
			titleBar = Image.createImage("/res/images/title1.png");
			
			gpsText = Image.createImage("/res/images/gpstxt.png");
			gpsTextWidth = gpsText.getWidth();
			
			markerSheet = Image.createImage("/res/images/smc.png");
			
			mapTypeIcons = Image.createImage("/res/images/mt.png");
			keyImages = Image.createImage("/res/images/keys.png");
			// keys.png is a strip of 12 equal key cells, indexed by the numbers in the key tables.
			keyWidth = keyImages.getWidth() / 12;
			keyHeight = keyImages.getHeight();
			
			// Both track icons are 15 by 15 squares cut from fixed spots in the marker sheet.
			trackIconOn = TextUtils.copyRegion(markerSheet, 11, 59, 15, 15);
			trackIconOff = TextUtils.copyRegion(markerSheet, 11, 77, 15, 15);
		} catch (IOException exc) {
			// If any load fails, the images after it stay null, and paint calls that use them will
			// not have their sheets.
			Logger.log(exc, true, "Error loading icons");
		}
	}
	
	/**
	 * Only acts when MapApp.fontStyle differs from the style last seen, so calling it on every
	 * frame costs a single comparison.
	 */
	public final void refreshMetrics() {
		if (MapApp.fontStyle != lastFontStyle) {
			lastFontStyle = MapApp.fontStyle;
			
			menuBarHeight = MapApp.fontHeight + 2;
			menuWidth = MapApp.font.stringWidth(' '+Localization.getMessage("MENU")+' ') + 2;
			
			// A repaint is asked for only while a menu screen is current, since the menu bar
			// metrics mostly matter then.
			if ((mapScreen != null) && (mapScreen.currentScreen != null)) {
				mapScreen.repaint();
			}
		}
	}
		
	/**
	 * Modes 1 to 3 match the three texts paintOverlay can show in the bottom bar. Any other mode
	 * measures an empty label, which gives the width of two spaces plus 2.
	 */
	public final void updateMenuWidth(byte mode) {
		menuBarHeight = MapApp.fontHeight + 2;
		
		String msg;
		if (mode == 1) {
			msg = Localization.getMessage("MENU");
		} else if (mode == 2) {
			msg = Localization.getMessage("GPS_ANIM_WAIT");
		} else if (mode == 3) {
			msg = Localization.getMessage("GPS_ANIM_CANCEL");
		} else {
			msg = "";
		}
		
		menuWidth = MapApp.font.stringWidth(' '+msg+' ') + 2;
	}
	
	public final void paintOverlay(Graphics g, boolean labelShown) {
		g.setFont(MapApp.font);
		
		final boolean hasTouch = mapScreen.hasPointerEvents();
		// Location counts as active only when a location mode is set and either the GPS marker or
		// GPS following is on.
		final boolean locationActive = (MapApp.locationMode.length() > 0) &&
		              ((MapApp.showGpsMarker) || (MapApp.followGps));
		final boolean hasTrack = (mapScreen.controller.locationSource != null) &&
							       (mapScreen.controller.locationSource.hasTracks());
		// This flag decides which settings table governs the coordinate box and GPS icon:
		// mapOverlays when there is no track with active location, trackOverlays otherwise.
		final boolean hasTrackAndLocation = (locationActive) && (hasTrack);
		
		WorkerThread2 selectedTrack = null;
		if (hasTrack) {
			// The selected track is the source at the location source's current index. Later code
			// treats null here as "no track".
			selectedTrack = mapScreen.controller.locationSource.sources
			                [mapScreen.controller.locationSource.getIndex()];
		}
		
		// True when no coordinate box is shown at the bottom
		final boolean latlonHidden = !((MapApp.mapOverlays[3] && !hasTrackAndLocation) ||
		                               (MapApp.trackOverlays[1] && hasTrackAndLocation));
		
		int labelHeight = 0, codeHeight = 0;
		
		// Label(s)
		if ((MapApp.viewMode == 1) && (MapApp.showMapType) && (!labelShown)) {
			TileCoord pos = mapScreen.mapPosition;
			String[] lbls = MapApp.tileOptions.getLabels(pos.tileX >> 8, pos.tileY >> 8, pos.zoom, pos.mapType);
			
			// One font line for the map-type name plus one per tile label. Example: two labels at
			// font height 12 give 36 pixels.
			labelHeight += MapApp.fontHeight * (1 + lbls.length);
			
			String mapType = MapApp.mapTypeTable.getNameAt(pos.mapType) + ((lbls.length > 0)?",":"");
			int labelWidth = MapApp.font.stringWidth(mapType);
			for (int i = 0; i < lbls.length; ++i) {
				labelWidth = Math.max(labelWidth,
				              MapApp.font.stringWidth(lbls[i] + ((i < lbls.length-1)?",":"")));
			}
			
			// The coordinate box covers the right half of the bottom edge. When it is shown, the
			// labels move to the left edge at x = 2; otherwise they are right-aligned.
			int x = (latlonHidden)?(MapApp.screenWidth - labelWidth - 2):2;
			// The labels are lifted by the menu bar height only when the bottom menu bar and the
			// coordinate box are both present.
			int y = MapApp.screenHeight - labelHeight - 2 - ((((MapApp.showMenuBox)||(MapApp.reconnectOnFail)) &&
			          (!latlonHidden))?menuBarHeight:0);
			drawOutlinedText(g, mapType, x, y);
			
			for (int i = 0; i < lbls.length; ++i) {
				drawOutlinedText(g, (lbls[i] + ((i < lbls.length-1)?",":"")) ,x,
				                 y + MapApp.fontHeight * (1+i));
			}
		}
		
		// Top bar
		if (MapApp.showTitleBar) {
			// On screens narrower than 144 pixels, the title image is shifted 24 pixels left, so
			// its left part is cropped.
			if (MapApp.screenWidth < 144) {
				g.drawImage(titleBar, -24, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(titleBar, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			// Fills the rest of the width by repeating the title image's 16-pixel strip that
			// starts at image column 144. Example: at width 240, strips are drawn at x = 160, 176,
			// up to 224, and each shows image columns 144 to 159.
			for (int x = MapApp.screenWidth < 144 ? 136 : 160; x < MapApp.screenWidth; x += 16) {
				g.setClip(x, 0, Math.max(16, MapApp.screenWidth - x), 16);
				g.drawImage(titleBar, x - 144, 0, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
		}
		
		// Touch controls
		if ((MapApp.viewMode == 1) && (hasTouch)) {
			// Zoom(+), Zoom(-), R, S
			g.setClip(0, 16, 37, 94);
			// The top-left 37 by 94 pixels of the marker sheet hold the pan and zoom buttons.
			// handlePointer's hit boxes are measured against this same placement at y = 16.
			g.drawImage(markerSheet, 0, 16, Graphics.LEFT | Graphics.TOP);
			
			// Map type icons
			if (mapScreen.mapPosition.mapType < MapApp.mapTypeCount) {
				MenuPreset[] mapTypes = MapApp.mapTypeTable.getMapTypes();
				String mapType = mapTypes[mapScreen.mapPosition.mapType].label;
				int mtShift;
				// mt.png holds 26-pixel cells: 0 for plain maps, 1 for labels ending in "Sat" and
				// 2 for labels ending in "Hyb". The drawImage shift by 26*mtShift exposes the
				// chosen cell in the clip.
				if (mapType.endsWith("Hyb")) {
					mtShift = 2;
				} else if (mapType.endsWith("Sat")) {
					mtShift = 1;
				} else {
					mtShift = 0;
				}
				
				g.setClip(5, 114, 26, 19);
				g.drawImage(mapTypeIcons, 5 - 26*mtShift, 114, Graphics.LEFT | Graphics.TOP);
			}
			
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
		}
		
		// Mode label
		boolean modeShown = false;
		if ((MapApp.viewMode == 1) && (MapApp.showHints)) {
			String modeLabel = "";
			
			// Only key mode 1 has a label. In every other mode the text stays empty and nothing is
			// drawn, which lets the key hints show instead.
			if (mapScreen.keyMode == 1) {
				modeLabel = Localization.getMessage("JOY_MODE");
			}
			
			int modeWidth = MapApp.font.stringWidth(modeLabel);
			
			if (modeLabel.length() > 0) {
				modeShown = true;
				drawPanel(g, (MapApp.screenWidth - (modeWidth + 4)) >> 1, 18,
					(modeWidth + 4), MapApp.fontHeight + 4);
				g.drawString(modeLabel, (MapApp.screenWidth - modeWidth) >> 1, 20,
					Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
			}
		}
		
		// Key hints
		if ((MapApp.viewMode == 1) && (MapApp.showHints) && (!modeShown)) {
			// While reconnectOnFail is set, the pause hints appear only when tracing is off.
			// Otherwise, the navigation page replaces the zoom page once navigable points exist.
			if (MapApp.reconnectOnFail) {
				if (MapApp.traceEnabled) {
					//do nothing
				} else {
					paintButtons(g, pauseKeys, pauseLabels);
				}
			} else {
				if (!MapController.hasNavigablePoints()) {
					paintButtons(g, zoomKeys, zoomLabels);
				} else {
					paintButtons(g, navKeys, navLabels);
				}
			}
		}
		
		// GPS info or coordinates
		if (!labelShown) {
			// View mode 2 always gets the full GPS panel. In map view, the coordinate box is
			// driven by whichever settings table hasTrackAndLocation selects.
			if (MapApp.viewMode == 2) {
				paintGpsInfo(g, selectedTrack);
			} else if (MapApp.mapOverlays[3] && !hasTrackAndLocation) {
				paintCoordinates(g, null);
			} else if (MapApp.trackOverlays[1] && hasTrackAndLocation) {
				paintCoordinates(g, selectedTrack);
			}
		}
		
		// Scale bar
		if ((!labelShown) && (MapApp.viewMode == 1) && (MapApp.mapOverlays[1])) {
			if (scaleBarLength > 0) {
				// The bar sits one font line above the bottom edge. It moves further up by
				// labelHeight when the coordinate box is shown, and by the menu bar height when
				// the bottom bar is on.
				int y = MapApp.screenHeight - (latlonHidden?0:labelHeight)
				  - MapApp.fontHeight - 2 - (((MapApp.showMenuBox)||(MapApp.reconnectOnFail))?menuBarHeight:0);
				// The white copy is drawn one pixel right and down first, then the black copy on
				// top, so the bar stays readable on any map.
				drawScaleBar(g, 0x00FFFFFF, 3, y);
				drawScaleBar(g, 0, 2, y - 1);
			}
		}
		
		// Minimalist zoom control
		if (mapScreen.zoomThread.isPending()) {
			// Keeps the slider cursor within the zoom range of the current map type and writes the
			// clamped value labelShown.
			int minLevel = MapCanvas.minZoom(mapScreen.mapPosition.mapType);
			if (mapScreen.zoomThread.targetZoom < minLevel) {
				mapScreen.zoomThread.targetZoom = minLevel;
			}
			
			int maxLevel = MapCanvas.maxZoom(mapScreen.mapPosition.mapType);
			if (mapScreen.zoomThread.targetZoom > maxLevel) {
				mapScreen.zoomThread.targetZoom = maxLevel;
			}
			
			int cursorLevel = mapScreen.zoomThread.targetZoom;
			// Counts the zoom levels from minLevel to 17 inclusive, then rounds up to an even
			// number, because the slider body is built from 8-pixel segments that each cover two
			// levels. Example: minLevel 3 gives 15 and then 16.
			int tiles = (17 - minLevel) + 1;
			tiles = tiles + (tiles & 0x01);
			
			int x = MapApp.screenWidth - 37;
			
			// Top element
			g.setClip(x, 17, 37, 4 + 7 + 7);
			g.drawImage(markerSheet, x, -41, Graphics.LEFT | Graphics.TOP);
			
			// Line 0
			g.setClip(x, 35, 37, 3 + 9);
			g.drawImage(markerSheet, x, -59, Graphics.LEFT | Graphics.TOP);
			
			// The top and bottom pieces stand in for two segments, hence the minus 2. Example: 16
			// levels give 6 middle segments.
			for (int i = 0; i < (tiles >> 1) - 2; ++i) {
				// Line 1-n
				g.setClip(x, 47 + (i << 3), 37, 8);
				g.drawImage(markerSheet, x, -59 + (i << 3), Graphics.LEFT | Graphics.TOP);
			}
			
			g.setClip(x, 31 + (tiles << 2), 37, 11);
			g.drawImage(markerSheet, x, -24 - 59 + (tiles << 2), Graphics.LEFT | Graphics.TOP);
			// The cursor moves 4 pixels per level below the top. Example: minLevel 3 and target 7
			// put the clip at y = 16 + 37 = 53.
			g.setClip(x, (cursorLevel - minLevel)*4 + 31 + 6, 37, 14);
			g.drawImage(markerSheet, x, -5 - 83 + ((cursorLevel - minLevel) << 2),
			 Graphics.LEFT | Graphics.TOP);
			
			// Bottom element
			g.setClip(x, 43 + (tiles << 2), 37, 4 + 7 + 7);
			g.drawImage(markerSheet, x, 10 - 43 + (tiles << 2), Graphics.LEFT | Graphics.TOP);
				
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
		}
		
		// Network activity icon
		if ((MapApp.mapOverlays[0]) && ((MapApp.netThread.busy) ||
			                           ((mapScreen.tileQueue != null) && (mapScreen.tileQueue.busy)))) {
			// The clip sits 32 pixels left of the right edge. Shifting the sheet by four cell
			// widths exposes cell 4, the network activity icon.
			g.setClip(MapApp.screenWidth - 8 - 24, 0, gpsIconWidth, gpsIconHeight);
			g.drawImage(gpsIcons, MapApp.screenWidth - 8 - 24 - (gpsIconWidth << 2), 0, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
		}
		
		// GPS status icon
		if ((MapApp.locationMode.length() > 0) && ((MapApp.mapOverlays[2] && !hasTrackAndLocation) ||
			(MapApp.trackOverlays[0] && hasTrackAndLocation))) {
			int mode;
			
			// 1 = no track, 2 = selected track without a valid fix, 4 = valid fix with location
			// active, 3 = valid fix otherwise.
			if (!hasTrack) {
				mode = 1;
			} else {
				if (!selectedTrack.isFixValid()) {
					mode = 2;
				} else if (locationActive) {
					mode = 4;
				} else {
					mode = 3;
				}
			}
			
			// This clip is one cell further left than the network icon. Shifting the sheet by mode
			// cells exposes cell mode - 1. Example: mode 4 shows cell 3, and mode 1 shows cell 0.
			g.setClip(MapApp.screenWidth - 8 - gpsIconWidth - 24, 0, gpsIconWidth, gpsIconHeight);
			g.drawImage(gpsIcons, MapApp.screenWidth - 8 - 24 - mode*gpsIconWidth, 0, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
		}
		
		// Position arrow
		if ((MapApp.viewMode == 1) && (MapApp.showHeadingArrow)) {
			// The arrow needs MIDP 2 because drawCompassArrow uses Graphics.fillTriangle. With no
			// fix position, the arrow is drawn at the screen centre.
			if ((locationActive) && (MapApp.canMidp2) && (selectedTrack != null)) {
				GeoPoint point = selectedTrack.getPosition();
				
				if (point == null) {
					drawCompassArrow(g, MapApp.halfWidth, MapApp.halfHeight, selectedTrack, true, 15);
				} else {
					TileCoord pos = GeoPoint.pointToTile(point, mapScreen.mapPosition.zoom,
					                                     mapScreen.mapPosition.mapType);
					// The offset is read as screen pixels: its lon field is the x value and its
					// lat field is the y value.
					GeoPoint offset = mapScreen.mapPosition.offsetTo(pos);
					
					// An off-screen position falls labelShown to the screen centre, on each axis
					// separately.
					drawCompassArrow(g,
				             ((offset.lon >= 0) && (offset.lon < MapApp.screenWidth))?offset.lon:MapApp.halfWidth,
				             ((offset.lat >= 0) && (offset.lat < MapApp.screenHeight))?offset.lat:MapApp.halfHeight,
									 selectedTrack, true, 15);
				}
			}
		}
		
		// Center cross
		if ((MapApp.viewMode == 1) && (MapApp.showCursor)) {
			// An 11-pixel red cross marks the screen centre, the point the map is positioned on.
			g.setColor(0xFF4040);
			g.drawLine(MapApp.halfWidth - 5, MapApp.halfHeight, MapApp.halfWidth + 5, MapApp.halfHeight);
			g.drawLine(MapApp.halfWidth, MapApp.halfHeight - 5, MapApp.halfWidth, MapApp.halfHeight + 5);
		}
		
		// Any open menu replaces the bottom bar. Otherwise the bar's text depends on the state: 1
		// is the normal menu, 2 is reconnecting with tracing on, and 3 is reconnecting without it.
		if (!mapScreen.history.empty()) {
			paintMenus(g);
		} else if ((MapApp.viewMode == 1) && ((MapApp.showMenuBox) || (MapApp.reconnectOnFail))) {
			mapScreen.controller.updateMenuWidth((byte) (!MapApp.reconnectOnFail ? 1 : MapApp.traceEnabled ? 2 : 3));
			drawPanel(g, 0, MapApp.screenHeight - menuBarHeight, menuWidth, menuBarHeight);
			if (!MapApp.reconnectOnFail) {
				g.drawString(' '+Localization.getMessage("MENU")+' ', 1, MapApp.screenHeight - menuBarHeight + 1,
					   Graphics.LEFT | Graphics.TOP);
			} else if ((MapApp.reconnectOnFail) && (MapApp.traceEnabled)) {
				g.drawString(' '+Localization.getMessage("GPS_ANIM_WAIT")+' ', 1, MapApp.screenHeight - menuBarHeight + 1,
					   Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(' '+Localization.getMessage("GPS_ANIM_CANCEL")+' ', 1, MapApp.screenHeight - menuBarHeight + 1,
					   Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
		}
	}
	
	private void paintMenus(Graphics g) {
		// In full-screen mode, a cancel button is added at the bottom right. handlePointer treats
		// a tap there like one on the menu button.
		if (MapApp.fullScreen) {
			String label = ' '+Localization.getMessage("CMD_CANCEL")+' ';
			int cancelWidth = MapApp.font.stringWidth(label) + 2;
			drawPanel(g, MapApp.screenWidth - cancelWidth, MapApp.screenHeight - menuBarHeight,
				     cancelWidth, menuBarHeight);
			g.drawString(label, MapApp.screenWidth - cancelWidth + 1, MapApp.screenHeight - menuBarHeight + 1,
				   Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
		}
		
		final int hintWidth = MapApp.font.stringWidth(" ");
		int screenPos = 0;
		
		// Every menu in the history stack is drawn, each one 16 pixels further right and anchored
		// to the bottom edge, so nested menus overlap like a cascade.
		for (Enumeration e = mapScreen.history.elements(); e.hasMoreElements();) {
			MenuScreen currentMenu = (MenuScreen) e.nextElement();
			int itemCount = currentMenu.itemCount;
			
			int maxWidth = 0;
			// Each pass overwrites maxWidth, so it ends as the width of the last index, itemCount
			// - 1, or 0 when there are no items. The +2 then leaves room for the shortcut badge.
			for (int i = 0; i < itemCount; ++i) {
				String hint = String.valueOf(i);
				maxWidth = MapApp.font.stringWidth(hint);
			}
			maxWidth += 2;
			
			// Lay out the menu for the current font
			currentMenu.layout(MapApp.font, MapApp.fontHeight, MapApp.screenHeight - 24,
				      maxWidth + hintWidth + (currentMenu.expandable != null ? 16 : 0));
			final int y = MapApp.screenHeight - 2 - 2 - currentMenu.height;
			drawPanel(g, 2 + (screenPos << 4), y - 1, currentMenu.width + 2, currentMenu.height + 2);

			// Position
			int oy = y + (1 - currentMenu.scrollOffset);
			// Half the spare line height centres the text. When it is negative, icons are pushed
			// down by -offset instead.
			final int offset = (currentMenu.lineHeight - MapApp.fontHeight) >> 1;
			
			for (int i = 0; i < itemCount; ++i) {
				if (currentMenu.selectedIndex == i) {
					g.setColor(0x6E98E5);
					g.fillRect(4 + (screenPos << 4), oy, currentMenu.width, currentMenu.itemHeight);
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0);
				}
				
				Image icon = null, useThisIcon = null;
				
				if (currentMenu.icons != null) {
					icon = currentMenu.icons[i];
				} else if ((currentMenu.expandable != null) && (currentMenu.expandable[i])) {
					// Tree levels use level icon 2 when expanded and icon 0 when collapsed. That
					// icon sits at the menu's right edge.
					useThisIcon = TreeBrowser.levelIcons[(currentMenu.expanded[i]?2:0)];
				}
				
				if (useThisIcon != null) {
					g.drawImage(useThisIcon, 4 + (screenPos << 4) - 16 + currentMenu.width, oy + ((offset < 0)?(-offset):0), 
							    Graphics.LEFT | Graphics.TOP);
				}
				
				// Drawing shortcuts
				if (!e.hasMoreElements()) {
					g.setColor(0xFFFFFF);
					g.fillRoundRect(4 + (screenPos << 4) + hintWidth - 2, oy + ((offset > 0)?(offset):0),
								    maxWidth, (MapApp.fontHeight - 2), 3, 3);
					
					g.setColor(0);
					g.drawRoundRect(4 + (screenPos << 4) + hintWidth - 2, oy + ((offset > 0)?(offset):0),
								    maxWidth, (MapApp.fontHeight - 2), 3, 3);
					
					g.drawString(" " + ((i + 1) % 10), 4 + (screenPos << 4), oy + ((offset > 0)?(offset):0),
								   Graphics.LEFT | Graphics.TOP);
			
					if (icon != null) {
						g.drawImage(icon, 4 + (screenPos << 4) + maxWidth + hintWidth, oy + ((offset < 0)?(-offset):0),
								    Graphics.LEFT | Graphics.TOP);
					}
					
					g.drawString(" " + currentMenu.labels[i] , 4 + (screenPos << 4) + maxWidth +
								       ((currentMenu.icons != null)?currentMenu.iconWidth:0), oy + ((offset > 0)?(offset):0),
								   Graphics.LEFT | Graphics.TOP);
				} else {
					// Menu-level entries
					if (icon != null) {
						g.drawImage(icon, 4 + (screenPos << 4), oy + ((offset < 0)?(-offset):0),
								    Graphics.LEFT | Graphics.TOP);
					}
					g.drawString(currentMenu.labels[i], 4 + (screenPos << 4)
								 + ((currentMenu.icons != null)?currentMenu.iconWidth:0), oy + ((offset > 0)?(offset):0),
								   Graphics.LEFT | Graphics.TOP);
				}
				
				oy += currentMenu.itemHeight;
			}
			
			g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
			++screenPos;
		}
	}
	
	private void paintButtons(Graphics g, int[][] keys, String[][] labels) {
		int mode = 0, dx = 0;
		
		// Skip empty label pages
		while (labels[(mode = (labelPage % labels.length))].length == 0) {
			++labelPage;
		}
		
		// Total width of icons and labels
		for (int b = 0; b < keys[mode].length; ++b) {
			// Each key uses keyWidth + 2 for the icon and gap, then its label, then a 10-pixel
			// gap. The trailing gap is removed afterwards. Example: keyWidth 12 with labels 30 and
			// 25 wide gives 54 + 49 - 10 = 93.
			dx += (12 + keyWidth) + MapApp.font.stringWidth(labels[mode][b]);
		}
		dx -= 10;
		
		// Border
		int buttonHeight = Math.max(keyHeight, MapApp.fontHeight);
		final int bx = ((MapApp.screenWidth - dx) >> 1) - 2;
		int x = bx + 2;
		drawPanel(g, bx, 18, dx + 4, buttonHeight + 4);
		
		for (int c = 0; c < keys[mode].length; ++c) {
			// Icon
			g.setClip(x, 18 + 2, keyWidth, keyHeight);
			// Shifting the strip left by keyWidth times the key's index exposes that key's cell
			// inside the clip.
			g.drawImage(keyImages, x - keyWidth * keys[mode][c], 18 + 2, Graphics.LEFT | Graphics.TOP);
			// After each icon, the clip is widened to the panel's inside so the label can be
			// drawn.
			g.setClip(bx + 1, 18 + 1, dx + 2, buttonHeight + 2);
			
			// Label
			x += 2 + keyWidth;
			g.drawString(labels[mode][c], x, 18 + 2, Graphics.LEFT | Graphics.TOP);
			x += 10 + MapApp.font.stringWidth(labels[mode][c]);
		}
		
		g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
	}
	
	protected final boolean handlePointer(int px, int py) {
		boolean used = false;
		
		// Returning true whenever a menu is open means taps never fall through to the map while a
		// menu is showing, even when they miss it.
		final boolean menuOpen = !mapScreen.history.empty();
		
		if (menuOpen) {
			// Only the top menu takes taps. Its x offset uses the same 16-pixel step per level as
			// paintMenus.
			final int level = mapScreen.history.size() - 1;
			
			MenuScreen currentMenu = mapScreen.currentScreen;
			final int y = MapApp.screenHeight - 2 - 2 - currentMenu.height;
			
			if ((px >= 1 + 2 + (level << 4)) && 
			    (px <= 1 + 2 + currentMenu.width + (level << 4)) &&
			    (py >= y) && (py <= y + currentMenu.height)) {
				// The row is found by integer division. Example: itemHeight 20, scrollOffset 0 and
				// a tap 45 pixels below the menu top select item 2.
				mapScreen.currentScreen.select((py - y + currentMenu.scrollOffset)/currentMenu.itemHeight);
				used = true;
			}
		}
		
		// Menu button in either bottom corner
		if ((!used) && ((px < menuWidth) || (px >= MapApp.screenWidth - menuWidth)) && (py >= MapApp.screenHeight - menuBarHeight)) {
			mapScreen.toggleMenu();
			used = true;
		}
		
		if ((MapApp.viewMode == 1) && (!used) && (!menuOpen)) {
			// Hit boxes in the button column drawn at y = 16: pan up at 18 to 32, pan down at 54
			// to 66, zoom in at 75 to 89 and zoom out at 93 to 107. These are checked only in map
			// view with no menu open.
			if ((px >= 5 + 6) && (px <= 5 + 6 + 14)) {
				if ((py >= 16 + 2) && (py <= 16 + 2 + 14)) {
					mapScreen.panThread.setDy(-2);
					used = true;
				} else if ((py >= 16 + 38) && (py <= 16 + 38 + 12)) {
					mapScreen.panThread.setDy(2);
					used = true;
				} else if ((py >= 16 + 59) && (py <= 16 + 59 + 14)) {
					mapScreen.zoomThread.stepUp();
					used = true;
				} else if ((py >= 16 + 77) && (py <= 16 + 77 + 14)) {
					mapScreen.zoomThread.stepDown();
					used = true;
				}
			}
			
			// Left and right pan share the row from y = 36 to 50. They are separate if statements,
			// but their x ranges (2 to 16 and 20 to 34) do not overlap.
			if ((py >= 16 + 20) && (py <= 16 + 20 + 14)) {
				if ((px >= 5 - 3) && (px <= 5 - 3 + 14)) {
					mapScreen.panThread.setDx(-2);
					used = true;
				}
				if ((px >= 5 + 15) && (px <= 5 + 15 + 14)) {
					mapScreen.panThread.setDx(2);
					used = true;
				}
			}
			
			// This box matches the 26 by 19 map-type icon drawn at (5, 114), and it only responds
			// when the map-type icon would be drawn.
			if ((px >= 5) && (px <= 5 + 25) && (py >= 114) && (py <= 114 + 18) && 
			    (mapScreen.mapPosition.mapType < MapApp.mapTypeCount)) {
				mapScreen.selectNextMapType();
				used = true;
			}
		}
		
		return used || menuOpen;
	}
	
	private static void drawOutlinedText(Graphics g, String label, int x, int y) {
		// A white copy one pixel right and down, under the black text, gives the outline effect on
		// any map.
		g.setColor(0xFFFFFF);
		g.drawString(label, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(0);
		g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Map type 3 shows a "1:n" ratio from DISTANCES instead of a bar. The bar has 4-pixel end
	 * ticks and a 2-pixel middle tick.
	 */
	private void drawScaleBar(Graphics g, int color, int x, int y) {
		if (mapScreen.mapPosition.mapType == 3) {
			g.setColor(color);
			// DISTANCES is indexed by the zoom level directly, so each possible zoom needs an
			// entry.
			g.drawString("1:" + ScaleDistances.DISTANCES[mapScreen.mapPosition.zoom],
				x, y + 2, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(color);
			g.drawLine(x, y, x + scaleBarLength, y);
			g.drawLine(x, y - 4, x, y);
			g.drawLine(x + scaleBarLength, y - 4, x + scaleBarLength, y);
			g.drawLine(x + (scaleBarLength >> 1), y - 2, x + (scaleBarLength >> 1), y);
			g.drawString(scaleText, x, y + 2, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	private static String appendItem(String oldLabel, String newLabel) {
		// Joins with commas and avoids a leading comma. Example: "" then "WEB" then "MOB" gives
		// "WEB,MOB".
		String label = oldLabel;
		
		if (label.length() != 0) {
			label += ",";
		}
		
		label += newLabel;
		
		return(label);
	}
	
	private void paintGpsInfo(Graphics g, WorkerThread2 track) {
		GeoPoint point = null;
		
		if (track != null) {
			point = track.getPosition();
		}
		
		// Screens under 160 pixels tall show only latitude, longitude and altitude. Narrow screens
		// stack speed and heading below those rows, and wide screens put them in a right-hand
		// column.
		final boolean short_ = MapApp.screenHeight < 160;
		final boolean narrow = MapApp.screenWidth < 160;
		int panelHeight, heading;
		
		{
			// Fill bg
			int rowY = 16;
			g.setColor(0xFFFECC);
			// The background height is a row count times (fontHeight + 2): 3 rows when narrow and
			// short, 5 when narrow and tall, and 4 on wide screens.
			panelHeight = (narrow?(short_?3:5):4)*(MapApp.fontHeight + 2);
			g.fillRect(0, rowY, MapApp.screenWidth, panelHeight);
		
			// Latitude
			String label = Localization.getMessage("LAT") + ':';
			g.setColor(0x6E98E5);
			g.drawString(label, 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
			
			int dx = 0 + MapApp.font.stringWidth(label);
			g.setColor(0);
			g.drawString((point != null)?formatCoordinate(point.lat, true, true):" (" + Localization.getMessage("NA") + ')',
				1 + dx, rowY + 1, Graphics.LEFT | Graphics.TOP);
			
			// Longitude
			label = Localization.getMessage("LON") + ':';
			g.setColor(0x6E98E5);
			g.drawString(label, 1, rowY + MapApp.fontHeight + 3, Graphics.LEFT | Graphics.TOP);
			
			dx = 0 + MapApp.font.stringWidth(label);
			g.setColor(0);
			g.drawString((point != null)?formatCoordinate(point.lon, false, true):" (" + Localization.getMessage("NA") + ')',
				1 + dx, rowY + MapApp.fontHeight + 3, Graphics.LEFT | Graphics.TOP);
		
			// Altitude
			int alt = (track == null)?-1000000000:track.getAltitude();
			
			label = Localization.getMessage("ALT") + ':';
			g.setColor(0x6E98E5);
			g.drawString(label, 1, rowY + (MapApp.fontHeight << 1) + 5, Graphics.LEFT | Graphics.TOP);
			
			dx = 0 + MapApp.font.stringWidth(label);
			g.setColor(0);
			g.drawString(TextUtils.formatAltitude(alt), 1 + dx, rowY + (MapApp.fontHeight << 1) + 5,
				Graphics.LEFT | Graphics.TOP);
			
			// Speed, heading
			int speed = ((track == null) || (!track.isFixReceived()))?-1000000000:track.getSpeed();
			// With no fix or zero speed, the heading gets the no-value marker. That keeps the
			// compass arrow hidden, because the arrow is drawn only for heading >= 0.
			heading = ((track == null) || (!track.isFixReceived()) || (speed == 0))
			              ?-1000000000:track.getCourse();
			
			if (!short_) {
				int x;
				
				if (narrow) {
					x = 0;
					rowY += 3*(MapApp.fontHeight + 2);
				} else {
					x = MapApp.halfWidth;
					// On wide screens, speed and heading go back to the first row and start at the
					// half-width column beside latitude and longitude.
					rowY = 16;
				}
				
				// Speed
				label = Localization.getMessage("SPD") + ':';
				g.setColor(0x6E98E5);
				g.drawString(label, x + 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
				
				dx = x + MapApp.font.stringWidth(label);
				g.setColor(0);
				g.drawString(TextUtils.formatSpeed(speed), dx + 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
				
				// Heading
				x = narrow?0:MapApp.halfWidth;
									
				label = Localization.getMessage("HDNG") + ':';
				g.setColor(0x6E98E5);
				g.drawString(label, x + 1, rowY + MapApp.fontHeight + 3, Graphics.LEFT | Graphics.TOP);
				
				dx = x + MapApp.font.stringWidth(label);
				g.setColor(0);
				g.drawString(TextUtils.formatHeading(heading), dx + 1, rowY + MapApp.fontHeight + 3, Graphics.LEFT | Graphics.TOP);
			}
			
			// NAC and web tracking status
			if ((!narrow) && (!short_)) {
				if (point != null) {
					int x = MapApp.halfWidth;
					
					// NAC
					label = Localization.getMessage("NAC") + ':';
					g.setColor(0x6E98E5);
					g.drawString(label, x + 1, rowY + (MapApp.fontHeight << 1) + 5, Graphics.LEFT | Graphics.TOP);
					
					dx = x + MapApp.font.stringWidth(label);
					g.setColor(0);
					g.drawString(NacCodec.formatPoint(point, MapApp.nacLevel),
						dx + 1, rowY + (MapApp.fontHeight << 1) + 5, Graphics.LEFT | Graphics.TOP);
				}
				
				// Moves to the fourth row. On wide screens rowY was reset to 16, so the web
				// tracking line lands at 16 + 3 * (fontHeight + 2).
				rowY += 3*(MapApp.fontHeight + 2);
				
				// Web tracking
				label = Localization.getMessage("WEBTRACKING") + ':';
				g.setColor(0x6E98E5);
				g.drawString(label, 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
				
				dx = 0 + MapApp.font.stringWidth(label);
				g.setColor(0);
				
				String status = "";
				if (MapApp.webTrackEnabled) {
					status = appendItem(status, Localization.getMessage("WEB"));
				}
				if (MapApp.followGps) {
					status = appendItem(status, Localization.getMessage("MOB"));
				}
				if (MapApp.showGpsMarker) {
					status = appendItem(status, Localization.getMessage("MRK"));
				}
				if (MapApp.moveOnStartup) {
					status = appendItem(status, Localization.getMessage("ST"));
				}
				
				if (track == null) {
					status = appendItem(status, Localization.getMessage("GPS_NA"));
				}
				
				// Avoid emptiness
				if (status.length() == 0) {
					status = Localization.getMessage("GPS_NONE");
				}
				
				g.drawString(status, dx + 1, rowY + 1, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// Compass
		int diameter;
		{
			// The value is used as the radius: the circle is drawn 2 * diameter wide. Example: a
			// 176 by 208 screen with font height 14 gives min(176, 144) = 144, then 72 - 5 = 67,
			// under the cap of 96.
			diameter = Math.min(MapApp.screenWidth, MapApp.screenHeight - 22 - 3*MapApp.fontHeight);
			diameter = Math.min((diameter >> 1) - 5, 96);
			
			// Center of the compass, below the info rows
			int cx = MapApp.halfWidth;
			// The centre is lowered by half of the title bar plus the info rows, so the compass is
			// centred in the space below them.
			int cy = MapApp.halfHeight + ((16 + ((narrow?5:4)*(MapApp.fontHeight + 2)))>>1);
			
			int tlx = cx - diameter;
			int tly = cy - diameter;
			
			g.setColor(0);
			g.fillArc(tlx, tly, diameter << 1, diameter << 1, 0, 360);
			
			g.setColor(0xFFFFFF);
			// A white disc 2 pixels smaller inside the black disc leaves a 2-pixel ring.
			g.fillArc(tlx + 2, tly + 2, (diameter - 2) << 1, (diameter - 2) << 1, 0, 360);
			
			g.setColor(0);
			g.drawLine(cx, cy - diameter + 1, cx, cy - diameter + 10);
			g.drawString(Localization.getMessage("N"), cx - (MapApp.font.stringWidth(Localization.getMessage("N")) >> 1),
				cy - diameter + 12, Graphics.LEFT | Graphics.TOP);
			
			// Each cardinal tick is 10 pixels long and points inward from the ring. The letter
			// sits just inside the tick's inner end.
			g.drawLine(cx + diameter - 1, cy, cx + diameter - 10, cy);
			g.drawString(Localization.getMessage("E"), cx + diameter - 12 - (MapApp.fontHeight >> 1)
							 - (MapApp.font.stringWidth(Localization.getMessage("E")) >> 1),
				cy - (MapApp.fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
			
			g.drawLine(cx, cy + diameter - 1, cx, cy + diameter - 10);
			g.drawString(Localization.getMessage("S"), cx - (MapApp.font.stringWidth(Localization.getMessage("S")) >> 1),
				cy + diameter - 12 - MapApp.fontHeight, Graphics.LEFT | Graphics.TOP);
			
			g.drawLine(cx - diameter + 1, cy, cx - diameter + 10, cy);
			g.drawString(Localization.getMessage("W"), cx - diameter + 12 + (MapApp.fontHeight >> 1)
							 - (MapApp.font.stringWidth(Localization.getMessage("W")) >> 1),
				cy - (MapApp.fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
			
			// Heading arrow
			if (heading >= 0) {
				// The needle radius leaves 25 pixels of clearance from the ring for the cardinal
				// letters.
				drawCompassArrow(g, cx, cy, track, false, diameter - 25);
			}
		}
	}
	
	private static void drawCompassArrow(Graphics g, int px, int py, WorkerThread2 track, boolean pointTo, int radius) {
		int heading = 0;
		
		// Map-position arrows need a track. Compass needles without one use heading 0. A negative
		// course from the track suppresses the arrow entirely.
		if (pointTo && track == null) {
			return;
		} else {
			heading = ((track == null)?0:track.getCourse());
		}
		
		if (heading < 0) {
			return;
		}
		
		GeoPoint center = new GeoPoint(px, py);
		GeoPoint d, a, b, c;
		
		// Points are built pointing north, then rotated about (px, py) by the heading. A compass
		// needle is centred: its tip is one radius up, its notch 2/3 radius down and its wings one
		// radius down. A map arrow has its tip at the point itself. Example with radius 15: the
		// notch is 25 pixels behind and the wings are 30 pixels behind, 7 pixels to each side.
		if (!pointTo) {
			d = GeoPoint.rotatePoint(px, py - radius, center, heading);
			a = GeoPoint.rotatePoint(px, py + ((radius << 1)/3), center, heading);
			b = GeoPoint.rotatePoint(px - (radius >> 1), py + radius, center, heading);
			c = GeoPoint.rotatePoint(px + (radius >> 1), py + radius, center, heading);
		} else {
			d = center;
			a = GeoPoint.rotatePoint(px, py + (radius*5)/3, center, heading);
			b = GeoPoint.rotatePoint(px - (radius >> 1), py + (radius << 1), center, heading);
			c = GeoPoint.rotatePoint(px + (radius >> 1), py + (radius << 1), center, heading);
		}
		
		if (!pointTo) {
			g.setColor(0x6AC22C);
		} else {
			g.setColor(0xFF4040);
		}
		
		// Left and right half of the arrow
		g.fillTriangle(d.lon, d.lat, a.lon, a.lat, b.lon, b.lat);
		g.fillTriangle(d.lon, d.lat, a.lon, a.lat, c.lon, c.lat);
	}
	
	private void paintCoordinates(Graphics g, WorkerThread2 track) {
		GeoPoint point = null;
		
		if (track != null) {
			point = track.getPosition();
		} else {
			// Without a track, the box shows the map centre's position and the zoom level in its
			// third row.
			point = mapScreen.getCachedMap();
		}
		
		// Two text rows plus a third row, which grows to the arrow cell height when a track's
		// heading arrow may be drawn there.
		int panelHeight = ((MapApp.fontHeight << 1) +
				 ((track == null)?(MapApp.fontHeight):Math.max(MapApp.fontHeight, arrowHeight)));
		
		// Coords label
		final int w = 10, x = MapApp.halfWidth - w, y = MapApp.screenHeight - panelHeight - 3;
		
		// Border
		drawPanel(g, x - 2, y - 2, MapApp.halfWidth + w, panelHeight + 3);
		
		// Latitude
		String label = Localization.getMessage("LAT") + ':';
		g.setColor(0x6E98E5);
		g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
		g.setColor(0);
		g.drawString((point != null)?formatCoordinate(point.lat, true, false):" (" + Localization.getMessage("NA") + ')',
			x + MapApp.font.stringWidth(label), y, Graphics.LEFT | Graphics.TOP);
		
		// Longitude
		label = Localization.getMessage("LON") + ':';
		g.setColor(0x6E98E5);
		g.drawString(label, x, y + MapApp.fontHeight, Graphics.LEFT | Graphics.TOP);
		g.setColor(0);
		g.drawString((point != null)?formatCoordinate(point.lon, false, false):" (" + Localization.getMessage("NA") + ')',
			x + MapApp.font.stringWidth(label), y + MapApp.fontHeight, Graphics.LEFT | Graphics.TOP);
		
		int speedLineY = y + (MapApp.fontHeight << 1);
		
		if (track != null) {
			int speed = (track.isFixReceived())?track.getSpeed():-1000000000;
			
			// Speed
			label = Localization.getMessage("SPD") + ':';
			g.setColor(0x6E98E5);
			g.drawString(label, x, speedLineY, Graphics.LEFT | Graphics.TOP);
			g.setColor(0);
			String valueStr = TextUtils.formatSpeed(speed);
			g.drawString(valueStr, x + MapApp.font.stringWidth(label), speedLineY, Graphics.LEFT | Graphics.TOP);
			
			g.drawImage(gpsText, MapApp.screenWidth - 4 - gpsTextWidth, y, Graphics.LEFT | Graphics.TOP);
			
			int heading;
			
			// Heading arrow, one of 16 directions
			if ((heading = (track.isFixReceived())?track.getCourse():-1000000000) >= 0) {
				// Adding half a sector (11250) rounds to the nearest of 16 sectors, each 22500
				// wide. Masking with 15 wraps the value 16 back to 0. Example: 350000 gives 361250
				// / 22500 = 16, which becomes 0.
				int dir = (((heading + 11250)/22500)) & 15;
				
				g.setClip(MapApp.screenWidth - 4 - arrowWidth, speedLineY, arrowWidth, arrowHeight);
				// dir & 3 picks the column and dir >> 2 picks the row in the 4 by 4 arrow sheet.
				// Example: dir 6 uses column 2, row 1.
				g.drawImage(arrowsImage, MapApp.screenWidth - 4 - arrowWidth - arrowWidth*(dir & 3),
					speedLineY - arrowHeight*(dir >> 2), Graphics.LEFT | Graphics.TOP);
			}
		} else {
			// Zoom factor
			label = Localization.getMessage("ZOOM") + ':';
			g.setColor(0x6E98E5);
			g.drawString(label, x, speedLineY, Graphics.LEFT | Graphics.TOP);
			
			g.setColor(0);
			// The zoom is shown counted from the other end: internal zoom z is shown as 17 - z.
			g.drawString(Integer.toString(17 - mapScreen.mapPosition.zoom),
				x + MapApp.font.stringWidth(label), speedLineY, Graphics.LEFT | Graphics.TOP);
		}
		
		g.setClip(0, 0, MapApp.screenWidth, MapApp.screenHeight);
	}
	
	private static String formatCoordinate(int val, boolean latitude, boolean longForm) {
		// The no-value marker becomes a localised "not available" text instead of a number.
		if (val == -1000000000) {
			return(" (" + Localization.getMessage("NA") + ')');
		}
		
		String expanded = TextUtils.formatLatLon(val, latitude, true);
		
		if (longForm) {
			return(' '+expanded);
		} else {
			// The short form drops the formatted text's last character and adds a minus sign for
			// negative values.
			return((val < 0?"-":"") + expanded.substring(0, expanded.length() - 1));
		}
	}
	
	private static void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xFFFECC);
		g.fillRect(x, y, width, height);
		
		g.setColor(0x6E98E5);
		g.drawRect(x, y, width, height);
		// Callers draw inside this clip and must reset it to the full screen afterwards. The
		// colour is left black for the text that follows.
		g.setClip(x + 1, y + 1, width - 2, height - 2);
		
		g.setColor(0);
	}
	
	public final void updateScaleBar() {
		GeoPoint point = mapScreen.getCachedMap();
		// Per the scale-text comment below, this is a pixel's size in millionths of a metre at the
		// cached map point's latitude.
		long current = GeoPoint.pixelSizeMeters(point.lat, mapScreen.mapPosition.zoom);
		
		long length = 0;
		String units = null;
		
		if (!MapApp.metricUnits) {
			units = " ft";
			
			// Large imperial values are divided by 5280, which switches the label from " ft" to "
			// mi".
			if (current >= 110000000L) {
				current /= 5280L;
				units = " mi";
			}
		}
		
		// Multiplying by 24 gives the distance across about 24 pixels. The bar is then sized to
		// the next round value above that distance.
		String digits = Long.toString(current*24L);
		int digitCount = digits.length();
		int mainDigit = 0;
		
		// Round the leading digit to 1, 2, 3 or 5
		switch (digits.charAt(0)) {
		// A leading 5 to 9 rounds up to the next power of ten, 1 becomes 2, 2 becomes 3, and 3 or
		// 4 become 5. Any other first character, such as '0' when the product is zero, clears the
		// bar and its text.
		case '5': case '6': case '7': case '8': case '9':
			mainDigit = '1';
			break;
		case '3': case '4':
			mainDigit = '5';
			break;
		case '2':
			mainDigit = '3';
			break;
		case '1':
			mainDigit = '2';
			break;
		default:
			scaleBarLength = 0;
			scaleText = "";
			return;
		}
		
		// mainDigit holds a character code, so subtracting '0' gives its numeric value.
		length = mainDigit - '0';
		
		for (int i = 0; i < digitCount - 1; ++i) {
			length *= 10L;
		}
		
		// Rounding up from 5-9 moves to the next power of ten, which adds a zero and a digit.
		// Example: "742" becomes 1000 with digitCount = 4.
		if (mainDigit == '1') {
			length *= 10L;
			++digitCount;
		}
		// Dividing the round distance by one pixel's size gives the bar length in pixels. Example:
		// current 3090 gives 74160, which rounds to 100000 with digitCount 6, so the bar is 32
		// pixels long.
		length /= current;
		scaleBarLength = (int)length;
		
		StringBuffer num = new StringBuffer();
		num.append((char)mainDigit);
		
		// The labels treat a 10-digit value as km, 7 digits as m and 4 as mm, so one unit is a
		// millionth of a metre. Digits past ten become plain zeros, then zeros are added until
		// digitCount is 10, 7 or 4. Example: 20000000 (digitCount = 8) gets one zero and reads
		// "20 m". Values under four digits stop at digitCount = 1 with no unit.
		if (MapApp.metricUnits) {
			// Continuing the example above: digitCount 6 gets two zeros and stops at 4, so the
			// text reads "100 mm".
			while (digitCount > 10) {
				num.append('0');
				--digitCount;
			}
			
			while ((digitCount % 3) != 1) {
				num.append('0');
				--digitCount;
			}
			
			if (digitCount == 10) {
				num.append(" km");
			} else if (digitCount == 7) {
				num.append(" m");
			} else if (digitCount == 4) {
				num.append(" mm");
			}
			
			scaleText = num.toString();
		} else {
			// Only digits past the seventh become zeros in the label. Shorter values keep just the
			// leading digit before the unit.
			while (digitCount > 7) {
				num.append('0');
				--digitCount;
			}
			
			num.append(units);
			scaleText = num.toString();
		}
	}
}
