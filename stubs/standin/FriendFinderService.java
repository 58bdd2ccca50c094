/*
 * Stand-in for the operator friend finder (friendlist.php, kmlp.php, kmlpf.php); part of the stand-in web server (see StandInServer).
 */
package standin;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class FriendFinderService implements Service {

    public boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        return false;
    }
}
