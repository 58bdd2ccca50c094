package unnamed;

public final class NacCodec {

	/**
	 * Converts NAC to upper case, trims it and collapses double spaces.
	 */
	private static String normalize( final String nac ) {
		// remove leading/trailing/double spaces
		return TextUtils.replaceAll(
				nac.trim().toUpperCase(),
				"  ", " " );
	}

	/** @return <code>true</code> if the NAC is valid */
	public static boolean isValid( final String s ) {
		// must be <1-7 characters> + space + <1-7 characters>, each pair
		// optionally separated with a hyphen
		String error = null;
		final String nac = NacCodec.normalize( s );
		final int len = nac.length();

		final int idx = nac.indexOf( ' ' );
		// The space needs at least one character on each side.
		if ( idx <= 0 || idx >= len - 1 ) {
			error = "Invalid position for space";
		} else if ( nac.indexOf( ' ', idx + 1 ) >= 0 ) {
			error = "Invalid position for space";
		} else {
			// words before/after space
			final String[] codes = {
					nac.substring( 0, idx ),
					nac.substring( idx + 1 )
			};
			final int[] partLengths = new int[ 2 ];

			// check there is a sensible hyphen in each part
			for ( int k = 0; error == null && k < 2; k++ ) {
				// total part length
				partLengths[ k ] = codes[ k ].length();
				// part length before/after the hyphen
				final int hidx = codes[ k ].indexOf( '-' );
				if ( hidx >= 0 ) {
					final String prefix = codes[ k ].substring( 0, hidx );
					final String suffix = codes[ k ].substring( hidx + 1 );
					if ( suffix.indexOf( '-' ) >= 0 ) {
						error = "Invalid position for hyphens";
					} else {
						// prefix and suffix lengths
						final int prefixLength = prefix.length();
						final int suffixLength = suffix.length();
						// With a hyphen, the part length is the prefix length. The suffix must be
						// 1 up to that length.
						partLengths[ k ] = prefixLength;
						if ( prefixLength < 1 || prefixLength > 7 ) {
							error = "Invalid NAC code length";
						} else if ( prefixLength < suffixLength || suffixLength < 1 ) {
							error = "Invalid position for hyphens";
						}
					}
				} else if ( partLengths[ k ] < 1 || partLengths[ k ] > 7 ) {
					error = "Invalid NAC code length";
				}
			}
			if ( error == null ) {
				// e.g. "WXX WXX" passes, while "WX WXX" is rejected.
				if ( partLengths[ 0 ] != partLengths[ 1 ] ) {
					// the number of characters in first and second word must be the same
					error = "Invalid NAC code length";
				} else {
					// double-check character set
					final byte[] bytes = TextUtils.toBytes( nac );
					for ( int k = 0; k < len; k++ ) {
						// '-' and ' ' are allowed here but are not digits, as they sit past the
						// first 30 characters. Bytes above 127 are negative and never match.
						if ( "0123456789BCDFGHJKLMNPQRSTVWXZ- ".indexOf( bytes[ k ] ) < 0 ) {
							error = "Illegal character: " + (char)bytes[ k ];
							break;
						}
					}
				}
			}
		}

		// The error text is only used to decide; callers get just the boolean.
		if ( error == null ) {
			return true;
		}
		return false;
	}

	/** @return NAC encoded character sequence */
	private static String encode( final int v, final int numChars, final boolean latitude ) {
		// NAC digits are base 30
		final long factor = 30;

		// The long multiply keeps v * 30 from overflowing an int. Example: longitude v = 180000000
		// gives 5400000000 / 360000000 = 15, so 'H', then zeros: "H0000".
		long c = v * factor;
		final long divisor = latitude ? 180000000 : 360000000;

		final StringBuffer nac = new StringBuffer();
		for ( int k = 0; k < numChars; k++ ) {
			// extract next NAC digit and remove it from input
			final int digit = (int) ( c / divisor );
			// Truncation means the code always names the cell holding the point, its lower edge.
			c = ( c % divisor ) * factor;

			nac.append( "0123456789BCDFGHJKLMNPQRSTVWXZ- ".charAt( digit ) );
		}
		return nac.toString();
	}

