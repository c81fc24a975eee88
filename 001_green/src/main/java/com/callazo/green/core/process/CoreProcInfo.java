/*
 * Describes a command and decides who may run it. findProcInfoFor turns a command name into a
 * script file or a class. The result carries the command's help category, user category, required
 * privilege, description and usage. Scripts supply these through header lines starting with #! or
 * //!, and classes through a public static getProcInfo method; the lookup then stamps the resolved
 * kind and location onto the returned object. A failed lookup yields an object with no resolved
 * kind, for which isExecutable and isExecutableBy report false. The three nested classes are
 * identity-compared enumerations whose constants are read back by name through reflection.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/*
    used to get information about commands.  since there are different
    types of command (scripts and classes) there are different
    ways to obtain this information.

    the information available includes
        resolved type         script | class
        resolved file         the file object if this is a script
        resolved class        the class if this is a class
        help type             intrinsic, common, uncommon, developer, hidden
        user type             normal, developer, system
        user priv             the functional privilege (for normal user types)
        description           the one-line description
        usage                 the detailed usage
*/
public class CoreProcInfo {
    /**
     * Used only for verbose tracing of each candidate tried by findScriptOnPath and
     * findClassOnPath.
     */
    private static final CJTrace trace = new CJTrace(CoreProcInfo.class);


    /**
     * The constructor is private, so the constants below are the only instances, and values can be
     * compared with == as the isHelpType and isExecutableBy checks do.
     */
    public static class HelpType {
        private String name;

        public String   toString () { return (name); }
        private HelpType (String name) { this.name=name; }
    }
    public static final HelpType    HELPTYPE_UNKNOWN    = new HelpType("HELPTYPE_UNKNOWN");
    public static final HelpType    HELPTYPE_COMMON     = new HelpType("HELPTYPE_COMMON");
    public static final HelpType    HELPTYPE_UNCOMMON   = new HelpType("HELPTYPE_UNCOMMON");
    public static final HelpType    HELPTYPE_INTRINSIC  = new HelpType("HELPTYPE_INTRINSIC");
    public static final HelpType    HELPTYPE_DEVELOPER  = new HelpType("HELPTYPE_DEVELOPER");
    public static final HelpType    HELPTYPE_HIDDEN     = new HelpType("HELPTYPE_HIDDEN");
    /**
     * Looks up a public static field of this class whose name is the upper-cased argument, so a
     * header value must carry the full constant name: "helptype_common" gives HELPTYPE_COMMON,
     * while "common" finds no field and gives HELPTYPE_UNKNOWN.
     */
    public static HelpType getHelpTypeByName (String name) {
        try {
            return ((HelpType)CoreProcInfo.class.getField(name.toUpperCase()).get(null));
        } catch (NoSuchFieldException ex) {
        } catch (IllegalAccessException ex) {
        }
        return (HELPTYPE_UNKNOWN);
    }

    /**
     * Same identity-compared pattern as HelpType; isExecutableBy branches on which of these
     * constants userType holds.
     */
    public static class UserType {
        private String name;

        public String   toString () { return (name); }
        private UserType (String name) { this.name=name; }
    }
    public static final UserType    USERTYPE_UNKNOWN    = new UserType("USERTYPE_UNKNOWN");
    public static final UserType    USERTYPE_NORMAL     = new UserType("USERTYPE_NORMAL");
    public static final UserType    USERTYPE_DEVELOPER  = new UserType("USERTYPE_DEVELOPER");
    public static final UserType    USERTYPE_SYSTEM     = new UserType("USERTYPE_SYSTEM");
    /**
     * Works like getHelpTypeByName: "usertype_system" resolves to USERTYPE_SYSTEM, and an
     * unmatched name falls back to USERTYPE_UNKNOWN, which isExecutableBy refuses for everyone.
     */
    public static UserType getUserTypeByName (String name) {
        try {
            return ((UserType)CoreProcInfo.class.getField(name.toUpperCase()).get(null));
        } catch (NoSuchFieldException ex) {
        } catch (IllegalAccessException ex) {
        }
        return (USERTYPE_UNKNOWN);
    }


    /**
     * Records how a command was resolved; there is no by-name lookup for it because only the
     * lookup code sets it.
     */
    public static class ProcType {
        private String name;

        public String   toString () { return (name); }
        private ProcType (String name) { this.name=name; }
    }
    public static final ProcType    PROCTYPE_UNKNOWN    = new ProcType("PROCTYPE_UNKNOWN");
    public static final ProcType    PROCTYPE_CLASS      = new ProcType("PROCTYPE_CLASS");
    public static final ProcType    PROCTYPE_SCRIPT     = new ProcType("PROCTYPE_SCRIPT");


