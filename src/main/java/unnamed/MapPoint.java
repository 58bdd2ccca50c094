package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
* Class for keeping track of and displaying information to the user about a location
* on the map.  A MapPoint contains a label and type indicator that can be used to associate
* points of interest with a marker on the map and provide UI-based information about the point.
* That information includes name, latitude, longitude.
*/
public class MapPoint extends Commands implements ResponseHandler, CommandListener
{
	//labels
	public static Form infoForm;
	public static Form callForm;
	private static Form smsForm;
	public static StringItem latitudeItem; //item to render latitude value
	public static StringItem longitudeItem; //item to render longitude value
	public static StringItem locNameItem;
	public static StringItem distanceItem;
	public static StringItem directionItem;
	public static StringItem addressItem;
	public static StringItem phoneItem;
	public static StringItem descItem;
	public static StringItem lengthItem;
	public static StringItem durationItem;
	public static StringItem timeItem;
	public static StringItem boundsItem;
	public static StringItem routePassedItem;
	public static StringItem usernameItem;
	public static StringItem speedItem;
	public static StringItem headingItem;
	public static StringItem altitudeItem;
	public static StringItem lastSeenItem;
	public static StringItem nacItem;
	/**
	* An empty StringItem.
	*/
	public static StringItem blankItem;
	//call form items
	private static TextField numberField;
	//sms form items
	private static TextField toNumberField;
	private static TextField smsTextField;
	private static ChoiceGroup sendModeGroup;
	private static boolean itemsInitialized = false;

	private static Image[] markerImages;
	private static Image[][] markerImageGrid;
	//how many markers each image contains
	private static final int[] markerSizes = new int[] {7, 6, 8};
	public static MapPoint focusedPoint; //the MapPoint that was last selected
	public static MapPoint selectedPoint; //the MapPoint that was last "highlighted"
	public static MapPoint hoveredPoint; //the MapPoint that the reticle is close to
	/**
	 * Marks a divider row in a place list; compared by identity only. No name and no icon, so it
	 * needs neither a font nor the marker images.
	 */
	public static final MapPoint SEPARATOR = new MapPoint(0, null, -1);
	public int type;
	public String name;
	private String label;
	/*store each line so that we don't have to compute wrapping during each
	* paint */
	private String[] labelLines;
	private int wrapWidth;
	public GeoPoint location;
	public TileCoord screenPoint;
	protected Item[] infoItems;
	protected Command[] commands;
	public boolean selectable;
	public int markerIndex;
	public Image icon;
	private int iconWidth;
	protected int iconHeight;
	protected int iconCenterX;
	protected int iconCenterY;
	private int labelWidth;
	private int labelHeight;

