/*
 * Stand-in for the operator friend finder (friendlist.php, kmlp.php, kmlpf.php); part of the stand-in web server (see StandInServer).
 * The friends and the caller's own position come from data/ff-friends.txt; a friend's id is its phone number.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class FriendFinderService implements Service {

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (!path.startsWith("/mps/")) {
            return false;
        }
        List<String[]> friends = new ArrayList<String[]>();
        String[] me = null;
        for (String line : Files.readAllLines(new File(server.dataDir, "ff-friends.txt").toPath())) {
            String[] f = line.trim().split(" +");
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            if (f[0].equals("me")) {
                me = new String[] {"Me", "Me", "4", f[1], f[2]};
            } else {
                friends.add(f);
            }
        }
        StringBuilder out = new StringBuilder();
        if (path.endsWith("/friendlist.php")) {
            for (String[] f : friends) {
                out.append(f[0]).append(' ').append(f[1]).append(' ').append(f[2]).append('\n');
            }
            StandInServer.reply(ex, 200, StandInServer.utf8(friends.isEmpty() ? "no friends" : out.toString()), "text/plain; charset=utf-8");
            return true;
        }
        if (path.endsWith("/kmlp.php")) {
            placemark(out, me, false);
        } else if (path.endsWith("/kmlpf.php")) {
            List<String> asked = Arrays.asList((query.containsKey("friend") ? query.get("friend") : "").split(","));
            for (String[] f : friends) {
                if (asked.contains(f[0])) {
                    placemark(out, f, true);
                }
            }
        } else {
            return false;
        }
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                + out + "</Document></kml>\n";
        StandInServer.reply(ex, 200, StandInServer.utf8(kml), "application/vnd.google-earth.kml+xml");
        return true;
    }

    /** One friend as a Placemark named by its id, at "lon,lat,0"; with number, its id as the Snippet's phone number. */
    private static void placemark(StringBuilder out, String[] f, boolean number) {
        out.append("<Placemark><name>").append(f[0]).append("</name><description>").append(f[1]).append("</description>");
        if (number) {
            // The app takes the text after the first "<br/>" of the Snippet as the phone number.
            out.append("<Snippet>").append(f[1]).append("&lt;br/&gt;").append(f[0]).append("</Snippet>");
        }
        out.append("<Point><coordinates>").append(f[4]).append(',').append(f[3])
                .append(",0</coordinates></Point></Placemark>\n");
    }
}