    /**
     * A fresh instance is hidden, developer-only, needs FUNC_MANUAL_COMMANDS and is unresolved;
     * script header lines or a class's getProcInfo replace these defaults field by field.
     */
    public String       description     = "no description";
    public String       usage           = "no usage info";
    public HelpType     helpType        = HELPTYPE_HIDDEN;
    public UserType     userType        = USERTYPE_DEVELOPER;
    public int          userPriv        = PrivilegeSet.FUNC_MANUAL_COMMANDS;
    /**
     * Only printed by toString and toMultilineString here; isExecutableBy does not read it.
     */
    public boolean      allowNotLoggedIn = false;

    /**
     * getInfoForScript sets resolvedFile and getInfoForClass sets resolvedClass, each alongside
     * the matching resolvedType.
     */
    public ProcType     resolvedType    = PROCTYPE_UNKNOWN;
    public Class        resolvedClass   = null;
    public File         resolvedFile    = null;


    public boolean isScript () { return (resolvedType == PROCTYPE_SCRIPT); }
    public boolean isClass () { return (resolvedType == PROCTYPE_CLASS); }
    /**
     * Means "a script or class was found", not "the caller may run it"; permission is decided by
     * isExecutableBy.
     */
    public boolean isExecutable () {
        return (resolvedType != PROCTYPE_UNKNOWN);
    }
    public boolean isProcType (ProcType type) {
        return (resolvedType == type);
    }
    public boolean isUserType (UserType type) {
        return (userType == type);
    }
    public boolean isHelpType (HelpType type) {
        return (helpType == type);
    }

    public boolean isExecutableBy (CoreProcess proc) {
        return (isExecutableBy(proc.getOperator(), proc.getUser()));
    }
    public boolean isExecutableBy (UserSession user) {
        return (isExecutableBy(user.getOperator(), user));
    }
    /**
     * Every branch also requires isExecutable. Example: for a NORMAL command, an operator lacking
     * userPriv is still allowed if the session is a developer's. SYSTEM commands need the root
     * operator itself, compared by identity. UNKNOWN or any other userType is refused.
     */
    public boolean isExecutableBy (Operator oper, UserSession user) {
        boolean isDeveloper = CoreProduct.isDeveloper(user);

        if (userType == USERTYPE_DEVELOPER) {
            return (isExecutable() && isDeveloper);
        } else if (userType == USERTYPE_NORMAL) {
            return (isExecutable() && (oper.hasFunctionalPrivilege(userPriv) || isDeveloper));
        } else if (userType == USERTYPE_SYSTEM) {
            return (isExecutable() && oper == Operator.getRootOperator());
        } else {
            return (false);
        }
    }


    /**
     * Search order is relative file, script on the process.path.file list, class by its full name,
     * then class on the process.path.class list; the first hit wins.
     */
    public static CoreProcInfo findProcInfoFor (String commandName, CoreProcess process) {
        // relative path
        File    file = null;
        Class   procClass = null;
        file = process.getRelativeFile(commandName);
        // A relative file that exists ends the search even when it lacks a header, in which case
        // the unresolved info from getInfoForScript is returned.
        if (file.exists() && file.isFile()) {
            return (getInfoForScript(file));
        }

        // script in path
        String  filePath = process.getStringVar("process.path.file", "");
        file = findScriptOnPath(commandName, filePath);
        if (file != null) {
            return (getInfoForScript(file));
        }

        // full classname
        procClass = loadClass(commandName);
        // loadClass also tries a capitalised last name segment, so "com.a.list" can resolve to
        // com.a.List.
        if (procClass != null) {
            return (getInfoForClass(procClass));
        }

        // class in path
        String  classPath = process.getStringVar("process.path.class", "");
        procClass = findClassOnPath(commandName, classPath);
        if (procClass != null) {
            return (getInfoForClass(procClass));
        }

        // no such thing
        return (new CoreProcInfo());
    }


    /**
     * Tries each semicolon-separated directory in order and returns the first existing regular
     * file, or null; an empty path list returns null at once.
     */
    public static File findScriptOnPath (String commandName, String filePath) {
        StringTokenizer pathTokens = new StringTokenizer(filePath, ";");
        while (pathTokens.hasMoreTokens()) {
            String path = pathTokens.nextToken();
            // A leading "~" stands for the system directory, e.g. "~/scripts" becomes "<system
            // dir>/scripts"; with no system directory the entry is used unchanged.
            if (path.startsWith("~") && Core.getSystemDirectory() != null) {
                path = Core.getSystemDirectory().getAbsolutePath() + path.substring(1);
            }
            File file = new File(new File(path), commandName);
            if (trace.verbose) trace.info("trying " + file.getAbsolutePath());
            if (file.exists() && file.isFile()) {
                return (file);
            }
        }
        return (null);
    }



