/*
 * Implements the help command: with a command name it prints that command's proc info, and
 * otherwise it lists available commands grouped by help type. For each selected group it lists
 * classes from every package named in the "process.path.class" variable, taken both from a class
 * directory and from a jar, then scripts from every directory named in "process.path.file". Class
 * names are kept only when their help type matches and, unless -o is given, only when the operator
 * may execute them. Output is either names padded into columns that wrap near 80 characters, or
 * one dotted line per command with its description.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.JarFileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class Help extends CoreCommandBase {
    /**
     * Static description of this command, returned by getProcInfo; its usage text is what "help
     * help" prints.
     */
    public static final CoreProcInfo info;
    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_COMMANDS;
        info.description = "Lists or Describes Available Commands ";
        info.usage = "help [-v] <command>   shows help for the given command.\r\n" +
                     "help [options]        lists available commands \r\n" +
                     "options: -a = show all commands, -i show intrinsic, -u show uncommon \r\n" +
                     "         -v = verbose (show descriptions/details), -p = show path.";
    }
    public static final CoreProcInfo getProcInfo() {
        return info;
    }
    /**
     * Options are read only while the next argument starts with "-". Any group option (-a, -i, -u,
     * -d, -h, -x) clears showCommon, so "help -u" lists only uncommon commands, while "help -v"
     * still lists the common group. Other dash arguments are skipped.
     */
    public int commandMain() {
        boolean showCommon = true;
        boolean showAll = false;
        boolean showIntrinsic = false;
        boolean showUncommon = false;
        boolean showDeveloper = false;
        boolean showHidden = false; // hidden means it won't show up in help
        boolean showUnknown = false;
        boolean showDescription = false;
        boolean showPath = false;
        boolean showOperatorPrivOnly = true;

        while (nextStringArgStartsWith("-")) {
            String arg = nextStringArg("");
            if (arg.equals("-a")) {showAll = true; showCommon = false;}
            else if (arg.equals("-i")) {showIntrinsic = true; showCommon = false;}
            else if (arg.equals("-u")) {showUncommon = true; showCommon = false;}
            else if (arg.equals("-d")) {showDeveloper = true; showCommon = false;}
            else if (arg.equals("-h")) {showHidden = true;    showCommon = false;}
            else if (arg.equals("-x")) {showUnknown = true;   showCommon = false;}
            else if (arg.equals("-v")) showDescription = true;
            else if (arg.equals("-p")) showPath = true;
            else if (arg.equals("-o")) showOperatorPrivOnly = false;
        }
        // A command name after the options switches to single-command help, where only the -v flag
        // is used.
        String commandName = nextStringArg(null);
        try {
            if (commandName != null)
                showHelpFor(commandName, showDescription);
            else {
                // Groups print in a fixed order (common, intrinsic, uncommon, then the
                // developer-only ones), with classes before scripts in each group.
                if (showAll || showCommon) {
                    listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_COMMON);
                    listScriptsInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_COMMON);
                }
                if (showAll || showIntrinsic) {
                    listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_INTRINSIC);
                    listScriptsInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_INTRINSIC);
                }
                if (showAll || showUncommon) {
                    listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_UNCOMMON);
                    listScriptsInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_UNCOMMON);
                }
                // Only developer users get the developer, hidden and unknown groups; for other
                // users "help -d" prints nothing, because -d has already cleared showCommon.
                if (CoreProduct.isDeveloper(getUser())) {
                    if (showAll || showDeveloper) {
                        listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_DEVELOPER);
                        listScriptsInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_DEVELOPER);
                    }
                    if (showAll || showHidden) {
                        listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_HIDDEN);
                        listScriptsInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_HIDDEN);
                    }
                    if (showAll || showUnknown) {
                        listClassesInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_UNKNOWN);
                        listScriptsInPath(showDescription, showPath, showOperatorPrivOnly, CoreProcInfo.HELPTYPE_UNKNOWN);
                    }
                }
            }
        }
        catch (IOException e) {
            // An IOException from any listing ends the command with EXEC_ERROR; groups already
            // printed stay on stdout.
            stderr.println("help: error: " + e);
            return CoreProcess.EXEC_ERROR;
        }
        return CoreProcess.EXEC_OK;
    }
    /**
     * Existence is checked before privilege, so an unknown name always gets the "not found"
     * message rather than a permission message.
     */
    public void showHelpFor(String commandName, boolean verbose) {
        CoreProcInfo info = CoreProcInfo.findProcInfoFor(commandName,this);
        if (!info.isExecutable())
            stderr.println("Error: "+commandName+" not found or not executable by " + getOperator().getLoginName());
        else if (!info.isExecutableBy(this))
            stderr.println("" + getOperator().getLoginName() + " does not have permission (" + PrivilegeSet.getPrivilegeDisplayName(info.userPriv) + ") to execute " + commandName);
        else
            stdout.println(info.toMultilineString(verbose, info));
    }
    /**
     * The variable is split on ':' or ';', so "a.b:c.d" lists two packages in that order; an empty
     * or unset variable lists nothing.
     */
    public void listClassesInPath(boolean showDescription, boolean showPath, boolean showOperPrivOnly, CoreProcInfo.HelpType helpType) throws IOException {
        StringTokenizer pathTokens = new StringTokenizer(getStringVar("process.path.class",""), ":;");
        while (pathTokens.hasMoreTokens()) {
            String packageRoot = pathTokens.nextToken();
            listClassesInPackage(packageRoot, showDescription,showPath, showOperPrivOnly, helpType);
        }
    }
    public void listClassesInPackage(String packageRoot, boolean showDescription, boolean showPath, boolean showOperPrivOnly, CoreProcInfo.HelpType helpType) throws IOException {
        // Package dots become path separators under the "class_root" system property (default
        // "classes/core"), e.g. "x.y" maps to classes/core/x/y.
        File classRoot = new File(System.getProperty("class_root","classes/core"));
        String directoryPath = packageRoot.replace('.',File.separatorChar);
        File directory = new File(classRoot, directoryPath);
        // Directory names drop the ".class" suffix and skip nested classes (names containing '$');
        // merging into the set means a class present both on disk and in the jar is listed once.
        Set allNames = findFileNames(directory,".class","$");
        allNames.addAll(findFileNamesInJar(packageRoot));
        // Each bare name is looked up as packageRoot + "." + name to read its help type.
        List names = filterNamesByHelpType(packageRoot, new ArrayList(allNames), helpType);
        if (showOperPrivOnly) names = filterNamesByPrivilege(packageRoot,names);
        Collections.sort(names);
        // When nothing survives filtering, no header is printed for this package and type.
        if (names.size()==0)
            return;
        String typeString = getSimpleHelpType(helpType);
        stdout.println("================= " + typeString + " =================");
        if (showPath) stdout.println("Classes in " + packageRoot);
        // Column width is the longest name, at least 16, plus 2 padding. With names up to 10
        // characters each column is 18 wide: four fill 72 characters, and the fifth would reach
        // 90, which is over 79, so it starts a new line.
        int maxwidth = findMaxStringLength(names);
        if (maxwidth < 16) maxwidth = 16;
        int col = 0;
        for (int i=0; i<names.size(); i++) {
            String name = (String) names.get(i);
            if (showDescription) {
                CoreProcInfo info = CoreProcInfo.findProcInfoFor(packageRoot + "." + name , this);
                // The privilege symbol is printed only under -o, when commands the operator cannot
                // run are also listed.
                if (!showOperPrivOnly) stdout.print(getPrivSymbol(info)+" ");
                stdout.println(rightPad(name,maxwidth+2,'.') + info.description);
            }
            else {
                name = rightPad(name,maxwidth+2);
                col += name.length();
                if (col > 79) {
                    stdout.println();
                    col = name.length();
                }
                stdout.print(name);
            }
        }
        // Ends the last, partly filled row of the column layout.
        if (!showDescription) stdout.println();
    }

    /**
     * Relies on helpType.toString() starting with "HELPTYPE_" and strips those 9 characters, e.g.
     * "HELPTYPE_COMMON" becomes "COMMON".
     */
    private String getSimpleHelpType(CoreProcInfo.HelpType helpType) {
        return helpType.toString().substring("HELPTYPE_".length());
    }

    public void listScriptsInPath(boolean showDescription, boolean showPath, boolean showOperPrivOnly, CoreProcInfo.HelpType helpType) throws  IOException {
        // Script directories are split on ';' only; the default searches the current directory and
        // a relative shell directory.
        StringTokenizer pathTokens = new StringTokenizer(getStringVar("process.path.file",".;~/../../shell;"), ";");
        while (pathTokens.hasMoreTokens()) {
            String dirName = pathTokens.nextToken();
            listScriptsinDirectory(dirName, showDescription, showPath, showOperPrivOnly, helpType);
        }
    }
    public void listScriptsinDirectory(String dirName, boolean showDescription, boolean showPath, boolean showOperPrivOnly, CoreProcInfo.HelpType helpType) throws IOException {
        // A trailing separator is added to a non-empty name before it is resolved with
        // getRelativeFile; an empty name stays empty.
        if (dirName.length() != 0 && !dirName.endsWith(File.separator))
            dirName += File.separator;
        File directory = getRelativeFile(dirName);
        // list() gives null when the path is not a readable directory, and then nothing is printed
        // for it.
        String[] files = directory.list();

        if (files != null) {
            List names = new ArrayList();
            for (int i=0; i<files.length; i++) {
                File file = new File(directory,files[i]);
                if (!file.isDirectory()) {
                    // Every plain file is parsed for script info and kept only if it is recognised
                    // as a script of the requested help type. Scripts get no type header and no
                    // privilege filter.
                    CoreProcInfo info = CoreProcInfo.getInfoForScript(file);
                    if (info.isScript() && info.helpType == helpType)
                        names.add(file.getName());
                }
            }
            Collections.sort(names);
            if (names.size()==0)
                return;
            if (showPath)
                stdout.println("Scripts in " + directory.getAbsolutePath());

            int maxwidth = findMaxStringLength(names);
            if (maxwidth < 16) maxwidth = 16;
            int col = 0;
            for (int i=0; i<names.size(); i++) {
                String name = (String) names.get(i);
                if (showDescription) {
                    File file = new File(directory, name);
                    // The script's info is read again here, only to get its description.
                    CoreProcInfo info = CoreProcInfo.getInfoForScript(file);
                    stdout.println(rightPad(name,maxwidth+2,'.') + info.description);
                } else {
                    name = rightPad(name,maxwidth+2);
                    col += name.length();
                    if (col > 79) {
                        stdout.println();
                        col = name.length();
                    }
                    stdout.print(name);
                }
            }
            if (!showDescription) stdout.println();
        }
    }

    /**
     * Maps a command to the one-letter privilege marker shown beside names under "help -v -o". The
     * developer user type is checked before userPriv, and an unlisted privilege gives "?".
     */
    private static String getPrivSymbol(CoreProcInfo info) {
        if (info.userType == CoreProcInfo.USERTYPE_DEVELOPER) return "u"; // developer commands get the same symbol as privilege 252
        switch (info.userPriv) {
            case PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD: return "a";
            case PrivilegeSet.FUNC_MANUAL_CMD_FILEIO: return "f";
            case PrivilegeSet.FUNC_MANUAL_COMMANDS: return "n";
            case PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED: return "u";
        }
        return "?";
    }

    private static String rightPad(String in, int width) {
        return rightPad(in,width,' ');
    }
    /**
     * Pads with padChar up to width and never truncates; a name already at or past width comes
     * back unchanged.
     */
    private static String rightPad(String in, int width, char padChar) {
        StringBuffer out = new StringBuffer(width);
        out.append(in);
        for (int i=in.length(); i<width; i++) out.append(padChar);
        return out.toString();
    }
    /**
     * Returns the sorted base names of plain files in directory that end with extension and do not
     * contain cantContain, e.g. "Help.class" gives "Help" and "Help$1.class" is skipped. A null
     * cantContain turns that filter off, and a missing directory gives an empty set.
     */
    private Set findFileNames(File directory, String extension, String cantContain) {
        TreeSet names = new TreeSet(); //we want 'em sorted!
        String[] files = directory.list();

        if (files != null) {
            for (int i=0; i<files.length; i++) {
                File file = new File(directory,files[i]);
                String name = file.getName();
                if (!file.isDirectory() && name.endsWith(extension) && (cantContain == null || name.indexOf(cantContain) == -1)) {
                    name = name.substring(0,name.length()-extension.length());
                    names.add(name);
                }
            }
        }
        return names;
    }
    /**
     * Reads class entries for the package path from "lib/cjcore.jar", resolved against the working
     * directory. Entries that JarFileInfo cannot load as a Class are skipped, and a null list
     * gives an empty set.
     */
    private Set findFileNamesInJar(String packageRoot) {
        JarFileInfo jfo = new JarFileInfo("lib/cjcore.jar");
        String helpFilePath = packageRoot.replace('.', '/'); // package directory path inside the jar
        List classList = jfo.getClassList(helpFilePath);
        TreeSet allClassNames = new TreeSet();
        if (classList != null)
            for (int i =0; i< classList.size(); i++) {
                Class theClass = jfo.getClass((String) classList.get(i)); // returns the java.lang.Class object of this class
                if (theClass != null) { // skip entries that are not classes
                    String fullClassName = (String) classList.get(i);
                    int slash = fullClassName.lastIndexOf("/");
                    int dot = fullClassName.lastIndexOf(".");
                    // Takes the text between the last '/' and the last '.', e.g. "x/y/Help.class"
                    // gives "Help".
                    String className = fullClassName.substring(slash+1, dot);
                    allClassNames.add(className);
                }
            }
        return allClassNames;
    }
    /**
     * Keeps, in order, only the names whose proc info says the current operator may execute them.
     */
    private List filterNamesByPrivilege(String packageRoot, List names) {
        ArrayList helpNames = new ArrayList();
        for (int i=0; i<names.size(); i++) {
            CoreProcInfo info = CoreProcInfo.findProcInfoFor(packageRoot +"."+names.get(i),this);
            if (info.isExecutableBy(this)) helpNames.add(names.get(i));
        }
        return helpNames;
    }
    /**
     * Keeps, in order, only the names whose proc info has exactly the requested help type.
     */
    private List filterNamesByHelpType(String packageRoot, List names, CoreProcInfo.HelpType helpType) {
        ArrayList helpNames = new ArrayList();
        for (int i=0; i<names.size(); i++) {
            CoreProcInfo info = CoreProcInfo.findProcInfoFor(packageRoot +"."+names.get(i), this);
            if (info.helpType == helpType) helpNames.add(names.get(i));
        }
        return helpNames;
    }
    /**
     * Returns the length of the longest name, or 0 for an empty list; callers raise it to at least
     * 16.
     */
    public int findMaxStringLength(List names) {
        int maxwidth = 0;
        for (int i=0; i<names.size(); i++) {
            int width = ((String)names.get(i)).length();
            if (width > maxwidth) maxwidth = width;
        }
        return maxwidth;
    }
}