	/**
	 * Decodes NAC fraction to its nominal integer value.
	 * 
	 * @param rounding
	 *            0 for the lower end, 1 for the upper end, 2 for the center
	 *            of the range
	 * @return decoded value scaled to the coordinate range
	 * @throws Exception
	 *             if value cannot be parsed
	 */
	private static int decode( final String nacFraction, final boolean isLatitude,
			final int rounding, final boolean roundLower ) throws Exception {
		// parse fractional part
		final byte[] bytes = TextUtils.toBytes( nacFraction );

		// decode NAC as integer calculation with numerator
		final int len = bytes.length;
		// Decoding accepts 1 to 7 characters.
		if ( len < 1 || len > 7 ) {
			throw new Exception( "Invalid NAC length" );
		}

		long multiplier = 1;
		long numerator = 0;

		for ( int k = 0; k < len; k++ ) {
			final int ndigit = "0123456789BCDFGHJKLMNPQRSTVWXZ- ".indexOf( bytes[ k ] );

			numerator *= 30;
			// '-' and ' ' sit at 30 and 31, so they fail as digits.
			if ( ndigit >= 0 && ndigit < 30 ) {
				numerator += ndigit;
			} else {
				throw new Exception( "Illegal character: " + (char)bytes[ k ] );
			}

			multiplier *= 30;
		}

		// adjust to represent range
		if ( rounding == 1 ) {
			numerator += 1;
		} else if ( rounding == 2 ) {
			numerator <<= 1;
			multiplier <<= 1;

			numerator += 1;
		}

		// scale to coordinate range
		if ( isLatitude ) {
			numerator *= 180000000;
		} else {
			// 360 / multiplier taken as 180 / (multiplier / 2), so a doubled seven-character
			// numerator stays within a long
			numerator *= 180000000;
			multiplier >>= 1;
		}
		final int ret = (int) ( numerator / multiplier );

		// perform rounding
		if ( roundLower && ( numerator % multiplier ) != 0 ) {
			return ret + 1;
		}

		return ret;
	}

	/**
	 * Converts a point to a rounded NAC representation.
	 * 
	 * @param digits
	 * @return NAC as string, e.g. "WXX WXX"
	 */
	public static String formatPoint( final GeoPoint point, final int digits ) {
		// translate to [0..360[, [0..180[
		int lon = point.lon + 180000000;
		// Clamped to [0, 360000000) so the first digit stays below 30; latitude likewise to [0,
		// 180000000).
		if ( lon < 0 ) {
			lon = 0;
		}
		if ( lon >= 360000000 ) {
			lon = 359999999;
		}
		int lat = point.lat + 90000000;
		if ( lat < 0 ) {
			lat = 0;
		}
		if ( lat >= 180000000 ) {
			lat = 179999999;
		}

		// encode and return the string
		return NacCodec.encode( lon, digits, false ) + ' '
				+ NacCodec.encode( lat, digits, true );
	}

	/** @return center point of NAC */
	public static GeoPoint parsePoint( final String nac ) throws Exception {
		final String normalizedNac = NacCodec.normalize( nac );
		// A hyphen marks a range; its centre is returned.
		if ( normalizedNac.indexOf( '-' ) >= 0 ) {
			final ScreenRect rectangle = NacCodec.parseRange( normalizedNac );
			return rectangle.center();
		}

		final String[] codes = TextUtils.split( normalizedNac, ' ' );
		final int lon = NacCodec.decode( codes[ 0 ], false, 2, false );
		final int lat = NacCodec.decode( codes[ 1 ], true, 2, false );

		// translate back to global range
		return new GeoPoint( lon - 180000000, lat - 90000000 );
	}

