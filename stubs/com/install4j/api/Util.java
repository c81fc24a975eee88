// Stand-in for install4j's com.install4j.api.Util (commercial, served by no registry), not the real thing.
// Only the members the installer's actions and screens call.
package com.install4j.api;

public class Util
{
    private static String osName()
    {
        return System.getProperty("os.name", "");
    }

    public static boolean isWindows()
    {
        return osName().startsWith("Windows");
    }

    public static boolean is64BitWindows()
    {
        return isWindows() && System.getenv("ProgramFiles(x86)") != null;
    }

    public static boolean isLinux()
    {
        return osName().startsWith("Linux");
    }

    public static boolean isSolaris()
    {
        return osName().startsWith("SunOS") || osName().startsWith("Solaris");
    }

    public static void showMessage(String message)
    {
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            System.out.println(message);
        } else {
            javax.swing.JOptionPane.showMessageDialog(null, message);
        }
    }

    public static void fatalError(Throwable t)
    {
        t.printStackTrace();
        throw new RuntimeException("Fatal installer error", t);
    }

    public static void logError(Object source, String message)
    {
        System.err.println("ERROR" + (source != null ? " [" + source + "]" : "") + ": " + message);
    }
}
