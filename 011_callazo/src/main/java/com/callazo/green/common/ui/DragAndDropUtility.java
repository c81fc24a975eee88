package com.callazo.green.common.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class used to handle Drag And Drop.
 */
public class DragAndDropUtility {
    private static final String FILE_URL_PREFIX = "file://";

    /**
     * Convenience method for retrieving files from a Transferable
     *
     * @param transferable the item to retrieve the file list (hopefully) from
     * @param flavors      the DataFlavors of the transferable item
     * @return the list of files, or an empty list if none were found
     */
    public static List<File> getFiles(Transferable transferable, DataFlavor[] flavors) {
        List<File> files = new ArrayList<>();
        try {
            // The loop stops at the first flavor that yields any file, so later flavors are only
            // consulted when earlier ones produced nothing.
            for (int i = 0; i < flavors.length && files.isEmpty(); i++) {
                DataFlavor flavor = flavors[i];
                if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    //noinspection unchecked
                    List<File> filelist = (List<File>) transferable.getTransferData(flavor);
                    for (int j = 0; j < filelist.size(); j++) {
                        File f = filelist.get(j);
                        files.add(f);
                    }
                } else if (flavor.equals(DataFlavor.stringFlavor)) {
                    String stringData = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                    addFilesFromStringDelimitedString(stringData, files);
                } else if (flavor.getRepresentationClass().equals(String.class)) {
                    String text = (String) transferable.getTransferData(flavor);
                    addFilesFromStringDelimitedString(text, files);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // ignore, just return the files found so far
        }
        return files;
    }

    private static void addFilesFromStringDelimitedString(String text, List<File> files) {
        StringTokenizer st = new StringTokenizer(text, "\n", false);
        while (st.hasMoreTokens()) {
            String next = st.nextToken();
            if (next.startsWith(FILE_URL_PREFIX)) {
                String fn = next.substring(FILE_URL_PREFIX.length());
                // Lines from CRLF text keep their trailing "\r" after splitting on "\n", so each
                // one is stripped here.
                while (fn.endsWith("\r")) {
                    fn = fn.substring(0, fn.length() - 1);
                }
                if (fn != null) {
                    // Only "%20" is turned back into a space; other percent escapes stay as they
                    // are in the name.
                    fn = fn.replaceAll("%20", " ");
                    files.add(new File(fn));
                }
            }
        }
    }
}