	/** @return geographic bounding box for NAC */
	public static ScreenRect parseRange( final String s ) throws Exception {
		// a range looks like:
		// WXX-XXX WXX

		// separate words
		final String nac = NacCodec.normalize( s );
		final String[] components = TextUtils.split( nac, ' ' );

		// split to prefix/suffix, then calculate upper bounds
		int hyphenPosition = components[ 0 ].indexOf( '-' );
		int x1, x2;
		if ( hyphenPosition < 0 ) {
			x1 = NacCodec.decode( components[ 0 ], false, 0, true );
			x2 = NacCodec.decode( components[ 0 ], false, 1, false );
		} else {
			final String prefix = components[ 0 ].substring( 0, hyphenPosition );
			x1 = NacCodec.decode( prefix, false, 0, true );

			final String suffix = components[ 0 ].substring( hyphenPosition + 1 );

			final int prefixLength = prefix.length();
			final int suffixLength = suffix.length();
			if ( suffixLength > prefixLength ) {
				throw new Exception( "Invalid range in NAC" );
			}

			// The suffix replaces the last characters of the prefix: "WXX-Z" gives upper bound
			// "WXZ".
			final String head = prefix.substring( 0, prefixLength - suffixLength );
			x2 = NacCodec.decode( head + suffix, false, 1, false );
		}

		hyphenPosition = components[ 1 ].indexOf( '-' );
		int y1, y2;
		if ( hyphenPosition < 0 ) {
			y1 = NacCodec.decode( components[ 1 ], true, 0, true );
			y2 = NacCodec.decode( components[ 1 ], true, 1, false );
		} else {
			final String prefix = components[ 1 ].substring( 0, hyphenPosition );
			y1 = NacCodec.decode( prefix, true, 0, true );

			final String suffix = components[ 1 ].substring( hyphenPosition + 1 );

			final int prefixLength = prefix.length();
			final int suffixLength = suffix.length();
			if ( suffixLength > prefixLength ) {
				throw new Exception( "Invalid range in NAC" );
			}

			final String head = prefix.substring( 0, prefixLength - suffixLength );
			y2 = NacCodec.decode( head + suffix, true, 1, false );
		}

		// translate back to global range
		return new ScreenRect( x1 - 180000000, y1 - 90000000, x2 - 180000000,
				y2 - 90000000 );
	}

	/**
	 * Converts a rectangle to its encoded NAC range.
	 * 
	 * @param rect
	 *            rectangle to use when generating NAC
	 * @param digits
	 *            NAC length
	 * @return encoded range
	 */
	public static String formatRange( final ScreenRect rect, final int digits ) {
		rect.normalize();

		final int MAX_START_LENGTH = 5;
		// remove common characters
		int startChars = MAX_START_LENGTH;

		// Corners are always encoded with 5 characters.
		final String corner1 = NacCodec.formatPoint( new GeoPoint( rect.x1, rect.y1 ), 5 );
		final String corner2 = NacCodec.formatPoint( new GeoPoint( rect.x2, rect.y2 ), 5 );

		// try to calculate shared start range in both coordinates
		final String[][] codes = { TextUtils.split( corner1, ' ' ), TextUtils.split( corner2, ' ' ) };

		for ( int k = 0; k < 2; k++ ) {
			final byte[] bytes1 = TextUtils.toBytes( codes[ 0 ][ k ] );
			final byte[] bytes2 = TextUtils.toBytes( codes[ 1 ][ k ] );

			// find index up to which both strings start with the same pair
			int c = 0;
			// startChars shrinks to one past the shorter common run across both words, so both
			// words get the same length, as isValid requires. e.g. runs of 2 and 4 give 3.
			while ( c < startChars && bytes1[ c ] == bytes2[ c ] ) {
				c++;
			}
			if ( c < startChars - 1 ) {
				startChars = c + 1;
			}
		}

		// display range between points
		final StringBuffer result = new StringBuffer();

		for ( int k = 0; k < 2; k++ ) {
			final byte[] bytes1 = TextUtils.toBytes( codes[ 0 ][ k ] );
			final byte[] bytes2 = TextUtils.toBytes( codes[ 1 ][ k ] );

			// find index up to which both strings start with the same pair
			int c = 0;
			// Recounted with the final startChars.
			while ( c < startChars && bytes1[ c ] == bytes2[ c ] ) {
				c++;
			}

			// bytes in common are used both as prefix/suffix
			if ( c < startChars ) {
				result.append( codes[ 0 ][ k ].substring( 0, c + 1 ) );
				result.append( '-' );
				result.append( codes[ 1 ][ k ].substring( c, c + 1 ) );
			} else {
				result.append( codes[ 0 ][ k ].substring( 0, startChars ) );
			}
			if ( k == 0 ) {
				result.append( ' ' );
			}
		}

		return result.toString();
	}
}
