package com.callazo.green.common.foundation.plugin;

import com.callazo.green.common.foundation.ObserverLord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Acts as the public interface for managing plugins. Presently, it does not
 * contain any GUI components.
 */
public class PluginLord
{
   private PluginHost pluginHost;                 //the host for plugins
   private PluginInteraction interaction;

   private List<PluginInfo> plugins = new ArrayList<PluginInfo>();                  //the list of plugins
   private ObserverLord<PluginLordObserver> observerLord = new ObserverLord<PluginLordObserver>();
   private PluginLoader loader;

   private static final String PLUGIN_ELEMENT_TAG = "plugin";
   private static final String PATH_ATTRIBUTE = "path";        //locates the path to the plugin jar
   private static final String CLASS_NAME_ATTRIBUTE = "class-name";   //locates the class name of the plugin

   private static final String USER_DIR = System.getProperty("user.dir");

   public PluginLord(PluginHost pluginHost, PluginInteraction interaction)
   {
      this.pluginHost = pluginHost;
      this.interaction = interaction;
      loader = new PluginLoader(interaction);
   }

   /**
    * Loads all plugins found in a jar file.  The plugins are not installed at this time.
    *
    * If a plugin has previously been added, it is not added to the returned list.
    *
    * If the jar fails to load, reportPluginError is called on the interaction interface.
    *
    * @param jarFile the jar file object
    * @return the plugin info objects for the loaded plugins that have not already been added.
    * @throws PluginException  if the jar fails to load.
    */
   public List<PluginInfo> loadAllPluginsFromJar(File jarFile) throws PluginException
   {
      //load all the plugins
      List<PluginInfo> returnedPluginsList = new ArrayList<PluginInfo>();
      // Stays null when the loader throws, so the filter loop below is skipped and an empty list
      // is returned; the error goes to the interaction instead of being thrown, even though
      // PluginException is declared.
      Iterator<PluginInfo> pluginsIterator = null;

      try
      {
         List<PluginInfo> allPluginsFromJar = loader.getAllPluginsFromJar(jarFile);
         pluginsIterator = allPluginsFromJar.iterator();
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         interaction.reportPluginError(null, t);
      }

      //filter out the plugins that are already added

      while (pluginsIterator != null && pluginsIterator.hasNext())
      {
         PluginInfo plugin = pluginsIterator.next();

         // Plugins whose class name is already managed are dropped, so loading the same jar twice
         // returns an empty list the second time.
         if (canLoadPlugin(plugin))
            returnedPluginsList.add(plugin);
      }

      return returnedPluginsList;
   }

   /**
    * Determines whether the plugin is not yet added and can be added to list
    * of plugins to load.
    *
    * @param plugin the plugin to be checked
    * @return true if the plugin can be loaded, false otherwise
    */
   private boolean canLoadPlugin(PluginInfo plugin)
   {
      return !isPluginAlreadyAddedToPluginManager(plugin);
   }


   /**
    * Checks whether this plugin is already added.
    *
    * @param soughtPlugin the plugin info object to look for.
    * @return whether the plugin has already been added.
    */
   public boolean isPluginAlreadyAddedToPluginManager(PluginInfo soughtPlugin)
   {
      return isPluginInList(plugins, soughtPlugin);
   }

   public static boolean isPluginInList(List<PluginInfo> pluginList, PluginInfo soughtPlugin)
   {
      // Matching is by the plugin's class name only, not by jar or PluginInfo identity, so the
      // same class from two different jars counts as a duplicate. Null entries or null plugins in
      // either list throw.
      String soughtPluginClassName = soughtPlugin.getPlugin().getClass().getName();
      Iterator<PluginInfo> iterator = pluginList.iterator();
      boolean foundAMatch = false;
      // Stops at the first match; an empty list gives false.
      while (iterator.hasNext() && !foundAMatch)
      {
         PluginInfo existingPlugin = iterator.next();
         if (existingPlugin.getPlugin().getClass().getName().equals(soughtPluginClassName))
            foundAMatch = true;
      }
      return foundAMatch;
   }



   /**
    * Adds an observer to receive notification when the list of plugins changes.
    *
    * @param observer the observer to be notified.
    */
   public void addPluginLordObserver(PluginLordObserver observer, boolean inEventQueue)
   {
      observerLord.addObserver(observer, inEventQueue);
   }

