/*
 * Stores a downloaded icon's bytes in IconCache under its address, and does nothing when the
 * download reports an error.
 */
package unnamed;

public final class IconSink implements ByteSink {

	private final String iconUrl;
	
	public IconSink(final String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
	public final String getName() {
		return iconUrl;
	}

	public final void handleResponse(final byte[][] data) {
		// Only the first byte array of the reply is kept as the icon.
		IconCache.storeIcon(iconUrl, data[0]);
	}

	public final void handleError(final byte code) {
		;
	}

}
