/*
 * Writes every key and value in the current Swing defaults table to swing_defaults.txt in the
 * working directory, one "KEY: ..., VALUE: ..." line per entry, sorted by the text of each key.
 * main only creates an instance and runs outputSwingDefs.
 */
package com.callazo.green.common.ui;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Writes the list of all default Swing values to swing_defaults.txt.
 */
public class UIDefaultsOutputter {

    public void outputSwingDefs() {
        String lineSep = System.getProperty("line.separator");
        UIDefaults uid = UIManager.getDefaults();

        BufferedWriter buff = null;
        FileWriter fr = null;

        List<Object> uiKeysList = new ArrayList<Object>();

        try {
            // The true flag opens the file for appending, so each run adds another full listing
            // after any earlier ones.
            fr = new FileWriter("swing_defaults.txt", true);
            buff = new BufferedWriter(fr);

            // Create the list of keys
            Enumeration uidKeys = uid.keys();
            for (; uidKeys.hasMoreElements(); ) {
                // Keys may be of any type, not only String.
                uiKeysList.add(uidKeys.nextElement());
            }

            // Output the list ordered by keys
            Object[] orderedKeys = uiKeysList.toArray();
            // Keys share no common natural order, so they are compared by their String.valueOf
            // text.
            Arrays.sort(orderedKeys, new Comparator<Object>() {
                public int compare(Object a, Object b) {
                    return String.valueOf(a).compareTo(String.valueOf(b));
                }
            });
            for (Object uiKey : orderedKeys) {
                Object aValue = uid.get(uiKey);
                // lineSep is the platform line separator, so the file uses the host's line
                // endings.
                String line = "KEY: " + uiKey + ", VALUE: " + aValue + lineSep;
                buff.write(line, 0, line.length());
            }

        } catch (IOException ioe) {
            // Thrown by opening or writing
        } finally {
            // Flushing first pushes any buffered lines into the file before the writers close; any
            // exception here is ignored.
            try {
                buff.flush();
                buff.close();
                fr.close();
            } catch (Exception e) {
            }
        }
    }

    public static void main(String[] args) {
        UIDefaultsOutputter out = new UIDefaultsOutputter();
        out.outputSwingDefs();
    }

}
