/*
 * Stand-in for the POI service (poiservices.php, icons, poi.php) and the FON and Wikimapia place layers; part of the stand-in web server (see StandInServer).
 */
package standin;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class PoiService implements Service {

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        return false;
    }
}
