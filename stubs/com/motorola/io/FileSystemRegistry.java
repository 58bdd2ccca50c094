// Stand-in for the Motorola file system registry (com.motorola.io.FileSystemRegistry), with only the
// member the app calls. It works on the local file system: the roots are the folders directly below
// the system property standin.fs.root (default: the working directory).
package com.motorola.io;

import java.io.File;

public class FileSystemRegistry {

    /**
     * Names of the mounted roots, each ending with '/'.
     */
    public static String[] listRoots() {
        File[] entries = new File(System.getProperty("standin.fs.root", ".")).listFiles();
        if (entries == null) {
            return new String[0];
        }
        int n = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isDirectory()) {
                n++;
            }
        }
        String[] roots = new String[n];
        n = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isDirectory()) {
                roots[n++] = entries[i].getName() + "/";
            }
        }
        return roots;
    }
}
