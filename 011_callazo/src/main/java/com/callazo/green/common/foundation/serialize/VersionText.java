/*
 * Builds the text of the version entry: one line "file version = X" followed by the platform line
 * separator, where X comes from the given VersionInfo.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;

public class VersionText {
    /**
     * Name under which the version text is stored as an archive entry.
     */
    public static final String VersionTextEntry = "version.txt";

    public interface VersionInfo
    {
        /**
         * @return the file version string.
         */
        String getFileVersion();
    }

    public static String getVersionText( VersionInfo versionInfo )
    {
        try {
            // The text is written in memory, so an IOException is not expected in practice.
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            BufferedWriter bufferedWriter = new BufferedWriter(charArrayWriter);
            bufferedWriter.write("file version = " + versionInfo.getFileVersion());
            bufferedWriter.newLine();
            // Flushing before toString moves the buffered characters into the char array; without
            // it the result could be empty.
            bufferedWriter.flush();
            bufferedWriter.close();
            return charArrayWriter.toString();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Callers get null rather than an exception when writing fails.
            return null;
        }
    }
}
