/*
 * Acts as the application's central controller: it owns the display, the navigation stack and
 * every menu, list and settings form, and receives their commands. start() shows the splash
 * canvas, initializes MapApp and the localized commands, and queues an update check;
 * showUpdateAvailable either shows an update notice or continues to showMainUi, which builds the
 * map canvas, lists and data screens. Screens are entered with showScreen or pushScreen, which
 * save the current displayable on screenStack, and left with popScreen or showMapScreen. The
 * settings forms share the field1-field4 and group fields, and formMode tells saveCurrentForm
 * which form those fields currently belong to. Visible places are rebuilt into visiblePoints and
 * cyclePoints only while the map canvas is on screen.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MapController is a main controller of application logic, connecting different application parts to
 * single entity and implementing the visual flow of the application.
 */
public final class MapController implements ResponseHandler, CommandListener, ItemCommandListener, ItemStateListener {

	/**
	 * Number of entries in screens; set to 5 in showMainUi and used as the loop bound wherever all
	 * data screens are scanned.
	 */
	private static int screenCount;
	
	/**
	 * Slot indices into screens, assigned once in showMainUi; the service list rows and the
	 * place-collection loops depend on these fixed positions.
	 */
	private static int trackingIndex;
	private static int kmlIndex;
	/**
	 * poiIndex marks the slot holding a PoiLayer, which the layer loops treat specially by walking
	 * its sub-layers instead of calling getPlaces on the slot itself.
	 */
	public static int friendsIndex;
	public static int poiIndex;
	private static int geoIndex;
	
	/**
	 * List of java system properties
	 */
	private static final String[] systemPropertyKeys = {
		"microedition.platform", "microedition.configuration", "microedition.profiles",
		"microedition.encoding", "microedition.encodingClass", "microedition.locale", 
		"microedition.io.file.FileConnection.version", "microedition.pim.version",
		"file.separator", "fileconn.dir.memorycard", "fileconn.dir.memorycard.name",
		"microedition.commports", "microedition.hostname", "microedition.http_proxy",
		"wireless.messaging.sms.smsc", "wireless.messaging.mms.mmsc",
		"microedition.smartcardslots", "microedition.location.version",
		"microedition.sip.version", "microedition.m3g.version", "microedition.jtwi.version"
	};
	
	/**
	 * Application shutdown flag
	 */
	private boolean destroyed;	
	
	/**
	 * Application startup flag
	 */
	boolean starting;
	
	/**
	 * Application view stack
	 */
	public Stack screenStack;
	/**
	 * Main jsr-190 display object
	 */
	public Display display;
	/**
	 * Main jsr-190 interface to MIDlet environment
	 */
	public MIDlet midlet;
	/**
	 * Main map drawing canvas
	 */
	public MapCanvas mapCanvas;
	
	/**
	 * Flag for notifying the current screen about pending refresh
	 */
	boolean pendingRefresh;
	
	/**
	 * Flag for notifying the current screen about pending layer refresh
	 */
	boolean pendingLayerRefresh;
	
	/**
	 * Bluetooth device screen
	 */
	private BaseScreen bluetoothScreen;
	
	/**
	 * Device discovery state
	 */
	private int serialState;
	
	/**
	 * Current GPS device URL, used when accepting input
	 */
	private String serialUrl;
	
	/**
	 * File browser
	 */
	public ThumbnailBrowser fileBrowser;
	
	/**
	 * Contact list picker
	 */
	public ListPicker listPicker;
	
	/**
	 * Reference to the object handling the location source
	 */
	public LocationSource locationSource;
	
	/**
	 * List of application data browsing screens
	 */
	public BaseScreen[] screens;
	
	/**
	 * Object that handles the refreshing of all screens asynchronously
	 */
	private PlaceRefresher placeRefresher;
	
	/**
	 * Current list of visible places
	 */
	private MapPoint[] visiblePoints = BaseScreen.EMPTY_PLACES;
	
	/**
	 * Current list of snappable places to move between points via keyboard
	 */
	private MapPoint[] cyclePoints = BaseScreen.EMPTY_PLACES;
	
	/**
	 * All known places
	 */
	public Vector places = new Vector();
	/**
	 * Form for update notifications
	 */
	private final Form updateForm = new Form("Nutimap");
	
	/**
	 * GOTO form for cursor panning
	 */
	private Form gotoForm;
	
	/**
	 * Latitude field in GOTO form
	 */
	private TextField latitudeField;
	
	/**
	 * Longitude field in GOTO form
	 */
	private TextField longitudeField;
	
	/**
	 * Zoom field in GOTO form
	 */
	private TextField zoomField;
	
	/**
	 * Map type selector in GOTO form
	 */
	private ChoiceGroup mapTypeChoice;
	
	/**
	 * Settings screen for editing object properties
	 */
	private Form settingsForm;
	
	/**
	 * Form for choosing the serial port
	 */
	private Form serialForm;
	
	/**
	 * Mode for distinguishing between multiple settings screens
	 */
	private int formMode;

	/**
	 * One of the multi-purpose checkbox groups in the settings screen
	 */
	private ChoiceGroup settingsGroup;

	/**
	 * Another multi-purpose checkbox group in the settings screen
	 */
	private ChoiceGroup secondGroup;

	 /**
	  * Multi-purpose checkbox group for choosing options about receiving SMS 
	  */
	private ChoiceGroup smsActionGroup;
	
	/**
	 * One of multi-purpose text fields in the settings screen
	 */
	private TextField field1;
	
	/**
	 * Another multi-purpose text field in the settings screen
	 */
	private TextField field2;
	
	/**
	 * Another multi-purpose text field in the settings screen
	 */
	private TextField field3;
	
	/**
	 * Another multi-purpose text field in the settings screen
	 */
	private TextField field4;
	
	/**
	 * Multi-purpose text label in the settings screen
	 */
	private StringItem noteItem;
	
	/**
	 * Text label about login settings
	 */
	private StringItem loginSettingsItem;

	/**
	 * Language selection group
	 */
	private ChoiceGroup languageGroup;
	
	/**
	 * Map type selection screen
	 */
	private List mapTypeList;

	/**
	 * Item with destination url for www login data
	 */
	private StringItem webLoginItem;
	
	/**
	 * Field for entering a serial port name
	 */
	private TextField serialField;

	/**
	 * SMS receiver 
	 */
	private SmsLocationListener smsReceiver;
	
	/**
	 * Form for inviting someone by SMS
	 */
	private Form inviteForm;
	/**
	 * Invite data screen info item
	 */
	private StringItem inviteItem;
	/**
	 * Invite data own name field.
	 */
	private TextField inviteNameField;
	
	/**
	 * Invite data phone nr field. From contacts or manually entered
	 */
	private TextField friendNumberField;
	
	/**
	 * Info screen with embedded update info
	 */
	private Form infoForm;
	
	/**
	 * Information about detected update status
	 */
	private StringItem updateStatusItem = new StringItem("", "");

	/**
	 * Download counter item
	 */
	private StringItem downloadedItem;
	
	/**
	 * URL counter item
	 */
	private StringItem urlCountItem;
	
	/**
	 * Estimation item
	 */
	private StringItem estimateItem;
	
	/**
	 * Upload counter item
	 */
	private StringItem uploadItem;
	
	/**
	 * Info item with crash report instructions
	 */
	private StringItem reportInfoItem;
	
	/**
	 * Name field in the error report screen
	 */
	private TextField reportNameField;
	
	/**
	 * E-mail field in the error report screen
	 */
	private TextField reportEmailField;
	
	/**
	 * Form for choosing which data to send in the report
	 */
	private ChoiceGroup reportOptions;
	
	/**
	 * Text for describing the error
	 */
	private TextBox reportTextBox;
	
	/**
	 * Network test result
	 */
	private StringItem resultItem;
	
	/**
	 * Total memory info item
	 */
	private StringItem totalMemItem;
	
	/**
	 * Free memory info item
	 */
	private StringItem freeMemItem;
	
	/**
	 * Error log data
	 */
	private StringItem errorLogItem;
	
	/**
	 * debug log data
	 */
	private StringItem debugLogItem;
	
	/**
	 * Progress screen
	 */
	private final Form savingForm = new Form("Nutimap");
	
	/**
	 * Screen for displaying output confirmation messages
	 */
	private ConfirmDialog confirmDialog;
	
	/**
	 * Web login form
	 */
	private Form webLoginForm;
	
	/**
	 * Web login field
	 */
	private TextField webUrlField;
	
	/**
	 * Popup window for showing the errors
	 */
	private Alert errorAlert;
	
	/**
	 * Timed notification popup
	 */
	private TimedForm timedAlert;
	
	/**
	 * Thread runner for long-running events
	 */
	private ActionTask actionTask;
	
	/**
	 * Application flag to indicate if there is no history in the screen stack
	 */
	boolean atRoot;
	
	/**
	 * Application background timer for various tasks
	 */
	private final Timer timer = new Timer();

	/**
	 * List of screens to open
	 */
	List serviceList;
	
	/**
	 * List of visible places with zoom actions
	 */
	private List mainList;
	
	/**
	 * List for managing application settings
	 */
	private List settingsList;

	/**
	 * List of gps input sources to choose from
	 */
	private List gpsSetupList;
	
	/**
	 * Help screen for listing all application help items
	 */
	private List helpList;
	
	/**
	 * Screen for serial port selection
	 */
	private List serialList;
	
	/**
	 * Mutex for synchronizing the related operations on the set of visible places
	 */
	public Object placesLock;

	/**
	 * Splash screen canvas
	 */
	private final SplashCanvas splashCanvas = new SplashCanvas();

	/**
	 * Creates a new instance of MapController
	 */
	public MapController(MIDlet midlet) {
		// serialUrl starts empty, the same value itemStateChanged uses when no GPS device is
		// chosen.
		this.midlet = midlet;
		destroyed = false;
		serialUrl = "";
	}

	/**
	 * Updates the value of initial progress bar
	 * @param progress - new progress value, 1-6
	 */
	private void setProgress(int progress) {
		// The splash canvas draws the stored value on its next paint, so the repaint request makes
		// the new step appear at once.
		splashCanvas.progress = progress;
		splashCanvas.repaint();
	}
	
