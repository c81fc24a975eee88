/*
 * Holds an editable, reorderable copy of the PluginLord's plugin list so a user can add, remove
 * and reorder plugins before committing. Changes touch only the working list and a removed list
 * until save hands both to the lord. Adding loads every plugin from a jar through the lord, drops
 * plugins already in the working list, and reports each outcome through the
 * EditorPluginInteraction callbacks. Any change that takes effect fires pluginsChanged.
 */
package com.callazo.green.common.foundation.plugin;

import com.callazo.green.common.foundation.ReorderableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PluginEditor
{
    private PluginLord pluginLord;
    private EditorPluginInteraction interaction;

    /**
     * Pending order and contents; this only becomes real when save runs.
     */
    private ReorderableList<PluginInfo> workingPluginList;
    /**
     * Records removals so that save can tell the lord which plugins were dropped, not just what
     * remains.
     */
    private List<PluginInfo> removedPluginList = new ArrayList<>();

    /* package */ PluginEditor(PluginLord pluginLord, EditorPluginInteraction interaction)
    {
        this.pluginLord = pluginLord;
        this.interaction = interaction;
        workingPluginList = new ReorderableList<>(pluginLord.getPlugins());
    }

    public List<PluginInfo> getPlugins()
    {
        // Returns the working list itself, so callers see later edits without calling again.
        return workingPluginList;
    }

    public void removePlugin(PluginInfo plugin)
    {
        workingPluginList.remove(plugin);
        removedPluginList.add(plugin);
        interaction.pluginsChanged();
    }

    public void save()
    {
        // The only point where edits leave this editor; if it is never called, all changes are
        // discarded.
        pluginLord.postEditPlugins(workingPluginList, removedPluginList);
    }

    public List<PluginInfo> addPlugins(File[] files)
    {
        // A null array returns null, not an empty list; an empty array returns an empty list
        // without notifying.
        if (files == null)
            return null;

        List<PluginInfo> finalPlugins = new ArrayList<>();
        for (int index = 0; index < files.length; ++index)
        {
            File file = files[index];
            List<PluginInfo> pluginList = addPluginFileInternal(file);
            if (pluginList != null)
                finalPlugins.addAll(pluginList);
        }

        // Notifies once for the whole batch, and only when at least one new plugin was added.
        if (!finalPlugins.isEmpty())
            interaction.pluginsChanged();

        return finalPlugins;
    }

    public List<PluginInfo> addPluginFile(File file)
    {
        List<PluginInfo> pluginInfoList = addPluginFileInternal(file);
        if (pluginInfoList != null && !pluginInfoList.isEmpty())
            interaction.pluginsChanged();

        return pluginInfoList;
    }

    /**
     * Returns the newly added plugins, or null after reporting the reason: no plugins in the jar,
     * only duplicates, a PluginException, or any other error.
     */
    private List<PluginInfo> addPluginFileInternal(File file)
    {
        try
        {
            List<PluginInfo> pluginObjects = pluginLord.loadAllPluginsFromJar(file);
            if (pluginObjects.isEmpty())
            {
                interaction.reportInvalidPlugin(file);
                return null;
            }

            // Duplicates are judged against the working list, so a plugin removed earlier in this
            // session can be added back.
            removeAlreadyLoadedPlugins(pluginObjects);
            if (pluginObjects.isEmpty())
            {
                interaction.reportNoNewPlugins(file);
                return null;
            }

            workingPluginList.addAll(pluginObjects);

            // The pre-release warning comes after the plugins are already added, so it informs the
            // user but does not block.
            if (pluginLord.isPreReleaseJar(file))
            {
                interaction.warnUserOfPrereleasePlugin();
            }
            return pluginObjects;
        } catch (PluginException pluginException)
        {
            // PluginException carries a message and code, while other exceptions are treated as an
            // invalid jar.
            interaction.reportUnknownErrorOccurredLoadingPlugin(pluginException);
        } catch (Exception e)
        {
            interaction.reportInvalidPlugin(file);
        }
        return null;
    }

    private void removeAlreadyLoadedPlugins(List<PluginInfo> pluginObjects)
    {
        Iterator<PluginInfo> iterator = pluginObjects.iterator();
        // Removes through the iterator so the list can shrink while it is being walked.
        while (iterator.hasNext())
        {
            PluginInfo pluginInfo = iterator.next();
            if (PluginLord.isPluginInList(workingPluginList, pluginInfo))
                iterator.remove();
        }
    }

    public void moveAfter(List<PluginInfo> plugins)
    {
        // Reordering is delegated to the ReorderableList; listeners are notified even if nothing
        // moved.
        workingPluginList.moveAfter(plugins);
        interaction.pluginsChanged();
    }

    public void moveBefore(List<PluginInfo> plugins)
    {
        workingPluginList.moveBefore(plugins);
        interaction.pluginsChanged();
    }

    /**
     * Callbacks the editor's UI supplies to refresh views and show outcomes.
     */
    public interface EditorPluginInteraction 
    {
        void pluginsChanged();

        void reportNoNewPlugins(File file);

        void reportInvalidPlugin(File file);

        void reportUnknownErrorOccurredLoadingPlugin(Throwable throwable);

        void warnUserOfPrereleasePlugin();
    }
}