    /**
     * Each entry is a package prefix: "com.a.cmds" gets a dot appended and becomes "com.a.cmds.ls"
     * for command "ls", then loadClass may also try "com.a.cmds.Ls".
     */
    public static Class findClassOnPath (String commandName, String classPath) {
        Class               theClass = null;
        StringTokenizer     pathTokens = new StringTokenizer(classPath, ";");
        while (theClass == null && pathTokens.hasMoreTokens()) {
            String path = pathTokens.nextToken();
            if (!path.endsWith(".")) path += ".";
            if (trace.verbose) trace.info("trying " + path + commandName);
            theClass = loadClass(path + commandName);
            if (theClass != null) {
                return (theClass);
            }
        }
        if (trace.verbose) trace.info("not found " + commandName);
        return (null);
    }


    /**
     * Calls the class's public static no-argument getProcInfo. A missing method, a thrown
     * exception or denied access yields an unresolved default, so such a class is never
     * executable.
     */
    public static CoreProcInfo getInfoForClass (Class procClass) {
        try {
            Method      method = procClass.getMethod("getProcInfo", null);
            CoreProcInfo info = (CoreProcInfo)method.invoke(null, null);
            // The returned object is marked here, so getProcInfo need not set resolvedType or
            // resolvedClass itself.
            info.resolvedType = PROCTYPE_CLASS;
            info.resolvedClass = procClass;
            return (info);
        } catch (NoSuchMethodException ex) {
        } catch (InvocationTargetException ex) {
        } catch (IllegalAccessException ex) {
        }
        return (new CoreProcInfo());
    }

