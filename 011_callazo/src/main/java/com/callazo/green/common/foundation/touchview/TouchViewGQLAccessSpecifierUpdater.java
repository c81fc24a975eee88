package com.callazo.green.common.foundation.touchview;

import com.callazo.green.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/*
 * Main class responsible for managing the graph query language expressions of a touch view
 *
 */

public class TouchViewGQLAccessSpecifierUpdater{
    private final String filePath;
    public static final String GQL_SOURCE_ENTRY_NAME = "gql/gqlpaths.source";
    private static final String GQL_ACCESS_SPECIFIER_ENTRY_NAME = "gql/gqlAccessSpecifiers.source";
    private final TeaByteEncryptor encryptor;

    public TouchViewGQLAccessSpecifierUpdater(String filePath){
        this.filePath = filePath;
        encryptor = new TeaByteEncryptor();
    }

    /**
     *
     * @return the list of GQL expressions defined within a Touch View
     * @throws IOException if anything goes wrong with reading the file
     */
    public List<TouchViewGQLExpression> readGQLExpressions() throws IOException{
        File file = new File(filePath);

        ZipFile zipFile = new ZipFile(file);

        // Get the encrypted GQL Touch View entry if we can, otherwise fall back to the plain one
        ZipEntry entry = zipFile.getEntry(GQL_SOURCE_ENTRY_NAME +"_t");
        Boolean decrypt = true;
        if(entry == null){
            entry = zipFile.getEntry(GQL_SOURCE_ENTRY_NAME);
            decrypt = false;
        }

        InputStream inputStream = null;
        try {
            List<TouchViewGQLExpression> gqlExpressions = new ArrayList<TouchViewGQLExpression>();

            // A missing entry, an empty entry or a size of -1 (unknown) gives an empty list rather
            // than an error.
            if(entry != null) {
                if(entry.getSize() > 0) {
                    inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
                    String gqlEntry = new String(readEntry(entry, inputStream, decrypt));
                    // Lines split on CRLF only, so a file using bare LF comes back as one
                    // expression. split drops trailing empty strings, so a final CRLF adds no
                    // blank expression.
                    String[] paths = gqlEntry.split("\r\n");
                    for (String path : paths) {
                        gqlExpressions.add(new TouchViewGQLExpression(path));
                    }
                }
            }

            return gqlExpressions;
        } finally {
            FileHelper.closeQuiet(inputStream);
            FileHelper.closeQuiet(zipFile);
        }
    }


    /**
     * Reads the contents of a zip entry into memory, decrypting it if requested
     */
    private byte[] readEntry(ZipEntry entry, InputStream inputStream, Boolean decrypt) throws IOException {
        // The cast limits an entry to 2 GB. readFully throws EOFException if the entry holds fewer
        // bytes than its recorded size.
        byte[] sourceBytes = new byte[(int) entry.getSize()];
        new DataInputStream(inputStream).readFully(sourceBytes);
        if(decrypt){
            return encryptor.decrypt(sourceBytes);
        }
        else{
            return sourceBytes;
        }
    }

    /**
     * Updates the GQL Access Specifiers that are included in the zip entry GQL_ACCESS_SPECIFIER_ENTRY_NAME
     * @param gqlAccessSpecifiers the list of GQL expressions carrying the access specifiers.
     * @throws IOException if anything goes wrong writing the file
     */
    public void writeGQLAccessSpecifiers(List<TouchViewGQLExpression> gqlAccessSpecifiers) throws IOException{
        ZipInputStream zipInputStream = null;
        ZipOutputStream zipOutputStream = null;
        File tempFile = null;
        boolean written = false;
        try{
            File file = new File(filePath);

            // The archive is read from this copy because the output stream below truncates the
            // original path.
            tempFile = createTemporaryBackupOf(file);

            zipInputStream = new ZipInputStream( new BufferedInputStream(new FileInputStream(tempFile)) );
            // Opening this stream empties the original at once. From here on the finally block
            // restores it from the backup unless written is set.
            zipOutputStream = new ZipOutputStream( new BufferedOutputStream(new FileOutputStream(file)) );

            copyExistingZipEntries(zipInputStream, zipOutputStream);

            writeAccessSpecifiers(gqlAccessSpecifiers, zipOutputStream);
            // Closing inside the try writes the zip directory. If that close throws, written stays
            // false and the backup is copied back.
            zipOutputStream.close();
            written = true;
        }finally{
            FileHelper.closeQuiet(zipInputStream);
            FileHelper.closeQuiet(zipOutputStream);
            if(tempFile != null){
                if(!written){
                    // Any failure after the backup was made puts the original bytes back before
                    // the backup is deleted.
                    FileHelper.fileCopy(tempFile, new File(filePath), true, false);
                }
                tempFile.delete();
            }
        }
    }