	/**
	 * Runs once; later calls return at once. It must run before any MapPoint is built, because
	 * constructors copy the static items into infoItems and would otherwise hold nulls.
	 */
	public static final void initItems()
	{
		if(itemsInitialized)
		{
			return;
		}

		latitudeItem = new StringItem(Localization.getMessage("LATITUDE"), "");
		longitudeItem = new StringItem(Localization.getMessage("LONGITUDE"), "");
		locNameItem = new StringItem(Localization.getMessage("LOC_NAME"), "");
		distanceItem = new StringItem(Localization.getMessage("DIST_FROM"), "");
		directionItem = new StringItem(Localization.getMessage("DIR_FROM"), "");
		addressItem = new StringItem(Localization.getMessage("ADDRESS"), "");
		phoneItem = new StringItem(Localization.getMessage("PHONE"), "");
		descItem = new StringItem(Localization.getMessage("DESC"), "");
		lengthItem = new StringItem(Localization.getMessage("LENGTH"), "");
		durationItem = new StringItem(Localization.getMessage("DURATION"), "");
		timeItem = new StringItem(Localization.getMessage("TIME"), "");
		boundsItem = new StringItem(Localization.getMessage("BOUNDS"), "");
		routePassedItem = new StringItem(Localization.getMessage("ROUTE_PASSED") + ": ", "");
		usernameItem = new StringItem(Localization.getMessage("USERNAME"), "");
		speedItem = new StringItem(Localization.getMessage("SPEED")+":", "");
		headingItem = new StringItem(Localization.getMessage("HEADING"), "");
		altitudeItem = new StringItem(Localization.getMessage("ALTITUDE") + ":", "");
		lastSeenItem = new StringItem(Localization.getMessage("LAST_SEEN"), "");
		nacItem = new StringItem(Localization.getMessage("NAC") + ':', "");
		blankItem = new StringItem("", "");
		StringItem infoItem = new StringItem(Localization.getMessage("C2C_INFO"), "");
		//---create the call form
		callForm = new Form(Localization.getMessage("CALLNR"));
		numberField = new TextField(Localization.getMessage("NR_TO_CALL"), "",
																30, TextField.PHONENUMBER);
		callForm.append(numberField);
		callForm.addCommand(callCommand);
		callForm.addCommand(dismissCommand);
		//---create the sms form
		smsForm = new Form(Localization.getMessage("SEND_AS_SMS"));
		String[] sendModeOptions = new String[2];
		sendModeOptions[0] = Localization.getMessage("TO_APP");
		sendModeOptions[1] = Localization.getMessage("TO_INBOX");
		sendModeGroup = new ChoiceGroup(Localization.getMessage("SEND_SMS") + ':',
										MapApp.canMidp2 ? Choice.POPUP : Choice.EXCLUSIVE, sendModeOptions, null);
		// MapApp.smsSendMode holds the send mode picked last time (stored when an SMS is sent), so
		// it must be 0 or 1 here.
		sendModeGroup.setSelectedIndex(MapApp.smsSendMode, true);
		toNumberField = new TextField(Localization.getMessage("TO_NR"), "", 30,
												  TextField.PHONENUMBER);
		smsTextField = new TextField(Localization.getMessage("LOC_NAME"), "", 100,
									 TextField.ANY);
		smsForm.append(sendModeGroup);
		smsForm.append(toNumberField);
		smsForm.append(smsTextField);
		smsForm.addCommand(sendCommand);

		if(MapApp.canPim)
		{
			smsForm.addCommand(contactsCommand);
		}

		smsForm.addCommand(dismissCommand);
		itemsInitialized = true;
	}

	/**
	 * Each markersN.png sheet is split into markerSizes[N-1] equal columns. This must run before
	 * any constructor that takes a markerIndex other than -1.
	 */
	public static final void loadMarkerImages() throws IOException
	{
		markerImages = new Image[markerSizes.length];
		markerImageGrid = new Image[markerSizes.length][];
		Image image;

		for(int typeIndex = 0; typeIndex < markerSizes.length; ++typeIndex)
		{
			markerImages[typeIndex] = Image.createImage("/res/images/markers" +
										  (typeIndex + 1) + ".png");
			image = markerImages[typeIndex];
			markerImageGrid[typeIndex] = new Image[markerSizes[typeIndex]];

			for(int col = 0; col < markerSizes[typeIndex]; ++col)
			{
				markerImageGrid[typeIndex][col] = TextUtils.extractColumn(image,
												  markerSizes[typeIndex], col);
			}
		}
	}

	public MapPoint(int type, String name, int markerIndex)
	{
		this(type, name, markerIndex, false);
	}

	/**
	 * markerIndex is left at 0 here, so computeIconMetrics anchors the icon at its bottom row.
	 */
	public MapPoint(int type, String name, Image icon, boolean selectable)
	{
		this.type = type;
		this.icon = icon;

		//no width/height if there is no icon
		if(icon != null)
		{
			computeIconMetrics();
		}

		this.selectable = selectable;
		this.infoItems = new Item[] {locNameItem, latitudeItem,
											  longitudeItem
											 };

		if(selectable)
		{
			this.commands = new Command[] {backCommand, highlightCommand,
												   selectCommand, this.fromCommand,
																   this.toCommand
												  };
		}
		else
		{
			this.commands = new Command[] {backCommand, selectCommand,
												   this.fromCommand, this.toCommand
												  };
		}

		this.setLabel(name);
	}

