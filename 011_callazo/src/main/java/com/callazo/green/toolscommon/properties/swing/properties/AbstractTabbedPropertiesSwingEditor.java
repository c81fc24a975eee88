package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * This is a common implementation of the PropertiesSwingEditor interface that any
 * can use. Sub-classes need to fill in the tabs as well as populate the fields.
 * <br><p>
 *
 * @see PropertiesSwingEditor
 * @see com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor
 *
 */
public abstract class AbstractTabbedPropertiesSwingEditor<T extends CancelablePropertiesEditor> extends AbstractPropertiesSwingEditor<T> implements PropertiesEditor.PropertiesEditorObserver
{
    /**
     * This pane is replaced in setupUI, so references taken from getTabComponent before
     * getEditorComponent point to a pane that is never displayed.
     */
    protected JTabbedPane tabbedPane = new JTabbedPane();
    private List<Tab> tabs = new ArrayList<Tab>();

    /**
     * Client property key under which each tab keeps the fields used to work out its error icon.
     */
    private static final String SWING_EDITORS_KEY = "swing-editors-key";
    private static ImageIcon warningIcon;
    private static ImageIcon errorIcon;

    //----------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------

    protected AbstractTabbedPropertiesSwingEditor(T editor, String title)
    {
        super(editor,title);
        // Registers as observer so error changes redraw the tab icons; editingComplete removes it
        // once editing finishes.
        editor.addPropertiesEditorObserver(this, true);

        // load the shared warning/error tab icons once
        if (warningIcon == null)
        {
            warningIcon = PropertiesUtility.loadResourceIcon("/resources/general/warning.gif");
            errorIcon = PropertiesUtility.loadResourceIcon("/resources/general/error.png");
        }
    }

    //----------------------------------------------------------------------------
    // PropertiesEditorObserver
    //----------------------------------------------------------------------------
    public void notificationErrorStatusChanged(ErrorLevel errorLevel)
    {
        highlightErrors();
    }

    public void notificationBusyStatusChanged(boolean isBusy)
    {
    }

    //----------------------------------------------------------------------------
    // AbstractPropertiesSwingEditor methods
    //----------------------------------------------------------------------------

    public JComponent getTabComponent()
    {
        return tabbedPane;
    }

    @Override
    protected JComponent setupUI()
    {
        JPanel mainPanel = new JPanel();

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        tabbedPane = new JTabbedPane();

        mainPanel.add(tabbedPane);

        // addTabs must run after the new pane is created, because addTab adds into the current
        // tabbedPane.
        addTabs();

        return mainPanel;
    }

    public void aboutToBeDisplayed()
    {
        super.aboutToBeDisplayed();
        highlightErrors();
        // requestFocus is also called by the superclass, so two deferred focus requests are
        // queued.
        requestFocus();
    }



    protected abstract void addTabs();

    public static class Tab extends JPanel
    {
        private boolean isVisible = true;

        private String tabName;
        private AbstractTabbedPropertiesSwingEditor tabbedPropertiesSwingEditor;

        public Tab(LayoutManager layout, String tabName)
        {
            super(layout);
            this.tabName = tabName;
        }

        public Tab(String tabName)
        {
            this.tabName = tabName;
        }

        public Tab(LayoutManager layout)
        {
            this(layout, null);
        }

        public Tab()
        {
            this((String) null);
        }

        /**
         * Adds a Swing Editor Field, the method takes a constraints value which is used
         * for Layout managers that require constraints such as the GridBagLayout.
         * @param swingEditorField The SwingEditorField to add
         * @param constraints Constraints to be used by the layout manager of this class
         */
        public void add(SwingEditorField swingEditorField, Object constraints)
        {
            super.add(swingEditorField.getComponent(), constraints);
            addForErrorTrackingOnly(swingEditorField);
        }

        public void add(SwingEditorField swingEditorField)
        {
            super.add(swingEditorField.getComponent());
            addForErrorTrackingOnly(swingEditorField);
        }

