/*
 * Walks a directory tree depth-first and writes the absolute path of every .gfx or .GFX file to
 * gfxaudit.txt under the work folder, one path per line. process recurses through
 * processDirectoryChildren before listing the current folder's own files, so a folder's files are
 * written after those of all its subfolders. The pw writer must be set before process runs, as
 * main does.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Jsp2CjvFileNameRetrieverTool {
    private final DirectoryFileFilter dirFileFilter = new DirectoryFileFilter();
    private final GfxFileFilter gfxFileFilter = new GfxFileFilter();
    private static String AUDIT_DIR =
                new File(JspToCjvConverter.WORK_DIR, "gfxaudit.txt").getPath();
    private PrintWriter pw = null;
    Jsp2CjvFileNameRetrieverTool(){}
    /**
     * listFiles returns null for a path that is not a readable directory, so such a folder adds
     * nothing to the report.
     */
    public void process(File root){
        processDirectoryChildren(root);
        File[] gfxs = root.listFiles(gfxFileFilter);

        if(gfxs != null){
            for(int i=0;i<gfxs.length;i++){
                final File gfx = gfxs[i];
                
                pw.println(gfx.getAbsolutePath());



            }
        }

    }
    private void processDirectoryChildren(File parent){
        File[] files = parent.listFiles(dirFileFilter);
        if(files == null){
            return;
        }
        for(int i=0; i<files.length;i++){
            final File file = files[i];
            process(file);
        }
    }
    public static void main(String[] args) {
        String rootDirStr = "\\\\files.example\\rd-analysis\\gfx";
        if(args.length != 0){
            rootDirStr= args[0];
        }
        File rootDir = new File(rootDirStr);
        try{
            if(rootDir.exists() &&
               rootDir.canRead()){
                Jsp2CjvFileNameRetrieverTool rt = new Jsp2CjvFileNameRetrieverTool();
                // The FileWriter is opened without append, so each run replaces the earlier
                // report; closing it below flushes the buffered lines.
                rt.pw = new PrintWriter(new FileWriter(new File(AUDIT_DIR)));
                rt.process(rootDir);
                if(rt.pw != null){
                    rt.pw.close();
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    class DirectoryFileFilter implements FileFilter{
        public boolean accept(File file) {
            // Skips every folder named _vti_cnf in any letter case, along with everything beneath
            // it.
            return (file.isDirectory() &&
                    !file.getName().equalsIgnoreCase("_vti_cnf"));
        }

    }
    class GfxFileFilter implements FileFilter{
        public boolean accept(File file) {
            // Only all-lowercase or all-uppercase extensions match: a.gfx and a.GFX pass, but
            // a.Gfx does not.
            return (file.getName().endsWith(".gfx") ||
                    file.getName().endsWith(".GFX"));
        }
    }
}
