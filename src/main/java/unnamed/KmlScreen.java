/*
 * Runs a KML viewer screen whose five-row menu opens a URL or a local file, shows the last loaded
 * places, clears the map or lists past sources. Confirming the open form stores the source in
 * history and the place limit in MapApp.maxKmlPlaces. It then either submits run() for a file or
 * queues this object on MapApp.netThread, whose request address getName builds. Both paths end in
 * handleResponse, which inflates and decodes the bytes. It either follows a NetworkLink by
 * switching to active mode or parses the placemarks into places and currentPlaces for detailList.
 * In active mode getName adds the visible map area as a BBOX, and results go to the map layers
 * instead of the list.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Screen that loads a KML document from a URL or a local file and lists its placemarks. Network
 * results arrive through handleResponse/handleError, and file loads run through run().
 */
public final class KmlScreen extends BaseScreen
  implements ByteSink, ScaleDistances, KmlCallback, Runnable
{
  private InputStreamReader reader;
  private TextField urlField = new TextField(Localization.getMessage("KML_URL_ENTER"), "http://", 250, TextField.URL);
  private TextField fileField = new TextField(Localization.getMessage("KML_FILE_ENTER"), "/", 250, TextField.ANY);
  /**
   * Numeric, up to 5 digits; refilled from MapApp.maxKmlPlaces whenever the form opens.
   */
  private TextField maxPlacesField = new TextField(Localization.getMessage("MAX_PLACES"), "", 5, TextField.NUMERIC);
  /**
   * The source for the network request; getName reads it, and in active mode it holds the
   * NetworkLink target.
   */
  private String url;
  private String filePath;
  /**
   * True when the open form is the URL form; set by showOpenForm and read by handleResponse.
   */
  private boolean urlMode;

  public KmlScreen()
  {
    initPlaces(Localization.getMessage("NO_PLACES"));
  }

  public final String getServiceUrl()
  {
    return Localization.getMessage("VIEW_KML");
  }

  public final Image getIcon()
  {
    return MapPoint.getMarkerImage(19);
  }

  private void rebuildMenu()
  {
    this.mainList.setTitle(Localization.getMessage("VIEW_KML"));
    TextUtils.clearList(this.mainList);
    // The row order fixes the indices in commandAction: 0 web, 1 file, 2 last places, 3 clear map,
    // 4 history.
    this.mainList.append(Localization.getMessage("OPEN_WEB"), null);
    this.mainList.append(Localization.getMessage("OPEN_FILE"), null);
    this.mainList.append(Localization.getMessage("LAST_PLACES"), null);
    this.mainList.append(Localization.getMessage("CLEAR_MAP"), null);
    this.mainList.append(Localization.getMessage("HISTORY"), null);
    this.mainList.setSelectedIndex(0, true);
    // Removal errors are ignored. Refresh is removed before it is added again, so mainList ends
    // with refresh and without back.
    try
    {
      this.mainList.removeCommand(refreshCommand);
    } catch (Exception ignored) {
    }
    try {
      this.mainList.removeCommand(backCommand);
    } catch (Exception ignored) {
    }
    this.mainList.addCommand(refreshCommand);
    this.mainList.setCommandListener(this);
    this.menuList.setTitle(Localization.getMessage("KML_HISTORY"));
    this.menuList.setCommandListener(this);
    setExtraCommands(selectCommand, new Command[] { detailsCommand, fromCommand, toCommand, backCommand });
    // Outside active mode, places is reset to the last list shown; in active mode it keeps the
    // viewport results.
    if (!this.active)
      this.places = this.currentPlaces;
    showPlaces(Localization.getMessage("KML_PLACES"), this.title, this.currentPlaces);
    this.detailList.setCommandListener(this);
  }

  protected final void onSelectionChanged()
  {
    rebuildMenu();
  }

  public final void refresh()
  {
    rebuildMenu();
    this.midlet.showScreen(this.mainList);
  }

  /**
   * fromContent makes the description come from the content element instead of the description
   * element.
   */
  protected final MapPoint createPlace(String name, GeoPoint point, String data, boolean fromContent)
  {
    return makePlace(name, point, data, fromContent ? "content" : "description");
  }

  protected final MapPoint createPlace(String name, GeoPoint point, String data)
  {
    return makePlace(name, point, data, "description");
  }

  private static MapPoint makePlace(String name, GeoPoint point, String info, String descriptionTag)
  {
    // Each field is extracted on its own, so a missing or malformed element leaves only that field
    // empty.
    String description = "";
    String address = "";
    String phone = "";
    try {
      description = TextUtils.stripTags(TextUtils.stripCdata(TextUtils.extractXmlElement(info, descriptionTag, false, false))).trim();
    }
    catch (Exception ignored) {
    }
    try {
      address = TextUtils.stripTags(TextUtils.stripCdata(TextUtils.extractXmlElement(info, "address", false, false))).trim();
    }
    catch (Exception ignored) {
    }
    try {
      phone = TextUtils.stripTags(TextUtils.stripCdata(TextUtils.extractXmlElement(info, "phone", false, false))).trim();
    }
    catch (Exception ignored) {
    }
    // A null name falls back to the description, and an empty result falls back to the UNKNOWN
    // message.
    if (name == null) {
      name = description;
    }
    if (name.length() == 0) {
      name = Localization.getMessage("UNKNOWN");
    }
    Placemark placemark = new Placemark();
    placemark.setLabel(name);
    placemark.location = point;
    // The screen position is computed for the map's current zoom and type, so midlet.mapCanvas
    // must already be set up.
    placemark.updateScreenPoint(midlet.mapCanvas.mapPosition.zoom, midlet.mapCanvas.mapPosition.mapType);
    placemark.description = description;
    placemark.address = address;
    placemark.phone = phone;
    return placemark;
  }

  public final void handleResponse(byte[][] data)
  {
    // A URL load with an empty url skips parsing and falls to the else branch, which clears the
    // list unless the screen is in active mode.
    if ((!this.urlMode) || (this.url.length() > 0))
    {
      // If inflation throws, the raw bytes are decoded as they are.
      if (MapApp.useGzip) {
        try {
          data[0] = Gzip.inflate(data[0]);
        }
        catch (Exception ignored) {
        }
      }
      String content = TextUtils.decodeUtf8(data[0]).trim();
      String link;
      // a NetworkLink only points to the real KML, so load that one instead
      if ((link = extractNetworkLink(content)) != null)
      {
        // Setting active makes getName append a BBOX to the linked URL, and the result goes to
        // the map.
        this.places = EMPTY_PLACES;
        this.active = true;
        this.url = link;
        // getName reads url and active, so both are set before the request is queued.
        MapApp.netThread.enqueueRequest(this);
        this.midlet.showMapScreen();
        return;
      }
      // MapApp.maxKmlPlaces holds the number entered in maxPlacesField.
      MapPoint[] parsed = parsePlaces(Localization.getMessage("UNKNOWN"), content, MapApp.maxKmlPlaces, true);
      // LineString and Polygon placemarks come back as null slots; only the points are kept.
      int n = 0;
      // Non-null entries are compacted to the front; for [a, null, b], n ends at 2 and places
      // becomes [a, b].
      for (int k = 0; k < parsed.length; k++)
        if (parsed[k] != null) parsed[n++] = parsed[k];
      this.places = new MapPoint[n];
      System.arraycopy(parsed, 0, this.places, 0, n);
      // In active mode the parsed places feed the map layers and the list is left as it was.
      if (this.active) {
        this.midlet.updateLayers(true, false);
        return;
      }
    }
    else {
      if (this.active)
        return;
      this.places = EMPTY_PLACES;
    }
    // For 3 places the summary is "3 " plus the PLACES message and a colon; for 0 places it is the
    // NO_PLACES message.
    int i = this.places.length;
    String summary = i == 0 ? 
      Localization.getMessage("NO_PLACES") : 
      i + " " + (i == 1 ? Localization.getMessage("PLACE") : Localization.getMessage("PLACES")) + ':';
    // currentPlaces and title keep this result for the last-places row and for rebuildMenu.
    this.currentPlaces = this.places;
    this.title = summary;
    showPlaces(Localization.getMessage("KML_PLACES"), summary, this.places);
    this.midlet.display.setCurrent(this.detailList);
  }

  public final void handleError(byte error)
  {
    // The error code is not used; the last argument is true unless the screen is in active mode.
    notifyError("Error loading KML file.", Localization.getMessage("ERR_LOADING"), Localization.getMessage("KML_PLACES"), !this.active);
  }

  /**
   * Returns the href inside the NetworkLink's Url element, or inside its Link element when Url is
   * absent. Returns null when there is no NetworkLink or no href.
   */
  private static String extractNetworkLink(String content)
  {
    try
    {
      String networkLink = TextUtils.extractXmlElement(content, "NetworkLink", false, false);
      String str;
      // extractXmlElement throws when the element is absent, so a missing Url falls back to Link.
      try {
        str = TextUtils.extractXmlElement(networkLink, "Url", false, false);
      } catch (Exception noUrl) {
        str = TextUtils.extractXmlElement(networkLink, "Link", false, false);
      }
      str = TextUtils.extractXmlElement(str, "href", false, false);
      return str;
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Builds the address of the proxy that fetches url, passed URL-encoded as a query parameter,
   * with gzip=yes added when MapApp.useGzip is set so handleResponse inflates the reply.
   */
  public final String getName()
  {
    String requestUrl = this.url;
    if (this.active) {
      StringBuffer urlBuffer = new StringBuffer().append(requestUrl);
      // The separator is chosen so the BBOX joins any query already present in url.
      urlBuffer.append(this.url.indexOf('?') >= 0 ? '&' : '?');
      TileCoord viewport = this.midlet.mapCanvas.mapPosition;
      // These are the corners of the visible map, halfWidth and halfHeight pixels either side of
      // the map position; the bottom-right corner is one pixel inside the edge.
      GeoPoint topLeft = GeoPoint.tileToPoint(new TileCoord(viewport.tileX - MapApp.halfWidth, viewport.tileY - MapApp.halfHeight, viewport.zoom, viewport.mapType));
      GeoPoint bottomRight;
      // Pixel y grows southward, so bottomRight normally has the lower latitude. The swap moves
      // the lower latitude into topLeft, giving BBOX=west,south,east,north.
      if ((bottomRight = GeoPoint.tileToPoint(new TileCoord(viewport.tileX + MapApp.halfWidth - 1, viewport.tileY + MapApp.halfHeight - 1, viewport.zoom, viewport.mapType))).lat < topLeft.lat)
      {
        int i = topLeft.lat;
        topLeft.lat = bottomRight.lat;
        bottomRight.lat = i;
      }
      StringBuffer bbox;
      (bbox = new StringBuffer("BBOX=")).append(TextUtils.formatDecimal(topLeft.lon, 6));
      bbox.append(',');
      bbox.append(TextUtils.formatDecimal(topLeft.lat, 6));
      bbox.append(',');
      bbox.append(TextUtils.formatDecimal(bottomRight.lon, 6));
      bbox.append(',');
      bbox.append(TextUtils.formatDecimal(bottomRight.lat, 6));
      requestUrl = urlBuffer.append(bbox.toString()).toString();
    }
    return "http://www.mapservice.example/unzipkml.php?url=" + TextUtils.urlEncode(requestUrl) + 
      (MapApp.useGzip ? "&gzip=yes" : "");
  }

  /**
   * With mode true the form shows urlField; with false it shows fileField and a browse command.
   * infoForm is passed in and replaced by createForm's result.
   */
  private void showOpenForm(boolean mode)
  {
    this.maxPlacesField.setString(Integer.toString(MapApp.maxKmlPlaces));
    this.urlMode = mode;
    if (mode)
      this.infoForm = TextUtils.createForm(this.infoForm, 
        Localization.getMessage("VIEW_KML"), 
        new Item[] { this.urlField, this.maxPlacesField }, 
        new Command[] { okCommand, 
        backCommand }, this);
    else
      this.infoForm = TextUtils.createForm(this.infoForm, 
        Localization.getMessage("VIEW_KML"), 
        new Item[] { this.fileField, this.maxPlacesField }, 
        new Command[] { okCommand, 
        browseCommand, backCommand }, this);
  }

  /**
   * Runs on MapApp.tileLoader. A read failure, or an exception thrown by handleResponse, ends in
   * handleError.
   */
  public final void run()
  {
    byte[][] data = new byte[1][];
    try
    {
      data[0] = this.midlet.fileBrowser.readFile("file:///" + this.filePath);
      handleResponse(data);
      return;
    }
    catch (Exception e) {
      Logger.log(e, false, "Error loading KML file.");
    }
    handleError((byte)0);
  }

  public final void commandAction(Command cmd, Displayable screen)
  {
    // Back and refresh pop the screen, and the checks below still run for the same command.
    if ((cmd == backCommand) || (cmd == refreshCommand))
      this.midlet.popScreen();
    if ((screen == this.mainList) && ((cmd == selectCommand) || (cmd == List.SELECT_COMMAND)))
    {
      switch (this.mainList.getSelectedIndex())
      {
      case 0:
        showOpenForm(true);
        this.midlet.showScreen(this.infoForm);
        break;
      case 1:
        if (!MapApp.canFileAccess) {
          this.midlet.showError(Localization.getMessage("FILESYS_NOT_SUP"));
          return;
        }
        showOpenForm(false);
        this.midlet.showScreen(this.infoForm);
        break;
      case 2:
        this.midlet.showScreen(this.detailList);
        break;
      // History rows are appended newest first.
      case 4:
        TextUtils.clearList(this.menuList);
        int count = this.history.size();
        for (int k = count - 1; k >= 0; k--) {
          String entry = (String)this.history.get(k);
          this.menuList.append(entry, MapPoint.getMarkerImage(0));
        }
        if (count > 0)
          this.menuList.setSelectedIndex(0, true);
        this.midlet.showScreen(this.menuList);
        break;
      // Clear map drops the places and active mode, then returns to the map.
      case 3:
        resetState();
        this.midlet.showMapScreen();
      }
    } else if ((screen == this.infoForm) && (cmd == okCommand))
    {
      // The place limit must be a number from 1 to 9999999 before anything is loaded.
      if (!TextUtils.isFieldInRange(this.maxPlacesField, 1, 9999999, false)) {
        this.midlet.showError(Localization.getMessage("INV_NR"));
      } else {
        // Leaving active mode sends the coming result to the place list rather than to the map.
        this.active = false;
        MapApp.maxKmlPlaces = Integer.parseInt(this.maxPlacesField.getString());
        if (!this.urlMode) {
          // filePath is set before run() is submitted to MapApp.tileLoader, which reads it.
          this.midlet.postAction(1);
          this.filePath = this.fileField.getString().trim();
          this.history.add(this.filePath);
          MapApp.tileLoader.submit(this);
        } else {
          // url is stored before the request is queued because getName reads it.
          this.url = this.urlField.getString().trim();
          this.history.add(this.url);
          showInfo(this, Localization.getMessage("VIEW_KML"), Localization.getMessage("LOADING"));
          MapApp.netThread.enqueueRequest(this);
          this.midlet.postAction(1);
        }
      }
    } else if (cmd == browseCommand) {
      // The browser fills fileField, lists .kml and .kmz names, and runs on MapApp.tileLoader.
      this.midlet.fileBrowser.startBrowsing(this.fileField, 2, ".kml|.kmz", null);
      MapApp.tileLoader.submit(this.midlet.fileBrowser);
    } else if (screen == this.detailList)
    {
      int i;
      // Row 0 is not a place. Row i maps to currentPlaces[i - 1].
      if ((i = this.detailList.getSelectedIndex()) == 0) return;
      if (cmd == detailsCommand) this.currentPlaces[(i - 1)].showInfo();
      else if (cmd == fromCommand) this.currentPlaces[(i - 1)].setAsRouteStart();
      else if (cmd == toCommand) this.currentPlaces[(i - 1)].setAsRouteDestination();
      else if ((cmd == selectCommand) || (cmd == List.SELECT_COMMAND)) this.currentPlaces[(i - 1)].select();
    }
    else if ((screen == this.menuList) && ((cmd == selectCommand) || (cmd == List.SELECT_COMMAND))) {
      int selected = this.menuList.getSelectedIndex();
      int count = this.history.size();
      // the history list shows the newest entry first
      String entry = (String)this.history.get(count - selected - 1);
      if (entry.startsWith("http://")) {
        this.urlField.setString(entry);
        showOpenForm(true);
      } else {
        if (!MapApp.canFileAccess) {
          this.midlet.showError(Localization.getMessage("FILESYS_NOT_SUP"));
          return;
        }
        this.fileField.setString(entry);
        showOpenForm(false);
      }
      this.midlet.display.setCurrent(this.infoForm);
    }
  }

  /**
   * Used by clear map: places becomes EMPTY_PLACES and active mode ends.
   */
  public final void resetState()
  {
    this.active = false;
    this.places = EMPTY_PLACES;
  }

  public final boolean isEmpty()
  {
    return getPlaces().length == 0;
  }

  public final void onParsed(Vector placemarks)
  {
  }

  public final void process(KmlParseThread thread)
  {
    // Hands reader to the parse thread with this as the callback, then drops the reference.
    thread.parseKml(this.reader, 4, this);
    this.reader = null;
  }
}