        /**
         * Tracks a field for the tab's error icon without adding its component to this panel.
         */
        public void addForErrorTrackingOnly(SwingEditorField swingEditorField)
        {
            List<SwingEditorField> editorFields = (List<SwingEditorField>) getClientProperty(SWING_EDITORS_KEY);
            if (editorFields == null)
            {
                editorFields = new ArrayList<SwingEditorField>();
                putClientProperty(SWING_EDITORS_KEY, editorFields);
            }
            editorFields.add(swingEditorField);
        }

        /**
         * @return tab name
         */
        public String getTabName()
        {
            return tabName;
        }

        /**
         * Sets the tab name
         * @param tabName the tabs new name
         */
        public void setTabName(String tabName)
        {
            // A null name throws NullPointerException here, so addTab(String, Tab) cannot be used
            // to clear a name.
            if (tabName.equals(this.tabName))
                return;

            this.tabName = tabName;
            if (tabbedPropertiesSwingEditor != null)
                tabbedPropertiesSwingEditor.updateTabVisibility();
        }

        /**
         * Set when the tab is added
         * @param tabbedPropertiesSwingEditor see above
         */
        private void setTabbedPropertiesSwingEditor(AbstractTabbedPropertiesSwingEditor tabbedPropertiesSwingEditor)
        {
            this.tabbedPropertiesSwingEditor = tabbedPropertiesSwingEditor;
        }

        /**
         *  This does a lazy add and remove of this tab, it explicitly sets the visibility
         *  of this tab, update will only be done when necessary.
         * @param isVisible visibility, true is visible
         */
        public void setVisibleTab(boolean isVisible)
        {
            if (this.isVisible != isVisible)
            {
                this.isVisible = isVisible;
                if (tabbedPropertiesSwingEditor != null)
                    tabbedPropertiesSwingEditor.updateTabVisibility();
            }
        }
        
        public boolean isVisibleTab()
        {
            return isVisible;
        }

        /**
         * Used for debugging
         * @return String the tabs name and visibility
         */
        public String toString()
        {
            return tabName  + (isVisible ? "" : "[hidden]");
        }
    }

    /**
     * Only tabs in this list are considered by updateTabVisibility and highlightErrors, and list
     * order is the order tabs are shown in.
     */
    protected void addTab(Tab tab)
    {
        tab.setTabbedPropertiesSwingEditor(this);
        // This checks isVisibleTab, so a tab hidden with setVisibleTab before this call is not
        // added.
        if (tab.isVisibleTab())
            tabbedPane.add(tab.getTabName(), tab);

        tabs.add(tab);
    }

    /**
     * @param name The tabs name.
     * @param tab  The tab to add
     * @see #addTab(Tab)
     */
    protected void addTab(String name, Tab tab)
    {
        tab.setTabName(name);
        addTab(tab);
    }

    /**
     * Removes the tab from the UI
     * @param tab the tab to remove
     */
    protected void removeTab(Tab tab)
    {
        tab.setTabbedPropertiesSwingEditor(this);
        tabbedPane.remove(tab);

        tabs.remove(tab);
    }

    public void setActiveTab(Tab tab)
    {
        tabbedPane.setSelectedComponent(tab);
    }

    /**
     * Goes through and makes sure that tabs that should be visible are visible and
     * ones that should be hidden are hidden. Also adds and removes tabs from the UI as well
     */
    private void updateTabVisibility()
    {
        // visibleIndex counts the visible tabs so far, which is where the current tab belongs in
        // the pane. With tabs A, B hidden, C, tab C goes at index 1.
        int visibleIndex = 0;
        for (Tab tab : tabs)
        {
            int index = tabbedPane.indexOfComponent(tab);
            if (tab.isVisibleTab())
            {
                if (index == -1)
                {
                    // Inserting at visibleIndex keeps the pane in list order.
                    tabbedPane.add(tab, visibleIndex);
                    tabbedPane.setTitleAt(visibleIndex, tab.getTabName());
                }
                else
                {
                    String title = tabbedPane.getTitleAt(index);
                    if (!title.equals(tab.getTabName()))
                        tabbedPane.setTitleAt(visibleIndex, tab.getTabName());
                }
                visibleIndex++;
            }
            else
            {
                // A hidden tab still in the pane is removed at visibleIndex, which assumes the
                // pane mirrors the list order up to this tab.
                if (tabbedPane.indexOfComponent(tab) != -1)
                    tabbedPane.removeTabAt(visibleIndex);
            }
        }
    }

