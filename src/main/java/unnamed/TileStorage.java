package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Local tile storage located in the cache directory and described by its cache.conf file.
 * Supports one-tile-per-file, multi-tile files and MapCruncher tile layouts.
 */
public final class TileStorage implements ResponseHandler, Runnable {

    /**
     * Set when the cache is turned off, when the config file cannot be read or when it fails to
     * parse; loadTile throws while it is set.
     */
    public boolean disabled;                // declared as disabled
    /**
     * Written by run() and read by parseConfig's wait loop, both under this object's lock.
     */
    private boolean loaded;                 // config file loaded flag
    private ThumbnailBrowser loader;



    // fields below are solely for single-file storage
    public int version;                     // storage version
    /**
     * Kept to a power of two, because xBits and yBits are derived from its base-2 logarithm.
     */
    public int tilesPerFile = 32;           // tiles per file
    /**
     * xBits and yBits are the low bits of a tile's X and Y that pick the tile inside a multi-tile
     * file; the remaining bits name the file.
     */
    private int xBits;                      // tile X bits
    private int yBits;                      // tile Y bits

    // local storage fields.
    public int hashSize = 97;               // hash size

    // values of the "center" entry
    public GeoPoint center;                 // position
    /**
     * Holds 17 minus the zoom written in the config; getSettings converts it back the same way.
     */
    public int zoom;                        // zoom
    /**
     * Index into MapApp.tileNames, or mapTypeCount plus an index into MapApp.customNames.
     */
    public int mapType;                     // tile type



    // other local storage fields
    /**
     * storage format: mangle / mapcruncher
     */
    public int format = 0;
    /**
     * Appended to MapCruncher tile paths; it is always kept with a leading dot.
     */
    private String extension = ".png";
    /**
     * Raw cache.conf contents, handed from run() to parseConfig.
     */
    private byte[] configBytes;
    /**
     * Non-null after run() if the file could not be read; parseConfig throws it as the exception
     * message.
     */
    private String error;
    public TileStorage(ThumbnailBrowser loader) {
        this.loader = loader;
    }