	//set a few constants for this mappoint
	private void computeIconMetrics()
	{
		this.iconWidth = this.icon.getWidth();
		this.iconHeight = this.icon.getHeight();
		this.iconCenterX = this.iconWidth >> 1;
		// Sheet 0 markers are anchored at their bottom pixel row, as pins are. Other sheets are
		// anchored at their vertical middle. With height 16 this gives 15 or 8.
		this.iconCenterY = this.markerIndex >> 4 == 0 ?
						   this.iconHeight - 1 : this.iconHeight >> 1;
	}

	/**
	 * Construct a basic mappoint
	 *
	 * @param type The type of mappoint
	 * @param name The name to attach to this location
	 * @param markerIndex Index into marker images list
	 * @param selectable Set to true if the point can become the focused point
	 */
	public MapPoint(int type, String name, int markerIndex, boolean selectable)
	{
		this.type = type;
		// Must be set before computeIconMetrics, which reads it to choose the anchor.
		this.markerIndex = markerIndex;
		this.selectable = selectable;
		//the information needed to provide possible actions/information
		this.infoItems = new Item[] {locNameItem, latitudeItem, longitudeItem};

		if(selectable)
		{
			this.commands = new Command[] {backCommand, highlightCommand,
										   selectCommand,
										   this.fromCommand, this.toCommand, this.sendSmsCommand
										  };
		}
		else
		{
			this.commands = new Command[] {backCommand, selectCommand, this.fromCommand,
													 this.toCommand, this.sendSmsCommand
												  };
		}

		// -1 means no icon; iconWidth and iconHeight stay 0. Otherwise the high bits pick the
		// sheet and the low 4 bits pick the column. For example 0x12 is sheet 1, column 2. The
		// column must be below that sheet's markerSizes entry.
		if(markerIndex != -1)
		{
			this.icon = markerImageGrid[markerIndex >> 4][markerIndex & 0x0F];
			this.computeIconMetrics();
		}

		this.setLabel(name);
	}

	/**
	 * A null name leaves the earlier labelLines and labelWidth in place. An empty wrap result does
	 * the same.
	 */
	public final void setLabel(String name)
	{
		this.name = name;
		this.label = name;

		if(name == null)
		{
			return;
		}

		// Recording the width wrapped for lets drawLabel re-wrap only when the screen width
		// changes.
		this.wrapWidth = MapApp.screenWidth;
		// Three quarters of the screen. For example 240 gives 180, and the fallback width below is
		// 236.
		int maxWidth = (this.wrapWidth >> 2) * 3;
		String[] lines = TextUtils.wrapText(name,
											MapApp.font, maxWidth, 0);

		if(lines.length == 0)
		{
			return;
		}
		//only wrap up to two lines, but we might have to widen the maximum
		//width so that we don't have to cut off the label
		else if(lines.length <= 2)
		{
			this.labelLines = lines;
		}
		else
		{
			//reformat the label to ensure we use two lines
			maxWidth = this.wrapWidth - 4;
			lines = TextUtils.wrapText(name, MapApp.font, maxWidth, 0);

			if(lines.length <= 2)
			{
				this.labelLines = lines;
			}
			else
			{
				this.labelLines = new String[2];
				this.labelLines[0] = lines[0];
				this.labelLines[1] = lines[1];
			}
		}

		this.labelWidth = 0;
		int lineLength;

		//figure out the dimensions for the given label
		for(int i = 0; i < this.labelLines.length; ++i)
		{
			// Half the line width plus 2, because the box is drawn centred on the point and spans
			// twice this value.
			lineLength = (MapApp.font.stringWidth(this.labelLines[i]) >> 1) + 2;

			if(this.labelWidth < lineLength)
			{
				this.labelWidth = lineLength;
			}
		}

			// Icon height plus 6 pixels of padding plus one font height per line. drawLabel
			// subtracts the icon part back out to size the box.
			this.labelHeight = this.iconHeight + 6 +
							   MapApp.fontHeight * this.labelLines.length;
	}