	/**
	 * Entry point for app start
	 */
	public final void start() {
		// The display is fetched on every start because start can run again after the application
		// was paused; a second start after destroy() only returns to the map instead of rebuilding
		// everything.
		display = Display.getDisplay(midlet);
		if (destroyed) {
			this.showMapScreen();
		} else {
			this.screenStack = new Stack();
			display.setCurrent(splashCanvas);
			this.actionTask = new ActionTask(this);
			// Background tasks begin immediately and repeat every 5000 and 15000 milliseconds on
			// the shared timer, which pauseApp and openBrowserOrExit cancel.
			timer.schedule(new BacklightTimerTask(this), 0, 5000);
			timer.schedule(new PeriodicRefreshTask(this), 0, 15000);
			Logger.setController(this);
			Logger.log("Starting Nutimap");
			// While starting is true, repaintMap does nothing, minZoom and maxZoom return fixed
			// bounds and pauseApp skips saving the visible tiles; showMainUi clears it last.
			starting = true;
			try {
				MapApp.startingUp = true;
				MapApp.initApp(midlet, this);
				MapApp.netThread.listener = new UrlResponseHandler(this);
				Localization.loadLanguages((InputStream) null);
				// The version comes from the custom version attribute if present and falls back to
				// the standard MIDlet version, ending at the fixed "version-unknown" text when
				// neither exists.
				MapApp.appVersion = this.getAppProperty("MGMaps-Version", "version-unknown");
				if (MapApp.appVersion.equals("version-unknown")) {
					MapApp.appVersion = this.getAppProperty("MIDlet-Version", "version-unknown");
				}
				MapApp.appBranch = this.getAppProperty("Branch", "nutimap");
				// A non-empty JAR signature attribute marks the build as signed; only the report
				// reads this flag.
				MapApp.signedJar = this.getAppProperty("MIDlet-Jar-RSA-SHA1", "").length() > 0;
				// The Language attribute picks the initial bundle, defaulting to en_us when the
				// descriptor does not set it.
				String languageCode = this.getAppProperty("Language", "en_us");
				this.setProgress(1);
				// Commands need localized labels, so they are created (and the update request
				// sent) only when loadLanguage reports success.
				if (MapApp.loadLanguage(languageCode)) {
					this.createCommands();
				}
			} catch (Exception ex) {
				// Any startup failure is logged and swallowed, leaving the splash screen current.
				Logger.log(ex, true, "Exception while starting application");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Creates all the commands and sends initial web update request
	 */
	public final void createCommands() {
		// Command priorities order the entries in the device's menus, a lower number being offered
		// more prominently; the MIDP types (BACK, OK, SCREEN, ITEM, EXIT, CANCEL) decide where the
		// device places each one.
		this.setProgress(2);
		Commands.backCommand = new Command(Localization.getMessage("CMD_BACK"), Command.BACK, 100);
		Commands.dismissCommand = new Command(Localization.getMessage("CMD_CANCEL"), Command.BACK, 101);
		Commands.confirmCommand = new Command(Localization.getMessage("CMD_OK"), Command.OK, 2);
		Commands.selectCommand = new Command(Localization.getMessage("CMD_SELECT"), Command.ITEM, 3);
		Commands.menuCommand = new Command(Localization.getMessage("MENU"), Command.SCREEN, 4);
		Commands.searchCommand = new Command(Localization.getMessage("SEARCH"), Command.OK, 5);
		Commands.inviteCommand = new Command(Localization.getMessage("INVITE"), Command.OK, 9);
		Commands.exitCommand = new Command(Localization.getMessage("CMD_EXIT"), Command.EXIT, 7);
		Commands.callCommand = new Command(Localization.getMessage("CMD_CALL"), Command.SCREEN, 8);
		Commands.highlightCommand = new Command(Localization.getMessage("CMD_HLIGHT"), Command.SCREEN, 9);
		Commands.centerMapCommand = new Command(Localization.getMessage("CMD_CENTER_MAP"), Command.OK, 10);
		Commands.detailsCommand = new Command(Localization.getMessage("CMD_DETAILS"), Command.SCREEN, 12);
		Commands.browseCommand = new Command(Localization.getMessage("CMD_BROWSE"), Command.SCREEN, 13);
		Commands.contactsCommand = new Command(Localization.getMessage("CMD_CON_LIST"), Command.SCREEN, 14);
		Commands.addFavoriteCommand = new Command(Localization.getMessage("CMD_ADD"), Command.SCREEN, 15);
		Commands.addMapTypeCommand = new Command(Localization.getMessage("CMD_ADD_CMAP"), Command.SCREEN, 16);
		Commands.editCommand = new Command(Localization.getMessage("CMD_EDIT"), Command.SCREEN, 17);
		Commands.removeCommand = new Command(Localization.getMessage("CMD_REMOVE"), Command.SCREEN, 18);
		Commands.startupCommand = new Command(Localization.getMessage("CMD_STARTUP"), Command.SCREEN, 19);
		Commands.saveGpsCommand = new Command(Localization.getMessage("CMD_SAVE_GPS"), Command.SCREEN, 20);
		Commands.sendSmsCommand = new Command(Localization.getMessage("SEND_AS_SMS"), Command.SCREEN, 35);
		Commands.fromCommand = new Command(Localization.getMessage("CMD_FROM"), Command.SCREEN, 21);
		Commands.toCommand = new Command(Localization.getMessage("CMD_TO"), Command.SCREEN, 22);
		new Command(Localization.getMessage("CMD_LRESULTS"), Command.SCREEN, 23);
		new Command(Localization.getMessage("CMD_NSEARCH"), Command.SCREEN, 24);
		Commands.directionsCommand = new Command(Localization.getMessage("CMD_DIRECTIONS"), Command.OK, 6);
		Commands.sendCommand = new Command(Localization.getMessage("CMD_SEND"), Command.SCREEN, 33);
		Commands.deleteCommand = new Command(Localization.getMessage("CMD_DEL"), Command.SCREEN, 34);
		Commands.newCommand = new Command(Localization.getMessage("NEW_FAV"), Command.SCREEN, 25);
		Commands.loadKmlCommand = new Command(Localization.getMessage("CMD_LOADKML"), Command.SCREEN, 26);
		new Command(Localization.getMessage("CMD_PDATA"), Command.SCREEN, 27);
		new Command(Localization.getMessage("CMD_OTHER_KML"), Command.SCREEN, 28);
		Commands.clearLogCommand = new Command(Localization.getMessage("CMD_CLEAR_LOG"), Command.SCREEN, 29);
		Commands.okCommand = new Command(Localization.getMessage("CMD_UPDATE"), Command.SCREEN, 30);
		Commands.saveCommand = new Command(Localization.getMessage("CMD_SAVE"), Command.OK, 4);
		Commands.addPoiCommand = new Command(Localization.getMessage("POI_ADDPOI"), Command.SCREEN, 36);
		Commands.cancelCommand = new Command(Localization.getMessage("CMD_CONTINUE"), Command.SCREEN, 32);
		Commands.selectItemCommand = new Command(Localization.getMessage("CMD_SELECT"), Command.SCREEN, 2001);
		Commands.refreshCommand = new Command(Localization.getMessage("CMD_REFRESH"), Command.SCREEN, 2002);
		Commands.cancelActionCommand = new Command(Localization.getMessage("CMD_CANCEL"), Command.CANCEL, 2003);
		Commands.completeCommand = new Command(Localization.getMessage("CMD_COMPLETE"), Command.SCREEN, 2004);
		new Command(Localization.getMessage("BL_WRITE"), Command.SCREEN, 234);
		Commands.changeWebTrackUrlCommand = new Command(Localization.getMessage("CHANGE_WEBTRACKURL"), Command.ITEM, 11);
		Commands.selectAllCommand = new Command(Localization.getMessage("CMD_SELECT_ALL"), Command.SCREEN, 200);
		Commands.deselectAllCommand = new Command(Localization.getMessage("CMD_DESELECT_ALL"), Command.SCREEN, 201);
		Commands.friendSetupCommand = new Command(Localization.getMessage("SETTINGS"), Command.SCREEN, 202);
		// Shared save-plus-cancel pair handed to several settings forms through
		// TextUtils.createForm.
		Commands.saveCancelCommands = new Command[] {Commands.saveCommand, Commands.dismissCommand};
		// The update query carries branch, version and language; the reply is handled
		// asynchronously by the network thread's listener set in start.
		MapApp.netThread.enqueueUrl("http://www.maps-vendor.example/update.php?branch=" + MapApp.appBranch + "&version=" + MapApp.appVersion + "&language=" + MapApp.languageCode);
	}
	
	/**
	 * Initializes application GUI components and loads application data.
	 */
	public final void showMainUi() {

		// Progress step 3 of the six splash steps; steps 4 to 6 follow as the screens are built.
		this.setProgress(3);
		if (destroyed) {
			this.showMapScreen();
		} else {
			try {
				// Re-shows the splash canvas in case an update notice was shown in between.
				this.display.setCurrent(splashCanvas);
				BaseScreen.init(this);
				MapApp.mapTypeTable.buildForm();
				MapApp.loadMapData();

				// Settings are read from the record store between open and close; startingUp stays
				// true until they are loaded.
				MapApp.openRecordStore("");
				MapApp.loadSettings(false);
				MapApp.closeRecordStore();
				MapApp.startingUp = false;
				
				if (MapApp.canBluetooth) {
					try {
						// Optional features are loaded by class name so the application still
						// starts on devices that lack the matching API; a failed load leaves the
						// feature's field null.
						this.bluetoothScreen = (BaseScreen) Class.forName("unnamed.BluetoothDeviceScreen").newInstance();
						BaseScreen.midlet = this;
					} catch (Exception ex) {
						Logger.log(ex, false, "Error instantiating BlueToolsImpl");
						this.bluetoothScreen = null;
					}
				}
				// The first available file access variant wins, checked in a fixed order; when
				// none matches, fileBrowser stays null.
				if (MapApp.canFileApi) {
					this.fileBrowser = (ThumbnailBrowser) Class.forName("unnamed.FileBrowser").newInstance();
				} else if (MapApp.canMotoFileGen) {
					this.fileBrowser = (ThumbnailBrowser) Class.forName("unnamed.FileBrowserScreen").newInstance();
				} else if (MapApp.canMotoFileSd) {
					this.fileBrowser = (ThumbnailBrowser) Class.forName("db").newInstance();
				} else if (MapApp.canSiemensFile) {
					this.fileBrowser = (ThumbnailBrowser) Class.forName("unnamed.FileBrowser2").newInstance();
				}
				// initialize is called only when file access is reported available, which relies
				// on one of the browser classes above having been created.
				if (MapApp.canFileAccess) {
					this.fileBrowser.initialize(this);
				}
				if (MapApp.canPim) {
					this.listPicker = (ListPicker) Class.forName("unnamed.ListPicker").newInstance();
					listPicker.initialize(this);
				}
				// The dialog calls back into handleDialogResult through its owner reference.
				this.confirmDialog = new ConfirmDialog(Localization.getMessage("CONFIRM"));
				confirmDialog.owner = this;
				this.errorAlert = new Alert(Localization.getMessage("ERR_INPUT"));
				// The error alert stays until dismissed; showError reuses this single instance for
				// every message.
				errorAlert.setTimeout(Alert.FOREVER);
				errorAlert.setType(AlertType.ERROR);			
				// A single timed form serves every showAlert call; its delay of 2500 applies when
				// a caller passes a negative timeout.
				this.timedAlert = new TimedForm("Nutimap");
				timedAlert.delay = 2500;
				timedAlert.app = this;

				// The canvas is built and started before the lists below, since the place list
				// reads its overlay icons and several handlers read its map position.
				this.mapCanvas = new MapCanvas(this);
				mapCanvas.startMap();
				this.mapTypeList = new List(Localization.getMessage("MAP_TYPE"), Choice.IMPLICIT);
				// On MIDP 2 the select command replaces the implicit List.SELECT_COMMAND; on MIDP
				// 1 it is added as a normal command and selection still arrives as SELECT_COMMAND,
				// so the handlers accept both.
				if (MapApp.canMidp2) {
					mapTypeList.setSelectCommand(Commands.selectCommand);
				} else {
					mapTypeList.addCommand(Commands.selectCommand);
				}
				mapTypeList.addCommand(Commands.addMapTypeCommand);
				mapTypeList.addCommand(Commands.editCommand);
				mapTypeList.addCommand(Commands.saveCommand);
				mapTypeList.addCommand(Commands.dismissCommand);
				mapTypeList.setCommandListener(this);
				// Storing the list in the map type table lets commandAction recognize it by
				// comparing displayable with MapApp.mapTypeTable.list.
				MapApp.mapTypeTable.list = mapTypeList;
				this.inviteForm = new Form(Localization.getMessage("INVITE"));
				inviteItem = new StringItem("", Localization.getMessage("INV_FRIEND"));
				// The name field is built once and keeps its text between invitations; only the
				// phone number is cleared when the form is reopened.
				inviteNameField = new TextField(Localization.getMessage("YOURNAME"), "", 20, TextField.ANY);
				friendNumberField = new TextField(Localization.getMessage("FRIEND_NR"), "", 30, TextField.PHONENUMBER);
				inviteForm.append(inviteItem);
				inviteForm.append(inviteNameField);
				inviteForm.append(friendNumberField);
				inviteForm.addCommand(Commands.inviteCommand);
				if (MapApp.canPim) {
					inviteForm.addCommand(Commands.contactsCommand);
				}
				inviteForm.addCommand(Commands.dismissCommand);
				inviteForm.setCommandListener(this);
				this.resultItem = new StringItem("", "");
				// The saving form is shown while exit processing runs and offers only an exit
				// command, which ends the MIDlet directly.
				savingForm.append(Localization.getMessage("SAVING_PREF"));
				savingForm.addCommand(Commands.exitCommand);
				savingForm.setCommandListener(this);
				this.serviceList = new List(Localization.getMessage("SERVICES"), Choice.IMPLICIT);
				// The place list always starts with two zoom rows, so every place row is offset by
				// two from its index in visiblePoints.
				this.mainList = new List(Localization.getMessage("PLACES_CAP"), Choice.IMPLICIT, new String[] {Localization.getMessage("ZOOMIN"), Localization.getMessage("ZOOMOUT")}, null);
				// The row order here is the order the settings switch in commandAction relies on;
				// inserting a row means renumbering those cases.
				this.settingsList = new List(Localization.getMessage("GPS"), Choice.IMPLICIT,
					new String[] {Localization.getMessage("LANGUAGE"), Localization.getMessage("GPS"), Localization.getMessage("SMS"), Localization.getMessage("MAP_TYPE"), Localization.getMessage("DISPLAY"), Localization.getMessage("MAP_BROWSE"), Localization.getMessage("PROXY"), Localization.getMessage("ADVANCED"), Localization.getMessage("LOAD_DEF"), Localization.getMessage("PERFORMANCE")}, null);
				// Rows are device selection, on-phone tracking and web tracking, matched by index
				// in commandAction.
				this.gpsSetupList = new List(Localization.getMessage("GPS") + " " + Localization.getMessage("SETUP"), Choice.IMPLICIT,
					new String[] {Localization.getMessage("SEL_DEV"), Localization.getMessage("MOB_TRACK"), Localization.getMessage("WEB_TRACK")}, null);
				this.serialList = new List(Localization.getMessage("SER_PORTS"), Choice.IMPLICIT);
				if (MapApp.canMidp2) {
					mainList.setSelectCommand(Commands.detailsCommand);
				} else {
					mainList.addCommand(Commands.detailsCommand);
				}
				mainList.addCommand(Commands.centerMapCommand);
				mainList.addCommand(Commands.fromCommand);
				mainList.addCommand(Commands.toCommand);
				mainList.addCommand(Commands.sendSmsCommand);
				mainList.addCommand(Commands.backCommand);
				mainList.setCommandListener(this);
				
				setProgress(4);
				// A location source exists only when at least one positioning capability is
				// present; every other use of locationSource checks it for null.
				if (MapApp.canBluetooth || MapApp.canLocationApi || MapApp.canCommPort) {
					this.locationSource = new LocationSource();
					locationSource.setSource(MapApp.protocolType(MapApp.locationMode));
				}
				// placesLock is created between constructing and starting the worker thread, so it
				// is non-null by the time that thread runs.
				MapApp.workerThread = new KmlParseThread();
				this.placesLock = new Object();
				MapApp.workerThread.start();
				BaseScreen[] visibleScreens;
				
				// Fixed layout: KML store at 0, tracking at 1, POI layer at 2, friend list at 3
				// and geo settings at 4.
				kmlIndex = 0;
				trackingIndex = 1;
				poiIndex = 2;
				friendsIndex = 3;
				geoIndex = 4;
				screenCount = 5;
				screens = new BaseScreen[screenCount];
				visibleScreens = new BaseScreen[screenCount];
				// The kmlIndex slot holds the KML store (MapApp.poiStore) and the trackingIndex slot holds
				// the tracking session. saveWebTrackSettings casts the trackingIndex entry to
				// FriendsView.
				screens[kmlIndex] = MapApp.poiStore;
				visibleScreens[kmlIndex] = screens[kmlIndex];
				screens[trackingIndex] = MapApp.trackingSession;
				// Tracking data is refreshed before the screen is registered with the refresher.
				MapApp.trackingSession.refreshTracking();
				visibleScreens[trackingIndex] = screens[trackingIndex];
				screens[poiIndex] = new PoiLayer();
				((PoiLayer) screens[poiIndex]).loadFromRms();
				// The refresher's array matches screens only in the first two slots; the remaining
				// three slots take sub-layers of the POI layer.
				visibleScreens[poiIndex] = ((PoiLayer) screens[poiIndex]).layers[PoiLayer2.TYPE_FON];
				visibleScreens[friendsIndex] = ((PoiLayer) screens[poiIndex]).layers[PoiLayer2.TYPE_WIKI];
				visibleScreens[geoIndex] = ((PoiLayer) screens[poiIndex]).layers[0];
				screens[friendsIndex] = new FriendListScreen();
				screens[geoIndex] = new GeoSettingsForm();
				// The refresher thread starts once the array is filled; requestRefresh calls from
				// refreshMapLayers reach it later.
				this.placeRefresher = new PlaceRefresher(visibleScreens);
				placeRefresher.start();
				// Service rows are appended in screens order, which lets commandAction index
				// screens directly with the selected row.
				for (int i = 0; i < screens.length; i++) {
					serviceList.append(screens[i].getServiceUrl(), screens[i].getIcon());	
				}
				if (MapApp.canMidp2) {
					serviceList.setSelectCommand(Commands.selectCommand);
				} else {
					serviceList.addCommand(Commands.selectCommand);
				}
				serviceList.addCommand(Commands.backCommand);
				serviceList.setCommandListener(this);

				if (MapApp.canMidp2) {
					settingsList.setSelectCommand(Commands.selectCommand);
				} else {
					settingsList.addCommand(Commands.selectCommand);
				}
				settingsList.addCommand(Commands.backCommand);
				settingsList.setCommandListener(this);

				if (MapApp.canMidp2) {
					gpsSetupList.setSelectCommand(Commands.selectCommand);
				} else {
					gpsSetupList.addCommand(Commands.selectCommand);
				}
				gpsSetupList.addCommand(Commands.backCommand);
				gpsSetupList.setCommandListener(this);
				// Row 0 shows the first port name unchanged and selecting it opens the manual
				// entry form; rows from 1 map to commPorts at the same index and are shown
				// upper-cased.
				if (MapApp.canCommPort) {
					serialList.append(MapApp.commPorts[0], null);
					for (int i = 1; i < MapApp.commPorts.length; i++) {
						serialList.append(MapApp.commPorts[i].toUpperCase(), null);
					}
				}
				if (MapApp.canMidp2) {
					serialList.setSelectCommand(Commands.selectCommand);
				} else {
					serialList.addCommand(Commands.selectCommand);
				}
				serialList.addCommand(Commands.dismissCommand);
				serialList.setCommandListener(this);
				this.setProgress(5);
				// The map gets its menu command before it is shown. starting is cleared last, so
				// repaints stay suppressed until the screens are complete.
				mapCanvas.updateCommands();
				this.setProgress(6);
				this.showMapScreen();
				starting = false;
			} catch (Exception ex) {
				// A failure here is logged and the splash canvas stays current, since the map
				// screen is only shown at the end of the try block.
				Logger.log(ex, true, "Exception while starting application");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Marks the application as destroyed
	 */
	public final void destroy() {
		// Only marks the flag and asks for garbage collection; start and showMainUi check the flag
		// and return to the map instead of reinitializing.
		destroyed = true;
		System.gc();
	}

	/**
	 * Stop application processing
	 */
	public final void pauseApp() {
		// The receiver is run once more with listening switched off, the same way
		// updateSmsReceiver applies its settings.
		if (smsReceiver != null) {
			this.smsReceiver.listening = false;
			MapApp.tileLoader.submit(smsReceiver);
		}
		// Saving is skipped while startup is still running, since the canvas and its tile buffer
		// may not exist yet.
		if (MapApp.saveOnExit && !starting) {
			// Startup position is taken from favourite index 0, the entry handleDialogResult
			// treats as the startup place.
			MapApp.favoritePlaces.setStartup(0);
			try {
				ScreenImageCache tileBuffer = this.mapCanvas.tileBuffer;
				Vector futureTiles = new Vector();
				// Scans every buffer slot and keeps only occupied, keyed tiles that lie in the
				// current viewport; e.g. with 30 slots of which 6 hold visible tiles, a
				// six-element array is stored for the next launch.
				for (int i = 0; i < tileBuffer.capacity; i++) {
					if (tileBuffer.occupied[i] && tileBuffer.keys[i] != null && tileBuffer.keys[i].isInViewport(tileBuffer.context.mapPosition)) {
						futureTiles.addElement(tileBuffer.keys[i]);
					}
				}
				MapTile[] tiles = new MapTile[futureTiles.size()];
				futureTiles.copyInto(tiles);
				MapApp.visibleTiles = tiles;
			} catch (Exception ex) {
				// Any failure while scanning stores an empty array rather than a partial one.
				MapApp.visibleTiles = new MapTile[0];
			}
		}
		// Threads are stopped after the record store is reset; the canvas, refresher and location
		// source are checked for null because pause can come before showMainUi has built them.
		MapApp.resetRecordStore("");
		MapApp.stopThreads();
		if (mapCanvas != null) {
			mapCanvas.stopThreads();
		}
		BaseScreen.stopRefreshers();
		if (placeRefresher != null) {
			placeRefresher.terminate();
		}
		if (locationSource != null) {
			locationSource.shutdown();
		}
		if (timedAlert != null) {
			// Both the alert's timer and the shared background timer are cancelled; a cancelled
			// java.util.Timer cannot schedule again.
			timedAlert.timer.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		// The backlight is switched off only when it was being kept on and the user asked for it
		// to go off on exit.
		if (MapApp.keepScreenOn && MapApp.backlightOffOnExit) {
			try {
				// Probes three vendor-specific light classes in turn; a missing class throws,
				// which moves on to the next probe, and each branch passes its own code to
				// turnOffLight. If all fail, nothing is done.
				Class.forName("com.nokia.mid.ui.DeviceControl");
				LightControl control = (LightControl) Class.forName("unnamed.LightControl").newInstance();
				control.turnOffLight(1);
			} catch (Exception ex) {
				try {
					Class.forName("com.samsung.util.LCDLight");
					LightControl control = (LightControl) Class.forName("unnamed.LightControl").newInstance();
					control.turnOffLight(3);
				} catch (Exception ex2) {
					try {
						Class.forName("com.motorola.multimedia.Lighting");
						LightControl control = (LightControl) Class.forName("unnamed.LightControl").newInstance();
						control.turnOffLight(4);
					} catch (Exception ex3) {
					}
				}
			} 
		}
	}

	/**
	 * Pops the view stack
	 */
	public final void popScreen() {
		// With no history left the map is shown, so the stack never underflows.
		if (screenStack.size() == 0) {
			this.showMapScreen();
			return;
		}
		Displayable previous = (Displayable) screenStack.pop();
		display.setCurrent(previous);
		// Returning to the map this way is never counted as being at the root, and the same
		// follow-up action as showMapScreen is posted.
		if (previous == mapCanvas) {
			atRoot = false;
			this.postAction(4);
		}
	}

	/**
	 * Unconditionally switches to the map screen
	 */
	public final void showMapScreen() {
		// atRoot is true only when the map is shown with an already empty history; the stack is
		// then cleared in any case.
		atRoot = screenStack.size() == 0;
		screenStack.removeAllElements();
		display.setCurrent(mapCanvas);
		// Action 4 is run later on the display thread through actionTask.
		this.postAction(4);
	}

	/**
	 * Pushes the new screen to the view stack
	 * @param from - a displayable that the new screen is derived from
	 * @param to - new screen
	 */
	public final void pushScreen(Displayable from, Displayable to) {
		// The source is pushed even when no new screen is given, so a caller can record a return
		// point and switch screens itself.
		screenStack.push(from);
		if (to != null) {
			this.display.setCurrent(to);
		}
	}

	/**
	 * Switches to the new screen, saving the current screen to the stack
	 * @param next - next screen to switch to
	 */
	public final void showScreen(Displayable next) {
		// The displayable current at call time becomes the return target for popScreen.
		this.pushScreen(display.getCurrent(), next);
	}
	
	/**
	 * Shows the form that allows to goto to a given place
	 */
	protected final void showGotoForm() {
		// The form starts from the current map centre converted from tile to geographic
		// coordinates.
		GeoPoint point = GeoPoint.tileToPoint(mapCanvas.mapPosition);
		// Format 0 labels the fields as degrees-minutes-seconds, 1 as degrees-minutes, any other
		// value as decimal degrees.
		String coordFormat = " (" + (MapApp.coordinateFormat == 0 ? (Localization.getMessage("COORD_DDMMSS")) : (MapApp.coordinateFormat == 1 ? (Localization.getMessage("COORD_DDMM")) : (Localization.getMessage("COORD_D")))) + ')';
		this.gotoForm = new Form(Localization.getMessage("GOTO"));
		this.longitudeField = new TextField(Localization.getMessage("LONGITUDE") + coordFormat, TextUtils.formatDms(point.lon), 25, TextField.ANY);
		this.latitudeField = new TextField(Localization.getMessage("LATITUDE") + coordFormat, TextUtils.formatDms(point.lat), 25, TextField.ANY);		
		// The field shows 17 minus the internal zoom; e.g. internal zoom 5 appears as 12, and the
		// confirm handler converts back with the same subtraction.
		this.zoomField = new TextField(Localization.getMessage("ZOOMLEVEL"), Integer.toString(17 - this.mapCanvas.mapPosition.zoom), 2, TextField.NUMERIC);
		// MIDP 2 devices get a compact popup; older ones only support the exclusive style.
		this.mapTypeChoice = new ChoiceGroup(Localization.getMessage("MAPTYPE"), MapApp.canMidp2 ? Choice.POPUP : Choice.EXCLUSIVE);
		// Built-in and custom map types share one index range, so the selected index can be passed
		// straight to setMapPosition.
		for (int i = 0; i < MapApp.mapTypeCount + MapApp.customCount; i++) {
			mapTypeChoice.append(MapApp.mapTypeTable.getNameAt(i), null);
		}
		mapTypeChoice.setSelectedIndex(mapCanvas.mapPosition.mapType, true);
		if (MapApp.canMidp2) {
			// Input mode hints only exist on MIDP 2 text fields.
			this.latitudeField.setInitialInputMode("IS_LATIN_DIGITS");
			this.longitudeField.setInitialInputMode("IS_LATIN_DIGITS");
		}
		// createForm returns the form to use; the result is stored back so later handlers compare
		// against the same instance.
		this.gotoForm = TextUtils.createForm(this.gotoForm, Localization.getMessage("GOTO"), new Item[] {this.latitudeField, this.longitudeField, this.zoomField, this.mapTypeChoice}, new Command[] {Commands.confirmCommand, Commands.dismissCommand}, this);
		this.showScreen(this.gotoForm);
	}
	
	/**
	 * Runs the zoom actions or shows the info of the selected place
	 */
	private synchronized void onPlaceListSelect() {
		// Row 0 lowers the internal zoom, which raises the shown level (17 minus zoom), and row 1
		// raises it; other rows map to visiblePoints at row minus two. The list was built from
		// visiblePoints, and that array is only rebuilt while the map is current, so the offsets
		// still match.
		int id = mainList.getSelectedIndex();
		switch (id) {
			case 0:
				mapCanvas.setZoom(mapCanvas.mapPosition.zoom - 1);
				mapCanvas.reloadTiles();
				this.showMapScreen();
				break;
			case 1:
				mapCanvas.setZoom(mapCanvas.mapPosition.zoom + 1);
				mapCanvas.reloadTiles();
				this.showMapScreen();
				break;
			default:
				visiblePoints[id - 2].showInfo();
				break;
		}
	}
	
	/**
	 * Sets map types according to the settings form
	 */
	private void saveMapTypes() {
		// Only leaf presets (no children) carry a stored flag; the first mapTypeCount entries are
		// built-in types and the rest index customFlags after subtracting that count.
		MenuPreset[] presets = MapApp.mapTypeTable.getMapTypes();
		MenuPreset currentMap = MapTypeEditor.getSelectedType();
		// A selected type that is no longer checked is dropped, so the map keeps its present type
		// instead of switching to a disabled one.
		if (currentMap != null && !currentMap.selected) {
			currentMap = null;
		}
		for (int i = 0; i < presets.length; i++) {
			if (presets[i].firstChild == null) {
				if (i < MapApp.mapTypeCount) {
					MapApp.mapTypeEnabled[i] = presets[i].selected;
				} else {
					MapApp.customFlags[i - MapApp.mapTypeCount] = presets[i].selected;
				}
			}
			if (presets[i] == currentMap && presets[i].selected) {
				mapCanvas.setMapType(i);
			}
		}
	}
	
	/**
	 * Saves stored maps settings
	 */
	private void saveStoredMapsSettings() {
		// Checkbox 0 is stored maps and 1 is offline mode, in the order showStoredMapsSettings
		// builds them.
		MapApp.sdCacheEnabled = settingsGroup.isSelected(0);
		MapApp.offlineMode = settingsGroup.isSelected(1);
		MapApp.cacheDirectory = this.field1.getString();
		// All leading slashes are stripped; e.g. "//maps/cache" becomes "maps/cache".
		while (MapApp.cacheDirectory.startsWith("/")) {
			MapApp.cacheDirectory = MapApp.cacheDirectory.substring(1);
		}
		if (MapApp.offlineMode) {
			// Going offline drops the session id.
			MapApp.sessionId = null;
		}
		MenuScreen.savedText = Localization.getMessage("SAVED_RE_LANG");
	}

	/**
	 * Saves application overlays settings
	 */
	private void saveOverlaySettings() {
		MapApp.showCursor = settingsGroup.isSelected(0);
		MapApp.showTitleBar = settingsGroup.isSelected(1);
		MapApp.showHints = settingsGroup.isSelected(2);
		MapApp.showMenuBox = settingsGroup.isSelected(3);
		MapApp.showMapType = settingsGroup.isSelected(4);
		// The indices must match showOverlaySettings: 0-4 are the fixed flags, mapOverlays start
		// at 5, and showHeadingArrow follows the trackOverlays in the second group.
		for (int i = 0; i < MapApp.mapOverlays.length; i++) {
			MapApp.mapOverlays[i] = settingsGroup.isSelected(5 + i);
		}
		for (int i = 0; i < MapApp.trackOverlays.length; i++) {
			MapApp.trackOverlays[i] = secondGroup.isSelected(i);
		}
		MapApp.showHeadingArrow = secondGroup.isSelected(MapApp.trackOverlays.length);
	}
	
	/**
	 * Sets the serial port URL from the name of a port
	 * @param port the port name
	 */
	private void setSerialUrl(String port) {
		// The port name is prefixed with the comm scheme; e.g. "COM1" becomes "comm:COM1".
		String url = "comm:" + port;
		Logger.log("Serial URL is " + url);
		this.serialUrl = url;
		if (locationSource != null) {
			// The location source is reset so it reconnects using the new device.
			locationSource.reset();
		}
		// Pops the serial port list, returning to the GPS settings form it was opened from.
		popScreen();
	}
	
	/**
	 * Get visible points for renderer.
	 * @return map layers to render it
	 */
	protected final synchronized MapPoint[] getMapLayers() {
		// refreshMapLayers replaces the array instead of editing it, so a caller keeps a stable
		// snapshot.
		return visiblePoints;
	}
	
	/**
	 * Get all point objects known to system, including all trivial geoinformation objects
	 * @return currently cached geotagged objects
	 */
	protected final synchronized Vector getPlaces() {
		return this.places;
	}
	
	// Center map action on the selected place
	private synchronized void centerPlaceAction() {
		// Rows 0 and 1 are the zoom entries and have no place, so the four place actions ignore
		// them.
		int id = mainList.getSelectedIndex();
		if (id >= 2) {
			visiblePoints[id - 2].select();
		}
	}

	// "From" action on the selected place
	private synchronized void fromPlaceAction() {
		int id = mainList.getSelectedIndex();
		if (id >= 2) {
			visiblePoints[id - 2].setAsRouteStart();
		}
	}

	// "To" action on the selected place
	private synchronized void toPlaceAction() {
		int id = mainList.getSelectedIndex();
		if (id >= 2) {
			visiblePoints[id - 2].setAsRouteDestination();
		}
	}

	// Send as SMS action on the selected place
	private synchronized void smsPlaceAction() {
		int id = mainList.getSelectedIndex();
		if (id >= 2) {
			visiblePoints[id - 2].showSmsForm();
		}
	}

	/**
	 * Shows language selection screen
	 */
	protected final void showLanguageForm() {
		// Row 0 is the update-check entry and languages start at row 1, so the current language is
		// selected at its index plus one.
		languageGroup = new ChoiceGroup(Localization.getMessage("SEL_LANG"), Choice.EXCLUSIVE);
		languageGroup.append(Localization.getMessage("UPDATE_CHECK"), null);
		for (int i = 0; i < Localization.languageNames.length; i++) {
			languageGroup.append(Localization.languageNames[i], null);
		}
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("SETTINGS"), new Item[] {languageGroup}, new Command[] {Commands.saveCommand, Commands.dismissCommand}, this);
		// Picking row 0 triggers itemStateChanged, which saves at once and re-downloads the
		// current language.
		settingsForm.setItemStateListener(this);
		languageGroup.setSelectedIndex(1 + Localization.indexOfLanguage(MapApp.languageCode), true);
		// Shown without a push, since showLanguageDownload already pushed the screen to return to.
		display.setCurrent(settingsForm);
	}
	
	/**
	 * Shows SMS settings screen.
	 */
	protected final void showSmsSettings() {
		// formMode is set even when SMS is unsupported; the alert then appears and no form is
		// built.
		formMode = 9;
		if (!MapApp.canAccessWireless) {
			this.showAlert(Localization.getMessage("SMS"), Localization.getMessage("SMS_NOTSUP"), false);
			return;
		}
		this.secondGroup = new ChoiceGroup(Localization.getMessage("RECEIVE_AS") + ':', Choice.MULTIPLE, new String[] {Localization.getMessage("APP_RUN"), Localization.getMessage("APP_NO_RUN")}, null);
		this.field1 = new TextField(Localization.getMessage("MATCH_NR"), MapApp.smsNumberFilter, 30, TextField.PHONENUMBER);
		this.smsActionGroup = new ChoiceGroup(Localization.getMessage("SMS_REC"), Choice.MULTIPLE, new String[] {Localization.getMessage("MOVEMAP"), Localization.getMessage("SMS_ADD_FAV")}, null);
		Command[] commands;
		// The contacts command is offered only with PIM support and fills the number filter
		// through listPicker.
		if (MapApp.canPim) {
			commands = new Command[] {Commands.saveCommand, Commands.contactsCommand, Commands.backCommand};
		} else {
			commands = new Command[] {Commands.saveCommand, Commands.backCommand};
		}
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("SMS"), new Item[] {secondGroup, field1, smsActionGroup}, commands, this);
		secondGroup.setSelectedFlags(new boolean[] {MapApp.smsWhileRunning, MapApp.smsWhileClosed});
		// Bit 0 of smsActions moves the map and bit 1 adds a favourite: 3 means both.
		smsActionGroup.setSelectedFlags(new boolean[] {(MapApp.smsActions & 1) != 0, (MapApp.smsActions & 2) != 0});
		this.showScreen(settingsForm);
	}
	
	
	/**
	 * Downloads and displays the supported language list
	 */
	protected final void showLanguageDownload() {
		// Mode 0 makes a later save read languageGroup.
		formMode = 0;
		String url = "http://www.maps-vendor.example/lang/" + MapApp.appVersion + "/languages.txt";
		// Pushes the current screen without leaving it; the language form and its alert return to it.
		this.screenStack.push(display.getCurrent());
		BaseScreen.showInfo(this, Localization.getMessage("LANGUAGE"), Localization.getMessage("DOWN_LANG"));
		// Queued after the note is shown, so a quick reply's screen is not covered by the note.
		MapApp.netThread.enqueueUrl(url);
	}
	
	/**
	 * Shows screen for changing the backlight settings
	 */
	protected final void showBacklightSettings() {
		formMode = 1;
		settingsGroup = new ChoiceGroup(Localization.getMessage("BACKLIGHT") + ":", Choice.MULTIPLE, new String[] {Localization.getMessage("ALWAYS_ON"), Localization.getMessage("OFF_ON_EXIT")}, null);
		// Up to 4 digits can be typed; saveCurrentForm accepts only 0 to 100.
		field1 = new TextField(Localization.getMessage("BACKLIGHT_LEVEL"), Integer.toString(MapApp.backlightLevel), 4, TextField.NUMERIC);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("SETTINGS"), new Item[] {settingsGroup, field1}, new Command[] {Commands.saveCommand, Commands.backCommand}, this);
		settingsGroup.setSelectedFlags(new boolean[] {MapApp.keepScreenOn, MapApp.backlightOffOnExit});
		showScreen(settingsForm);
	}
	
	/**
	 * Shows screen for choosing the enabled map types
	 */
	protected final void showMapTypeSettings() {
		formMode = 2;
		MenuPreset[] presets = MapApp.mapTypeTable.getMapTypes();
		// Copies the stored flags into the presets, using the same split between built-in and
		// custom types that saveMapTypes uses when writing them back.
		for (int i = 0; i < presets.length; i++) {
			presets[i].setSelected(i < MapApp.mapTypeCount ? MapApp.mapTypeEnabled[i] : MapApp.customFlags[i - MapApp.mapTypeCount]);
		}
		// The table refreshes and shows its list; the save command on that list reaches
		// saveCurrentForm with mode 2.
		MapApp.mapTypeTable.refresh();
	}
	
	/**
	 * Shows screen with settings for stored maps
	 */
	protected final void showStoredMapsSettings() {
		formMode = 3;
		settingsGroup = new ChoiceGroup(Localization.getMessage("STOREDMAPS") + ":", Choice.MULTIPLE, new String[] {Localization.getMessage("STOREDMAPS"), Localization.getMessage("OFFLINEMODE")}, null);
		field1 = new TextField(Localization.getMessage("STORED_FOLD"), MapApp.cacheDirectory, 200, TextField.ANY);
		// The button item carries browse as its default command, delivered to the item handler;
		// the form also offers browse, delivered to the screen handler, and both open the folder
		// browser.
		this.noteItem = new StringItem(Localization.getMessage("CMD_BROWSE"), "", Item.BUTTON);
		noteItem.setDefaultCommand(Commands.browseCommand);
		noteItem.setItemCommandListener(this);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("SETTINGS"), new Item[] {settingsGroup, field1, noteItem}, new Command[] {Commands.saveCommand, Commands.dismissCommand, Commands.browseCommand}, this);
		settingsGroup.setSelectedFlags(new boolean[] {MapApp.sdCacheEnabled, MapApp.offlineMode});
		showScreen(settingsForm);
	} 
	
	/**
	 * Shows screen with basic display settings
	 */
	protected final void showDisplaySettings() {
		formMode = 4;
		settingsGroup = new ChoiceGroup(Localization.getMessage("SHOW_NAMES"), Choice.EXCLUSIVE,
			new String[] {Localization.getMessage("PN_NO"), Localization.getMessage("PN_SELECTED"), Localization.getMessage("PN_BOTTOM"), Localization.getMessage("PN_CENTER_SEL"), Localization.getMessage("PN_MAPCENTER"), Localization.getMessage("PN_ALL")}, null);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("SETTINGS"), new Item[] {settingsGroup}, new Command[] {Commands.saveCommand, Commands.dismissCommand}, this);
		// The listener is attached, but itemStateChanged acts only on the GPS device group and the
		// language group, so changes here wait for the save command.
		settingsForm.setItemStateListener(this);
		// The six rows match nameDisplayMode values 0 to 5, which saveCurrentForm stores back
		// unchanged.
		settingsGroup.setSelectedIndex(MapApp.nameDisplayMode, true);
		showScreen(settingsForm);
	}
	
	/**
	 * Shows screen with application overlays settings
	 */
	protected final void showOverlaySettings() {
		formMode = 5;
		settingsGroup = new ChoiceGroup(Localization.getMessage("OVL_DEF"), Choice.MULTIPLE, new String[] {Localization.getMessage("CURSOR"), Localization.getMessage("TITLEBAR"), Localization.getMessage("HINTS"), Localization.getMessage("MENUBOX"), Localization.getMessage("MAPTYPE"), Localization.getMessage("NET_ACT"), Localization.getMessage("SCALE"), Localization.getMessage("GPS_ACT"), Localization.getMessage("POSITION")}, null);
		secondGroup = new ChoiceGroup(Localization.getMessage("OVL_TRACK"), Choice.MULTIPLE, new String[] {Localization.getMessage("GPS_ACT"), Localization.getMessage("POS_SPEED"), Localization.getMessage("HEAD_ARROW")}, null);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("OVERLAYS"), new Item[] {settingsGroup, secondGroup}, new Command[] {Commands.saveCommand, Commands.dismissCommand}, this);
		settingsGroup.setSelectedIndex(0, MapApp.showCursor);
		settingsGroup.setSelectedIndex(1, MapApp.showTitleBar);
		settingsGroup.setSelectedIndex(2, MapApp.showHints);
		settingsGroup.setSelectedIndex(3, MapApp.showMenuBox);
		settingsGroup.setSelectedIndex(4, MapApp.showMapType);
		// The first group has 9 entries, so at most 4 mapOverlays fit after index 5. The second
		// has 3, so trackOverlays plus showHeadingArrow must fit in 3. ChoiceGroup throws for an index past
		// its size.
		for (int i = 0; i < MapApp.mapOverlays.length; i++) {
			settingsGroup.setSelectedIndex(5 + i, MapApp.mapOverlays[i]);
		}
		for (int i = 0; i < MapApp.trackOverlays.length; i++) {
			secondGroup.setSelectedIndex(i, MapApp.trackOverlays[i]);
		}
		secondGroup.setSelectedIndex(MapApp.trackOverlays.length, MapApp.showHeadingArrow);
		showScreen(settingsForm);
	}
	
	/**
	 * Shows GPS device setup screen
	 */
	protected final void showGpsSettings() {
		formMode = 6;
		settingsGroup = new ChoiceGroup(Localization.getMessage("GPS_DEVICE"), Choice.EXCLUSIVE, new String[] {Localization.getMessage("GPS_NONE"), Localization.getMessage("GPS_BT"), Localization.getMessage("GPS_SERIAL"), Localization.getMessage("GPS_INTERNAL"), Localization.getMessage("GPS_TCP")}, null);
		// Row changes are handled as they happen in itemStateChanged, which may open the Bluetooth
		// or serial port screens.
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("GPS"), new Item[] {settingsGroup}, Commands.saveCancelCommands, this);
		settingsForm.setItemStateListener(this);
		this.selectGpsDeviceItem(MapApp.locationMode);
		// serialUrl starts as the current device, so saving without a change keeps it;
		// itemStateChanged and the device screens overwrite it, and saveCurrentForm copies it into
		// locationMode.
		this.serialUrl = MapApp.locationMode;
		showScreen(settingsForm);
	}
	