    /**
     * Attempt to parse cache.conf
     * @throws Exception whenever an error condition is encountered.
     */
    public final void parseConfig() throws Exception {
        int tilesBits;

        // With the SD cache off or no directory configured, the storage is disabled without
        // throwing.
        if (MapApp.sdCacheEnabled && MapApp.cacheDirectory.length() > 0) {

            if (MapApp.cacheDirectory != null) {
                while (MapApp.cacheDirectory.endsWith("/")) {
                    MapApp.cacheDirectory = MapApp.cacheDirectory.substring(0, MapApp.cacheDirectory.length() - 1);

                }
                while (MapApp.cacheDirectory.startsWith("/")) {
                    MapApp.cacheDirectory = MapApp.cacheDirectory.substring(1);
                }
            }



            // Both flags are cleared first so that a result from an earlier load cannot end this
            // wait.
            this.error = null;
            this.loaded = false;
            // The file is read by run() on the loader's thread, and this thread blocks until it
            // finishes. The loader drops a job while another is pending, so the job is handed
            // over again until it has run.

            // Wait  while config file is being loaded
            synchronized (this) {
                // Checking loaded under the lock covers run() finishing before wait() is reached,
                // which would otherwise miss the notify. An interrupt is swallowed.
                while (!this.loaded) {
                    MapApp.tileLoader.submit(this);
                    try {
                        this.wait(200);
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (this.error != null) {
                throw new Exception(this.error);
            }

            try {
                String text;
                String lines[];

                text = TextUtils.decodeUtf8(this.configBytes);
                lines = TextUtils.split(text, '\n');

                for (int i = 0; i < lines.length; i++) {
                    int count;
                    String k;
                    String v;
                    String[] parts;
                    // Each line is split at its first '=' only, so a value may itself contain '='.
                    // Lines without '=' or with an empty value are skipped, and keys are compared
                    // in lower case.
                    parts = TextUtils.split(lines[i].trim(), '=', 2);
                    if (parts.length != 2) {
                        continue;
                    }
                    k = parts[0].trim().toLowerCase();
                    if ((v = parts[1].trim()).length() == 0) {
                        continue;
                    }

                    if (k.equals("version")) {
                        this.version = Integer.parseInt(v);
                    } else if (k.equals("format")) {
                        // Any value starting with mapcrunch, in any case, selects the MapCruncher
                        // layout; any other value selects the default layout.
                        if (v.toLowerCase().startsWith("mapcrunch")) {
                            this.format = 1;
                        } else {
                            this.format = 0;
                        }
                    } else if (k.equals("mapcrunchext")) {
                        // A leading dot is dropped and then added back, so "png" and ".png" both
                        // give ".png".
                        if (v.charAt(0) == '.') {
                            v = v.substring(1);
                        }
                        this.extension = "." + v;
                    } else if (k.equals("tiles_per_file")) {
                        count = Integer.parseInt(v);
                        // Only positive powers of two are accepted. 32 & -32 is 32, but 24 & -24
                        // is 8, so 24 is ignored and the previous value stays.
                        if ((count > 0) && (count & -count) == count) {
                            this.tilesPerFile = count;
                        }
                    } else if (k.equals("hash_size")) {
                        count = Integer.parseInt(v);
                        // Out-of-range hash sizes are ignored and the previous value is kept.
                        if (count >= 1 && count < 100) {
                            this.hashSize = count;
                        }
                    } else if (k.equals("center")) {
                        // Expected as lon,lat,zoom,type with coordinates parsed to six decimal
                        // places; fewer than four parts raise an exception, which disables the
                        // storage.
                        String[] cfv = TextUtils.split(v, ',');
                        int lat = TextUtils.parseFixed(cfv[1], 6);
                        int lon = TextUtils.parseFixed(cfv[0], 6);
                        int zoom = Integer.parseInt(cfv[2]);
                        int mapType = -1;
                        // Built-in names are tried first. Custom names match with spaces replaced
                        // by underscores, so "My Map" matches My_Map.
                        for (int i2 = 0; i2 < MapApp.mapTypeCount; i2++) {
                            if (MapApp.tileNames[i2].equals(cfv[3])) {
                                mapType = i2;
                                break;
                            }
                        }
                        if (mapType < 0) {
                            for (int i2 = 0; i2 < MapApp.customCount; i2++) {
                                if (TextUtils.replaceAll(MapApp.customNames[i2], " ", "_").equals(cfv[3])) {
                                    mapType = i2 + MapApp.mapTypeCount;
                                    break;
                                }
                            }
                        }
                        if (mapType < 0)
                            throw new Exception("Invalid map type");
                        this.center = new GeoPoint(lon, lat);
                        this.zoom = 17 - zoom;
                        this.mapType = mapType;
                    }
                }

            } catch (Exception e) {
                // Any parse failure, including a bad number, leaves the storage disabled before
                // the exception is rethrown.
                this.disabled = true;
                throw e;
            }

            // MapCruncher storage holds one tile per file with no hash folders, and gets a default
            // center when the config has none.
            if (this.format == 1) {
                this.tilesPerFile = 1;
                this.hashSize = 1;
                if (this.center == null) {
                    this.center = new GeoPoint(0, 0);
                    this.zoom = 16;
                    this.mapType = 0;
                }
            } else if (this.version == 2) {
                this.tilesPerFile = 1;
            } else if (this.tilesPerFile > 1) {
                this.hashSize = 1;
            }

            // Layout details are logged only for version 3 and later.
            if (this.version >= 3) {
                if (this.format == 1)
                    Logger.log("Using MapCruncher tiles");
                Logger.log("Storage uses " + this.tilesPerFile + " tile(s) per file");
                if (this.hashSize > 1)
                    Logger.log("Tile hash size is " + this.hashSize);
                else
                    Logger.log("Tile hashing is disabled");
            }

            tilesBits = 0;
            // tilesBits becomes the base-2 logarithm of tilesPerFile. For 32 it is 5, giving yBits
            // 2 and xBits 3, so a file covers 8 columns by 4 rows; when the bit count is odd, the
            // extra bit goes to X.
            for (int i = this.tilesPerFile; i > 1; i >>= 1) {
                tilesBits++;
            }

            this.yBits = tilesBits >> 1;
            this.xBits = this.yBits + (tilesBits & 1);

        } else {
            this.disabled = true;
        }
    }

    /**
     * Returns the settings in effect, keyed and written as in cache.conf.
     * @return String values by cache.conf key
     */
    public Hashtable getSettings() {
        Hashtable settings = new Hashtable();
        settings.put("version", String.valueOf(version));
        settings.put("format", format == 1 ? "mapcrunch" : "mangle");
        settings.put("mapcrunchext", extension);
        settings.put("tiles_per_file", String.valueOf(tilesPerFile));
        settings.put("hash_size", String.valueOf(hashSize));
        if (center != null) {
            // The center is written in the order parseConfig reads it, with zoom converted back by
            // 17 - zoom and custom type names given underscores for spaces; it is omitted while
            // unset.
            settings.put("center", TextUtils.formatDecimal(center.lon, 6) + ","
                    + TextUtils.formatDecimal(center.lat, 6) + "," + (17 - zoom) + ","
                    + (mapType < MapApp.mapTypeCount ? MapApp.tileNames[mapType]
                    : TextUtils.replaceAll(MapApp.customNames[mapType - MapApp.mapTypeCount], " ", "_")));
        }
        return settings;
    }

    /**
     * Runs the config loading process
     */
    public final void run() {
        // Runs on the loader's thread. A read failure records a message instead of throwing, and
        // parseConfig rethrows that message on its own thread.
        error = null;
        configBytes = null;
        if (error == null) {
            try {
                configBytes = loader.readFile("file:///" + MapApp.cacheDirectory + "/cache.conf");
            } catch (Exception e) {
                disabled = true;
                error = "Storage configuration file (" + MapApp.cacheDirectory + "/cache.conf)" + " does not exist.";
            }
        }
        // loaded is set and notified under the lock even after a failure; otherwise parseConfig
        // would keep resubmitting and waiting.
        synchronized (this) {
            loaded = true;
            notify();
        }
    }

    /**
     * Loads a tile from this storage
     * @param url  request url (stream:///....)
     * @return tile data
     * @throws Exception if an error occurs
     */
    public final byte[] loadTile(String url) throws Exception {
        long keyInt;
        int tileType;
        int tx;
        int ty;
        int z;


        // In direct mode each file holds a single tile, named by the tile's own coordinates and
        // read whole.
        boolean direct = (this.version == 2 || (this.version > 2 && this.tilesPerFile == 1));

        if (disabled)
            throw new Exception("Local storage disabled (not found)");

        String[] parts = TextUtils.split(url.substring("stream://".length()), ',');
        tileType = Integer.parseInt(parts[0]);
        z = Integer.parseInt(parts[1]);
        tx = Integer.parseInt(parts[2]);
        ty = Integer.parseInt(parts[3]);

        StringBuffer fnbuf = new StringBuffer("file:///");
        fnbuf.append(MapApp.cacheDirectory);
        fnbuf.append('/');

        if (this.format == 1) {
            // MapCruncher storage serves only its configured map type.
            if (tileType != mapType)
                throw new Exception("File not read");
            // Builds a quadkey-style name with one digit per zoom level, from the highest bit
            // down, each equal to 2*(Y bit)+(X bit). For z=2, tx=1, ty=2 the digits are 2 then 1,
            // giving "21" plus the extension.
            for (int bit = z - 1; bit >= 0; bit--) {
                fnbuf.append(((((ty >> bit) & 1) << 1) + ((tx >> bit) & 1)));
            }
            fnbuf.append(this.extension);
            return loader.readFile(fnbuf.toString());
        }

        // Other layouts start with the map type's name, with underscores for spaces in custom
        // names, followed by _zoom as a folder.
        if (tileType < MapApp.mapTypeCount)
            fnbuf.append(MapApp.tileNames[tileType]);
        else
            fnbuf.append(TextUtils.replaceAll(MapApp.customNames[tileType - MapApp.mapTypeCount],
                    " ", "_"));

        fnbuf.append('_');
        fnbuf.append(z);
        fnbuf.append('/');
        if (this.hashSize > 1) {
            // Hash folder: (tx << 8) + ty is cast to int, then reduced modulo hashSize. For tx=3,
            // ty=5 and hashSize 97, 773 % 97 = 94, so the path gains 94/.
            keyInt = (((long) tx) << 8) + ty;
            fnbuf.append((int) keyInt % this.hashSize);
            fnbuf.append('/');
        }
        // Multi-tile files are named by the coordinates shifted down by xBits and yBits; with
        // xBits 3 and yBits 2, tile (20, 9) is stored in 2_2.mgm.
        fnbuf.append(direct ? tx : (tx >> this.xBits));
        fnbuf.append('_');
        fnbuf.append(direct ? ty : (ty >> this.yBits));
        fnbuf.append(".mgm");

        String fileName = fnbuf.toString();

        if (direct) { // fast load (one tile per file)
            return loader.readFile(fileName);
        }

        // multi-tile file: header with tile offsets, then tile data

        Logger.log("Loading from " + fileName);

        StreamConnection sc = null;
        InputStream data = null;

        try {
            sc = (StreamConnection) Connector.open(fileName, Connector.READ);
            data = sc.openInputStream();

            // The header is a 2-byte big-endian tile count, then one 6-byte entry per tile slot:
            // X, Y and a 4-byte big-endian end offset. 32 tiles per file make a 194-byte header.
            int headerLen = 6 * this.tilesPerFile + 2;
            byte[] header = new byte[headerLen];
            long rd;
            int iOffset = 0;

            // Reads until the header is full or the stream ends; a short file leaves the rest of
            // the header as zeros.
            while (iOffset < headerLen && (rd = data.read(header, iOffset, headerLen - iOffset)) >= 0) {
                if (rd > 0)
                    iOffset += rd;
            }

            rd = 0;
            iOffset = 0;

            int tileCount = (TextUtils.toUnsigned(header[0]) << 8) + TextUtils.toUnsigned(header[1]);
            // The position inside the file is given by the low xBits and yBits of the coordinates,
            // so (20, 9) with xBits 3 and yBits 2 searches for (4, 1).
            int searchX = tx & ((1 << this.xBits) - 1);
            int searchY = ty & ((1 << this.yBits) - 1);
            int startOffset = -1;
            int endOffset = -1;
            // Only the first tileCount entries are scanned, each starting at offset i + 2 in the
            // header.
            int entriesLen = tileCount * 6;
            byte[] section;

            for (int i = 0; i < entriesLen; i += 6) {
                // Header bytes are signed, so a stored 200 reads as -56; adding 256 lets positions
                // above 127 match.
                if ((header[i + 2] == searchX || header[i + 2] + 256 == searchX)
                        &&
                        (header[i + 3] == searchY || header[i + 3] + 256 == searchY)) {
                    // A tile's data runs from the previous entry's end offset, or from the end of
                    // the header for the first entry, up to its own end offset; both offsets count
                    // from the start of the file.
                    endOffset = (TextUtils.toUnsigned(header[i + 4]) << 24) +
                            (TextUtils.toUnsigned(header[i + 5]) << 16) +
                            (TextUtils.toUnsigned(header[i + 6]) << 8) +
                            (TextUtils.toUnsigned(header[i + 7]));
                    if (i == 0) {
                        startOffset = headerLen;
                    } else {
                        startOffset = (TextUtils.toUnsigned(header[i - 2]) << 24) +
                                (TextUtils.toUnsigned(header[i - 1]) << 16) +
                                (TextUtils.toUnsigned(header[i]) << 8) +
                                (TextUtils.toUnsigned(header[i + 1]));
                    }
                    break;
                }
            }

            if (startOffset < 0)
                throw new Exception("Tile not found");

            // The header has already been consumed, so only the gap between it and the tile's
            // start is skipped.
            TextUtils.skipBytes(data, startOffset - headerLen);

            section = new byte[endOffset - startOffset];
            iOffset = 0;

            // Reads the tile in chunks of at most 4096 bytes until the buffer is full or the
            // stream ends.
            while (iOffset < section.length && (rd = data.read(section, iOffset, section.length - iOffset > 4096 ? 4096 : section.length - iOffset)) >= 0) {
                if (rd > 0)
                    iOffset += rd;
            }
            return section;
        } finally {
            // Closes the stream and then the connection, ignoring close errors so that they cannot
            // replace the returned data or the original exception.
            try {
                if (data != null)
                    data.close();
            } catch (IOException e) {
            }
            try {
                if (sc != null)
                    sc.close();
            } catch (IOException e) {
            }
        }
    }
}
