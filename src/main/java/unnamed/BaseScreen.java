/*
 * Base for list screens whose static parts (a main list, a detail list, a menu list and a message
 * form) are shared by every subclass and are created by init, which must run before showInfo,
 * showPlaces, setExtraCommands or stopRefreshers touch them. A subclass fetches a document, passes
 * it to parsePlaces, which handles KML itself and hands Atom or RSS to parseAtom, and each
 * coordinate found becomes a place through a createPlace override. showPlaces then writes the
 * places into detailList. Each screen may also own a refresh thread, and all of them are kept in a
 * static vector so stopRefreshers can reach them at once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public abstract class BaseScreen extends Commands
        implements CommandListener {

    // Class instances
    public static Form infoForm;
    public static List mainList;
    public static List detailList;

    /**
     * Shared zero-length array used for "no places", so code can take places.length without a null
     * check.
     */
    public static final MapPoint [] EMPTY_PLACES = new MapPoint[0];

    // Commands
    private static Command extraCommand;
    private static Command [] extraCommands;

    //for showInfo
    public static Form messageForm;
    private static StringItem messageText;

    /**
     * Every refresh thread started by any screen, created in init; setRefreshInterval adds and
     * removes this screen's entry.
     */
    private static Vector refreshers;
    /**
     * This screen's own refresh thread, or null while refreshing is off.
     */
    protected RefreshThread2 refresher;

    public static MapController midlet;
    protected static List menuList;

    protected HistoryList history;

    /**
     * places is the latest parse result; currentPlaces is the array last shown, which notifyError
     * resets along with places.
     */
    protected MapPoint[] places;
    protected MapPoint[] currentPlaces;
    protected String title;

    protected boolean active = false;
    protected boolean failed = false;

    public GeoPoint location;
    public double radius;

  /**
   * Only asks each thread to stop; the threads stay in the vector and each screen's refresher
   * field stays set, so a later setRefreshInterval with a positive value changes the interval of
   * the stopped thread instead of starting a new one.
   */
  public static void stopRefreshers() {
      int count = refreshers.size();

      for (int refr = 0; refr < count; refr++) {
          ((RefreshThread2) refreshers.elementAt(refr)).requestStop();
      }
  }

  /**
   * A positive interval starts and registers a thread on the first call and only retunes it
   * afterwards; zero or a negative value stops it, unregisters it and clears the field so the next
   * positive value starts a fresh thread. Synchronized so two calls on one screen cannot both see
   * null and start two threads.
   */
  public synchronized void setRefreshInterval(int refreshInterval) {
      if (refreshInterval > 0) {
          if (refresher == null) {
              refresher = (new RefreshThread2(this, refreshInterval));
              refresher.start();
              refreshers.addElement(refresher);
          } else {
              refresher.setInterval(refreshInterval);
          }
      } else {
          if (refresher != null) {
              refresher.requestStop();
              refreshers.removeElement(refresher);
              refresher = null;
          }
      }
  }

  // init lists
  protected final void initPlaces(final String title) {
      // Must run before loadHistory or saveHistory, which use the history created here, and before
      // selectPlace, which reads places.
      this.title = title;
      this.places = EMPTY_PLACES;
      this.currentPlaces = places;

        this.history = new HistoryList(20);
    }

  public byte [] recordTypes;
    public int[] recordIds;

    public static final void init(MapController midlet) {
        BaseScreen.midlet = midlet;

        mainList = new List("", List.IMPLICIT);

        // setSelectCommand exists only from MIDP 2.0; on older devices the select command is added
        // as an ordinary command instead.
        if (MapApp.canMidp2) {
            mainList.setSelectCommand(selectCommand);
        } else {
            mainList.addCommand(selectCommand);
        }

        mainList.addCommand(backCommand);
        detailList = new List("", List.IMPLICIT);

        // Starts with nothing recorded, so the first setExtraCommands has nothing to remove.
        extraCommand = null;
        extraCommands = new Command[0];

        menuList = new List("", List.IMPLICIT);

        if (MapApp.canMidp2) {
            menuList.setSelectCommand(selectCommand);
        } else {
            menuList.addCommand(selectCommand);
        }

        menuList.addCommand(backCommand);

        messageForm = new Form("");
        messageText = new StringItem("", "");
        messageForm.append(messageText);
        messageForm.addCommand(backCommand);

        refreshers = new Vector();
    }

  public MapPoint[] getPlaces() {
      return places;
    }

    /**
     * recordTypes and recordIds are parallel arrays that share an index. Returns 0 when the type is
     * absent or when recordTypes or recordIds is still null.
     */
    public final int recordIdFor(byte recordType) {
        try {
            for (int i = 0; i < recordTypes.length; i++) {
                if (recordTypes[i] == recordType) {
                    return recordIds[i];
                }
            }
        } catch (NullPointerException e) {
                /* not a problem */
            }

        return 0;
    }

    /**
     * The listener passed as back receives the form's commands, including the Back command added
     * in init.
     */
    public static void showInfo(CommandListener back, String title, String desc) {
        messageForm.setTitle(title);
        messageText.setText(desc);
        messageForm.setCommandListener(back);
        midlet.display.setCurrent(messageForm);
    }

    protected final void readRecords(String storeName) {
        MapApp.readRecords(storeName, this);
    }

  protected final void notifyError(String message,
                                   String caption,
                                   String emptyPrompt,
                                   boolean showList) {
      Logger.log("Service.notifyError");
      Logger.error(message);

      // places is cleared even when showList is false; in that case currentPlaces and title keep
      // their old values.
      places = EMPTY_PLACES;


      if (!showList) {
          return;
      }

      currentPlaces = places;
	  title = caption;

      // emptyPrompt becomes the list title and caption its first row, so the user sees the caption
      // above an otherwise empty list.
      showPlaces(emptyPrompt, title, currentPlaces);
      midlet.display.setCurrent(detailList);
    }


  public abstract String getServiceUrl();

    public Image getIcon() {
        return null;
    }

    /**
     * Each earlier command is removed in its own try block, so a failure on one does not keep the
     * others on the list.
     */
    protected static final void setExtraCommands(final Command item,
            final Command[] cmds) {
        try {
            if (extraCommand != null) {
                detailList.removeCommand(extraCommand);
            }
        } catch (Exception e) {
        }

        for (int i = 0; i < extraCommands.length; i++) {
            try {
                detailList.removeCommand(extraCommands[i]);
            } catch (Exception e) {
            }
        }

        extraCommand = item;
        extraCommands = cmds;

        // On MIDP 2.0 item becomes the list's select command; on older devices it is added like
        // any other command.
        if (MapApp.canMidp2) {
            detailList.setSelectCommand(extraCommand);
        } else {
            detailList.addCommand(extraCommand);
        }

        for (int i = 0; i < extraCommands.length; i++) {
            detailList.addCommand(extraCommands[i]);
        }
    }

    /**
     * Reads the layout saveHistory writes: an int count, then that many UTF strings. A read error
     * stops quietly and keeps the entries already added. A negative count adds nothing.
     */
    public final void loadHistory(final DataInputStream in) {
        try {
            final int size = in.readInt();

            for (int i = 0; i < size; i++) {
                history.add(in.readUTF());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every history entry must be a String, or the cast throws.
     */
    public final void saveHistory(final DataOutputStream out) throws IOException {
        final int size = history.size();
        out.writeInt(size);

        for (int i = 0; i < size; i++) {
            out.writeUTF((String) history.get(i));
        }
    }

    public abstract void refresh();

    /**
     * noResultsString is used as the list title. When titleString is given it is row 0, so place i
     * sits at row i + 1, which is the offset selectPlace relies on.
     */
    public static final void showPlaces(final String noResultsString,
            final String titleString, final MapPoint[] places) {
        detailList.setTitle(noResultsString);

        TextUtils.clearList(detailList);

	if (titleString != null){
	  detailList.append(titleString, null);
	}

        for (int i = 0; i < places.length; i++) {
            detailList.append(places[i].name, places[i].icon);
        }

        detailList.setSelectedIndex(0, true);
    }

    /**
     * Parses Atom entries or RSS items that carry a geo:Point.
     */
    private MapPoint[] parseAtom(final String title, final String s, final int max) {
        // At most max entries are read; the Atom namespace in the text decides whether "entry" or
        // "item" elements are searched.
        int count = 0;
        int i = 0;
        MapPoint[] result = new MapPoint[max];
        boolean isAtom = s.indexOf("http://www.w3.org/2005/Atom") >= 0;

        try {
            String input = s;
	    String entryname  = null;
            for (; i < max; i++) {
                String tag = "entry";
                if (!isAtom) {
                  tag = "item";
                }

                String entry = TextUtils.extractXmlElement(
                                             input, tag, false,false);
	              	if (entry == null)  {
	                  break;
			}
            // Moves past the opening tag just read, so the next search finds the following
            // element; for "entry" this skips the 6 characters of "<entry".
            input = input.substring(input.indexOf("<" + tag)+tag.length()+1);

				   String text = null;
	    entryname = null;
	    try {
	        entryname = TextUtils.extractXmlElement(entry, "title", false, false);
	    } catch (Exception e) {
	    }
				   // An entry without its own title takes the title passed in.
				   if (entryname != null){
				     text = entryname;
				   } else {
				     text = title;
				   }

            String geoPoint = null;
            try {
                geoPoint = TextUtils.extractXmlElement(entry, "geo:Point", false, false);
            } catch (Exception e) {
            }
	    // Entries without a geo:Point are skipped but still count toward max, because i has
	    // already advanced.
	    if (geoPoint == null) {
                        continue;
		    }

	    // Longitude is read before latitude, and GeoPoint takes them in that order; a missing
	    // geo:long or geo:lat throws and ends the whole loop.
	    int lon = TextUtils.parseFixed(
			  TextUtils.extractXmlElement(geoPoint, "geo:long", false, false).trim(), 6);
	    int lat = TextUtils.parseFixed(
			  TextUtils.extractXmlElement(geoPoint, "geo:lat", false, false).trim(), 6);

            result[count++] = createPlace(text, new GeoPoint(lon, lat), entry, isAtom);
            }
        } catch (Exception ex) {
	            Logger.log("XML parsing ended, " + i + " places processed");
           }


        // Copies only the filled slots, so the result length equals the number of places created.
        MapPoint[] mapPoints = new MapPoint[count];
        System.arraycopy(result, 0, mapPoints, 0, count);
	return mapPoints;

    }

  protected final MapPoint[] parsePlaces(final String title,
                               final String s,
                               final int max,
                               final boolean group) {
        // Any text without a kml element is treated as Atom or RSS.
        if (s.indexOf("<kml") < 0) {
           return parseAtom(title, s, max);
        }

        int i = 0;
        MapPoint[] result = new MapPoint[max];
        int count = 0;


        try {
            String input = s;
            String name = null;
            // When the reply is a "Did you mean:" suggestion folder, every placemark is skipped
            // and the result is empty.
            boolean did_you_mean = s.indexOf("<Folder><name>Did you mean:</name>") >= 0;

            for (; i < max; i++) {
                String tag = "Placemark";

                String placemark = TextUtils.extractXmlElement(
                                           input, tag, false, false);
		    if (placemark == null) {
		       break;
		    }
                input = input.substring(input.indexOf("<" + tag) +
                        tag.length() + 1);

                name = null;
                try {
                    name = TextUtils.extractXmlElement(
                            placemark, "name", false, false);
                } catch (Exception e) {
                    /*
                     * this exception may occur if no name property is
                     * presented in a place descriptor
                     */
                }

                // A placemark may hold a point, a polygon and a line at once; each one found fills
                // its own slot in result.
                String point = null;
                String line = null;
                String polygon = null;

                // suggestion lists carry no places
                if (did_you_mean) {
                    System.gc();
                    continue;
                }

                try {
                    String pointElement = TextUtils.extractXmlElement(
                            placemark, "Point", false, false);
                    point = TextUtils.extractXmlElement(
                            pointElement, "coordinates", false, false);

                } catch (Exception e) {
                       /*
                        * This exception may occur if no coordinates
                        * property is presented in the XML
                        */
                }

                try {
                    String outer = TextUtils.extractXmlElement(
                            placemark, "Polygon", false, false);
                    outer = TextUtils.extractXmlElement(
                            outer, "outerBoundaryIs", false, false);
                    String linearring = TextUtils.extractXmlElement(
                            outer, "LinearRing", false, false);
                    polygon = TextUtils.extractXmlElement(
                            linearring, "coordinates", false, false).trim();

                    Logger.log("Extracted polygon from kml");
                } catch (Exception e) {
                }

                try {
                    String linestring = TextUtils.extractXmlElement(
                            placemark, "LineString", false, false);
                    line = TextUtils.extractXmlElement(
                            linestring, "coordinates", false, false).trim();
                    Logger.log("Extracted line from kml");
                } catch (Exception e) {
                }

		    if ((point == null) && (polygon == null) && (line == null)) {
		        continue;
		    }

                if (point != null) {
                    // KML coordinates read "lon,lat[,alt]"; for "13.4,52.5,0" delim1 is 4 and
                    // delim2 is 9, giving "13.4" and "52.5".
                    int delim1 = point.indexOf(",");

                    // A point without a comma ends the whole loop, not just this placemark.
                    if (delim1 < 0) {
                        break;
                    }

                    int lon =
              TextUtils.parseFixed(point.substring(0, delim1).trim(), 6);
                    int delim2 = point.indexOf(",", delim1 + 1);

                    // A point given as just "lon,lat" has no second comma, so latitude runs to the
                    // end of the string.
                    if (delim2 < 0) {
                        delim2 = point.length();
                    }

                    int lat =
              TextUtils.parseFixed(point.substring(delim1 + 1, delim2).trim(), 6);
                    result[count++] = createPlace(name, new GeoPoint(lon, lat), placemark);

                    // One placemark can fill up to three slots, so count is checked after each one
                    // to stop at max.
                    if (count >= max) {
                        break;
                    }
                }
		    // Polygon coordinates hold one "lon,lat[,alt]" tuple per line; each pass cuts out one
		    // line and moves delim3 past its newline.
		    if  (polygon != null) {
    	            int delim3 = 0;
    	            Vector points = new Vector();

        	              try {
        		       int lineEnd;
        		       do {
         		    lineEnd = polygon.indexOf('\n', delim3+1);

				      if (lineEnd < 0) {
		                      lineEnd = polygon.length();
				      }
				            String contentSrc = polygon.substring(delim3,lineEnd);
        		    delim3 = lineEnd+1;

        		    int delim1 = contentSrc.indexOf(',');
        		    // A line with no comma, such as a trailing blank line, ends this ring and
        		    // keeps the points read so far.
        		    if (delim1 < 0) break;
			              // Each value is parsed with ScaledDecimal, multiplied by 1000000 and
			              // converted to an integer before building the GeoPoint.
			              int lon = (int)(ScaledDecimal.parse(
                          contentSrc.substring(0,delim1).trim(),10))
                          .multiplyLong(1000000L).toLong();
    		    int delim2 = contentSrc.indexOf(',',delim1+1);
        		    if (delim2 < 0) delim2 = contentSrc.length();
		    		    int lat = (int)(ScaledDecimal.parse(
                          contentSrc.substring(delim1+1,delim2).trim(),10))
                          .multiplyLong(1000000L).toLong();

                    GeoPoint pointPoly = new GeoPoint(lon,lat);
        		points.addElement(pointPoly);
        	       } while (lineEnd != polygon.length());
	      			  } catch (java.lang.Exception e) {
	                       e.printStackTrace();
	      			  }
                    GeoPoint[] allPoints = new GeoPoint[points.size()];
                    points.copyInto(allPoints);
		    // the polygon's points are not turned into a place
                    result[count++] = null;

                    if (count >= max) {
                        break;
                     }
		   }

		   // Same per-line parse as the polygon, applied to the LineString coordinates.
		   if  (line != null) {
                    int delim3 = 0;
                    Vector points = new Vector();

	                     try {
                       int lineEnd;
                       do {
                           lineEnd = line.indexOf('\n', delim3+1);
                   	    if (lineEnd < 0) {
                        lineEnd = line.length();
				      }
				            String contentSrc = line.substring(delim3,lineEnd);
                       delim3 = lineEnd+1;

                       int delim1 = contentSrc.indexOf(',');
                       if (delim1 < 0) break;
		                 int lon = (int)(ScaledDecimal.parse(
                         contentSrc.substring(0,delim1).trim(),10))
                         .multiplyLong(1000000L).toLong();
        		              int delim2 = contentSrc.indexOf(',',delim1+1);
                       if (delim2 < 0) delim2 = contentSrc.length();
			             int lat = (int)(ScaledDecimal.parse(
			                 contentSrc.substring(delim1+1,delim2).trim(),10))
                         .multiplyLong(1000000L).toLong();

                    GeoPoint pointPoly = new GeoPoint(lon,lat);
                       points.addElement(pointPoly);

    	              } while (lineEnd != line.length());
	                      } catch (java.lang.Exception e) {
                    e.printStackTrace();
	                      }
                   GeoPoint[] allPoints = new GeoPoint[points.size()];
                   points.copyInto(allPoints);
               // the line's points are not turned into a place
                   result[count++] = null;

                   if (count >= max) {
                       break;
                      }
                    }
                // Runs after every placemark that gets this far.
                System.gc();
            }
        } 
        catch (Exception ex) {
		    // Any failure ends parsing and logs how far it got; places found before it are still
		    // returned.
		    Logger.log(ex,false,"some exception, parsing failed");

            Logger.log("XML parsing ended, " + i + " places processed");
           }

            // Slots filled for polygons and lines are null, so the returned array may hold null
            // entries next to real places.
            MapPoint[] mapPoints = new MapPoint[count];
            System.arraycopy(result, 0, mapPoints, 0, count);
	    return mapPoints;

    }

  /**
   * Returns null here; subclasses override it to turn a KML placemark into a place. Atom and RSS
   * entries use the four-argument form with the atom flag.
   */
  protected MapPoint createPlace(final String name,
                                 final GeoPoint point,
                                 final String desc) {
      return null;
    }

    protected MapPoint createPlace(final String name,
                                   final GeoPoint point,
                                   final String desc, boolean atom) {
      return null;
    }

    protected void onSelectionChanged() {
    }

    /**
     * Returns false only when there are no places. For each separator it calls onSelectionChanged
     * and selects the row after it (i + 1), so with several separators the last one decides the
     * selection.
     */
    public final boolean selectPlace() {
        if (places.length <= 0) {
            return false;
        }

        if (places[0] instanceof SpecialPlace) {
            for (int i = 0; i < places.length; i++) {
                if (places[i] == MapPoint.SEPARATOR) {
                    onSelectionChanged();
                    detailList.setSelectedIndex(i + 1, true);
                }
            }

            return true;
        }

        for (int i = 0; i < places.length; i++) {
            if (places[i] == MapPoint.SEPARATOR) {
                onSelectionChanged();
                detailList.setSelectedIndex(i + 1, true);
            }
        }

        return true;
    }

    public void onShow() {
    }

    /**
     * Releases the route store held by MapApp.
     */
    public static void releaseResources() {
        MapApp.routeStore.release();
    }
}
;
