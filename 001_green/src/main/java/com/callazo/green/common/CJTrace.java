/*
 * Keeps one named trace per class in a shared static registry and sends each message to a shared
 * array of listeners. A trace's level sets its public on, detail and verbose flags, but only while
 * tracing is globally on: adding the first listener turns it on, removing the last turns it off,
 * and each switch recomputes every trace's flags. init runs loadConfiguration first, which reads
 * trace.settings, creates or updates traces by class name and picks the output. Traces that
 * classes construct later inherit any settings already loaded under their name, and
 * saveConfiguration writes the same format back.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class CJTrace
{
    /**
     * Receives every message that passes a trace's level checks; isError separates error calls
     * from info calls, and t may be null.
     */
    public interface Listener
    {
        public void handleTrace(CJTrace origin, Date time, boolean isError, String msg, Throwable t);
    }

    public static class Level extends NumericConstant
    {
        public Level(String strValue, int intValue)
        {
            super(strValue, intValue);
        }
    }

    /**
     * The int values 0 to 4 are compared numerically in setLevel, and OFF turns a trace off
     * entirely.
     */
    final public static Level OFF = new Level("Off", 0);
    final public static Level ERRORS = new Level("Errors", 1);
    final public static Level GENERAL = new Level("General", 2);
    final public static Level DETAIL = new Level("Detail", 3);
    final public static Level VERBOSE = new Level("Verbose", 4);
    /**
     * findLevelByName searches the levels in this order.
     */
    final public static Level[] levels =
    {
        OFF,
        ERRORS,
        GENERAL,
        DETAIL,
        VERBOSE
    };

    /**
     * Maps class name to trace; the constructor replaces any entry under the same name, and
     * setEnabled and saveConfiguration lock on this map while reading it.
     */
    public static Map allTraces = new TreeMap();
    /**
     * Every add or remove builds a new array instead of changing this one in place, so
     * notifyListeners can loop over a reference it grabbed without seeing a half-updated array.
     */
    private static Listener[] allListeners = new Listener[0];
    /**
     * Set from trace.output: empty means init installs no listener, otherwise the value is viewer,
     * console or a file path.
     */
    private static String traceOutput = "";
    private static ArrayStoreTraceListener consoleListener;
    /**
     * True from the first addListener until the last listener is removed; setLevel reads it, so no
     * trace is on while no listener is registered.
     */
    private static boolean traceOn = false;
    /**
     * Each setLevel call rewrites these derived flags, so code holding a trace can read them
     * directly.
     */
    public boolean on;
    public boolean general;
    public boolean detail;
    public boolean verbose;
    private final String forClass;
    private Level level;
    private Color color;
    private static Level defaultLevel = ERRORS;
    private static Color defaultColor = null;
    /**
     * Chooses the clock for message times: CJIO.currentTimeMillis when true, otherwise new Date().
     */
    private static boolean useSlowTimer = true;

    public static void init()
    {
        // Configuration is loaded before the output is chosen because the trace.output entry is
        // what sets traceOutput; with no file or an empty value no listener is added and every
        // trace stays off.
        loadConfiguration();
        if (traceOutput.length() == 0)
            return;

        try
        {
            if (traceOutput.equalsIgnoreCase("viewer"))
            {
                TracerFrame.startTracer();
            }
            else if (traceOutput.equalsIgnoreCase("console"))
            {
                initConsoleListener();
            }
            else
            {
                // Any other value, compared without case, is taken as a file path; an IOException
                // from setting up the listener is printed and no listener is added.
                addListener(new FileWriterTraceListener(new File(traceOutput)));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized static void initConsoleListener()
    {
        // Buffer sizes come from product properties, falling back to 100 errors and 1000 info
        // messages.
        int maxErrors = CJProduct.getProperties().getIntProperty("console.max_debug_errors", 100);
        int maxInfos = CJProduct.getProperties().getIntProperty("console.max_debug_info", 1000);

        // Dropping the previous console listener first keeps at most one listener registered
        // through this method.
        removeConsoleListener();

        consoleListener = new ArrayStoreTraceListener(maxErrors, maxInfos);
        addListener(consoleListener);
    }

    public synchronized static void removeConsoleListener()
    {
        if (consoleListener != null)
        {
            removeListener(consoleListener);
            consoleListener = null;
        }
    }

    public synchronized static ArrayStoreTraceListener getConsoleListener()
    {
        return consoleListener;
    }

    /**
     * Constructor that takes a class rather than a String as input.  This is intended to only
     * be used within a class to create a static variable specific to that class (e.g. CJTrace trace
     * = new CJTrace(MyClass.class).
     *
     * @param traceForClass Class to trace.
     */
    public CJTrace(Class traceForClass)
    {
        // The delegated constructor has already registered this trace in allTraces, so
        // registration stands even when the checks below report a problem.
        this(traceForClass.getName());

        // Verify the caller is typing its name correct
        StackTraceElement[] trace = (new Throwable()).getStackTrace();
        // trace[0] is this constructor and trace[1] is the frame that called it; a class name that
        // differs prints an error and skips the field checks.
        if (trace.length > 1)
        {
            String callingClassName = trace[1].getClassName();
            if (! traceForClass.getName().equals(callingClassName))
            {
                System.out.println("ERROR: CJTrace field in class " + callingClassName +
                    " is NOT passing in the correct class.  It is claiming to be " + traceForClass.getName() + ".");
                return;
            }
        }

        // Utilities to check that CJTrace fields are static, final, and private.
        Field[] fields = traceForClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            // Only fields whose declared type is exactly CJTrace are checked; a missing static is
            // reported as an error, while missing final or private are only warnings.
            if (field.getType().equals(CJTrace.class))
            {
                // Verify that CJTrace fields are static, final, and private
                int mods = field.getModifiers();
                if (! Modifier.isStatic(mods))
                    System.out.println("ERROR: CJTrace field in class " + traceForClass.getName() + " is NOT declared static.");
                if (! Modifier.isFinal(mods))
                    System.out.println("Warning: CJTrace field in class " + traceForClass.getName() + " is NOT declared final.");
                if (! Modifier.isPrivate(mods))
                    System.out.println("Warning: CJTrace field in class " + traceForClass.getName() + " is NOT declared private.");
            }
        }
    }

    private CJTrace(String traceForClass)
    {
        forClass = traceForClass;
        CJTrace old;
        synchronized (allTraces)
        {
            // put returns the trace already registered under this name, for example one that
            // loadConfiguration created before the class made its own.
            old = (CJTrace)allTraces.put(forClass, this);
        }
        if (old != null)
        {
            // Copying level and color from the replaced trace keeps the settings loaded from the
            // file.
            setFrom(old);
        }
        else
        {
            setLevel(defaultLevel);

            if (defaultColor == null)
                setColor(new Color((int)(Math.random() * 125.0) + 30, (int)(Math.random() * 125.0) + 30, (int)(Math.random() * 125.0) + 30));
            else
                setColor(defaultColor);
        }
    }

    private void setFrom(CJTrace old)
    {
        setLevel(old.level);
        setColor(old.color);
    }

    public final String getClassName()
    {
        return forClass;
    }

    public final Color getColor()
    {
        return color;
    }

    public final void setColor(Color c)
    {
        color = c;
    }

    public final Level getLevel()
    {
        return level;
    }

    public void setLevel(Level level)
    {
        // A trace is on only if tracing is globally on and its level is not OFF.
        on = traceOn && (level != OFF);
        this.level = level;
        // The flags are cleared first and set only while traceOn holds, so with no listeners every
        // flag is false whatever the level; setEnabled reruns this method to refresh them.
        general = false;
        detail = false;
        verbose = false;
        if (traceOn)
        {
            if (level.intValue() >= ERRORS.intValue()) general = true;
            if (level.intValue() >= DETAIL.intValue()) detail = true;
            if (level.intValue() >= VERBOSE.intValue()) verbose = true;
        }
    }

    public static Level findLevelByName(String name) throws CJDataValueException
    {
        for (int i = 0; i < levels.length; i++)
        {
            // The comparison ignores case, so "detail" from a settings file finds DETAIL; an
            // unknown name throws instead of returning null.
            if (levels[i].stringForm.equalsIgnoreCase(name))
            {
                return levels[i];
            }
        }
        throw new CJDataValueException("Unknown constant \"" + name + "\"");
    }

    public static void addListener(Listener listener)
    {
        // The first listener also turns tracing on globally, and setEnabled then recomputes every
        // trace's flags.
        if (allListeners.length == 0)
        {
            allListeners = new Listener[]
            {
                listener
            };
            setEnabled(true);
        }
        else
        {
            int i = allListeners.length;
            Listener[] tmp = new Listener[i + 1];
            System.arraycopy(allListeners, 0, tmp, 0, i);
            tmp[i] = listener;
            allListeners = tmp;
        }
    }

    public static void removeListener(Listener listener)
    {
        // With a single listener, only that same instance empties the array and turns tracing off;
        // any other argument changes nothing.
        if (allListeners.length == 1)
        {
            if (allListeners[0] == listener)
            {
                allListeners = new Listener[0];
                setEnabled(false);
            }
            return;
        }

        // Scans from the end and removes only the last identical instance. Example: removing B
        // from [A, B, C] finds i = 1, copies A, then copies C from index 2 into index 1, giving
        // [A, C]. An absent listener leaves the array unchanged, and going from two listeners to
        // one keeps tracing on.
        for (int i = allListeners.length - 1; i >= 0; i--)
        {
            if (allListeners[i] == listener)
            {
                Listener[] tmp = new Listener[allListeners.length - 1];
                System.arraycopy(allListeners, 0, tmp, 0, i);
                if (i < tmp.length)
                    System.arraycopy(allListeners, i + 1, tmp, i, tmp.length - i);
                allListeners = tmp;
                return;
            }
        }
    }

    /**
     * Sets the trace level for any traces that match the filter.
     *
     * @param filter Wildcard string - only '*' is allowed as wildcard.  Every part between
     *               the stars must occur somewhere in the class name, so faqueue* and
     *               *faqueue* both mean any class that contains faqueue.
     * @param level Trace level for selected classes.
     *
     * @return true if any class was matched and set.
     */
    public static boolean applyFilter(String filter, Level level)
    {
        boolean result = false;
        for (Iterator i = allTraces.values().iterator(); i.hasNext();)
        {
            CJTrace traceObject = (CJTrace)i.next();
            // Every trace whose class name matches gets the level, so one call can change many
            // traces.
            if (isMatch(filter, traceObject.forClass))
            {
                traceObject.setLevel(level);
                result = true;
            }
        }
        return result;
    }

    public static Level getDefaultLevel()
    {
        return defaultLevel;
    }

    public static Color getDefaultColor()
    {
        return defaultColor;
    }

    public static void setDefaults(Level level, Color c)
    {
        // Only traces created later use these values; existing traces keep their level and color.
        defaultLevel = level;
        defaultColor = c;
    }

    public static void setUseSlowTimer(boolean useIt)
    {
        useSlowTimer = useIt;
    }

    public static boolean isUseSlowTimer()
    {
        return useSlowTimer;
    }

    /**
     * Gets a list of the class names of all traces.  This is useful for applying
     * settings to the traces.
     *
     * @return List of class names.
     */
    public static List<String> getTraceList()
    {
        // The list is a separate sorted copy, so changing it leaves the registry untouched.
        ArrayList<String> result = new ArrayList<String>(allTraces.keySet());
        Collections.sort(result);
        return result;
    }

    /**
     * Returns null for a class name that has no trace yet.
     */
    public static CJTrace getTrace(String className)
    {
        return (CJTrace)allTraces.get(className);
    }

    public void info(String msg)
    {
        notifyListeners(false, msg, null);
    }

    public void info(String msg, Throwable t)
    {
        notifyListeners(false, msg, t);
    }

    public void error(String msg)
    {
        notifyListeners(true, msg, null);
    }

    public void error(String msg, Throwable t)
    {
        notifyListeners(true, msg, t);
    }

    private void notifyListeners(boolean isError, String msg, Throwable t)
    {
        // Returns early when the trace is off and drops info messages at the ERRORS level, so at
        // that level only error calls reach listeners.
        if (!on)
            return;
        if ((!isError) && (level == ERRORS))
            return;
        
        Date time;
        if (useSlowTimer)
            time = new Date(CJIO.currentTimeMillis());
        else
            time = new Date();
        // Works on a local reference to the current array, so listeners added or removed during
        // the loop do not affect this pass; listeners are called from the last added to the first,
        // all with the same time.
        Listener[] listeners = allListeners;
        for (int i = listeners.length - 1; i >= 0; i--)
        {
            listeners[i].handleTrace(this, time, isError, msg, t);
        }
    }

    public static void loadConfiguration()
    {
        Properties traceProp = null;
        FileInputStream stream = null;
        try
        {
            // trace.settings is resolved against the working directory; if the file is missing,
            // traceProp stays null and nothing changes.
            final File file = getConfigurationFile();
            if (file.exists())
            {
                stream = new FileInputStream(file);
                traceProp = new Properties();
                traceProp.load(new BufferedInputStream(stream));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the stream whether or not load threw.
            FileHelper.closeQuiet(stream);
        }

        if (traceProp != null)
        {
            for (Iterator it = traceProp.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                try
                {
                    // Keys starting with trace. are global settings; every other key is taken as a
                    // class name.
                    if (key.startsWith("trace."))
                    {
                        if (key.equals("trace.output"))
                        {
                            traceOutput = value.trim();
                        }
                        else if (key.equals("trace.defaults"))
                        {
                            // The value format is <level>|<color>; a value without | makes
                            // nextToken throw, and the outer catch then skips the rest of the
                            // entry, which leaves an already-parsed level in place.
                            StringTokenizer strtok = new StringTokenizer(value, "|");
                            final String levelStr = strtok.nextToken();
                            try
                            {
                                defaultLevel = CJTrace.findLevelByName(levelStr);
                            }
                            catch (CJDataValueException e)
                            {
                                // Keep the current default level
                            }
                            final String colorStr = strtok.nextToken();
                            try
                            {
                                // Long.decode rejects "random", which saveConfiguration writes
                                // when there is no default color, so defaultColor keeps its
                                // current value.
                                defaultColor = new Color((int) Long.decode(colorStr).longValue());
                            }
                            catch (NumberFormatException e1)
                            {
                                // Bad way of letting the default setup occur
                            }
                        }
                    }
                    else
                    {
                        // An unknown class name creates and registers a trace now, so the class's
                        // own trace, built later, copies these settings.
                        CJTrace trace = (CJTrace)allTraces.get(key);
                        if (trace == null)
                            trace = new CJTrace(key);

                        StringTokenizer strtok = new StringTokenizer(value, "|");
                        final String levelStr = strtok.nextToken();
                        try
                        {
                            trace.setLevel(CJTrace.findLevelByName(levelStr));
                        }
                        catch (CJDataValueException e)
                        {
                            // An unreadable level falls back to ERRORS rather than to the default
                            // level.
                            trace.setLevel(CJTrace.ERRORS);
                        }
                        final String colorStr = strtok.nextToken();
                        try
                        {
                            // Long.decode accepts the eight-digit hex that saveConfiguration
                            // writes, even when the alpha byte makes it too large for an int; for
                            // example 0xFF336699 is 4281558681, the int cast gives -13408615, and
                            // Color uses its low 24 bits as RGB with full alpha.
                            trace.setColor(new Color((int) Long.decode(colorStr).longValue()));
                        }
                        catch (NumberFormatException e1)
                        {
                            // Bad way of letting the default setup occur
                        }
                    }
                }
                catch (Exception e)
                {
                    // We will just skip this value
                }
            }
        }
    }

    public static void saveConfiguration()
    {
        // Sort the keys for the properties file
        Set traceSet = new TreeSet(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                String s1 = (o1 instanceof CJTrace) ? ((CJTrace)o1).forClass : (String)o1;
                String s2 = (o2 instanceof CJTrace) ? ((CJTrace)o2).forClass : (String)o2;
                return s1.compareTo(s2);
            }
        });

        PrintWriter pw;
        try
        {
            // The registry is copied under its lock, so the file is written from a snapshot and
            // the lock is not held during file I/O.
            synchronized (allTraces)
            {
                traceSet.addAll(allTraces.values());
                pw = null;
            }
            // Opening the writer truncates trace.settings; if opening fails the error is printed
            // and nothing is written.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(getConfigurationFile())));
        }
        catch (IOException e)
        {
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
        // getRGB includes alpha, so a color is written as eight uppercase hex digits, such as
        // 0xFF336699.
        pw.println(defaultColor == null ? "random" : "0x" + Integer.toHexString(defaultColor.getRGB()).toUpperCase());
        pw.println();

        pw.println("# Settings for each class.  Format for value is <level>|<argb>.");
        for (Iterator it = traceSet.iterator(); it.hasNext();)
        {
            CJTrace trace = (CJTrace)it.next();
            pw.print(trace.forClass);
            pw.print(" = ");
            pw.print(trace.level);
            pw.print("|0x");
            pw.println(Integer.toHexString(trace.color.getRGB()).toUpperCase());
        }

        // close flushes the buffered output to the file.
        pw.close();
    }

    private static File getConfigurationFile()
    {
        return new File("trace.settings");
    }

    private static void setEnabled(boolean enable)
    {
        // The switch is set before the loop because setLevel reads traceOn; reapplying each
        // trace's own level recomputes on and the flags without changing any level.
        traceOn = enable;

        // Iterate through a lists and call the set's to set new values
        synchronized (allTraces)
        {
            for (Iterator i = allTraces.values().iterator(); i.hasNext();)
            {
                CJTrace traceObject = (CJTrace)i.next();
                traceObject.setLevel(traceObject.level);
            }
        }
    }

    private static boolean isMatch(String filter, String toCompare)
    {
        // A null filter or a single star matches every name.
        if (filter == null)
            return true;
        if (filter.equals("*"))
            return true;
        
        // A filter without a star is a plain substring test that respects case.
        if (filter.indexOf("*") == -1)
        {
            if (toCompare.indexOf(filter) < 0)
                return false;
            return true;
        }

        // We have one or more stars
        StringTokenizer tokens = new StringTokenizer(filter, "*");
        while (tokens.hasMoreTokens())
        {
            if (toCompare.indexOf(tokens.nextToken()) < 0)
                return false;
        }
        return true;
    }
}
