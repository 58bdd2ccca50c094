/*
 * Sends one HTTP/1.0 request through a proxy over a raw socket and reads back the status line and
 * headers. The constructor opens the socket to the proxy entry's host and port. Callers then add
 * headers with addHeader and may set postBody, call sendRequest once, read the body from input
 * using contentLength, and finally call close. Checked IOExceptions from each step are rethrown
 * unchecked through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class HttpProxyConnection {
    /**
     * Taken from the Content-Length header; it stays 0 on a fresh instance when the reply has
     * none.
     */
    int contentLength;
    int responseCode;
    InputStream input;
    /**
     * Whole set-cookie header lines, lowercased like every header line, with the header name still
     * at the front.
     */
    Vector cookies;
    /**
     * Written right after the header block when non-null, so it must be set before sendRequest.
     */
    byte[] postBody;
    private String extraHeaders;
    private StreamConnection connection;
    private OutputStream output;
    String host;
    private Entry proxy;

    public HttpProxyConnection(Entry proxy) {
        this.proxy = proxy;
        extraHeaders = "";
        try {
            connection = (StreamConnection) Connector.open(new StringBuffer().append("socket://")
                    .append(proxy.host).append(":").append(proxy.port).toString());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void addHeader(String header, String value) {
        extraHeaders = new StringBuffer().append(extraHeaders).append(header).append(": ").append(value).append("\r\n").toString();
    }

    public final void sendRequest(String requestUrl, String method) {
        try {
            host = requestUrl.substring(7, requestUrl.indexOf('/', 7)).toLowerCase();
            // The full URL goes on the request line, as a proxy needs it for forwarding.
            String request = new StringBuffer().append(method).append(' ').append(requestUrl).append(" HTTP/1.0\r\n").toString();
            request = new StringBuffer().append(request).append("Host: ").append(host).append("\r\n").toString();
            request = new StringBuffer().append(request).append("Proxy-Connection: close\r\n").toString();

            String auth = TextUtils.basicAuthHeader(proxy.username, proxy.password);
            if (auth != null) {
                request = new StringBuffer().append(request).append("Proxy-Authorization: Basic ").append(auth).append("\r\n").toString();
            }

            if (requestUrl.startsWith("http://tubemap.example")) {
                request = new StringBuffer().append(request).append("Referer: http://tubemap.example\r\n").toString();
            }

            // Fixed handset user-agent and profile headers go on every request, before any headers
            // added through addHeader.
            request = new StringBuffer().append(request).append("User-Agent: Nokia6600/1.0 (4.03.24) SymbianOS/6.1 Series60/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0\r\n").toString();
            request = new StringBuffer().append(request).append("Profile: http://wap.sonyericsson.com/UAProf/P800R101.xml\r\n").toString();
            request = new StringBuffer().append(request).append("X-WAP-Profile: nds.nokia.com/uaprof/N6600r100.xml\r\n").toString();
            request = new StringBuffer().append(request).append("Cache-Control: No-Transform\r\n").toString();

            if (extraHeaders != null) {
                request = new StringBuffer().append(request).append(extraHeaders).toString();
            }
            request = new StringBuffer().append(request).append("\r\n").toString();
            Logger.log(new StringBuffer().append("Request header proxy is:").append(request).toString());

            output = connection.openOutputStream();
            output.write(TextUtils.toBytes(request));

            if (postBody != null) {
                output.write(postBody);
            }
            output.flush();

            input = connection.openInputStream();
            String statusLine = TextUtils.readLine(input);
            // Takes the three characters after the protocol and space: for HTTP/1.0 200 OK this
            // gives 200, while a shorter or non-numeric line throws out of sendRequest.
            responseCode = Integer.parseInt(statusLine.substring(9, 12));

            cookies = new Vector();
            // Header lines are lowercased before matching, and the method returns at the first
            // empty line, leaving the body unread on input. A bad Content-Length number is logged
            // and reading resumes with the next line. Other non-IO errors are logged the same way,
            // and an IOException escapes to the outer handler.
            while (true) {
                try {
                    while (true) {
                        String headerLine = TextUtils.readLine(input).toLowerCase();
                        int len = headerLine.length();
                        Logger.log(new StringBuffer().append("Header: ").append(headerLine).toString());
                        if (len == 0) {
                            return;
                        }
                        if (headerLine.startsWith("content-length:")) {
                            contentLength = Integer.parseInt(headerLine.substring(15).trim());
                        } else if (headerLine.startsWith("content-type:")) {
                            headerLine.substring(13).trim();
                        } else if (headerLine.startsWith("set-cookie:")) {
                            cookies.addElement(headerLine);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    Logger.log(nfe, false, "Invalid content length");
                } catch (IOException ioe) {
                    throw ioe;
                } catch (Exception e) {
                    Logger.log(e, true, "Exception with proxy connection");
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final void close() {
        try {
            // Each stream is checked for null, so close also works when sendRequest never ran.
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast runs and the original exception is
        // thrown unchanged; the throw at each call site only ends that code path.
        throw (T) thrown;
    }
}