    /**
     * The first line is only a marker and is not parsed for keys. Each following line starting
     * with #! or //! is read as "key value", with the value taken after the first space. The first
     * other line, or end of file, closes the header and marks the info as a script.
     */
    public static CoreProcInfo getInfoForScript (File file) {
        CoreProcInfo    info = new CoreProcInfo();
        BufferedReader  reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            // read header block
            String firstLine = reader.readLine();
            // Without a header marker on the first line, the unresolved default is returned, so
            // the file is not treated as a command.
            if (firstLine == null || !(firstLine.startsWith("#!") || firstLine.startsWith("//!"))) {
                return (info);
            }
            // Example header: "#!x", "#!description Lists nodes", "#!usage ls [path]", "#!usage ls
            // -l", then a body line. This gives description "Lists nodes" and usage "ls
            // [path]\r\nls -l\r\n".
            StringBuffer usage = new StringBuffer();
            for (;;) {
                String line = reader.readLine();
                if (line == null || !(line.startsWith("#!") || line.startsWith("//!"))) {
                    // When there are no usage lines, the default "no usage info" text is kept.
                    if (usage.length() != 0) info.usage = usage.toString();
                    reader.close();
                    info.resolvedType = PROCTYPE_SCRIPT;
                    info.resolvedFile = file;
                    return (info);
                }
                int i;
                if (line.startsWith("#!description") || line.startsWith("//!description")) {
                    // Only the key is matched; description and usage keep any extra leading spaces
                    // after the first one, while the three type values are trimmed.
                    i = line.indexOf(' ');
                    if (i != -1) {
                        info.description = line.substring(i + 1);
                    }
                } else if (line.startsWith("#!helptype") || line.startsWith("//!helptype")) {
                    i = line.indexOf(' ');
                    if (i != -1) {
                        info.helpType = getHelpTypeByName(line.substring(i + 1).trim());
                    }
                } else if (line.startsWith("#!usertype") || line.startsWith("//!usertype")) {
                    i = line.indexOf(' ');
                    if (i != -1) {
                        info.userType = getUserTypeByName(line.substring(i + 1).trim());
                    }
                } else if (line.startsWith("#!userpriv") || line.startsWith("//!userpriv")) {
                    i = line.indexOf(' ');
                    if (i != -1) {
                        info.userPriv = PrivilegeSet.getNumberFromMemberName(line.substring(i + 1).trim());
                    }
                } else if (line.startsWith("#!usage") || line.startsWith("//!usage")) {
                    i = line.indexOf(' ');
                    if (i != -1) {
                        usage.append(line.substring(i + 1) + "\r\n");
                    }
                }
            }

        } catch (FileNotFoundException ex) {
            // An I/O failure part way through the header returns an info whose resolvedType is
            // still unknown, so the partly filled values never make the script executable.
            return (info);
        } catch (IOException ex) {
            return (info);
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ex2) {
            }
        }
    }


    /**
     * Tries the name as given, then with the last segment capitalised, then a name recovered from
     * the NoClassDefFoundError message; every failure ends in null rather than an exception.
     */
    private static Class loadClass (String fullClassName) {
        // filter out errors quickly
        if (fullClassName.startsWith(".") || fullClassName.endsWith(".")) {
            // A leading or trailing dot cannot form a class name, and a trailing dot would also
            // make the capitalisation step below index past the end.
            return (null);
        }

        // try w/o case change first
        try {
            return (Class.forName(fullClassName));
        } catch (ClassNotFoundException ex) {
        } catch (NoClassDefFoundError err0) {
        }

        // try w/ case change
        int i = fullClassName.lastIndexOf('.') + 1;
        StringBuffer realClassName = new StringBuffer(fullClassName);
        // With no dot, i is 0 and the first character is capitalised: "list" becomes "List".
        realClassName.setCharAt(i, Character.toUpperCase(realClassName.charAt(i)));
        try {
            return (Class.forName(realClassName.toString()));
        } catch (ClassNotFoundException ex) {
            return (null);
        } catch (NoClassDefFoundError err1) {
            // the real class name follows a 13-character prefix inside the parentheses of the message
            String errMsg = err1.getMessage();
            // If the message lacks either parenthesis, the name cannot be extracted and the lookup
            // gives up.
            int    p1 = errMsg.indexOf("(");
            int    p2 = errMsg.indexOf(")");
            if (p1 == -1 || p2 == -1) return (null);

            realClassName = new StringBuffer(errMsg.substring(p1 + 13, p2));
            // Turns a slash-separated internal name such as "com/a/List" into the dotted form
            // Class.forName expects.
            for (i=0; i < realClassName.length(); i++) {
                if (realClassName.charAt(i) == '/') {
                    realClassName.setCharAt(i, '.');
                }
            }
            try {
                return (Class.forName(realClassName.toString()));
            } catch (ClassNotFoundException ex) {
                return (null);
            } catch (NoClassDefFoundError err2) {
                return (null);
            }
        }
    }


    /**
     * An unresolved command gets a fixed one-line message. Verbose mode adds the resolved location
     * and the help, user, privilege and login settings before the description and usage sections.
     */
    public String toMultilineString (boolean verbose, CoreProcInfo info) {
        if (!isExecutable()) {
            return ("Command not found or not executable");
        }
        StringBuffer buff = new StringBuffer();
        if (verbose) {
            buff.append("Type: " + resolvedType);
            if (resolvedFile != null) {
                buff.append(", " + resolvedFile.getAbsolutePath());
            }
            if (resolvedClass != null) {
                buff.append(", " + resolvedClass.getName());
            }
            buff.append("\r\n");
            buff.append("Help: " + helpType);
            buff.append(", User: " + userType);
            buff.append(", Priv: " + PrivilegeSet.getMemberNameFromNumber(userPriv) + "(" + userPriv + ")");
            buff.append(", Run w/o Login: " + allowNotLoggedIn);
            buff.append("\r\n");
        }
        buff.append("Description: ");
        buff.append(description);
        buff.append("\r\n");
        buff.append("Usage:\r\n");
        buff.append(usage);
        buff.append("\r\n");
        buff.append("Privilege Required:\r\n");
        buff.append(PrivilegeSet.getPrivilegeDisplayName(info.userPriv));
        buff.append("\r\n");
        return (buff.toString());
    }


    /**
     * A compact single-line summary for tracing, with the same unresolved message as
     * toMultilineString apart from case.
     */
    public String toString () {
        if (!isExecutable()) {
            return ("command not found or not executable");
        }
        StringBuffer buff = new StringBuffer();
        buff.append("type=" + resolvedType);
        if (resolvedFile != null) {
            buff.append(",file=" + resolvedFile.getAbsolutePath());
        }
        if (resolvedClass != null) {
            buff.append(",class=" + resolvedClass);
        }
        buff.append("help=" + helpType + ",user=" + userType + ",priv=" + PrivilegeSet.getMemberNameFromNumber(userPriv) + "(" + userPriv + ")" + ",nologin=" + allowNotLoggedIn);
        return (buff.toString());
    }


}
