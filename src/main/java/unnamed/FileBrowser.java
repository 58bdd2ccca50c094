/*
 * Fills the inherited list from the device file system and reads whole files into memory. With no
 * current path it lists the file system roots; otherwise it lists "../" and then the entries of
 * currentPath. In filter mode 3 only directories are listed, and a directory whose name equals
 * filter is committed as the new path at once.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileBrowser extends ThumbnailBrowser {
    protected final void loadEntries() throws IOException {

        if (currentPath == null) {
            Enumeration rootList = FileSystemRegistry.listRoots();
            TextUtils.clearList(list);

            while (rootList.hasMoreElements()) {
                String d = (String) rootList.nextElement();

                // Roots are shown with a trailing slash, like the directory entries listed below.
                if (!d.endsWith("/")) {
                    d += '/';
                }

                list.append(d, null);
            }
            return;
        }

        FileConnection fc = (FileConnection) Connector.open(
                "file:///" + currentPath, Connector.READ);

        try {
        TextUtils.clearList(list);

        list.append("../", null);

        Enumeration e = fc.list();

        while (e.hasMoreElements()) {
            String fileName = (String) e.nextElement();
            // Starts one character before the end so a directory's trailing slash is not taken as
            // the cut point; "maps/img/" becomes "img/".
            int k = fileName.length() - 2;

            while (k >= 0 && fileName.charAt(k) != '/') {
                k--;
            }

            if (k >= 0) {
                fileName = fileName.substring(k + 1);
            }

            String displayName = fileName;
            boolean dir = fileName.endsWith("/");

            // Filter mode 3 lists directories only; every other mode lists all entries.
            if (filterMode != 3 || dir) {
                list.append(fileName, null);

                if (dir) {
                    displayName = fileName.substring(0, fileName.length() - 1);
                }
            }

            // On a match, commitPath gets currentPath without its last character and listing
            // stops; the finally block still closes the connection.
            if (filterMode == 3 && displayName.equals(filter)) {
                commitPath(currentPath.substring(0, currentPath.length() - 1));

                return;
            }
        }
        } finally {
            fc.close();
        }
    }

   public final byte[] readFile(String path) throws IOException {
       Logger.log(("Loading " + path));

       byte [] result = null;
       InputStream is = null;
       FileConnection fc = null;

       try {
           fc = (FileConnection) Connector.open(path, Connector.READ);
           // The array is sized from fileSize; the loop reads until it is full or the stream ends,
           // so a short stream leaves the remaining bytes zero.
           result = new byte[(int) fc.fileSize()];

           is = fc.openInputStream();
           Logger.log("stream opened");

           int bytesRead = 0;
           int totalBytesRead = 0;

           int bytesLeft = result.length;

           while ((totalBytesRead != result.length) && (bytesRead != -1)) {
               bytesRead = is.read(result, totalBytesRead, bytesLeft);

               if (bytesRead > 0) {
                   totalBytesRead += bytesRead;
                   bytesLeft -= bytesRead;
               }
           }

           Logger.log("returning result");
       } finally {
           // Both the stream and the connection are closed, and close errors are ignored so they
           // cannot hide the result or the original exception.
           if (is != null) {
               try {
                   is.close();
               } catch (IOException e) {
               }
           }

           if (fc != null) {
               try {
                   fc.close();
               } catch (IOException e) {
               }
           }
       }

       return result;
    }
}
;
