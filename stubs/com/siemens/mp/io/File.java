// Stand-in for the Siemens file API (com.siemens.mp.io.File), with only the members the app calls.
// It works on the local file system: a device path "<drive>:/<rest>" is the local file
// <root>/<drive>/<rest>, where <root> is the system property standin.fs.root (default: the working
// directory). Directories are listed with a trailing '/'.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class File {

    private final Map<Integer, RandomAccessFile> handles = new HashMap<Integer, RandomAccessFile>();
    private int nextHandle;

    public File() {
    }

    /**
     * Returns a non-negative value when the file or directory exists, otherwise -1.
     */
    public static int exists(String fileName) {
        return toLocal(fileName).exists() ? 1 : -1;
    }

    public static boolean isDirectory(String pathName) throws IOException {
        return toLocal(pathName).isDirectory();
    }

    /**
     * Names of the entries of a directory, directories ending with '/'; null when pathName is not a
     * directory.
     */
    public static String[] list(String pathName) throws IOException {
        java.io.File dir = toLocal(pathName);
        java.io.File[] entries = dir.listFiles();
        if (entries == null) {
            return null;
        }
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].getName() + (entries[i].isDirectory() ? "/" : "");
        }
        return names;
    }

    /**
     * Opens a file for reading; returns its handle, or -1 when there is no such file.
     */
    public int open(String fileName) throws IOException {
        java.io.File f = toLocal(fileName);
        if (!f.isFile()) {
            return -1;
        }
        int handle = nextHandle++;
        handles.put(handle, new RandomAccessFile(f, "r"));
        return handle;
    }

    public int length(int fileDescriptor) throws IOException {
        return (int) handle(fileDescriptor).length();
    }

    /**
     * Reads up to numBytes bytes; returns the count read, or -1 at the end of the file.
     */
    public int read(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException {
        return handle(fileDescriptor).read(buf, offset, numBytes);
    }

    public void close(int fileDescriptor) throws IOException {
        RandomAccessFile f = handles.remove(fileDescriptor);
        if (f == null) {
            throw new IOException("Bad file handle " + fileDescriptor);
        }
        f.close();
    }

    private RandomAccessFile handle(int fileDescriptor) throws IOException {
        RandomAccessFile f = handles.get(fileDescriptor);
        if (f == null) {
            throw new IOException("Bad file handle " + fileDescriptor);
        }
        return f;
    }

    private static java.io.File toLocal(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        int colon = p.indexOf(':');
        if (colon >= 0) {
            p = p.substring(0, colon) + p.substring(colon + 1);
        }
        return new java.io.File(System.getProperty("standin.fs.root", "."), p);
    }
}
