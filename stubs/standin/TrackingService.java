/*
 * Stand-in for the web tracking server (login, location.set, friends, history); part of the stand-in web server (see StandInServer).
 * Users come from data/tracking-users.txt; sessions, last positions and position history are kept in memory.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

final class TrackingService implements Service {

    /** One stored position. */
    private static final class Fix {
        final double lat, lon;
        final String spd, hd, alt;
        final long time = System.currentTimeMillis();

        Fix(Map<String, String> q) {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
            spd = q.containsKey("spd") ? q.get("spd") : "0";
            hd = q.containsKey("hd") ? q.get("hd") : "0";
            alt = q.containsKey("alt") ? q.get("alt") : "0";
        }
    }

    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, List<Fix>> history = new HashMap<String, List<Fix>>();

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String m = query.get("m");
        if (m == null || !Arrays.asList("login", "location.set", "location.get.friends", "location.get.fp", "friend.list",
                "location.get.history").contains(m)) {
            return false;
        }
        Map<String, String[]> users = new HashMap<String, String[]>();
        for (String line : Files.readAllLines(new File(server.dataDir, "tracking-users.txt").toPath())) {
            if (!line.startsWith("#") && line.trim().length() > 0) {
                String[] f = (line + " ").split(";");
                users.put(f[0], f);
            }
        }
        StandInServer.reply(ex, 200, StandInServer.utf8(answer(m, query, users)), "text/xml; charset=utf-8");
        return true;
    }

    private synchronized String answer(String m, Map<String, String> q, Map<String, String[]> users) {
        if (m.equals("login")) {
            String[] u = users.get(q.get("user"));
            if (u == null || !u[1].equals(q.get("tid"))) {
                return status(true, "Wrong user name or tracking id");
            }
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, u[0]);
            return status(false, sid);
        }
        String me = sessions.get(q.get("sid"));
        if (me == null) {
            return status(true, "Not logged in");
        }
        List<String> friends = Arrays.asList(users.get(me)[5].trim().split(","));
        StringBuilder out = new StringBuilder();
        if (m.equals("location.set")) {
            if (q.containsKey("lat") && q.containsKey("lon")) {
                List<Fix> h = history.get(me);
                if (h == null) {
                    history.put(me, h = new ArrayList<Fix>());
                }
                h.add(new Fix(q));
            }
            return status(false, "OK");
        } else if (m.equals("friend.list")) {
            int n = 0;
            for (String f : friends) {
                String[] u = users.get(f);
                if (u != null) {
                    n++;
                    out.append("<user username=\"").append(u[0]).append("\" fullname=\"").append(u[2])
                            .append("\" email=\"").append(u[3]).append("\"/>\n");
                }
            }
            return "<gmaptrack><users totalCount=\"" + n + "\">\n" + out + "</users></gmaptrack>";
        }
        double[] box = box(q.get("BBOX"));
        if (m.equals("location.get.history")) {
            // The user's own or a friend's stored positions between start and end inside the box.
            String user = q.get("user");
            List<Fix> h = history.get(user);
            if (h == null || !(user.equals(me) || friends.contains(user))) {
                return "<gmaptrack><track_count>0</track_count></gmaptrack>";
            }
            long start = time(q.get("start")), end = time(q.get("end"));
            List<Fix> route = new ArrayList<Fix>();
            for (Fix f : h) {
                if (f.time >= start && f.time <= end + 999 && inside(box, f)) {
                    route.add(f);
                }
            }
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : route.size();
            route = route.subList(Math.max(0, route.size() - limit), route.size());
            if (route.isEmpty()) {
                return "<gmaptrack><track_count>0</track_count></gmaptrack>";
            }
            double[] b = {180, 90, -180, -90};
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            for (Fix f : route) {
                b = new double[] {Math.min(b[0], f.lon), Math.min(b[1], f.lat), Math.max(b[2], f.lon), Math.max(b[3], f.lat)};
                out.append(String.format(Locale.ROOT, "%.6f %.6f %s %s %s %s\n", f.lon, f.lat, f.spd, f.hd, f.alt, iso.format(new Date(f.time))));
            }
            return "<gmaptrack><track_count>1</track_count><track><user>" + user + "</user><route_points>" + route.size()
                    + "</route_points><route_bbox>" + String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", b[0], b[1], b[2], b[3])
                    + "</route_bbox><route>" + out + "</route></track></gmaptrack>";
        }
        // Last positions: own, friends' and with location.get.fp public users' inside the box; "add" names
        // one more user, found wherever he is when he is the user himself, a friend or (fp) public.
        boolean pub = m.equals("location.get.fp");
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE, count = 0;
        for (String[] u : users.values()) {
            List<Fix> h = history.get(u[0]);
            boolean seen = u[0].equals(me) || friends.contains(u[0]) || pub && u[4].equals("yes");
            if (h == null || !seen || count >= limit || !inside(box, h.get(h.size() - 1)) && !u[0].equals(q.get("add"))) {
                continue;
            }
            Fix f = h.get(h.size() - 1);
            long ago = (System.currentTimeMillis() - f.time) / 1000;
            out.append(String.format(Locale.ROOT, "<point user=\"%s\" lat=\"%.6f\" lon=\"%.6f\" spd=\"%s km/h\" hd=\"%s\" alt=\"%s m\" tm=\"%s\" ago=\"%s\"/>\n",
                    u[0], f.lat, f.lon, f.spd, f.hd, f.alt, new SimpleDateFormat("HH:mm:ss").format(new Date(f.time)),
                    ago < 60 ? ago + " s" : ago < 3600 ? ago / 60 + " min" : ago < 86400 ? ago / 3600 + " h" : ago / 86400 + " d"));
            count++;
        }
        return "<gmaptrack><points totalCount=\"" + count + "\">\n" + out + "</points></gmaptrack>";
    }

    private static String status(boolean error, String text) {
        return "<gmaptrack><status isError=\"" + (error ? "yes" : "no") + "\"/><text>" + text + "</text></gmaptrack>";
    }

    /** The box lon,lat,lon,lat as west, south, east, north; everything without one. */
    private static double[] box(String bbox) {
        if (bbox == null) {
            return new double[] {-180, -90, 180, 90};
        }
        String[] c = bbox.split(",");
        double[] v = {Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]), Double.parseDouble(c[3])};
        return new double[] {Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.max(v[0], v[2]), Math.max(v[1], v[3])};
    }

    private static boolean inside(double[] box, Fix f) {
        return f.lon >= box[0] && f.lat >= box[1] && f.lon <= box[2] && f.lat <= box[3];
    }

    /** "Y-M-DTh:m:s" without zero padding, in the phone's (this machine's) time zone. */
    private static long time(String s) {
        String[] f = s.split("[-T:]");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(f[0]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        return c.getTimeInMillis();
    }
}