	/**
	* call before trying to paint this point, as it might have been scaled since the last
	* mappoint or it might be a new point to render
	*/
	public void updateScreenPoint(int zoom, int mapType)
	{

		// The tile point is cached and recomputed only when zoom or mapType changes. location
		// must be set before this is called.
		if(this.screenPoint == null || this.screenPoint.zoom != zoom ||
		   this.screenPoint.mapType != mapType)
		{
			this.screenPoint = GeoPoint.pointToTile(this.location, zoom,
													mapType);
		}
	}

	/**
	 * The info items are shared static fields, so they are refilled for this point before the form
	 * is built. Items left empty are dropped from the form.
	 */
	public void refreshInfo()
	{
		MapPoint.locNameItem.setText(this.name);
		MapPoint.latitudeItem.setText(this.location == null ? '(' +
									  Localization.getMessage("UNKNOWN") + ')' : TextUtils.formatLatLon(this.location.lat,
										  true, true));
		MapPoint.longitudeItem.setText(this.location == null ? '(' +
									   Localization.getMessage("UNKNOWN") + ')' : TextUtils.formatLatLon(this.location.lon,
										   false, true));
		MapPoint.nacItem.setText(this.location == null ? '(' +
								 Localization.getMessage("UNKNOWN") + ')' : NacCodec.formatPoint(this.location,
										 MapApp.nacLevel));
		MapPoint.infoForm = TextUtils.createForm(MapPoint.infoForm, this.name,
							MapPoint.filterItems(this.infoItems),
							MapPoint.filterCommands(this.commands),
							this);
	}

	private static Command[] filterCommands(final Command[] commands)
	{

		// The call command is offered only while phoneItem has text.
		if(!"".equals(MapPoint.phoneItem.getText()))
		{
			return commands;
		}

		Vector retCommands = new Vector();

		//If the call button was present, remove it
		for(int i = 0; i < commands.length; ++i)
		{
			if(commands[i] != callCommand)
			{
				retCommands.addElement(commands[i]);
			}
		}

		final Command[] retItems = new Command[retCommands.size()];

		retCommands.copyInto(retItems);
		return retItems;
	}

	/**
	 * Keeps non-StringItems and any StringItem whose text is not "". Order is preserved.
	 */
	private static Item[] filterItems(final Item[] items)
	{
		//build a list of items to keep
		final Vector retItems = new Vector();

		for(int i = 0; i < items.length; ++i)
		{

			if(items[i] instanceof StringItem)
			{
				if(!"".equals(((StringItem)items[i]).getText()))
				{
					retItems.addElement(items[i]);
				}
			}
			else
			{
				retItems.addElement(items[i]);
			}
		}

		return TextUtils.toItemArray(retItems);
	}

	/**
	* Mark this MapPoint as the currently focused MapPoint if it is selectable,
	* centre the map on its location and show the map
	*/
	public void select()
	{

		if(this.selectable)
		{
			MapPoint.focusedPoint = this;
		}

		BaseScreen.midlet.mapCanvas.setMap(this.location, true, true);
		BaseScreen.midlet.showMapScreen();
	}

