/*
 * Holds one entry of a tree linked through parent, firstChild and next-sibling references.
 * setSelected switches the icon between TreeBrowser.levelIcons entries 2 and 0, and toString
 * indents the value by three spaces per depth level, so depth 2 gives six spaces.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Represents a single tree node.
 */
public class TreeNode {
    public Object value;
    public Image icon;
    public boolean selected;

    public TreeNode parent;
    public TreeNode firstChild;
    public TreeNode next;

    protected int depth;
    protected boolean expanded;
    protected int childCount;

    public TreeNode(Object value) {
        this.value = value;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        icon = TreeBrowser.levelIcons[selected ? 2 : 0];
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < depth; i++)
            buf.append("   ");
        buf.append(value.toString());
        return buf.toString();
    }
}