   /**
    * Remove an observer from this class.
    *
    * @param observer the observer to remove
    */
   public void removePluginLordObserver(PluginLordObserver observer)
   {
      observerLord.removeObserver(observer);
   }

   /**
    * Notify the observers when the plugins change.
    */
   private void notifyPluginsChanged()
   {
      observerLord.notifyObservers(new ObserverLord.ObserverNotification<PluginLordObserver>()
      {
         @Override
         public void notify(PluginLordObserver observer)
         {
            observer.pluginsChanged();
         }
      });
   }

   /**
    * Returns a copy of the list of plugins managed by this object.
    *
    * @return the list of loaded plugins.
    */
   public List<PluginInfo> getPlugins()
   {
      // A copy, so callers cannot change the managed list through the returned one.
      return new ArrayList<PluginInfo>(plugins);
   }

   /**
    * Creates the plugin editor.
    *
    * @return the created plugin editor.
    */
   public PluginEditor createPluginEditor(PluginEditor.EditorPluginInteraction interaction)
   {
      return new PluginEditor(this, interaction);
   }

   /**
    * Determines whether the manifest of this jar file marks it as pre-release.
    *
    * @param pluginJarFile the jar file of interest
    * @return true if the manifest has a pre-release attribute, false otherwise.
    */
   public boolean isPreReleaseJar(File pluginJarFile)
   {
      Manifest manifest = null;

      try
      {
         // The JarFile is not closed here. Any IOException, including a missing file, reads as
         // "not pre-release".
         JarFile jarFile = new JarFile(pluginJarFile);
         manifest = jarFile.getManifest();
      } catch (IOException e)
      {
         return false;
      }

      if (manifest == null)
         return false;

      Attributes attr = manifest.getMainAttributes();

      // Only the presence of the main attribute counts; any value, even an empty one, marks the
      // jar as pre-release.
      if (attr.getValue("pre-release") != null)
         return true;

      return false;
   }

   /**
    * Installs the plugins into the plugin host.  All exceptions thrown
    * will be reported through the interaction interface. If the
    * plugin returns false from install or initialize, it will be removed
    * from the list.  Does NOT fire the plugin changed notification.
    *
    * @param pluginInfoList The list of plugins info objects whose
    *  plugins are to be installed.
    * @return true if any plugins were actually installed
    */
   private boolean installPluginsInternal(List<PluginInfo> pluginInfoList)
   {
      boolean changesMade = false;

      // Removes failed plugins from the caller's list through this iterator, so pluginInfoList
      // must be modifiable. postEditPlugins depends on those removals when it copies
      // finalPluginList afterwards.
      Iterator<PluginInfo> iterator = pluginInfoList.iterator();
      while (iterator.hasNext())
      {
         PluginInfo pluginInfo = iterator.next();

         // Plugins already managed are skipped, neither installed nor initialized again.
         if (!plugins.contains(pluginInfo))
         {
            try
            {
               // initialize runs only after install returns true; a false from either, or any
               // throwable, drops the plugin without adding it to plugins.
               if (!pluginInfo.getPlugin().install(pluginHost, pluginInfo.getFile()))
                  iterator.remove();
               else if (!pluginInfo.getPlugin().initialize(pluginHost, pluginInfo.getFile()))
                  iterator.remove();
               else
               {
                  plugins.add(pluginInfo);
                  interaction.pluginInstalled(pluginInfo);
                  changesMade = true;
               }
            }
            catch (Throwable t)
            {
               iterator.remove();
               t.printStackTrace();
               interaction.reportPluginError(pluginInfo, t);
            }
         }
      }
      return changesMade;
   }

   /**
    * Uninstalls the plugins from the plugin host.  All exceptions thrown
    * will be reported through the interaction interface. Does NOT fire the plugin changed notification.
    *
    * @param pluginInfoList the list of plugins to be uninstalled.
    * @return true if any changes were made
    */
   private boolean uninstallPluginsInternal(List<PluginInfo> pluginInfoList)
   {
      boolean changesMade = false;
      Iterator<PluginInfo> iterator = pluginInfoList.iterator();

      while (iterator.hasNext())
      {
         PluginInfo pluginInfo = iterator.next();

         if (plugins.contains(pluginInfo))
         {
            // Removed before uninstall runs, so a plugin whose uninstall throws is still dropped
            // from the managed list, but changesMade stays false for it.
            plugins.remove(pluginInfo);
            try
            {
               pluginInfo.getPlugin().uninstall();
               interaction.pluginUninstalled(pluginInfo);
               changesMade = true;
            } catch (Throwable t)
            {
               t.printStackTrace();
               interaction.reportPluginError(pluginInfo, t);
            }
         }
      }
      return changesMade;
   }

