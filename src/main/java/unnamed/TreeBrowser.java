package unnamed;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class TreeBrowser {

	/** cache of (cropped) icons for tree lines */
	public static Image[][] nodeIcons;

	/** cached tree icon for closed node */
	private static Image closedIcon;

	/** cached tree icon for opened node */
	private static Image openIcon;

	/** cached tree the icon for leafs */
	public static Image leafIcon;

	/** cahced icons for specific tree levels */
	public static Image[] levelIcons;

	/** cached for selected nodes */
	public static Image selectedIcon;

	/** root of the tree */
	public TreeNode root;

	/** whether or not multiple nodes can be selected */
	private boolean selectable = true;

	/** currently selected node */
	public TreeNode selected;

	/**
	 * One stack is shared by every instance and by parseTree, rebuildList and getMapTypes. Each of
	 * them clears it before use.
	 */
	public static final Stack nodeStack = new Stack();

	/** Array of the nodes from top to bottom and left to right */
	public static TreeNode[] visibleNodes;

	/** list to display tree */
	public List list;

	public static void loadIcons() throws IOException {
		final Image closedtree = Image.createImage( "/res/images/tree-icons-1.png" );
		final Image opentree = Image.createImage( "/res/images/tree-icons-2.png" );
		final Image tree = Image.createImage( "/res/images/tree-icons-3.png" );
		TreeBrowser.closedIcon = TextUtils.cropImage( closedtree, 16, 0, 0, 16);
		TreeBrowser.openIcon = TextUtils.cropImage( closedtree, 16, 1, 0, 16);
		TreeBrowser.leafIcon = TextUtils.cropImage( closedtree, 16, 2, 0, 16);
		TreeBrowser.selectedIcon = TextUtils.cropImage( closedtree, 16, 4, 0, 16);

		TreeBrowser.levelIcons = new Image[ 3 ];
		for ( int i = 0; i < 3; ++i ) {
			TreeBrowser.levelIcons[ i ] = TextUtils.cropImage( closedtree, 16, i + 2, 0, 16);
		}
		
		// Row 0 holds six cells from the second strip and row 1 six cells from the third.
		TreeBrowser.nodeIcons = new Image[2][6];
		for (int i = 0; i < 6; ++i) {
			TreeBrowser.nodeIcons[0][i] = TextUtils.cropImage( opentree, 16, i, 0, 16);
		}
		for (int i = 0; i < 6; ++i) {
			TreeBrowser.nodeIcons[1][i] = TextUtils.cropImage( tree, 16, i, 0, 16);
		}
	}

	
	/**
	 * Creates the empty tree browser.
	 * @param selectable not used; nodes always remain selectable
	 */
	public TreeBrowser(final boolean selectable) {
	}

	/**
	 * Creates node from string.
	 * 
	 * @param value
	 * @return node
	 */
	protected TreeNode createNode(final String value) {
		return new TreeNode(value);
	}

	/** displays the Tree */
	public void refresh() {
		updateView(null);
		rebuildList();
		BaseScreen.midlet.showScreen( list );
	}

	/** updates the List to show the Tree */
	public final void rebuildList() {
		try {
			// parent leads to the enclosing node, so this climbs to the top level. Popping then
			// lists the ancestors outermost first.
			TreeNode node = selected.parent;
			// collect the chain of enclosing nodes
			
			TreeBrowser.nodeStack.removeAllElements();
			while ( node != null ) {
				TreeBrowser.nodeStack.push(node);
				node = node.parent;
			}
			// clear the list
			TextUtils.clearList( list );
			// build and preset the expanded visible list
			final Vector vector = new Vector();

			while ( ! TreeBrowser.nodeStack.empty() ) {
				node = (TreeNode)TreeBrowser.nodeStack.pop();
				appendNode( node );
				vector.addElement( node );
			}

			// paint all the nodes before and after it at this level
			int selectedIndex = selected.depth;
			boolean foundselected = false;
			// selected.parent.firstChild is the first sibling on the selected node's level; a top-level
			// selection starts at root.
			node = (selected.parent == null ) ? root : selected.parent.firstChild;
			while ( node != null ) {
				if ( node != selected ) {
					// Collapses every sibling, so only the selected node can stay open.
					node.expanded = false;
				}
				appendNode( node );
				vector.addElement( node );

				if ( node == selected ) {

					foundselected = true;
					if ( node.expanded ) {
						// firstChild is the first nested node; following next lists the selected
						// node's children directly under it.
						TreeNode child = node.firstChild;
						while ( child != null ) {
							appendNode( child );
							vector.addElement( child );
							child = child.next;
						}
					}
				}
				// Rows after the selected node, its children included, do not move the index.
				if ( ! foundselected ) {
					++selectedIndex;
				}
				node = node.next;
			}
			list.setSelectedIndex( selectedIndex, true );
			// Rebuilt in the same order as the list rows, so a row index maps straight to its
			// node.
			TreeBrowser.visibleNodes = new TreeNode[vector.size()];
			vector.copyInto(TreeBrowser.visibleNodes);
		} catch ( final NullPointerException e ) {
			// treat same as null
			TextUtils.clearList( list );
		}
	}

	/**
	 * Appends node to list.
	 * 
	 * @param node
	 */
	private void appendNode(final TreeNode node) {
		list.append(  node.toString(),
				( ( node.firstChild != null ) ? ( node.expanded ? TreeBrowser.openIcon : TreeBrowser.closedIcon ) : node.icon  ) );
	}

	/** expands or collapses the selected item in the tree map browser */
	public final void toggleNode() {
		final int index = list.getSelectedIndex();
		if ( index >= 0 ) {
			final TreeNode node = TreeBrowser.visibleNodes[index];
			// A leaf toggles its selection in place without a rebuild. An inner node toggles
			// expansion, becomes selected and rebuilds the list.
			if ( selectable && node.firstChild == null ) {
				node.setSelected(!node.selected);
				list.set(index, node.toString(), node.icon);

				list.setSelectedIndex(index, true);
			} else if ( node.firstChild != null ) {
				
				node.expanded = !node.expanded;
				selected = node;
				rebuildList();
			}
		}
	}

	/**
	 * Updates the view based on the selected item's visibility.
	 * 
	 * @param node
	 *            selected node after operative
	 */
	public final void updateView(final Object node) {
		if (selected == null) {
			// nothing to update
			return;
		}

		rebuildList();
	}

	/**
	 * Parses the string which describes the tree and build the internal model.
	 * A "+" token starts a new level, a "-" token finishes the current level.
	 * 
	 * @param treeString
	 *            string describing the tree
	 * @param separatorChar
	 *            character used as delimiter
	 */
	public void parseTree(final String treeString, 
			final char separatorChar) {

		TreeBrowser.nodeStack.removeAllElements();
		/** node currently under construction */
		TreeNode current = null;
		int level = 0;
		// Empty input, or input where every token is invalid, leaves root and selected null.
		root = null;

		final String[] tokens = TextUtils.split(treeString, separatorChar);
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();
			if (tokens[i].length() == 0) {
				// skip white-space
				continue;
			}

			if (tokens[i].equals("+")) {
				// start parsing a new level
				TreeBrowser.nodeStack.push(current);
				current = null;
				level++;
			} else if (tokens[i].equals("-")) {
				// finish parsing current level
				current = (TreeNode)TreeBrowser.nodeStack.pop();
				level--;
			} else {
				// parse next token

				TreeNode node = null;
				try {
					node = createNode(tokens[i]);
				} catch (final Exception e) {
					Logger.log( e, false, "Ignoring invalid token in tree description: " + tokens[i] );
					// An invalid token is skipped and does not become current.
					continue;
				}
				node.depth = level;

				// link in new node
				if (current == null) {
					// first child of parent
					if (TreeBrowser.nodeStack.isEmpty()) {
						// new root node
						root = node;
					} else {
						// new first level, link with leftmost sibling
						current = (TreeNode)TreeBrowser.nodeStack.peek();
						// e.g. "A|+|B|C|-|D": A.firstChild is B, B.next is C, B and C both have parent
						// A, A.childCount ends at 2, and D follows A.
						current.firstChild = node;
						node.parent = current;
						current.childCount++;
					}
				} else {
					// parsing current level, link with last child
					current.next = node;
					node.parent = current.parent;
					if (node.parent != null) {
						node.parent.childCount++;
					}
				}

				current = node;
			}
		}

		// The selection always restarts at the root after parsing.
		selected = root;
	}
}
