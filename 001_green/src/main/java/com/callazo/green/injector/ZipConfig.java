/*
 * Replaces the config.csv entry in a zip with the config.csv beside that zip, given the zip path
 * as the only argument. Each failed check prints to standard error and leaves the zip untouched.
 */
package com.callazo.green.injector;

import com.callazo.green.common.ZippedFile;

import java.io.File;
import java.io.IOException;

public class ZipConfig {

    private static String CSV_FILE = "config.csv";

    public static void main(String[] args) {
        if(args.length != 1) {
            System.err.println("Must be one argument containing zip file name");
            return;
        }
        String zipFile = args[0];
        File zfile = new File(zipFile);
        if(!zfile.exists()) {
            System.err.println("file \"" + zfile.getPath() + "\" does not exist");
            return;
        }
        // For a bare file name getParentFile returns null, so config.csv is then resolved against
        // the working directory.
        File dir = zfile.getParentFile();
        File configFile = new File(dir, CSV_FILE);
        if(!configFile.exists()) {
            System.err.println("file \"" + configFile.getPath() + "\" does not exist");
            return;
        }

        try {
            ZippedFile zip = new ZippedFile(zfile.getPath());
            // Removing first leaves one config.csv entry; commit writes the change before close.
            zip.removeEntry(CSV_FILE);
            zip.addEntry(CSV_FILE, configFile);
            zip.commit();
            zip.close();
        } catch (IOException e) {
            System.err.println("Failed to add " + CSV_FILE + " : " + e.getMessage());
        }
    }
}
