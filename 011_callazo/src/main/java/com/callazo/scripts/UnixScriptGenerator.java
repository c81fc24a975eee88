package com.callazo.scripts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.tools.ant.filters.ReplaceTokens;

/**
 * Utility to generate platform specific scripts (*nix/Linux, OSX, etc) for scripted java processes. Supports
 * specification of custom replaceable token/value pairs for modification of text.
 */
public class UnixScriptGenerator {

    /**
     * Unix EOL character.
     */
    private static char UNIX_EOL = '\n';

    /**
     * Enum to indicate supported script types.
     */
    public static enum Script {
        UNIX("com/callazo/scripts/unix.sh"),
        UNIX_SERVICE("com/callazo/scripts/unix_service.sh"),
        MAC("com/callazo/scripts/mac.sh");

        String resourceName;

        Script(final String resourceName) {
            this.resourceName = resourceName;
        }
    }

    /**
     * Enum to indicate text that will be replaced in generated scripts.
     */ 
    public static enum Token {
        JVM_PATH("jvm_path"),
        COMMAND_LINE("command-line"),
        SERVICE_NAME("service_name");

        String value;

        Token(final String value) {
            this.value = value;
        }
    }

    /**
     * Processes data in given script resource file by tokens (if any are supplied via Map) and writes text to given destination file.
     *
     * @param resource Script to be processed
     * @param replaceableTextMap map of replaceable token key/values
     * @param destinationFile file that text will be written to
     * @throws IOException if the resource cannot be read or the destination file cannot be written
     */
    public static void processScript(final Script resource, final Map<Token, String> replaceableTextMap, final File destinationFile) throws IOException {

        final StringBuilder sb = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        ReplaceTokens rt = null;
        BufferedReader br = null;

        // read contents of the script resource, doing token replacement on lines read in
        try {
            is = UnixScriptGenerator.class.getClassLoader().getResourceAsStream(resource.resourceName);
            // If the resource is missing, getResourceAsStream returns null and the reader
            // constructor fails with a NullPointerException, not the IOException wrapped below.
            isr = new InputStreamReader(is);
            rt = new ReplaceTokens(isr);
            configureReplaceTokens(rt, replaceableTextMap);
            br = new BufferedReader(rt);

            String line = null;
            // Lines are read until the end of the stream;
            // each line read gets a '\n', so output always ends with a newline and CRLF input
            // becomes LF.
            while ((line = br.readLine()) != null) {
                sb.append(line).append(UNIX_EOL);
            }
        } catch (IOException e) {
            throw new IOException("Unable to read the specified resource.", e);
        } finally {
            try {
                // Closing goes from the outermost wrapper inward, and a failure on close replaces
                // any exception thrown from the try block.
                if (br != null) br.close();
                if (rt != null) rt.close();
                if (isr != null) isr.close();
                if (is != null) is.close();
            } catch (IOException e) {
                throw new IOException("Unable to close the specified resource.", e);
            }
        }

        // write back to the destination file
        write(sb.toString(), destinationFile);
    }

    /**
     * Configures token replacer instance with tokens and values supplied by given Map.
     *
     * @param rt token replacer
     * @param replaceableTextMap token/value map
     */
    private static void configureReplaceTokens(final ReplaceTokens rt, final Map<Token, String> replaceableTextMap) {
        // Placeholders in the templates take the form @key@, e.g. @jvm_path@; keys with no map
        // entry are left as they are.
        rt.setBeginToken("@");
        rt.setEndToken("@");
        // An empty map leaves the script unchanged apart from line endings; a null value for a key
        // goes straight to setValue.
        for (Token key : replaceableTextMap.keySet()) {
            final ReplaceTokens.Token t = new ReplaceTokens.Token();
            t.setKey(key.value);
            t.setValue(replaceableTextMap.get(key));
            rt.addConfiguredToken(t);
        }
    }

    /**
     * Writes the given text to the destination file, closing the writers afterwards.
     */
    private static void write(final String output, final File destinationFile) throws IOException{
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            // FileWriter truncates an existing destination and uses the platform default charset.
            fw = new FileWriter(destinationFile);
            bw = new BufferedWriter(fw);
            bw.write(output);
        } catch (IOException e) {
            throw new IOException("Unable to write to destination file.", e);
        } finally {
            try {
                if (bw != null) bw.close();
                if (fw != null) fw.close();
            } catch (IOException ioe) {
                throw new IOException("Unable to close destination file.", ioe);
            }
        }
    }
}