    /**
     *  Highlights any error that occurred on a tab, a warning/error icon is drawn along with
     *  a tooltip. This is called everytime there is a noticification or when the tabs are first
     *  displayed.
     */
    private void highlightErrors()
    {
        // check for error on all tabs
        for (JComponent tabComponent : tabs)
        {
            // Tabs not currently in the pane are skipped, so hidden tabs keep the icon they last
            // had.
            int index = tabbedPane.indexOfComponent(tabComponent);
            if (index != -1)
            {
                // this component is a tab
                ErrorLevel level = getMostSevereError(tabComponent);
                // Both the icon and the tooltip are cleared, so no stale mark stays once the
                // errors are resolved.
                if (level == ErrorLevel.None)
                {
                    tabbedPane.setIconAt(index, null);
                    tabbedPane.setToolTipTextAt(index, null);
                }
                else if (level == ErrorLevel.Warning)
                {
                    tabbedPane.setIconAt(index, warningIcon);
                    tabbedPane.setToolTipTextAt(index, "Warnings exist on this tab.");
                }
                else
                {
                    // error or fatal get the error icon
                    tabbedPane.setIconAt(index, errorIcon);
                    tabbedPane.setToolTipTextAt(index, "Errors exist on this tab.");
                }
            }

        }
    }

    /**
     * Gets the most severe error a tab has
     * @param tabComponent The tab component dialog
     * @return the most severe error level found, this will be none, warning, error or fatal
     */
    private ErrorLevel getMostSevereError(JComponent tabComponent)
    {
        List<SwingEditorField> swingEditorFieldArray =
            (List<SwingEditorField>) tabComponent.getClientProperty(SWING_EDITORS_KEY);
        if (swingEditorFieldArray == null)
            return ErrorLevel.None;

        ErrorLevel mostSevereErrorLevel = ErrorLevel.None;
        for (SwingEditorField swingEditorField : swingEditorFieldArray)
        {
            // Fatal is the top level, so the loop stops once it is reached.
            if (mostSevereErrorLevel == ErrorLevel.Fatal)
                break;  // can't do any worse!

            EditorField editorField = swingEditorField.getEditorField();
            // Fields with no EditorField or no current error leave the level unchanged, and a tab
            // with no tracked fields reports None.
            if (editorField != null)
            {
                EditorFieldError error = editorField.getError();
                if (error != null)
                {
                    mostSevereErrorLevel =
                        ErrorLevel.getMostSevereErrorLevel(mostSevereErrorLevel, error.getErrorLevel());
                }
            }
        }

        return mostSevereErrorLevel;
    }

    public boolean editingComplete(boolean saveChanges)
    {
        boolean result = super.editingComplete(saveChanges);

        // The observer is removed only after a successful finish; a refused finish keeps updating
        // the icons.
        if (result)
            getEditor().removePropertiesEditorObserver(this);

        return result;
    }

    /**
     * Gets the parent window, this is used as the dialog parent for various subtools.
     * 
     * @return returns the parent window
     */
    public Window getWindowParent()
    {
        // Returns null until the pane is placed inside a window.
        return SwingUtilities.getWindowAncestor(tabbedPane);
    }

    /**
     * Returns the tabbbed pane
     * @return the tabbed pane
     */
    public JTabbedPane getTabbbedPane()
    {
        return tabbedPane;
    }

    public void setFont(Font font)
    {
        super.setFont(font);
        tabbedPane.setFont(font);
    }
}
