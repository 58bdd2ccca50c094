/*
 * Fills the inherited list with folder contents through the Siemens com.siemens.mp.io.File API and
 * reads whole files into memory. With no currentPath, loadEntries offers the drive roots that
 * exist as directories; otherwise it shows a ../ entry followed by the folder's entries, with
 * directories marked by a trailing slash. Any Throwable in either method is rethrown unchanged
 * through sneakyThrow, so callers get checked exceptions without a throws clause.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;

public class FileBrowser2 extends ThumbnailBrowser {

    protected final void loadEntries() {
        try {
            String[] result;
            String root;

            if (currentPath == null) {
                String[] roots = { "a:/", "c:/", "e:/", "0:/", "1:/", "2:/", "3:/", "4:/" };

                TextUtils.clearList(list);
                for (int i = 0; i < roots.length; i++) {
                    try {
                        boolean exists = File.exists(root = roots[i]) >= 0;
                        if (exists && File.isDirectory(root)) {
                            list.append(roots[i], null);
                        }
                    } catch (Exception error) {
                        // roots that are not present are skipped
                    }
                }
            } else {
                // A null listing becomes an exception before the list is cleared, so the previous
                // entries stay visible when the folder can't be read.
                if ((result = File.list(currentPath)) == null) {
                    throw new Exception("Can't list folder " + currentPath);
                }

                TextUtils.clearList(list);
                list.append("../", null);

                for (int i = 0; i < result.length; i++) {
                    String name = result[i];
                    int slash;

                    // The scan starts one before the last character so that a trailing slash on a
                    // directory name is kept: "maps/tiles/" finds the slash at index 4 and becomes
                    // "tiles/".
                    for (slash = name.length() - 2; slash >= 0; slash--) {
                        if (name.charAt(slash) == '/') {
                            break;
                        }
                    }
                    if (slash >= 0) {
                        name = name.substring(slash + 1);
                    }
                    boolean dir;
                    if ((dir = File.isDirectory(currentPath + name)) && !name.endsWith("/")) {
                        name += '/';
                    }
                    String fileName = name;
                    // In filter mode 3 only directories are listed; fileName is the entry name
                    // with any directory slash removed, and it is used for the match below.
                    if (filterMode != 3 || dir) {
                        list.append(name, null);
                        if (dir) {
                            fileName = name.substring(0, name.length() - 1);
                        }
                    }
                    // When an entry named filter turns up, the current folder itself, without its
                    // trailing slash, is committed and loading stops, leaving the list only partly
                    // filled.
                    if (filterMode == 3 && fileName.equals(filter)) {
                        commitPath(currentPath.substring(0, currentPath.length() - 1));
                        return;
                    }
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final byte[] readFile(String path) {
        try {
            byte[] data = null;

            Logger.log("Loading " + path);

            File file = new File();
            int handle = -1;
            int count = 0;
            int read = 0;
            int size = 0;

            if (path.startsWith("file:///")) {
                path = path.substring(7 + 1);
            }

            try {
                if ((handle = file.open(path)) < 0) {
                    throw new Exception("File does not exist");
                }
                data = new byte[size = file.length(handle)];
                // Reads at most 4096 bytes per call until the full length is read; a zero count
                // repeats the call, and a negative count ends the loop and returns the array as it
                // stands.
                while (read < size && count >= 0) {
                    if ((count = file.read(handle, data, read, size - read > 4096 ? 4096 : size - read))
                            > 0) {
                        read += count;
                    }
                }
                return data;
            } finally {
                if (handle >= 0) {
                    try {
                        file.close(handle);
                    } catch (IOException ioe) {
                    }
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass without a throws clause; the method
        // never returns, and its return type only lets callers write throw sneakyThrow(error).
        throw (T) thrown;
    }
}
