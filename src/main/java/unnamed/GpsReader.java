package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

/**
 * Class to provide the GPS data and listen to GPS events
 */
public abstract class GpsReader extends WorkerThread2 implements ScaleDistances {
	
	protected InputStream inputStream;

	protected Connection connection;
	
	protected boolean connected = false;
	
	public GpsReader() {
		running = false;
		// -1000000000 marks "no value" for every reading.
		latitude = longitude = lastLatitude = lastLongitude = speed = course = altitude = -1000000000;
		connection = null;
		inputStream = null;
	}
	
	public abstract boolean connect();
	
	public final void disconnect() {
		closeConnection(true);
	}

	public final synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * Closes the connection
	 */
	public synchronized void closeConnection(boolean notify) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException ioe) {
			Logger.log(ioe, false, "Error closing connection");
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ioe) {
			Logger.log(ioe, false, "Error closing connection");
		}
		inputStream = null;
		connection = null;
		connected = false;
		if (notify) {
			this.notify();
		}
	}

	public final int getAltitude() {
		return altitude;
	}
	
	public final int getCourse() {
		// The course is reported only while speed is positive. Otherwise the sentinel is returned.
		return speed > 0 ? course : -1000000000;
	}
	
	public final int getSpeed() {
		return speed;
	}
	
	/** Holds the latest valid GPS latitude in GeoPoint units */
	protected int latitude;

	/** Holds the latest valid GPS longitude in GeoPoint units */
	protected int longitude;
	
	/** Holds the last GPS latitude in GeoPoint units */
	private int lastLatitude;

	/** Holds the last GPS longitude in GeoPoint units */
	private int lastLongitude;
	
	/** Holds the GPS speed in kilometers per hour */
	protected int speed;

	/** Holds the GPS course in degrees */
	protected int course;

	/** Holds the GPS altitude in meters */
	protected int altitude;

	protected final synchronized void parseSentence(final String rawLine) {
		if (rawLine.trim().length() == 0) {
			return;
		}
		
		String line = rawLine;
		try {
			// strip the checksum
			final String[] sections = TextUtils.split(line, '*');
			
			// Text after '*' is dropped, and the checksum is not compared.
			line = sections[0]; // $GPRMC,111236.65,V,,,,,,,230305,,,N*57

			String[] components = TextUtils.split(line, ',');
			String type = components[0];
			if (type.equals("$GPRMC")) {
				// Sentences with too few fields are ignored and leave all state unchanged.
				if (components.length < 12) {
					return;
				}
				// Any status other than "V" is treated as a valid fix.
				if (!components[2].equals("V")) {
					// 0     1          2 3 4          5 6  7 8     9      10   11
					// GPRMC,065851.000,A,3609.0799,N,07545.7871,W,0.81,339.68,070106,4.3,N,A*1A
					// $GPRMC,192914,A,3959.5834,N,08300.2986,W,002.9,344.9,010106,5.2,W,A*20
					fixReceived = true;
					fixValid = true;
					fixTime = (int)(System.currentTimeMillis() / 1000);
					// latitude in ddmm.mmm
					latitude = TextUtils.parseLatLon(components[3], components[4]);
					// longitude in dddmm.mmm
					longitude = TextUtils.parseLatLon(components[5], components[6]);
					final int knots = parseDecimal(components[7]);
					// Knots times 1852/1000 gives km/h, with both values scaled by 1000. For
					// example, "0.81" parses to 810, which becomes 1500.
					speed = knots != -1000000000 ? (knots * 1852) / 1000 : -1000000000;
					// heading
					course = parseDecimal(components[8]);
				} else {
					fixValid = false;
				}
			} else if (type.equals("$GPGGA")) {
				if (components.length < 15) {
					return;
				}
				// A GGA fix quality of "0" means no fix.
				if (!components[6].equals("0")) {
					// $GPGGA,081554.552,3501.805,N,08555.96
					fixReceived = true;
					fixValid = true;
					fixTime = (int)(System.currentTimeMillis() / 1000);
					// latitude in ddmm.mmm
					latitude = TextUtils.parseLatLon(components[2], components[3]);
					// longitude in dddmm.mmm
					longitude = TextUtils.parseLatLon(components[4], components[5]);
					altitude = parseDecimal(components[9]);
				} else {
					fixValid = false;
				}
			} else if (type.equals("$GPGLL")) {
				if (components.length < 7) {
					return;
				}
				if (!components[6].equals("V")) {
					fixReceived = true;
					fixValid = true;
					fixTime = (int)(System.currentTimeMillis() / 1000);
					// dddmm.sss,N/S,dddmm.sss,E/W,hhmmss.sss,A/V
					latitude = TextUtils.parseLatLon(components[1], components[2]);
					longitude = TextUtils.parseLatLon(components[3], components[4]);
				} else {
					fixValid = false;
				}
			}
		} catch (Exception nex) {
			// numberformat exception or something similar
			Logger.log(nex, false, "Exception while parsing GPS string: "
					+ line);
		}
	}
	
	private static int parseDecimal(final String str) {
		// A null string passes this check, fails below, and also returns the sentinel.
		if (str != null && str.trim().length() == 0) {
			return -1000000000;
		}
		long result;
		try {
			int sp = str.indexOf('.');
			if (sp < 0) {
				sp = str.length();
			}
			long r = Integer.parseInt(str.substring(0, sp));
			long f = 0;
			long p = 1;
			if (sp < str.length()) {
				final String frac = str.substring(sp + 1);
				final int fl = frac.length();
				if (fl > 0) {
					for (int k = 0; k < fl; k++) {
						p *= 10;
					}
					f = Integer.parseInt(frac);
				}
			}
			// The result is scaled to thousandths. For example, "339.68" gives 33968 with p = 100,
			// which becomes 339680, and "1.23456" becomes 1234.
			result = r * p + (str.startsWith("-") ? -f : f);
			while (p < 1000) { // scale to e3
				p *= 10;
				result *= 10;
			}
			while (p > 1000) { // scale to e3
				p /= 10;
				result /= 10;
			}
		} catch (Exception e) {
			Logger.log("Error parsing number: " + str);
			return -1000000000;
		}
		return (int)result;
	}

	/**
	 * Returns the last known position
	 * 
	 * @return the last known position, or null if there is none
	 */
	public synchronized GeoPoint getPosition() {
		// Valid readings are latched, so the last position survives after fixes stop. This returns
		// null only while no valid latitude has ever been seen.
		if (longitude != -1000000000) {
			lastLongitude = longitude;
		}
		if (latitude != -1000000000) {
			lastLatitude = latitude;
		}
		if (lastLatitude == -1000000000) {
			return null;
		} else {
			return new GeoPoint(lastLongitude, lastLatitude);
		}
	}
	/// ############################ reception methods ############################
	
	/** Read buffer */
	private final byte[] buffer = new byte[40];
	
	/** Number of bytes read this time */
	private int bytesRead = 0;
	
	/** Offset of byte to read from buffer array */
	private int bufferPos = 0;
	
	/**
	 * Reads a new line from buffer, one character at a time.
	 */
	private String readBufferedLine() {
		final StringBuffer line = new StringBuffer();
		try {
			byte c;
			while (true) {
				// The buffer is refilled only after every byte has been consumed. Bytes after a
				// line break are kept for the next call.
				if (bufferPos == 0) {
					bytesRead = inputStream.read(buffer, 0, buffer.length);
					if (bytesRead < 0) {
						throw new IOException("End of stream");
					}
					if (bytesRead == 0 && !MapApp.fastGpsUpdates) {
						Thread.sleep(10);
					}
				}
				if (bytesRead > 0) {
					c = buffer[bufferPos++];
					if (bufferPos >= bytesRead) {
						bufferPos = 0;
					}
					// A byte of -1, NUL or LF ends the line, and CR is dropped.
					if (c == -1 || c == 0 || c == '\n') {
						break;
					}
					if (c != '\r') {
						line.append((char) c);
					}
				}
			}
		} catch (Exception ioe) {
			Logger.log(ioe, false, "Error receiving data");
			closeConnection(true);
			return "";
		}
		return line.toString();
	}
	
	/**
	 * Reads a new line from the input stream, one character at a time.
	 */
	private String readLine() {
		try {
			if (!MapApp.fastGpsUpdates) {
				Thread.sleep(30);
			}
			int c;
			StringBuffer line = new StringBuffer();
			while (true) {
				c = inputStream.read();
				if (c == -1) {
					throw new IOException("End of stream");
				}
				if (c == 0 || c == '\n') {
					break;
				}
				if (c != '\r') {
					line.append((char) c);
				}
			}
			return line.toString();
		} catch (Exception ioe) {
			Logger.log(ioe, false, "Error receiving data");
			closeConnection(true);
			return "";
		}
	}
	
	/**
	 * Reads a new line from the input stream, polling for available data.
	 */
	private String readLinePolling() {
		try {
			Thread.sleep(200);
			StringBuffer line = new StringBuffer();
			int b, total = 0;
			while (true) {
				if (inputStream.available() != 0) {
					b = inputStream.read();
					// The loop sleeps every 20 bytes to yield the CPU.
					if (total % 20 == 0) {
						Thread.sleep(10);
					}
					if (b == -1 || b == 0 || b == '\n') {
						break;
					}
					if (b != '\r') {
						line.append((char) b);
					}
					total++;
				} else {
					Thread.sleep(10);
				}
			}
			return line.toString();
		} catch (Exception ioe) {
			Logger.log(ioe, false, "Error receiving data");
			closeConnection(true);
			return "";
		}
	}
	
	protected final synchronized void waitForData() {
		try {
			// This returns after 15 seconds or when closeConnection or cancel calls notify.
			this.wait(15000);
		} catch (InterruptedException ire) {
			;
		}
	}
	
	protected final synchronized boolean isActive() {
		return running;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		started = true;
		boolean first = true;
		while (!isCancelled()) {
			// These flags are reset each pass, and parseSentence sets them again on a fix.
			fixReceived = false;
			fixValid = false;
			if (!isActive()) {
				waitForData();
			} else {
				while (!isConnected() && !isCancelled()) {
					// The first attempt connects immediately, and later attempts wait up to 15
					// seconds first.
					if (!first) {
						waitForData();
					} else {
						first = false;
					}
					connect();
				}
				while (isConnected() && !isCancelled()) {
					// lineReadMode selects the read strategy: blocking, buffered or polling.
					parseSentence(MapApp.lineReadMode == 0 ? readLine()
							: MapApp.lineReadMode == 1 ? readBufferedLine()
									: readLinePolling());
				}
			}
		}
	}
}