	/**
	 * Shows screen for setting the MobiTrack settings
	 */
	protected final void showMobileTrackSettings() {
		formMode = 7;
		noteItem = new StringItem("", Localization.getMessage("MOBTRACK_SET"));
		// The four checkboxes map to showGpsMarker, followGps, moveOnStartup and fastGpsUpdates in
		// this order when saved.
		settingsGroup = new ChoiceGroup(Localization.getMessage("SHOW_POS_PHONE"), Choice.MULTIPLE, new String[] {Localization.getMessage("SHOW_MARKER"), Localization.getMessage("MOVEMAP"), Localization.getMessage("STARTUP_MOVE"), Localization.getMessage("5HZ")}, null);
		field1 = new TextField(Localization.getMessage("LOC_REF"), Integer.toString(MapApp.gpsRefreshInterval), 5, TextField.NUMERIC);
		field2 = new TextField(Localization.getMessage("AUTO_EN_INT"), Integer.toString(MapApp.timeoutSeconds), 5, TextField.NUMERIC);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("GPS"), new Item[] {noteItem, settingsGroup, field1, field2}, Commands.saveCancelCommands, this);
		settingsGroup.setSelectedFlags(new boolean[] {MapApp.showGpsMarker, MapApp.followGps, MapApp.moveOnStartup, MapApp.fastGpsUpdates});
		this.showScreen(settingsForm);
	}
	
	/**
	 * Shows screen with performance setup details
	 */
	protected final void showPerformanceSettings() {
		formMode = 10;
		// Up to 5 digits; saveCacheSize accepts 128 to 65536 KB.
		field1 = new TextField(Localization.getMessage("MEMCACHE_S") + " (" + Localization.getMessage("KB") + "):", Integer.toString(MapApp.memCacheKb), 5, TextField.NUMERIC);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("PERFORMANCE"), new Item[] {field1}, Commands.saveCancelCommands, this);
		this.showScreen(settingsForm);
	}
	
	/**
	 * Shows proxy settings form
	 */
	protected final void showProxySettings() {
		formMode = 11;
		settingsGroup = new ChoiceGroup(Localization.getMessage("PROXY_EN"), Choice.MULTIPLE, new String[] {Localization.getMessage("YES")}, null);
		field1 = new TextField(Localization.getMessage("SERVER"), MapApp.proxyConfig.host, 40, TextField.ANY);
		field2 = new TextField(Localization.getMessage("PORT"), Integer.toString(MapApp.proxyConfig.port), 5, TextField.NUMERIC);
		field3 = new TextField(Localization.getMessage("USERNAME"), MapApp.proxyConfig.username, 20, TextField.ANY);
		// The password field masks input; all four values are stored only after the port parses as
		// a number.
		field4 = new TextField(Localization.getMessage("PASSWORD"), MapApp.proxyConfig.password, 20, TextField.PASSWORD);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("PROXY"), new Item[] {settingsGroup, field1, field2, field3, field4}, Commands.saveCancelCommands, this);
		settingsGroup.setSelectedIndex(0, MapApp.useProxy);
		this.showScreen(settingsForm);
	}
	
	/**
	 * Shows system-specific settings
	 */
	protected final void showAdvancedSettings() {
		formMode = 12;
		settingsGroup = new ChoiceGroup(Localization.getMessage("EXIT_SET"), Choice.MULTIPLE,  new String[] {Localization.getMessage("SAVE_ALWAYS"), Localization.getMessage("SLOW_EXIT")}, null);
		// The selected row index becomes lineReadMode directly, so rows 0 to 2 are modes 0 to 2.
		secondGroup = new ChoiceGroup(Localization.getMessage("READLINE"), Choice.EXCLUSIVE, new String[] {Localization.getMessage("R_LEGACY"), Localization.getMessage("R_NEW"), Localization.getMessage("R_NOKIA")}, null);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("ADVANCED"),	new Item[] {settingsGroup, secondGroup}, Commands.saveCancelCommands, this);
		settingsGroup.setSelectedFlags(new boolean[] {MapApp.saveOnExit, MapApp.waitOnExit});
		secondGroup.setSelectedIndex(MapApp.lineReadMode, true);
		showScreen(settingsForm);
	}
	
	/**
	 * Shows screen for setting the WebTrack settings
	 * @param failed flag to indicate special handling for erroneous login data
	 */
	public final void showWebTrackSettings(boolean failed) {
		formMode = 8;
		noteItem = new StringItem("", Localization.getMessage("WEBTRACK_SET"));
		settingsGroup = new ChoiceGroup(Localization.getMessage("SHOW_POS_WEB"), Choice.MULTIPLE, new String[] {Localization.getMessage("YES")}, null);
		loginSettingsItem = new StringItem("", Localization.getMessage("LOGINSETTINGS"));
		field1 = new TextField(Localization.getMessage("VF_PHONE") + " (" + Localization.getMessage("USERNAME") + ")", MapApp.trackUser, 100, TextField.ANY);
		field2 = new TextField(Localization.getMessage("TRACK_ID"), MapApp.trackId, 100, TextField.ANY);
		// The hyperlink item holds the tracking URL; its command opens webLoginForm, and saving
		// reads the item's text back, including any edit made there.
		webLoginItem = new StringItem(Localization.getMessage("WEB_LOGINSET"), MapApp.webTrackUrl, Item.HYPERLINK);
		webLoginItem.setDefaultCommand(Commands.changeWebTrackUrlCommand);
		webLoginItem.setItemCommandListener(this);
		// Username input starts lowercase, matching the lowercasing applied on save.
		field1.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		field2.setInitialInputMode("IS_LATIN_DIGITS");
		field3 = new TextField(Localization.getMessage("LOC_REF"), Integer.toString(MapApp.webTrackInterval), 7, TextField.NUMERIC);
		settingsForm = TextUtils.createForm(settingsForm, Localization.getMessage("GPS"), new Item[] {noteItem, settingsGroup, webLoginItem, loginSettingsItem, field1, field2, field3}, new Command[] {Commands.saveCommand, Commands.dismissCommand}, this);
		settingsGroup.setSelectedIndex(0, MapApp.webTrackEnabled);
		// On a failed login the form is pushed under the alert, so the alert returns to the form
		// rather than to the previous screen.
		if (failed) {
			showAlertThen(Localization.getMessage("LOGIN_ERR"), Localization.getMessage("WEB_SEND_ERR"), settingsForm);
		} else {
			showScreen(settingsForm);
		}
	}
	
	/**
	 * Shows the list of settings screens
	 */
	protected final void showSettings() {
		// Rows are handled in commandAction in the order settingsList is built in showMainUi.
		this.showScreen(settingsList);
	}

	/**
	 * Shows the form for saving the current place as a favourite
	 */
	protected final void showSaveForm() {
		// The favourites list is shown first, so the new-favourite form returns to it.
		MapApp.favoritePlaces.onShow();
	}

	/**
	 * Shows the form for loading places from a file
	 */
	protected final void showLoadForm() {
		// Row 1 of the KML screen's menu opens its file form; that row checks file access again.
		MapApp.poiStore.refresh();
		// Selects row 1 and calls the screen's handler directly, as though the user had chosen
		// that row.
		BaseScreen.mainList.setSelectedIndex(1, true);
		MapApp.poiStore.commandAction(List.SELECT_COMMAND, BaseScreen.mainList);
	}

	/**
	 * Shows the tracking screen
	 */
	protected final void showTrackForm() {
		this.screens[trackingIndex].refresh();
	}

	/**
	 * Shows the route screen
	 */
	protected final void showRouteForm() {
		MapApp.routeStore.showList();
	}

	/**
	 * Shows individual help item
	 * @param id help item id
	 */
	protected final void showHelpItem(int id) {
		// Cases follow the row order of helpList in showHelpList; cases that show their own screen
		// return early.
		switch (id) {
			case 0:
				infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("ABOUT"), new Item[] {new StringItem("Nutimap " + MapApp.appVersion + "\n", Localization.getMessage("GEN_INFO_USAGE")), new StringItem(Localization.getMessage("USAGE_0"), Localization.formatMessage("USAGE_1", new String[] {"http://www.maps-app.example", "http://forum.maps-app.example\n"}))}, new Command[] {Commands.backCommand}, this);
				break;
			case 1:
				// The info note is shown before the request is queued; the reply later replaces it
				// with the update status.
				BaseScreen.showInfo(this, Localization.getMessage("UPDATE_CHECK"), Localization.getMessage("CHECKING_UPDATE"));
				MapApp.netThread.enqueueUrl("http://www.maps-vendor.example/update.php?branch=" + MapApp.appBranch + "&version=" + MapApp.appVersion + "&language=" + MapApp.languageCode);
				break;
			case 2:
				this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("KEY_SHORTCUTS"), new Item[] {}, new Command[] {Commands.backCommand}, this);
				infoForm.append(Localization.getMessage("KEY_INF_ARROWS") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_JOYSTICK") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_ZOOMIN") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_ZOOMOUT") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_0") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_1") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_2") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_3") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_4") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_5") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_6") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_7") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_8") + "\n");
				infoForm.append(Localization.getMessage("KEY_INF_9") + "\n");
				break;				
			case 3:
				// Three test files are requested in one entry separated by '|'; showTransferResult
				// reports on the files that came back.
				MapApp.netThread.enqueueUrl("http://www.maps-vendor.example/testnet.txt|http://www.maps-vendor.example/testnet.png|http://www.maps-vendor.example/testnet.jpg");
				// The help list is pushed first so the test note can return to it.
				this.showHelpList();
				BaseScreen.showInfo(this, Localization.getMessage("TEST_NET"), Localization.getMessage("TESTING_NET"));
				return;
			case 4:
				// Estimates add a fixed 1200 bytes per request to the download count and 750 per
				// request to the upload count; e.g. 100000 bytes over 20 requests gives (100000 +
				// 24000) / 1024 = 121 KB.
				this.estimateItem = new StringItem(Localization.getMessage("ALL_DATA_QUESS"), ((Downloader.bytesDownloaded + Downloader.requestCount * 1200) / 1024) + " " + Localization.getMessage("KB"));		
				this.downloadedItem = new StringItem(Localization.getMessage("DOWN_FROM_STRT"), (Downloader.bytesDownloaded / 1024) + " " + Localization.getMessage("KB"));
				this.urlCountItem = new StringItem(Localization.getMessage("URLS_FROM_STRT"), Downloader.requestCount + " " + Localization.getMessage("URLS"));
				this.uploadItem = new StringItem(Localization.getMessage("ALL_UPLOAD_QUESS"), ((Downloader.bytesUploaded + Downloader.requestCount * 750) / 1024) + " " + Localization.getMessage("KB"));				
				this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("DOWNLOADMETER"), new Item[] {this.estimateItem, this.downloadedItem, this.urlCountItem, this.uploadItem}, new Command[] {Commands.backCommand}, this);
				break;
			case 5:
				this.reportInfoItem = new StringItem(Localization.getMessage("REP_INFO"), "");
				this.reportNameField = new TextField(Localization.getMessage("YOURNAME"), "", 50, TextField.ANY);
				this.reportEmailField = new TextField(Localization.getMessage("EMAIL"), "", 100, TextField.EMAILADDR);
				this.reportOptions = new ChoiceGroup(Localization.getMessage("REP_INCLUDE"), Choice.MULTIPLE, new String[] {Localization.getMessage("PROB_DESC"), Localization.getMessage("DEBUGLOG"), Localization.getMessage("J2MESET"), "Nutimap " + Localization.getMessage("SETTINGS")}, null);
				// Every part of the report starts selected; sendReport reads the four flags by
				// index.
				this.reportOptions.setSelectedFlags(new boolean[] {true, true, true, true});
				this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("REPORT_PROB"), new Item[] {this.reportInfoItem, this.reportNameField, this.reportEmailField, this.reportOptions}, new Command[] {Commands.cancelCommand, Commands.backCommand}, this);
				// The description box is built here but shown only if the description option is
				// still checked when the user continues.
				this.reportTextBox = new TextBox(Localization.getMessage("PROB_DESC"), "", 500, TextField.ANY);
				this.reportTextBox.addCommand(Commands.cancelCommand);
				this.reportTextBox.addCommand(Commands.backCommand);
				this.reportTextBox.setCommandListener(this);
				break;
			case 6:
				this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("COPYRIGHT"), new Item[] {new StringItem("", "Nutimap " + MapApp.appVersion + "\n" + Localization.getMessage("PLATFORM") + ": " + MapApp.appBranch + "\n"), new StringItem("", "http://www.maps-app.example\n\n" + Localization.getMessage("COPYRIGHT_INFO") + "\n" + Localization.getMessage("USES_INFO") + "\n" + Localization.getMessage("ABOUT_INGO_GEN"))}, new Command[] {Commands.backCommand}, this);
				break;
			case 7:
				// Opens the invite form through the same path the map uses, then returns so no
				// info form is shown.
				this.handleInviteScreen(mapCanvas);
				return;
			case 8:
				Runtime runtime = Runtime.getRuntime();
				// Memory figures are whole kilobytes, truncated by integer division.
				totalMemItem = new StringItem(Localization.getMessage("TOTALMEM"), (runtime.totalMemory() / 1024) + " " + Localization.getMessage("KB"));
				freeMemItem = new StringItem(Localization.getMessage("FREEMEM"), (runtime.freeMemory() / 1024) + " " + Localization.getMessage("KB"));
				errorLogItem = new StringItem(Localization.getMessage("ERR_MES"), Logger.getErrorLog());
				debugLogItem = new StringItem(Localization.getMessage("DEB_MES"), Logger.getDebugLog());
				this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("DEBUGLOG"), new Item[] {totalMemItem, freeMemItem, errorLogItem, debugLogItem}, new Command[] {Commands.clearLogCommand, Commands.backCommand}, this);
				break;
				
		}
		this.showScreen(this.infoForm);
	}
	
	/**
	 * Asks for exit confirmation or exits directly
	 * @param force - ask for confirmation first
	 */
	public final void confirmExit(boolean force) {
		if (force) {
			// Code 4 makes the dialog call handleDialogResult with the exit code once confirmed.
			this.showConfirm(4, Localization.getMessage("EXIT_APP"), Localization.getMessage("EXIT_AREYOUSURE"));
		} else {
			// Without confirmation the exit code is handled immediately.
			this.handleDialogResult(4);
		}
	}
	
	/**
	 * Puts all points to vector that are visible now
	 * @param target vector that is used to collect points
	 * @param points points that should be collected to target
	 * @param start index of the first point to check
	 */
	private void collectPoints(Vector target, MapPoint[] points, int start) {
		// The start index lets callers skip leading entries. Special places and points outside
		// the current map position's range are left out.
		for (int i = start; i < points.length; i++) {
			if (!(points[i] instanceof SpecialPlace) && points[i].isInRange(this.mapCanvas.mapPosition)) {
				target.addElement(points[i]);
			}
		} 
	}	
	
	/**
	 * Selects previous snappable place 
	 */
	protected final synchronized void selectPreviousPlace() {
		// Walks forward to the focused point, then selects the next selectable entry after it;
		// e.g. with [A, B, C], A focused and B not selectable, C is chosen. If the focus is last
		// nothing changes, as there is no wrap-around.
		boolean skip = false;
		for (int i = 0; i < cyclePoints.length; i++) {
			if (!skip && cyclePoints[i] == MapPoint.focusedPoint) {
				skip = true;
			} else if (skip && cyclePoints[i].selectable) {
				cyclePoints[i].select();
				return;
			}
		}
		// When nothing in the list is focused, the first selectable entry is chosen instead.
		if (!skip) {
			for (int i = 0; i < cyclePoints.length; i++) {
				if (cyclePoints[i].selectable) {
					cyclePoints[i].select();
					return;
				}
			}
		}
	}
	
	/**
	 * Selects next snappable place 
	 */
	protected final synchronized void selectNextPlace() {
		boolean skip = false;
		// This mirrors selectPreviousPlace but walks from the end of the array, again without
		// wrap-around.
		for (int i = cyclePoints.length - 1; i >= 0; i--) {
			if (!skip && cyclePoints[i] == MapPoint.focusedPoint) {
				skip = true;
			} else if (skip && cyclePoints[i].selectable) {
				cyclePoints[i].select();
				return;
			}
		}
		// With no focused point in the list, the last selectable entry is chosen.
		if (!skip) {
			for (int i = cyclePoints.length - 1; i >= 0; i--) {
				if (cyclePoints[i].selectable) {
					cyclePoints[i].select();
					return;
				}
			}			
		}
	}

	/**
	 * Rebuilds the list of snappable places and refreshes the visible ones
	 * @param requestRefresh - passed on to the place refresher
	 * @param delayed - flag indicating if the place refresher should be notified
	 */
	public final synchronized void updateLayers(boolean requestRefresh, boolean delayed) {
		// Rebuilds only while the map is current, so lists showing these points do not change
		// underneath the user.
		if (display.getCurrent() != this.mapCanvas) {
			return;
		}
		boolean found = false;
		Vector allPoints = new Vector();
		// The cycle list gathers route points and every data screen's places, walking all
		// sub-layers of the POI layer; entries are not filtered by range, unlike visiblePoints.
		TextUtils.addAllElements(allPoints, MapApp.routeStore.getPoints());
		for (int k = 0; k < screenCount; k++) {
			if (k == MapController.poiIndex) {
				PoiLayer poiLayer = (PoiLayer) screens[MapController.poiIndex];
				for (int j = 0; j < poiLayer.layers.length; j++) {
					TextUtils.addAllElements(allPoints, poiLayer.layers[j].getPlaces());
				}
			} else {
				TextUtils.addAllElements(allPoints, screens[k].getPlaces());
			}
		}
		MapPoint[] cycle = new MapPoint[allPoints.size()];
		for (int i = 0; i < cycle.length; i++) {
			 MapPoint point = (MapPoint) allPoints.elementAt(i);
			if (point == MapPoint.focusedPoint) {
				found = true;
			}
			cycle[i] = point;
		}
		cyclePoints = cycle;
		// A focus that no longer belongs to any layer is dropped, so the select methods start from
		// an end of the list again.
		if (!found) {
			MapPoint.focusedPoint = null;
		}
		this.refreshMapLayers(requestRefresh, delayed);
	}

	/**
	 * Synchronize lists of visible layers with current position
	 * @param requestRefresh - passed on to the place refresher
	 * @param delayed - flag indicating if the place refresher should be notified
	 */
	public final void refreshMapLayers(boolean requestRefresh, boolean delayed) {
		// When another screen is current, the request is only remembered in the pending flags for
		// the screen to pick up later.
		if (display.getCurrent() != this.mapCanvas) {
			if (delayed) {
				this.pendingLayerRefresh = true;
			}
			if (requestRefresh) {
				this.pendingRefresh = true;
			}
			return;
		}
		Vector visible = null;
		synchronized (this) {
			try {
				visible = new Vector();
				// Collection order (location, route, favourites, screens) is the order of
				// visiblePoints and thus of the rows in the place list.
				if (locationSource != null) {
					this.collectPoints(visible, locationSource.getPoints(), 0);
				}
				collectPoints(visible, MapApp.routeStore.getPoints(), 0);
				// Favourites start at index 1, leaving out entry 0, the startup position.
				collectPoints(visible, MapApp.favoritePlaces.getPlaces(), 1);
				for (int k = 0; k < screenCount; k++) {
					if (k == MapController.poiIndex) {
						PoiLayer poiLayer = (PoiLayer) screens[MapController.poiIndex];
						for (int j = 0; j < poiLayer.layers.length; j++) {
							collectPoints(visible, poiLayer.layers[j].getPlaces(), 0);
						}
					} else {
						collectPoints(visible, screens[k].getPlaces(), 0);
					}
				}
				MapPoint[] visibles = new MapPoint[visible.size()];
				visible.copyInto(visibles);
				// A new array is assigned rather than the old one edited, so readers of
				// getMapLayers never see it half-built.
				visiblePoints = visibles;
				visible.removeAllElements();
				visible = null;
			} catch (Exception ex) {
				// On failure visiblePoints keeps its previous contents.
				if (visible != null) {
					visible.removeAllElements();
				}
			}
		}
		// The refresher is notified outside the lock so it cannot block other synchronized calls
		// on this controller.
		if (delayed) {
			placeRefresher.requestRefresh(requestRefresh);
		}
		this.repaintMap();
	}
	
	/**
	 * Removes places from the places array.
	 * @param placeClass - class to be removed.
	 * @param includeSuperClasses - not used
	 */
	public final void removePlacesOfClass(Class placeClass, boolean includeSuperClasses) {
		synchronized (this.placesLock) {
			try {
				// Iterating from the end keeps the remaining indices valid after a removal. Only
				// exact class matches are removed; subclasses stay.
				for (int i = places.size() - 1; i >= 0; i--) {
					Class currentClass = places.elementAt(i).getClass();
					if (currentClass == placeClass) {
						Logger.log("i is: " + i + ", size is: " + places.size() + 
								", currentClass is: " + places.elementAt(i).getClass() + ", placeClass is:" + 
								placeClass);
						places.removeElementAt(i);
					}
				}
			} catch (Exception ex) {
				Logger.log(ex, false, "error in removePlaces");
			}	
		}
	}
	
	/**
	 * Handles the opening, data check and send of the invite screen
	 * @param nextScreen - the map canvas to open the invite form, or the invite form to send the invitation
	 */
	protected final void handleInviteScreen(Displayable nextScreen) {
		// The map canvas opens the form and the invite form sends; any other displayable does
		// nothing.
		if (nextScreen == this.mapCanvas) {
			if (!MapApp.canAccessWireless) {
				this.showAlert(Localization.getMessage("INVITE"), Localization.getMessage("SMS_NOTSUP"), false);
				return;
			}
			// Only the number is cleared on each opening; the sender's name stays filled in.
			this.friendNumberField.setString("");
			this.showScreen(this.inviteForm);
		} else if (nextScreen == this.inviteForm) {
			// Both values are trimmed, and an empty number or name shows an alert and stops before
			// anything is sent.
			String friendNr = this.friendNumberField.getString().trim();
			if (friendNr.length() == 0) {
				this.showAlert(Localization.getMessage("INVITE"), Localization.getMessage("INV_PHONE"), false);
				return;
			}
			String ownName = this.inviteNameField.getString().trim();
			if (ownName.length() == 0) {
				this.showAlert(Localization.getMessage("INVITE"), Localization.getMessage("FILL_NAME"), false);
				return;
			}
			BaseScreen.showInfo(this, Localization.getMessage("INVITE"), Localization.getMessage("SMS_SENDING"));
			try {
				// The sender class is loaded by name and run on the tile loader thread after send
				// has set its data; a load failure is only logged and the sending note stays
				// shown.
				SmsSender smsSender = (SmsSender) Class.forName("unnamed.SmsSender").newInstance();
				smsSender.send(this, -1, friendNr, ownName, this.friendNumberField, this.inviteForm);
				MapApp.tileLoader.submit(smsSender);
			} catch (Exception ex) {
				Logger.log(ex, false, "Error sending SMS.");
			}
		}
	}
	
	/**
	 * Post an action to be executed later in possibly different thread
	 * @param action the new action to perform
	 */
	public final void postAction(int action) {
		// actionTask is one shared object, so every run queued before it executes reads the most
		// recently posted action.
		this.actionTask.action = action;
		// callSerially runs the task later on the display event thread.
		this.display.callSerially(actionTask);
	}

	/**
	 * Reinitializes the visible places list
	 */
	protected final synchronized void showPlacesList() {
		TextUtils.clearList(mainList);
		// Zoom rows use the overlay's track icons when an overlay exists, otherwise no icon.
		mainList.append(Localization.getMessage("ZOOMIN"), mapCanvas.overlay == null ? null : mapCanvas.overlay.trackIconOn);
		mainList.append(Localization.getMessage("ZOOMOUT"), mapCanvas.overlay == null ? null : mapCanvas.overlay.trackIconOff);
		for (int i = 0; i < visiblePoints.length; i++) {
			// collectPoints never adds special places, so this check keeps the row offset of two
			// consistent with visiblePoints.
			if (!(visiblePoints[i] instanceof SpecialPlace)) {
				mainList.append(visiblePoints[i].name, visiblePoints[i].icon);
			}
		}
		if (mainList.size() > 0) {
			mainList.setSelectedIndex(0, true);
		}
		this.showScreen(mainList);
	}

	/**
	 * Opens the file browser for choosing the cache folder
	 */
	private void browseCacheFolder() {
		// The chosen folder is written into field1, the cache folder field of the stored maps
		// form; browsing runs on the tile loader thread.
		fileBrowser.startBrowsing(this.field1, 3, "cache.conf", null);
		MapApp.tileLoader.submit(fileBrowser);
	}

	/**
	 * Updates configuration according to the values in the current loaded settings form
	 */
	private void saveCurrentForm() {
		boolean saved = true;
		// formMode must match the form on screen; each show method sets it, and the shared fields
		// are read without checking which form built them.
		switch (this.formMode) {
			case 0:
				int index = this.languageGroup.getSelectedIndex();
				int activeIndex = Localization.indexOfLanguage(MapApp.languageCode);
				// Row 1 is the first listed language and is loaded locally and saved without a
				// download; the method returns before popScreen.
				if (index == 1) {
					MapApp.languageCode = Localization.languageCodes[index - 1];
					Localization.loadBundle(MapApp.languageCode);
					MapApp.saveLanguage();
					PoiLayer2.openPoiServiceUrl(false);
					return;
				} else {
					// Row 0 (update check) re-requests the active language: index becomes its
					// position plus one, so languageCodes[index - 1] is the current code.
					if (index == 0) {
						index = activeIndex + 1;
					}
					MapApp.languageCode = Localization.languageCodes[index - 1];
					BaseScreen.showInfo(this, Localization.getMessage("LANGUAGE"), Localization.getMessage("DOWN_LANG"));
					// The bundle for the chosen code is downloaded; the screen stays until the
					// reply arrives, so there is no pop here.
					MapApp.netThread.enqueueUrl("http://www.maps-vendor.example/lang/" + MapApp.appVersion + '/' + "messages_" + Localization.languageCodes[index - 1] + ".properties");
					return;
				}
			case 1:
				// A value outside 0 to 100 shows an error and leaves every backlight setting
				// unchanged.
				if (!TextUtils.isFieldInRange(field1, 0, 100, false)) {
					showError(Localization.getMessage("INV_BL_LEVEL"));
					saved = false;
				} else {
					MapApp.backlightLevel = Integer.parseInt(field1.getString());
					MapApp.keepScreenOn = settingsGroup.isSelected(0);
					MapApp.backlightOffOnExit = settingsGroup.isSelected(1);
				}
				break;
			case 2:
				this.saveMapTypes();
				break;
			case 3:
				this.saveStoredMapsSettings();
				break;
			case 4:
				MapApp.nameDisplayMode = settingsGroup.getSelectedIndex();
				break;
			case 5:
				this.saveOverlaySettings();
				break;
			case 6:
				// Copies whatever itemStateChanged or the device screens last stored in serialUrl.
				MapApp.locationMode = this.serialUrl;
				if (this.locationSource != null) {
					locationSource.setSource(MapApp.protocolType(MapApp.locationMode));
				}
				break;
			case 7:
				// Refresh period must be 1 to 9999999 and the timeout 0 to 9999999; nothing is
				// stored unless both pass.
				if (!TextUtils.isFieldInRange(field1, 1, 9999999, false)) {
					showError(Localization.getMessage("INV_REFRESH_PER"));
					saved = false;
				} else if (!TextUtils.isFieldInRange(field2, 0, 9999999, false)) {
					showError(Localization.getMessage("INV_INTERVAL"));
					saved = false;
				} else {
					MapApp.gpsRefreshInterval = Integer.parseInt(field1.getString());
					MapApp.timeoutSeconds = Integer.parseInt(field2.getString());
					MapApp.showGpsMarker = settingsGroup.isSelected(0);
					MapApp.followGps = settingsGroup.isSelected(1);
					MapApp.moveOnStartup = settingsGroup.isSelected(2);
					MapApp.fastGpsUpdates = settingsGroup.isSelected(3);
				}
				break;
			case 8:
				saved = this.saveWebTrackSettings();
				break;
			case 9:
				MapApp.smsNumberFilter = this.field1.getString();
				// An empty filter is stored as "*".
				if (MapApp.smsNumberFilter.length() == 0) {
					MapApp.smsNumberFilter = "*";
				}
				MapApp.smsWhileRunning = secondGroup.isSelected(0);
				MapApp.smsWhileClosed = secondGroup.isSelected(1);
				// The receiver is updated before smsActions is written; it already sees the new
				// filter and run flags.
				this.updateSmsReceiver();
				// Bit 0 is set by the first checkbox and bit 1 by the second; e.g. both checked
				// gives 3.
				MapApp.smsActions = (this.smsActionGroup.isSelected(0) ? 1 : 0) | (this.smsActionGroup.isSelected(1) ? 2 : 0);
				break;
			case 10:
				saved = this.saveCacheSize();
				break;
			case 11:
				saved = this.saveProxySettings();
				break;
			case 12:
				MapApp.saveOnExit = settingsGroup.isSelected(0);
				MapApp.waitOnExit = settingsGroup.isSelected(1);
				MapApp.lineReadMode = secondGroup.getSelectedIndex();
				break;
		}
		// After a valid save, tiles are requested again, menus are marked dirty and the form is
		// popped; an invalid value shows the error alert instead, which returns to the still-open
		// form.
		if (saved) {
			this.mapCanvas.requestTiles();
			MenuScreen.dirty = true;
			this.popScreen();
		}
	}

	// Saves the web tracking settings
	private boolean saveWebTrackSettings() {
		if (!TextUtils.isFieldInRange(field3, 1, 9999999, false)) {
			showError(Localization.getMessage("INV_REFRESH_PER"));
			return false;
		} else {
			MapApp.webTrackInterval = Integer.parseInt(field3.getString());
			MapApp.webTrackEnabled = settingsGroup.isSelected(0);
			// Takes the URL from the item's text, which the web login form may have changed;
			// buildUrls runs after it is stored.
			MapApp.webTrackUrl = this.webLoginItem.getText();
			FriendsView.buildUrls();
			MapApp.trackUser = field1.getString().trim().toLowerCase();
			MapApp.trackId = field2.getString().trim();
			((FriendsView) screens[trackingIndex]).saveSettings();
			if (locationSource != null) {
				MapApp.markLoginPending();
				if (MapApp.webTrackEnabled) {
					// The flag is set before the notify so the woken monitor sees a forced upload;
					// notify must be called while holding the monitor.
					locationSource.monitor.forceUpload = true;
					synchronized (locationSource.monitor) {
						locationSource.monitor.notify();
					}
				}
				if (MapApp.showFriends) {
					MapApp.netThread.enqueueRequest(MapApp.trackingSession);
				}
			}
			// Unless the top of the map's menu history is menu type 14, this pops a screen and
			// posts action 1 before returning true.
			if (mapCanvas.history.empty() || ((MenuScreen) mapCanvas.history.peek()).menuType != 14) {
				popScreen();
				postAction(1);
			}
			return true;
		}
	}
	
	/**
	 * Saves cache size to the program variable, checking also the validity of the supplied value
	 * @return <code>false</code> if the input was invalid, <code>true</code> otherwise
	 */
	private boolean saveCacheSize() {
		try {
			if (!TextUtils.isFieldInRange(field1, 128, 65536, false)) {
				showError(Localization.formatMessage("INV_CACHE", new String[] {String.valueOf(128), String.valueOf(65536)}));
				return false;
			} else {
				int oldSize = MapApp.memCacheKb;
				MapApp.memCacheKb = Integer.parseInt(field1.getString());
				// The tile buffer is rebuilt only when the size really changed, since rebuilding
				// drops cached tiles.
				if (oldSize != MapApp.memCacheKb) {
					mapCanvas.initTileBuffer(false);
				}
			}
			return true;
		} catch (NumberFormatException ex) {
			this.showError(Localization.getMessage("CACHE_SIZENR"));
		}
		return false;
	}
	 
	/**
	 * Parses the port first, so a non-numeric port shows an error and leaves every proxy value
	 * unchanged; otherwise all values are stored, tracking is updated and downloads restart.
	 */
	private boolean saveProxySettings() {
		try {
			MapApp.proxyConfig.port = Integer.parseInt(field2.getString());
		} catch (NumberFormatException ex1) {
			showError(Localization.getMessage("PROXY_PORT"));
			return false;
		}
		MapApp.useProxy = settingsGroup.isSelected(0);
		MapApp.proxyConfig.host = field1.getString();
		MapApp.proxyConfig.username = field3.getString();
		MapApp.proxyConfig.password = field4.getString();
		MapApp.updateTracking();
		mapCanvas.restartDownloads();
		return true;
	}

	/**
	 * Opens new version info web page in the browser.
	 * Asks to exit if the page was opened, or exits right away when called from the update notice.
	 */
	private void openBrowserOrExit(boolean fromPopup) {
		boolean browserOk = false;
		try {
			// platformRequest returns true when the MIDlet must exit before the device can open
			// the page.
			browserOk = midlet.platformRequest("http://www.maps-app.example/wap/index.php?branch=" + MapApp.appBranch);
		} catch (Exception ex) {
			Logger.log(ex, false, "Error starting browser");
		}
		// Outside the popup, exit is offered only when the platform requires it; if the page opens
		// while the application runs, nothing more happens.
		if (browserOk && !fromPopup) {
			this.confirmExit(true);
		} else if (fromPopup) {
			// From the update notice the network thread and timer are stopped and threads waiting
			// on this controller are woken before the MIDlet ends.
			if (MapApp.netThread != null) {
				MapApp.netThread.requestStop();
			}
			if (timer != null) {
				timer.cancel();
			}
			synchronized (this) {
			  notify();
			}
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Sends error report via HTTP POST
	 * @param displayable the screen the command came from
	 */
	private void sendReport(Displayable displayable) {
		// Does nothing once the report form has been released by its back command.
		if (this.reportOptions == null) {
			return;
		} else if (displayable == this.infoForm && reportOptions.isSelected(0)) {
			this.showScreen(this.reportTextBox);
			return;
		}
		StringBuffer sb;
		// Every selected part becomes a POST parameter of a single request; the message is
		// included only when sending from the text box.
		HttpRequest req = new HttpRequest("http://gw.maps-vendor.example/report.php", "POST", 1);
		req.addParam("name", this.reportNameField.getString());
		req.addParam("email", this.reportEmailField.getString());
		if (displayable == reportTextBox) {
			req.addParam("message", reportTextBox.getString());
		}
		if (reportOptions.isSelected(1)) {
			req.addParam("error_log", Logger.getErrorLog());
			req.addParam("debug_log", Logger.getDebugLog());
		}
		if (reportOptions.isSelected(2)) {
			// Capability flags, memory, display and canvas properties are written as "key = value"
			// lines, then each listed system property in order.
			sb = new StringBuffer();
			sb.append("sys.detect.midp2 = ");
			sb.append(MapApp.canMidp2);
			sb.append("\nsys.detect.cldc11 = ");
			sb.append(MapApp.canCldc11);
			sb.append("\nsys.detect.fconn.jsr75 = ");
			sb.append(MapApp.canFileApi);
			sb.append("\nsys.detect.fconn.moto = ");
			sb.append(MapApp.canMotoFileGen);
			sb.append("\nsys.detect.fconn.moto2 = ");
			sb.append(MapApp.canMotoFileSd);
			sb.append("\nsys.detect.fconn.siemens = ");
			sb.append(MapApp.canSiemensFile);
			sb.append("\nsys.detect.pim.jsr75 = ");
			sb.append(MapApp.canPim);			
			sb.append("\nsys.detect.bt = ");
			sb.append(MapApp.canBluetooth);
			sb.append("\nsys.detect.messaging = ");
			sb.append(MapApp.canAccessWireless);
			sb.append("\nsys.detect.location = ");
			sb.append(MapApp.canLocationApi);
			sb.append("\nsys.detect.location.sprint = ");
			sb.append(MapApp.canMotoGps);
			sb.append("\nsys.detect.location.iden = ");
			sb.append(MapApp.canMotoGpsInfo);
			sb.append("\nsys.detect.location.motorola = ");
			sb.append(MapApp.canSprintLocation);
			sb.append("\nsys.detect.serial = ");
			sb.append(MapApp.canCommPort);
			sb.append("\nsys.mem.totalheap = ");
			sb.append(Runtime.getRuntime().totalMemory());
			sb.append("\nsys.mem.freeheap = ");
			sb.append(Runtime.getRuntime().freeMemory());			
			sb.append("\nsys.display.colors = ");
			sb.append(display.numColors());
			if (MapApp.canMidp2) {
				sb.append("\nsys.display.alpha = ");
				sb.append(display.numAlphaLevels());
			}
			sb.append("\nsys.canvas.width = ");
			sb.append(mapCanvas.getWidth());
			sb.append("\nsys.canvas.height = ");
			sb.append(mapCanvas.getHeight());
			sb.append("\nsys.canvas.pointer = ");
			sb.append(mapCanvas.hasPointerEvents());
			sb.append("\nsys.canvas.pointer.motion = ");
			sb.append(mapCanvas.hasPointerMotionEvents());
			sb.append("\nsys.canvas.repeat = ");
			sb.append(mapCanvas.hasRepeatEvents());
			sb.append("\nsys.canvas.dblbuf = ");
			sb.append(mapCanvas.isDoubleBuffered());
			for (int i = 0; i < systemPropertyKeys.length; i++) {
				sb.append("\nsys.");
				sb.append(systemPropertyKeys[i]);
				sb.append(" = ");
				sb.append(MapApp.getSystemProperty(systemPropertyKeys[i]));
			}
			req.addParam("sys_options", sb.toString());
		}
		if (reportOptions.isSelected(3)) {
			Logger.log("Setting MGMaps sets");
			sb = new StringBuffer();
			// The version is re-read from the descriptor using the same fallback as start.
			MapApp.appVersion = this.getAppProperty("MGMaps-Version", "version-unknown");
			if (MapApp.appVersion.equals("version-unknown")) {
				MapApp.appVersion = this.getAppProperty("MIDlet-Version", "version-unknown");
			}
			sb.append("app.branch = ");
			sb.append(MapApp.appBranch);
			sb.append("\napp.version = ");
			sb.append(MapApp.appVersion);
			sb.append("\napp.signed = ");
			sb.append(MapApp.signedJar);
			sb.append("\napp.language = ");
			sb.append(MapApp.languageCode);
			sb.append("\napp.fullscreen = ");
			sb.append(MapApp.fullScreen);
			sb.append("\napp.gps.device = ");
			sb.append(MapApp.locationMode);
			sb.append("\napp.gps.mobitrack = ");
			sb.append(MapApp.gpsUseTime);
			sb.append("\napp.gps.webtrack = ");
			sb.append(MapApp.webTrackEnabled);
			sb.append("\napp.cache.lowmem = ");
			sb.append(MapApp.memSave);
			sb.append("\napp.cache.heap.size = ");
			sb.append(MapApp.memCacheKb);
			sb.append("\napp.cache.disk.enabled = ");
			sb.append(MapApp.sdCacheEnabled);
			sb.append("\napp.cache.disk.offline = ");
			sb.append(MapApp.offlineMode);
			sb.append("\napp.cache.disk.path = ");
			sb.append(MapApp.cacheDirectory);
			TileStorage storage = this.mapCanvas.tileQueue.cache;
			try {
				// Disk cache settings are added only while the cache exists and is enabled; a
				// failure there is logged and the report continues.
				if (storage != null && !storage.disabled) {
					Hashtable settings = storage.getSettings();
					for (Enumeration e = settings.keys(); e.hasMoreElements(); ) {
						String key = (String) e.nextElement();
						String value = (String) settings.get(key);
						sb.append("\napp.cache.disk.setting.");
						sb.append(key);
						sb.append(" = ");
						sb.append(value);
					}
				}
			} catch (Exception ex) {
				Logger.log(ex, false, "failed to report l0cache");
			}
			Logger.log("Sets5");
			sb.append("\napp.sms.enabled = ");
			sb.append(MapApp.smsWhileRunning);
			sb.append("\napp.sms.autostart = ");
			sb.append(MapApp.smsWhileClosed);
			sb.append("\napp.sms.sendformat = ");
			sb.append(MapApp.smsSendMode);
			sb.append("\napp.sms.actions = ");
			sb.append(MapApp.smsActions);
			sb.append("\napp.sms.telfilter = ");
			sb.append(MapApp.smsNumberFilter);			
			sb.append("\napp.proxy.enabled = ");
			sb.append(MapApp.useProxy);
			sb.append("\napp.proxy.server = ");
			// The proxy appears as host:port; username and password are not included.
			sb.append(MapApp.proxyConfig.host + ":" + MapApp.proxyConfig.port);
			sb.append("\napp.service.traffic = ");
			sb.append(MapApp.showFriends);
			sb.append("\napp.service.viewfriends = ");
			sb.append(MapApp.showFriends);
			sb.append("\napp.service.viewfriends.public = ");
			sb.append(MapApp.nacEnabled);
			sb.append("\napp.advanced.unconditionalsave = ");
			sb.append(MapApp.saveOnExit);
			sb.append("\napp.advanced.useragent = ");
			sb.append(MapApp.nokiaUserAgent);
			sb.append("\napp.advanced.gpsreadline = ");
			sb.append(MapApp.lineReadMode);
			sb.append("\napp.advanced.forcemidp2 = ");
			sb.append(MapApp.profileCode);
			// Canvas position details are wrapped so a missing map position adds an error line
			// instead of aborting the report.
			try {
				sb.append("\nCanvas Settings: ");
				sb.append("\nzoom = " + this.mapCanvas.mapPosition.zoom);
				sb.append("\nmode = " + this.mapCanvas.mapPosition.mapType);
				sb.append("\nx = " + this.mapCanvas.mapPosition.tileX);
				sb.append("\ny = " + this.mapCanvas.mapPosition.tileY);
				sb.append("\nmp.loc: " + GeoPoint.toCoordString(GeoPoint.tileToPoint(this.mapCanvas.mapPosition)));
			} catch (Exception ex) {
				sb.append("\n ...error adding canvas info: " + ex);
			}
			req.addParam("mgmaps_options", sb.toString());
		}
		// The note appears after the request is queued; the request runs on the network thread.
		MapApp.netThread.enqueueRequest(req);
		BaseScreen.showInfo(this, Localization.getMessage("REPORT_PROB"), Localization.getMessage("SEND_REP"));
	}

	/**
	 * Resets the device group row from serialUrl and pops the device screen; callers decide what
	 * serialUrl holds before calling.
	 */
	private void cancelSerialSetup() {
		this.selectGpsDeviceItem(this.serialUrl);
		this.popScreen();
	}
	
	// Selects the GPS device choice matching the given device URL
	private void selectGpsDeviceItem(String searchUrl) {
		// The row is the protocol type plus one, so the first row corresponds to a protocol type
		// of -1.
		settingsGroup.setSelectedIndex(1 + MapApp.protocolType(searchUrl), true);
	}
		
	/**
	 * Dispatches by command and displayable identity; branch order matters, because the specific
	 * serial list and message form cases must run before the general back and dismiss case.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == serialList && command == Commands.dismissCommand) {
			this.cancelSerialSetup();
		} else if (displayable == BaseScreen.messageForm && (command == Commands.dismissCommand || command == Commands.backCommand)) {
			// The note's title tells where to return, so these titles must equal the ones passed
			// to BaseScreen.showInfo; other titles just pop.
			String title = BaseScreen.messageForm.getTitle();
			if (title.equals(Localization.getMessage("LANGUAGE"))) {
				display.setCurrent(this.settingsForm);
			} else if (title.equals(Localization.getMessage("INVITE"))) {
				display.setCurrent(this.inviteForm);
			} else if (title.equals(Localization.getMessage("UPDATE_CHECK")) || title.equals(Localization.getMessage("TEST_NET"))) {
				this.showHelpList();
			} else {
				this.popScreen();
			}
		} else if (command == Commands.backCommand || command == Commands.dismissCommand) {
			// Leaving the help list or an info form drops references so they are rebuilt next
			// time; a null helpList makes showHelpList create it again.
			if (displayable == helpList) {
				helpList = null;
			} else if (displayable == infoForm) {
				downloadedItem = null;
				urlCountItem = null;
				estimateItem = null;
				uploadItem = null;
				reportInfoItem = null;
				reportNameField = null;
				reportEmailField = null;
				reportOptions = null;
				totalMemItem = null;
				freeMemItem = null;
				errorLogItem = null;
				debugLogItem = null;
			}
			this.popScreen();
		} else if (displayable == this.webLoginForm && command == Commands.confirmCommand) {
			// The edited URL only updates the item; saveWebTrackSettings stores it later.
			this.webLoginItem.setText(this.webUrlField.getString());
			this.popScreen();
		} else if (command == Commands.confirmCommand && displayable == gotoForm) {
			int zoom =  0;
			try {
				// The range uses the internal zoom bounds of the current map type.
				if (!TextUtils.isFieldInRange(zoomField, minZoom(), maxZoom(), true)) {
					this.showError(Localization.getMessage("INV_ZOOM"));
					return;
				}
				// Converts the shown level back; e.g. a typed 12 becomes internal zoom 5.
				zoom = 17 - Integer.parseInt(zoomField.getString());
			} catch (NumberFormatException ex) {
				// Bounds are reported as shown levels; e.g. internal bounds 0 to 16 appear as 1 to
				// 17.
				this.showError(Localization.formatMessage("ZOOM_BETWEEN", new String[] {Integer.toString(17 - maxZoom()), Integer.toString(17 - minZoom())}));
				return;				
			}
			try {
				String nacCode = null;
				// A coded location in either field takes precedence; if it fails to parse, the
				// degree parsing below is used.
				if (NacCodec.isValid(latitudeField.getString())) {
					nacCode = latitudeField.getString();
				} else if (NacCodec.isValid(longitudeField.getString())) {
					nacCode = longitudeField.getString();
				}
				{
					if (nacCode != null) {
						try {
							GeoPoint res = NacCodec.parsePoint(nacCode);
							this.mapCanvas.setMapPosition(res, zoom, mapTypeChoice.getSelectedIndex(), true, true);
							this.showMapScreen();
							return;
						} catch (Exception ex) {
						}
					}
				}
			} catch (Exception ex) {
			}
			GeoPoint point;
			try {
				// Longitude comes first in the GeoPoint constructor; either field failing to parse
				// shows one coordinate error.
				point = new GeoPoint(TextUtils.parseDms(longitudeField.getString()), TextUtils.parseDms(latitudeField.getString()));
			} catch (Exception ex) {
				this.showError(Localization.getMessage("INV_COORD"));
				return;
			}
			int type = mapTypeChoice.getSelectedIndex();
			this.mapCanvas.setMapPosition(point, zoom, type, true, true);
			this.showMapScreen();
		} else if (displayable == mainList && (command == Commands.detailsCommand || command == List.SELECT_COMMAND)) {
			this.onPlaceListSelect();
		} else if (displayable == serviceList && (command == Commands.selectCommand || command == List.SELECT_COMMAND)) {
			// Service rows were appended in screens order, so the row index selects the screen
			// directly.
			this.screens[serviceList.getSelectedIndex()].refresh();
		} else if (displayable == settingsList && (command == Commands.selectCommand || command == List.SELECT_COMMAND)) {
			// Rows follow the order settingsList is built with in showMainUi.
			switch (settingsList.getSelectedIndex()) {
				case 0:
					this.showLanguageDownload();
					break;
				case 1:
					this.showScreen(gpsSetupList);
					break;
				case 2:
					this.showSmsSettings();
					break;
				case 3:
					this.showMapTypeSettings();
					break;
				case 4:
					this.showDisplaySettings();
					break;
				case 5:
					this.showStoredMapsSettings();
					break;
				case 6:
					this.showProxySettings();
					break;
				case 7:
					this.showAdvancedSettings();
					break;
				case 8:
					this.showConfirm(3, Localization.getMessage("LOAD_DEF"), Localization.getMessage("CONF_LOAD_DEF"));
					break;
				case 9:
					this.showPerformanceSettings();
					break;
			}
		} else if (displayable == gpsSetupList && (command == Commands.selectCommand || command == List.SELECT_COMMAND)) {
			// Rows follow the order gpsSetupList is built with in showMainUi.
			switch (gpsSetupList.getSelectedIndex()) {
				case 0:
					this.showGpsSettings();
					break;
				case 1:
					this.showMobileTrackSettings();
					break;
				case 2:
					this.showWebTrackSettings(false);
					break;
			}
		} else if (displayable == serialList && (command == Commands.selectCommand || command == List.SELECT_COMMAND)) {
			int id = serialList.getSelectedIndex();
			// Row 0, or no selection (-1), opens manual entry prefilled with the current port when
			// the device is a serial one.
			if (id <= 0) {
				serialField = new TextField(Localization.getMessage("SERIAL_ENT"), "", 200, TextField.ANY);
				this.serialForm = TextUtils.createForm(this.serialForm, Localization.getMessage("PORT_SERIAL"), new Item[] {serialField}, new Command[] {Commands.selectCommand, Commands.dismissCommand}, this);
				if (MapApp.locationMode.startsWith("comm:")) {
					// Removes the five-character "comm:" prefix so only the port name is edited.
					serialField.setString(MapApp.locationMode.substring(5));
				}
				this.showScreen(serialForm);
			} else {
				// setSerialUrl pops back to the GPS settings form.
				this.setSerialUrl(MapApp.commPorts[id]);
			}
		} else if (displayable == MapApp.mapTypeTable.list && (command == Commands.selectCommand || command == List.SELECT_COMMAND)) {
			MapApp.mapTypeTable.toggleNode();
		} else if (displayable == serialForm && command == Commands.selectCommand) {
			// setSerialUrl pops the entry form, then row 0 is reselected and the second pop leaves
			// the port list.
			this.setSerialUrl(serialField.getString());
			serialList.setSelectedIndex(0, true);
			this.popScreen();
		} else if (displayable == helpList && (command == Commands.selectCommand || command == List.SELECT_COMMAND)) {
			this.showHelpItem(helpList.getSelectedIndex());
		} else if (command == Commands.menuCommand) {
			if (mapCanvas != null) {
				mapCanvas.toggleMenu();
			}
		} else if (command == Commands.exitCommand) {
			// The saving form's exit ends the MIDlet without further confirmation.
			midlet.notifyDestroyed();
		} else if (command == Commands.centerMapCommand) {
			this.centerPlaceAction();
		} else if (command == Commands.fromCommand) {
			this.fromPlaceAction();
		} else if (command == Commands.toCommand) {
			this.toPlaceAction();
		} else if (command == Commands.sendSmsCommand) {
			this.smsPlaceAction();
		} else if (command == Commands.saveCommand) {
			// Every save command goes through formMode, including the one on the map type list,
			// which showMapTypeSettings set to mode 2.
			this.saveCurrentForm();
		} else if (command == Commands.browseCommand) {
			this.browseCacheFolder();
		} else if (command == Commands.addMapTypeCommand) {
			MapApp.mapTypeTable.showEditor(true);
		} else if (command == Commands.editCommand && displayable == MapApp.mapTypeTable.list) {
			MapApp.mapTypeTable.showEditor(false);
		} else if (command == Commands.inviteCommand) {
			this.handleInviteScreen(displayable);
		} else if (command == Commands.contactsCommand) {
			if (displayable == this.inviteForm) {
				// The picker writes the chosen number into the invite number field or into field1,
				// the SMS number filter.
				this.listPicker.open(displayable, this.friendNumberField, Localization.getMessage("SEL_CON"));
			} else if (displayable == this.settingsForm) {
				this.listPicker.open(displayable, this.field1, Localization.getMessage("SEL_CON"));
			}
		} else if (command == Commands.clearLogCommand) {
			Logger.clear();
			this.popScreen();
		} else if (command == Commands.okCommand) {
			// Opens the update page from the update status screen, offering exit if the platform
			// requires it.
			this.openBrowserOrExit(false);
		} else if (command == Commands.cancelCommand) {
			// The continue command drives the problem report, both from the report form and from
			// the description box.
			this.sendReport(displayable);
		} else if (command == Commands.completeCommand) {
			boolean ok = true;
			String url = "";
			try {
				// The Bluetooth screen's service URL is the chosen device; a null URL or an
				// exception leaves the device empty.
				url = this.bluetoothScreen.getServiceUrl();
				if (url != null) {
					Logger.log("Bluetooth URL is " + url);
				} else {
					ok = false;
				}
			} catch (Exception ex) {
				Logger.log(ex, false, "Could not connect to bluetooth device");
				ok = false;
			}
			if (!ok) {
				url = "";
			}
			this.serialUrl = url;
			if (locationSource != null) {
				locationSource.reset();
			}
			// cancelSerialSetup reselects the row for the new URL and pops; mode 6 is then forced
			// so the save copies serialUrl into locationMode and pops again.
			this.cancelSerialSetup();
			this.formMode = 6;
			this.saveCurrentForm();
		} else if (command == Commands.cancelActionCommand) {
			this.cancelSerialSetup();
		}
	}

	/**
	 * Shows form with error message
	 */
	public final void showError(String message) {
		// The one alert is reused; an Alert passed to setCurrent returns to the previously current
		// screen when dismissed.
		this.errorAlert.setString(message);
		display.setCurrent(this.errorAlert);
	}
	
	/**
	 * Show alert message on the top screen
	 * @param force - value for the alert's close-on-OK flag
	 */
	public final void showAlert(String title, String message, boolean force) {
		showAlertTimed(title, message, force, -1);
	}
	
	/**
	 * Show alert message on the top screen
	 * @param force - value for the alert's close-on-OK flag
	 * @param timeout - alert timeout, negative for the default one
	 */
	public final void showAlertTimed(String title, String message, boolean force, int timeout) {
		this.timedAlert.messageItem.setLabel(title + '\n');
		this.timedAlert.detailItem.setText('\n' + message);
		this.timedAlert.closeOnOk = force;
		// The current screen is pushed before the alert shows, so popping after the alert returns
		// to it.
		this.showScreen(this.timedAlert.form);
		if (timeout < 0) {
			this.timedAlert.scheduleAction();
		} else {
			this.timedAlert.scheduleAction(timeout);
		}
	}	
	
	/**
	 * Show alert message, returning to the given screen afterwards
	 * @param nextScreen - screen to return to, <code>null</code> to just show the alert
	 */
	public final void showAlertThen(String title, String message, Displayable nextScreen) {
		showAlertThenTimed(title, message, nextScreen, -1);
	}
	
	/**
	 * Show alert message, returning to the given screen afterwards
	 * @param nextScreen - screen to return to, <code>null</code> to just show the alert
	 * @param timeout - alert timeout, negative for the default one
	 */
	public final void showAlertThenTimed(String title, String message, Displayable nextScreen, int timeout) {
		this.timedAlert.messageItem.setLabel(title + '\n');
		this.timedAlert.detailItem.setText('\n' + message);
		this.timedAlert.closeOnOk = false;
		// With no return screen the alert replaces the current one without touching the stack;
		// otherwise that screen is pushed so the alert leads back to it.
		if (nextScreen == null) {
			display.setCurrent(this.timedAlert.form);
		} else {
			this.pushScreen(nextScreen, this.timedAlert.form);
		}
		if (timeout < 0) {
			this.timedAlert.scheduleAction();
		} else {
			this.timedAlert.scheduleAction(timeout);
		}
	}	
	
	/**
	 * Open confirm dialog
	 * @param resultCode
	 * @param title
	 * @param message
	 */
	public final void showConfirm(int resultCode, String title, String message) {
		// The dialog passes this code to handleDialogResult when the user confirms.
		this.confirmDialog.resultCode = resultCode;
		this.confirmDialog.titleItem.setLabel(title + '\n');
		this.confirmDialog.messageItem.setText('\n' + message);
		this.showScreen(this.confirmDialog.form);
	}

	/**
	 * ConfirmDialog passes its completion code here.
	 * @param result code of the confirmed action
	 */
	public final void handleDialogResult(int result) {
		// Result codes come from showConfirm callers and confirmExit. 1 saves a favourite, 2
		// deletes one, 3 resets defaults, 4 exits, 5 sends a friend request, and 6 turns the
		// custom keys off (load default keys). Any other code does nothing.
		if (result == 1) {
			// Removes one stack entry before parsing, and a second one after saving, so the alert
			// returns past the edit form.
			this.screenStack.pop();
			FavoritePlaces favoritePlaces = MapApp.favoritePlaces;
			GeoPoint point;
			try {
				point = new GeoPoint(TextUtils.parseDms(favoritePlaces.longitudeField.getString()), TextUtils.parseDms(favoritePlaces.latitudeField.getString()));
			} catch (NumberFormatException ex) {
				FavoritePlaces.midlet.showError(Localization.getMessage("INV_COORD"));
				this.postAction(1);
				return;
			}
			// Zoom and map type come from the map when it has a position, otherwise from the
			// startup favourite's screen point.
			TileCoord activePosition = FavoritePlaces.midlet.mapCanvas.mapPosition == null ? MapApp.favoritePlaces.favorites[0].screenPoint : FavoritePlaces.midlet.mapCanvas.mapPosition;
			TileCoord newPosition = GeoPoint.pointToTile(point, activePosition.zoom, activePosition.mapType);
			// The form title tells adding from editing; a name already in the list is removed
			// first, so names stay unique.
			boolean isAdd = favoritePlaces.form.getTitle().equals(Localization.getMessage("NEW_FAV"));
			// The edited entry is found by its name when editingName is set, otherwise by
			// editIndex.
			int selected = favoritePlaces.editingName == null ? favoritePlaces.editIndex : favoritePlaces.indexOfName(favoritePlaces.editingName, -1);
			String name = favoritePlaces.nameField.getString().trim();
			int existing;
			if (isAdd) {
				if ((existing = favoritePlaces.indexOfName(name, -1)) >= 0) {
					favoritePlaces.removeFavorite(existing); 
				}
				favoritePlaces.addFavorite(new CoordMapPoint(name, point, 0, 0));
			} else if (selected != 0) {
				favoritePlaces.removeFavorite(selected);
				if ((existing = favoritePlaces.indexOfName(name, -1)) >= 0) {
					favoritePlaces.removeFavorite(existing); 
				}
				favoritePlaces.addFavorite(new CoordMapPoint(name, point, 0, 0));
			} else {
				// Entry 0 is the startup place: it is replaced in place under the fixed startup
				// name and keeps the computed zoom and map type.
				favoritePlaces.favorites[0] = new CoordMapPoint(Localization.getMessage("STARTUP"), point, newPosition.zoom, newPosition.mapType);
			}
			FavoritePlaces.midlet.screenStack.pop();
			// The alert returns to the favourites list only if that list is the one with the
			// favourites title; otherwise the alert replaces the current screen.
			List screen = FavoritePlaces.detailList != null && FavoritePlaces.detailList.getTitle().equals(Localization.getMessage("FAVORITES")) ? FavoritePlaces.detailList : null;
			FavoritePlaces.midlet.showAlertThen(Localization.getMessage("FAV_SAVED"), Localization.formatMessage("FAV_SAVED_SP", new String[] {favoritePlaces.nameField.getString()}), screen);
			this.postAction(1);
		} else if (result == 2) {
			FavoritePlaces favoritePlaces = MapApp.favoritePlaces;
			// The name is read before removal so the alert can still show it.
			String favName = favoritePlaces.favorites[favoritePlaces.editIndex].name;
			favoritePlaces.removeFavorite(favoritePlaces.editIndex);
			FavoritePlaces.midlet.screenStack.pop();
			FavoritePlaces.midlet.showAlertThen(Localization.getMessage("DEL_FAV"), Localization.formatMessage("DELETED_FAV", new String[] {favName}), favoritePlaces.returnScreen);
			this.postAction(1);
		} else if (result == 3) {
			MapApp.resetDefaults(false);
			this.postAction(1);
			MapApp.updateTracking();
			this.mapCanvas.restartDownloads();
			// Tiles are requested only after startup; during startup the canvas requests them
			// itself.
			if (!starting) {
				this.mapCanvas.requestTiles();
			}
			this.popScreen();
		} else if (result == 4) {
			// The saving form is shown first; action 2 then runs later on the display thread.
			this.display.setCurrent(this.savingForm);
			this.postAction(2);
		} else if (result == 5) {
			((FriendListScreen) screens[friendsIndex]).sendRequest();
		} else if (result == 6) {
			MapApp.customKeysActive = false;
			// showMapScreen posts its own action; posted after it, the save is the one that runs.
			this.showMapScreen();
			this.postAction(1);
		}
	}

	/**
	 * Show update failed info
	 */
	protected final void showUpdateError() {
		// Reuses the shared status item that showUpdateStatus also fills.
		this.updateStatusItem.setText(Localization.getMessage("ERR_UPINFO"));
		this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("UPDATE_CHECK"), new Item[] {updateStatusItem}, new Command[] {Commands.backCommand}, this);
		display.setCurrent(this.infoForm);
	}

	/**
	 * Shows the update notice if a newer version is available, otherwise continues starting the application
	 */
	protected final void showUpdateAvailable(String newVersion, String year, String month, String day, String msg, boolean updateRequired) {
		try {
			// Versions are compared as strings with compareTo; only a greater value shows the
			// notice, otherwise startup continues with showMainUi.
			if (newVersion.compareTo(MapApp.appVersion) > 0) {
				StringItem noticeItem = new StringItem("", Localization.getMessage("NEW_VER_AVAIL") + "\nNutimap " + newVersion + ", " + Localization.getMessage("RELEASED_ON") + ' ' + Localization.formatDate(Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(year)) + "\n" + msg);
				this.updateForm.append(noticeItem);
				// Opening the update page uses platformRequest, a MIDP 2 call, so the OK command
				// is only offered there.
				if (MapApp.canMidp2) {
					this.updateForm.addCommand(Commands.okCommand);
				}
				// A required update offers no continue command, leaving only the update page.
				if (!updateRequired) {
					this.updateForm.addCommand(Commands.cancelCommand);
				}
				OkCancelListener listener = new OkCancelListener(this);
				this.updateForm.setCommandListener(listener);
				this.display.setCurrent(this.updateForm);
			} else {
				this.showMainUi();
				return;
			}
		} catch (Exception ex) {
			// Unparseable update data is logged and startup continues as if no update existed.
			Logger.log(ex, false, "Error parsing update info");
			this.showMainUi();
		}
	}
	
	/**
	 * Display results of update status check
	 */
	protected final void showUpdateStatus(String newVersion, String year, String month, String day, String prefix, String suffix) {
		this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("UPDATE_CHECK"), new Item[] {}, new Command[] {Commands.backCommand}, this);
		try {
			// Equal or lower versions report the installed one as latest; the update command is
			// added only for a newer one on MIDP 2.
			if (newVersion.compareTo(MapApp.appVersion) <= 0) {
				this.updateStatusItem.setText(prefix + Localization.getMessage("HAVELATEST"));
			} else {
				this.updateStatusItem.setText(prefix + Localization.getMessage("NEW_VER_AVAIL") + "\nNutimap " + newVersion + ", " + Localization.getMessage("RELEASED_ON") + ' ' + Localization.formatDate(Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(year)) + "\n" + Localization.formatMessage("TO_UPDATE", new Object[] {"http://www.maps-app.example"}) + "\n" + suffix);
				if (MapApp.canMidp2) {
					this.infoForm.addCommand(Commands.okCommand);
				}
			}
		} catch (Exception ex) {
			Logger.log(ex, false, "Error parsing update info");
			this.updateStatusItem.setText(prefix + Localization.getMessage("ERR_UPINFO"));
		}
		// The status item is appended after the form is rebuilt empty, so it appears exactly once.
		this.infoForm.append(this.updateStatusItem);
		this.display.setCurrent(this.infoForm);
	}
	
	/**
	 * Request repaint from map canvas
	 */
	public final void repaintMap() {
		// Suppressed during startup so partially built layers are not drawn.
		if (!starting && mapCanvas != null) {
			mapCanvas.repaint();
		}
	}
	
	/**
	 * Passes the menu bar mode to the map overlay
	 * @param mode - menu bar mode
	 */
	public final void updateMenuWidth(byte mode) {
		this.mapCanvas.overlay.updateMenuWidth(mode);
	}
	
	/**
	 * During startup, or with no canvas, the fixed bound 0 is used; otherwise the current map type
	 * decides.
	 */
	private int minZoom() {
		if (mapCanvas == null || starting) {
			return 0;
		} else {
			return MapCanvas.minZoom(mapCanvas.mapPosition.mapType);
		}
	}

	/**
	 * During startup, or with no canvas, the fixed bound 16 is used; otherwise the current map
	 * type decides.
	 */
	private int maxZoom() {
		if (mapCanvas == null || starting) {
			return 16;
		} else {
			return MapCanvas.maxZoom(mapCanvas.mapPosition.mapType);
		}
	}

	/**
	 * Requests the latitude and longitude data from the current location source
	 * @return current location, <code>null</code> if the location is unavailable
	 */
	public final GeoPoint getCurrentLocation() {
		if (this.locationSource != null) {
			// A negative index means no active source, and an empty source slot also yields null.
			int index = this.locationSource.getIndex();
			if (index < 0) {
				return null;
			}
			WorkerThread2 source = this.locationSource.sources[index];
			if (source != null) {
				return source.getPosition();
			}
		}
		return null;
	}

	/**
	 * Handles the GPS device group only while formMode is 6, plus the language group; other item
	 * changes are ignored.
	 */
	public final void itemStateChanged(Item source) {
		if (source == settingsGroup && formMode == 6) {
			switch (settingsGroup.getSelectedIndex()) {
				case 0:
					this.serialUrl = ""; // Disable
					break;
				case 1:
					// Each device row checks its capability first; when it is missing the group is
					// moved back to row 0 and an alert explains why.
					if (!MapApp.canBluetooth) {
						settingsGroup.setSelectedIndex(0, true);
						this.showAlert(Localization.getMessage("BT_NA"), Localization.getMessage("BT_NOT_AVAIL"), false);
					} else {
						// Bluetooth discovery runs on its own screen, which finishes through
						// completeCommand or cancelActionCommand in commandAction.
						serialState = 0;
						this.bluetoothScreen.refresh();
					}
					break;
				case 2:
					if (!MapApp.canCommPort) {
						settingsGroup.setSelectedIndex(0, true);
						this.showAlert(Localization.getMessage("SERIAL_NA"), Localization.getMessage("SERIAL_NOT_AVAIL"), false);
					} else {
						serialState = 0;
						int selected = 0;
						// Preselects the port matching the current device, searching from row 1;
						// with no match, row 0 (manual entry) is selected.
						for (int i = 1; i < MapApp.commPorts.length; i++) {
							if (MapApp.locationMode.equals("comm:" + MapApp.commPorts[i])) {
								selected = i;
								break;
							}
						}
						this.serialList.setSelectedIndex(selected, true);
						this.showScreen(this.serialList);
					}
					break;
				case 3:
					if (!MapApp.canLocationApi) {
						settingsGroup.setSelectedIndex(0, true);
						this.showAlert(Localization.getMessage("INT_GPS_NA"), Localization.getMessage("INT_GPS_NOT_AVAIL"), false);
					} else {
						this.serialUrl = "Internal";
					}
					break;
				case 4:
					if (!MapApp.isWindowsMobile) {
						settingsGroup.setSelectedIndex(0, true);
						this.showAlert(Localization.getMessage("NAVI_NOAVAIL"), Localization.getMessage("NAVI_ONLYWIN"), false);
					} else {
						this.serialUrl = "TCP";
					}
					break;						
			}
		} else if (source == languageGroup) {
			int index = languageGroup.getSelectedIndex();
			// Row 0 saves at once, which re-downloads the active language.
			if (index == 0) {
				this.saveCurrentForm();
			}
		}
	}

	/**
	 * Missing attributes give the default; present values are trimmed of surrounding whitespace.
	 */
	private String getAppProperty(String key, String def) {
		String value = this.midlet.getAppProperty(key);
		return value == null ? def : value.trim();
	}

	/**
	 * True when the route or the KML store holds at least two points.
	 */
	protected static boolean hasNavigablePoints() {
		if (MapApp.routeStore != null && MapApp.routeStore.getPoints().length > 1) {
				return true;
		}
		if (MapApp.poiStore != null && MapApp.poiStore.getPlaces().length > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless messaging is available and reception is wanted while running or while
	 * closed; the receiver is created once and reused.
	 */
	protected final void updateSmsReceiver() {
		if (MapApp.canAccessWireless && (MapApp.smsWhileRunning || MapApp.smsWhileClosed)) {
			if (this.smsReceiver == null) {
				try {
					this.smsReceiver = (SmsLocationListener) Class.forName("unnamed.SmsLocationListener").newInstance();
				} catch (Exception ex) {
						this.smsReceiver = null;
						Logger.log(ex, false, "Error instantiating SMSReceiver");
						return;
				}
			}
			// When reception while closed is turned off, an existing push registration is removed
			// and the flag cleared whether or not removal succeeded.
			if (!MapApp.smsWhileClosed && this.smsReceiver.autoStart) {
				try {
					if (PushRegistry.unregisterConnection("sms://:4628")) {
						Logger.log("Unregistered auto-start on SMS");
					} else {
						Logger.log("Could not unregister auto-start on SMS");
					}
				} catch (Exception ex) {
					Logger.log(ex, false, "Error unregistering SMS auto-start");
				}
				this.smsReceiver.autoStart = false;
			}
			// Listening follows the while-running option; submitting the receiver applies the
			// change on the tile loader thread.
			this.smsReceiver.listening = MapApp.smsWhileRunning;
			MapApp.tileLoader.submit(this.smsReceiver);
			String recName;
			if (MapApp.smsWhileClosed && !this.smsReceiver.autoStart) {
				try {
					// Lists every push connection registered for this suite; if the SMS one is
					// already there it is only marked and the method returns.
					String[] regs = PushRegistry.listConnections(false); 
					if (regs != null) {
						for (int i = 0; i < regs.length; i++) {
							if (regs[i] != null && regs[i].equals((recName = "sms://:4628"))) {
								this.smsReceiver.autoStart = true;
								return;
							}
						}						
					}
					if (!this.smsReceiver.autoStart) {
						recName = "sms://:4628";
						// Registers the push connection for this MIDlet's class, with the number
						// filter as the allowed sender filter.
						PushRegistry.registerConnection(recName, BaseScreen.midlet.midlet.getClass().getName(), MapApp.smsNumberFilter);
						Logger.log("Registered auto-start on SMS");
					}
				} catch (Exception ex) {
					Logger.log(ex, false, "Error registering SMS auto-start");
				}			
				this.smsReceiver.autoStart = true;
			}			
		}
	}

	/**
	 * files holds the downloaded test files by slot; a null array means no connection, and a null
	 * slot ends the check at the file before it.
	 */
	protected final void showTransferResult(byte[][] files) {
		String resultMsg;
		if (files == null) {
			resultMsg = Localization.getMessage("T_NOCON");
		} else if (files[1] == null) {
			// Each present file's byte length is compared with a fixed expected size to choose
			// between the intact and corrupted messages.
			if (files[0].length == 20) {
				resultMsg = Localization.getMessage("T_FILE");
				resultMsg = resultMsg + ' ' + Localization.getMessage("T_IMAGE_F");
			} else {
				resultMsg = "Internet connection established but the file transferred is corrupted.";
			}
		} else if (files[2] == null) {
			resultMsg = Localization.getMessage("T_FILE");
			if (files[1].length == 4114) {
				resultMsg = resultMsg + ' ' + Localization.getMessage("T_PNG");
				resultMsg = resultMsg + ' ' + Localization.getMessage("T_JPG_F");
			} else {
				resultMsg = resultMsg + ' ' + Localization.getMessage("T_IMAGE_COR");
			}
		} else {
			resultMsg = Localization.getMessage("T_FILE");
			resultMsg = resultMsg + ' ' + Localization.getMessage("T_PNG");
			if (files[2].length == 9458) {
				resultMsg = resultMsg + ' ' + Localization.getMessage("T_JPG");
				resultMsg = resultMsg + ' ' + Localization.getMessage("T_OK");
			} else {
				resultMsg = resultMsg + ' ' + Localization.getMessage("T_JPG_COR");
			}
		}
		// Every result ends by pointing to the log, then shows on a fresh info form with a back
		// command.
		resultMsg = resultMsg + ' ' + Localization.getMessage("T_SEELOG"); 		
		this.resultItem.setText(resultMsg);
		this.infoForm = TextUtils.createForm(this.infoForm, Localization.getMessage("ABOUT"), new Item[] {this.resultItem}, new Command[] {Commands.backCommand}, this);
		this.display.setCurrent(this.infoForm);
	}
	
	/**
	 * Item specific events
	 */
	public final void commandAction(Command command, Item item) {
		// Browse from the stored maps button opens the folder browser, like the form command does.
		if (command == Commands.browseCommand) {
			this.browseCacheFolder();
		} else if (item == this.webLoginItem && command == Commands.changeWebTrackUrlCommand) {
			// The web login form is built once and reused; its field is filled from webTrackUrl
			// only on creation, so later openings show the last text typed.
			if (this.webLoginForm == null) {
				this.webLoginForm = new Form(Localization.getMessage("WEB_LOGINSET"));
				this.webLoginForm.addCommand(Commands.dismissCommand);
				this.webLoginForm.setCommandListener(this);
				if (this.webUrlField == null) {
					this.webUrlField = new TextField(Localization.getMessage("WEB_ENTERURL"), MapApp.webTrackUrl, 100, TextField.URL);
				}
				this.webLoginForm.addCommand(Commands.confirmCommand);
				this.webLoginForm.append(this.webUrlField);
			}
			this.showScreen(this.webLoginForm);
		}
	}
	
	/**
	 * Built lazily and released again by the back command; the row order here is the case order of
	 * showHelpItem.
	 */
	protected final void showHelpList() {
		if (helpList == null) {
			String[] labels = new String[] {Localization.getMessage("ABOUT"), Localization.getMessage("UPDATE_CHECK"), Localization.getMessage("KEY_SHORTCUTS"), Localization.getMessage("TEST_NET"), Localization.getMessage("DOWNLOADMETER"), Localization.getMessage("REPORT_PROB"), Localization.getMessage("COPYRIGHT"), Localization.getMessage("INVITE"), Localization.getMessage("DEBUGLOG")};
			helpList = new List(Localization.getMessage("HELP"), Choice.IMPLICIT, labels, null);
			if (MapApp.canMidp2) {
				helpList.setSelectCommand(Commands.selectCommand);
			} else {
				helpList.addCommand(Commands.selectCommand);
			}
			helpList.addCommand(Commands.backCommand);
			helpList.setCommandListener(this);
		}
		this.showScreen(helpList);
	}

	/**
	 * Opens the update page and exits; used by the update notice listener
	 */
	static void openUpdatePage(MapController controller, boolean ignored) {
		// Always takes the exit path, stopping threads and ending the MIDlet after the page
		// request.
		controller.openBrowserOrExit(true);
	}
	
}
