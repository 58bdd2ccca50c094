package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Represents an HTTP request (encoded as multipart/form-data).
 */
public final class HttpRequest implements ByteSink {
	/**
	 * contentTypeIndex selects an entry from this array. The constructor always picks 1
	 * (multipart), and only that type gets a boundary parameter.
	 */
	private static final String[]	CONTENT_TYPES			= { "application/x-www-form-urlencoded", "multipart/form-data", "text/plain" };

	private int						contentTypeIndex;
	private String					boundary;

	private String					httpMethod;
	private String					url;
	private Vector					params;									// vector of KeyValue


	/**
	 * Constructs a request for the specified URL and HTTP method.
	 */
	public HttpRequest(String url, String method, int initialFlags) {
		this.url = url;
		this.httpMethod = method;
		this.contentTypeIndex = 1;
		this.params = new Vector();
	}


	/**
	 * Gets the URL of this request.
	 */
	public final String getName() {
		return this.url;
	}


	/**
	 * Adds a String parameter to this request.
	 */
	public final void addParam(String name, String value) {
		this.params.addElement(new KeyValue(name, value));
	}


	/**
	 * Gets the HTTP "Content-Type" field of this request.
	 */
	public final String getContentType() {
		String type = CONTENT_TYPES[this.contentTypeIndex];

		// Output some extra info
		if (this.contentTypeIndex == 1) {
			if (this.boundary == null) {
				// The boundary is created once and reused so the header and the body agree.
				// encodeBody also creates it if it is called first.
				this.boundary = TextUtils.randomId();
			}
			type = type + "; boundary=" + this.boundary;
		}
		return type;
	}


	/**
	 * Gets the HTTP method to use.
	 */
	public final String getHttpMethod() {
		return this.httpMethod;
	}


	/**
	 * Encodes the request body to a byte array that can be
	 * sent via a HttpConnection OutputStream
	 * (header fields are not included)
	 */
	public final byte[] encodeBody() throws IOException {
		int count = this.params.size();

		// Special case for zero parameters
		if (count == 0) {
			// With no parameters the body is empty and no boundary is generated.
			return new byte[0];
		}

		if (this.boundary == null) {
			this.boundary = TextUtils.randomId();
		}

		// Each part is written as "--boundary", a Content-Disposition line with the name, a blank
		// line, the value and CRLF. The body ends with "--boundary--".
		if (this.contentTypeIndex == 1) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i = 0; i < count; i++) {
				KeyValue kv = (KeyValue) this.params.elementAt(i);
				boolean isString = kv.value instanceof String;

				// Beginning boundary
				StringBuffer mb = new StringBuffer("--");
				mb.append(this.boundary);
				mb.append("\r\n");

				// Content-Disposition and name field
				mb.append("Content-Disposition: form-data; name=\"");
				mb.append(kv.name);
				mb.append('"');

				// Filename field, if not a String parameter
        if (!isString) {
					mb.append("; filename=\"");
					mb.append((String) null);
					mb.append('"');
				}
        mb.append("\r\n");

				// Content-Type field, if not a String parameter
        if (!isString) {
					mb.append("Content-Type: ");
					mb.append((String) null);
					mb.append("\r\n");
				}

				// An empty line (required!)
				mb.append("\r\n");

				// Write it out
				baos.write(mb.toString().getBytes());

				// And the content
				if (isString)
					// Text
					baos.write(((String) kv.value).getBytes());
        else
					// Bytes
					baos.write((byte[]) kv.value);
				baos.write("\r\n".getBytes());
			}

			// Get the full byte array
			baos.write("--".getBytes());
			baos.write(this.boundary.getBytes());
			baos.write("--".getBytes());
			return baos.toByteArray();
		}

		// Just write whatever...
		StringBuffer mb = new StringBuffer();
		// This writes name=value pairs joined by '&', for example a=1&b=2. A value that is not a
		// String writes only "name=".
		for (int i = 0; i < count; i++) {
			KeyValue kv = (KeyValue) this.params.elementAt(i);
			if (i > 0) {
				mb.append('&');
			}
			mb.append(kv.name);
			mb.append('=');
			if (kv.value instanceof String) {
				mb.append(TextUtils.urlEncode((String) kv.value));
			}
		}
		return mb.toString().getBytes();
	}


	/**
	 * Equality is by URL alone, so two requests to the same URL with different parameters count as
	 * duplicates in the download queue.
	 */
	public final boolean equals(Object obj) {
		if (!(obj instanceof HttpRequest)) {
			return false;
		}
		HttpRequest other = (HttpRequest) obj;
		return (other.url != null && other.url.equals(this.url));
	}


	// Passes the response to the download listener
	public final void handleResponse(byte[][] data) {
		// Results go to the network thread's listener, not to a listener held by this request.
		MapApp.netThread.listener.handleResponse(this.url, data);
	}


	public final void handleError(byte code) {
		MapApp.netThread.listener.handleError(this.url, code);
	}
}
