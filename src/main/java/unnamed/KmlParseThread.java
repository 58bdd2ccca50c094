/*
 * Runs one worker thread that takes KmlCallback tasks from a queue and lets each one call this
 * object's KML parsing routines. Callers add tasks with addTask, which wakes the worker. The
 * worker passes itself to each task's process method, and a task can then call parseKml. parseKml
 * walks the stream with a kXML pull parser. It stores Style and StyleMap entries in VectorLayer's
 * static tables, sets the LookAt view on the callback's screen, and returns the Placemark layers
 * it collects through onParsed. Helper readers turn decimal-degree text into integer microdegrees,
 * and readGpsTrack separately reads a track element with its route points and timestamps.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class KmlParseThread extends Thread
{

    /*
     * parses KML (Keyhole Markup Language) using the kXML parser
     * 
     * tasks are added to a queue; when there is no task the thread waits,
     * when a new task is added the thread is woken up and works on the
     * tasks in a first-in-first-out fashion
     */

    private boolean finished;
    /**
     * Pending tasks. The queue is guarded by this object's monitor, which is also the lock used by
     * wait and notify in run, addTask and shutdown.
     */
    private ObjectList taskQueue;

    public KmlParseThread()
    {
        taskQueue = new ObjectList();
    }

    /**
     * Loops until shutdown sets finished. Each pass holds the monitor, waits once if the queue is
     * empty, then takes the first task and runs process while still holding the lock. Because of
     * that, addTask and shutdown block until the running task returns.
     */
    public final void run()
    {
        KmlCallback task = null;
        try
        {
            while (!isFinished())
            {
                synchronized (this)
                {
                    if (taskQueue.isEmpty())
                    {
                        try
                        {
                            // Waiting releases the monitor, so addTask can append and notify.
                            // After waking, the pass goes straight to removeFirst instead of
                            // checking the queue again.
                            wait();
                        } catch (InterruptedException e)
                        {
                            // An interrupt is only logged. The pass still tries to take a task,
                            // and then the loop checks finished again.
                            Logger.log(e, false, "InterruptedEx");
                        }
                    }
                    // A null from removeFirst, for example after shutdown cleared the queue and
                    // sent a wakeup, is simply skipped.
                    if ((task = (KmlCallback) taskQueue.removeFirst()) != null)
                        task.process(this);
                }
            }
        }
        catch (Exception e)
        {
            // An exception thrown out of a task ends the loop and with it the worker thread. Any
            // tasks still queued are then never processed.
            Logger.log(e, false, "Exception while downloading and parsing with kXML");
        }
    }

    /**
     * Appends the task while holding the monitor and wakes the worker if it is waiting. If the
     * worker is busy, the task waits in the queue for a later pass.
     */
    public final synchronized void addTask(KmlCallback task)
    {
        taskQueue.add(task);
        notify();
    }

    /**
     * Synchronized so that the worker thread sees the flag that shutdown sets from another thread.
     */
    private synchronized boolean isFinished()
    {
        return finished;
    }

    /**
     * Drops pending tasks, sets the stop flag, and wakes a waiting worker so it can leave the
     * loop. A task that is already running finishes first, because this method needs the monitor
     * that the worker holds.
     */
    public final synchronized void shutdown()
    {
        clearQueue();
        finished = true;
        notify();
    }

    private synchronized void clearQueue()
    {
        taskQueue.clear();
    }

    /**
     * Called with the parser on a StyleMap start tag. Builds a NamedTable named by the id
     * attribute, mapping each key text to its styleUrl text without the first character. A pair is
     * stored once both parts have been seen, and then both are reset. Example: key normal with
     * styleUrl #red gives the entry normal -> red.
     */
    private static NamedTable readStyleMap(KXmlParser pullParser)
            throws IOException, XmlPullParserException
    {
        String id = pullParser.getAttributeValue(null, "id");
        NamedTable result = new NamedTable(id);
        String key = null;
        String val = null;
        int eventType = pullParser.next();
        // Stops at the next event whose name is StyleMap, which after the start tag is its end
        // tag.
        while (!"StyleMap".equals(pullParser.getName()))
        {
            switch (eventType)
            {
            case XmlPullParser.START_TAG:
                if ("key".equals(pullParser.getName()))
                {
                    key = pullParser.nextText();
                }
                else if ("styleUrl".equals(pullParser.getName()))
                {
                    // substring(1) drops the first character, such as the '#' of a local
                    // reference. An empty styleUrl throws here, and the exception reaches
                    // parseKml's catch.
                    val = pullParser.nextText().substring(1);
                }
                break;
            }
            if ((key != null) && (val != null))
            {
                result.entries.put(key, val);
                key = null;
                val = null;
            }
            eventType = pullParser.next();
        }
        return result;
    }

    /**
     * Called with the parser on a Style start tag and reads up to the matching end tag. It keeps
     * only the href inside an Icon element, wrapped in an IconStyle; scale text is read and
     * discarded. A Style without an Icon yields a KmlStyle whose iconStyle is null.
     */
    private KmlStyle readStyle(KXmlParser pullParser)
            throws IOException, XmlPullParserException
    {
        String id = pullParser.getAttributeValue(null, "id");
        IconStyle iconStyle = null;
        int eventType = pullParser.next();
        // reading stops at the Style end tag
        while (eventType != XmlPullParser.END_TAG || !"Style".equals(pullParser.getName()))
        {
            switch (eventType)
            {
            case XmlPullParser.START_TAG:
                if ("Icon".equals(pullParser.getName()))
                {
                    String href = null;
                    eventType = pullParser.next();
                    while (eventType != XmlPullParser.END_TAG && !"Icon".equals(pullParser.getName()))
                    {
                        switch (eventType)
                        {
                        case XmlPullParser.START_TAG:
                            if ("scale".equals(pullParser.getName()))
                            {
                                pullParser.nextText();
                            }
                            else if ("href".equals(pullParser.getName()))
                            {
                                href = pullParser.nextText();
                            }
                            break;
                        }
                        eventType = pullParser.next();
                    }
                    // Created even when no href was found, so href may be null.
                    iconStyle = new IconStyle(href);
                }
                break;
            }
            eventType = pullParser.next();
        }
        return new KmlStyle(id, iconStyle);
    }

    /**
     * Reads a whole KML stream. Placemarks become VectorLayer entries, Style and StyleMap go into
     * VectorLayer's shared tables, and a LookAt outside a Placemark sets the view on the callback.
     * The callback must then be a BaseScreen; otherwise the cast throws and parsing stops.
     * Whatever happens, the reader is closed and onParsed receives the placemarks gathered so far,
     * so an error yields a partial list.
     */
    public final void parseKml(InputStreamReader reader, int screenType, final KmlCallback kmlCallback)
    {
        KXmlParser pullParser = new KXmlParser();
        Vector placemarks = new Vector();
        VectorLayer placemark = null;
        try
        {
            pullParser.setInput(reader);
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    if (pullParser.getName().equals("Placemark"))
                    {
                        // A placemark that fails to read comes back null and is dropped. Each kept
                        // placemark gets allocateCaches before it is stored.
                        if ((placemark = readPlacemark(pullParser, screenType)) != null)
                        {
                            placemark.allocateCaches();
                            placemarks.addElement(placemark);
                        }
                    }
                    else if (!(pullParser.getName().equals("kml")
                                    || pullParser.getName().equals("Document")
                                    || pullParser.getName().equals("Folder")) 
                                    )
                        if (pullParser.getName().equals("LookAt"))
                        {
                            // Defaults used when LookAt lacks these children: longitude 0,
                            // latitude 0, range 1000.
                            int lon = 0;
                            int lat = 0;
                            double range = 1000;
                            // Scans up to the LookAt end tag and collects the values. After the
                            // loop they are written to the callback's location and radius.
                            for (int type = pullParser.next(); type != XmlPullParser.END_TAG
                                    || !pullParser.getName().equals("LookAt"); type = pullParser
                                    .next())
                            {
                                switch (type)
                                {
                                case XmlPullParser.START_TAG:
                                {
                                    if (pullParser.getName().equals("longitude"))
                                    {
                                        // The parsed degrees are multiplied by 1000000 and cast to
                                        // int, giving microdegrees; for example 13.405 gives
                                        // 13405000.
                                        lon = (int) ScaledDecimal.parse(
                                                pullParser.nextText().trim(), 10)
                                                .multiplyLong(1000000).toLong();

                                    }
                                    else if (pullParser.getName().equals("latitude"))
                                    {
                                        lat = (int) ScaledDecimal.parse(
                                                pullParser.nextText().trim(), 10)
                                                .multiplyLong(1000000).toLong();

                                    }
                                    else if (pullParser.getName().equals("range"))
                                    {
                                        try
                                        {
                                            // A malformed range is logged and reset to 1000.
                                            // Malformed longitude or latitude text instead throws
                                            // out to the outer catch and ends the parse.
                                            range = Double.parseDouble(pullParser.nextText().trim());
                                        } catch (NumberFormatException nfe)
                                        {
                                            Logger.log(nfe, false, "could not parse range in readKMLforKML lookAt element");
                                            range = 1000.0;

                                        }
                                    }
                                }

                                }
                            }
                            ((BaseScreen) kmlCallback).location = new GeoPoint(
                                    lon, lat);
                            ((BaseScreen) kmlCallback).radius = range;

                        }
                        else if ("Style".equals(pullParser.getName()))
                        {
                            // Styles are registered by id in VectorLayer's static table, so they
                            // stay available beyond this parse call.
                            KmlStyle style = readStyle(pullParser);
                            VectorLayer.putStyle(style.id, style);
                        }
                        else if ("StyleMap".equals(pullParser.getName()))
                        {
                            NamedTable styleMap = readStyleMap(pullParser);
                            VectorLayer.putStyleGroup(styleMap.name, styleMap);
                        }
                        else
                        {
                            // Any other element is passed over together with all its children.
                            // kml, Document and Folder are not skipped, so their children are
                            // still visited.
                            pullParser.skipSubTree();
                        }
                }
                eventType = pullParser.next();
            }
        } catch (Exception e)
        {
            Logger.log(e, false, "Exception while parsing");
        }
        finally
        {
            try
            {
                // Closed in finally, so the stream is released on success and on failure alike,
                // before the callback is told.
                reader.close();
            } catch (Exception e)
            {
                Logger.log(e, false, "Couldn't close InputStreamReader");
            }
            // onParsed runs exactly once per parseKml call, even after an exception.
            kmlCallback.onParsed(placemarks);
        }
    }

    /**
     * Called on a Placemark start tag and reads events up to its end tag. It fills a new
     * VectorLayer with the styleUrl, Point, Polygon and LineString geometry, description as title,
     * address as description, name as label, Snippet as link, and LookAt as the placemark's own
     * view. Any exception is logged and returns null.
     */
    private VectorLayer readPlacemark(KXmlParser pullParser, int screenType)
    {
        VectorLayer placemark = null;
        try
        {
            int eventType = pullParser.next();
            // Passes true as the last constructor argument only for screen types 3 and 4.
            placemark = new VectorLayer(screenType, "", MapPoint.getMarkerImage(1),(screenType == 4 || screenType == 3));
            while (eventType != XmlPullParser.END_TAG
                    || !pullParser.getName().equals("Placemark"))
            {
                if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("styleUrl"))
                {
                    // Stored exactly as written, including any leading '#', unlike readStyleMap,
                    // which strips the first character.
                    placemark.iconStyle = pullParser.nextText();
                }
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("Point"))
                {
                    // Each geometry element is added as it is met, so one placemark can hold
                    // several. A null returned by a helper is passed on unchanged.
                    placemark.addPoint(readPoint(pullParser));
                }
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("Polygon"))
                {
                    placemark.addPolygon(readPolygon(pullParser));
                }
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("LineString"))
                {
                    placemark.addLine(readLineString(pullParser));
                }
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("description"))
                    placemark.title = pullParser.nextText();
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("address"))
                    placemark.description = pullParser.nextText();
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("name"))
                {
                    placemark.setLabel(pullParser.nextText());
                }
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("Snippet"))
                {
                    // Keeps the text after the first <br/>, skipping its five characters. For
                    // example, 'Shop<br/> page' gives 'page'. Without the tag, the whole stripped
                    // text is used.
                    String tmp = TextUtils.stripCdata(pullParser.nextText());
                    int ix;
                    if ((ix = tmp.indexOf("<br/>")) >= 0)
                    {
                        placemark.link = tmp.substring(ix + 5).trim();
                    }
                    else
                    {
                        placemark.link = tmp;
                    }
                }
                else if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("LookAt"))
                {
                    // Same LookAt reading as in parseKml, but the view is stored on this placemark
                    // instead of on the screen.
                    int lon = 0;
                    int lat = 0;
                    double range = 1000;
                    for (int type = pullParser.next(); type != XmlPullParser.END_TAG
                            || !pullParser.getName().equals("LookAt"); type = pullParser
                            .next())
                    {
                        switch (type)
                        {
                        case XmlPullParser.START_TAG:
                        {
                            if (pullParser.getName().equals("longitude"))
                            {
                                lon = (int) ScaledDecimal.parse(
                                        pullParser.nextText().trim(), 10)
                                        .multiplyLong(1000000).toLong();

                            }
                            else if (pullParser.getName().equals("latitude"))
                            {
                                lat = (int) ScaledDecimal.parse(
                                        pullParser.nextText().trim(), 10)
                                        .multiplyLong(1000000).toLong();

                            }
                            else if (pullParser.getName().equals("range"))
                            {
                                try
                                {
                                    range = Double.parseDouble(pullParser.nextText().trim());
                                } catch (NumberFormatException nfe)
                                {
                                    Logger.log(nfe, false,"could not parse range in readKMLforKML lookAt element");
                                    range = 1000.0;

                                }
                            }
                        }
                        }
                    }
                    placemark.location = new GeoPoint(lon, lat);
                    placemark.radius = range;
                }

                eventType = pullParser.next();
            }

        } catch (Exception e)
        {
            // placemark is null only if the first next call or the constructor threw.
            String debug = placemark == null ? " " : placemark.name;
            Logger.log(e, false, "caught in readPlacemark() " + debug);
            return null;
        }
        return placemark;
    }

    /**
     * Reads up to the Point end tag; if several coordinates elements appear, the last one wins.
     * Exceptions are swallowed, and the point read so far, or null, is returned.
     */
    private GeoPoint readPoint(KXmlParser pullParser)
    {
        GeoPoint result = null;
        String coordinatesString;
        try
        {
            int eventType = pullParser.next();
            while (eventType != XmlPullParser.END_TAG
                    || !pullParser.getName().equals("Point"))
            {
                if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("coordinates"))
                {
                    coordinatesString = pullParser.nextText();
                    result = parseCoordinate(coordinatesString);
                }
                eventType = pullParser.next();
            }
        } catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Like readPoint, but parses a list of coordinates. Returns null on any exception, or if no
     * coordinates element appeared.
     */
    private GeoPoint[] readLineString(KXmlParser pullParser)
    {
        GeoPoint[] result = null;
        String coordinatesString;
        try
        {
            int eventType = pullParser.next();
            while (eventType != XmlPullParser.END_TAG
                    || !pullParser.getName().equals("LineString"))
            {
                if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("coordinates"))
                {
                    coordinatesString = pullParser.nextText();
                    result = parseCoordinates(coordinatesString);
                }
                eventType = pullParser.next();
            }
        } catch (Exception e)
        {
            return null;
        }
        return result;
    }

    /**
     * Looks for coordinates elements at any depth inside the Polygon. With outer and inner
     * boundaries, the last ring read replaces the earlier ones.
     */
    private GeoPoint[] readPolygon(KXmlParser pullParser)
    {
        GeoPoint[] result = null;
        String coordinatesString;
        try
        {
            int eventType = pullParser.next();
            while (eventType != XmlPullParser.END_TAG
                    || !pullParser.getName().equals("Polygon"))
            {
                if (eventType == XmlPullParser.START_TAG
                        && pullParser.getName().equals("coordinates"))
                {
                    coordinatesString = pullParser.nextText();
                    result = parseCoordinates(coordinatesString);
                }

                eventType = pullParser.next();
            }
        } catch (Exception e)
        {
            return null;
        }
        return result;
    }

    /**
     * Splits KML tuple text into GeoPoints. A tuple ends at the next newline, at the next space if
     * no newline follows, or at the end of the string. Example: '1.5,2.5,0 3,4' yields
     * (1500000,2500000) and then (3000000,4000000).
     */
    private static GeoPoint[] parseCoordinates(String coordinateString)
    {
        if (coordinateString == null)
            return null;
        Vector points = new Vector();
        try
        {
            int first = 0;
            int last = 0;
            String point = null;
            do
            {
                // The search starts at first + 1, so a separator sitting at first stays in the
                // tuple and is removed later by trim.
                last = coordinateString.indexOf('\n', first + 1);
                if (last == -1)
                    last = coordinateString.indexOf(' ', first + 1);
                if (last < 0)
                    last = coordinateString.length();
                point = coordinateString.substring(first, last);

                first = last + 1;
                int firstComma;
                // A tail with no comma, such as trailing whitespace, ends the scan here.
                if ((firstComma = point.indexOf(',')) < 0)
                    break;
                int lon = (int) ScaledDecimal.parse(
                        point.substring(0, firstComma).trim(), 10).multiplyLong(
                        1000000).toLong();
                int lastComma = point.indexOf(',', firstComma + 1);
                // Latitude runs up to the second comma, or to the end of a tuple without altitude.
                if (lastComma < 0)
                    lastComma = point.length();
                int lat = (int) ScaledDecimal.parse(
                        point.substring(firstComma + 1, lastComma).trim(), 10)
                        .multiplyLong(1000000).toLong();

                points.addElement(new GeoPoint(lon, lat));
            } while (last != coordinateString.length());
        } catch (Exception e)
        {
            // The points parsed before the failure are kept.
            e.printStackTrace();
        }

        // Built from whatever was collected, so the result is an empty array rather than null when
        // nothing parsed.
        GeoPoint[] result = new GeoPoint[points.size()];
        points.copyInto(result);
        return result;
    }

    /**
     * Parses one 'lon,lat[,alt]' tuple into microdegrees. Returns null for null input, for text
     * without a comma, or when parsing fails. Example: ' 10.25,-3.5,100 ' gives (10250000,
     * -3500000).
     */
    private static GeoPoint parseCoordinate(String coordinateString)
    {
        GeoPoint point = null;
        if (coordinateString == null)
            return null;

        try
        {
            int firstComma, lastComma;
            if ((firstComma = coordinateString.indexOf(",")) < 0)
                return null;
            int lon = (int) ScaledDecimal.parse(
                    coordinateString.substring(0, firstComma).trim(), 10)
                    .multiplyLong(1000000).toLong();
            if ((lastComma = coordinateString.indexOf(",", firstComma + 1)) < 0)
            {
                // Without an altitude, the latitude runs to the end of the text.
                lastComma = coordinateString.length();
            }
            int lat = (int) ScaledDecimal.parse(
                    coordinateString.substring(firstComma + 1, lastComma).trim(), 10).multiplyLong(
                    1000000).toLong();

            point = new GeoPoint(lon, lat);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return point;
    }

    /**
     * Reads a track element into a GpsTrack: the user name, the route_points count that sizes the
     * arrays, a four-value bounding box, and the route lines. The route loop is bounded by
     * result.points.length. An unparsable count allocates zero and returns the track at once; any
     * other exception is logged and returns null.
     */
    public GpsTrack readGpsTrack(KXmlParser pullParser)
    {
        try
        {
            int eventType = pullParser.next();
            GpsTrack result = new GpsTrack();

            while (eventType != XmlPullParser.END_TAG
                    || !pullParser.getName().equals("track"))
            {
                if ((eventType == XmlPullParser.START_TAG)
                        && pullParser.getName().equals("user"))
                {
                    result.userName = pullParser.nextText();
                }
                else if ((eventType == XmlPullParser.START_TAG)
                        && pullParser.getName().equals("route_points"))
                {
                    String tmp = pullParser.nextText();
                    try
                    {
                        result.allocate(Integer.parseInt(tmp));
                    } catch (Exception ex)
                    {
                        result.allocate(0);
                        return result;
                    }
                }
                else if ((eventType == XmlPullParser.START_TAG)
                        && pullParser.getName().equals("route_bbox"))
                {
                    // Expects min lon, min lat, max lon, max lat in that order. Fewer than four
                    // values or a bad number leaves both corners null.
                    String[] minmax = TextUtils.split(pullParser.nextText(), ',');
                    try
                    {
                        result.bboxMin = new GeoPoint(TextUtils.parseFixed(minmax[0], 6), TextUtils.parseFixed(
                                minmax[1], 6));
                        result.bboxMax = new GeoPoint(TextUtils.parseFixed(minmax[2], 6), TextUtils.parseFixed(
                                minmax[3], 6));
                    } catch (Exception ex)
                    {
                        result.bboxMax = null;
                        result.bboxMin = null;
                    }
                }
                else if ((eventType == XmlPullParser.START_TAG)
                        && pullParser.getName().equals("route"))
                {
                    String tmp = pullParser.nextText();
                    String[] points = TextUtils.split(tmp, '\n');
                    // Filled up to the smaller of the route point count and the number of lines.
                    // Each line holds six space-separated fields: lon, lat, speed, heading, altitude,
                    // time. A line that throws stops partway, so earlier fields of that index may
                    // already be set.
                    for (int i = 0; i < result.points.length; i++)
                    {
                        if (i >= points.length)
                            break;
                        String[] pa = TextUtils.split(points[i], ' ');
                        try
                        {
                            int lon = TextUtils.parseFixed(pa[0].trim(), 6);
                            int lat = TextUtils.parseFixed(pa[1].trim(), 6);
                            GeoPoint gp = new GeoPoint(lon, lat);
                            result.points[i] = gp;
                            result.speedTexts[i] = pa[2];
                            result.headingTexts[i] = pa[3];
                            result.altitudeTexts[i] = pa[4];
                            // parseTimestamp may return null for a malformed time.
                            result.times[i] = parseTimestamp(pa[5]);
                        } catch (Exception ex)
                        {
                        }
                    }
                }
                eventType = pullParser.next();
            }
            return result;
        } catch (Exception e)
        {
            Logger.log(e, false, "caught in readGPSTrack() ");
            return null;
        }
    }

    /**
     * Parses text shaped like YYYY-MM-DDTHH:MM:SS into a Calendar in the default zone. Fields that
     * are not set, such as milliseconds, keep the current time's values. Text without a T makes
     * sa[1] throw before the try, and the exception goes to the caller.
     */
    private static Calendar parseTimestamp(String s)
    {
        Calendar result = Calendar.getInstance();
        String[] sa = TextUtils.split(s, 'T');
        String[] datefields = TextUtils.split(sa[0], '-');
        String[] timefields = TextUtils.split(sa[1], ':');
        try
        {
            result.set(Calendar.YEAR, Integer.valueOf(datefields[0]).intValue());
            // Calendar months are zero-based
            result.set(Calendar.MONTH, Integer.valueOf(datefields[1]).intValue() - 1);
            result.set(Calendar.DATE, Integer.valueOf(datefields[2]).intValue());
            result.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timefields[0]).intValue());
            result.set(Calendar.MINUTE, Integer.valueOf(timefields[1]).intValue());
            // Only the first two characters of the seconds are used, so fractions and a zone
            // suffix such as Z are dropped.
            result.set(Calendar.SECOND, Integer.valueOf(timefields[2].substring(0, 2)).intValue());

        } catch (Exception ex)
        {
            return null;
        }

        return result;
    }
}
