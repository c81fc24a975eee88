/*
 * Copies .gfx graphics files from a directory tree, and from zip archives found in it, into a copy
 * folder while keeping sorted lists of the names it handled. main truncates the list files, opens
 * the audit log, walks the tree with process, and then writes the totals. process recurses into
 * subfolders first, then copies the folder's loose .gfx files and extracts the .gfx entries of its
 * zips. Each file counted bumps filesSinceLastOutput; once that passes 500, the collected names
 * are appended to the list files and the sets are cleared.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.pageconversions.graphics.CJNotFPJSPException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class Jsp2CjvLibraryCopyTool {
    private final DirectoryFileFilter dirFileFilter = new DirectoryFileFilter();
    private final GfxFileFilter gfxFileFilter = new GfxFileFilter();
    private final ZipFileFilter zipFileFilter = new ZipFileFilter();
    private static String OUTPUT_DIRECTORY = new File(JspToCjvConverter.WORK_DIR, "copytool/examples/out").getPath();
    private static String AUDIT_FILE = new File(JspToCjvConverter.WORK_DIR, "copytool/audit.txt").getPath();
    private FileWriter audit = null;
    private BufferedWriter buf = null;
    /**
     * Sorted sets of the names handled since the last flush; an equal name is stored once, and
     * outputAuditLogs empties both after every write.
     */
    private TreeSet successes = new TreeSet();
    private TreeSet failures = new TreeSet();
    /**
     * The check is done before counting, so it trips when the counter is already 501, which lets a
     * batch hold up to 501 files.
     */
    private int filesSinceLastOutput=0;
    /**
     * Run-wide totals that are never reset; the last flush writes them to the list footers and the
     * audit log.
     */
    private int successFiles=0;
    private int failedFiles=0;
    private int notFPFiles=0;
    private int numFiles=0;
    private File failuresFile = new File(JspToCjvConverter.WORK_DIR, "copytool/jsp2cjv.failures.txt");
    private File successesFile = new File(JspToCjvConverter.WORK_DIR, "copytool/jsp2cjv.successes.txt");
    private File notFPFile = new File(JspToCjvConverter.WORK_DIR, "copytool/jsp2cjv.notfp.txt");

    /**
     * Destination root for copied .gfx files, read once from the jsp2cjv.copydir system property.
     */
    private static String COPY_GFX_DIR = System.getProperty("jsp2cjv.copydir", "\\\\files.example\\rd-analysis\\gfx\\graphicsdept");
    private JspToCjvConverter converter = new JspToCjvConverter();

    Jsp2CjvLibraryCopyTool(){

    }

    public void process(File root){
        processDirectoryChildren(root);
        File[] gfxs = root.listFiles(gfxFileFilter);
        File[] zips = root.listFiles(zipFileFilter);
        // listFiles returns null when root is a file, so a root that is itself a .zip file
        // (lowercase extension only) becomes a one-element zip list.
        if (root.isFile()){
            if(root.getName().endsWith(".zip")){
                if(zips == null){
                    zips = new File[]{root};
                }
            }
        }
        copyFilesByType(gfxs, COPY_GFX_DIR);
        if(zips != null){
            for(int i=0; i<zips.length; i++){
                ZipFile zipFile = null;
                final File zip = zips[i];
                // Any Throwable while opening or reading an archive records that zip's path as a
                // failure, and the loop goes on to the next zip; the finally block closes the
                // archive in both cases.
                try{
                    zipFile = new ZipFile(zip.getCanonicalPath());
                    Enumeration zEntriesEnum = zipFile.entries();
                    while(zEntriesEnum.hasMoreElements()){
                        final ZipEntry entry = (ZipEntry)zEntriesEnum.nextElement();
                        final String entryName = entry.getName();
                        if(entryName.endsWith(".gfx")){
                            copyFileByTypeFromZip(entryName, zipFile, entry, zip,
                                                  COPY_GFX_DIR);
                        }else if (entryName.endsWith(".zip")){
                            // Nested archives are extracted under WORK_DIR/temp, under the outer
                            // zip's path minus its first two characters.
                            FileHelper.extractZipFile(zipFile, entry,
                                    new File(new File(JspToCjvConverter.WORK_DIR, "temp").getPath() + File.separator +
                                       zip.getPath().substring(2)));
                        }

                    }

                }catch(Throwable e){
                    failures.add(zip.getAbsolutePath());
                }finally{
                    if( zipFile != null){
                        try{
                            zipFile.close();
                        }catch(IOException e){

                        }
                    }
                }

            }
        }
    }

    /**
     * The target is copyDir plus the zip's path with its first two characters removed: for the zip
     * \\host\share\a.zip this gives copyDir\host\share\a.zip, and for C:\gfx\a.zip it gives
     * copyDir\\gfx\a.zip.
     */
    private void copyFileByTypeFromZip(String entryName, ZipFile zipFile,
                                       ZipEntry entry, File zip,
                                       String copyDir){
        // The batch is written before this file is counted; an IOException raised here is printed
        // and counting continues.
        if(filesSinceLastOutput  > 500){
            try{
                outputAuditLogs(false, false);
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        numFiles++;
        filesSinceLastOutput++;
        try{
            successFiles++;
            // Names are recorded as zip path, colon, entry name, for example
            // C:\gfx\a.zip:img/b.gfx.
            successes.add(zip.getAbsolutePath() + ":" + entryName);
            FileHelper.extractZipFile(zipFile, entry,
                                      new File(copyDir + File.separator +
                                               zip.getPath().substring(2)));
        }catch(Throwable e){
            failedFiles++;
            failures.add(zip.getAbsolutePath() + ":" + entryName +
                         "(" + e.getMessage() + ")" );
            FileHelper.extractZipFile(zipFile, entry,
                                      new File(copyDir + File.separator +
                                               zip.getPath().substring(2)));

        }
    }

    /**
     * Each loose file goes to copyDir plus its own path minus the first two characters, which is
     * the same layout used for zip entries, and the same 500-file batch check applies.
     */
    private void copyFilesByType(File[] files, String copyDir){
        if(files != null){
            for(int i=0;i<files.length;i++){
                if(filesSinceLastOutput > 500){
                    try{
                        outputAuditLogs(false, false);
                    }catch(IOException e){
                        System.out.println("error outputting audit logs");
                        e.printStackTrace();
                    }
                }
                numFiles++;
                filesSinceLastOutput++;

                final File jsp = files[i];
                try{
                    successFiles++;
                    successes.add(jsp.getAbsolutePath());
                    // An IOException from the copy is printed here and does not reach the outer
                    // catch, so only other Throwables record the file as failed.
                    try {
                        FileHelper.fileCopy(jsp, new File(copyDir + File.separator +
                            jsp.getPath().substring(2)), true, false);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }catch(Throwable e){
                    failedFiles++;
                    failures.add(jsp.getAbsolutePath() +
                                 "(" + e.getMessage() + ")" );
                    try {
                        FileHelper.fileCopy(jsp, new File(copyDir + File.separator +
                                jsp.getPath().substring(2)), true, false);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }


    private void processDirectoryChildren(File parent){
        
        File[] files = parent.listFiles(dirFileFilter);
        if(files == null){
            return;
        }
        // The check below compares character codes, so every lowercase name passes, while names
        // starting with a digit, A, B or C are skipped: Docs and apps are walked, but Archive is
        // not.
        for(int i=0; i<files.length;i++){
            final File file = files[i];
            // only descend into readable directories whose names start after 'C'
            if(file.canRead() && file.getName().charAt(0) > "C".charAt(0)){
                process(file);
            }
        }
    }

    /**
     * Opens the audit log, replacing any earlier one, and writes the start banner; buf stays open
     * until the last outputAuditLogs call flushes it and closes the underlying writer.
     */
    private void startUpAuditLog() throws IOException{
         audit = new FileWriter(AUDIT_FILE);
         buf = new BufferedWriter(audit);
         buf.write("Beginning Jsp to Cjv conversion:  " +
                  (new Date()).toString());
         buf.newLine();
        buf.newLine();


    }


    /**
     * There are three modes. The first call rewrites both list files with only a header, since the
     * sets are still empty; middle calls append the current batch; the last call appends the batch
     * with a count footer and writes the totals to the audit log. Only the last mode uses buf, so
     * startUpAuditLog must run before it. Every mode clears the sets and resets the batch counter.
     */
    private void outputAuditLogs(boolean firstTimeThru, boolean lastTimeThru) throws IOException {
        if(lastTimeThru){
            outputInformation(failures, failuresFile, null, failedFiles);
            outputInformation(successes, successesFile,  null, successFiles);

            buf.write("Total Files found: " + numFiles);
            buf.newLine();
            buf.write("Files successfully converted: " + successFiles +
                     " -- Files failed: " + failedFiles +
                     " -- Not Front Page files: " + notFPFiles);
            buf.newLine();
            buf.newLine();
            buf.write("End Jsp to Cjv conversion:  " +
                    (new Date()).toString());
            buf.flush();
            audit.close();
        }else{
            if(firstTimeThru){
                outputInformation(failures, failuresFile,
                                  "*************************** Files Failed To Convert " +
                                  "******************************");
                outputInformation(successes, successesFile,
                           "************************* Files Successfully Converted " +
                           "***************************");
            }else{
                outputInformation(failures, failuresFile, null);
                outputInformation(successes, successesFile, null);
            }
        }
        successes.clear();
        failures.clear();
        filesSinceLastOutput = 0;
    }


    public static void main(String[] args) {
        String rootDirStr = "\\\\files.example\\Services\\Aefiles";
        if(args.length != 0){
            rootDirStr= args[0];
            if(args.length >= 2)
                OUTPUT_DIRECTORY= args[1];
        }
        File rootDir = new File(rootDirStr);
        try{
            if(rootDir.exists() &&
               rootDir.canRead()){
                Jsp2CjvLibraryCopyTool rt = new Jsp2CjvLibraryCopyTool();
                // Runs before anything is recorded, so it only truncates the list files and writes
                // their headers.
                rt.outputAuditLogs(true, false);
                rt.converter.debug = false;
                rt.startUpAuditLog();
                rt.process(rootDir);

                // Writes the final batch and the totals and closes the audit log; an exception
                // thrown earlier in main skips this step.
                rt.outputAuditLogs(false, true);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void outputInformation(TreeSet set, File file, String header){
        outputInformation(set, file, header, -1);
    }
    /**
     * With a header, the file is rewritten from scratch with the header first; a null header
     * appends to the existing file. A numEntries of -1 leaves out the count footer, and an
     * IOException silently drops the write.
     */
    private void outputInformation(TreeSet set, File file, String header,
                                   int numEntries){
        PrintWriter pw = null;
        try{
            if(header != null){
                pw = new PrintWriter(new FileWriter(file));
            }else{
                pw = new PrintWriter(new FileWriter(file, true));
            }
            if (header != null){
                pw.println(header);
            }
            Iterator iter =set.iterator();
            while(iter.hasNext()){
                pw.println((String)iter.next());
            }
            if(numEntries != -1){
                pw.println();
                pw.println("Number of files  = " + numEntries);
                pw.println();
            }

        }catch(IOException ioe){
            return;
        }finally{
            if(pw != null){
                pw.close();
            }
        }
    }
    /**
     * Throws CJNotFPJSPException when the document has no div with id WorkspaceLayer at any depth;
     * otherwise it returns without changing the document.
     */
    public void performInfoRetrieval(Document doc, String fileName)
                throws JDOMException, CJException{
         Element workSpaceDiv =(Element)XPath
                                .selectSingleNode(doc,
                                                "//div[@id='WorkspaceLayer']");

        if( workSpaceDiv == null){
            throw new CJNotFPJSPException();
        }
        
    }


    class DirectoryFileFilter implements FileFilter{
        public boolean accept(File file) {
            return (file.isDirectory() &&
                    !file.getName().equalsIgnoreCase("_vti_cnf"));
        }
    }
    class JspFileFilter implements FileFilter{
        public boolean accept(File file) {
            return (file.getName().endsWith(".jsp") ||
                    file.getName().endsWith(".JSP"));
        }
    }

    class GfxFileFilter implements FileFilter{
        public boolean accept(File file) {
            return (file.getName().endsWith(".gfx") ||
                    file.getName().endsWith(".GFX"));
        }
    }
    class ZipFileFilter implements FileFilter{
        public boolean accept(File file) {
            return (file.getName().endsWith(".zip") ||
                    file.getName().endsWith(".ZIP"));
        }
    }

}
