package com.callazo.green.common;

import com.callazo.green.common.trace.ArrayStoreTraceListener;
import com.callazo.green.common.trace.FileWriterTraceListener;
import com.callazo.green.common.trace.TracerFrame;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracing/logging utility.
 */
@SuppressWarnings("UnusedDeclaration")
public class CJTrace {
    public static final Level OFF = Level.Off;
    public static final Level ERRORS = Level.Errors;
    public static final Level GENERAL = Level.General;
    public static final Level DETAIL = Level.Detail;
    public static final Level VERBOSE = Level.Verbose;
    public static final Map<String, CJTrace> allTraces = new TreeMap<String, CJTrace>();
    // Copy-on-write, so a listener added or removed while a message is delivered takes effect on
    // the next message.
    private static List<Listener> allListeners = new CopyOnWriteArrayList<Listener>();
    private static String traceOutput = "";
    private static ArrayStoreTraceListener consoleListener;

    /**
     * An empty or absent trace.output leaves tracing without a listener, so every trace object
     * stays off.
     */
    public static void init() {
        try {
            loadConfiguration();
            if (traceOutput.length() == 0)
                return;
            // Any value other than "viewer" or "console" (case-insensitive) is treated as a file
            // path.
            if (traceOutput.equalsIgnoreCase("viewer"))
                TracerFrame.startTracer();
            else if (traceOutput.equalsIgnoreCase("console"))
                initConsoleListener();
            else
                addListener(new FileWriterTraceListener(new File(traceOutput)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void initConsoleListener() {
        // Any existing console listener is removed first, so at most one is registered. It is
        // rebuilt with the current buffer limits.
        removeConsoleListener();
        consoleListener = new ArrayStoreTraceListener(maxDebugErrors, maxDebugInfo);
        addListener(consoleListener);
    }

    public static synchronized void removeConsoleListener() {
        if (consoleListener != null) {
            removeListener(consoleListener);
            consoleListener = null;
        }
    }

    public static synchronized ArrayStoreTraceListener getConsoleListener() {
        return consoleListener;
    }

    public boolean on;
    public boolean general;
    public boolean detail;
    public boolean verbose;
    private static boolean traceOn = false;
    private static Level defaultLevel = ERRORS;
    private static Color defaultColor = null;
    private static int maxDebugErrors = 100;
    private static int maxDebugInfo = 1000;
    private static boolean useSlowTimer = true;

    private final String forClass;
    private Level level;
    private Color color;

    /**
     * Get a Trace object for the specified class, the name of which is
     * used to filter the trace data and apply color.<p>
     * <p/>
     * This constructor should be called <b>from within the class itself</b>,
     * and the field holding the result should be private, static and final.
     * Otherwise an error or warning is printed to standard output.
     * For example:<p/>
     *
     * <pre>
     *private static final CJTrace tc = new CJTrace(SpecialFunctions.class);
     *</pre>
     *
     * <p/>
     * Trace statements typically take this form:<p/>
     *
     * <pre>
     * if (tc.general)
     *     tc.info("Message text and any number of " + varargs + " to use.");
     * </pre>
     *
     * Using the if-statement avoids unnecessary and potentially expensive
     * string creation.<p/>
     *
     * The {@code info(msg, t)} and {@code error(msg, t)} forms also pass a
     * {@link Throwable} on to the trace listeners.
     *
     * @param traceForClass the class that owns this trace object
     */
    public CJTrace(Class<?> traceForClass) {
        this(traceForClass.getName());

        // The stack at this point holds Thread.getStackTrace, then this constructor, then the code
        // that called new CJTrace(...). That calling frame normally belongs to the static
        // initializer of the declaring class.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String callingClassName = findCallingClassName(trace);

        // A class-name mismatch is only reported, never thrown. The field-modifier checks below
        // are skipped in that case.
        if (callingClassName != null && !traceForClass.getName().equals(callingClassName)) {
            System.out.println("ERROR: CJTrace field in class " + callingClassName + " is NOT passing in the correct class.  It is claiming to be " + traceForClass.getName() + ".");
            return;
        }

        // This checks every CJTrace-typed field in the class, not only the one being initialized.
        for (Field field : traceForClass.getDeclaredFields()) {
            if (field.getType().equals(CJTrace.class)) {
                int mods = field.getModifiers();
                if (!Modifier.isStatic(mods)) System.out.println("ERROR: CJTrace field in class " + traceForClass.getName() + " is NOT declared static.");
                if (!Modifier.isFinal(mods)) System.out.println("Warning: CJTrace field in class " + traceForClass.getName() + " is NOT declared final.");
                if (!Modifier.isPrivate(mods)) System.out.println("Warning: CJTrace field in class " + traceForClass.getName() + " is NOT declared private.");
            }
        }
    }

    /**
     * Create a trace object for class traceForClass. If a trace object for that
     * class already exists, its level and color are taken over.
     *
     * @param traceForClass the name of the class to create the trace object for.
     */
    private CJTrace(String traceForClass) {
        forClass = traceForClass;
        CJTrace old;
        synchronized (allTraces) {
            // Registering replaces any earlier object with the same class name. The newest object
            // wins the map slot, and its settings are copied from the one it displaces.
            old = allTraces.put(forClass, this);
        }

        if (old != null)
            setFrom(old);
        else {
            setLevel(defaultLevel);
            // A null default color means each new trace gets its own random color.
            if (defaultColor == null)
                setColor(new Color((int) (Math.random() * 0x7D) + 0x1E, (int) (Math.random() * 0x7D) + 0x1E, (int) (Math.random() * 0x7D) + 0x1E));
            else
                setColor(defaultColor);
        }
    }

    /**
     * This returns the class of the frame just after the first CJTrace constructor frame. It
     * returns null if no such frame exists.
     */
    private static String findCallingClassName(StackTraceElement[] trace) {
        boolean foundCJTraceInit = false;
        for (StackTraceElement element : trace) {
            if (foundCJTraceInit)
                return element.getClassName();

            // "<init>" is the name the JVM gives constructors in stack frames.
            if (element.getClassName().equals(CJTrace.class.getName()) && element.getMethodName().equals("<init>"))
                foundCJTraceInit = true;
        }
        return null;
    }

    private void setFrom(CJTrace old) {
        setLevel(old.level);
        setColor(old.color);
    }

    public final String getClassName() {
        return forClass;
    }

    public final Color getColor() {
        return color;
    }

    public final void setColor(Color c) {
        color = c;
    }

    public enum Level {Off, Errors, General, Detail, Verbose}
    /** A complete list of levels. */
    public final static Level[] levels = Level.values();

    public final Level getLevel() {
        return level;
    }

    /**
     * Set the level for this trace object. The on/general/detail/verbose flags
     * stay false while no listener is registered.
     *
     * @param level the new level
     */
    public void setLevel(Level level) {
        // The public flags depend on the global traceOn as well as the level. This is why
        // setEnabled calls setLevel again on every trace object whenever the first listener is
        // added or the last one is removed.
        on = traceOn && level != OFF;
        this.level = level;
        if (traceOn) {
            general = level.ordinal() >= ERRORS.ordinal();
            detail = level.ordinal() >= DETAIL.ordinal();
            verbose = level.ordinal() >= VERBOSE.ordinal();
        } else
            general = detail = verbose = false;
    }

    /**
     * Matching is case-insensitive, so "detail" and "DETAIL" both give Detail.
     */
    public static Level findLevelByName(String name) throws IllegalArgumentException {
        for (Level level : Level.values())
            if (level.name().equalsIgnoreCase(name))
                return level;
        throw new IllegalArgumentException("Unknown constant \"" + name + "\"");
    }

    /**
     * Listeners receive the trace events.
     */
    public interface Listener {
        public void handleTrace(CJTrace cjTrace, Date timeStamp, boolean isError, String message, Throwable t);
    }

    /**
     * Request that a listener receive trace output.
     *
     * @param listener a previously constructed listener
     */
    public static void addListener(Listener listener) {
        // Adding the first listener turns tracing on for every trace object.
        allListeners.add(listener);
        if (allListeners.size() == 1)
            setEnabled(true);
    }

    public static void removeListener(Listener listener) {
        allListeners.remove(listener);
        // Removing the last listener turns tracing off again. Removing a listener that is not
        // registered still runs this check.
        if (allListeners.size() == 0)
            setEnabled(false);
    }

    /**
     * Apply the specified filter and level to the trace objects. Trace objects 
     * whose class names match the filter will be set to that level.
     *
     * @param filter
     * @param level
     * @return true if any of the trace objects match the filter
     */
    public static boolean applyFilter(String filter, Level level) {
        // This holds the map lock while levels change, so traces created meanwhile wait until the
        // filter is done.
        synchronized (allTraces) {
            boolean result = false;
            for (CJTrace traceObject : allTraces.values())
                if (isMatch(filter, traceObject.forClass)) {
                    traceObject.setLevel(level);
                    result = true;
                }
            return result;
        }
    }

    public static Level getDefaultLevel() {
        return defaultLevel;
    }

    public static Color getDefaultColor() {
        return defaultColor;
    }

    public static void setDefaults(Level level, Color c) {
        defaultLevel = level;
        defaultColor = c;
    }

    public static void setUseSlowTimer(boolean useIt) {
        useSlowTimer = useIt;
    }

    public static boolean isUseSlowTimer() {
        return useSlowTimer;
    }

    /**
     * Get a sorted list of the class names of all previously created CJTrace
     * objects. The list returned is a copy and changing it will not affect the
     * internal state of the trace library.
     *
     * @return A sorted list of the class names of all CJTrace objects
     */
    public static List<String> getTraceList() {
        List<String> result;
        synchronized (allTraces) {
            result = new ArrayList<String>(allTraces.keySet());
        }
        // The copy is sorted outside the lock.
        Collections.sort(result);
        return result;
    }

    /**
     * Find the specified trace object by exact class name match. Returns null if 
     * no such trace object exists.
     *
     * @param className
     * @return the trace object or null if the specified class has no trace.
     */
    public static CJTrace getTrace(String className) {
        synchronized (allTraces) {
            return allTraces.get(className);
        }
    }

    /**
     * Get a list of all previously created CJTrace objects. The list returned
     * is a copy and changing it will not affect the internal state of the
     * trace library.
     *
     * @return A list of all previously created CJTrace objects
     */
    public static List<CJTrace> getAllTraces() {
        synchronized (allTraces) {
            return new ArrayList<CJTrace>(allTraces.values());
        }
    }

    public void info(String msg) {
        notifyListeners(false, msg, null);
    }

    public void info(String msg, Throwable t) {
        notifyListeners(false, msg, t);
    }

    public void error(String msg) {
        notifyListeners(true, msg, null);
    }

    public void error(String msg, Throwable t) {
        notifyListeners(true, msg, t);
    }

    private void notifyListeners(boolean isError, String msg, Throwable t) {
        // Info messages are dropped at the Errors level, so that level passes errors only. Nothing
        // is sent while "on" is false, which covers both the Off level and the case where no
        // listener is registered.
        if (!on || !isError && level == ERRORS) return;

        // A single timestamp is shared by every listener for one message.
        Date time = useSlowTimer ? new Date() : new Date();

        for (Listener listener : allListeners)
            listener.handleTrace(this, time, isError, msg, t);
    }

    /**
     * A null filter or "*" matches everything. A filter without "*" matches any class name
     * containing it as a substring, so an empty filter also matches everything.
     */
    private static boolean isMatch(String filter, String toCompare) {
        if (filter == null) return true;

        if (filter.equals("*")) return true;

        if (!filter.contains("*")) // no wildcards in filter, compare directly
            return toCompare.contains(filter);

        // Every piece between stars must appear somewhere in the name, in any order and possibly
        // overlapping. "com*Foo" matches both "com.x.Foo" and "Foo.com".
        StringTokenizer tokens = new StringTokenizer(filter, "*");
        while (tokens.hasMoreTokens())
            if (!toCompare.contains(tokens.nextToken()))
                return false;
        return true;
    }

    public static void loadConfiguration() {
        Properties traceProp = null;
        try {
            File file = getConfigurationFile();
            // A missing settings file is not an error; all current settings are kept.
            if (file.exists()) {
                InputStream is = new FileInputStream(file);
                try {
                    traceProp = new Properties();
                    traceProp.load(new BufferedInputStream(is));
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (traceProp != null) {
            for (Map.Entry<Object, Object> entry : traceProp.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                String levelStr, colorStr;
                try {
                    if (key.startsWith("trace.")) {
                        switch (key) {
                            case "trace.output":
                                traceOutput = value.trim();
                                break;
                            // The value is "<level>|<color>". An unknown level or color leaves
                            // that default unchanged. If a token is missing, the outer catch skips
                            // the rest of the entry, after any level already applied.
                            case "trace.defaults": {
                                StringTokenizer strtok = new StringTokenizer(value, "|");
                                levelStr = strtok.nextToken();
                                try {
                                    defaultLevel = findLevelByName(levelStr);
                                } catch (IllegalArgumentException ignored) {
                                }
                                colorStr = strtok.nextToken();
                                try {
                                    // A value that decodeColor rejects, such as "random" written
                                    // by saveConfiguration, leaves defaultColor as it was.
                                    defaultColor = decodeColor(colorStr);
                                } catch (NumberFormatException ignored) {
                                }
                                break;
                            }
                            case "trace.console.max_debug_errors":
                                try {
                                    maxDebugErrors = Integer.parseInt(value.trim());
                                } catch (NumberFormatException ignored) {
                                }
                                break;
                            case "trace.console.max_debug_info":
                                try {
                                    maxDebugInfo = Integer.parseInt(value.trim());
                                } catch (NumberFormatException ignored) {
                                }
                                break;
                        }
                    } else {
                        // Any key not starting with "trace." is taken as a class name. A trace
                        // object is created for it even if that class has not loaded yet, and its
                        // constructor later takes over this level and color.
                        CJTrace trace = getTrace(key);
                        if (trace == null)
                            trace = new CJTrace(key);

                        StringTokenizer strtok = new StringTokenizer(value, "|");
                        levelStr = strtok.nextToken();
                        try {
                            trace.setLevel(findLevelByName(levelStr));
                        } catch (IllegalArgumentException e) {
                            // An unrecognised level name for a class falls back to Errors rather
                            // than the default level.
                            trace.setLevel(ERRORS);
                        }
                        colorStr = strtok.nextToken();
                        try {
                            // An undecodable color keeps the color the trace already has.
                            trace.setColor(decodeColor(colorStr));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } catch (Exception ignore) {
                    // malformed entries are skipped
                }
            }
        }
    }

    /**
     * Decodes a color written as six or eight hex digits; any alpha byte is ignored.
     */
    private static Color decodeColor(String s) throws NumberFormatException {
        return new Color((int) Long.decode(s).longValue());
    }

    public static void saveConfiguration() {
        // The traces are written in class-name order, so the saved file is stable from run to run.
        Set<CJTrace> traceSet = new TreeSet<CJTrace>(new Comparator<CJTrace>() {
            public int compare(CJTrace o1, CJTrace o2) {
                return o1.forClass.compareTo(o2.forClass);
            }
        });
        // Only the copy is taken under the lock; the file is written without holding it.
        synchronized (allTraces) {
            traceSet.addAll(allTraces.values());
        }

        final PrintWriter pw;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(getConfigurationFile())));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        pw.println("# Output location for tracing.  Leave empty for no automatic tracing.");
        pw.println("# Otherwise value is either 'console', 'viewer', or a filepath");
        pw.print("trace.output = ");
        pw.println(traceOutput);
        pw.println();
        pw.println("# Default settings for maximum info and errors to buffer for display on the console.");
        pw.print("trace.console.max_debug_errors = ");
        pw.println(maxDebugErrors);
        pw.print("trace.console.max_debug_info = ");
        pw.println(maxDebugInfo);
        pw.println();
        pw.println("# Default settings for new traces.  Format for value is <level>|<argb>.");
        pw.print("trace.defaults = ");
        pw.print(defaultLevel);
        pw.print("|");
        // "random" stands for a null default color; loading it fails decode and keeps the default
        // null.
        pw.println(defaultColor == null ? "random" : "0x" + Integer.toHexString(defaultColor.getRGB()).toUpperCase());
        pw.println();
        pw.println("# Settings for each class.  Format for value is <level>|<argb>.");
        for (CJTrace trace : traceSet) {
            pw.print(trace.forClass);
            pw.print(" = ");
            pw.print(trace.level);
            pw.print("|0x");
            // getRGB includes the alpha byte, so the value is written as eight hex digits.
            pw.println(Integer.toHexString(trace.color.getRGB()).toUpperCase());
        }

        pw.close();
    }

    /**
     * The path is relative to the process working directory.
     */
    private static File getConfigurationFile() {
        return new File("trace.settings");
    }

    /**
     * This iterates over a copy from getAllTraces, so setLevel runs without holding the map lock.
     */
    private static void setEnabled(boolean enable) {
        traceOn = enable;

        for (CJTrace traceObject : getAllTraces())
            traceObject.setLevel(traceObject.level);
    }
}
