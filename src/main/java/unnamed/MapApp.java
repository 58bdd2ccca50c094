/*
 * Holds the application's shared state in static fields and runs startup, settings persistence and
 * tracking login. initApp probes the device for optional APIs and vendor classes, indexes the
 * language records, loads images and the map type table, applies defaults, and starts the download
 * and tile threads. loadSettings needs the objects that loadMapData creates. Settings live in
 * numbered records of one record store, one section per record, and loadSettings must read every
 * field in the order saveSettings writes it, skipping fields that older record versions lack or
 * that are not restored. Language data sits in a separate store indexed by the first byte of each
 * record, and a tracking login goes out on the network thread and returns through onLoginResponse.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All state and behaviour are static and shared by every screen and thread; no instance carries
 * data.
 */
public final class MapApp
  implements ScaleDistances
{
  // Default values for mapOverlays and trackOverlays
  private static final boolean defaultMapOverlays[] = {
      true, true, true, false
  };
  private static final boolean defaultTrackOverlays[] = {
      true, false
  };

  // Map type table (read from /res/maps.txt)
  public static MapTypeEditor mapTypeTable;

  // Number of map types loaded from resources
  public static int mapTypeCount;
  // Number of custom map types
  public static int customCount;

  // Map versions, indexed by map type id
  public static String[] mapVersions;
  /**
   * Names and URLs of user-added map types, parallel arrays of length customCount; loadSettings
   * reads them from record 6 and passes the names to mapTypeTable.addTypes.
   */
  public static String[] customNames;
  public static String[] customUrls;

  // Map type enabled flags
  public static boolean[] mapTypeEnabled;
  /**
   * One flag per custom type, kept parallel to customNames and written after each name and URL.
   */
  public static boolean[] customFlags;

  // Mapping between map type table order and loaded types order
  public static int[] mapTypeIndex;
  /**
   * Inverse of mapTypeIndex: the table id of the type at each loaded position. saveTiles writes
   * these ids so that stored tiles can be matched to types again on load.
   */
  public static int[] mapTypeIds;
  // Current map versions number
  public static int mapVersion;
  /**
   * The whole version string last accepted by setMapVersions; its first token is compared with
   * each new string, and the full text is written into record 1.
   */
  private static String mapVersionText;
  public static String tileNames[];
  /**
   * Loaded from the resources in initApp; a failure there is only logged.
   */
  public static Image checkerImage;

  /**
   * Created in loadMapData; loadSettings gives it a fresh array of eight flags from record 10.
   */
  public static TileOptions tileOptions;
  public static KmlScreen poiStore;
  /**
   * Created by loadMapData. resetDefaults rebuilds its URLs through FriendsView.buildUrls once it
   * exists, and onLoginResponse compares the login callback against it.
   */
  public static FriendsView trackingSession;

  /**
   * Created by loadMapData and filled from record 2; resetDefaults probes it and replaces it when
   * its first favourite cannot be read.
   */
  public static FavoritePlaces favoritePlaces;
  /**
   * Set first thing in initApp; resetDefaults and initApp read JAD attributes through it.
   */
  private static MIDlet midlet;
  public static RouteStore routeStore;

  // Worker threads
  public static WorkerThread tileLoader;
  /**
   * Not created in initApp; stopThreads stops it through shutdown() when it exists.
   */
  public static KmlParseThread workerThread;
  /**
   * Started in initApp with the proxy chosen by resetDefaults; updateTracking later pushes proxy
   * changes to it, and login, loadLanguage and onLoginResponse queue work on it.
   */
  public static Downloader netThread;

  /**
   * Four overlay flags, written and read as exactly four booleans in record 10.
   */
  public static boolean[] mapOverlays;
  /**
   * Two track overlay flags, stored as two booleans in record 10.
   */
  public static boolean[] trackOverlays;

  // The app controller, which owns the map view
  public static MapController controller;

  public static boolean metricUnits;
  public static boolean flagR;
  public static boolean showMapType;
  public static boolean moveOnStartup;
  public static boolean fastGpsUpdates;
  public static boolean showHeadingArrow;
  public static boolean saveOnExit;
  public static boolean layerVisible;
  public static boolean useCache;
  public static boolean showGpsMarker;
  public static boolean followGps;
  public static boolean offlineMode;
  public static boolean gpsEnabled;
  public static boolean backgroundMode;
  public static boolean showScale;
  public static boolean showFriends;
  public static boolean showPublicFriends;
  public static boolean nacEnabled;
  public static boolean smsWhileRunning;
  public static boolean smsWhileClosed;
  /**
   * Set from the JAD memsave attribute and later from record 5; while it is on, loadSettings turns
   * smoothPan off.
   */
  public static boolean memSave;
  public static boolean useGzip;
  /**
   * Forced off on load when no file API of any kind was detected.
   */
  public static boolean sdCacheEnabled;
  public static boolean useProxy;
  public static boolean nokiaUserAgent;
  /**
   * Host, port and credentials of the proxy; resetDefaults fills it from JAD attributes and
   * loadSettings overwrites it from record 3 whether or not useProxy is set.
   */
  public static Entry proxyConfig;
  /**
   * Tiles carried across sessions in record 12; resetDefaults empties it, and loadSettings refills
   * it only while it has no first tile.
   */
  public static MapTile[] visibleTiles;

  public static boolean webTrackEnabled;
  public static boolean waitOnExit;
  public static boolean showCursor;
  public static boolean showTitleBar;
  public static boolean showHints;
  public static boolean showMenuBox;
  public static boolean fullScreen;
  public static boolean backlightOffOnExit;
  public static boolean keepScreenOn;
  public static boolean smoothPan;
  public static boolean confirmFavoriteOverwrite;
  public static boolean doubleSize;
  public static boolean showMarkers;
  public static boolean confirmFavoriteDelete;
  public static boolean gpsUseTime;
  public static boolean customKeysActive;

  // Logical map view size (halved for doubleSize, swapped when rotated), set by MapCanvas
  public static int screenWidth, screenHeight, halfWidth, halfHeight;
  // Time of the last manual map move; GPS re-centring waits timeoutSeconds after it
  public static long lastMoveTime;
  // Exit item of the map menu asks first
  public static boolean confirmExit = true;
  // GPS history animation mode (reconnectOnFail): still loading, keys locked, keys pending
  public static boolean traceEnabled, keysLocked, pendingFlag;

  // Device capabilities
  public static boolean canAccessWireless;
  public static boolean canBluetooth;
  public static boolean canCommPort;
  public static boolean canLocationApi;
  public static boolean canSprintLocation;
  public static boolean canMotoGps;
  public static boolean canMotoGpsInfo;
  public static boolean canMotoFileGen;
  public static boolean canMotoFileSd;
  public static boolean canSiemensFile;

  /**
   * Both Sony Ericsson flags are set in initApp by substring tests on the microedition.platform
   * property.
   */
  public static boolean SONY_ERICSSON_JAVA;
  public static boolean SONY_ERICSSON_JAVA_p1i;
  public static boolean canMidp2;
  public static boolean canCldc11;
  public static boolean isTouchDevice;
  public static boolean isSxg75;
  public static boolean canPim;
  public static boolean canFileApi;
  /**
   * True when the standard file API or any vendor file class is available; without it loadSettings
   * clears sdCacheEnabled.
   */
  public static boolean canFileAccess;
  public static boolean isWindowsMobile;

  /**
   * Defaults to 3, and a negative stored value is replaced by 3 on load.
   */
  public static int gpsRefreshInterval;
  public static int timeoutSeconds;
  public static int memCacheKb;
  public static int coordinateFormat;
  public static long settingsRecordId;
  public static int lineReadMode;
  public static int gpsStatus;
  public static int nacLevel;
  public static int smsSendMode;
  public static int nameWidth;
  public static int smsActions;
  public static int gpsInterval;
  public static int gpsDistance;
  public static int gpsTimeout;
  public static int gpsSpeed;
  /**
   * Forced to 0 without MIDP 2; records before version 62 have a stored 2 turned into 3.
   */
  public static int rotation;
  public static int doubleZoomMode;
  /**
   * Chosen device profile: 0 forces canMidp2 on, 2 forces it off, and the default 1 keeps the
   * detected value, as applyProfileMode shows.
   */
  public static int profileCode;
  /**
   * Defaults to 25 and is restored from records of version 54 or later.
   */
  public static int maxKmlPlaces;
  /**
   * lastZoom and lastMapType go with lastPosition and are stored only when lastPosition is not
   * null.
   */
  public static int lastZoom;
  public static int lastMapType;
  public static int backlightLevel;
  public static int panSpeed;
  public static int viewMode;
  /**
   * Packed font flags decoded by setFontStyle; resetDefaults uses 8.
   */
  public static int fontStyle;
  public static int fontHeight;
  public static Font font;
  public static int nameDisplayMode;
  public static int clockOffset;
  public static int sessionCount;
  public static int updateCount;
  public static int resultCode;
  public static int webTrackInterval;
  public static int friendsRefreshInterval;
  /**
   * Eleven key codes; resetDefaults allocates them as zeros, and record 17 overwrites them when it
   * holds keys.
   */
  public static int[] keyBindings;
  /**
   * Map position restored from record 5; null means none and is saved as map type -1.
   */
  public static GeoPoint lastPosition;

  /**
   * Defaults to "ee"; saveSettings writes it to record 4, and loadSettings reads that slot and
   * discards it.
   */
  public static String tileFormat;
  public static String locationMode;
  public static String tracePrefix;
  // Web-tracking server base URL; FriendsView keeps it and builds serverUrl from it
  public static String webTrackUrl;
  /**
   * Set to the text of a successful login reply; markLoginPending clears it.
   */
  public static String sessionId;
  public static String smsNumberFilter;
  /**
   * On load, records before version 48 whose path lacks the cache folder suffix get it appended.
   */
  public static String cacheDirectory;
  /**
   * Read from the language store by loadLanguage; saveSettings also writes it into records 1 and
   * 11.
   */
  public static String languageCode;
  /**
   * The MIDlet-Version attribute, used in language download paths and written to record 1.
   */
  public static String appVersion;
  public static String appBranch;
  public static String trackUser;
  public static String trackId;
  /**
   * Tracking server base; login appends its query parameters to it directly.
   */
  public static String serverUrl;
  /**
   * Set only when the vendor location class loads during initApp.
   */
  public static String sprintHost;
  public static String sprintPort;
  /**
   * When microedition.commports exists, index 0 holds "Custom", followed by the trimmed port
   * names; without the property the array is empty.
   */
  public static String[] commPorts;

  /**
   * Filled by readCellInfo from vendor system properties; each is null when its property is not
   * defined.
   */
  public static String cellId;
  public static String cellLac;
  public static String cellMnc;
  public static String cellCmcc;
  public static String cellCmnc;
  public static String cellMcc;
  public static String cellRat;

  /**
   * Stored in record 15 and restored only from records of version 64 or later.
   */
  private static boolean c2cPrefix;
  private static String c2cUser;
  private static String c2cServer;
  private static String c2cToken;
  private static int c2cPort;
  private static int c2cRetries;

  /**
   * Stored in record 16; a failed read resets all four to disabled and empty.
   */
  private static boolean lcEnabled;
  private static boolean lcSecure;
  private static String lcUser;
  private static String lcPassword;
  /**
   * Stored in record 18 after a leading short; bloggerNames and bloggerValues are parallel, and at
   * most six pairs are restored.
   */
  private static boolean bloggerEnabled;
  private static boolean bloggerPublic;
  private static String bloggerUser;
  private static String bloggerId;
  private static String bloggerNames[];
  private static String bloggerValues[];

  /**
   * Set by markLoginPending; a failed login then posts action 3 and clears it.
   */
  private static boolean loginPending;
  /**
   * The object that started the current login; while it is non-null a login is in flight and
   * further logins are refused until onLoginResponse clears it.
   */
  private static Object loginCallback;
  /**
   * When set, the next successful login for trackingSession requests history instead of a normal
   * update, then clears the flag.
   */
  public static boolean trackingRestart = false;
  public static boolean duringFs = false;
  public static boolean reconnectOnFail = false;
  public static boolean SecureMode = false;
  public static boolean startingUp;
  public static boolean signedJar;

  /**
   * Settings store opened by openRecordStore; loadSettings, saveSettings and writeSection need it
   * open.
   */
  private static RecordStore recordStore;
  // Number of map types the stored settings were written with
  private static int storedMapTypeCount;
  // Record type byte and record id of each record in NUTIMAP_PROPS
  private static byte[] recordTypes;
  /**
   * Parallel to recordTypes; recordIdFor returns the id at the first matching type.
   */
  private static int[] recordIds;

  /**
   * Only instantiated in initApp, to reach getClass() for loading the map list resource.
   */
  private MapApp() {
  }

  /**
   * Must run before the other setup methods: it sets midlet and controller, fills the capability
   * flags that resetDefaults and loadSettings depend on, and starts netThread and tileLoader only
   * after resetDefaults has chosen the proxy.
   */
  public static void initApp(MIDlet midlet, MapController controller) {
    MapApp.midlet = midlet;
    MapApp.controller = controller;
    String val = System.getProperty("microedition.profiles");
    if (val != null) {
      String[] vals = TextUtils.split(val, ' ');
      canMidp2 = false;
      for (int i = 0; i < vals.length; i++) {
        // Index 5 is the major version digit of a MIDP-x.y token; "MIDP-2.0" has '2' there and
        // passes, while "MIDP-1.0" has '1' and does not.
        if (vals[i].length() > 5 && vals[i].charAt(5) >= '2') {
          canMidp2 = true;
          break;
        }
      }
      if (canMidp2) {
        try {
          // The property is confirmed by loading a class that MIDP 2 adds; if it fails to load,
          // the flag is cleared.
          Class.forName("javax.microedition.lcdui.CustomItem");
        } catch (Throwable ex) {
          canMidp2 = false;
        }
      }
    } else
      canMidp2 = false;
    val = System.getProperty("microedition.configuration");
    if (val != null) {
      String[] vals = TextUtils.split(val, ' ');
      canCldc11 = false;
      for (int i = 0; i < vals.length; i++) {
        // Index 7 is the minor version digit: "CLDC-1.1" has '1' and passes, while "CLDC-1.0" has
        // '0' and fails.
        if (vals[i].length() > 7 && vals[i].charAt(7) >= '1') {
          canCldc11 = true;
          break;
        }
      }
      if (canCldc11) {
        try {
          // Float exists only from CLDC 1.1 on, so loading it confirms the property.
          Class.forName("java.lang.Float");
        } catch (Throwable ex) {
          canCldc11 = false;
        }
      }
    } else
      canCldc11 = false;
    val = System.getProperty("microedition.commports");
    if (val == null) {
      canCommPort = false;
      commPorts = new String[0];
    } else {
      canCommPort = true;
      // For "COM0,COM1" this yields {"Custom", "COM0", "COM1"}; the array is one longer than the
      // split to hold the leading entry.
      String[] vals = TextUtils.split(val, ',');
      commPorts = new String[vals.length + 1];
      commPorts[0] = "Custom";
      for (int i = 0; i < vals.length; i++)
        commPorts[i + 1] = vals[i].trim();
    }

    try {
      Class.forName("javax.bluetooth.LocalDevice");
      canBluetooth = true;
    } catch (Throwable ex) {
      canBluetooth = false;
    }
    // Location support is probed only on MIDP 2; without it canLocationApi stays false and the
    // vendor GPS flags are not set.
    if (canMidp2) {
      val = System.getProperty("microedition.location.version");
      canLocationApi = val != null && val.length() > 0;
      if (canLocationApi) {
        try {
          Class.forName("javax.microedition.location.Location");
        } catch (Throwable ex) {
          canLocationApi = false;
        }
        // Probed only when the standard location API is reported; when the class loads, the host
        // and port used with it are set as well.
        try {
          Class.forName("com.sprintpcs.util.Location");
          canSprintLocation = true;
          sprintHost = "68.28.31.49";
          sprintPort = "5017";
        } catch (Throwable ex) {
          canSprintLocation = false;
        }
      }
      // Either vendor position class sets canLocationApi even when the standard API is absent.
      try {
        Class.forName("com.motorola.iden.position.PositionConnection");
        canMotoGps = true;
        canLocationApi = true;
      } catch (Throwable ex) {
        canMotoGps = false;
      }
      try {
        Class.forName("com.motorola.location.PositionListener");
        canMotoGpsInfo = true;
        canLocationApi = true;
      } catch (Throwable ex) {
        canMotoGpsInfo = false;
      }
    } else
      canLocationApi = false;
    try {
      Class.forName("javax.wireless.messaging.Message");
      Class.forName("javax.wireless.messaging.MessageListener");
      canAccessWireless = true;
    } catch (Throwable ex) {
      canAccessWireless = false;
    }
    try {
      Class.forName("javax.microedition.media.Player");
    } catch (Throwable ex) {
    }
    if (canMidp2) {
      val = System.getProperty("microedition.io.file.FileConnection.version");
      canFileApi = val != null && val.length() > 0;
      if (canFileApi) {
        try {
          Class.forName("javax.microedition.io.file.FileConnection");
        } catch (Throwable ex) {
          canFileApi = false;
        }
      }
      // Vendor file classes are probed only when the standard FileConnection API is missing.
      if (!canFileApi) {
        try {
          Class.forName("com.motorola.io.FileConnection");
          canMotoFileGen = true;
        } catch (Throwable ex) {
          canMotoFileGen = false;
        }
        try {
          Class.forName("com.motorola.io.file.FileConnection");
          canMotoFileSd = true;
        } catch (Throwable ex) {
          canMotoFileSd = false;
        }
        try {
          Class.forName("com.siemens.mp.io.File");
          canSiemensFile = true;
        } catch (Throwable ex) {
          canSiemensFile = false;
        }
      }
      val = System.getProperty("microedition.pim.version");
      canPim = val != null && val.length() > 0;
      if (canPim) {
        try {
          Class.forName("javax.microedition.pim.PIM");
        } catch (Throwable ex) {
          canPim = false;
        }
      }
    }
    // resetDefaults picks cacheDirectory from the first of these four flags that is set, in this
    // same order.
    canFileAccess = canFileApi || canMotoFileGen || canMotoFileSd || canSiemensFile;

    val = System.getProperty("microedition.platform");

    isSxg75 = val != null && val.indexOf("SXG75") >= 0;

    // These prefixes must match at the very start of the platform string, unlike the substring
    // tests around them.
    isWindowsMobile = val != null && (val.indexOf("Windows") == 0 || val.indexOf("JBed") == 0 || val.indexOf("Jbed") == 0 || val.indexOf("intent") == 0 || val.indexOf("Intent") == 0);

    SONY_ERICSSON_JAVA = val != null && val.indexOf("SonyEricsson") >= 0;

    SONY_ERICSSON_JAVA_p1i = val != null && val.indexOf("SonyEricssonP1i") >= 0;
    isTouchDevice = isWindowsMobile || canMotoGps;

    // Indexes the language records so that loadLanguage and saveLanguage can find them by type
    // through recordIdFor.
    readRecords("NUTIMAP_PROPS", null);

    // A start position of map type 3 (settings, JAD Position) is converted through these tables
    // before the map can switch into that type; setMapPosition frees them when the view leaves it.
    MapTile.initPixelTables();

    try {
      checkerImage = Image.createImage("/res/images/checker.png");
      MapTile.loadTileImage();
      MapPoint.loadMarkerImages();
      TreeBrowser.loadIcons();
    } catch (IOException ex) {
      Logger.log(ex, true, "Error initializing images");
    }

    // The map table comes from a UTF-8 resource parsed line by line; an IOException is logged and
    // leaves the counts and index arrays unset.
    try {
      mapTypeTable = new MapTypeEditor();
      InputStream is = new MapApp().getClass()
          .getResourceAsStream("/res/maps.txt");
      String data = TextUtils.readAll(TextUtils.utf8Reader(is));
      mapTypeTable.parseTree(data, '\n');
      MenuPreset[] mapTypes = mapTypeTable.getMapTypes();

      mapTypeCount = mapTypes.length;
      mapTypeIndex = new int[mapTypeCount];
      mapTypeIds = new int[mapTypeCount];
      for (int i = 0; i < mapTypeCount; i++) {
        // A type's typeId field is its table id. mapTypeIndex maps that id to the type's loaded
        // position, so ids must be unique and in the range 0 to mapTypeCount - 1.
        mapTypeIndex[mapTypes[i].typeId] = i;
        // Example: for typeIds {2, 0, 1} in loaded order, mapTypeIndex becomes {1, 2, 0} and
        // mapTypeIds {2, 0, 1}.
        mapTypeIds[i] = mapTypes[i].typeId;
      }
    } catch (IOException ex) {
      Logger.log(ex, true, "Error reading map types");
    }

    // A missing JAD attribute yields null here; only an exception turns the value into an empty
    // string.
    try {
      appVersion = midlet.getAppProperty("MIDlet-Version");
    } catch (Exception ex) {
      appVersion = "";
    }
    try {
      appBranch = midlet.getAppProperty("Branch");
    } catch (Exception ex) {
      appBranch = "";
    }

    // Defaults come last because they read capability flags and JAD attributes; netThread then
    // starts with the proxy they chose.
    resetDefaults(false);
    netThread = new Downloader(useProxy ? proxyConfig : null);
    netThread.start();
    tileLoader = new WorkerThread();
    tileLoader.start();
  }

  // Looks up the record id stored under the given record type
  private static int recordIdFor(byte recordType) {
    // Before readRecords has run, the null table raises NullPointerException, which is answered
    // like a miss, with 0.
    try {
      for (int i = 0; i < recordTypes.length; i++) {
        if (recordTypes[i] == recordType)
          return recordIds[i];
      }
    } catch (NullPointerException ex) {
      return 0;
    }
    return 0;
  }

  public static void readCellInfo() {
    // Each call reads the current values; any exception blanks all seven together.
    try {
      cellId = System.getProperty("com.sonyericsson.net.cellid");
      cellLac = System.getProperty("com.sonyericsson.net.lac");
      cellMnc = System.getProperty("com.sonyericsson.net.mnc");
      cellCmcc = System.getProperty("com.sonyericsson.net.cmcc");
      cellCmnc = System.getProperty("com.sonyericsson.net.cmnc");
      cellMcc = System.getProperty("com.sonyericsson.net.mcc");
      cellRat = System.getProperty("com.sonyericsson.net.rat");
    } catch (Exception ex) {
      cellId = cellLac = cellMnc = cellCmcc = cellCmnc = cellMcc = cellRat = "";
    }
  }

  /**
   * Any other code, the default 1 included, leaves the detected canMidp2 as it is. loadSettings
   * calls this before reading rotation and fullScreen, which both depend on canMidp2.
   */
  private static void applyProfileMode() {
    if (profileCode == 0)
      canMidp2 = true;
    else if (profileCode == 2)
      canMidp2 = false;
  }

  /**
   * Settings that loadSettings does not read, such as trackUser, trackId and webTrackEnabled, are not
   * set here.
   */
  public static void resetDefaults(boolean changeTypes) {
    // FriendsView.buildUrls runs only after serverUrl is set, and only once trackingSession
    // exists.
    serverUrl = "http://www.gmap-track.com/api";
    if (trackingSession != null)
      FriendsView.buildUrls();
    memCacheKb = 128;
    useGzip = true;
    maxKmlPlaces = 25;

    // The JAD memsave attribute decides memSave: "true" in any letter case turns it on, and any
    // other value or a missing attribute turns it off.
    String memSave = null;
    try {
      memSave = midlet.getAppProperty("memsave");
    } catch (Exception ex) {
      Logger.log(ex, false, "no memsave parameter");
    }
    if (memSave == null || memSave.length() == 0) {
      MapApp.memSave = false;
    } else if (memSave.toLowerCase().equals("true"))
      MapApp.memSave = true;
    else
      MapApp.memSave = false;

    // The cache directory follows the first file API detected, checked in the same order that
    // canFileAccess combines them.
    sdCacheEnabled = false;
    if (canFileApi)
      cacheDirectory = "E:/MGMapsCache";
    else if (canMotoFileGen)
      cacheDirectory = "SD/MGMapsCache";
    else if (canMotoFileSd)
      cacheDirectory = "b/MGMapsCache";
    else if (canSiemensFile)
      cacheDirectory = "4:/MGMapsCache";
    else
      cacheDirectory = "(not supported)";
    offlineMode = false;
    lastPosition = null;
    visibleTiles = new MapTile[0];
    gpsEnabled = false;
    backgroundMode = false;
    showScale = false;
    showFriends = false;
    showPublicFriends = false;
    nacEnabled = true;
    nameWidth = 2;
    tileFormat = "ee";
    gpsStatus = 0;
    nacLevel = 5;
    smsSendMode = 0;
    smsWhileRunning = true;
    smsWhileClosed = true;
    smsNumberFilter = "*";
    smsActions = 3;
    gpsUseTime = true;
    gpsInterval = 1000;
    gpsDistance = 100000;
    gpsTimeout = 50;
    gpsSpeed = 25;

    customKeysActive = false;
    // A fresh array of eleven zeros; record 17 overwrites it on load.
    keyBindings = new int[11];
    rotation = 0;
    doubleZoomMode = 0;
    showCursor = true;
    showTitleBar = true;
    showHints = true;
    showMenuBox = true;
    fullScreen = true;
    backlightOffOnExit = false;
    backlightLevel = 100;
    keepScreenOn = true;
    smoothPan = true;
    panSpeed = 1;
    doubleSize = false;
    viewMode = 1;
    // Style 8 decodes in setFontStyle to the system face, plain style and small size.
    setFontStyle(8);
    nameDisplayMode = 4;
    showMarkers = true;
    confirmFavoriteDelete = true;

    confirmFavoriteOverwrite = true;
    lineReadMode = 1;

    waitOnExit = false;
    lcEnabled = false;

    lcSecure = false;
    lcUser = "";
    lcPassword = "";
    bloggerEnabled = false;
    bloggerPublic = false;
    bloggerUser = "";
    bloggerId = "";
    bloggerNames = new String[0];
    bloggerValues = new String[0];

    // Proxy settings come from JAD attributes; with no Proxy-Server, a placeholder host and port 0
    // are set and the proxy is off.
    String proxyServer = null;
    try {
      proxyServer = midlet.getAppProperty("Proxy-Server");
    } catch (Exception ex) {
      Logger.log(ex, false, "No proxy-server");
    }

    if (proxyServer == null || proxyServer.length() == 0) {
      useProxy = false;
      nokiaUserAgent = false;
      proxyConfig = new Entry();
      proxyConfig.host = "0.0.0.0";

      proxyConfig.port = 0;
      proxyConfig.username = "";
      proxyConfig.password = "";
    } else {
      useProxy = true;
      nokiaUserAgent = false;
      proxyConfig = new Entry();
      proxyConfig.host = proxyServer;
      // A missing or non-numeric Proxy-Port makes parseInt throw, which gives port 0.
      try {
        proxyConfig.port = Integer
            .parseInt(midlet.getAppProperty("Proxy-Port"));
      } catch (Exception ex) {
        proxyConfig.port = 0;
      }

      // Missing credentials become empty strings so that saveSettings can write them with
      // writeUTF, which cannot take null.
      proxyConfig.username = midlet.getAppProperty("Proxy-Username");
      if (proxyConfig.username == null)
        proxyConfig.username = "";
      proxyConfig.password = midlet.getAppProperty("Proxy-Password");
      if (proxyConfig.password == null)
        proxyConfig.password = "";
    }

    // Probes the favourite places; if they are not usable, they are recreated
    try {
      // The probe runs only once Localization.languageNames is set. If favoritePlaces is null it
      // throws, and the null check then leaves it null, so no store is created here.
      if (Localization.languageNames != null) {
        favoritePlaces.favorites[0].location.getClass();
      }
    } catch (Exception ex) {
      if (favoritePlaces != null) {
        favoritePlaces = new FavoritePlaces();
      }
    }

    saveOnExit = true;
    layerVisible = true;
    useCache = true;
    // Internal positioning is the default only where a location API was detected; otherwise the
    // mode is empty.
    locationMode = canLocationApi ? "Internal" : "";
    showGpsMarker = true;
    followGps = false;
    gpsRefreshInterval = 3;
    timeoutSeconds = 30;
    moveOnStartup = true;
    fastGpsUpdates = false;
    coordinateFormat = 0;
    settingsRecordId = 0L;
    metricUnits = true;
    flagR = false;
    showMapType = true;
    // The defaults are copied so that later changes to mapOverlays do not alter the default arrays.
    mapOverlays = new boolean[MapApp.defaultMapOverlays.length];
    for (int i = 0; i < MapApp.defaultMapOverlays.length; i++)
      mapOverlays[i] = defaultMapOverlays[i];
    trackOverlays = new boolean[defaultTrackOverlays.length];
    for (int i = 0; i < defaultTrackOverlays.length; i++)
      trackOverlays[i] = defaultTrackOverlays[i];
    showHeadingArrow = false;
    // Profile 1 keeps the detected canMidp2, but resetting does not call applyProfileMode, so a
    // value forced earlier stays in effect.
    profileCode = 1;
    c2cPrefix = false;
    c2cUser = "";
    c2cServer = "";
    c2cToken = "";
    c2cPort = 0;
    c2cRetries = 2;

  }

  /**
   * Needs mapTypeTable and mapTypeCount from initApp. Builds the stores that loadSettings fills,
   * seeds mapTypeEnabled from each type's selected flag and clears any custom types.
   */
  public static void loadMapData() {
    MapPoint.initItems();

    // Applied before any settings are read; a stored string from record 1 replaces it later only
    // if its version is higher.
    setMapVersions(
        "46|w2.66|24|110|110|110|3.6|1.7|28|28|w2t.66|2.2|28|w2.66|0|0.96|0.93|0|w2p.64|66|110|28|28|0|w2.56");

    favoritePlaces = new FavoritePlaces();
    routeStore = new RouteStore();
    poiStore = new KmlScreen();
    trackingSession = new FriendsView();
    tileOptions = new TileOptions();
    MenuPreset[] mapTypes = mapTypeTable.getMapTypes();
    mapTypeEnabled = new boolean[mapTypeCount];
    for (int i = 0; i < mapTypeCount; i++)
      mapTypeEnabled[i] = mapTypes[i].selected;
    customCount = 0;
    customNames = new String[0];
    customUrls = new String[0];
    customFlags = new boolean[0];
  }

  // Applies a "version|map1|map2|..." string unless it is older than the current one
  public static void setMapVersions(String versions) {
    // Example: once a version 46 string is applied, "45|..." and "46|..." are ignored and "47|..."
    // replaces the table. Token i + 1 belongs to table id i and is stored at that type's loaded
    // position.
    try {
      String[] tokens = TextUtils.split(versions, '|');
      int newVersion = Integer.parseInt(tokens[0]);
      if (mapVersionText != null) {
        String[] oldTokens = TextUtils.split(mapVersionText, '|');
        int oldVersion = Integer.parseInt(oldTokens[0]);
        if (newVersion <= oldVersion)
          return;
      }
      mapVersionText = versions;
      mapVersion = newVersion;
      mapVersions = new String[mapTypeCount];
      for (int i = 0; i < mapTypeCount; i++) {
        mapVersions[mapTypeIndex[i]] = tokens[i + 1];
      }
    } catch (Exception ex) {
      // Any parse or indexing failure falls back to the built-in string, which is itself ignored
      // when the current version is already that high.
      Logger.log(ex, false, "Invalid format for map versions string");
      setMapVersions(
          "46|w2.66|24|110|110|110|3.6|1.7|28|28|w2t.66|2.2|28|w2.66|0|0.96|0.93|0|w2p.64|66|110|28|28|0|w2.56");
    }
  }

  /**
   * Closes any store already held, so only one settings store is open at a time; the name gets a
   * fixed prefix, and the store is created if missing.
   */
  public static boolean openRecordStore(String name) {
    try {
      closeRecordStore();
      recordStore = RecordStore.openRecordStore("Nutikaart Beta" + name, true);
      return true;
    } catch (RecordStoreException ex) {
      Logger.log(ex, true, "Error opening record store");
      return false;
    }
  }

  public static void closeRecordStore() {
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
      recordStore = null;
    }
  }

  /**
   * Unlike openRecordStore, this takes the name as given, leaves recordStore untouched, and leaves
   * closing to the caller through closeStore; it returns null on failure.
   */
  public static RecordStore openStore(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      return store;
    } catch (RecordStoreException ex) {
      Logger.log(ex, true, "Error opening record store - " + name);
      return null;
    }
  }

  /**
   * Null is ignored, so the result of a failed openStore can be passed in directly.
   */
  public static void closeStore(RecordStore store) {
    if (store != null)
      try {
        store.closeRecordStore();
      } catch (RecordStoreException ex) {
        Logger.log(ex, false, "closeTheRecordStore");
      }
  }

  /**
   * Returns true when messages were loaded locally, from the English bundle or the saved message
   * map; false means a download of the language file was queued instead, including when the stored
   * format number differs.
   */
  public static boolean loadLanguage(String currentLang) {
    DataInputStream dis = null;
    boolean result = false;
    try {
      // The language record is found by its first byte, 1, through the index built by readRecords;
      // that byte is skipped, then a format number and the language code follow.
      byte[] data = TextUtils.readRecord("NUTIMAP_PROPS", recordIdFor((byte) 1));
      if (data == null)
        throw new Exception("data null");
      dis = new DataInputStream(new ByteArrayInputStream(data));
      dis.readByte();
      int formatVersion = dis.readInt();
      languageCode = dis.readUTF();
      dis.close();
      if (languageCode.equals("en_us")) {
        Localization.loadBundle(languageCode);
        return true;
      }
      // Any format number other than the one saveLanguage writes means the stored message map is
      // not used, and the file is requested over the network.
      if (formatVersion != 8370) {
        netThread.enqueueUrl(
            "http://www.maps-vendor.example/lang/" + appVersion + '/' + "messages_"
                + languageCode + ".properties");
      } else {
        try {

          // The record of type 3 holds a length-prefixed serialized message map written by
          // saveLanguage.
          data = TextUtils.readRecord("NUTIMAP_PROPS", recordIdFor((byte) 3));
          if (data == null) {
            throw new Exception("data null");
          }
          dis = new DataInputStream(new ByteArrayInputStream(data));
          dis.readByte();
          int length = dis.readInt();
          byte[] compressed = new byte[length];
          dis.read(compressed, 0, length);
          Localization.setMessages(TextUtils.deserializeMap(compressed));
          return true;
        } catch (Exception e) {
          netThread.enqueueUrl("http://www.maps-vendor.example/lang/" + appVersion + '/'
              + "messages_" + languageCode + ".properties");
        }
      }
    } catch (Exception ex) {
      Logger.log(ex, false, "Error loading language identifier and version");
      // With no usable record, a language other than English is downloaded; English is loaded from
      // the bundle and saved so that the record exists next time.
      if (!currentLang.equals("en_us")) {
        languageCode = currentLang;
        netThread.enqueueUrl("http://www.maps-vendor.example/lang/" + appVersion + '/'
            + "messages_" + languageCode + ".properties");
      } else {
        languageCode = "en_us";
        Localization.loadBundle("en_us");
        saveLanguage();
        result = true;
      }
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException ex2) {
        }
      }
    }
    return result;
  }

  /**
   * Writes into the language store a type 1 record with the format number and language code, and,
   * for languages other than English, a type 3 record with the serialized message map. Each write
   * is given the id that recordIdFor finds for its type.
   */
  public static void saveLanguage() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    ByteArrayOutputStream baos2 = null;
    DataOutputStream dos2 = null;
    try {
      dos.writeByte(1);
      dos.writeInt(8370);
      dos.writeUTF(languageCode);
      byte[] data = baos.toByteArray();
      TextUtils.writeRecord(data, "NUTIMAP_PROPS", recordIdFor((byte) 1));
      dos.close();
      baos.close();
      if (languageCode != "en_us") {
        baos2 = new ByteArrayOutputStream();
        dos2 = new DataOutputStream(baos2);
        dos2.writeByte(3);
        byte[] originalBuffer = TextUtils
            .serializeMap(Localization.getMessages());
        int originalLength = originalBuffer.length;
        dos2.writeInt(originalLength);
        dos2.write(originalBuffer, 0, originalLength);
        data = baos2.toByteArray();
        TextUtils.writeRecord(data, "NUTIMAP_PROPS", recordIdFor((byte) 3));
        dos2.close();
        baos2.close();
      }
      // The store is re-indexed afterwards, on success and on failure, so later lookups see any
      // records just added.
      readRecords("NUTIMAP_PROPS", null);
    } catch (Exception ex) {
      Logger.log(ex, false, "unable to save language data to RMS");
      readRecords("NUTIMAP_PROPS", null);
    }
  }

  // Reads the settings from the open record store; older record versions are migrated
  public static boolean loadSettings(boolean asInternalParam) {
    // Requires an open recordStore and the objects from loadMapData. Sections are read by record
    // id, each in the field order saveSettings writes, and the version from record 1 decides which
    // fields exist. A failure in an unguarded section resets everything through resetDefaults,
    // while records 7, 12 and 15 to 18 handle their own errors.
    DataInputStream dis = null;
    byte[] data = null;
    try {
      data = recordStore.getRecord(1);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      int recordVersion = dis.readInt();
      // Version 39 records carry an extra int here, which is discarded.
      if (recordVersion == 39)
        dis.readInt();
      // The language code saved first in record 1 is skipped here; loadLanguage reads it from the
      // separate language store.
      dis.readUTF();

      // The condition holds only for version 80, the version saveSettings writes; only then do the
      // app version and the map version string follow.
      if (recordVersion >= 30 && recordVersion == 80) {
        // stored application version
        dis.readUTF();
        setMapVersions(dis.readUTF());
      }
      dis.close();
      // Record 6 holds the map type flags in table id order, then the custom types.
      if (recordVersion >= 51) {
        data = recordStore.getRecord(6);
        dis = new DataInputStream(new ByteArrayInputStream(data));
        storedMapTypeCount = dis.readInt();
        // Example: with 20 stored and 25 loaded types, 20 flags are read and types 20 to 24 get
        // their table defaults; with 25 stored and 20 loaded, 20 are read and the other 5 are
        // discarded so that the custom count lines up.
        int mapCountToLoad = mapTypeCount < storedMapTypeCount ? mapTypeCount : storedMapTypeCount;
        mapTypeEnabled = new boolean[mapTypeCount];
        int loaded = 0;
        try {
          for (; loaded < mapCountToLoad; loaded++)
            mapTypeEnabled[mapTypeIndex[loaded]] = dis.readBoolean();
        } catch (Exception ex) {
          // A read failure within the first two flags goes on to the outer catch; a later one
          // keeps what was read and gives the rest their defaults.
          if (loaded < 2)
            throw ex;
          for (int i = loaded; i < mapCountToLoad; i++)
            mapTypeEnabled[mapTypeIndex[i]] = mapTypeTable.getMapTypes()[mapTypeIndex[i]].selected;
        }
        for (int i = mapCountToLoad; i < mapTypeCount; i++)
          mapTypeEnabled[mapTypeIndex[i]] = mapTypeTable.getMapTypes()[mapTypeIndex[i]].selected;
        for (int i = mapCountToLoad; i < storedMapTypeCount; i++)
          dis.readBoolean();
        customCount = dis.readInt();
        customNames = new String[customCount];
        customUrls = new String[customCount];
        customFlags = new boolean[customCount];
        for (int i = 0; i < customCount; i++) {
          customNames[i] = dis.readUTF();
          customUrls[i] = dis.readUTF();
          customFlags[i] = dis.readBoolean();
        }
        // Custom types are added to the type table after the built-in ones.
        mapTypeTable.addTypes(customNames, customFlags);
      }

      dis.close();
      data = recordStore.getRecord(2);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      // favoritePlaces.load runs before the version check. Records older than 19 are then rejected,
      // and the outer catch resets every setting to its default.
      favoritePlaces.load(dis, recordVersion);
      if (recordVersion < 19)
        throw new Exception("Old version");
      dis.close();

      data = recordStore.getRecord(3);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      useProxy = dis.readBoolean();
      // From version 62 on, the second boolean, written from nokiaUserAgent, is read and dropped.
      if (recordVersion >= 62)
        dis.readBoolean();
      proxyConfig.host = dis.readUTF();
      proxyConfig.port = dis.readInt();
      proxyConfig.username = dis.readUTF();
      proxyConfig.password = dis.readUTF();
      dis.close();
      data = recordStore.getRecord(4);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      gpsEnabled = dis.readBoolean();
      backgroundMode = dis.readBoolean();
      // The int and the string here, written from nameWidth and tileFormat, are read and dropped;
      // versions before 71 hold one more int.
      if (recordVersion >= 30) {
        dis.readInt();
        if (recordVersion < 71)
          dis.readInt();
        if (recordVersion >= 35)
          dis.readUTF();
        if (recordVersion >= 31)
          showScale = dis.readBoolean();
        if (recordVersion >= 38)
          gpsStatus = dis.readInt();
      }
      if (recordVersion >= 53)
        showFriends = dis.readBoolean();
      if (recordVersion >= 61)
        showPublicFriends = dis.readBoolean();
      if (recordVersion >= 56) {
        nacEnabled = dis.readBoolean();
        nacLevel = dis.readInt();
      }
      if (recordVersion >= 65) {
        smsSendMode = dis.readInt();
        smsWhileRunning = dis.readBoolean();
        smsWhileClosed = dis.readBoolean();
        smsNumberFilter = dis.readUTF();
        smsActions = dis.readInt();
      }
      if (recordVersion >= 37) {
        gpsUseTime = dis.readBoolean();
        gpsInterval = dis.readInt();
        gpsDistance = dis.readInt();
        gpsTimeout = dis.readInt();
        gpsSpeed = dis.readInt();
      }
      dis.close();

      data = recordStore.getRecord(5);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      if (recordVersion < 30) {
        dis.readBoolean();
        dis.readInt();
        dis.readBoolean();
      } else
        memCacheKb = dis.readInt();
      if (recordVersion >= 33)
        MapApp.memSave = dis.readBoolean();
      if (recordVersion >= 34)
        useGzip = dis.readBoolean();
      if (recordVersion >= 54)
        maxKmlPlaces = dis.readInt();
      if (recordVersion >= 45) {
        sdCacheEnabled = dis.readBoolean();
        if (!canFileAccess)
          sdCacheEnabled = false;
        cacheDirectory = dis.readUTF();
        if (cacheDirectory != null && recordVersion < 48
            && !cacheDirectory.endsWith("/MGMapsCache"))
          cacheDirectory = cacheDirectory.concat("/MGMapsCache");
        offlineMode = dis.readBoolean();
        // Versions 61 to 64 hold a position that is read but not applied. A map type of -1 marks
        // no position; otherwise zoom, longitude and latitude follow, in the order saveSettings
        // writes them.
        if (recordVersion >= 61) {
          int mapType = dis.readInt();
          if (mapType >= 0) {
            int zoom = dis.readInt();
            int x = dis.readInt();
            int y = dis.readInt();
            if (recordVersion >= 65) {
              lastPosition = new GeoPoint(x, y);
              lastZoom = zoom;
              lastMapType = mapType;
            }
          } else {
            lastPosition = null;
          }
        }
      }
      saveOnExit = dis.readBoolean();
      if (recordVersion >= 38) {
        useCache = dis.readBoolean();
      }

      // applyProfileMode must run before record 8, whose rotation and fullScreen are cleared when
      // canMidp2 is off.
      profileCode = dis.readInt();
      applyProfileMode();

      if (recordVersion >= 60) {
        waitOnExit = dis.readBoolean();
      }
      dis.close();
      dis = null;

      // Routes and POI history are optional here; a failure is logged and loading continues.
      try {
        if (recordVersion >= 30) {
          data = recordStore.getRecord(7);
          dis = new DataInputStream(new ByteArrayInputStream(data));
          routeStore.load(dis);
          poiStore.loadHistory(dis);
        }
      } catch (Exception ex) {
        Logger.log(ex, false, "Error loading record #7");
      } finally {
        if (dis != null)
          dis.close();
      }

      data = recordStore.getRecord(8);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      if (recordVersion >= 47) {
        rotation = dis.readInt();
        if (!canMidp2)
          rotation = 0;
        // Records before version 62 used 2 for the rotation that is now coded 3.
        if (recordVersion < 62 && rotation == 2)
          rotation = 3;
      }
      showCursor = dis.readBoolean();
      showTitleBar = dis.readBoolean();
      showHints = dis.readBoolean();
      if (recordVersion >= 76)
        showMenuBox = dis.readBoolean();
      if (recordVersion >= 30) {
        fullScreen = dis.readBoolean();
        smoothPan = dis.readBoolean();
        // memSave forces smoothPan off whatever was stored.
        if (MapApp.memSave)
          smoothPan = false;
      } else {
        dis.readBoolean();
        dis.readBoolean();
      }
      if (!canMidp2)
        fullScreen = false;
      // Versions 58 to 74 hold two extra booleans, which are discarded.
      if (recordVersion >= 58 && recordVersion < 75) {
        dis.readBoolean();
        dis.readBoolean();
      }
      // This discards the constant 2 that saveSettings writes between smoothPan and nameDisplayMode.
      dis.readInt();

      if (recordVersion >= 36) {
        nameDisplayMode = dis.readInt();
      }
      if (recordVersion >= 49)
        showMarkers = dis.readBoolean();
      if (recordVersion >= 52) {
        confirmFavoriteDelete = dis.readBoolean();
        confirmFavoriteOverwrite = dis.readBoolean();
      }
      backlightOffOnExit = dis.readBoolean();
      if (recordVersion >= 47) {
        backlightLevel = dis.readInt();
        keepScreenOn = dis.readBoolean();
      }
      // Only version 54 records carry this boolean and int pair.
      if (recordVersion == 54) {
        dis.readBoolean();
        dis.readInt();
      }
      if (recordVersion >= 32)
        viewMode = dis.readInt();
      dis.close();

      data = recordStore.getRecord(9);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      locationMode = dis.readUTF();
      if (locationMode == null)
        locationMode = canLocationApi ? "Internal" : "";
      // Old records with an empty mode get Internal when a location API exists.
      if (recordVersion < 61 && canLocationApi && locationMode.length() == 0)
        locationMode = "Internal";
      gpsRefreshInterval = dis.readInt();
      if (gpsRefreshInterval < 0) {
        gpsRefreshInterval = 3;
      }
      if (recordVersion >= 54)
        timeoutSeconds = dis.readInt();
      if (recordVersion < 30)
        dis.readInt();
      if (recordVersion < 32) {
        // Example: a stored 1 means marker only, 2 means follow only, and any other value neither;
        // without Bluetooth, a location API or serial ports the value is forced to 0.
        int oldLocationType = dis.readInt();
        if (!canBluetooth && !canLocationApi && !canCommPort)
          oldLocationType = 0;
        showGpsMarker = oldLocationType == 1;
        followGps = oldLocationType == 2;
      } else {
        if (recordVersion < 46)
          dis.readBoolean();
        if (recordVersion >= 35)
          showGpsMarker = dis.readBoolean();
        followGps = dis.readBoolean();
        // Records before version 35 stored only followGps, so showGpsMarker is taken to be its
        // opposite.
        if (recordVersion < 35)
          showGpsMarker = !followGps;
        if (!canBluetooth && !canLocationApi && !canCommPort)
          showGpsMarker = followGps = false;
      }
      if (recordVersion >= 41) {
        // This skips webTrackEnabled, trackUser, trackId and webTrackInterval; from version 53 friendsRefreshInterval is
        // skipped too. Tracking identity is therefore never restored from this record.
        dis.readBoolean();
        dis.readUTF();
        dis.readUTF();
        dis.readInt();
        if (recordVersion >= 53)
          dis.readInt();
      }
      if (recordVersion >= 35) {
        coordinateFormat = dis.readInt();
        // Only formats 0 to 2 are accepted; any other value falls back to 0.
        if (coordinateFormat < 0 || coordinateFormat > 2)
          coordinateFormat = 0;
      }
      if (recordVersion >= 42) {
        lineReadMode = dis.readInt();
        // Example: a version 50 record holding 0 becomes 1; before version 42 the mode was a
        // boolean, with true giving 2 and false giving 1.
        if (recordVersion < 57 && lineReadMode == 0)
          lineReadMode = 1;
      } else
        lineReadMode = dis.readBoolean() ? 2 : 1;

      if (recordVersion >= 43)
        moveOnStartup = dis.readBoolean();
      if (recordVersion >= 73)
        fastGpsUpdates = dis.readBoolean();

      dis.close();

      data = recordStore.getRecord(10);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      metricUnits = dis.readBoolean();
      if (recordVersion >= 35)
        showMapType = dis.readBoolean();
      mapOverlays = new boolean[4];
      for (int i = 0; i < 4; i++)
        mapOverlays[i] = dis.readBoolean();
      trackOverlays = new boolean[2];
      for (int i = 0; i < 2; i++)
        trackOverlays[i] = dis.readBoolean();
      if (recordVersion >= 32)
        showHeadingArrow = dis.readBoolean();
      tileOptions.flags = new boolean[8];
      // A short or missing tail leaves the remaining flags false.
      try {
        for (int i = 0; i < 8; i++)
          tileOptions.flags[i] = dis.readBoolean();
      } catch (Exception ex) {
      }
      dis = null;

      try {
        // Tiles are restored only from version 68 on, only while saveOnExit and canMidp2 hold, and
        // only when no tiles are loaded yet; errors are logged and skipped.
        if (recordVersion >= 68) {
          data = recordStore.getRecord(12);
          dis = new DataInputStream(new ByteArrayInputStream(data));
          if (saveOnExit && canMidp2 && (visibleTiles == null || visibleTiles.length == 0 || visibleTiles[0] == null))
            loadTiles(dis);
        }
      } catch (Exception ex) {
        Logger.log(ex, false, "Error loading record #12");
      } finally {
        if (dis != null)
          dis.close();
      }

      if (recordVersion < 79) {
        try {
          PoiLayer2.withVersion = false;
        } catch (Exception ex) {
          Logger.log(ex, false, "reading poiselections");
          dis.close();
        }
      }
      // Record 14 has no guard of its own, so a missing record throws InvalidRecordIDException
      // into the outer catch and resets all settings.
      data = recordStore.getRecord(14);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      FriendListScreen.lastResponse = dis.readUTF();
      dis.close();
      try {
        if (recordVersion >= 64) {
          // An empty record comes back from getRecord as null and is treated as holding no data.
          data = recordStore.getRecord(15);
          if (data != null) {
            dis = new DataInputStream(new ByteArrayInputStream(data));
            c2cPrefix = dis.readBoolean();
            c2cUser = dis.readUTF();
            c2cServer = dis.readUTF();
            c2cToken = dis.readUTF();
            c2cPort = dis.readInt();
            c2cRetries = dis.readInt();
            dis.close();
          }
        }
      } catch (Exception ex) {
        Logger.log(ex, false, "Could not read connect2car data");
        dis.close();
      }
      try {
        data = recordStore.getRecord(16);
        if (data != null) {
          dis = new DataInputStream(new ByteArrayInputStream(data));
          lcEnabled = dis.readBoolean();
          lcSecure = dis.readBoolean();
          lcUser = dis.readUTF();
          lcPassword = dis.readUTF();
          dis.close();
        }
      } catch (Exception ex) {
        dis.close();
        lcEnabled = false;
        lcSecure = false;
        lcUser = "";
        lcPassword = "";
        Logger.log(ex, false, "Could not read LC data");
      }
      try {
        data = recordStore.getRecord(17);
        dis = new DataInputStream(new ByteArrayInputStream(data));
        // The leading short, written as 4 by saveSettings, is skipped.
        dis.readShort();
        customKeysActive = dis.readBoolean();
        for (int i = 0; i < 11; i++)
          keyBindings[i] = dis.readInt();
        dis.close();
      } catch (Exception ex) {
        // A record 17 without keys (only its short) leaves the default keys.
        customKeysActive = false;
        Logger.log(ex, false, "Could not read custom keys");
      }
      try {
        data = recordStore.getRecord(18);
        if (data != null) {
          dis = new DataInputStream(new ByteArrayInputStream(data));
          dis.readShort();
          bloggerEnabled = dis.readBoolean();
          bloggerPublic = dis.readBoolean();
          bloggerUser = dis.readUTF();
          bloggerId = dis.readUTF();
          int savedBlogCount = dis.readInt();
          // A count of 7 or more skips the pairs and keeps the arrays already set.
          if (savedBlogCount < 7) {
            bloggerNames = new String[savedBlogCount];
            bloggerValues = new String[savedBlogCount];
            for (int i = 0; i < savedBlogCount; i++) {
              bloggerNames[i] = dis.readUTF();
              bloggerValues[i] = dis.readUTF();
            }
          }
          dis.close();
        }
      } catch (Exception ex2) {
        dis.close();
        bloggerEnabled = false;
        bloggerPublic = false;
        bloggerUser = "";
        bloggerId = "";
        bloggerNames = new String[0];
        bloggerValues = new String[0];
        Logger.log(ex2, false, "Could not read Blogger data");
      }
    } catch (Exception ex) {
      Logger.log(ex, false, "in readRecordStore");
      resetDefaults(false);
    } finally {
      if (dis != null)
        try {
          dis.close();
        } catch (IOException ex) {
        }
    }
    // The proxy read from record 3, or restored by resetDefaults, is pushed to netThread on both
    // paths, and the result is true either way.
    updateTracking();
    return true;
  }

  // Writes all settings, one record per section
  private static boolean saveSettings(boolean asLog) {
    // Each section is built in one shared buffer that writeSection stores under the record id
    // equal to its section number and then clears. An exception stops at that section, leaving
    // earlier records written and later ones unchanged, and returns false.
    ByteArrayOutputStream os = null;
    DataOutputStream dos = null;
    try {
      os = new ByteArrayOutputStream();
      dos = new DataOutputStream(os);
      // Version 80 is the value loadSettings checks before reading the app version and the map
      // version string.
      dos.writeInt(80);
      dos.writeUTF(languageCode);
      dos.writeUTF(appVersion);
      dos.writeUTF(mapVersionText);
      writeSection(dos, os, 1);
      favoritePlaces.save(dos);
      writeSection(dos, os, 2);
      dos.writeBoolean(useProxy);
      dos.writeBoolean(nokiaUserAgent);
      dos.writeUTF(proxyConfig.host);
      dos.writeInt(proxyConfig.port);
      dos.writeUTF(proxyConfig.username);
      dos.writeUTF(proxyConfig.password);
      writeSection(dos, os, 3);
      dos.writeBoolean(gpsEnabled);
      dos.writeBoolean(backgroundMode);

      // nameWidth and tileFormat fill slots that loadSettings reads past.
      dos.writeInt(nameWidth);
      dos.writeUTF(tileFormat);
      dos.writeBoolean(showScale);
      dos.writeInt(gpsStatus);
      dos.writeBoolean(showFriends);
      dos.writeBoolean(showPublicFriends);
      dos.writeBoolean(nacEnabled);
      dos.writeInt(nacLevel);
      dos.writeInt(smsSendMode);
      dos.writeBoolean(smsWhileRunning);
      dos.writeBoolean(smsWhileClosed);
      dos.writeUTF(smsNumberFilter);
      dos.writeInt(smsActions);
      dos.writeBoolean(gpsUseTime);
      dos.writeInt(gpsInterval);
      dos.writeInt(gpsDistance);
      dos.writeInt(gpsTimeout);
      dos.writeInt(gpsSpeed);
      writeSection(dos, os, 4);
      dos.writeInt(memCacheKb);
      dos.writeBoolean(MapApp.memSave);
      dos.writeBoolean(useGzip);
      dos.writeInt(maxKmlPlaces);

      dos.writeBoolean(sdCacheEnabled);
      dos.writeUTF(cacheDirectory);
      dos.writeBoolean(offlineMode);
      // -1 alone marks no position; otherwise map type, zoom, longitude and latitude follow.
      if (lastPosition == null) {
        dos.writeInt(-1);
      } else {
        dos.writeInt(lastMapType);
        dos.writeInt(lastZoom);
        dos.writeInt(lastPosition.lon);
        dos.writeInt(lastPosition.lat);
      }
      dos.writeBoolean(saveOnExit);
      dos.writeBoolean(useCache);

      dos.writeInt(profileCode);
      dos.writeBoolean(waitOnExit);
      writeSection(dos, os, 5);
      // The count lets a later load with a different number of map types realign; the flags are
      // written in table id order through mapTypeIndex.
      dos.writeInt(mapTypeCount);
      for (int i = 0; i < mapTypeCount; i++)
        dos.writeBoolean(mapTypeEnabled[mapTypeIndex[i]]);
      dos.writeInt(customCount);
      for (int i = 0; i < customCount; i++) {
        dos.writeUTF(customNames[i]);
        dos.writeUTF(customUrls[i]);
        dos.writeBoolean(customFlags[i]);
      }
      writeSection(dos, os, 6);
      routeStore.save(dos);
      poiStore.saveHistory(dos);
      writeSection(dos, os, 7);
      dos.writeInt(rotation);
      dos.writeBoolean(showCursor);
      dos.writeBoolean(showTitleBar);
      dos.writeBoolean(showHints);
      dos.writeBoolean(showMenuBox);
      dos.writeBoolean(fullScreen);
      dos.writeBoolean(smoothPan);
      // This fixed int has no matching field on load; loadSettings reads it back into nothing so
      // that nameDisplayMode stays aligned.
      dos.writeInt(2);
      dos.writeInt(nameDisplayMode);
      dos.writeBoolean(showMarkers);
      dos.writeBoolean(confirmFavoriteDelete);
      dos.writeBoolean(confirmFavoriteOverwrite);
      dos.writeBoolean(backlightOffOnExit);
      dos.writeInt(backlightLevel);
      dos.writeBoolean(keepScreenOn);
      dos.writeInt(viewMode);
      writeSection(dos, os, 8);
      dos.writeUTF(locationMode);
      dos.writeInt(gpsRefreshInterval);
      dos.writeInt(timeoutSeconds);
      dos.writeBoolean(showGpsMarker);
      dos.writeBoolean(followGps);
      // loadSettings reads past these tracking fields, so their values are not restored from this
      // record.
      dos.writeBoolean(webTrackEnabled);
      dos.writeUTF(trackUser);
      dos.writeUTF(trackId);
      dos.writeInt(webTrackInterval);
      dos.writeInt(friendsRefreshInterval);
      dos.writeInt(coordinateFormat);
      dos.writeInt(lineReadMode);
      dos.writeBoolean(moveOnStartup);
      dos.writeBoolean(fastGpsUpdates);
      writeSection(dos, os, 9);
      dos.writeBoolean(metricUnits);
      dos.writeBoolean(showMapType);
      for (int i = 0; i < 4; i++)
        dos.writeBoolean(mapOverlays[i]);
      for (int i = 0; i < 2; i++)
        dos.writeBoolean(trackOverlays[i]);
      dos.writeBoolean(showHeadingArrow);
      for (int i = 0; i < 8; i++)
        dos.writeBoolean(tileOptions.flags[i]);
      writeSection(dos, os, 10);
      // Record 11 holds the language code again; loadSettings does not read it.
      dos.writeUTF(languageCode);
      writeSection(dos, os, 11);
      // Record 12 is written even when saveTiles throws, with a tile count of 0 appended.
      try {
        saveTiles(dos);
        writeSection(dos, os, 12);
      } catch (Exception ex) {
        Logger.log(ex, false, "error saving tiles");
        dos.writeInt(0);
        writeSection(dos, os, 12);
      }
      // Record 13 holds the enabled flags of the first baseIndex POI layers, then each
      // user-defined layer's name, URL, category and flag.
      dos.writeInt(PoiManager.baseIndex);
      for (int i = 0; i < PoiManager.baseIndex; i++)
        dos.writeBoolean(PoiManager.enabled[i]);
      dos.writeInt(PoiManager.poiCount);
      for (int i = 0; i < PoiManager.poiCount; i++) {
        dos.writeUTF(PoiManager.names[i]);
        dos.writeUTF(PoiManager.urls[i]);
        dos.writeUTF(PoiManager.categories[i]);
        dos.writeBoolean(PoiManager.flags[i]);
      }
      writeSection(dos, os, 13);
      dos.writeUTF(FriendListScreen.lastResponse);
      writeSection(dos, os, 14);
      dos.writeBoolean(c2cPrefix);
      dos.writeUTF(c2cUser);
      dos.writeUTF(c2cServer);
      dos.writeUTF(c2cToken);
      dos.writeInt(c2cPort);
      dos.writeInt(c2cRetries);
      writeSection(dos, os, 15);
      dos.writeBoolean(lcEnabled);
      dos.writeBoolean(lcSecure);
      dos.writeUTF(lcUser);
      dos.writeUTF(lcPassword);
      writeSection(dos, os, 16);
      // Each of the last two records starts with a short, 4 and then 5, which loadSettings skips.
      dos.writeShort(4);
      // Custom keys: the flag, then the codes of the 11 commands.
      dos.writeBoolean(customKeysActive);
      for (int i = 0; i < 11; i++)
        dos.writeInt(keyBindings[i]);
      writeSection(dos, os, 17);
      dos.writeShort(5);
      dos.writeBoolean(bloggerEnabled);
      dos.writeBoolean(bloggerPublic);
      dos.writeUTF(bloggerUser);
      dos.writeUTF(bloggerId);
      dos.writeInt(bloggerNames.length);
      for (int i = 0; i < bloggerNames.length; i++) {
        dos.writeUTF(bloggerNames[i]);
        dos.writeUTF(bloggerValues[i]);
      }
      writeSection(dos, os, 18);
      return true;
    } catch (Exception ex) {
      Logger.log(ex, false, "Error saving settings to record store.");
      return false;
    } finally {
      if (dos != null)
        try {
          dos.close();
        } catch (IOException e) {
        }
      if (os != null)
        try {
          os.close();
        } catch (IOException e) {
        }
    }
  }

  // Indexes the first byte (record type) and id of every record in a store
  public static boolean readRecords(String name, BaseScreen screen) {
    // Opens the named store directly and records each record's id and first byte, in the screen's
    // arrays when a screen is given and in this class's arrays otherwise. Returns false only when
    // the store cannot be opened.
    RecordStore store = null;
    store = openStore(name);
    if (store == null)
      return false;
    DataInputStream dis = null;
    try {
      RecordEnumeration enumeration = store.enumerateRecords(null, null,
          false);
      int count = enumeration.numRecords();
      byte recordType = 0;
      int recordId = 0;
      if (screen != null) {
        screen.recordTypes = new byte[count];
        screen.recordIds = new int[count];
      } else {
        recordTypes = new byte[count];
        recordIds = new int[count];
      }
      // A record that cannot be read or is empty is still listed, with type 0, so later entries
      // keep their positions.
      for (int i = 0; enumeration.hasNextElement(); i++) {
        try {
          recordId = enumeration.nextRecordId();
          dis = new DataInputStream(
              new ByteArrayInputStream(store.getRecord(recordId)));
          recordType = dis.readByte();
        } catch (Exception ex) {
          Logger.log(ex, false, "Problem opening DataInputStream");
          recordType = 0;
        } finally {
          try {
            dis.close();
          } catch (Exception ex) {
          }
          if (screen != null) {
            screen.recordTypes[i] = recordType;
            screen.recordIds[i] = recordId;
          } else {
            recordTypes[i] = recordType;
            recordIds[i] = recordId;
          }
          // Both values are cleared so that a failure on the next record does not inherit them.
          recordType = 0;
          recordId = 0;
        }
      }
    } catch (Exception ex2) {
      // A store whose records cannot be enumerated is deleted, and the call still reports true.
      Logger.log(ex2, false, "could not enumerate records in store: " + name);
      closeStore(store);
      try {
        RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException ex3) {
        Logger.log(ex3, false, "error while deleting store " + name);
      }
      return true;
    } finally {
      closeStore(store);
    }
    return true;
  }

  // Map type codes written with a different map list size are remapped to current indexes
  private static void loadTiles(DataInputStream dis) throws IOException {
    // Per tile, record 12 holds x, y, zoom, a map type code, four ints of the map position, then a
    // count of byte arrays (-1 for none) and each array with its length.
    int count = dis.readInt();
    visibleTiles = new MapTile[count];
    for (int i = 0; i < count; i++) {
      int tileX = dis.readInt();
      int tileY = dis.readInt();
      int tileZoom = dis.readInt();
      int mapTypeCode = dis.readInt();
      // With no stored count from record 6, codes are read as if written with the current list.
      if (storedMapTypeCount <= 0)
        storedMapTypeCount = mapTypeCount;
      int internalTypeIndex;
      // Example with 20 stored and 25 loaded types: code 5 maps through mapTypeIndex and custom
      // code 22 becomes 27. With 25 stored and 20 loaded: code 10 maps through mapTypeIndex, 22
      // falls back to type 0, and 27 becomes 22.
      if (storedMapTypeCount <= mapTypeCount) {
        if (mapTypeCode < storedMapTypeCount) {
          internalTypeIndex = mapTypeIndex[mapTypeCode];
        } else
          internalTypeIndex = mapTypeCode
              + (mapTypeCount - storedMapTypeCount);
      } else {
        if (mapTypeCode < mapTypeCount)
          internalTypeIndex = mapTypeIndex[mapTypeCode];
        else if (mapTypeCode < storedMapTypeCount) {
          internalTypeIndex = 0;
        } else
          internalTypeIndex = mapTypeCode
              + (mapTypeCount - storedMapTypeCount);
      }
      // Stored coordinates are shifted left by 8, that is multiplied by 256, before the tile is
      // built.
      MapTile tile = new MapTile(tileX << 8, tileY << 8, tileZoom,
          internalTypeIndex);
      int cacheX = dis.readInt();
      int cacheY = dis.readInt();
      int cacheZoom = dis.readInt();
      int cacheType = dis.readInt();
      new TileCoord(cacheX, cacheY, cacheZoom, cacheType);
      int tileDataLen;
      // A negative data count marks a tile without data and leaves its slot null.
      if ((tileDataLen = dis.readInt()) >= 0) {
        byte[][] tileData = new byte[tileDataLen][];
        for (int j = 0; j < tileDataLen; j++) {
          int projLen = dis.readInt();
          tileData[j] = new byte[projLen];
          if (projLen > 0)
            dis.readFully(tileData[j], 0, projLen);
        }
        tile.tileData = tileData;
      } else
        tile = null;
      visibleTiles[i] = tile;
    }
  }

  /**
   * Mirrors loadTiles field for field. Built-in map types are written as table ids through
   * mapTypeIds, and custom types keep their raw index. The current position from
   * controller.mapCanvas is repeated with every tile.
   */
  private static void saveTiles(DataOutputStream dos) throws IOException {
    if (visibleTiles == null) {
      dos.writeInt(0);
      return;
    }
    dos.writeInt(visibleTiles.length);
    try {
      for (int i = 0; i < visibleTiles.length; i++) {
        MapTile tile = visibleTiles[i];
        // A missing tile is written as a tile without data, which loadTiles reads back as null.
        if (tile == null)
          tile = new MapTile(0, 0, 0, 0);
        dos.writeInt(tile.tileX);
        dos.writeInt(tile.tileY);
        dos.writeInt(tile.zoom);
        if (tile.mapType < mapTypeCount)
          dos.writeInt(mapTypeIds[tile.mapType]);
        else
          dos.writeInt(tile.mapType);
        dos.writeInt(controller.mapCanvas.mapPosition.tileX);
        dos.writeInt(controller.mapCanvas.mapPosition.tileY);
        dos.writeInt(controller.mapCanvas.mapPosition.zoom);
        dos.writeInt(controller.mapCanvas.mapPosition.mapType);
        // A tile whose first data array is missing or empty is written as -1, so loadTiles
        // restores it as null.
        if (tile.tileData == null || tile.tileData.length == 0
            || tile.tileData[0] == null || tile.tileData[0].length == 0) {
          dos.writeInt(-1);
        } else {
          dos.writeInt(tile.tileData.length);
          for (int k = 0; k < tile.tileData.length; k++) {
            dos.writeInt(tile.tileData[k].length);
            dos.write(tile.tileData[k], 0, tile.tileData[k].length);
          }
        }
      }
    } catch (Exception ex) {
      Logger.log(ex, false, "Error saving visible map tiles");
    }
  }

  // Stores the buffered bytes as the given record (adding it if missing) and clears the buffer
  private static void writeSection(DataOutputStream dos,
      ByteArrayOutputStream baos, int recordType) throws IOException, RecordStoreException {
    // flush moves anything buffered in the DataOutputStream into baos before its bytes are taken.
    dos.flush();
    byte[] data = baos.toByteArray();
    try {
      // setRecord replaces the record whose id equals the section number, and a missing id goes to
      // addRecord. In an empty store addRecord hands out ids 1, 2, 3 and so on, so sections
      // written in ascending order land on matching ids.
      recordStore.setRecord(recordType, data, 0, data.length);
    } catch (InvalidRecordIDException ex) {
      recordStore.addRecord(data, 0, data.length);
    }
    // Resetting starts the next section empty; without it each record would also hold every
    // earlier section.
    baos.reset();
  }

  /**
   * Deletes the prefixed store, where a missing store is not an error, then opens a new empty one,
   * writes the current settings into it through saveSettings and closes it.
   */
  public static void resetRecordStore(String name) {
    String targetStore = name;
    try {
      RecordStore.deleteRecordStore("Nutikaart Beta" + targetStore);
    } catch (RecordStoreNotFoundException ex) {
    } catch (Exception ex) {
      Logger.log(ex, false, "Error deleting record store");
    }
    openRecordStore(name);
    name.equals("BK");
    saveSettings(false);
    closeRecordStore();
  }

  public static int protocolType(String type) {
    if (type.startsWith("btspp://"))
      return 0;
    else if (type.startsWith("comm:"))
      return 1;
    else if (type.equals("Internal"))
      return 2;
    else if (type.equals("TCP"))
      return 3;
    else
      return -1;
  }

  public static void login(Object source) {
    // Only one login may be in flight: a call while loginCallback is set is ignored, and so is a
    // call with both tracking user and id empty. onLoginResponse compares the stored source to
    // decide who continues.
    if (loginCallback != null)
      return;
    if (trackUser.length() == 0 && trackId.length() == 0)
      return;

    loginCallback = source;
    // The query is appended to serverUrl as it stands, with user and id URL-encoded.
    StringBuffer url = new StringBuffer(serverUrl);
    url.append("&out=xml&m=login&user=");
    url.append(TextUtils.urlEncode(trackUser));
    url.append("&tid=");
    url.append(TextUtils.urlEncode(trackId));
    netThread.enqueueUrl(url.toString());
  }

  public static void onLoginResponse(byte[] data) {
    // Handles the reply queued by login: the login succeeds unless the gmaptrack element carries
    // isError="yes", and the text element becomes the session id on success or the logged message
    // on failure. A null reply keeps the default connection error message.
    boolean success = false;
    String message = "Error connecting to gmap-track.com";
    try {
      if (data != null) {
        String xml = TextUtils.decodeUtf8(data);

        xml = TextUtils.extractXmlElement(xml, "gmaptrack", false, false);
        success = xml.indexOf("isError=\"yes\"") < 0;

        message = TextUtils.extractXmlElement(xml, "text", false, false);
      }
    } catch (Exception ex) {
      Logger.log(ex, false, "Error processing login response");
    }
    if (data == null || !success) {
      Logger.error(
          "Error logging in to tracking server: " + message);
      // In reconnectOnFail mode the session's slideshow is reset after a failure.
      if (reconnectOnFail)
        trackingSession.slideshow.reset();

      // Only a login flagged by markLoginPending posts action 3 to the midlet.
      if (loginPending) {
        loginPending = false;
        BaseScreen.midlet.postAction(3);
      }
    } else {
      sessionId = message;

      // The location source's monitor that asked for the login is woken; notify must be called
      // while holding that monitor's lock, as Object.notify requires.
      if (BaseScreen.midlet.locationSource != null
          && loginCallback == BaseScreen.midlet.locationSource.monitor) {

        // forceUpload is set before notify so the waiting thread sees it as soon as it wakes.
        BaseScreen.midlet.locationSource.monitor.forceUpload = true;
        synchronized (BaseScreen.midlet.locationSource.monitor) {
          BaseScreen.midlet.locationSource.monitor.notify();
        }
      } else if (loginCallback == trackingSession) {
        if (trackingRestart) {
          trackingSession.requestHistory();
          trackingRestart = false;
        } else
          netThread.enqueueRequest(trackingSession);
      }
    }
    // Clearing the callback here, after success and after failure, lets the next login go ahead.
    loginCallback = null;
  }

  public static void markLoginPending() {
    // Drops the current session id and makes the next failed login post action 3.
    sessionId = null;
    loginPending = true;
  }

  public static String getSystemProperty(String name) {
    // A missing property is returned as the text "(null)" rather than as null.
    String result;
    if ((result = System.getProperty(name)) == null) {
      return "(null)";
    } else
      return result;
  }

  // Passes the current proxy setting to the network thread
  public static void updateTracking() {
    // Does nothing until initApp has created netThread; with useProxy off, null is passed.
    if (netThread != null) {
      netThread.setProxy(useProxy ? proxyConfig : null);
    }
  }

  public static void stopThreads() {
    // Each thread is asked to stop; joining, which blocks the caller until the thread ends,
    // happens only with waitOnExit. An interrupted join is ignored and the next thread is still
    // stopped.
    if (tileLoader != null) {
      tileLoader.requestStop();
      if (waitOnExit)
        try {
          tileLoader.join();
        } catch (InterruptedException ex) {
        }
    }
    if (netThread != null) {
      netThread.requestStop();
      if (waitOnExit)
        try {
          netThread.join();
        } catch (InterruptedException ex) {
        }
    }
    if (workerThread != null) {
      workerThread.shutdown();
      if (waitOnExit)
        try {
          workerThread.join();
        } catch (InterruptedException ex) {
        }
    }
  }

  // style packs font face (0x60), style (7) and size (0x18) bits
  public static void setFontStyle(int style) {
    // Example: 8 gives face 0 (system), style 0 (plain) and size 8 (small) under the MIDP Font
    // constants; fontHeight is refreshed with each new font.
    fontStyle = style;
    font = Font.getFont(style & 0x60, fontStyle & 7, fontStyle & 0x18);
    fontHeight = font.getHeight();
  }
}