	/**
	* recompute the distance field for mappoint, can be called after the current location has changed
	*/
	protected final void updateDistance()
	{
		// directionItem always shows the unknown text. distanceItem keeps the unknown text when
		// there is no current position.
		String distStr = '(' + Localization.getMessage("UNKNOWN") + ')';
		MapPoint.directionItem.setText(distStr);

		if(BaseScreen.midlet.locationSource != null)
		{
			final GeoPoint currLocation =
							BaseScreen.midlet.locationSource.getPosition();

			if(currLocation != null)
			{
				final long distance = GeoPoint.distanceMeters(this.location, currLocation);

				// The metric branch divides by 100 for "m" and 100000 for "km". For example 250000
				// passes 2500 to formatDecimal with the "m" suffix.
				if(MapApp.metricUnits)
				{
					if(distance < 1000L)
					{
						distStr = TextUtils.formatDecimal(distance, 1) + " cm";
					}
					else if(distance < 1000000L)
					{
						distStr = TextUtils.formatDecimal(distance / 100L, 1) +
								  " m";
					}
					else
					{
						distStr = TextUtils.formatDecimal(distance / 100000L,
														  1) + " km";
					}
				}
				else
				{
					if(distance < 1000L)
					{
						distStr = TextUtils.formatDecimal(12 * distance / 100L,
														  1) + " in";
					}
					else if(distance < 5280000L)
					{
						distStr = TextUtils.formatDecimal(distance / 100L, 1) +
								  " ft";
					}
					else
					{
						distStr = TextUtils.formatDecimal(distance / 528000L,
														  1) + " mi";
					}
				}
			}
		}

		MapPoint.distanceItem.setText(distStr);
	}

	//show the call form for the given phone number
	protected final void showCallForm(final String phoneNumber)
	{

		// A blank number or the literal text "null" shows nothing.
		if(phoneNumber == null || phoneNumber.trim().length() == 0 ||
		   phoneNumber.equals("null"))
		{
			return;
		}

		MapPoint.numberField.setString(TextUtils.filterPhoneChars(phoneNumber.trim()));
		MapPoint.callForm.setCommandListener(this);
		BaseScreen.midlet.showScreen(MapPoint.callForm);
	}

	protected static void dialPhone()
	{
		final String url = "tel:" + TextUtils.filterPhoneChars(MapPoint.numberField.getString());
		boolean success = false;

		try
		{
			// A true result means the platform requires the MIDlet to exit before it can handle
			// the request.
			success = BaseScreen.midlet.midlet.platformRequest(url);
		}
		catch(final Exception e)
		{
			Logger.log(e, false, "Platform request exception");
		}

		//call was a success
		if(success)
		{
			/*
			* we are going to call at this point, all bets off
			* (no more back from phone to midlet)
			*/
			BaseScreen.midlet.confirmExit(true);
		}
		else //the user canceled, or we got exception
		{
			//just get rid of our resources
			BaseScreen.midlet.popScreen();
		}
	}

	public final void showInfo()
	{
		this.refreshInfo();
		BaseScreen.midlet.showScreen(MapPoint.infoForm);
	}

	public void setAsRouteStart()
	{
		MapApp.routeStore.setStart(this.name,
							  GeoPoint.toCoordString(this.location));
	}

	public void setAsRouteDestination()
	{
		MapApp.routeStore.setDestination(this.name,
								 GeoPoint.toCoordString(this.location));
	}

	public final void showSmsForm()
	{
		//pre-fill the name
		smsTextField.setString(this.name);
		MapPoint.smsForm.setCommandListener(this);
		BaseScreen.midlet.showScreen(MapPoint.smsForm);
	}

