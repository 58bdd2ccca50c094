/*
 * Stand-in for the KML service (unzipkml.php) and its NetworkLink data; part of the stand-in web server (see StandInServer).
 * unzipkml.php?url=U fetches U: an http URL names a file of the data folder by its last path part, any
 * other text is a local path (file:/// allowed). A URL with BBOX=w,s,e,n is a NetworkLink request and
 * gets the file's placemarks whose point lies inside the box. gzip=yes packs the reply; a file that
 * is not there answers 404.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

final class KmlService implements Service {

    private static final Pattern PLACEMARK = Pattern.compile("<Placemark>.*?</Placemark>", Pattern.DOTALL);
    private static final Pattern POINT = Pattern.compile("<Point>\\s*<coordinates>\\s*([-0-9.]+)\\s*,\\s*([-0-9.]+)");

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (!path.endsWith("/unzipkml.php")) {
            return false;
        }
        String url = query.containsKey("url") ? query.get("url") : "";
        File file;
        String bbox = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URI uri = URI.create(url);
            String p = uri.getPath() == null ? "" : uri.getPath();
            file = new File(server.dataDir, p.substring(p.lastIndexOf('/') + 1));
            bbox = StandInServer.query(uri.getRawQuery()).get("BBOX");
        } else {
            file = new File(url.startsWith("file://") ? url.substring(7) : url);
        }
        if (!file.isFile()) {
            StandInServer.reply(ex, 404, StandInServer.utf8("not found: " + url), "text/plain");
            return true;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (bbox != null) {
            body = StandInServer.utf8(inBox(new String(body, "UTF-8"), bbox));
        }
        StandInServer.replyKml(ex, body, "yes".equals(query.get("gzip")));
        return true;
    }

    /** A KML document of the placemarks whose point lies inside "west,south,east,north". */
    static String inBox(String kml, String bbox) {
        String[] b = bbox.split(",");
        double w = Double.parseDouble(b[0]), s = Double.parseDouble(b[1]), e = Double.parseDouble(b[2]), n = Double.parseDouble(b[3]);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
        Matcher m = PLACEMARK.matcher(kml);
        while (m.find()) {
            Matcher p = POINT.matcher(m.group());
            if (p.find()) {
                double lon = Double.parseDouble(p.group(1)), lat = Double.parseDouble(p.group(2));
                if (lon >= w && lon <= e && lat >= s && lat <= n) {
                    out.append(m.group()).append('\n');
                }
            }
        }
        return out.append("</Document></kml>\n").toString();
    }
}
