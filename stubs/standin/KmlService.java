/*
 * Stand-in for the KML service (unzipkml.php) and its NetworkLink data; part of the stand-in web server (see StandInServer).
 */
package standin;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class KmlService implements Service {

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        return false;
    }
}
