package unnamed;

/**
 * Represents a tree menu item linked to a preset icon.
 */
public final class MenuPreset extends TreeNode {

	// "linked" preset number
	private int	iconIndex;

	public String label;
	public int typeId;


	/**
	 * Fields after the name are optional. With no preset field the index stays 0, and an
	 * unparsable one gives -1, which leaves the icon unchanged. A typeId that is not numeric
	 * throws.
	 */
	public MenuPreset(String initData) {
		super("");
		String[] split = TextUtils.split(initData, '|'); // name, preset, label, typeId, selected
		if (split.length >= 1) {
			this.value = split[0];
		}
		if (split.length >= 2) {
			try {
				this.iconIndex = Integer.parseInt(split[1]);
			} catch (Exception e) {
				this.iconIndex = -1;
			}
		}
		if (split.length >= 4) {
			this.label = split[2];
			this.typeId = Integer.parseInt(split[3]);
			// Selection is applied only when label and typeId are present, and only "y" selects.
			this.setSelected(split.length > 4 ? split[4].equals("y") : false);
		}
	}


	public final void setSelected(boolean value) {
		// Update icon
		super.setSelected(value);
		if (this.iconIndex >= 0) {
			this.icon = TreeBrowser.nodeIcons[value ? 1 : 0][this.iconIndex];
		}
	}


	// Determines if this menu definition is equal to the specified object.
	public final boolean equals(Object obj) {
		if (!(obj instanceof MenuPreset)) {
			return false;
		}

		MenuPreset md = (MenuPreset) obj;
		// Equality compares names only.
		return this.value.equals(md.value);
	}
}
