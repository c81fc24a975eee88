/*
 * Modal Swing dialog that lets the user add, remove, configure and reorder plugins through a
 * PluginEditor obtained from the PluginLord, with this object passed in as the editor's
 * interaction callback. The constructor builds the list, its renderer and its listeners; show must
 * be called afterwards, since it creates the dialog, the buttons and the drop targets that the
 * other methods use. Buttons, double-clicks and file drops forward requests to the editor, and the
 * visible list is rebuilt from the editor only in pluginsChanged. OK saves through the editor
 * before hiding the dialog; Cancel, Escape and the window close box hide it without saving.
 */
package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginEditor;
import com.callazo.green.common.foundation.plugin.PluginInfo;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class PluginConfigurationDialog implements PluginEditor.EditorPluginInteraction {

    /**
     * Created in show and null until then, so every message box parented on it depends on show
     * having run.
     */
    private JDialog dialog = null;
    private InternationalizedButton addButton;
    private InternationalizedButton removeButton;
    private InternationalizedButton configureButton;
    private InternationalizedBuilderButton makeHigherPriorityButton;
    private InternationalizedBuilderButton makeLowerPriorityButton;
    private InternationalizedButton okButton;
    private InternationalizedButton cancelButton;
    /**
     * Shows the PluginInfo entries held by listModel; the casts elsewhere assume every element is
     * a PluginInfo.
     */
    private JList uiPluginsList;
    private DefaultListModel listModel;
    /**
     * Holds the plugin order; the list model is a copy that is refreshed from it.
     */
    private PluginEditor pluginEditor = null;

    private String pluginFileExtension;
    private String descriptionResourceKey;
    /**
     * Set in show rather than in the constructor, so text lookups need show to have run first.
     */
    private LanguageInfo languageInfo;


    /**
     * Resource keys looked up through languageInfo.getText; the texts for
     * NO_NEW_PLUGINS_WERE_FOUND_IN_0 and PRE_RELEASE_MESSAGE are MessageFormat patterns filled in
     * with one argument.
     */
    private static final String CONFIGURE_PLUGINS_TITLE = "plugins-configure-title";
    private static final String THIS_PLUGIN_HAS_NOTHING_TO_CONFIGURE = "plugins-has-nothing-to-configure";
    private static final String NO_NEW_PLUGINS_WERE_FOUND_IN_0 = "plugins-no-new-plugins";
    private static final String INVALID_JAR_FILE = "plugins-invalid-jar-file";
    private static final String ERROR_TITLE = "plugins-error";
    private static final String COULD_NOT_LOAD_PLUGIN = "plugins-count-not-load-plugin";
    private static final String PRE_RELEASE_WARNING = "plugins-prerelease-warning-title";
    private static final String PRE_RELEASE_MESSAGE = "plugins-prerelease-warning-text";
    private static final String CONFIGURE = "plugins-configure";
    private static final String ADD = "plugins-add";
    private static final String REMOVE = "plugins-remove";
    private static final String OK = "okButtonText";
    private static final String CANCEL = "cancelButtonText";



    /**
     * Passing this to createPluginEditor makes this dialog the editor's interaction target, so the
     * report, prompt and pluginsChanged methods below can be called back by it. The list listeners
     * are added now, but the buttons they touch exist only after show.
     */
    public PluginConfigurationDialog(PluginLord pluginLord, LanguageInfo languageInfo, String pluginFileExtension, String descriptionResourceKey) {
        this.pluginEditor = pluginLord.createPluginEditor(this);
        this.pluginFileExtension = pluginFileExtension;
        this.descriptionResourceKey = descriptionResourceKey;
        this.listModel = new DefaultListModel();
        this.uiPluginsList = new JList(listModel);
        PluginRenderer pluginRenderer = new PluginRenderer(languageInfo);
        uiPluginsList.setCellRenderer(pluginRenderer);

        setupListeners();
    }

    /**
     * Creates a fresh modal JDialog on each call, builds its contents, then sets the button states
     * for the current selection before showing it.
     */
    public void show(JFrame parent, LanguageInfo languageInfo){

        this.languageInfo = languageInfo;

        dialog = new JDialog(parent, true);
        dialog.setSize(460, 500);
        dialog.setTitle(languageInfo.getText(CONFIGURE_PLUGINS_TITLE));
        setupUI();
        // Must follow setupUI, which creates the buttons this method enables.
        enableButtonsAppropriately();
        // The dialog is modal, so this call blocks until close hides it.
        dialog.setVisible(true);

    }

    /**
     * Lays out the list and the side buttons in a horizontal row above the OK/Cancel row, routes
     * window closing and Escape to the no-save close, and attaches the drop targets.
     */
    private void setupUI() {

        JPanel mainPanel = new JPanel();
        JPanel topPanel = new JPanel();

        dialog.getContentPane().add(mainPanel);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        // getListPanel also fills the list from the editor.
        topPanel.add(getListPanel());
        topPanel.add(getRightSidePanel());
        mainPanel.add(topPanel);
        mainPanel.add(getBottomPanel());

        // Closing is left to the listener below, so the close box behaves like Cancel by going
        // through close(false).
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });

        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Centres the dialog over the frame passed to show, or on the screen when that frame is
        // null.
        dialog.setLocationRelativeTo(dialog.getOwner());

        initializeDragNDrop();

    }

    /**
     * Saving happens before hiding, so nothing is saved when save is false; the dialog is only
     * hidden, not disposed.
     */
    private void close(boolean save) {
        if (save) {
            pluginEditor.save();
        }

        dialog.setVisible(false);
    }

    private JPanel getListPanel(){

        JPanel panel = new JPanel();

        JScrollPane scroll = new JScrollPane(uiPluginsList);

        panel.setLayout(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);
        populatePluginsList();
        return panel;
    }

    /**
     * Rebuilds the model in editor order and restores the selection by value, so a moved plugin
     * stays selected at its new index. For example, with A, B, C and B selected, if the editor now
     * returns B, A, C, then B is found at index 0 and selected there; values no longer returned by
     * the editor drop out of the selection.
     */
    private void populatePluginsList()
    {
        // Must be read before removeAllElements, which clears the selection.
        Object[] previouslySelectedValues = uiPluginsList.getSelectedValues();
        listModel.removeAllElements();
        Iterator<PluginInfo> pluginsIterator = pluginEditor.getPlugins().iterator();
        while (pluginsIterator.hasNext())
        {
            PluginInfo plugin = pluginsIterator.next();
            listModel.addElement(plugin);
        }
        selectPlugins(previouslySelectedValues);
    }
    /**
     * Adds to the current selection rather than replacing it; matching uses indexOf and so
     * PluginInfo equality, and values not in the model are skipped.
     */
    private void selectPlugins(Object[] pluginInfoArray) {
        if (pluginInfoArray == null)
        {
            return;
        }

        for(int index = 0; index < pluginInfoArray.length; index++)
        {
            Object object = pluginInfoArray[index];
            int indexOfObject = listModel.indexOf(object);
            if (indexOfObject != -1)
            {
                uiPluginsList.addSelectionInterval(indexOfObject, indexOfObject);
            }
        }
    }

    /**
     * Builds the side column. All seven buttons are created here, including OK and Cancel, which
     * getBottomPanel places later, so this must run before getBottomPanel.
     */
    private JPanel getRightSidePanel(){

        JPanel mainPanel = new JPanel();
        JPanel panel = new JPanel();
        mainPanel.add(panel);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        addButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, ADD){

                public void actionPerformed(ActionEvent e) {
                     addPlugins();
                }

            }, languageInfo, SwingConstants.VERTICAL);

        removeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, REMOVE){

                public void actionPerformed(ActionEvent e) {
                    // Removal goes through the editor only; the list shows the change after
                    // pluginsChanged repopulates it.
                    removePlugins(getSelectedPlugins());
                }

            }, languageInfo, SwingConstants.VERTICAL);

        okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, OK){
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        }, languageInfo, SwingConstants.VERTICAL );

        cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, CANCEL) {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        }, languageInfo, SwingConstants.VERTICAL );

        configureButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, CONFIGURE){

            public void actionPerformed(ActionEvent e){
                configureTool(getSelectedPlugin());
            }

        }, languageInfo, SwingConstants.VERTICAL);

        // Icon-only buttons with no text key; moveBefore and moveAfter receive the whole selection
        // in list order.
        makeHigherPriorityButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null,"move-up.png", null, null, null) {
            public void actionPerformed(ActionEvent e) {
                pluginEditor.moveBefore(getSelectedPluginsList());
            }
        }, languageInfo, SwingConstants.LEFT);

        makeLowerPriorityButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "move-down.png", null, null, null) {
            public void actionPerformed(ActionEvent e) {
                pluginEditor.moveAfter(getSelectedPluginsList());
            }

        }, languageInfo, SwingConstants.LEFT);


        panel.add(addButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(configureButton);
        panel.add(Box.createVerticalStrut(20));
        panel.add(makeHigherPriorityButton);
        panel.add(makeLowerPriorityButton);
        panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));

        // Gives Add and Remove the Configure button's preferred size; setting the maximum as well
        // stops the vertical BoxLayout from stretching them, so the three buttons share one size.
        Dimension sideButtonSize = configureButton.getPreferredSize();
        addButton.setPreferredSize(sideButtonSize);
        removeButton.setPreferredSize(sideButtonSize);

        addButton.setMinimumSize(sideButtonSize);
        removeButton.setMinimumSize(sideButtonSize);

        addButton.setMaximumSize(sideButtonSize);
        removeButton.setMaximumSize(sideButtonSize);

        return mainPanel;
    }

    private JPanel getBottomPanel(){
        JPanel panel = new JPanel();


        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

        return panel;
    }

    /**
     * Runs from the constructor, before the buttons exist; the selection listener calls
     * enableButtonsAppropriately, which needs the buttons that setupUI creates.
     */
    private void setupListeners(){
        uiPluginsList.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
                // Only a double click opens configuration; if nothing is selected,
                // getSelectedPlugin yields null and configureTool does nothing.
                if (e.getClickCount() == 2)
                {
                    configureTool(getSelectedPlugin());
                }
            }
        });

        uiPluginsList.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                enableButtonsAppropriately();
            }
        });
    }

    /**
     * The files come from the chooser and are null if the user cancels; whatever list the editor
     * returns becomes the new selection.
     */
    private void addPlugins()
    {
        File[] files = promptUserForPluginFile();
        List<PluginInfo> pluginInfoList = pluginEditor.addPlugins(files);
        selectPlugins(pluginInfoList);
    }

    /**
     * Replaces the selection with the given plugins; a null list leaves the current selection
     * untouched.
     */
    private void selectPlugins(List<PluginInfo> plugins)
    {
        if (plugins == null)
        {
            return;
        }

        uiPluginsList.clearSelection();
        selectPlugins(plugins.toArray());
    }


    /**
     * Opens the chooser in extras/add-ons under the product base directory when that folder
     * exists, and otherwise in the base directory itself.
     */
    private File getStartingDirectoryForAdd()
    {
        final String ADD_ONS_DIRECTORY = "extras/add-ons";
        File addOnsDirectory = new File(CJProduct.baseDir, ADD_ONS_DIRECTORY);
        if (addOnsDirectory.exists())
        {
            return addOnsDirectory;
        }
        return CJProduct.baseDir;
    }

    /**
     * Returns the first selected value, or null when the selection is empty.
     */
    private PluginInfo getSelectedPlugin() {
        return (PluginInfo)uiPluginsList.getSelectedValue();
    }

    /**
     * Typed copy of the selection for the editor's move calls; it is empty, not null, when nothing
     * is selected.
     */
    private List<PluginInfo> getSelectedPluginsList() {
        List<PluginInfo> plugins = new ArrayList<PluginInfo>();

        Object[] selectedValues = uiPluginsList.getSelectedValues();
        if (selectedValues != null)
        {
            for (int index = 0; index < selectedValues.length; index++)
            {
                PluginInfo selectedValue = (PluginInfo) selectedValues[index];
                plugins.add(selectedValue);
            }
        }
        return plugins;
    }
    private Object[] getSelectedPlugins() {
        return uiPluginsList.getSelectedValues();
    }

    /**
     * Opens a plugin's own settings only when it reports itself configurable and is a
     * SwingBasedPlugin, parenting its UI on this dialog; any other plugin gets a message saying
     * there is nothing to configure. A null plugin, as from an empty selection, is ignored.
     */
    private void configureTool(PluginInfo plugin) {
        if (plugin == null)
        {
            return;
        }

        if (plugin.getPlugin().isConfigurable() && plugin.getPlugin() instanceof SwingBasedPlugin)
        {
            ((SwingBasedPlugin)plugin.getPlugin()).configure(dialog);
        }
        else
        {
            String message = languageInfo.getText(THIS_PLUGIN_HAS_NOTHING_TO_CONFIGURE);
            JOptionPane.showMessageDialog(dialog, message);
        }
    }

    /**
     * Each selected value is cast to PluginInfo and removed one at a time; null input does
     * nothing.
     */
    private void removePlugins(Object[] pluginsToRemove) {
        if (pluginsToRemove == null)
        {
            return;
        }

        for (int index = 0; index < pluginsToRemove.length; index++)
        {
            PluginInfo plugin = (PluginInfo) pluginsToRemove[index];
            pluginEditor.removePlugin(plugin);
        }
    }

    /**
     * Sets the Up, Down and Configure buttons from the selection; Add, Remove, OK and Cancel are
     * not changed here. With nothing selected all three are disabled, and with several selected
     * both moves are enabled but Configure is not.
     */
    private void enableButtonsAppropriately() {
        int[] selectedIndices = uiPluginsList.getSelectedIndices();


        if (selectedIndices == null || selectedIndices.length == 0)
        {
            makeLowerPriorityButton.setEnabled(false);
            makeHigherPriorityButton.setEnabled(false);
            configureButton.setEnabled(false);
        }
        else if (selectedIndices.length > 1)
        {
            makeLowerPriorityButton.setEnabled(true);
            makeHigherPriorityButton.setEnabled(true);
            configureButton.setEnabled(false);
        }
        else
        {
            // With a single selection the moves depend on position: in a list of three, index 0
            // enables only Down, index 2 only Up, and index 1 both.
            int index = selectedIndices[0];

            makeLowerPriorityButton.setEnabled(index < pluginEditor.getPlugins().size() - 1);
            makeHigherPriorityButton.setEnabled(index > 0);


            PluginInfo selectedPlugin = (PluginInfo) listModel.getElementAt(index);
            // Here Configure follows isConfigurable alone, while configureTool also requires a
            // SwingBasedPlugin.
            configureButton.setEnabled(selectedPlugin.getPlugin().isConfigurable());
        }
    }

    /**
     * Chooser filter that keeps directories visible for browsing, hides hidden files and accepts
     * names ending with the extension in any letter case.
     */
    private class MyFileFilter extends FileFilter{
        private String extension;
        private String description;

        public MyFileFilter(String extension, String description){
            // Lowercased once so that accept can compare it against the lowercased file name.
            this.extension = extension.toLowerCase();
            this.description = description;
        }

        public boolean accept(File file){
            // Directories must pass, or the user could not browse into folders.
            if (file.isDirectory()){
                return true;
            }

            if (file.isHidden()){
                return false;
            }

            if (file.getName().toLowerCase().endsWith(extension)){
                return true;
            }

            return false;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Called after the plug-in configuration has changed.  This method is called
     * while the plugins are being configured.  This method gets the plugins
     * from the editor and displays them in the list.
     */
    public void pluginsChanged()
    {
        // The only place the list is refreshed from the editor, so the results of add, remove and
        // move appear through this callback.
        populatePluginsList();
    }

    /**
     * Called when a user tries to add a plugin(s) but no new plugins were found in
     * the file selected
     */
    public void reportNoNewPlugins(File file)
    {
        // The resource text is a pattern whose {0} is replaced by the file's name.
        String pattern = languageInfo.getText(NO_NEW_PLUGINS_WERE_FOUND_IN_0);
        String message = MessageFormat.format(pattern, file.getName());

        JOptionPane.showMessageDialog(dialog, message);
    }

    /**
     * Called when a user tries to load a plugin from a file but the file is not
     * a valid plugin container.
     */
    public void reportInvalidPlugin(File file)
    {
        // The file argument is not used in the message; both the title and the text come from
        // resources.
        String message = languageInfo.getText(INVALID_JAR_FILE);
        String title  = languageInfo.getText(ERROR_TITLE);
        JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Called when a user tries to load a plugin from a file, the file is valid, but
     * the plugin could not be constructed and added to the collection of plugins.
     */
    public void reportUnknownErrorOccurredLoadingPlugin(Throwable throwable)
    {
        String title = languageInfo.getText(COULD_NOT_LOAD_PLUGIN);
        // Shows the throwable's own message as the body, under a title taken from resources.
        JOptionPane.showMessageDialog(dialog, throwable.getMessage(), title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Called at the point where a user can choose which plugin to add.  This method
     * prompts the user for plugin files and returns the selected files, or null if
     * the user cancelled.
     */
    public File[] promptUserForPluginFile()
    {
        // Multi-selection is on, so several plugin files can be returned at once; the extension
        // filter is added as an extra choice next to the chooser's default filter.
        JFileChooser chooser = new JFileChooser(getStartingDirectoryForAdd());
        chooser.setMultiSelectionEnabled(true);

        String description = languageInfo.getText(descriptionResourceKey);
        chooser.addChoosableFileFilter(new MyFileFilter(pluginFileExtension, description));

        int result = chooser.showOpenDialog(dialog);
        // Any result other than approve, including cancel and error, yields null.
        if (result != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }

        File[] selectedFiles = chooser.getSelectedFiles();
        return selectedFiles;
    }

    /**
     * Called when a plugin is found to be a prerelease version.  Warns the user
     * that the plugin is not supported.
     */
    public void warnUserOfPrereleasePlugin()
    {
        String pattern = languageInfo.getText(PRE_RELEASE_MESSAGE);
        // {0} is filled with the vendor name for the language code of the current locale.
        String message = MessageFormat.format(pattern, CJProduct.getVendorName(languageInfo.getLocale().getLanguage()));
        String title = languageInfo.getText(PRE_RELEASE_WARNING);
        JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.WARNING_MESSAGE);
    }



    /**
     * Reuses one label for every cell, showing the plugin's name and switching to the list's
     * selection colours or its normal colours.
     */
    private class PluginRenderer implements ListCellRenderer {

        private JLabel label = new JLabel();

        public PluginRenderer(LanguageInfo languageInfo){
            // Opacity is needed for the background colour set in the renderer method to be
            // painted.
            label.setOpaque(true);
            label.setFont(languageInfo.getFont());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){

            PluginInfo pluginInfo = (PluginInfo)value;

            label.setText(pluginInfo.getPlugin().getName());

            if (isSelected){
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            }
            else{
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }
            label.revalidate();
            return label;
        }

    }

    /**
     * One listener serves both the dialog and the list, so files dropped on either are added the
     * same way.
     */
    private void initializeDragNDrop() {
        MyDropTargetListener myDropTargetListener = new MyDropTargetListener();
        dialog.setDropTarget(new DropTarget(dialog, myDropTargetListener));
        uiPluginsList.setDropTarget(new DropTarget(uiPluginsList, myDropTargetListener));
    }

    /**
     * Only dragOver and drop do any work; the other callbacks are empty.
     */
    private class MyDropTargetListener implements DropTargetListener {
        public void dragEnter(DropTargetDragEvent dtde) {
        }

        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        public void dragExit(DropTargetEvent dte) {
        }

        public void dragOver(DropTargetDragEvent dtde) {
            // Offers a link action during the drag, matching the ACTION_LINK check in getFiles.
            dtde.acceptDrag(DnDConstants.ACTION_LINK);
        }

        /**
         * Turns the dropped paths into File objects, keeps only those that exist, adds them
         * through the editor and selects the plugins it returns.
         */
        public void drop(DropTargetDropEvent dtde) {
            String[] arguments = getFiles(dtde);
            if (arguments == null || arguments.length == 0) {
                return;
            }

            List files = new ArrayList();


            for (int index = 0; index < arguments.length; index++) {

                String argument = arguments[index];
                File file = new File(argument);
                if (file.exists()) {
                    files.add(file);
                }
            }

            File[] fileArray = new File[files.size()];

            files.toArray(fileArray);

            List<PluginInfo> pluginInfoList = pluginEditor.addPlugins(fileArray);
            selectPlugins(pluginInfoList);
        }

        /**
         * Accepts the drop only when the source allows linking, then takes the paths from the
         * first file-list flavour found; any other drop is rejected and null is returned.
         */
        public String[] getFiles(DropTargetDropEvent event) {
            if ((event.getSourceActions() & DnDConstants.ACTION_LINK) != 0) {
                event.acceptDrop(DnDConstants.ACTION_LINK);
                Transferable transferable = event.getTransferable();

                DataFlavor[] flavors = event.getCurrentDataFlavors();

                String[] filesPaths = null;
                try {
                    // The loop stops as soon as a file-list flavour has filled filesPaths.
                    for (int flavorIndex = 0; flavorIndex < flavors.length && filesPaths == null; flavorIndex++) {

                        DataFlavor dataFlavor = flavors[flavorIndex];
                        if (dataFlavor.equals(DataFlavor.javaFileListFlavor)) {
                            List fileList = (List) transferable.getTransferData(dataFlavor);
                            filesPaths = new String[fileList.size()];
                            for (int fileIndex = 0; fileIndex < fileList.size(); fileIndex++) {
                                File file = (File) fileList.get(fileIndex);
                                filesPaths[fileIndex] = file.getAbsolutePath();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Transfer errors are printed, and the method returns whatever paths were
                    // collected, which may be null.
                    e.printStackTrace();
                }
                event.dropComplete(false);
                return filesPaths;
            }
            else {
                event.rejectDrop();
                return null;
            }
        }
    }


}
