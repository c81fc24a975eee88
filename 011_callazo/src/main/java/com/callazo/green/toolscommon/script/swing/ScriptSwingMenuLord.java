/*
 * Builds and maintains a "Scripts" menu on top of a ScriptMenuLord, which holds the saved scripts
 * read from savedScriptsFile. The inner SwingScriptMenuInteraction is the Swing side of that lord.
 * It opens a new ScriptEditorDialog for each edit, shows one shared configuration dialog for
 * favourites, reports errors in message boxes, and rebuilds the menu when asked. The constructor
 * registers placeholder texts for the menu keys before setupUI builds the internationalised items,
 * and only then fills the menu.
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceInformation;
import com.callazo.green.common.foundation.languages.ResourceLordInstance;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.toolscommon.properties.swing.properties.BasicSwingPropertiesEditorDialog;
import com.callazo.green.toolscommon.script.foundation.FavoriteScriptEditor;
import com.callazo.green.toolscommon.script.foundation.SavedScriptInfo;
import com.callazo.green.toolscommon.script.foundation.ScriptApplicationContext;
import com.callazo.green.toolscommon.script.foundation.ScriptEditor;
import com.callazo.green.toolscommon.script.foundation.ScriptMenuLord;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

public class ScriptSwingMenuLord
{
    private ScriptMenuLord scriptMenuLord;
    private InternationalizedMenu rootMenu;
    private InternationalizedMenuItem addNewMenuItem;
    private InternationalizedMenuItem configureMenuItem;
    private JPopupMenu.Separator addSeparator;
    private Window parent;
    private LanguageInfo applicationLanguageInfo;
    /**
     * Created on the first favourites edit and reused after that.
     */
    private BasicSwingPropertiesEditorDialog configurationDialog;

    public ScriptSwingMenuLord(ScriptApplicationContext applicationContext, Window parent, final LanguageInfo applicationLanguageInfo, File savedScriptsFile)
    {
        this.parent = parent;
        this.applicationLanguageInfo = applicationLanguageInfo;

        // The lord is built before the menu items exist, so any callback it makes is handled by
        // the interaction object given here.
        this.scriptMenuLord = new ScriptMenuLord(applicationContext, savedScriptsFile, new SwingScriptMenuInteraction());

        // load place holder resource information for the menu texts

        try
        {
            ((ResourceLordInstance)applicationLanguageInfo.getResourceLookup()).addAndLoadNewResourceInformation(
                    new ResourceInformation()
                    {
                        // Every locale gets the same English values, stored under the keys that
                        // setupUI and the menu use.
                        public void load(Locale locale, HashMap<String, Object> localeResourceMap) throws Exception
                        {
                            localeResourceMap.put("scripts-menu", "Scripts");
                            localeResourceMap.put("new-script", "New...");
                            localeResourceMap.put("configure-scripts", "Configure...");

                            localeResourceMap.put("logic-script-file", "LogicBuilder script file");
                        }

                        public boolean equals(ResourceInformation resourceInformation)
                        {
                            return false;
                        }
                    }
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        setupUI();
        rebuildMenu();
    }

    private class SwingScriptMenuInteraction implements ScriptMenuLord.ScriptMenuInteraction, ScriptMenuLord.EditScriptInteraction, ScriptMenuLord.EditFavoriteScriptsInteraction
    {
        public void edit(ScriptEditor scriptEditor)
        {
            // A new dialog is built for every edit, so editing two scripts opens two independent
            // windows.
            ScriptEditorDialog dialog = new ScriptEditorDialog(parent, applicationLanguageInfo, scriptMenuLord.getApplicationContext());
            dialog.show(scriptEditor);
        }

        public void edit(FavoriteScriptEditor favoriteScriptEditor)
        {
            if (configurationDialog == null)
            {
                configurationDialog = new BasicSwingPropertiesEditorDialog(parent, Dialog.ModalityType.MODELESS, SwingScriptMenuInteraction.class);
                configurationDialog.setDefaultSize(350, 450);
            }

            // If the configuration dialog is already open, the request is ignored rather than
            // replacing the editor that is showing.
            if (!(configurationDialog.getDialog().isVisible()))
            {
                SavedScriptsSwingEditor swingEditor = new SavedScriptsSwingEditor(favoriteScriptEditor, parent, applicationLanguageInfo, scriptMenuLord.getApplicationContext());
                configurationDialog.show(swingEditor);
            }
        }

        public void reportError(String errorMessage)
        {
            JOptionPane.showMessageDialog(parent, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
        }

        public void rebuildMenu()
        {
            ScriptSwingMenuLord.this.rebuildMenu();
        }
    }

    private void setupUI()
    {
        rootMenu = new InternationalizedMenu(applicationLanguageInfo, "scripts-menu", null);

        addNewMenuItem = new InternationalizedMenuItem(
                new InternationalizedAbstractAction(applicationLanguageInfo, "new-script")
        {
            public void actionPerformed(ActionEvent e)
            {
                // Each action passes a new interaction to the lord instead of a shared one.
                scriptMenuLord.addNew(new SwingScriptMenuInteraction());
            }
        }, applicationLanguageInfo, InternationalizedMenuItem.SHOW_TEXT
        );

        configureMenuItem = new InternationalizedMenuItem(
                new InternationalizedAbstractAction(applicationLanguageInfo, "configure-scripts")
        {
            public void actionPerformed(ActionEvent e)
            {
                scriptMenuLord.configure(new SwingScriptMenuInteraction());
            }
        }, applicationLanguageInfo, InternationalizedMenuItem.SHOW_TEXT
        );

        addSeparator = new JPopupMenu.Separator();
    }

    public InternationalizedMenu getRootMenu()
    {
        return rootMenu;
    }

    private void rebuildMenu()
    {
        // The menu is rebuilt from scratch. With no saved scripts it holds New..., a separator and
        // Configure.... With two scripts A and B it holds New..., a separator, A, B, another
        // separator and Configure....
        rootMenu.removeAll();
        rootMenu.add(addNewMenuItem);

        List<SavedScriptInfo> savedScripts = scriptMenuLord.getSavedScripts();
        if (!savedScripts.isEmpty())
        {
            // The same separator instance is reused on every rebuild. This works because removeAll
            // above has already detached it.
            rootMenu.add(addSeparator);

            for (SavedScriptInfo savedScriptInfo: savedScripts)
            {
                SavedScriptMenuItem menuItem = new SavedScriptMenuItem(savedScriptInfo, applicationLanguageInfo);
                rootMenu.add(menuItem);
            }
        }

        rootMenu.addSeparator();
        rootMenu.add(configureMenuItem);
    }

    private class SavedScriptMenuItem extends JMenuItem
    {
        private SavedScriptInfo savedScriptInfo;

        private SavedScriptMenuItem(final SavedScriptInfo savedScriptInfo, LanguageInfo applicationLanguageInfo)
        {
            // The text set here is replaced by the action's name, which is the script's display
            // name, when setAction runs.
            super("");

            setAction(new AbstractAction(savedScriptInfo.getDisplayName())
            {
                public void actionPerformed(ActionEvent e)
                {
                    scriptMenuLord.editSavedScript(savedScriptInfo, new SwingScriptMenuInteraction());
                    // The state is refreshed after editing because the editing step may have
                    // created or moved the script's file.
                    updateState();
                }
            });

            this.savedScriptInfo = savedScriptInfo;

            setFont(applicationLanguageInfo.getFont());

            updateState();
        }

        private void updateState()
        {
            // A missing file turns the item red and shows its absolute path as a tooltip. An
            // existing file restores the look-and-feel menu colour and clears the tooltip.
            if (savedScriptInfo.getFile().exists())
            {
                setForeground(UIManager.getColor("Menu.foreground"));
                setToolTipText(null);
            }
            else
            {
                setForeground(Color.red);
                setToolTipText("Script file does not exist: " + savedScriptInfo.getFile().getAbsolutePath());
            }
        }
    }
}