   /**
    * Restores settings from a file.
    *
    * @param pluginInfoFile the file where plugin info was previously saved.
    */
   public void restoreLastPluginSettings(File pluginInfoFile)
   {
      // A missing settings file is not an error; the plugin list is left unchanged.
      if (!pluginInfoFile.exists())
         return;

      SAXBuilder builder = new SAXBuilder();
      //do not resolve external entities
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document document = null;

      try
      {
         document = builder.build(pluginInfoFile);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return;
      }

      boolean changesMade = false;

      // Only direct children named "plugin" are read; the root element's own name is not checked.
      Iterator iterator = document.getRootElement().getChildren(PLUGIN_ELEMENT_TAG).iterator();
      while (iterator.hasNext())
      {
         Element pluginElement = (Element) iterator.next();
         try
         {
            String path = pluginElement.getAttributeValue(PATH_ATTRIBUTE);
            File file = createFileFromPluginPathValue(path);
            // Entries whose jar no longer exists are silently skipped. A missing path attribute
            // makes createFileFromPluginPathValue throw, and the catch below swallows it for that
            // entry alone.
            if (file.exists())
            {
               String pluginPath = pluginElement.getAttributeValue(CLASS_NAME_ATTRIBUTE);
               PluginInfo pluginFromJar = loader.getPluginFromJar(file, pluginPath);
               if (pluginFromJar != null)
               {
                  // Unlike installPluginsInternal, restored plugins get initialize but not
                  // install, and their return value is ignored; neither a duplicate check nor the
                  // interaction callbacks are applied.
                  pluginFromJar.getPlugin().initialize(pluginHost, file);
                  plugins.add(pluginFromJar);
                  changesMade = true;
               }
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }
      // Observers are told once, after all entries, and only if at least one plugin was restored.
      if (changesMade)
         notifyPluginsChanged();
   }

   /**
    * Saves the jar path and class name of each managed plugin.
    *
    * @param pluginInfoFile the file where plugin info is to be saved.
    */
   public void savePluginSettings(File pluginInfoFile)
   {
      Element rootElement = new Element("root");

      Iterator<PluginInfo> iterator = plugins.iterator();
      while (iterator.hasNext())
      {
         //write each managed plugin
         PluginInfo pluginInfo = iterator.next();
         Element pluginElement = new Element(PLUGIN_ELEMENT_TAG);
         rootElement.addContent(pluginElement);

         // Stored in the form createFileFromPluginPathValue reads back: "/"-separated, and with a
         // leading "." when under the user directory.
         pluginElement.setAttribute(PATH_ATTRIBUTE, createPluginPathValueFromFile(pluginInfo.getFile()));
         pluginElement.setAttribute(CLASS_NAME_ATTRIBUTE, pluginInfo.getPlugin().getClass().getName());
      }

      //save to the plugin file
      Document document = new Document(rootElement);

      XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
      try
      {
         // The stream is not closed if output throws; all errors are only printed, so a failed
         // save is not reported to the caller.
         FileOutputStream fileOutputStream = new FileOutputStream(pluginInfoFile);
         xmlOutputter.output(document, fileOutputStream);
         fileOutputStream.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Perform any commands resulting from the editing plugins.
    *
    * Fires the plugin changed event if there is any change in the list compared to the previous installation.
    *
    * @param finalPluginList The list of all plugins that need to be installed.
    * @param removedPluginList The list of all plugins that need to be uninstalled.
    */
   void postEditPlugins(List<PluginInfo> finalPluginList, List<PluginInfo> removedPluginList)
   {
      boolean changesMade = false;
      // Uninstall runs before install, so a plugin in both lists is uninstalled first and then
      // installed again.
      if (uninstallPluginsInternal(removedPluginList))
         changesMade = true;

      if (installPluginsInternal(finalPluginList))
         changesMade = true;

      //check to make sure that the list is the same

      if (!isSameListInSameOrder(finalPluginList, plugins))
      {
         changesMade = true;
         plugins.clear();
         plugins.addAll(finalPluginList);
      }

      if (changesMade)
         notifyPluginsChanged();
   }

   private boolean isSameListInSameOrder(List list1, List list2)
   {
      // Compares element by element using equals; null elements in list1 throw.
      if (list1.size() != list2.size())
         return false;

      for (int index = 0; index < list1.size(); index++)
      {
         Object object1 = list1.get(index);
         Object object2 = list2.get(index);
         if (!object1.equals(object2))
            return false;
      }
      return true;
   }


   /**
    * Executes a plugin and handles exceptions appropriately.
    *
    * @param pluginInfo the plugin info of the plugin to execute.
    */
   public void executePlugin(PluginInfo pluginInfo)
   {
      try
      {
         // Only Exceptions are caught here; Errors thrown by a plugin propagate, unlike install
         // and uninstall, which catch every Throwable.
         pluginInfo.getPlugin().execute();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         interaction.reportPluginError(pluginInfo, e);
      }
   }

   /**
    * Creates a file from a plugin path-attribute value.  A value starting with "."
    * is relative to the user directory; '/' separators are converted to the
    * platform's file separator.
    *
    * @param pluginPathValue the plugin path value to get the file for
    * @return the file corresponding to the path value.
    */
   public File createFileFromPluginPathValue(String pluginPathValue)
   {
      // Only the first character is stripped, so ".\/lib\/a.jar" becomes "\/lib\/a.jar", joined
      // under user.dir. A null value throws.
      if (pluginPathValue.startsWith("."))  //then it is relative
      {
         String relativePathValue = pluginPathValue.substring(1);

         relativePathValue = relativePathValue.replace('/', File.separatorChar);
         return new File(USER_DIR, relativePathValue);
      }
      else
      {
         String absolutePathValue = pluginPathValue.replace('/', File.separatorChar);
         return new File(absolutePathValue);
      }
   }

   public String createPluginPathValueFromFile(File pluginPathFile)
   {
      String absolutePluginPath = pluginPathFile.getAbsolutePath();
      String relativePluginPath = absolutePluginPath;
      // This is a plain string prefix test, so a sibling folder such as user.dir plus "2" also
      // counts as relative and keeps the trailing part, for example "2\/a.jar" becomes
      // ".2\/a.jar".
      boolean relative = absolutePluginPath.startsWith(USER_DIR);
      if(relative)
         relativePluginPath = absolutePluginPath.substring(USER_DIR.length());

      StringBuffer pluginPathValue = new StringBuffer(relativePluginPath.replace(File.separatorChar, '/'));
      //only paths under the user directory are marked as relative
      if(relative)
         pluginPathValue.insert(0, '.');
      return pluginPathValue.toString();
   }

   public PluginInfo getPluginInfo(Plugin soughtPlugin)
   {
      Iterator<PluginInfo> pluginInfoIterator = plugins.iterator();
      while(pluginInfoIterator.hasNext())
      {
         PluginInfo pluginInfo = pluginInfoIterator.next();
         // Matches by reference, not by equals or class name; returns null when the plugin is not
         // managed.
         if(pluginInfo.getPlugin() == soughtPlugin)
            return pluginInfo;
      }
      return null;
   }

   /**
    * Receives notification when the list of plugins changes.
    */
   public interface PluginLordObserver
   {
      public void pluginsChanged();
   }

   public interface PluginInteraction extends PluginLoader.PluginLoaderInteraction
   {
      /**
       * Notifies the interface that the plugin has thrown a throwable.
       *
       * @param pluginInfo the plugin that threw the throwable
       * @param throwable  any Java throwable
       */
      public void reportPluginError(PluginInfo pluginInfo, Throwable throwable);

      /**
       * Called when the plugin is installed.
       *
       * @param pluginInfo the plugin info of the plugin installed
       */
      public void pluginInstalled(PluginInfo pluginInfo);


      /**
       * Called when the plugin is uninstalled.
       *
       * @param pluginInfo the plugin that was uninstalled.
       */
      public void pluginUninstalled(PluginInfo pluginInfo);

      /**
       * Called when the plugin is instantiated.
       *
       * @param pluginInfo the plugin info of the plugin instantiated
       */
      public void pluginInstaniated(PluginInfo pluginInfo);
   }
}
