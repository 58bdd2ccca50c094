/*
 * Parses one '|'-separated configuration line into a tree node that describes a map layer, and
 * keeps the node's icon in step with its selection. Equality depends only on the node's value
 * text.
 */
package unnamed;

public final class LayerEntry extends TreeNode {
    
	public String serviceType;
    public String category;
    public String serviceUrl;
    public int id;
	
	protected int type;
    
    /**
     * Fields are '|'-separated: value|type|id|category|selected|serviceUrl|serviceType. A bad type
     * becomes -1, but a bad id throws. Only "y" selects. selected is set directly here, so the icon is
     * not updated.
     */
    public LayerEntry(String configString) {
        super("");
        String[] items = TextUtils.split(configString, '|');
        int nItems = items.length;

        if(nItems >= 1) {
            value = items[0];
        }
        if(nItems >= 2) {
            try {
                type = Integer.parseInt(items[1]);
            }
            catch (Exception ex) {
                type = -1;
            }
        }
        if(nItems > 3) {
            id = Integer.parseInt(items[2]);
            category = items[3];
            selected = (items.length > 4) ? items[4].equals("y") : false;
        }
        if(nItems > 5) {
            serviceUrl = items[5];
        }
        if(nItems > 6) {
        	serviceType = items[6];
        }
    }

    public final void setSelected(boolean selected) {
    	this.selected = selected;
    	// Type 300 takes the browser's own selected or leaf icon. Other non-negative types take a
    	// marker or tree icon from PoiManager. A negative type, such as the -1 a bad type field
    	// gives, keeps the current icon.
    	if(type == 300) {
    		icon = selected ? TreeBrowser.selectedIcon : TreeBrowser.leafIcon;
    	}
    	else if(type >= 0) {
			icon = selected ? PoiManager.getMarkerIcon(type) : PoiManager.getTreeIcon(type);
    	}
    }

    public final boolean equals(Object other) {
    	if(!(other instanceof LayerEntry)) return false;
        LayerEntry that = (LayerEntry)other;

        // Only value is compared, so two entries with the same value but different ids or URLs are
        // equal.
        return this.value.equals(that.value);
    }

}
