package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The MapTile display class is used for map tiles, i.e. on-line maps
 */
public final class MapTile extends TileCoord implements ByteSink, ScaleDistances {

	/** The raw image */
	public byte tileData[][];
	public static Image tileImage;
	
	/** The parent map canvas */
	public static MapCanvas listener;
	
	public static double scaleFactor = 1.0;
	public static int pixelWidths[], pixelHeights[], offsetXs[], offsetYs[];
	
	public MapTile(final int x, final int y, final int z, final int s) {
		// The arguments are pixel coordinates, and shifting right by 8 stores the index of the
		// 256-pixel tile. For example, x = 600 gives tileX = 2.
		super(x >> 8, y >> 8, z, s);
	}

	static void loadTileImage() throws IOException {
		tileImage = Image.createImage("/res/images/tile-na.png");
	}
	
	/**
	 * All four coordinates go into the key, so tiles that differ in any one of them get distinct
	 * keys.
	 */
	public final String toKeyString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(tileX);
		sb.append(',');
		sb.append(tileY);
		sb.append(',');
		sb.append(zoom);
		sb.append(',');
		sb.append(mapType);
		return sb.toString();
	}
	
	public final String getCacheUrl() {
		return buildCacheUrl(mapType);
	}
	
	private String buildCacheUrl(final int s) {
		// off masks 17 - zoom bits, so tx wraps tileX into the 2^(17-zoom) columns. For example,
		// zoom 15 gives off = 3, and tileX 5 becomes tx 1.
		final int off = (1 << (17 - zoom)) - 1;
		final int tx = tileX & off;
		final StringBuffer sb = new StringBuffer();
		// Composite map types first emit the cache URL of their base layer, followed by '|', so
		// the result lists one URL per layer with the base first.
		if (s == 17 || s == 22 || s == 12) {
			sb.append(buildCacheUrl(s - 1));
			sb.append('|');
		} else if (s == 24) {
			sb.append(buildCacheUrl(21));
			sb.append('|');
		} else if (s == 14) {
			sb.append(buildCacheUrl(13));
			sb.append('|');
		}
		sb.append("mgmaps://");
		sb.append(s);
		sb.append(',');
		sb.append(17 - zoom);
		sb.append(',');
		sb.append(tx);
		sb.append(',');
		sb.append(tileY);
		return sb.toString();
	}

	public final String getName() {
		return buildTileUrl(mapType, true);
	}
	
	private static final char quadDigits[] = { 'q', 'r', 't', 's' };
	private String buildTileUrl(final int s, final boolean opt) {
		final int off = (1 << (17 - zoom)) - 1;
		final int tx = tileX & off;
		int modes[] = new int[0];
		String tileUrl = null;
		// Options are looked up only when opt is true. The recursive base-layer calls pass false,
		// so options are added once, to the outer URL only.
		if (opt && MapApp.tileOptions != null) {
			modes = MapApp.tileOptions.lookup(tx, tileY, zoom);
			// The first mode replaces the whole URL only when it is below 8 and not 1. Every mode,
			// including that first one, is still appended in the loop further down.
			if (modes.length > 0 && modes[0] < 8 && modes[0] != 1) {
				tileUrl = TileOptions.describe(tx, tileY, zoom, s, modes[0]);
			}
		}
		if (tileUrl == null) {
			final StringBuffer sb = new StringBuffer();
			
			// Indices at or above mapTypeCount select a custom URL template rather than a built-in
			// type.
			if (s >= MapApp.mapTypeCount) {
				final String cv = MapApp.customUrls[s - MapApp.mapTypeCount];
				sb.append(cv);
				// A '?' starts the query string unless the template already contains one.
				sb.append(cv.indexOf('?') < 0 ? '?' : '&');
				if (cv.indexOf("kh") >= 0) {
					sb.append("t=t");
					// This writes one digit per level, highest bit first. The digit index is (y
					// bit << 1) + x bit, so it ranges from 0 to 3.
					for (int i = 17 - zoom - 1; i >= 0; i--) {
						sb.append(quadDigits[((((tileY >> i) & 1) << 1) + ((tx >> i) & 1))]);
					}
				} else {
					sb.append("x=");
					sb.append(tx);
					sb.append("&y=");
					sb.append(tileY);
					sb.append("&zoom=");
					sb.append(zoom);
				}
			} else {
				final String r = MapApp.mapVersions[s];
				switch (s) {
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					// we don't know the tile urls for these...
					sb.append("N/A/");
					sb.append(tx);
					sb.append('/');
					sb.append(tileY);
					sb.append('/');
					sb.append(zoom);
					sb.append('/');
					sb.append(s);
					break;
				// Case 14 falls through into 12 and then 10/11/13. The s == 12 test keeps 14 from
				// also getting the layer-11 prefix.
				case 14:
					sb.append(buildTileUrl(13, false));
					sb.append('|');
				case 12:
					if (s == 12) {
						sb.append(buildTileUrl(11, false));
						sb.append('|');
					}
				case 10:
				case 11:
				case 13:
					// find the corresponding map server number
					sb.append(zoom > 6 ? "http://mapstatic" : "http://mapcache");
					// The server number 1..4 comes from (tx + tileY) & 3, which spreads
					// neighbouring tiles across four hosts.
					sb.append((((tx + tileY) & 3) + 1));
					sb.append(s == 10 ? ".ask.com/map" : s == 12 || s == 14 ? ".ask.com/mapt"
							: s == 13 ? ".ask.com/phy" : ".ask.com/sat");
					sb.append('/');
					sb.append(zoom + 2);
					sb.append('/');
					// Half the tile count is subtracted to center the coordinates on zero. For
					// example, zoom 15 has 4 tiles, so tx 0..3 becomes -2..1.
					sb.append(tx - (1 << (17 - zoom) >> 1));
					sb.append('/');
					sb.append(tileY - (1 << (17 - zoom) >> 1));
					sb.append("?partner=");
					sb.append("&tc=");
					sb.append(r);
					break;
				// Map types 22 and 24 emit the layer-21 URL and '|' first, then fall through.
				case 22:
				case 24:
                    sb.append(buildTileUrl(21, false));
                    sb.append('|');
				case 20:
				case 21:
                case 23:
                	sb.append((s == 20 ? "http://png.maps.yimg.com/png?t=m&s=256&f=j"
                			: s == 22 ? "http://aerial.maps.yimg.com/png?t=h&s=256"
                			: s == 23 ? "http://tile.in.maps.yahoo.com/tile?imgtype=png"
                			: s == 24 ? "http://aerial.in.maps.yahoo.com/tile?imgtype=png"
                			: "http://aerial.maps.yimg.com/png?t=a&s=256"));
					sb.append("&v=");
					sb.append(r);
					sb.append("&x=");
					sb.append(tx);
					sb.append("&y=");
					// y is flipped about the middle. At zoom 15 this is 2 - 1 - tileY, so tileY 0
					// becomes 1 and tileY 3 becomes -2.
					sb.append((1 << (17 - zoom) >> 1) - 1 - tileY);
					sb.append("&z=");
					sb.append(zoom + 1);
					break;
				case 0:
				case 1:
					sb.append(s == 0 ? "http://tile.openstreetmap.org/"
							: "http://tah.openstreetmap.org/Tiles/tile/");
					sb.append(17 - zoom);
					sb.append('/');
					sb.append(tx);
					sb.append('/');
					sb.append(tileY);
					sb.append(".png");
					break;
				case 2:
					sb.append("http://tile.openaerialmap.org/tiles/?v=mgm&layer=openaerialmap-900913");
					sb.append("&x=");
					sb.append(tx);
					sb.append("&y=");
					sb.append(tileY);
					sb.append("&zoom=");
					sb.append(zoom);
					break;
				case 3:
					sb.append("http://map961.ayna.com/tiles?g=__base__&i=png&map=2t_en");
					final int scaleE7 = ScaleDistances.DISTANCES[zoom];
					sb.append("&l=");
					// This uses the unwrapped tileX in pixels. It needs initPixelTables to have
					// run first, because offsetXs/offsetYs are null until then.
					sb.append((tileX << 8) - offsetXs[zoom] / 2);
					sb.append("&t=");
					sb.append((tileY << 8) - offsetYs[zoom] / 2);
					sb.append("&s=");
					sb.append(scaleE7);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					sb.append("http://");
					final char vec = s == 7 ? 'h' : (s == 6 ? 'a' : 'r');
					sb.append(vec);
					// The host digit 0..3 comes from the lowest bits of y and x.
					sb.append((((tileY & 1) << 1) + (tx & 1)));
					sb.append(".ortho.tiles.virtualearth.net/tiles/");
					sb.append(vec);
					for (int i = 17 - zoom - 1; i >= 0; i--) {
						sb.append((((tileY >> i) & 1) << 1) + ((tx >> i) & 1));
					}
					sb.append(s == 7 || s == 6 ? ".jpeg" : ".png");
					sb.append("?g=");
					sb.append(r);
					if (s == 8) {
						sb.append("&shading=hill");
					}
					break;
				case 9:
					final int shard = 1 + ((((tileY & 1) << 1) + (tx & 1)));
					sb.append("http://img");
					sb.append(shard);
					sb.append(".maplink3.com.br/MapaVE.aspx?v=r$");
					sb.append(shard);
					sb.append("$r$");
					for (int i = 17 - zoom - 1; i >= 0; i--) {
						sb.append((((tileY >> i) & 1) << 1) + ((tx >> i) & 1));
					}
					sb.append("$png$");
					sb.append(r);
					break;
				case 4:
					if (s == 4) {
						sb.append("");
						sb.append("&v=w2.60");
					}
					sb.append("&x=");
					sb.append(tx);
					sb.append("&y=");
					sb.append(tileY);
					sb.append("&zoom=");
					sb.append(zoom);
					break;
				}
			}
			
			tileUrl = sb.toString();
		}
		// Each mode description is appended after '|'. Empty descriptions are skipped, since a
		// length of 1 means only the bar is present.
		for (int i = 0; i < modes.length; i++) {
			final String mods = '|' + TileOptions.describe(tx, tileY, zoom, s, modes[i]);
			if (mods.length() > 1) {
				tileUrl += mods;
			}
		}
		return tileUrl;
	}
	
	/**
	 * This must run before getPixelWidth/getPixelHeight are used or URLs for map type 3 are built.
	 * All four tables are indexed by zoom.
	 */
	public static void initPixelTables() {
		pixelWidths = new int[ScaleDistances.DISTANCES.length];
		pixelHeights = new int[ScaleDistances.DISTANCES.length];
		offsetXs = new int[ScaleDistances.DISTANCES.length];
		offsetYs = new int[ScaleDistances.DISTANCES.length];
		for (int i = 0; i < ScaleDistances.DISTANCES.length; i++) {
			pixelWidths[i] = computePixelSize(360, ScaleDistances.DISTANCES[i]);
			pixelHeights[i] = computePixelSize(180, ScaleDistances.DISTANCES[i]);
			offsetXs[i] = computeOffset(pixelWidths[i], 256);
			offsetYs[i] = computeOffset(pixelHeights[i], 256);
		}
	}
	
	public static void clearPixelTables() {
		// After this, the getters and map type 3 URLs fail until initPixelTables runs again.
		pixelWidths = pixelHeights = offsetXs = offsetYs = null;
	}
	
	/**
	 * Returns the size of the item in bytes
	 * 
	 * @return the size in bytes
	 */
	public final long getByteSize() {
		long consumingSpace = 0;
		if (tileData != null) {
			for (int i = 0; i < tileData.length; i++) {
				if (tileData[i] != null) {
					consumingSpace += tileData[i].length;
				}
			}
		}
		// A fixed 100 bytes of overhead is counted even when there is no data.
		consumingSpace += 100;
		return consumingSpace;
	}

	/**
	 * Callback method used by the network thread to provide the image data
	 * 
	 * @param data an array with each row being a byte array loaded in one
	 * server request
	 */
	public final void handleResponse(final byte[][] data) {
		tileData = data;
		if (listener != null) {
			listener.addTile(this);
		}
	}

	public final void handleError(final byte state) {
		// On failure the data is cleared, but the listener still receives the tile, now with null
		// data.
		tileData = null;
		if (listener != null) {
			listener.addTile(this);
		}
	}

	/**
	 * Checks if this tile is in the current viewport
	 * 
	 * @return true if the tile is in the current viewport, false otherwise
	 */
	public final boolean isInViewport(final TileCoord e) {
		if (mapType == e.mapType && zoom == e.zoom) {
			// e holds pixel coordinates while this tile holds a tile index, hence the shift by 8.
			// The tile counts as visible while any part of its 256-pixel square overlaps the view.
			final int x = (tileX << 8) - e.tileX,
				y = (tileY << 8) - e.tileY;
			final int transX = x + MapApp.halfWidth,
				transY = y + MapApp.halfHeight;
			return transX >= -256 && transY >= -256
				&& transX < MapApp.screenWidth && transY < MapApp.screenHeight;
		} else {
			return false;
		}
	}	

	public static int getPixelHeight(final int zoom) {
		return pixelHeights[zoom];
	}

	public static int getPixelWidth(final int zoom) {
		return pixelWidths[zoom];
	}
	
	/** Computes the size of a span at the given map scale
	 * 
	 * @param span the span in degrees
	 * @param scale the scale of the map
	 * @return the size of the span
	 */
	private static int computePixelSize(final int span, final int scale) {
		// Adding 0.5 before floor rounds to the nearest pixel.
		return (int)Math.floor(span * 72 * 4.374754E06 / scale + 0.5);
	}

	private static int computeOffset(final int size, final int tileSize) {
		// The result is always a multiple of tileSize. For example, size 1000 gives 1000 + ((256 -
		// 244) << 1) = 1024, which stays 1024.
		int padded = size + (((tileSize - (size / 2) % tileSize) << 1));
		return padded - padded % tileSize;
	}
}
