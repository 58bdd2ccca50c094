/*
 * Stand-in for the web tracking server (login, location.set, friends, history); part of the stand-in web server (see StandInServer).
 */
package standin;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class TrackingService implements Service {

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        return false;
    }
}
