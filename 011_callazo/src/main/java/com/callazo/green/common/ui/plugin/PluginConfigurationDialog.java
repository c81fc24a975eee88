/*
 * Presents a modal Swing dialog for listing, adding, removing, reordering and configuring plugins,
 * acting as the user-facing half of a PluginEditor created from the given PluginLord. Button
 * actions, double-clicks and file drops call into the editor. The editor calls back through the
 * EditorPluginInteraction methods here to prompt for files, report problems and signal that its
 * plugin list changed, and at that point the JList model is rebuilt. The editor's save is called
 * only from OK; Cancel, Escape and the window close box just hide the dialog. The constructor
 * prepares the list once, while show builds a fresh dialog and buttons on every call.
 */
package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginEditor;
import com.callazo.green.common.foundation.plugin.PluginInfo;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class PluginConfigurationDialog implements PluginEditor.EditorPluginInteraction {

   /**
    * Recreated by every show call and null before the first one; the report and prompt methods use
    * it as the parent of their message boxes.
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
    * Shows the contents of listModel; its selection drives which buttons are enabled and what the
    * move, remove and configure actions act on.
    */
   private JList uiPluginsList;

   /**
    * Holds the PluginInfo objects in the editor's order and is rebuilt wholesale by
    * populatePluginsList.
    */
   private DefaultListModel listModel;

   private PluginEditor pluginEditor = null;

   /**
    * Matched case-insensitively against file name endings by MyFileFilter in the file chooser.
    */
   private String pluginFileExtension;

   private InternationalizedText descriptionResourceKey;

   /**
    * Set by show, not by the constructor; the button labels, configureTool and the report methods
    * read this field, so they depend on show having run.
    */
   private LanguageInfo languageInfo;


   /**
    * Resource keys resolved through languageInfo.getText, not display text.
    */
   private static final String CONFIGURE_PLUGINS_TITLE    = "plugins-configure-title";
   private static final String THIS_PLUGIN_HAS_NOTHING_TO_CONFIGURE = "plugins-has-nothing-to-configure";
   private static final String NO_NEW_PLUGINS_WERE_FOUND_IN_0 = "plugins-no-new-plugins";
   private static final String INVALID_JAR_FILE = "plugins-invalid-jar-file";
   private static final String ERROR_TITLE = "plugins-error";
   private static final String COULD_NOT_LOAD_PLUGIN = "plugins-count-not-load-plugin";
   private static final String PRE_RELEASE_WARNING = "plugins-prerelease-warning-title";
   private static final String PRE_RELEASE_MESSAGE = "plugins-prerelease-warning-text";

      //-----------  button stuff  -------------

   // labels on the "Add Plugins"... "Remove Plugins"... "Configure" ... dialog buttons
   private static final String CONFIGURE = "plugins-configure";
   private static final String ADD = "plugins-add";
   private static final String REMOVE = "plugins-remove";
   private static final String OK = "okButtonText";
   private static final String CANCEL = "cancelButtonText";
   
   /**
    * Creating the editor first hands it this object as its callback. The list, model and renderer
    * are built here once and reused across show calls, while the languageInfo argument only sets
    * the renderer font and is not stored.
    */
   public PluginConfigurationDialog( PluginLord pluginLord, LanguageInfo languageInfo, String pluginFileExtension, InternationalizedText descriptionResourceKey ){
      pluginEditor = pluginLord.createPluginEditor(this);
      this.pluginFileExtension = pluginFileExtension;
      this.descriptionResourceKey = descriptionResourceKey;

      listModel = new DefaultListModel();
      uiPluginsList = new JList( listModel );
      PluginRenderer pluginRenderer = new PluginRenderer(languageInfo);
      uiPluginsList.setCellRenderer( pluginRenderer );

      setupListeners();
   }

   /**
    * Because the dialog is application-modal, setVisible(true) blocks until close hides it, so
    * show returns only after OK, Cancel, Escape or the close box. enableButtonsAppropriately must
    * follow setupUI because the buttons it toggles are created there.
    */
   public void show( Window parent, LanguageInfo languageInfo){
      this.languageInfo = languageInfo;

      dialog = new JDialog( parent , java.awt.Dialog.ModalityType.APPLICATION_MODAL );
      dialog.setSize( 460, 500 );
      dialog.setTitle( languageInfo.getText(CONFIGURE_PLUGINS_TITLE));
      setupUI();
      enableButtonsAppropriately();
      dialog.setVisible(true);
   }

   private void setupUI(){
      JPanel mainPanel = new JPanel();
      JPanel topPanel = new JPanel();

      dialog.getContentPane().add(mainPanel);
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      mainPanel.setLayout(new BoxLayout( mainPanel, BoxLayout.Y_AXIS ));
      topPanel.setLayout( new BoxLayout( topPanel, BoxLayout.X_AXIS ));

      // getRightSidePanel must run before getBottomPanel, since it creates the OK and Cancel
      // buttons that the bottom panel adds.
      topPanel.add(getListPanel());
      topPanel.add(getRightSidePanel());

      mainPanel.add(topPanel);
      mainPanel.add(getBottomPanel());

      // The close box is routed through close(false), so it behaves like Cancel instead of letting
      // Swing close the window directly.
      dialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

      dialog.addWindowListener( new WindowAdapter(){
         public void windowClosing( WindowEvent e){
            close(false);
         }
      });

      // If escape key is hit it closes the dialog
      dialog.getRootPane().registerKeyboardAction(new ActionListener(){
         public void actionPerformed(ActionEvent actionEvent){
            close(false);
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      // Centres on the parent passed to show; with a null owner, setLocationRelativeTo centres on
      // the screen.
      dialog.setLocationRelativeTo( dialog.getOwner() );

      initializeDragNDrop();
   }

   /**
    * Hides rather than disposes the dialog; with save true the editor's save runs first, so OK is
    * the only path that calls it.
    */
   private void close(boolean save){
      if( save ){
         pluginEditor.save();
      }
      dialog.setVisible(false);
   }

   private JPanel getListPanel(){
      JPanel panel = new JPanel();
      JScrollPane scroll = new JScrollPane( uiPluginsList );

      panel.setLayout( new BorderLayout());
      panel.add(scroll, BorderLayout.CENTER);
      // Filled here so the list has content before the dialog becomes visible.
      populatePluginsList();
      return panel;
   }

   private void populatePluginsList(){
      // The selection is captured before clearing and restored afterwards by equality lookup, so a
      // plugin still in the editor's list stays selected even if it moved: if B was selected at
      // index 1 and is moved to index 0, index 0 becomes selected.
      Object[] previouslySelectedValues = uiPluginsList.getSelectedValues();
      listModel.removeAllElements();

      Iterator<PluginInfo> pluginsIterator = pluginEditor.getPlugins().iterator();
      while(pluginsIterator.hasNext()){
         PluginInfo plugin = pluginsIterator.next();
         listModel.addElement(plugin);
      }
      selectPlugins(previouslySelectedValues);
   }

   /**
    * Adds to the current selection rather than replacing it; entries not found in the model
    * (indexOf gives -1) are skipped, and a null array does nothing.
    */
   private void selectPlugins(Object[] pluginInfoArray ){

      if( pluginInfoArray == null)
        return;

      for( Object object : pluginInfoArray ){
         int indexOfObject = listModel.indexOf(object);
         if ( indexOfObject != -1 )
            uiPluginsList.addSelectionInterval(indexOfObject, indexOfObject);
      }
   }

   private JPanel getRightSidePanel(){

      // The Y-axis button column is wrapped in a default FlowLayout panel, so it keeps its
      // preferred size instead of stretching to the list's height.
      JPanel mainPanel = new JPanel();
      JPanel panel = new JPanel();

      mainPanel.add( panel );
      panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ));
      addButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo,ADD){
         public void actionPerformed(ActionEvent e){
            addPlugins();
         }
      },languageInfo, 1);

      removeButton = new InternationalizedButton(new InternationalizedAbstractAction( languageInfo,REMOVE){
         public void actionPerformed(ActionEvent e){
            removePlugins( getSelectedPlugins() );
         }
      },languageInfo, 1);

      okButton = new InternationalizedButton(new InternationalizedAbstractAction( languageInfo,OK){
         public void actionPerformed(ActionEvent e){
            close(true);
         }
      },languageInfo, 1);
      cancelButton = new InternationalizedButton(new InternationalizedAbstractAction( languageInfo, CANCEL){
         public void actionPerformed(ActionEvent e){
            close(false);
         }
      },languageInfo, 1);

      configureButton = new InternationalizedButton(new InternationalizedAbstractAction( languageInfo,CONFIGURE){
         public void actionPerformed(ActionEvent e){
            configureTool( getSelectedPlugin() );
         }
      },languageInfo, 1);

      // Icon-only button: the action gets an image resource path and no text key. It passes the
      // selected plugins, in list order, to the editor's moveBefore.
      makeHigherPriorityButton = new InternationalizedBuilderButton(new InternationalizedJavaResourceAbstractAction(languageInfo, null, "/resources/general/move-up.png", null, null, null ){
         public void actionPerformed(ActionEvent e){
            pluginEditor.moveBefore(getSelectedPluginsList());
         }
      }, languageInfo,SwingConstants.LEFT);

      makeLowerPriorityButton = new InternationalizedBuilderButton(new InternationalizedJavaResourceAbstractAction( languageInfo, null,"/resources/general/move-down.png",null,null, null){
         public void actionPerformed(ActionEvent e){
            pluginEditor.moveAfter(getSelectedPluginsList());
         }
      }, languageInfo, SwingConstants.LEFT);

      panel.add(addButton);
      panel.add( Box.createVerticalStrut(5));
      panel.add(removeButton);
      panel.add( Box.createVerticalStrut(5));
      panel.add(configureButton);
      panel.add( Box.createVerticalStrut(20));

      panel.add(makeHigherPriorityButton);
      panel.add(makeLowerPriorityButton);

      panel.setBorder( BorderFactory.createEmptyBorder(0,10,0,0));

      // Add and Remove take Configure's preferred size as their preferred, minimum and maximum
      // size, so BoxLayout neither grows nor shrinks them and the three buttons line up with equal
      // widths.
      Dimension sideButtonSize = configureButton.getPreferredSize();

      addButton.setPreferredSize( sideButtonSize );
      removeButton.setPreferredSize( sideButtonSize );

      addButton.setMinimumSize( sideButtonSize );
      removeButton.setMinimumSize( sideButtonSize );

      addButton.setMaximumSize( sideButtonSize );
      removeButton.setMaximumSize( sideButtonSize );

      return mainPanel;
   }

   private JPanel getBottomPanel(){
      JPanel panel = new JPanel();

      panel.add(okButton);
      panel.add( Box.createHorizontalStrut(10));
      panel.add( cancelButton);

      panel.setBorder( BorderFactory.createEmptyBorder(10,0,0,0));

      return panel;
   }

   private void setupListeners(){
      // A double-click configures the selected plugin, the same as the Configure button; because
      // configureTool ignores null, a double-click with nothing selected does nothing.
      uiPluginsList.addMouseListener( new MouseAdapter(){
         public void mouseClicked( MouseEvent e){
            if( e.getClickCount() == 2 ){
               configureTool(getSelectedPlugin());
            }
         }
      });

      // Registered once in the constructor, so button states follow every selection change,
      // including changes caused by repopulating the list.
      uiPluginsList.addListSelectionListener( new ListSelectionListener(){
         public void valueChanged(ListSelectionEvent e){
            enableButtonsAppropriately();
         }
      });
   }

   /**
    * If the chooser is cancelled, files is null and is passed to the editor unchanged. Whatever
    * list the editor returns becomes the new selection, and a null result leaves the selection
    * alone.
    */
   private void addPlugins(){
      File[] files = promptUserForPluginFile();
      List<PluginInfo> pluginInfoList = pluginEditor.addPlugins(files);
      selectPlugins(pluginInfoList);
   }

   /**
    * Unlike the array overload this replaces the selection, so only the newly added plugins end up
    * selected.
    */
   private void selectPlugins(List<PluginInfo> plugins){
      if ( plugins == null )
         return;

      uiPluginsList.clearSelection();
      selectPlugins( plugins.toArray() );
   }

   /**
    * Walks up from base/extras/add-ons until an existing path is found. If only base/extras
    * exists, it returns that. If nothing on the path exists, it stops at the topmost ancestor,
    * whose getParentFile is null.
    */
   private File getStartingDirectoryForAdd(){
      File addOnsDirectory = new File( CJProduct.getBaseDir(), "extras" + File.separator + "add-ons");
      while (!addOnsDirectory.exists() && ( addOnsDirectory.getParentFile() != null ))
         addOnsDirectory = addOnsDirectory.getParentFile();
      return addOnsDirectory;
   }

   /**
    * Returns the first selected plugin, or null when nothing is selected.
    */
   private PluginInfo getSelectedPlugin(){
      return (PluginInfo)uiPluginsList.getSelectedValue();
   }

   /**
    * Copies the selection, in ascending index order, into a typed list for the editor's move
    * methods; the list is empty when nothing is selected.
    */
   private List<PluginInfo> getSelectedPluginsList(){
      List<PluginInfo> plugins = new ArrayList<PluginInfo>();

      Object[] selectedValues = uiPluginsList.getSelectedValues();

      if ( selectedValues != null )
         for( Object selectedValue : selectedValues ){
            plugins.add( (PluginInfo)selectedValue );
         }

      return plugins;
   }

   private Object[] getSelectedPlugins(){
      return uiPluginsList.getSelectedValues();
   }

   /**
    * Only plugins that report isConfigurable and are SwingBasedPlugin instances open their own
    * configuration, with this dialog as parent. A configurable plugin of another type gets the
    * same nothing-to-configure message as a non-configurable one.
    */
   private void configureTool(PluginInfo plugin){
      if( plugin == null )
         return;
      if( plugin.getPlugin().isConfigurable() && plugin.getPlugin() instanceof SwingBasedPlugin){
         ((SwingBasedPlugin)plugin.getPlugin()).configure(dialog);
      }
      else{
         String message = languageInfo.getText(THIS_PLUGIN_HAS_NOTHING_TO_CONFIGURE);
         JOptionPane.showMessageDialog( dialog, message );
      }
   }

   /**
    * Each entry is handed to the editor one at a time; the visible list changes only when the
    * editor calls pluginsChanged.
    */
   private void removePlugins(Object[] pluginsToRemove){
      if ( pluginsToRemove == null )
         return;

      for( Object aPluginsToRemove : pluginsToRemove ){
         PluginInfo plugin = (PluginInfo)aPluginsToRemove;
         pluginEditor.removePlugin(plugin);
      }
   }

   /**
    * Add and Remove are never disabled here. With no selection, both move buttons and Configure
    * are off. With several selected, both moves are on and Configure is off. With exactly one,
    * position and configurability decide.
    */
   private void enableButtonsAppropriately(){

      int[] selectedIndices = uiPluginsList.getSelectedIndices();

       //no selections
      if (  selectedIndices == null ||  selectedIndices.length == 0 ){
         makeLowerPriorityButton.setEnabled(false);
         makeHigherPriorityButton.setEnabled(false);
         configureButton.setEnabled(false);
         return;
      }

       // there are selections
      if( selectedIndices.length > 1){
         makeLowerPriorityButton.setEnabled(true);
         makeHigherPriorityButton.setEnabled(true);
         configureButton.setEnabled(false);
         return;
      }

      //one selection only
      int index = selectedIndices[0];
      // With three plugins, index 0 disables up, index 2 disables down (2 < 3-1 is false), and
      // index 1 enables both.
      makeLowerPriorityButton.setEnabled(index < pluginEditor.getPlugins().size()-1);
      makeHigherPriorityButton.setEnabled(index > 0);

      PluginInfo selectedPlugin = (PluginInfo)listModel.getElementAt( index );
      // Enabled from isConfigurable alone, so a configurable plugin that is not Swing-based still
      // reaches configureTool's fallback message.
      configureButton.setEnabled( selectedPlugin.getPlugin().isConfigurable() );
   }

   /**
    * Directories are always accepted so the user can navigate, and hidden files are excluded.
    * Other files pass when their lowercased name ends with the lowercased extension, so Tool.JAR
    * matches an extension of jar.
    */
   private class MyFileFilter extends FileFilter {

      private String extension, description;
      public MyFileFilter( String extension, String description ){
         this.extension = extension.toLowerCase();
         this.description = description;
      }


      public boolean accept(File file) {
         if ( file.isDirectory() )
            return true;

         if( file.isHidden() )
            return false;

         return file.getName().toLowerCase().endsWith( extension );
      }

      public String getDescription() {
         return description;
      }
   }

   /**
    * Editor callback that rebuilds the list from the editor, keeping the selection on plugins that
    * are still present.
    */
   public void pluginsChanged() {
      populatePluginsList();
   }

   /**
    * The resource pattern's {0} placeholder receives only the file's name, not its path.
    */
   public void reportNoNewPlugins(File file){
      String pattern =  languageInfo.getText(NO_NEW_PLUGINS_WERE_FOUND_IN_0);
      String message = MessageFormat.format( pattern, file.getName() );
      JOptionPane.showMessageDialog(dialog, message);
   }

   public void reportInvalidPlugin(File file){
      String message = languageInfo.getText(INVALID_JAR_FILE);
      String title = languageInfo.getText(ERROR_TITLE);
      JOptionPane.showMessageDialog( dialog, message, title, JOptionPane.ERROR_MESSAGE );
   }

   /**
    * The throwable's message becomes the dialog body, under the could-not-load title.
    */
   public void reportUnknownErrorOccurredLoadingPlugin(Throwable throwable){
      String title = languageInfo.getText(COULD_NOT_LOAD_PLUGIN);
      JOptionPane.showMessageDialog( dialog, throwable.getMessage(), title, JOptionPane.ERROR_MESSAGE );
   }

   /**
    * Returns null when the user does not approve the chooser; otherwise it returns the selected
    * files, possibly several since multi-selection is on. The plugin filter is both added and made
    * current, so the chooser opens filtered yet the user can switch filters.
    */
   public File[] promptUserForPluginFile(){
      JFileChooser chooser = new JFileChooser( getStartingDirectoryForAdd() );
      chooser.setMultiSelectionEnabled(true);

      String description = descriptionResourceKey.getText(languageInfo);
      MyFileFilter myFileFilter = new MyFileFilter( pluginFileExtension, description );
      chooser.addChoosableFileFilter( myFileFilter );
      chooser.setFileFilter( myFileFilter );

      if( chooser.showOpenDialog( dialog ) != JFileChooser.APPROVE_OPTION )
         return null;

      return chooser.getSelectedFiles();
   }

   public void warnUserOfPrereleasePlugin(){
      String pattern = languageInfo.getText(PRE_RELEASE_MESSAGE);
      // The message pattern's {0} is filled with the vendor name for the current locale's language
      // code.
      String message = MessageFormat.format(pattern, CJProduct.getVendorName( languageInfo.getLocale().getLanguage() ));
      String title = languageInfo.getText(PRE_RELEASE_WARNING);
      JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.WARNING_MESSAGE );
   }

   /**
    * A single label is reused for every cell, and it is made opaque so the selection or list
    * background set below actually paints.
    */
   private class PluginRenderer implements ListCellRenderer {
      private JLabel label = new JLabel();

      public PluginRenderer(LanguageInfo languageInfo){
         label.setOpaque(true);
         label.setFont(languageInfo.getFont());
      }

      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {

         // Assumes every model element is a PluginInfo, which holds because populatePluginsList
         // adds nothing else.
         PluginInfo pluginInfo = (PluginInfo)value;
         label.setText( pluginInfo.getPlugin().getName() );

         if( isSelected ){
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
    * Runs on every show because each call creates a new dialog. The dialog and the list share one
    * listener, so a drop on either adds plugins the same way.
    */
   private void initializeDragNDrop(){
      MyDropTargetListener myDropTargetListener = new MyDropTargetListener();
      dialog.setDropTarget( new DropTarget( dialog, myDropTargetListener));
      uiPluginsList.setDropTarget(new DropTarget( uiPluginsList, myDropTargetListener));
   }

   private class MyDropTargetListener implements DropTargetListener {

      public void dragEnter(DropTargetDragEvent dtde) {

      }

      public void dropActionChanged(DropTargetDragEvent dtde) {

      }

      public void dragExit(DropTargetEvent dte) {
      }

      /**
       * Only link drags are accepted, matching getFiles, which rejects drops whose source does not
       * offer linking.
       */
      public void dragOver(DropTargetDragEvent dtde) {
         //accepts only link operations
         dtde.acceptDrag( DnDConstants.ACTION_LINK );
      }

      /**
       * If getFiles yields nothing, the editor is not called. Dropped paths that do not exist are
       * skipped, the remaining files go to the editor as if chosen in the file chooser, and the
       * returned plugins become the selection.
       */
      public void drop(DropTargetDropEvent dtde) {

         String[] arguments = getFiles(dtde);

         if(arguments == null || arguments.length == 0)
            return;

         List<File> files = new ArrayList<File>();


         for(String argument : arguments){

            File file = new File(argument);
            if(file.exists()){
               files.add(file);
            }
         }

         File[] fileArray = new File[files.size()];
         files.toArray(fileArray);

         List<PluginInfo> pluginInfoList = pluginEditor.addPlugins(fileArray);
         selectPlugins(pluginInfoList);
      }

      /**
       * Returns absolute paths from the first javaFileListFlavor offered, and null when the drop
       * is rejected. The loop stops as soon as filesPaths is set. Transfer errors are printed, and
       * the method then returns whatever filesPaths holds.
       */
      public String[] getFiles(DropTargetDropEvent event){
         //Array to hold paths of the files

         String[] filesPaths = null;

         if ( ( event.getSourceActions() & DnDConstants.ACTION_LINK) != 0 ){
            event.acceptDrop( DnDConstants.ACTION_LINK );
            Transferable transferable = event.getTransferable();
            //Returns an array of DataFlavor objects indicating the flavors the data can be provided in.
            DataFlavor[] flavors = event.getCurrentDataFlavors();


            try{
               for (int flavorIndex = 0; ( flavorIndex < flavors.length ) && ( filesPaths == null ); flavorIndex ++ ){
                  DataFlavor dataFlavor = flavors[flavorIndex];
                  if ( dataFlavor.equals( DataFlavor.javaFileListFlavor ) ){
                     List fileList = (List)transferable.getTransferData(dataFlavor);
                     //Create array of paths
                     filesPaths = new String[fileList.size()];
                     for (int fileIndex = 0; fileIndex < fileList.size(); fileIndex++){
                        File file = (File)fileList.get(fileIndex);
                        filesPaths[fileIndex] = file.getAbsolutePath();
                     }
                  }
               }
            }
            catch (Exception e){
               e.printStackTrace();
            }
            event.dropComplete(false);
         }
         else {
            event.rejectDrop();
            return null;
         }
         return (filesPaths);
      }
   }
}
