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

/** Provides the ability to produce trace output on a per-class basis.
 * Trace output is produced using {@link com.callazo.green.common.CJTrace.Listener} objects.
 * Trace output can be emitted to the console listener ({@link #initConsoleListener()}), to the trace viewer
 * ({@link com.callazo.green.common.trace.TracerFrame}), or to a file.
 * A common use for this class might be as follows:<pre><code>
 * public class MyClass {
 *     private final static CJTrace trace = new CJTrace(MyClass.class);
 *     ...
 *     public void someMethod() {
 *         if(trace.on) trace.info("Inside my method");
 *         while (someCondition) {
 *             ...
 *             if (trace.detail) trace.info("Dealing with detail info"); // only emitted when set to DETAIL or VERBOSE
 *         }
 *     }
 * }
 * </code></pre>
 */
public class CJTrace {
    /** Listeners will receive trace output through their {@link Listener#handleTrace(CJTrace,java.util.Date,boolean,String,Throwable)} method. */
    public interface Listener {
        /**
         *
         * @param tracedFrom the object that emitted this trace information
         * @param when the {@link Date} when this trace was emitted
         * @param isError <code>true</code> if this is an error.
         * @param msg the main body of the trace, describing the information to be traced
         * @param t an optional exception
         */
        public void handleTrace(CJTrace tracedFrom, Date when, boolean isError, String msg, Throwable t);
    }
    /** Encapsulates a level that traces can be set to output at.
     * See {@link #OFF}, {@link #ERRORS}, {@link #GENERAL}, {@link #DETAIL}, and {@link #VERBOSE}.
     */
    public static class Level extends NumericConstant {
        /**
         * The int value sets the order; setLevel compares levels by intValue.
         */
        public Level(String strValue, int inValue) {
            super(strValue, inValue);
        }
    }
    /** A level to use for the lack of tracing. */
    public final static Level OFF = new Level("Off", 0);
    /** Only errors are traced.  This is the default level for new traces. */
    public final static Level ERRORS = new Level("Errors", 1);
    /** Both errors and general information are traced. */
    public final static Level GENERAL = new Level("General", 2);
    /** Errors, general, and detailed information is traced. */
    public final static Level DETAIL = new Level("Detail", 3);
    /** All trace information, even very specific and spammy, is traced. */
    public final static Level VERBOSE = new Level("Verbose", 4);
    /** A complete list of levels. */
    public final static Level[] levels = {OFF, ERRORS, GENERAL, DETAIL, VERBOSE};

    /** Used internally to contain all traces by name. */
    public final static Map<String,CJTrace> allTraces = new TreeMap<String,CJTrace>();
    /**
     * Static list shared by all traces. Adding the first listener turns tracing on, and removing
     * the last one turns it off.
     */
    private static ListenerList<Listener> allListeners = new ListenerList<Listener>();

    private static String traceOutput = "";
    private static ArrayStoreTraceListener consoleListener;

    /** Returns <code>true</code> if the trace is to be emitted.  That is, the trace has tracing turned on and is not at level {@link #OFF}. */
    public boolean on;
    /** Returns <code>true</code> if the trace is to be emitted at level of {@link #ERRORS} or greater. */
    public boolean general;
    /** Returns <code>true</code> if the trace is to be emitted at level of {@link #DETAIL} or greater. */
    public boolean detail;
    /** Returns <code>true</code> if the trace is to be emitted at level of {@link #VERBOSE} or, well, <b>verbose</b>. */
    public boolean verbose;

    private final String forClass;
    private Level level;
    private Color color;

    private static boolean traceOn = false;
    private static Level defaultLevel = ERRORS;
    private static Color defaultColor = null;
    private static boolean useSlowTimer = true;