	public void commandAction(final Command cmd, final Displayable disp)
	{

		if(cmd == selectCommand)
		{
			this.select();
		}
		else if(cmd == highlightCommand)
		{
			MapPoint.focusedPoint = this;
			BaseScreen.midlet.showMapScreen();
		}
		else if(cmd == MapPoint.fromCommand)
		{
			this.setAsRouteStart();
		}
		else if(cmd == MapPoint.toCommand)
		{
			this.setAsRouteDestination();
		}
		else if(cmd == MapPoint.sendSmsCommand)
		{
			this.showSmsForm();
		}
		else if(cmd == MapPoint.sendCommand)
		{
			BaseScreen.showInfo(this, Localization.getMessage("SMS"),
								Localization.getMessage("SMS_SENDING"));
			// Stored so the next SMS form starts on the same send mode.
			MapApp.smsSendMode = MapPoint.sendModeGroup.getSelectedIndex();
			final String name = smsTextField.getString();
			// Latitude and longitude are always sent, each with 6 decimals. The name is added as a
			// third entry only when non-empty.
			final String[] locTable = new String[name.length() > 0 ? 3 : 2];

			locTable[0] = TextUtils.formatDecimal(this.location.lat, 6);
			locTable[1] = TextUtils.formatDecimal(this.location.lon, 6);

			if(locTable.length > 2)
			{
				locTable[2] = name;
			}

			try
			{
				//the loader thread does the actual sending
				final SmsSender sender = (SmsSender)
											  Class.forName("unnamed.SmsSender").newInstance();
				sender.send(BaseScreen.midlet,
							MapApp.smsSendMode, toNumberField.getString(),
							locTable, toNumberField, MapPoint.smsForm);
				MapApp.tileLoader.submit(sender);
			}
			catch(Exception e)
			{
				Logger.log(e, false, "Error sending SMS.");
			}
		}
		else if(cmd == MapPoint.contactsCommand)
		{
			BaseScreen.midlet.listPicker.open(disp, toNumberField,
												 Localization.getMessage("SEL_CON"));
		}
		else if(cmd == backCommand || cmd == dismissCommand)
		{
			BaseScreen.midlet.popScreen();
		}
	}

	//draw a little icon ("marker") at the specified tile point
	public void drawMarker(final Graphics g, final TileCoord mapTile)
	{
		this.updateScreenPoint(mapTile.zoom, mapTile.mapType);

		final GeoPoint offset = mapTile.offsetTo(this.screenPoint);

		if(this.markerIndex >= 0)
		{
			g.drawImage(markerImageGrid[this.markerIndex >> 4][this.markerIndex & 0x0F],
						offset.lon - this.iconCenterX,
						offset.lat - this.iconCenterY,
						Graphics.LEFT | Graphics.TOP);
		}

		//true if this point lies within the threshold distance of the map tile
		final boolean hovered = GeoPoint.tileDistance(mapTile, this.screenPoint,
							   this.iconCenterY - (this.iconHeight >> 1)) < 10;

		if(hovered)
		{
			MapPoint.hoveredPoint = this;
		}
	}

	public static Image getMarkerImage(int index)
	{
		return markerImageGrid[index >> 4][index & 0x0F];
	}

	public boolean isInRange(TileCoord mapTile)
	{
		this.updateScreenPoint(mapTile.zoom, mapTile.mapType);
		// A half-open window of 2*centerX by 2*centerY tiles around mapTile.
		return this.screenPoint.tileX >= mapTile.tileX - MapApp.halfWidth &&
			   this.screenPoint.tileX < mapTile.tileX + MapApp.halfWidth &&
			   this.screenPoint.tileY >= mapTile.tileY - MapApp.halfHeight &&
			   this.screenPoint.tileY < mapTile.tileY + MapApp.halfHeight;
	}

