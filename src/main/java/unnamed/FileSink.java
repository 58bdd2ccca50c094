package unnamed;

public final class FileSink implements ByteSink {

	private final String filePath;
	
	public FileSink(final String filePath) {
		this.filePath = filePath;
	}
	
	public final String getName() {
		return filePath;
	}

	public final void writeRows(final byte[][] data) {
		// Only the first row is stored as the icon.
		IconCache.storeIcon(filePath, data[0]);
	}

	public final void writeByte(final byte state) {
		// Failures are ignored, so nothing is stored.
		;
	}

}
