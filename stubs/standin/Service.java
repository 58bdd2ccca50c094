/*
 * Part of the stand-in web server (see StandInServer): one service of the servers the app calls.
 */
package standin;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

interface Service {

    /**
     * Answers the request with StandInServer.reply when it is this service's.
     *
     * @return false when the request is not this service's
     */
    boolean handle(StandInServer server, HttpExchange ex, String path, Map<String, String> query) throws IOException;
}
