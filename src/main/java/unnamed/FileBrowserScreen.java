/*
 * Lists file system roots when no path is set, otherwise the entries of currentPath through a
 * Motorola FileConnection, and reads whole files into byte arrays. loadEntries refills the
 * inherited list; with filterMode 3 it shows only directories and, on meeting an entry equal to
 * filter, commits currentPath without its trailing slash and stops.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file browser screen based on the thumbnail browser.
 */
public class FileBrowserScreen extends ThumbnailBrowser {

	protected final void loadEntries() throws IOException {
		if (currentPath == null) {
			String[] roots = com.motorola.io.FileSystemRegistry.listRoots();
			int n = roots.length;
			TextUtils.clearList(list);
			for (int i = 0; i < n; ++i) {
				// Roots get a trailing slash so they look like directory entries, e.g. "a" becomes
				// "a/".
				if (roots[i].endsWith("/") == false) {
					roots[i] = new StringBuffer().append(roots[i]).append('/').toString();
				}
				list.append(roots[i], null);				
			}
			return;
		}
	    com.motorola.io.FileConnection fc = (com.motorola.io.FileConnection)javax.microedition.io.Connector.open("file:///" + currentPath, javax.microedition.io.Connector.READ);
		try {
		TextUtils.clearList(list);
		list.append("../", null);
	    String[] files = fc.list();
	    int n = files.length;
	    for (int i = 0; i < n; ++i) {
	    	String f = files[i];
		    int s = f.length() - 2;
	    	// The scan starts at length-2 so a directory's own trailing slash is skipped: "x/y/"
	    	// keeps "y/".
	    	while ((s >= 0) && (f.charAt(s) != '/')) { --s; }
	    	if (s >= 0) { f = f.substring(s + 1); }
	    	String file = f;
	    	
    		boolean isDir = f.endsWith("/");
    		if ((filterMode != 3) || isDir) {
    			list.append(f, null);
    			if (isDir) { file = f.substring(0, f.length() - 1); }
    		}
        	if ((filterMode == 3) && (file.equals(filter))) {
        		commitPath(currentPath.substring(0, currentPath.length() - 1));
        		return;
        	} 
	    }
		} finally {
			fc.close();
		}
	}

	/**
	 * Read the entire content of the file specified by the 'path' 
	 * parameter.
	 * @param path The URL of the file to read
	 * @return A byte[] array containing the content of the file
	 */
	public final byte[] readFile (String path) throws IOException {
		Logger.log("Loading " + path);
		InputStream is = null;
		com.motorola.io.FileConnection fc = null;
		try {
			fc = (com.motorola.io.FileConnection)javax.microedition.io.Connector.open(path, javax.microedition.io.Connector.READ);
			// The buffer is sized from fileSize; the loop ends once size bytes are read or read
			// returns -1, leaving any unread tail as zeros.
			int size = (int)fc.fileSize();
			byte[] data = new byte[size];
			is = fc.openInputStream();
			int k = 0;
			int n = 0;
			while ((k != size) && (n != -1)) {
				n = is.read(data, k, size - k);
				if (n > 0) { k += n; }
			}
			return data;
		}
		finally {
			// Close failures are swallowed so they cannot replace the returned data or an earlier
			// exception.
			if (is != null) { try { is.close(); } catch (java.io.IOException e) {} }
			if (fc != null) { try { fc.close(); } catch (java.io.IOException e) {} }
		}
	}
	

}