	public final boolean drawLabel(final Graphics g, final TileCoord mapTile)
	{

		//no label
		if(this.type == 2)
			{
				return false;
			}

		/*mode 5 always paints the label at the point; modes 3 and 1 only do so
		* for the focused or selected point
		*/
		if(MapApp.nameDisplayMode == 5 ||
		   ((MapApp.nameDisplayMode == 3 || MapApp.nameDisplayMode == 1) &&
			(this == MapPoint.focusedPoint || this == MapPoint.selectedPoint)))
		{
			final GeoPoint offset = mapTile.offsetTo(this.screenPoint);

			//we cache label sizes so if the screen width changed we need to do it again
			if(this.wrapWidth != MapApp.screenWidth)
			{
				this.setLabel(this.name);
			}

			//do we have anything to draw?
			if(this.labelWidth == 0)
			{
				return false;
			}

			final int drawX = offset.lon - this.labelWidth;
			final int drawY = offset.lat - this.labelHeight;
			final int drawWidth = this.labelWidth << 1;
			// The box has room for the text lines plus 4 pixels. Its bottom edge ends 2 pixels
			// above the icon's height above the point.
			final int drawHeight = this.labelHeight - this.iconHeight - 2;

			g.setColor(0x00FFFFFF);
			g.fillRect(drawX, drawY, drawWidth + 2, drawHeight);
			g.setColor(0x00000000);
			g.drawRect(drawX, drawY, drawWidth + 1, drawHeight - 1);
			g.setFont(MapApp.font);

			if(this.labelLines.length == 1)
			{
				g.drawString(this.label, drawX + 2, drawY + 2,
							 Graphics.LEFT | Graphics.TOP);
			}
			//draw the 2 lines of text centered
			else
			{
				for(int i = 0; i < this.labelLines.length; ++i)
				{
					int xOffset = MapApp.font.stringWidth(this.labelLines[i]) >> 1;
					g.drawString(this.labelLines[i],
								 offset.lon - xOffset,
								 drawY + 2 + i * MapApp.fontHeight,
								 Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		//mode 2 paints the label in a strip at the bottom of the screen
		else if(MapApp.nameDisplayMode == 2 &&
				(this == MapPoint.focusedPoint ||
				 this == MapPoint.selectedPoint))
		{

			//we cache label sizes so if the screen width changed we need to do it again
			if(this.wrapWidth != MapApp.screenWidth)
			{
				this.setLabel(this.name);
			}

			//do we have anything to draw?
			if(this.labelWidth == 0)
			{
				return false;
			}

			// Exactly one font height per line, so the strip has no padding.
			final int drawHeight = this.labelHeight - this.iconHeight - 6;

			g.setColor(0x00FFFECC);
			g.fillRect(0, MapApp.screenHeight - drawHeight,
					   MapApp.screenWidth, drawHeight);
			g.setFont(MapApp.font);
			g.setColor(0x00000000);


			for(int i = 0; i < this.labelLines.length; ++i)
			{
				int xOffset = MapApp.font.stringWidth(this.labelLines[i]) >> 1;
				g.drawString(this.labelLines[i],
							 MapApp.halfWidth - xOffset,
							 MapApp.screenHeight - drawHeight + i *
							 MapApp.fontHeight,
							 Graphics.LEFT | Graphics.TOP);
			}
		}
		//mode 4 paints the label at the refreshers' current point
		else if(MapApp.nameDisplayMode == 4 &&
				(this == MapPoint.focusedPoint || this == MapPoint.selectedPoint))
		{
			//we cache label sizes so if the screen width changed we need to do it again
			if(this.wrapWidth != MapApp.screenWidth)
			{
				this.setLabel(this.name);
			}

			//do we have anything to draw?
			if(this.labelWidth == 0)
			{
				return false;
			}

			// Only the anchor differs from mode 5: the box sits over the refreshers' current point
			// instead of this point.
			final GeoPoint offset = mapTile.offsetTo(BaseScreen.midlet.mapCanvas.mapPosition);
			final int drawX = offset.lon - this.labelWidth;
			final int drawY = offset.lat - this.labelHeight;
			final int drawWidth = this.labelWidth << 1;
			final int drawHeight = this.labelHeight - this.iconHeight - 2;

			g.setColor(0x00FFFFFF);
			g.fillRect(drawX, drawY, drawWidth + 2, drawHeight);
			g.setColor(0x00000000);
			g.drawRect(drawX, drawY, drawWidth + 1, drawHeight - 1);
			g.setFont(MapApp.font);

			if(this.labelLines.length == 1)
			{
				g.drawString(this.label, drawX + 2, drawY + 2,
							 Graphics.LEFT | Graphics.TOP);
			}
			//draw the 2 lines of text centered
			else
			{
				for(int i = 0; i < this.labelLines.length; ++i)
				{
					int xOffset = MapApp.font.stringWidth(this.labelLines[i]) >> 1;
					g.drawString(this.labelLines[i],
								 offset.lon - xOffset,
								 drawY + 2 + i * MapApp.fontHeight,
								 Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		else
		{
			return false;
		}

		return true;
	}
}
