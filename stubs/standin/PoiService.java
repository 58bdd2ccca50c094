/*
 * Stand-in for the POI service (poiservices.php, icons, poi.php) and the FON and Wikimapia place layers; part of the stand-in web server (see StandInServer).
 * Data: data/poi-services.txt (the service tree, one token a line), data/poi-places.txt (lines
 * "kind;lat;lon;name[;phone]", kind = a category label of the tree, "hotspots" or "wiki").
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

final class PoiService implements Service {

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String text = "text/plain; charset=utf-8";
        if (path.endsWith("/poiservices.php")) {
            String tree = read(server, "poi-services.txt");
            String version = Integer.toHexString(tree.hashCode());
            // An empty reply tells the app its stored tree (echoed as version) is still current.
            StandInServer.reply(ex, 200, StandInServer.utf8(version.equals(query.get("version")) ? "" : version + "\n" + tree), text);
        } else if (path.matches(".*/osm/\\d+m?\\.png")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            StandInServer.reply(ex, 200, icon(Integer.parseInt(name.replaceAll("\\D", "")), name.contains("m")), "image/png");
        } else if (path.endsWith("/poi.php")) {
            List<String> cats = Arrays.asList(query.get("cat").split(","));
            StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document>\n");
            for (String[] p : places(server, cats, query.get("BBOX").split(","), Integer.parseInt(query.get("max")))) {
                // No Style is given, so the app asks for the marker icon <type>m.png of "#style<type+1>".
                String name = p[3].replace("&", "&amp;").replace("<", "&lt;");
                kml.append("<Placemark><name>").append(name).append("</name><description>").append(p[0]).append("</description>");
                if (p.length > 4) {
                    // The app takes the text after the first "<br/>" of the Snippet as the phone number.
                    kml.append("<Snippet>").append(name).append("&lt;br/&gt;").append(p[4]).append("</Snippet>");
                }
                kml.append("<styleUrl>#style").append(type(server, p[0]) + 1)
                        .append("</styleUrl><Point><coordinates>").append(p[2]).append(',').append(p[1]).append(",0</coordinates></Point></Placemark>\n");
            }
            byte[] body = StandInServer.utf8(kml.append("</Document></kml>\n").toString());
            StandInServer.replyKml(ex, body, "yes".equals(query.get("gzip")));
        } else if (path.endsWith("/hotspots.php")) {
            // FonPlaces: a header line, then lat,lon,"name" per line inside bbox=w,s,e,n.
            StringBuilder out = new StringBuilder("lat,lon,name\n");
            for (String[] p : places(server, Arrays.asList("hotspots"), query.get("bbox").split(","), Integer.parseInt(query.get("limit")))) {
                out.append(p[1]).append(',').append(p[2]).append(",\"").append(p[3]).append("\"\n");
            }
            StandInServer.reply(ex, 200, StandInServer.utf8(out.toString()), text);
        } else if (path.endsWith("/wikiplaces.php")) {
            // WikimapiaPlaces (PlaceItem): lat,lon,"name" per line inside x1..x2, y1..y2.
            String[] box = {query.get("x1"), query.get("y1"), query.get("x2"), query.get("y2")};
            StringBuilder out = new StringBuilder();
            for (String[] p : places(server, Arrays.asList("wiki"), box, Integer.parseInt(query.get("l")))) {
                out.append(p[1]).append(',').append(p[2]).append(",\"").append(p[3]).append("\"\n");
            }
            StandInServer.reply(ex, 200, StandInServer.utf8(out.toString()), text);
        } else {
            return false;
        }
        return true;
    }

    private static String read(StandInServer server, String name) throws IOException {
        return new String(Files.readAllBytes(new File(server.dataDir, name).toPath()), "UTF-8");
    }

    /** The data file's places of the given kinds inside the box (lon,lat,lon,lat, corners in any order), at most max. */
    private static List<String[]> places(StandInServer server, List<String> kinds, String[] box, int max) throws IOException {
        double x1 = Double.parseDouble(box[0]), y1 = Double.parseDouble(box[1]), x2 = Double.parseDouble(box[2]), y2 = Double.parseDouble(box[3]);
        List<String[]> found = new ArrayList<String[]>();
        for (String line : read(server, "poi-places.txt").split("\n")) {
            String[] p = line.trim().split(";", 5);
            if (p.length < 4 || found.size() >= max || !kinds.contains(p[0])) {
                continue;
            }
            double lat = Double.parseDouble(p[1]), lon = Double.parseDouble(p[2]);
            if (lon >= Math.min(x1, x2) && lon <= Math.max(x1, x2) && lat >= Math.min(y1, y2) && lat <= Math.max(y1, y2)) {
                found.add(p);
            }
        }
        return found;
    }

    /** The icon type of the tree entry whose category label is cat (LayerEntry value|type|id|category|...). */
    private static int type(StandInServer server, String cat) throws IOException {
        for (String line : read(server, "poi-services.txt").split("\n")) {
            String[] f = line.trim().split("\\|");
            if (f.length > 3 && f[3].equals(cat)) {
                return Integer.parseInt(f[1]);
            }
        }
        return 0;
    }

    /** A 14x14 tree icon (square) or 16x16 marker (disc) in a colour and with a digit from the type number. */
    private static byte[] icon(int type, boolean marker) throws IOException {
        int size = marker ? 16 : 14;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((type * 0.27f) % 1f, 0.8f, 0.85f));
        if (marker) {
            g.fillOval(0, 0, size - 1, size - 1);
        } else {
            g.fillRect(0, 0, size, size);
        }
        g.setColor(Color.WHITE);
        g.setFont(g.getFont().deriveFont(java.awt.Font.BOLD, 10f));
        g.drawString(String.valueOf(type % 10), size / 2 - 3, size / 2 + 4);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
