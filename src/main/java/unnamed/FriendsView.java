/*
 * Drives the friends-tracking screens (main menu, friend list, search form, settings form and
 * history animation form) and routes every command through commandAction. Settings persist in a
 * versioned record: the constructor reads it and saveSettings writes it. buildUrls derives the
 * shared static request URLs from webTrackUrl. Work is queued on MapApp.netThread: getName builds
 * the location request with the current view's bounding box, handleResponse turns returned points
 * into places, and handleFriendsResponse fills the friend list. requestHistory, process and
 * onParsed fetch and parse a track for a Slideshow. searchName carries a pending lookup from a
 * menu action to handleResponse, which clears it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.kxml2.io.KXmlParser;

public final class FriendsView extends BaseScreen implements ByteSink, ScaleDistances, KmlCallback
{
	/**
	 * Shared by all instances and null until buildUrls runs, which the constructor does after
	 * settings are loaded.
	 */
	private static String fpUrl=null, friendsUrl=null, friendListUrl=null, historyUrl=null;


	private Form animationForm;
	private Command animateCommand;
	private DateField beginField;
	private DateField endField;

	/**
	 * Entries are appended in the same order as the friends array, so a selected index is used
	 * directly as an index into friends.
	 */
	private final List friendsList = new List(Localization.getMessage("VIEW_FRS"), List.IMPLICIT);
	private TextField refreshField;
	private ChoiceGroup publicChoice;

	private TextField searchField;
	private StringItem usernameItem;
	private StringItem fullNameItem;
	private StringItem emailItem;

	/** Username lookup */
	private String searchName;
	/**
	 * Set by handleFriendsResponse before friendsList is shown, and indexed in parallel with
	 * friendsList.
	 */
	private UserInfo[] friends;
	/**
	 * Read once by process, which closes it and sets it back to null, so it must be assigned
	 * before each parse.
	 */
	public InputStreamReader reader;

	public FriendsView()
	{
		// On MIDP 2 the select command becomes the list's default action; older devices get it as
		// an ordinary menu command.
		if(MapApp.canMidp2)
		{
			friendsList.setSelectCommand(Commands.selectCommand);
		}
		else
		{
			friendsList.addCommand(Commands.selectCommand);
		}

		friendsList.addCommand(Commands.backCommand);
		friendsList.addCommand(Commands.detailsCommand);
		friendsList.setCommandListener(this);

		// Initialize private member variables
		searchField = new TextField("", "", 50, TextField.ANY);
		usernameItem = new StringItem(Localization.getMessage("USERNAME"), "");
		fullNameItem = new StringItem(Localization.getMessage("FULLNAME") + ":", "");
		emailItem = new StringItem(Localization.getMessage("EMAIL") + ":", "");

		readRecords("NUTI_VIEWFRIENDS");
		final byte[] data = TextUtils.readRecord("NUTI_VIEWFRIENDS", recordIdFor((byte) 1));

		// Null data means no record exists yet, and the else branch applies the defaults.
		if(data != null)
		{
			// Load settings from persistent storage
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

			try
			{
				// The read order here must match the write order in saveSettings exactly: version
				// byte, webTrackEnabled, trackUser, trackId, webTrackUrl, then webTrackInterval and friendsRefreshInterval. Any
				// other version, a short record or a read error falls back to resetSettings.
				final byte version = dis.readByte();
				if (version == 1)
				{
					MapApp.webTrackEnabled = dis.readBoolean();

					MapApp.trackUser = dis.readUTF();
					MapApp.trackId = dis.readUTF();

					MapApp.webTrackUrl = dis.readUTF();

					MapApp.webTrackInterval = dis.readInt();
					MapApp.friendsRefreshInterval = dis.readInt();
				}
				else
				{
					resetSettings();
				}
			}
			catch (final Exception e)
			{
				resetSettings();
			}
			finally
			{
				// A close failure is ignored so it cannot undo settings that were already read.
				try
				{
					dis.close();
				}
				catch (final Exception e)
				{
					// Ignore exception
				}
			}
		}
		else
		{
			resetSettings();
		}

		// Runs after loading or resetting so the URLs reflect the webTrackUrl in effect.
		buildUrls();

		initPlaces(Localization.getMessage("VF_ERR"));
	}

	/**
	 * Writes the record in the layout the constructor reads, starting with version byte 1. Any
	 * failure is swallowed and leaves the previously stored record as it was. After a successful
	 * write, readRecords reloads the store.
	 */
	public void saveSettings()
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			dos.writeByte(1);

			dos.writeBoolean(MapApp.webTrackEnabled);

			dos.writeUTF(MapApp.trackUser);
			dos.writeUTF(MapApp.trackId);

			dos.writeUTF(MapApp.webTrackUrl);

			dos.writeInt(MapApp.webTrackInterval);
			dos.writeInt(MapApp.friendsRefreshInterval);

			TextUtils.writeRecord(baos.toByteArray(), "NUTI_VIEWFRIENDS", recordIdFor((byte) 1));
			readRecords("NUTI_VIEWFRIENDS");
		}
		catch (final Exception e)
		{
			// Do nothing
		}
		finally
		{
			try
			{
				dos.close();
			}
			catch (final Exception e)
			{
				// Ignore exception
			}
		}
	}

	/**
	 * With empty trackUser and trackId, menu entry 0 posts action 3 instead of turning tracking
	 * on. Both intervals default to 30.
	 */
	private static void resetSettings()
	{
		MapApp.webTrackEnabled = false;

		MapApp.webTrackUrl = "http://www.location-service.example/api";
		MapApp.trackUser = "";
		MapApp.trackId = "";

		MapApp.webTrackInterval = 30;
		MapApp.friendsRefreshInterval = 30;
	}

	public static void buildUrls()
	{
		// Adds a separator so parameters can follow: "a/api" becomes "a/api?v=1.05", "a/api?x=1"
		// becomes "a/api?x=1&v=1.05", and "a/api?" becomes "a/api?v=1.05".
		MapApp.serverUrl = MapApp.webTrackUrl;

		// Check whether url already has parameters
		if(MapApp.serverUrl.indexOf('?') > -1)
		{
			if(!MapApp.serverUrl.endsWith("&") && !MapApp.serverUrl.endsWith("?"))
			{
				MapApp.serverUrl += "&";
			}
		}
		else
		{
			MapApp.serverUrl += "?";
		}

		// Because serverUrl now always has a parameter, every later parameter can begin with "&".
		MapApp.serverUrl += "v=1.05";

		// These URLs are static and shared by every instance, so buildUrls must run again whenever
		// webTrackUrl changes.
		friendsUrl = new StringBuffer()
			.append(MapApp.serverUrl).append("&m=").append("location.get.friends")
			.append("&metric=1&out=xml").toString();
		fpUrl = new StringBuffer()
			.append(MapApp.serverUrl).append("&m=").append("location.get.fp")
			.append("&metric=1&out=xml").toString();
		// Putting "&out=xml" after the method name makes this URL contain "&m=friend.list&", the
		// marker that handleFriendsResponse and reportFriendListError look for.
		friendListUrl = new StringBuffer()
			.append(MapApp.serverUrl).append("&m=").append("friend.list")
			.append("&out=xml").toString();
		// Unlike the other URLs this one has no out or metric parameter; requestHistory appends
		// the rest.
		historyUrl = new StringBuffer()
			.append(MapApp.serverUrl).append("&m=").append("location.get.history")
			.toString();
	}

	public Image getIcon()
	{
		return MapPoint.getMarkerImage(32);
	}

	public String getServiceUrl()
	{
		// Returns the localized screen title, not a URL.
		return Localization.getMessage("VIEW_FRS");
	}

	/**
	 * Starting or stopping friend position fetching
	 */
	public void refreshTracking()
	{
		// An interval of 0 stops the periodic refresh. A positive interval resumes it.
		active = MapApp.showFriends;

		setRefreshInterval(active ? MapApp.friendsRefreshInterval : 0);		// stop tracking if !MapApp.showFriends

		if(MapApp.showFriends)
		{
			// Queues one fetch right away rather than waiting a full interval.
			MapApp.netThread.enqueueRequest(this);
		}
	}

	/**
	 * Sets the first menu entry to 'Show' or 'Hide' depending on the current tracking state.
	 */
	private static void updateToggleLabel()
	{
		// Entry 0 is removed whatever it holds. After refresh has cleared the list, nothing is
		// removed and the append path runs. From the toggle action the full list takes the insert
		// path.
		if (mainList.size() > 0)
		{
			mainList.delete(0);
		}

		final String showTrack = MapApp.showFriends ? Localization.getMessage("HIDE_FRS") : Localization.getMessage("SHOW_FRS");

		if (mainList.size() == 0)
        	{
            		mainList.append(showTrack, null);
        	}
        	else
        	{
            		mainList.insert(0, showTrack, null);
        	}
	}

	/**
	 * The order of the appended entries must match the case numbers 0 to 6 in commandAction;
	 * reordering them changes what each selection does.
	 */
	public void refresh()
	{
		mainList.setTitle(Localization.getMessage("VIEW_FRS"));
		TextUtils.clearList(mainList);

		// Add element without detail indicator - it may be either 'Show' or 'Hide'
		updateToggleLabel();

		mainList.append(Localization.getMessage("WHEREAMI"), null);
		mainList.append(Localization.getMessage("FRIEND_LIST"), null);
		mainList.append(Localization.getMessage("FIND_SOMEONE"), null);
		mainList.append(Localization.getMessage("SETTINGS"), null);
		mainList.append(Localization.getMessage("LOGINSETTINGS"), null);
		mainList.append(Localization.getMessage("GPS_ANIMATION"), null);

		mainList.setSelectedIndex(0, true);
		mainList.setCommandListener(this);
		TextUtils.clearList(friendsList);
		midlet.showScreen(mainList);
	}

	public void commandAction(final Command command, final Displayable displayable)
	{
		// Back and cancel are handled here first, for whichever screen is showing.
		if ((command == Commands.backCommand) || (command == Commands.cancelCommand))
		{
			midlet.popScreen();
		}
		else if ((displayable == mainList)
			&& ((command == Commands.selectCommand) || (command == List.SELECT_COMMAND)))
		{
			// Main menu commands
			switch (mainList.getSelectedIndex())
			{
			case 0:

				// Turning tracking on without a user or track id posts action 3 and leaves the
				// state unchanged.
				if(!MapApp.showFriends && MapApp.trackUser.length() == 0 && MapApp.trackId.length() == 0)
				{
					midlet.postAction(3);

					break;
				}

				MapApp.showFriends = !MapApp.showFriends;

				// Start or stop the position refresh timer
				refreshTracking();

				if (!MapApp.showFriends)
				{
					// Turning tracking off removes the friend markers at once instead of waiting
					// for a response.
					places = EMPTY_PLACES;
					midlet.updateLayers(true, false);
				}

				updateToggleLabel();

				// The label names the new state: SHOW_FRS after turning on and HIDE_FRS after
				// turning off.
				final String msgLabel = MapApp.showFriends ? Localization.getMessage("SHOW_FRS") : Localization.getMessage("HIDE_FRS");
                		midlet.showAlert(msgLabel,
						Localization.getMessage("SAVED"), true);
				midlet.postAction(1);
				break;
			case 1:
				// This reads as (point focused) || (tracking off). Either case sends no request, and
				// the SMS form is shown when there is a position source.
				if ((midlet.locationSource != null) && (midlet.locationSource.getPosition() != null) || (!MapApp.showFriends))
				{
					if (midlet.locationSource != null) midlet.locationSource.showSmsForm();

					return;
				}

				// Setting searchName to the tracked user makes handleResponse centre and select
				// that user's point when it arrives.
				searchName = MapApp.trackUser;
				showInfo(this, Localization.getMessage("VIEW_FRS"), Localization.getMessage("RETR_LOC"));
				MapApp.netThread.enqueueRequest(this);
				break;
			case 2:
				// Load friend list from map server
				if ((MapApp.sessionId == null) || !MapApp.showFriends)
				{
					midlet.showAlert(Localization.getMessage("VIEW_FRS"), Localization.getMessage("ERR_FL"), false);
					break;
				}

				// Needs a session id. The reply is recognised in handleFriendsResponse by its
				// friend.list marker.
				final StringBuffer url = new StringBuffer(friendListUrl);

				url.append("&sid=");
				url.append(MapApp.sessionId);
				midlet.screenStack.push(mainList);
				showInfo(this, Localization.getMessage("VIEW_FRS"), Localization.getMessage("RETR_FL"));
				MapApp.netThread.enqueueUrl(url.toString());
				break;
			case 3:
				if (!MapApp.showFriends)
				{
					midlet.showAlert(Localization.getMessage("VIEW_FRS"), Localization.getMessage("ERR_FL"), false);
					break;
				}

				// Username lookup screen
				final StringBuffer name = new StringBuffer();

				name.append(Localization.getMessage("FIND_FRIEND"));
				name.append(MapApp.showPublicFriends ? (" " + Localization.getMessage("OR_PUB")) : "");
				name.append(':');

				searchField.setLabel(name.toString());
				// Clears any earlier lookup so a periodic refresh that runs while the form is open
				// does not act as a search.
				searchName = null;
				infoForm = TextUtils.createForm(infoForm, Localization.getMessage("VIEW_FRS"), new Item[] { searchField
				}, new Command[]
				{
					Commands.searchCommand, Commands.cancelCommand
				}, this);

				midlet.showScreen(infoForm);

				break;
			case 4:
				// The 7-digit limit matches the 9999999 upper bound checked when OK is pressed.
				refreshField = new TextField(Localization.getMessage("LOC_REF"), "",
						7, TextField.NUMERIC);

				final String[] booleanOptions = new String[]
				{
					Localization.getMessage("YES"), Localization.getMessage("VF_NO")
				};

				publicChoice = new ChoiceGroup(Localization.getMessage("VF_SHOW_PUB"), Choice.EXCLUSIVE,
						booleanOptions, null);
				refreshField.setString(Integer.toString(MapApp.friendsRefreshInterval));

				// Index 0 is YES and index 1 is NO, matching booleanOptions.
				publicChoice.setSelectedIndex(MapApp.showPublicFriends ? 0 : 1, true);
				infoForm = TextUtils.createForm(infoForm, Localization.getMessage("VIEW_FRS"), new Item[]
				{
						refreshField, publicChoice
				}, new Command[]
					{
						Commands.okCommand, Commands.cancelCommand
					}, this);
				midlet.showScreen(infoForm);
				break;
			case 5:
				midlet.showWebTrackSettings(false);
				break;
			case 6:
				
				// The form and its date fields are built once and reused, so chosen dates survive
				// between visits. Both fields start at the current time.
				if (animationForm == null)
				{
					animationForm = new Form(Localization.getMessage("GPS_ANIMATION"));
					if (beginField == null)
					{
						beginField = new DateField(Localization.getMessage("GPS_BEGINTIME"), DateField.DATE_TIME, TimeZone.getDefault());
						beginField.setDate(new Date());
					}
					animationForm.append(beginField);
					if (endField == null)
					{
						endField = new DateField(Localization.getMessage("GPS_ENDTIME"), DateField.DATE_TIME, TimeZone.getDefault());
						endField.setDate(new Date());
					}
					animationForm.append(endField);
					animationForm.addCommand(Commands.backCommand);
					animationForm.addCommand(getAnimateCommand());
					animationForm.setCommandListener(this);
				}
				midlet.showScreen(animationForm);
				break;
			}
		}
		else if ((displayable == friendsList)
				&& ((command == Commands.selectCommand) || (command == List.SELECT_COMMAND)))
		{
			final int index = friendsList.getSelectedIndex();

			// getSelectedIndex returns -1 when nothing is selected, which this bounds check
			// rejects.
			if ((index >= 0) && (index < friends.length))
			{
				// Load selected location in main mode
				searchName = friends[index].username;
				showInfo(this, Localization.getMessage("VIEW_FRS"), Localization.getMessage("RETR_LOC"));
				MapApp.netThread.enqueueRequest(this);
			}
		}
		else if (command == Commands.detailsCommand)
		{
			final int index = friendsList.getSelectedIndex();

			if ((index >= 0) && (index < friends.length))
			{
				usernameItem.setText(friends[index].username);
				fullNameItem.setText(friends[index].fullName);
				emailItem.setText(friends[index].email);
				infoForm = TextUtils.createForm(infoForm, Localization.getMessage("VIEW_FRS"), new Item[]
				{
						usernameItem, fullNameItem, emailItem
				}, new Command[]
				{
					Commands.backCommand
				}, this);
				midlet.showScreen(infoForm);
			}
		}
		else if (command == Commands.searchCommand)
		{
			// The name is trimmed and lower-cased. handleResponse compares it with equals against
			// each point's user attribute, so only an exact lower-case match counts.
			searchName = searchField.getString().trim().toLowerCase();
			midlet.screenStack.push(infoForm);
			showInfo(this, Localization.getMessage("VIEW_FRS"), Localization.getMessage("RETR_LOC"));
			MapApp.netThread.enqueueRequest(this);
		}
		else if (command == Commands.okCommand)
		{
			// Accepts only 1 to 9999999, which also keeps the parseInt below from failing.
			if(!TextUtils.isFieldInRange(refreshField, 1, 9999999, false))
			{
				// Invalid refresh period
				midlet.showError(Localization.getMessage("INV_REFRESH_PER"));

				return;
			}

			MapApp.markLoginPending();

			MapApp.friendsRefreshInterval = Integer.parseInt(refreshField.getString());
			MapApp.showPublicFriends = publicChoice.isSelected(0);

			refreshTracking();

			if (MapApp.showFriends)
			{
				MapApp.netThread.enqueueRequest(this);
			}

			midlet.showAlert(Localization.getMessage("SAVED_T"), Localization.getMessage("SAVED"), true);
			midlet.postAction(1);
		}
		else if (command == Commands.backCommand)
		{
			midlet.popScreen();
		}
		else if (command == getAnimateCommand())
		{	
			try
			{
				// Removes GpsTrack places left by an earlier animation before loading new history.
				// A missing class is ignored.
				midlet.removePlacesOfClass(Class.forName("unnamed.GpsTrack"), false);
			}
			catch (ClassNotFoundException ex) { }

			// requestHistory only queues the request. onParsed later uses slideshow without a null
			// check, so the new instance is assigned right after queuing.
			slideshow = null;
			requestHistory();
			slideshow = new Slideshow();
			Slideshow.reset();
			
			midlet.showMapScreen();		      
		}
	}

	/**
	 * Retrieves the URL name for the location request.
	 *
	 * @return URL for making the location request
	 */
	public String getName()
	{
		// Do not even try to retrieve location data if no login string has been set
		if(MapApp.sessionId == null)
		{
			// Returning null means no location request this round; a login is started instead.
			MapApp.login(this);

			return null;
		}

		try
		{
			// Calculate bounding box for current view
			final TileCoord coord = midlet.mapCanvas.mapPosition;
			// The box spans halfWidth pixels on each side of the view centre. With halfWidth 2 and
			// tileX 10, the corners come from 8 and 11. The server expects BBOX as
			// lon,lat,lon,lat with 6 decimals.
			final GeoPoint topLeft = GeoPoint.tileToPoint(new TileCoord(
					coord.tileX - MapApp.halfWidth, coord.tileY + (MapApp.halfHeight - 1),
					coord.zoom, coord.mapType));
			final GeoPoint bottomRight = GeoPoint.tileToPoint(new TileCoord(
					coord.tileX + (MapApp.halfWidth - 1), coord.tileY - MapApp.halfHeight, coord.zoom,
					coord.mapType));

			// The public view uses the fp method and the private view uses the friends method.
			// Both already carry "&metric=1&out=xml".
			final StringBuffer url = new StringBuffer(
					MapApp.showPublicFriends ? fpUrl : friendsUrl);

			if(MapApp.sessionId != null)
			{
				url.append("&sid=");
				url.append(MapApp.sessionId);
			}

			// Search record specification
			if (searchName != null)
			{
				url.append("&add=");
				url.append(TextUtils.urlEncode(searchName));
			}

			// Enable feature retrieval?
			if (MapApp.showPublicFriends)
			{
				// The limit of 25 applies only to the public query.
				url.append("&limit=");
				url.append(25);
			}

			url.append("&BBOX=");
			url.append(TextUtils.formatDecimal(topLeft.lon, 6));
			url.append(',');
			url.append(TextUtils.formatDecimal(topLeft.lat, 6));

			// Order: topLeft, bottomRight
			url.append(',');
			url.append(TextUtils.formatDecimal(bottomRight.lon, 6));
			url.append(',');
			url.append(TextUtils.formatDecimal(bottomRight.lat, 6));

			return url.toString();
		}
		catch (final Exception e)
		{
			// Any failure, for example while converting tiles to points, yields null, so no
			// request is made.
			return null;
		}
	}

	/**
	 * Extract user list(s) --- used for returned lookups and friend list
	 *
	 * @param sourceUrl source url which finished retrieveing
	 * @param rows map data to parse
	 */
	public void handleFriendsResponse(final String sourceUrl, final byte[][] rows)
	{
		// Responses from other URLs are ignored by this method.
		if(sourceUrl.indexOf("&m=friend.list&") > 0)
		{
			final String xmlResponse = TextUtils.decodeUtf8(rows[0]);

			// Check for authentication errors
			if(xmlResponse.indexOf("<users") < 0)
			{
				reportFriendListError(sourceUrl);

				return;
			}

			int i, p;
			int totalCount;

			try
			{
				final String totalCountString = TextUtils.extractBetween(xmlResponse, "totalCount=", "\"");

				totalCount = Integer.parseInt(totalCountString);
				if (totalCount < 0)
				{
					throw new Exception("Invalid response");
				}
				final Vector found = new Vector();

				String response = xmlResponse;
				final String userTag = "<user ";
				final int userTagLen = userTag.length();

				// Stops at totalCount entries or at the last "<user " tag, whichever comes first.
				// With totalCount 3 and two tags, friends gets 2 entries. Each UserInfo is given
				// the text that follows its tag.
				for (i = 0; i < totalCount;) {
					p = response.indexOf(userTag);
					if (p < 0) break;
					response = response.substring(p + userTagLen);

					found.addElement(new UserInfo(this, response));
					i++;
				}

				friends = new UserInfo[found.size()];
				found.copyInto(friends);
			}
			catch (final Exception e)
			{
				// A missing or negative count, or any parse failure, shows an alert and leaves the
				// list as it was.
				midlet.showAlertThen(Localization.getMessage("VIEW_FRS"), Localization.getMessage("VF_ERR"), null);

				return;
			}

			TextUtils.clearList(friendsList);

			for (i = 0; i < friends.length; i++)
			{
				friendsList.append(friends[i].username, MapPoint.getMarkerImage(32));
			}

			// Shown with display.setCurrent rather than showScreen.
			midlet.display.setCurrent(friendsList);

			return;
		}
		
	}

	/**
	 * Write map data to places list
	 *
	 * @param rows map data to parse
	 */
	public void handleResponse(final byte[][] rows)
	{
		// Disregard data if no longer interested in receiving positional updates
		if(!MapApp.showFriends)
		{
			// Drops replies that arrive after tracking was turned off, so cleared markers do not
			// reappear.
			return;
		}

		final String xmlResponse = TextUtils.decodeUtf8(rows[0]);
		final String xmlPointTag = "<points totalCount=\"";

		int xmlPointTagOffset = xmlResponse.indexOf(xmlPointTag);

		try
		{
			if (xmlPointTagOffset < 0)
			{
				throw new Exception("Invalid response");
			}

			// The text now begins at the count. For a reply such as <points totalCount="4">, the
			// text up to the first quote is "4".
			final String response = xmlResponse.substring(xmlPointTagOffset + xmlPointTag.length());
			int count = 0;
			final String field = response.substring(0, response.indexOf("\""));

			final int totalCount = Integer.parseInt(field);

			if (totalCount < 0)
			{
				throw new Exception("Invalid response");
			}

			final Vector foundFriends = new Vector();

			final String userTag = "<point user=";

			// The variable is reused here to hold the tag length, used below to step past each
			// tag.
			xmlPointTagOffset = userTag.length();

			String remainder = response;

			for (int i = 0; i < totalCount; i++)
			{
				final int userOffset = remainder.indexOf(userTag);

				if (userOffset < 0)
				{
					break;
				}

				try
				{
					// The user is read from the first "user=" in the remainder before it is
					// advanced, so it belongs to the point being processed.
					final String user = TextUtils.extractBetween(remainder, "user=", "\"");
					// Steps past this tag, so PositionItem parses from here and the next pass
					// finds the following point.
					remainder = remainder.substring(userOffset + xmlPointTagOffset);

					// The user's own point is skipped when the device has its own fix, but the
					// skip still uses one pass of the loop. With totalCount 3 and the own point
					// first, at most 2 places result.
					if(MapApp.sessionId != null && user.equals(MapApp.trackUser) && midlet.locationSource != null && midlet.locationSource.getPosition() != null)
					{
						// ignore own position when refreshing positions
						continue;
					}

					final MapPoint position = new PositionItem(user, remainder);

					// A matching lookup is selected and shown on the map. Clearing searchName here
					// stops the not-found alert at the end.
					if ((searchName != null) && user.equals(searchName))
					{
						// Present location immediately
						position.updateScreenPoint(midlet.mapCanvas.mapPosition.zoom, midlet.mapCanvas.mapPosition.mapType);
						position.select();
						midlet.showMapScreen();
						searchName = null;
					}

					foundFriends.addElement(position);
					count++;
				}
				catch (final Exception e)
				{
					// A point that fails to parse ends the loop, and the points already collected
					// are kept.
					break;
				}
			}

			// count equals the size of foundFriends, so the copy fills the array exactly.
			places = new MapPoint[count];
			foundFriends.copyInto(places);
		}
		catch (final Exception e)
		{
			Logger.log(e, false, "Error while retrieving friends");

			places = EMPTY_PLACES;
		}

		// Layers are redrawn on success and on failure alike, so cleared places also show.
		midlet.updateLayers(true, false);

		// A searchName that is still set means the looked-up user was not in the reply, so a
		// not-found alert is shown.
		if(searchName != null)
		{
			midlet.showAlertThen(Localization.getMessage("VIEW_FRS"), new StringBuffer().append(Localization.getMessage("VF_USER")).append(searchName).append(Localization.getMessage("VF_USER_2"))
					.toString(), null);
			searchName = null;
		}
	}

	public void handleError(final byte data)
	{
		// The error byte is not used; every failure shows the same message.
		super.notifyError(Localization.getMessage("VF_ERR"), null, null, false);
	}

	public static void reportFriendListError(final String sourceUrl)
	{
		// Repeats the marker check so callers can pass any source URL.
		if(sourceUrl.indexOf("&m=friend.list&") > 0)
		{
			midlet.showAlert(Localization.getMessage("VIEW_FRS"), Localization.getMessage("ERR_UNABLE_FL"), false);
		}
	}


	private Command getAnimateCommand(){
		if (animateCommand == null)
		{
			// Created once with priority 309. commandAction compares commands by identity, so this
			// method must keep returning the same instance.
			animateCommand = new Command(Localization.getMessage("ANIMATE"), Command.SCREEN, 309);
		}
		return animateCommand;
	}

	/**
	 * Enqueues the request for the track history between the begin and end dates.
	 */
	public void requestHistory()
	{
		// Without a session this sets trackingRestart, starts a login and sends nothing.
		if (MapApp.sessionId == null)
		{
			// need to login now
			MapApp.trackingRestart = true;
			MapApp.login(this);
			return;
		}

		try
		{
			// Calculate bounding box for current view
			final TileCoord coord = midlet.mapCanvas.mapPosition;
			final GeoPoint topLeft = GeoPoint.tileToPoint(new TileCoord(
					coord.tileX - MapApp.halfWidth, coord.tileY + (MapApp.halfHeight - 1),
					coord.zoom, coord.mapType));
			final GeoPoint bottomRight = GeoPoint.tileToPoint(new TileCoord(
					coord.tileX + (MapApp.halfWidth - 1), coord.tileY - MapApp.halfHeight, coord.zoom,
					coord.mapType));

			// base URL for history request
			final StringBuffer url = new StringBuffer(historyUrl);

			if (MapApp.sessionId != null)
			{
				url.append("&sid=");
				url.append(MapApp.sessionId);
			}

			// Asks for at most 100 points of trackUser's history, limited to the same view box
			// that getName uses.
			url.append("&limit=100");
			url.append("&user=");
			final String myUser = TextUtils.urlEncode(MapApp.trackUser);

			url.append(myUser);
			url.append("&BBOX=");
			url.append(TextUtils.formatDecimal(topLeft.lon, 6));
			url.append(',');
			url.append(TextUtils.formatDecimal(topLeft.lat, 6));
			// order: topLeft, bottomRight
			url.append(',');
			url.append(TextUtils.formatDecimal(bottomRight.lon, 6));
			url.append(',');
			url.append(TextUtils.formatDecimal(bottomRight.lat, 6));

			// Calendar months start at 0, hence the +1. The fields are not zero-padded, so hour 9,
			// minute 7, second 0 gives T9:7:0.
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			c.setTime(beginField.getDate());
			url.append("&start=");
			StringBuffer date = new StringBuffer();
			date.append(c.get(Calendar.YEAR));
			date.append("-");
			date.append(c.get(Calendar.MONTH) + 1);
			date.append("-");
			date.append(c.get(Calendar.DATE));
			date.append("T");
			date.append(c.get(Calendar.HOUR_OF_DAY));
			date.append(":");
			date.append(c.get(Calendar.MINUTE));
			date.append(":");
			date.append(c.get(Calendar.SECOND));
			url.append(TextUtils.urlEncode(date.toString()));
			
			url.append("&end=");
			StringBuffer edate = new StringBuffer();
			c.setTime(endField.getDate());
			edate.append(c.get(Calendar.YEAR));
			edate.append("-");
			edate.append(c.get(Calendar.MONTH) + 1);
			edate.append("-");
			edate.append(c.get(Calendar.DATE));
			edate.append("T");
			edate.append(c.get(Calendar.HOUR_OF_DAY));
			edate.append(":");
			edate.append(c.get(Calendar.MINUTE));
			edate.append(":");
			edate.append(c.get(Calendar.SECOND));
			url.append(TextUtils.urlEncode(edate.toString()));
			
			MapApp.netThread.enqueueUrl(url.toString());
		}
		catch (final Exception e)
		{
			// Logs the failure and stops a running slideshow if there is one.
			Logger.log(e, false, "Can't enqueue history url");
			if (slideshow != null) slideshow.stop();
		}
	}

	public Slideshow slideshow;

	public void onParsed(final Vector tracks)
	{
		// The first parsed track becomes the slideshow's current track. Playback starts when any
		// track was found and stops otherwise.
		if (tracks != null && tracks.size() > 0)
		{
			slideshow.currentTrack = (GpsTrack) tracks.elementAt(0);
		}
		if (tracks.size() > 0)
		{
			slideshow.start();
			
		}
		else
		{
			slideshow.stop();
		}
		
	}

	/**
	 * Parses the XML read from reader into GpsTrack objects. onParsed runs in the finally block,
	 * so it receives whatever was collected even after a parse error.
	 */
	public void process(final KmlParseThread parser)
	{
		final InputStreamReader instr = reader;

		final KXmlParser xpp = new KXmlParser();
		final Vector tracks = new Vector();

		try
		{
			xpp.setInput(instr);

			String s = "";

			// Event 1 marks the end of the document, event 2 a start tag
			parse:
			for (int eventType = xpp.getEventType(); eventType != 1; eventType = xpp
					.next())
			{
				switch (eventType)
				{
				case 0:
					break;
				case 2:
					// The count is parsed only as a check; text that is not a number ends the
					// whole loop.
					if (xpp.getName().equals("track_count"))
					{
						s = xpp.nextText();

						try
						{
							Integer.valueOf(s).intValue();
						}
						catch (final Exception e)
						{
							break parse;
						}
					}
					else if (xpp.getName().equals("track"))
					{
						// readGpsTrack reads the track element from the parser, and a null result
						// is skipped.
						final GpsTrack track = parser.readGpsTrack(xpp);
						if (track != null)
						{
							tracks.addElement(track);
						}
					}
					break;
				}
			}
		}
		catch (final Exception e)
		{
			Logger.log(e, false, "Exception while parsing");
		}
		finally
		{
			try
			{
				instr.close();
			}
			catch (final Exception e)
			{
				Logger.log(e, false, "Couldn't close InputStreamReader instr");
			}
			onParsed(tracks);
		}

		// Cleared so the next parse needs a newly assigned reader.
		reader = null;
	}
}