    /**
     * Writes the list of access specifiers to the zip entry GQL_ACCESS_SPECIFIER_ENTRY_NAME
     */
    private void writeAccessSpecifiers(List<TouchViewGQLExpression> gqlAccessSpecifiers, ZipOutputStream zipOutputStream) throws IOException {
        ZipEntry gqlAccessModifierEntry = new ZipEntry(GQL_ACCESS_SPECIFIER_ENTRY_NAME);
        zipOutputStream.putNextEntry(gqlAccessModifierEntry);

        for (TouchViewGQLExpression expression : gqlAccessSpecifiers) {
            // Lines end in CRLF to match the split in readGQLExpressions and follow list order.
            // With a list from readGQLExpressions, line n pairs with path n.
            zipOutputStream.write((expression.getAccessSpecifier() + "\r\n").getBytes());
        }
        zipOutputStream.closeEntry();
    }

    /**
     * Copies all the information from the existing archive into the zip output stream
     * without the zip entry GQL_ACCESS_SPECIFIER_ENTRY_NAME
     */
    private void copyExistingZipEntries(ZipInputStream zipInputStream, ZipOutputStream zipOutputStream) throws IOException {
        byte[] buffer = new byte[1024];
        ZipEntry entry = zipInputStream.getNextEntry();
        while(entry != null){
            // The old specifier entry is left out because writeAccessSpecifiers adds it again, and
            // ZipOutputStream rejects a duplicate entry name.
            if(!GQL_ACCESS_SPECIFIER_ENTRY_NAME.equals(entry.getName())) {
                zipOutputStream.putNextEntry(entry);
                int length;
                // read returns -1 at the end of the current entry, which ends the copy for that
                // entry.
                while((length = zipInputStream.read(buffer)) > 0){
                    zipOutputStream.write(buffer, 0, length);
                }
            }
            entry = zipInputStream.getNextEntry();
        }
    }

    /**
     * creates a temporary backup of the file to be read while copying
     */
    private File createTemporaryBackupOf(File file) throws IOException{
        // The archive's file name is the temp file prefix, so a name shorter than three characters
        // makes createTempFile throw IllegalArgumentException.
        File tempFile = File.createTempFile(file.getName(), null);
        FileHelper.fileCopy(file, tempFile, true, false);
        return tempFile;
    }


    /**
     * The path is the first argument, else the system property touchview.file, else "test.touch".
     */
    public static void main(String[] args) {
        try {
            TouchViewGQLAccessSpecifierUpdater updater = new TouchViewGQLAccessSpecifierUpdater(args.length > 0 ? args[0] : System.getProperty("touchview.file", "test.touch"));
            List<TouchViewGQLExpression> expressions = updater.readGQLExpressions();
            int index = 0;
            for (TouchViewGQLExpression expression : expressions) {
                // Each specifier starts with the zero-based index, while the printed number is
                // one-based.
                expression.setAccessSpecifier(index + ",7,8,128");
                System.out.println((++index) + ": [" + expression.getPath() + "]");
            }
            updater.writeGQLAccessSpecifiers(expressions);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
