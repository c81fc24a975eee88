/*
 * Turns plugin jar files into PluginInfo objects. A jar is opened, its classes are loaded through
 * a JarClassLoader, and dependency jars listed in the manifest are added from the add-ons folder
 * under the product base directory. Classes are kept only when they directly declare the Plugin
 * interface and the host's PluginLoaderInteraction approves them. Each kept class is instantiated
 * with its no-argument constructor. A missing or unopenable dependency aborts loading with a
 * PluginException. Other failures give null or an empty list.
 */
package com.callazo.green.common.foundation.plugin;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JarClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class PluginLoader
{
    private static final CJTrace trace = new CJTrace(PluginLoader.class);

    /**
     * Filters scanned classes; as an inner class it consults this loader's interaction.
     */
    private PluginClassMatcher matcher = new PluginClassMatcher();

    /**
     * These codes go into PluginException so callers can tell a missing dependency from an I/O
     * failure.
     */
    public static final int DEPENDANCY_JAR_NOT_FOUND = 1;
    public static final int DEPENDANCY_JAR_IO = 2;
    
    private PluginLoaderInteraction interaction;

    public PluginLoader(PluginLoaderInteraction interaction)
    {
        this.interaction = interaction;
    }

    /**
     * Loads one class by its binary name; returns null when the jar cannot be opened, the class is
     * absent, or instantiation fails, and throws only for dependency problems.
     */
    public PluginInfo getPluginFromJar(File file, String pluginPath) throws PluginException
    {
        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(file);
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        JarClassLoader loader = new JarClassLoader();
        loader.addJar(jarFile);

        // Dependencies are added to the same loader before the plugin class is loaded, so that
        // class can resolve types from them.
        loadDependancies(loader, jarFile);

        try
        {
            Class pluginClass = loader.loadClass(pluginPath);
            return instantiatePlugin(file, jarFile, pluginClass);
        } catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Finds every class the matcher keeps; an unopenable jar yields an empty list rather than an
     * exception.
     */
    public List<PluginInfo> getAllPluginsFromJar(File file) throws PluginException
    {
        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(file);
        } catch (Exception e)
        {
            e.printStackTrace();
            return new ArrayList<PluginInfo>();
        }

        JarClassLoader loader = new JarClassLoader();
        List pluginClassList = loader.getClassesFromJar(jarFile, matcher);
        if (trace.general)
            trace.info("found " + pluginClassList.size() + " plugins in jar " + jarFile.getName());

        loadDependancies(loader, jarFile);

        try
        {
            jarFile.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return instantiatePlugins(file, jarFile, pluginClassList);
    }

    /**
     * Dependencies resolve against "extras/add-ons" under the product base directory, whatever
     * folder the plugin jar itself came from.
     */
    private File getDependancyDirectory()
    {
        return new File(CJProduct.getBaseDir(), "extras/add-ons");
    }

    /**
     * Processes dependencies in manifest order and stops at the first failure; jars added before
     * it remain in the loader.
     */
    private void loadDependancies(JarClassLoader loader, JarFile jarFile) throws PluginException
    {
        Iterator iterator = getDependancies(jarFile).iterator();
        while (iterator.hasNext())
        {
            String dependancy = (String) iterator.next();
            File jar = new File(getDependancyDirectory(), dependancy);
            if (trace.general)
                trace.info("Loading dependancy jar: " + jar.getAbsolutePath());

            if (!jar.exists())
                throw new PluginException(null, "Could not find file '" + jar.getAbsolutePath() + "' for '" +
                                                jarFile.getName() + ".' No plugins will be loaded.", DEPENDANCY_JAR_NOT_FOUND);
            try
            {
                loader.addJar(new JarFile(jar));
                jarFile.close();
            } catch (Exception e)
            {
                if (trace.general)
                    trace.error("Failed to load jar '" + jar.getAbsolutePath() + "' for '" + jarFile.getName() +".' ;"
                                     + e.toString());

                throw new PluginException(e, "Failed to load file '" + jar.getAbsolutePath() + "' for '" +
                                             jarFile.getName() + ".' No plugins will be loaded.", DEPENDANCY_JAR_IO);
            }
        }
    }

    /**
     * Reads "dependancy-count" and then "dependancy-1" up to "dependancy-N" from the manifest's
     * main attributes; with a count of 2 it reads dependancy-1 and dependancy-2. Absent numbered
     * entries are skipped. A missing manifest or count, an IOException, or a count of zero or less
     * gives an empty list, while a non-numeric count throws NumberFormatException.
     */
    private List getDependancies(JarFile jarFile)
    {
        List dependancies = new Vector();

        Manifest manifest = null;
        try
        {
            manifest = jarFile.getManifest();
        } catch (IOException e)
        {
            if (trace.general)
                trace.error("getDependancies: " + e);
            return dependancies;
        }

        if (manifest == null)
            return dependancies;

        Attributes attr = manifest.getMainAttributes();
        String countAsString = attr.getValue("dependancy-count");
        if (countAsString == null)
            return dependancies;

        int count = Integer.parseInt(countAsString);
        for (int index = 1; index <= count; ++index)
        {
            String dependancy = attr.getValue("dependancy-" + index);
            if (dependancy != null)
            {
                dependancies.add(dependancy);
            }
        }
        return dependancies;
    }

    private class PluginClassMatcher implements JarClassLoader.JarClassMatcher
    {

        public boolean keepClass(Class questionableClass)
        {
            // The host is asked only about classes that already implement Plugin, because the &&
            // short-circuits.
            if (implementsInterface(questionableClass, Plugin.class) && interaction.shouldLoadPlugin(questionableClass))
                return true;

            return false;
        }
    }

    /**
     * Checks only interfaces the class itself declares, so a class that inherits Plugin through a
     * superclass or a sub-interface is not matched.
     */
    public static boolean implementsInterface(Class questionableClass, Class interfaceClass)
    {
        Class[] classes = questionableClass.getInterfaces();
        if (classes == null)
            return false;

        boolean implementsPluginsInterface = false;
        // The loop stops at the first matching interface.
        for (int index = 0; index < classes.length && !implementsPluginsInterface; ++index)
        {
            Class thing = classes[index];
            if (thing.getName() == interfaceClass.getName())
                implementsPluginsInterface = true;
        }
        return implementsPluginsInterface;
    }

    /**
     * Any Throwable, such as a missing no-argument constructor or a failing static initializer,
     * makes this return null, so the plugin is silently dropped.
     */
    private PluginInfo instantiatePlugin(File file, JarFile jar, Class pluginClass)
    {
        try
        {

            Plugin plugin = (Plugin) pluginClass.newInstance();
            return new PluginInfo(plugin, file, jar);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Keeps the scan order and omits classes that failed to instantiate, so the result may be
     * shorter than the input.
     */
    private List<PluginInfo> instantiatePlugins(File file, JarFile jar, List pluginClasses)
    {
        List<PluginInfo> pluginObjects = new ArrayList<PluginInfo>();
        Iterator pluginsClassesIterator = pluginClasses.iterator();
        while (pluginsClassesIterator.hasNext())
        {
            Class pluginClass = (Class) pluginsClassesIterator.next();
            PluginInfo pluginInfo = instantiatePlugin(file, jar, pluginClass);
            if (pluginInfo != null)
                pluginObjects.add(pluginInfo);
        }
        return pluginObjects;
    }

    /**
     * Host-supplied veto applied to each candidate plugin class before it is instantiated.
     */
    public interface PluginLoaderInteraction
    {
        public boolean shouldLoadPlugin(Class pluginClass);
    }
}
