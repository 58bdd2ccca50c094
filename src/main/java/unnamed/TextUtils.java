package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TextUtils {

	private static final char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	private static char[] hexDigits = "0123456789ABCDEF".toCharArray();

	private static final Random random = new Random();

	private static final byte[] utf8Bom = {(byte) 0xef, (byte) 0xbb,
			(byte) 0xbf};

	private TextUtils() {
	}

	public static int toUnsigned(byte b) {
		// E.g. -1 gives 255.
		return b < 0 ? b + 256 : b;
	}
	
	/**
	 * Clears the list. The first item is selected before the items are
	 * deleted.
	 */
	public static void clearList(List list) {

		if (list.size() > 0)
			list.setSelectedIndex(0, true);

		if (MapApp.canMidp2)
			list.deleteAll();
		else {
			// MIDP 1.0 has no deleteAll. Deleting from the last index keeps earlier indexes valid.
			for (int i = list.size(); i > 0;)
				list.delete(--i);
		}
	}

	/**
	 * Skips the given number of bytes from the stream.
	 * 
	 * @return the number of bytes skipped
	 */
	public static long skipBytes(InputStream is, long bytes) throws IOException {

		// A buffer is only needed when skipping is done by reading:

		byte[] buffer = null;

		if (MapApp.SONY_ERICSSON_JAVA)
			buffer = new byte[4096];

		int totalSkipped = 0;
		long thisSkipped = 0;

		// Skip in blocks of size 4096:
		while (totalSkipped < bytes && thisSkipped >= 0) {
			long toSkip = ((bytes - totalSkipped) > 4096) ? 4096 : (bytes - totalSkipped);
			if (!MapApp.SONY_ERICSSON_JAVA)
				thisSkipped = is.skip(toSkip);
			else // Skip by reading the bytes.
				thisSkipped = is.read(buffer, 0, (int) toSkip);
			// A -1 from read ends the loop through the while condition and is not added.
			if (thisSkipped > 0) {
				totalSkipped += thisSkipped;
			}
		}

		return totalSkipped;
	}

	/**
	 * ShinkImage shrinks an image by powers of 2 for fast processing.
	 */
	public static Image shrinkImage(Image img, int power) {

		// original image to be shrinked
		int iw = img.getWidth(); // original image
		int ih = img.getHeight();

		// width and height for the shrinked image

		int oh;

		// Both dimensions must be at least 2^power, as createImage rejects a zero size. E.g.
		// 100x60 with power 1 gives 50x30.
		int ow = iw >> power;

		oh = ih >> power;

		Image oi = Image.createImage(ow, oh);
		Graphics oig = oi.getGraphics();

		int[] alb = new int[iw];

		int[] il = new int[ow];
		for (int i = 1; i < ow; i++)
			il[i] = i << power;

		for (int i = 0; i < oh; i++) {

			// Nearest-neighbour sampling: row i << power is read and every 2^power-th pixel is
			// compacted in place. Reads stay ahead of writes because il[j] >= j. il[0] is 0 by
			// default, so column 0 needs no copy.
			img.getRGB(alb, 0, iw, 0, (i << power), iw, 1);
			for (int j = 1; j < ow; j++) {
				alb[j] = alb[il[j]];
			}
			oig.drawRGB(alb, 0, ow, 0, i, ow, 1, false);

		}
		return oi;
	}

	/**
	 * Zooms into the center of the image by powers of 2, keeping the original
	 * size.
	 */
	public static Image zoomImageCentered(Image original, int power) {

		int originalWidth = original.getWidth();
		int originalHeight = original.getHeight();

		// The centre region is (w >> power) by (h >> power), clamped to 1 so the offsets stay
		// inside the image. Each of its pixels is repeated 2^power times. E.g. width 176 with
		// power 1 maps output x to 44 + x / 2.
		int zoomedWidth = originalWidth >> power;
		int zoomedHeight = originalHeight >> power;

		if (zoomedWidth < 1)
			zoomedWidth = 1;

		if (zoomedHeight < 1)
			zoomedHeight = 1;

		int dx = (originalWidth - zoomedWidth) >> 1;
		int dy = (originalHeight - zoomedHeight) >> 1;

		Image zimg = Image.createImage(originalWidth, originalHeight);
		Graphics zimgGraphics = zimg.getGraphics();

		int[] tmp = new int[originalWidth];
		int[] it = new int[originalWidth];

		int[] alb = new int[originalWidth];

		for (int i = 0; i < originalWidth; i++) {
			it[i] = dx + (i >> power);
		}

		for (int i = 0; i < originalHeight; i++) {

			original
					.getRGB(tmp, 0, originalWidth, 0, dy + (i >> power),
							originalWidth, 1);
			for (int j = 0; j < originalWidth; j++)
				alb[j] = tmp[it[j]];
			zimgGraphics.drawRGB(alb, 0, originalWidth, 0, i, originalWidth, 1,
					false);

		}
		return zimg;
	}

	/**
	 * Enlarges the given image 2x.
	 */
	public static Image enlargeImage(Image img) {

		int iw = img.getWidth(); // original image
		int ih = img.getHeight();

		int dw = iw << 1; // new image
		int dh = ih << 1;

		Image di = Image.createImage(dw, dh);
		Graphics dig = di.getGraphics();

		int[] tmp = new int[dw];
		int[] ix = new int[dw];
		int[] alb = new int[dw];

		// Each source pixel is repeated twice across, and each row twice via i >> 1.
		for (int i = 0; i < dw; i++)
			ix[i] = i >> 1;

		for (int i = 0; i < dh; i++) {

			img.getRGB(tmp, 0, iw, 0, i >> 1, iw, 1);
			for (int j = 0; j < dw; j++)
				alb[j] = tmp[ix[j]];
			dig.drawRGB(alb, 0, dw, 0, i, dw, 1, false);

		}
		return di;
	}

	/**
	 * Removes all items from an existing form and creates a new form with the
	 * given title, items, commands and command listener.
	 */
	public final static Form createForm(Form form, String title, Item[] items,
			Command[] commands, CommandListener listener) {

		// An LCDUI Item can belong to only one Form at a time, so the old form is emptied to
		// release items passed again in items. Deleting from the end keeps the remaining indexes
		// valid on MIDP 1.0, which lacks deleteAll.
		if (form != null) {

			if (MapApp.canMidp2)
				form.deleteAll();
			else { // MIDP 1.0
				for (int i = form.size(); i > 0;)
					form.delete(--i);
			}
		}

		Form newForm = new Form(title, items);

		for (int i = 0; i < commands.length; i++)
			newForm.addCommand(commands[i]);

		newForm.setCommandListener(listener);

		return newForm;
	}

	/**
	 * @param to
	 *            the vector to which the elements will be added.
	 * @param elements
	 *            the array of elements, must not be null.
	 */
	public static void addAllElements(Vector to, Object[] elements) {

		for (int i = 0; i < elements.length; i++)
			to.addElement(elements[i]);
	}

	/**
	 * Extracts a column, i.e. a vertical segment of given size and index from
	 * the image.
	 */
	public static Image extractColumn(Image input, int columns, int index) {

		// Integer division drops leftover pixels at the right edge.
		int cropWidth = input.getWidth() / columns;
		int cropHeight = input.getHeight();

		return cropImage(input, cropWidth, index, 0, cropHeight);
	}

	/**
	 * Crops a segment of width w at the given column index from the top of the
	 * image. The y argument is not used.
	 */
	public static Image cropImage(Image image, int w, int column, int y, int h) {
		Image result;
		if (MapApp.canMidp2) {
			int[] cropped = new int[h * w];
			// The region starts at column * w. y is ignored and the crop always
			// starts at row 0.
			image.getRGB(cropped, 0, w, column * w, 0, w, h);
			result = Image.createRGBImage(cropped, w, h, true);
		} else
			// slower fallback version
			result = copyRegion(image, column * w, 0, w, h);
		return result;
	}

	public static Image copyRegion(Image image, int x, int y, int w, int h) {

		Image piece = Image.createImage(w, h);
		Graphics piecegc = piece.getGraphics();
		// Drawing at the negated offset puts the region's top-left corner at the piece's origin.
		piecegc.drawImage(image, -x, -y, Graphics.LEFT | Graphics.TOP);

		// Returns an immutable copy of the piece.
		piece = Image.createImage(piece);
		return piece;
	}

	public static String[] split(String s, char delimiter) {
		return split(s, delimiter, 0);
	}

	public static String[] split(String s, char delimiter, int maxParts) {

		Vector tmp = new Vector();
		int index = 0;
		int tokens = 0;
		int start = 0;

		// maxParts 0 means no limit, since tokens starts at 0 and never equals -1. Otherwise the
		// loop stops after maxParts - 1 parts and the remainder is added below, e.g. ("a,b,c",
		// ',', 2) gives ["a", "b,c"]. With 1, the whole string is the only part.
		while (tokens != maxParts - 1) {

			index = s.indexOf(delimiter, start);

			if (index < 0) {
				tmp.addElement(s.substring(start));
				tokens++;
				break;
			} else {
				tmp.addElement(s.substring(start, index));
				tokens++;
			}

			start = index + 1;
		}

		// Skipped when the loop ended on a part without a delimiter, so that part is not added
		// twice.
		if (maxParts != 0 && index >= 0) {
			tmp.addElement(s.substring(start));
			tokens++;
		}

		String[] result = new String[tokens];
		tmp.copyInto(result);

		return result;
	}

	public static String readLine(InputStream in) throws IOException {

		StringBuffer buffer = new StringBuffer();
		int c;

		// Bytes map directly to chars, so only single-byte text reads correctly. End of stream
		// returns the text read so far, or "" if none.
		while ((c = in.read()) != -1 && c != '\n') {

			if (c != '\r') // ignore returns
				buffer.append((char) c);
		}

		return buffer.toString();
	}

	public static String readLine(Reader reader) throws IOException {

		StringBuffer buffer = new StringBuffer();
		int c;

		// Returns null at end of stream, even when characters followed the last '\n'.
		while ((c = reader.read()) != -1) {

			if (c == '\n')
				return buffer.toString();
			else if (c != '\r') // ignore returns
				buffer.append((char) c);
		}

		return null;
	}

	public static String readAll(Reader reader) throws IOException {

		StringBuffer whole = new StringBuffer();
		int c;

		while ((c = reader.read()) != -1)
			whole.append((char) c);

		// The reader is closed here, so callers must not reuse it.
		reader.close();

		return whole.toString();
	}

	public static InputStreamReader utf8Reader(InputStream is) {

		InputStreamReader isr;

		try {
			// Falls back to the platform default encoding if "utf-8" is unsupported.
			isr = new InputStreamReader(is, "utf-8");
		}
		catch (Exception e) {
			isr = new InputStreamReader(is);
		}

		return isr;
	}

	/**
	 * Removes all HTML tags from the given text. Does not handle scripts etc.
	 */
	public static String stripTags(String s) {

		char[] arr = s.toCharArray();
		StringBuffer text = new StringBuffer();

		boolean skip = false;

		for (int i = 0; i < arr.length; i++) {

			// Every '>' is dropped, even outside a tag.
			if (arr[i] == '<')
				skip = true;
			else if (arr[i] == '>')
				skip = false;
			else if (!skip)
				text.append(arr[i]);
		}

		return text.toString();
	}

	/**
	 * Decodes the \x3c, \x3e and \x26 escapes, turns <br/> into newlines and
	 * removes the tags. The boolean arguments are not used.
	 */
	public static String unescapeHtml(String line, boolean removeTags,
			boolean isAndroid) {
		String tmp;

		// Escapes are decoded before tags are stripped, so escaped tags are removed too. Only the
		// exact "<br/>" survives, as a newline.
		tmp = replaceAll(line, "\\x3c", "<");
		tmp = replaceAll(tmp, "\\x3e", ">");
		tmp = replaceAll(tmp, "\\x26", "&");

		tmp = replaceAll(tmp, "<br/>", "\n");

		tmp = stripTags(tmp);
		tmp = tmp.trim();

		return tmp;
	}

	/**
	 * Replaces occurences of substring 'old' in 's' with substring 'nw'.
	 */
	public static String replaceAll(String s, String old, String nw) {
		try {
			String tmp = s;

			int oldlen = old.length();
			int nwlen = nw.length();
			// idx starts at -nwlen so the first search begins at 0. Each later search starts just
			// after the inserted text, so a replacement that contains old is not rescanned. E.g.
			// ("aa", "a", "ab") gives "abab". Any exception returns null.
			int idx = -nwlen;

			if (nwlen == 1 && oldlen == 1) // Optimize here
				return tmp.replace(old.charAt(0), nw.charAt(0));

			do {
				idx += nwlen;
				idx = tmp.indexOf(old, idx);
				if (idx >= 0) {
					tmp = new StringBuffer()
							.append(tmp.substring(0, idx))
							.append(nw)
							.append(tmp.substring(idx + oldlen)).toString();
				}
			} while (idx >= 0);
			return tmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Encodes a 3-byte Base64 block.
	 */
	private static void encodeBase64Block(char[] block, char[] encoded, int len) {

		// Splits 24 bits into four 6-bit indexes, and '=' replaces characters that carry only
		// padding. E.g. "a:b" encodes to "YTpi".
		encoded[0] = base64Chars[block[0] >> 2];
		encoded[1] = base64Chars[((block[0] & 0x3) << 4) | ((block[1] & 0xf0) >> 4)];
		encoded[2] = len > 1 ? base64Chars[((block[1] & 0xf) << 2)
				| ((block[2] & 0xc0) >> 6)] : '=';
		encoded[3] = len > 2 ? base64Chars[block[2] & 0x3f] : '=';
	}

	/**
	 * Encodes the strings into base64.
	 */
	private static String base64Encode(String s) {

		char[] buffer = s.toCharArray();
		int len = buffer.length;

		char[] block = new char[3];
		char[] encoded = new char[4];

		StringBuffer sb = new StringBuffer();
		int i = 0;

		// Full 3-byte blocks:
		for (; i < len - 3; i += 3) {
			System.arraycopy(buffer, i, block, 0, 3);
			encodeBase64Block(block, encoded, 3);
			sb.append(encoded);
		}

		// Remaining bytes:
		block = new char[3];
		System.arraycopy(buffer, i, block, 0, len - i);
		encodeBase64Block(block, encoded, len - i);
		sb.append(encoded);

		return sb.toString();
	}

	/**
	 * Creates a value for "Authorization:" header from the given username and
	 * password, or null if both are empty.
	 */
	public static String basicAuthHeader(String name, String password) {

		if (name.length() == 0 && password.length() == 0)
			return null;
		else
			return base64Encode(name + ':' + password);
	}

	/**
	 * Formats the given integer value with the number of decimals. E.g. (-1000,
	 * 1) => "-100.0"
	 */
	public static String formatDecimal(long value, int decimals) {

		int e = 1;

		for (int i = 0; i < decimals; i++)
			e *= 10;

		// e is an int, so decimals must be 0..9. The sign comes from value, not from integers, so
		// (-5, 1) gives "-0.5".
		long integers = Math.abs(value / e);
		long decs = Math.abs(value % e);

		StringBuffer sb = new StringBuffer();

		if (value < 0)
			sb.append('-');

		sb.append(integers);
		sb.append('.');

		// Strip out and ignore trailing zeroes. E.g. format(2000,2) => "20.0"
		int ndecs = 1;

		while (decs % 10 == 0 && ndecs < decimals) {
			ndecs++;
			decs /= 10;
		}

		// Only trailing zeroes are stripped and leading ones are padded back, so (12340, 3) gives
		// "12.34" and (12005, 3) gives "12.005". At least one decimal digit is always kept.
		sb.append(padLeft(Long.toString(decs), decimals - ndecs + 1));

		return sb.toString();
	}

	public static boolean isValidCoordinate(String s) {
		try {
			ScaledDecimal x = ScaledDecimal.parse(s, 10);
			int xi = (int) x.multiplyLong(1000000).toLong();

			// xi is in microdegrees, so this accepts -180 to 180 degrees. A '.' must also be
			// present and not first.
			if (xi < -180000000 || xi > 180000000)
				return false;

			if (s.indexOf('.') <= 0)
				return false;

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Formats a microdegree value according to the current coordinate mode.
	 */
	public static String formatDms(int x) {

		boolean neg = x != (x = Math.abs(x));
		StringBuffer sb = new StringBuffer();

		if (neg)
			sb.append('-');

		// Case 0 has no break and falls into case 1 on purpose. Mode 0 prints degrees and whole
		// minutes, then decimal seconds. Mode 1 prints degrees, then decimal minutes. Other modes
		// print decimal degrees. E.g. 60500000 gives "60 30.0" in mode 1 and "60 30 0.0" in mode
		// 0.
		switch (MapApp.coordinateFormat) {
		case 0:
			sb.append(x / 1000000);
			sb.append(' ');
			x = x % 1000000;
			x *= 60;

		case 1:
			sb.append(x / 1000000);
			sb.append(' ');
			x = x % 1000000;
			x *= 60;

		default:
		}

		sb.append(formatDecimal(x, 6));

		return sb.toString();
	}

	/**
	 * Formats the microdegree coordinate value with the hemisphere letter.
	 */
	public static String formatLatLon(int xi, boolean lat, boolean forRender) {

		int x = Math.abs(xi);

		if (forRender) {
			StringBuffer out = new StringBuffer();
			// Mode 0 truncates to whole degrees, minutes and seconds. Mode 1 shows minutes with
			// three decimals, e.g. 60500000 gives 60°30.0'. Mode 2 shows degrees with five
			// decimals. Other modes output only the hemisphere letter.
			switch (MapApp.coordinateFormat) {
			case 0:
				out.append((x / 1000000)); // degree
				out.append('\u00B0');
				x = (x % 1000000) * 60;
				out.append((x / 1000000)); // minute
				out.append('\'');
				x = (x % 1000000) * 60;
				out.append(((x / 1000000))); // second
				out.append('\"');
				break;
			case 1:
				out.append((x / 1000000)); // degree
				out.append('\u00B0');
				x = (x % 1000000) * 60;
				out.append(formatDecimal((x / 1000), 3)); // minute
				out.append('\'');
				break;
			case 2:
				out.append(formatDecimal((x / 10), 5));
				break;
			default:
				break;
			}
			// Zero counts as north or east.
			if (xi >= 0)
				out.append(lat ? Localization.getMessage("N") : Localization.getMessage("E"));
			else
				out.append(lat ? Localization.getMessage("S") : Localization.getMessage("W"));
			return out.toString();
		} else {
			return formatDecimal(x, 6)
					+ (lat ? (xi >= 0) ? Localization.getMessage("N") : Localization.getMessage("S") : (xi >= 0) ? Localization.getMessage("E") : Localization.getMessage("W"));
		}
	}

	/**
	 * a time value formatted as HH:MM:SS.SSS, given a milliseconds epoch.
	 */
	public static String formatTime(long epoch) {

		// Gives the time of day in UTC, since the epoch is reduced modulo one day with no zone
		// offset. E.g. 3723004 gives "01:02:03.004".
		int x = (int) (epoch % 86400000);

		StringBuffer sb = new StringBuffer();
		sb.append(padLeft(Integer.toString(x / 3600000), 2));
		sb.append(':');
		x = x % 3600000;
		sb.append(padLeft(Integer.toString(x / 60000), 2));
		sb.append(':');
		x = x % 60000;
		sb.append(padLeft(Integer.toString(x / 1000), 2));
		sb.append('.');
		sb.append(padLeft(Integer.toString(x % 1000), 3));

		return sb.toString();
	}

	public static String formatSpeed(int mm_per_s) {

		if (mm_per_s < 0)
			return new StringBuffer().append(" (").append(
					Localization.getMessage("NA")).append(')').toString();

		StringBuffer out = new StringBuffer(" ");

		if (MapApp.metricUnits) {
			mm_per_s += 50;
			out.append(formatDecimal(mm_per_s / 100, 1));
			out.append(" km/h");
		} else {
			mm_per_s += 80;
			out.append(formatDecimal(mm_per_s * 1000 / 160934, 1));
			out.append(" mph");
		}

		return out.toString();
	}

	public static String formatAltitude(int alt_mm) {

		// -1000000000 is the "not available" value, the same one parseLatLon returns on failure.
		if (alt_mm == -1000000000)
			return new StringBuffer().append(" (").append(
					Localization.getMessage("NA")).append(')').toString();

		StringBuffer out = new StringBuffer(" ");

		if (MapApp.metricUnits) {
			// Adding 50 mm rounds to the nearest tenth of a metre, so 1234567 becomes "1234.6 m".
			alt_mm += 50;
			out.append(formatDecimal(alt_mm / 100, 1));
			out.append(" m");
		} else {
			// 15 mm is about half of 30.48 mm, a tenth of a foot, so this rounds to the nearest
			// tenth of a foot. alt_mm * 100 must fit in an int, which limits this to below about
			// 21 km.
			alt_mm += 15;
			out.append(formatDecimal(alt_mm * 100 / 3048, 1));
			out.append(" ft");
		}

		return out.toString();
	}

	public static String formatHeading(int bearing_100d) {

		if (bearing_100d == -1000000000)
			return new StringBuffer().append(" (").append(
					Localization.getMessage("NA")).append(')').toString();

		StringBuffer out = new StringBuffer(" ");
		// 360000 is a full circle here. Adding 500 rounds to the nearest degree, and values from
		// 359500 up wrap to 0. E.g. 90400 gives "90°".
		bearing_100d += 500;
		if (bearing_100d >= 360000)
			bearing_100d = 0;
		out.append(bearing_100d / 1000);
		out.append('\u00B0');

		return out.toString();
	}

	/**
	 * Parses microdegrees from a "<x> <y> <z>" formatted string.
	 */
	public static int parseDms(String s) {

		if (s.length() == 0)
			throw new NumberFormatException("Empty input");

		s = s.trim();

		String[] parts = split(s, ' ');
		boolean neg = parts[0].charAt(0) == '-';

		if (neg)
			parts[0] = parts[0].substring(1);

		// Minutes and seconds are parsed with six decimals and scaled by 1/60 and 1/3600, e.g. "60
		// 30" gives 60500000. Only a leading '-' on the degrees part sets the sign.
		long result = parseFixed(parts[0], 6);

		if (parts.length > 1)
			result += parseFixed(parts[1], 6) / 60;

		if (parts.length > 2)
			result += parseFixed(parts[2], 6) / 3600;

		return (int) result * (neg ? -1 : 1);
	}

	/**
	 * Parses microdegrees from a degrees and minutes value such as "6012.345"
	 * and its hemisphere letter.
	 */
	public static int parseLatLon(String latlon, String metric) {
		int coordconsfloat = 1000000;
		int coordconsint = 100000;
		try {

			int posdot = latlon.indexOf('.');
			if (posdot < 0) {
				posdot = latlon.length();
			}
			// At least two digits must precede the dot, since the last two are minutes. Anything
			// shorter, an empty metric or an unparsable part returns -1000000000.
			String s = latlon.substring(0, posdot - 2);
			int h = Integer.parseInt(s);
			s = latlon.substring(posdot - 2, posdot);
			int m = Integer.parseInt(s);
			int f = 0;
			long divisor = 1;
			int flen = 0;
			if (posdot < latlon.length()) {
				s = latlon.substring(posdot + 1);
				flen = s.length();
				if (flen > 0) {
					for (int i = 0; i < flen; i++) {
						divisor *= 10;
					}
					f = Integer.parseInt(s);
				}
			}
			// Minutes become microdegrees via ×100000/6, which is 1/60 of 10^6. E.g. "6012.345"
			// gives 60000000 + 200000 + 5750 = 60205750. The long casts keep the products out of
			// int range.
			int ans = (int) (h * (long) coordconsfloat + m * (long) coordconsint / 6
					+ f * (long) coordconsint / 6 / divisor);
			char hemisphere = metric.charAt(0);

			if (hemisphere == 'S' || hemisphere == 'W')
				ans = -ans;

			return ans;
		} catch (Exception e) {
			return -1000000000; // Return -1000000000 when parsing fails.
		}
	}

	/**
	 * Returns the value of a decimal number in a string as an int with fixed
	 * decimals. E.g. ("10.123", 6) => 10123000 E.g. ("-10.123", 6) => -10123000
	 */
	public static int parseFixed(String t, int decimals) {

		int e = 1;

		for (int i = 0; i < decimals; i++)
			e *= 10;

		int dotPos = t.indexOf('.');

		if (dotPos < 0)
			return Integer.parseInt(t) * e;

		// The sign is taken from the first character rather than from ints, so "-0.5" gives
		// -500000 even though parseInt("-0") is 0. Extra decimals are truncated, not rounded. e is
		// an int, so decimals must be 0..9.
		int ints = dotPos == 0 ? 0 : Integer.parseInt(t.substring(0, dotPos))
				* e;
		String decs = t.substring(dotPos + 1);

		// adds zeros to tail, if needed:

		StringBuffer sb = new StringBuffer();
		sb.append(decs);

		for (int i = decs.length(); i < decimals; i++)
			sb.append('0');

		decs = sb.toString();

		// Chop off decimals beyond the requested count:

		if (decs.length() > decimals)
			decs = decs.substring(0, decimals);

		// Safe to parse as integer since we know the length:

		int decsInt = Integer.parseInt(decs);

		return t.charAt(0) == '-' ? ints - decsInt : ints + decsInt;
	}

	/**
	 * Pads the input string with 0-characters to the width. Note that there is
	 * no trimming to width.
	 * 
	 * @param s
	 *            the string, must not be null.
	 * @param width
	 */
	private static String padLeft(String s, int width) {

		StringBuffer out = new StringBuffer();

		for (int i = s.length(); i < width; i++)
			out.append('0');

		out.append(s);
		return out.toString();
	}

	/**
	 * Returns a random string of 12 '-' characters followed by 16 random
	 * base64 characters.
	 */
	public static String randomId() {

		// The 12 leading '-' characters are fixed, and only the last 16 are random.
		char[] id = new char[28];

		for (int i = 12; i < 28; i++)
			id[i] = base64Chars[random.nextInt(64)];

		for (int i = 0; i < 12; i++)
			id[i] = '-';

		return new String(id);
	}

	/**
	 * Encodes with UTF-8 and then URL-escapes the string
	 */
	public static String urlEncode(String s) {

		byte[] bytes;

		// Tries both charset names, then falls back to the platform default.
		try {
			bytes = s.getBytes("utf-8");
		} catch (Exception e) {
			try {
				bytes = s.getBytes("UTF8");
			} catch (Exception e1) {
				// us ascii
				bytes = s.getBytes();
			}
		}

		StringBuffer out = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {

			if (!(bytes[i] >= 'A' && bytes[i] <= 'Z')
					&& !(bytes[i] >= 'a' && bytes[i] <= 'z')
					&& !(bytes[i] >= '0' && bytes[i] <= '9')) {
				// Need to escape the character:
				out.append('%');
				// Adding 256 maps a negative byte to 0..255 before taking the high nibble, e.g.
				// 0xC3 (-61) becomes 195 and "%C3". Every byte other than A-Z, a-z and 0-9 is
				// escaped, including '-', '.', '_' and space.
				out.append(hexDigits[(bytes[i] + 256) >> 4 & 0xf]);
				out.append(hexDigits[bytes[i] & 0xf]);
			} else
				out.append((char) bytes[i]);
		}

		return out.toString();
	}

	/**
	 * Unescape XML entities
	 */
	public static String unescapeXml(String s) {

		// Order matters here. "amp;quot;" and "amp;apos;" must come before "amp;" so a doubly
		// escaped quote decodes in one step instead of leaving "&quot;". Each items[j] pairs with
		// chars[j], so both arrays must stay aligned.
		String[] items = {"amp;quot;", "amp;apos;", "amp;", "lt;", "gt;",
				"quot;", "apos;", "circ;", "tilde;", "nbsp;", "hellip;"};

		char[] chars = {'\"', '\'', '&', '<', '>', '\"', '\'', '^', '~', ' ',
				(char) 0x2026};

		char[] arr = s.toCharArray();

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < arr.length; i++) {

			// Code point format support:

			if (arr[i] == '&') {

				// An '&' among the last three characters ends decoding, and neither it nor the
				// text after it is copied.
				if (i >= arr.length - 3)
					break;

				String rest = s.substring(i + 1);

				if (arr[i + 1] == '#') {

					int count = rest.indexOf(';');

					if (count < 0)
						break;

					String x = rest.substring(1, count);

					try {
						buffer.append((char) Integer.parseInt(x));
						// rest starts after the '&', so adding count + 1 puts i on the ';' and the
						// loop increment steps past it. Only decimal references parse. Any other
						// form, or a missing ';', stops decoding at that point.
						i += count + 1;
					} catch (NumberFormatException e) {
						break;
					}

					continue;
				}

				boolean unknown = true;

				// Otherwise, lets see if we've got a match:

				for (int j = 0; j < items.length; j++) {

					if (rest.startsWith(items[j])) {
						buffer.append(chars[j]);
						// The entity spans i + 1 to i + length, so the loop increment lands on the
						// character after its ';'.
						i += items[j].length();
						unknown = false;
						break;
					}
				}

				// not an entity, keep the '&' as text
				if (unknown)
					buffer.append(arr[i]);
			} else
				buffer.append(arr[i]);
		}

		return buffer.toString();
	}

	/**
	 * Constructs a string from UTF-8 encoded data, skipping a byte order mark.
	 */
	public static String decodeUtf8(byte[] data) {

		try
		{
			// A leading UTF-8 byte order mark is skipped. If UTF-8 is unsupported, the platform
			// default decodes the whole array, including any mark.
			boolean hasBom = data.length >= 3 && data[0] == utf8Bom[0]
					&& data[1] == utf8Bom[1] && data[2] == utf8Bom[2];

			return hasBom ? new String(data, 3, data.length - 3, "utf-8")
					: new String(data, "utf-8");
		} catch (Exception e) {
			return new String(data);
		}
	}

	/**
	 * Gets byte data from a ascii string.
	 */
	public static byte[] toBytes(String s) {

		char[] chars = s.toCharArray();
		byte[] dest = new byte[chars.length];

		// Keeps only the low 8 bits of each char.
		for (int i = 0; i < chars.length; i++)
			dest[i] = (byte) chars[i];

		return dest;
	}

	/**
	 * Converts the vector to an String[] array. The type of the vector must be
	 * string.
	 * 
	 * @param v
	 *            the vector
	 */
	public static String[] toStringArray(Vector v) {

		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Extracts the value between given start and end markers.
	 */
	public static String extractBetween(String s, String start, String end)
			throws Exception {

		// start must be directly followed by end, and the value runs to the next end after that.
		// E.g. (x="v", "x=", quote) gives v. A message-less Exception is thrown when either marker
		// is missing.
		String lookFor = start + end;
		int idx = s.indexOf(lookFor);

		if (idx < 0)
			throw new Exception();

		String tmp = s.substring(idx + lookFor.length());

		idx = tmp.indexOf(end);

		if (idx < 0)
			throw new Exception();

		return tmp.substring(0, idx);
	}

	/**
	 * Extracts the element's value between <element> and </element> markers.
	 * Note that empty elements, e.g. <a/> cannot be parsed with this method.
	 */
	public static String extractXmlElement(String xml, String e,
			boolean ignoreArgs, boolean escaped) throws Exception {

		// With escaped set, the literal \x3c and \x3e sequences stand for '<' and '>'.
		String s = escaped ? "\\x3c" : "<";
		String end = escaped ? "\\x3e" : ">";

		int idx = xml.indexOf(s + e);

		if (idx < 0)
			throw new Exception();

		// Jumps past the first '>' after "<e", so attributes are skipped whether or not ignoreArgs
		// is set.
		xml = xml.substring(idx + s.length() + e.length());

		idx = xml.indexOf(end);

		if (idx < 0)
			throw new Exception();

		xml = xml.substring(idx + end.length());

		String closeTag = s + "/" + e + end;
		idx = xml.indexOf(closeTag);

		if (idx < 0)
			throw new Exception();

		return unescapeXml(xml.substring(0, idx));
	}

	/**
	 * Strips the <![CDATA[ ]]> markers from the text and returns the beef.
	 */
	public static String stripCdata(String s) {

		s = s.trim();

		int idx = s.indexOf("<![CDATA[");
		// -9 makes idx + 9 zero, so text without the marker is kept whole. Text before a marker is
		// dropped.
		if (idx < 0)
			idx = -9; // no cdata prefix

		s = s.substring(idx + 9).trim();

		if (s.endsWith("]]>"))
			s = s.substring(0, s.length() - 3).trim();

		return s;
	}

	/**
	 * Checks if the given field has a value in the given range (inclusive)
	 */
	public static boolean isFieldInRange(TextField field, int from, int to,
			boolean reverse) {

		try {
			int value = Integer.parseInt(field.getString());

			value = reverse ? 17 - value : value;

			if (value < from || value > to)
				return false;
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	/**
	 * Keeps characters *, #, + and numbers (0-9), removes the rest of
	 * characters. Returns an empty string if the input is whitespace.
	 * 
	 * @param s
	 *            the string. Must not be null.
	 */
	public static String filterPhoneChars(String s) {

		char[] arr = s.trim().toCharArray();

		if (arr.length == 0)
			return "";

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < arr.length; i++) {

			char c = arr[i];

			if (c < '0' || c > '9') {

				if (c != '+')
					if (c != '*')
						if (c != '#')
							continue;
			}

			sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * Wraps the text to fit with the given width, using the specified font.
	 * 
	 * @param text
	 *            the text to be wrapped
	 * @param font
	 *            the font
	 * @param wrapWidth
	 *            the width limit
	 * @param padding
	 *            not used
	 */
	public static String[] wrapText(String text, Font font, int wrapWidth,
			int padding) {
		int width;
		int lineStart = 0;
		int lastSpace = 0;
		Vector lines = new Vector();
		int textLength = text.length();
		boolean forceBreached = false;

		// Word wrap.
		// Note that text is wrapped also on newlines

		for (int i = 0; i < textLength; i++) {
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(lineStart, i));
				lineStart = i + 1;
				lastSpace = i;
				forceBreached = false;
				continue;
			}

			if (text.charAt(i) == ' ') {
				lastSpace = i;
				continue;
			}

			// Spaces are not measured on their own. A line breaks at the last space once the next
			// character overflows wrapWidth. A word with no earlier space on its line is not
			// split, and that line may exceed wrapWidth.
			width = font.substringWidth(text, lineStart, i - lineStart + 1);
			if (lineStart == 0 && width > wrapWidth) {
				if (lineStart < lastSpace || lineStart == lastSpace
						&& !forceBreached)
					lines.addElement(text.substring(lineStart, lastSpace));
				if (lineStart < lastSpace) {
					lineStart = lastSpace + 1;
					forceBreached = false;
				} else {
					forceBreached = true;
				}
			} else if (lineStart != 0 && width > wrapWidth) {
				if (lineStart < lastSpace || lineStart == lastSpace
						&& !forceBreached)
					lines.addElement(text.substring(lineStart, lastSpace));
				if (lineStart < lastSpace) {
					lineStart = lastSpace + 1;
					forceBreached = false;
				} else {
					forceBreached = true;
				}
			}
		}

		lines.addElement(text.substring(lineStart));
		return toStringArray(lines);
	}

	/** Sorts the pairs arrays i.e. parallels by key. */
	public static void sortPairs(String[] keys, String[] parallels) {

		int increment = keys.length >> 1;

		// This is a Shell sort whose gap shrinks by about 2.2 and is forced to 1 after 2, so the
		// last pass is an insertion sort. E.g. length 10 uses gaps 5, 2, 1. keys and parallels
		// move together, so parallels must be at least as long as keys. compareTo is
		// case-sensitive.
		while (increment > 0) {

			for (int j = increment; j < keys.length; j++) {
				int i = j;
				String key = keys[j];
				String parallel = parallels[j];

				while (i >= increment
						&& keys[i - increment].compareTo(key) > 0) {
					keys[i] = keys[i - increment];
					parallels[i] = parallels[i - increment];
					i = i - increment;
				}
				keys[i] = key;
				parallels[i] = parallel;
			}

			if (increment == 2)
				increment = 1;
			else
				increment = increment * 10 / 22;
		}
	}

	/**
	 * Deserializes the map from binary data using UTF-strings.
	 * 
	 * @return the map, or null if the stored size is negative.
	 */
	public static Hashtable deserializeMap(byte[] data) throws IOException {

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);

		Hashtable map = null;

		int size = dis.readInt();

		// A negative count reads as null rather than an empty map. The layout is an int count
		// followed by key and value UTF strings, as written by serializeMap.
		if (size >= 0) {
			map = new Hashtable(size);

			while (size-- > 0)
				map.put(dis.readUTF(), dis.readUTF()); // key -> value
		}

		dis.close();

		return map;
	}

	/**
	 * Serializes the map into binary format.
	 * 
	 * @param map
	 *            the source map
	 * @return the binary data as a byte array
	 */
	public static byte[] serializeMap(Hashtable map) throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		dos.writeInt(map.size());
		Enumeration keys = map.keys();

		while (keys.hasMoreElements()) {
			Object k = keys.nextElement();
			dos.writeUTF(k.toString());
			// Keys and values are stored by toString, so they always read back as Strings.
			dos.writeUTF(map.get(k).toString());
		}

		dos.close();

		return bos.toByteArray();
	}

	public static void deleteRecordStore(String storeName) {
		try {
			// A missing store is ignored, since RecordStoreNotFoundException is a
			// RecordStoreException.
			RecordStore.deleteRecordStore(storeName);

		} catch (RecordStoreException e) {
		}
	}

	private static byte[] readFirstRecord(String name) {

		RecordStore store = null;
		byte[] readData = null;

		try {
			store = RecordStore.openRecordStore(name, true);

			// A new store gets an empty first record, so the setRecord(1, ...) in
			// saveServicesVersion has a record to overwrite. Any failure yields an empty array,
			// never null.
			if (store.getNumRecords() == 0) {
				readData = new byte[0];
				store.addRecord(readData, 0, readData.length);
			} else {
				readData = store.getRecord(1);
			}
			if (readData == null)
				readData = new byte[0];

		} catch (Exception e) {
			readData = new byte[0];
		} finally {

			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		return readData;
	}

	public static void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ioe) {
				// eat exception
			}
		}
	}

	public static void closeQuietly(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ioe) {
				// eat exception
			}
		}
	}

	/**
	 * Returns the text up to the first newline. The character argument is not
	 * used.
	 */
	public static String firstLine(String string, char c) {
		StringBuffer result = new StringBuffer();
		// Returns the whole string if it has no '\n'.
		for (int i = 0; i < string.length() && string.charAt(i) != '\n'; i++)
			result.append(string.charAt(i));
		return result.toString();
	}

	public static String loadServicesVersion() {
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try {
			byte[] readData = TextUtils
					.readFirstRecord("POI_SERVICES_LIST_VERSION_RMS");
			bis = new ByteArrayInputStream(readData);
			dis = new DataInputStream(bis);

			// An empty record makes readUTF throw EOFException, an IOException, so an unset
			// version reads as "".
			return dis.readUTF();
		} catch (IOException e) {
			// rms error, data corrupted
			return "";

		} finally {
			TextUtils.closeQuietly(dis);
			TextUtils.closeQuietly(bis);
		}

	}

	public static void saveServicesVersion(String version) {
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			dos.writeUTF(version);

			byte[] data = bos.toByteArray();
			String name = "POI_SERVICES_LIST_VERSION_RMS";

			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(name, true);
				// In a new store the first added record gets id 1, which the setRecord(1, ...)
				// branch and readFirstRecord rely on.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				Logger.error("Could not save data to " + name);
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (RecordStoreException e) {
					}
				}
			}
		} catch (IOException ioe) {
			Logger.error("Could not save poi services list version");
		} finally {
			TextUtils.closeQuietly(dos);
			TextUtils.closeQuietly(bos);
		}
	}

	public static Item[] toItemArray(Vector v) {

		Item[] result = new Item[v.size()];
		v.copyInto(result);
		return result;
	}

	public static int writeRecord(byte[] data, String theStore,
			int theRecordNumber) {
		RecordStore store = MapApp.openStore(theStore);
		int newRecordNumber = 0;

		try {
			// A record number of 0 or less means add a new record, and an invalid id also falls
			// back to adding one. Returns the id written, or 0 on failure.
			if (theRecordNumber <= 0)
				newRecordNumber = store.addRecord(data, 0, data.length);
			else {
				try {
					store.setRecord(theRecordNumber, data, 0, data.length);
					newRecordNumber = theRecordNumber;
				} catch (final InvalidRecordIDException e) {
					try {
						newRecordNumber = store.addRecord(data, 0, data.length);
					} catch (final Exception e2) {
						Logger.log(e2, false,
								"In writeTheRecord, throwing new exception.");
						throw new Exception(
								"couldn't add set nor add a record");
					}
				}
			}
		} catch (Exception e) {
			Logger.log(e, false, "caught in writeTheRecord");
			newRecordNumber = 0;
		} finally {
			MapApp.closeStore(store);
		}
		Logger.log("Returning recID:" 
				+ newRecordNumber + " to " + theStore + 
				" recID:" + theRecordNumber);
		return newRecordNumber;
	}

	public static byte[] readRecord(String theStore, int theRecordNumber) {
		byte[] result = null;
		RecordStore store = MapApp.openStore(theStore);
		try {
			// Returns null if the record cannot be read.
			result = store.getRecord(theRecordNumber);
		} catch (final Exception e) {
			Logger.log(e, false, "could not readTheRecord " + theStore + ", "
					+ theRecordNumber);
		} finally {
			MapApp.closeStore(store);
		}
		return result;
	}
}
