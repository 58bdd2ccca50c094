package unnamed;

/**
 * Application log kept in memory: an error log (exceptions, errors and warnings)
 * and a debug log (plain messages). Both are shown on the Help screen's log views
 * and sent with a problem report, so each is trimmed to a bounded length.
 * Serious errors are also shown to the user once a controller is set.
 * Does not use Localization, which logs through this class.
 */
public final class Logger {

	/** maximum number of characters kept in each log */
	private static final int MAX_LENGTH = 4000;

	private static final StringBuffer errorLog = new StringBuffer();

	private static final StringBuffer debugLog = new StringBuffer();

	/** controller that shows serious errors to the user, null until set */
	private static MapController controller;

	private Logger() {
	}

	public static void setController(MapController c) {
		controller = c;
	}

	/** Adds a plain message to the debug log. */
	public static void log(String msg) {
		append(debugLog, msg);
	}

	/** Adds a message to the error log. */
	public static void error(String msg) {
		append(errorLog, msg);
	}

	/** Adds a warning to the error log. */
	public static void warn(String msg) {
		append(errorLog, "Warning: " + msg);
	}

	/**
	 * Adds an exception to the error log.
	 * 
	 * @param t
	 *            the exception caught, may be null
	 * @param serious
	 *            true to show the message to the user as well
	 * @param msg
	 *            what was being done
	 */
	public static void log(Throwable t, boolean serious, String msg) {
		append(errorLog, t == null ? msg : msg + ": " + t);
		if (serious && controller != null) {
			try {
				controller.showError(t == null ? msg : msg + ": " + t);
			} catch (Throwable e) {
				// the log itself must never fail
			}
		}
	}

	public static synchronized String getErrorLog() {
		return errorLog.toString();
	}

	public static synchronized String getDebugLog() {
		return debugLog.toString();
	}

	/** Empties both logs. */
	public static synchronized void clear() {
		errorLog.setLength(0);
		debugLog.setLength(0);
	}

	/**
	 * Appends one line, dropping the oldest text when the log grows too long.
	 */
	private static synchronized void append(StringBuffer buf, String msg) {
		buf.append(msg).append('\n');
		int excess = buf.length() - MAX_LENGTH;
		if (excess > 0) {
			// cut whole lines from the start where possible
			String text = buf.toString();
			int end = text.indexOf('\n', excess);
			buf.delete(0, end < 0 ? excess : end + 1);
		}
	}
}
