package unnamed;

/**
 * Stores information about a user.
 * 
 */
public final class UserInfo {

	/**
	 * Main constructor.
	 * 
	 * @param f
	 * @param entry
	 *            entry text to parse
	 */
	public UserInfo(final FriendsView f, final String entry) throws Exception {
		// Each field is the text after its key up to the next double quote.
		this.username = TextUtils.extractBetween(entry, "username=", "\"");
		this.fullName = TextUtils.extractBetween(entry, "fullname=", "\"");
		this.email = TextUtils.extractBetween(entry, "email=", "\"");
	}

	/** user name */
	public String username;

	/** full name */
	public String fullName;

	/** e-mail */
	public String email;
}