    /** Initializes the trace system.  If {@link #loadConfiguration()} is successful the specified trace output will
     * be enabled, otherwise this method has no effect and all traces are turned off.
     */
    public static void init() {
        loadConfiguration();

        // An empty trace.output leaves listeners untouched, so tracing stays off unless one is
        // added.
        if (traceOutput.length() == 0) return;

        try {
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


    /** Initialize the console listener */
    public static synchronized void initConsoleListener()
    {
        // Let property file say how many runtime errors and debug entries get stored for the console to do redisplay
        int maxErrors = CJProduct.getIntProperty("console.max_debug_errors", 100);
        int maxInfos = CJProduct.getIntProperty("console.max_debug_info", 1000);

        // Removing first keeps a single console listener registered.
        removeConsoleListener();
        consoleListener = new ArrayStoreTraceListener(maxErrors, maxInfos);
        addListener(consoleListener);
    }

    /**
     * Remove the console listener
     */
    public static synchronized  void removeConsoleListener()
    {
        if (consoleListener != null)
        {
            CJTrace.removeListener(consoleListener);
            consoleListener = null;
        }
    }

    /**
     * Accessor method to be able to get the console listener from other classes
     */
    public static synchronized ArrayStoreTraceListener getConsoleListener()
    {
        return (consoleListener);
    }

    /** Associates this trace with the specified class.  If this is an existing class name
     * any prior settings are retained, including color and level of information output.  Otherwise this trace
     * takes on default values.
     * @param traceForClass will probably almost always be {@code MyClass.class}
     * @see #getDefaultLevel()
     * @see #getDefaultColor()
     */
    public CJTrace(Class<?> traceForClass) {
        this(traceForClass.getName());

        // Looks for the first stack frame after the CJTrace constructors to catch a trace declared
        // with the wrong class.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String callingClassName = findCallingClassName(trace);
        if (callingClassName != null && !traceForClass.getName().equals(callingClassName)) {
            System.out.println("ERROR: CJTrace field in class " + callingClassName + " is NOT passing in the correct class.  It is claiming to be " + traceForClass.getName() + ".");
            // Skips the field checks, but the trace is already registered under traceForClass.
            return; // to avoid cascading errors.
        }

        Field[] fields = traceForClass.getDeclaredFields();

        for (Field field : fields) {
            Class<?> type = field.getType();
            if (type.equals(CJTrace.class)) {
                int mods = field.getModifiers();

                if (!Modifier.isStatic(mods))
                    System.out.println("ERROR: CJTrace field in class " + traceForClass.getName() + " is NOT declared static.");

                if (!Modifier.isFinal(mods))
                    System.out.println("Warning: CJTrace field in class " + traceForClass.getName() + " is NOT declared final.");

                if (!Modifier.isPrivate(mods))
                    System.out.println("Warning: CJTrace field in class " + traceForClass.getName() + " is NOT declared private.");
            }
        }
    }

    private CJTrace(String traceForClass)
    {
        forClass = traceForClass;
        CJTrace old;
        synchronized (allTraces) {
            // Replaces any trace of the same name and inherits its level and colour. This lets
            // settings loaded before class init carry over.
            old = allTraces.put(forClass, this);
        }
        if (old != null)
            setFrom(old);
        else {
            setLevel(defaultLevel);
            if (defaultColor == null)
                setColor(new Color((int)(Math.random() * 125) + 30, (int)(Math.random() * 125) + 30, (int)(Math.random() * 125) + 30));
            else
                setColor(defaultColor);
        }
    }

    // Find the calling class name, that is the first element of the stack that isn't part of this class' (CJTrace)
    // constructor.  There's lots of debate about whether this is a good idea to walk the stack like this.  In this
    // case, though, it is being done at construction time of the CJTrace, so it only impacts performance once at
    // the beginning.
    private static String findCallingClassName(StackTraceElement[] trace)
    {
        boolean foundCJTraceInit = false;
        for (StackTraceElement element : trace)
        {
            if (foundCJTraceInit)
                return (element.getClassName());
            if (element.getClassName().equals(CJTrace.class.getName()) && element.getMethodName().equals("<init>"))
                foundCJTraceInit = true;
        }

        return null;    // no caller found after the CJTrace constructor frames.
    }

    private void setFrom(CJTrace old) {
        setLevel(old.level);
        setColor(old.color);
    }

    /** Returns the name of the class that this trace is for. */
    public final String getClassName() {
        return forClass;
    }

    /** Returns the color that this trace's entries will be displayed in the viewer as and colored background when any of the viewer's "color" levels are selected.
     * @see #setColor(java.awt.Color)
     * @see com.callazo.green.common.trace.TracerFrame
     */
    public final Color getColor() {
        return color;
    }

    /** Sets the color to display this trace in the viewer. */
    public final void setColor(Color c) {
        color = c;
    }

    /** Returns the current {@link com.callazo.green.common.CJTrace.Level} that trace info will be output at.
     * @see #setLevel(com.callazo.green.common.CJTrace.Level)
     */
    public final Level getLevel() {
        return level;
    }

    /** Sets the {@link com.callazo.green.common.CJTrace.Level} of trace info to be output.
     * Only information at the specified or more detailed levels will be output.
     * @param level must be a non-null {@link com.callazo.green.common.CJTrace.Level}.
     * @see #getLevel()
     */
    public void setLevel(Level level) {
        // The public flags are cached so callers can test a field, not call a method. They must be
        // recomputed whenever traceOn or the level changes.
        on = traceOn && level != OFF;
        this.level = level;

        general = false;
        detail = false;
        verbose = false;

        if (traceOn) {
            // general is set at ERRORS, not GENERAL. notifyListeners still drops info messages at
            // the ERRORS level.
            if (level.intValue() >= ERRORS.intValue()) general = true;
            if (level.intValue() >= DETAIL.intValue()) detail = true;
            if (level.intValue() >= VERBOSE.intValue()) verbose = true;
        }
    }

    /** Searches for a trace level based on its <code>stringForm</code>, the name.
     * @throws CJDataValueException if there is no trace level with that <code>stringForm</code>.
     */
    public static Level findLevelByName(String name) throws CJDataValueException {
        for (Level level : levels)
            if (level.stringForm.equalsIgnoreCase(name))
                return level;
        throw new CJDataValueException("Unknown constant \"" + name + "\"");
    }

    /** Adds a listener to be called whenever any trace generates some text. */
    public static void addListener(Listener listener) {
        allListeners.add(listener);
        // The first listener turns on tracing and refreshes every trace's flags.
        if (allListeners.size() == 1) setEnabled(true);
    }

    /** Removes a listener. */
    public static void removeListener(Listener listener) {
        allListeners.remove(listener);
        if (allListeners.size() == 0) setEnabled(false);
    }

    /** Applies the specified trace {@link com.callazo.green.common.CJTrace.Level} to all traces that match the specified filter.
     * @param filter a string (possibly with *'s) to match against each trace
     * @param level a {@link com.callazo.green.common.CJTrace.Level} to apply to matching traces
     * @return true when at least one trace was matched with the filter
     */
    public static boolean applyFilter(String filter, Level level) {
        // Without '*', the filter matches by substring. With '*', every piece must appear, in any
        // order.
        synchronized (allTraces) {
            boolean result = false;
            for (CJTrace traceObject : allTraces.values()) {
                if (isMatch(filter, traceObject.forClass)) {
                    traceObject.setLevel(level);
                    result = true;
                }
            }
            return result;
        }
    }

    /** Returns the default Level that new traces will emit at. */
    public static Level getDefaultLevel() {
        return defaultLevel;
    }

    /** Returns the default Color to start new traces at. */
    public static Color getDefaultColor() {
        return defaultColor;
    }

    /** Sets the level and color to use when a new trace is created.
     * @param level must be a non-null {@link com.callazo.green.common.CJTrace.Level}
     * @param defColor the default color to apply to the trace or null to have the trace itself choose a color
     */
    public static void setDefaults(Level level, Color defColor) {
        defaultLevel = level;
        defaultColor = defColor;
    }

    /** Sets whether trace entries are timestamped using {@link CJIO#currentTimeMillis()} (the slow timer) or the
     * real system timer. */
    public static void setUseSlowTimer(boolean useIt) {
        useSlowTimer = useIt;
    }

    /** Indicates if trace entries are being timestamped using the slow timer ({@link CJIO#currentTimeMillis()})
     * or using the real system timer.
     * @see #setUseSlowTimer(boolean)
     */
    public static boolean isUseSlowTimer() {
        return useSlowTimer;
    }

    public static List<String> getTraceList() {
        List<String> result;
        synchronized (allTraces) {
            result = new ArrayList<String>(allTraces.keySet());
        }
        Collections.sort(result);
        return result;
    }

    public static CJTrace getTrace(String className) {
        synchronized (allTraces) {
            return allTraces.get(className);
        }
    }

    public static List<CJTrace> getAllTraces()
    {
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
        // Errors go out at any level above OFF, and info needs a level above ERRORS.
        if (!on || (!isError && level == ERRORS)) return;

        Date time = (useSlowTimer ? new Date(CJIO.currentTimeMillis()) : new Date());

        // The listener list is iterated directly, so concurrent add or remove depends on how
        // ListenerList handles that.
        for (Listener listener : allListeners)
            listener.handleTrace(this, time, isError, msg, t);
    }

    /** Loads the trace output, the defaults and the per-class trace settings from the trace settings file. */
    public static void loadConfiguration() {
        Properties traceProp = null;
        FileInputStream stream = null;
        try {
            File file = getConfigurationFile();
            if (file.exists()) {
                stream = new FileInputStream(file);
                traceProp = new Properties();
                traceProp.load(new BufferedInputStream(stream));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileHelper.closeQuiet(stream);
        }

        if (traceProp != null) {
            // Keys starting with "trace." are global settings. Any other key is a class name, with
            // a value of the form level|colour.
            for (Map.Entry<Object,Object> entry : traceProp.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                try {
                    if (key.startsWith("trace.")) {
                        if (key.equals("trace.output"))
                            traceOutput = value.trim();

                        else if (key.equals("trace.defaults")) {
                            StringTokenizer strtok = new StringTokenizer(value, "|");
                            String levelStr = strtok.nextToken();
                            // A bad level or colour keeps the previous default. A missing token
                            // throws and skips the entry.
                            try { defaultLevel = findLevelByName(levelStr); } catch(CJDataValueException ex) {}
                            String colorStr = strtok.nextToken();
                            try { defaultColor = new Color((int) Long.decode(colorStr).longValue()); } catch (NumberFormatException e) {}
                        }
                    } else {
                        CJTrace trace = getTrace(key);
                        // Creates a placeholder trace so a later real CJTrace for that class
                        // inherits these settings.
                        if (trace == null)
                            trace = new CJTrace(key);
                        StringTokenizer strtok = new StringTokenizer(value, "|");
                        String levelStr = strtok.nextToken();
                        // An unknown level name becomes ERRORS.
                        try { trace.setLevel(findLevelByName(levelStr)); } catch(CJDataValueException e) { trace.setLevel(ERRORS); }
                        String colorStr = strtok.nextToken();
                        try { trace.setColor(new Color((int) Long.decode(colorStr).longValue())); } catch (NumberFormatException e) {}
                    }
                } catch (Exception e) {
                    // skip it if there's some problem with a field.
                }
            }
        }
    }

    /** Saves the state of all currently defined traces WITHOUT modifying the TracerFrame's display state (either
     * disposing or displaying the viewer frame).  This save includes both the tracer defaults and all currently
     * defined traces including color and level of each of them.
     */
    public static void saveConfiguration() {
        // Sorted by class name so the file has a stable order.
        Set<CJTrace> traceSet = new TreeSet<CJTrace>(new Comparator<CJTrace>() {
            public int compare(CJTrace o1, CJTrace o2) {
                return o1.forClass.compareTo(o2.forClass);
            }
        });
        synchronized (allTraces) {
            traceSet.addAll(allTraces.values());
        }
        PrintWriter pw;
        try {
            // Writes to a relative path, so the file lands in the working directory.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(getConfigurationFile())));
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }

        pw.println("# Output location for tracing.  Leave empty for no automatic tracing.");
        pw.println("# Otherwise value is either 'console', 'viewer', or a filepath");
        pw.print("trace.output = ");
        pw.println(traceOutput);
        pw.println();
        pw.println("# Default settings for new traces.  Format for value is <level>|<argb>.");
        pw.print("trace.defaults = ");
        pw.print(defaultLevel);
        pw.print("|");
        // A null default colour is written as "random". Long.decode rejects it on load, and the
        // default stays null, meaning a random colour per trace.
        pw.println(defaultColor == null ? "random" : "0x" + Integer.toHexString(defaultColor.getRGB()).toUpperCase());
        pw.println();
        pw.println("# Settings for each class.  Format for value is <level>|<argb>.");
        for (CJTrace trace : traceSet) {
            pw.print(trace.forClass);
            pw.print(" = ");
            pw.print(trace.level);
            pw.print("|0x");
            pw.println(Integer.toHexString(trace.color.getRGB()).toUpperCase());
        }

        pw.close();
    }

    private static File getConfigurationFile() {
        // Resolved against the process working directory.
        return new File("trace.settings");
    }

    private static void setEnabled(boolean enable) {
        traceOn = enable;
        // Works on a snapshot, so setLevel is not called while holding the allTraces lock.
        for (CJTrace traceObject : getAllTraces()) {
            traceObject.setLevel(traceObject.level);
        }
    }

    private static boolean isMatch(String filter, String toCompare) {
        // A null filter or "*" matches every trace.
        if (filter == null) return true;
        if (filter.equals("*")) return true;
        if (!filter.contains("*")) return toCompare.contains(filter);
        StringTokenizer tokens = new StringTokenizer(filter, "*");
        while (tokens.hasMoreTokens())
            if (!toCompare.contains(tokens.nextToken())) return false;
        return true;
    }
}
