package com.callazo.salamander.api.view;

import com.callazo.salamander.api.permissions.FilePermissionsGroup;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Renders, edits and saves views. Most operations act on the active view, so createNewView or
 * openView must come first. Instances come from ViewRendererProvider.provideViewRenderer().
 */
public interface ViewRendererAPI {

    /**
     * Retrieve location of the directory where webroot content is located.
     * @return the location of webroot files
     */
    String getWebrootLocation();


    /**
     * Initializes the renderer.
     * @return  true if initialization was successful
     */
    boolean initialize();

    /**
     * Shuts down the renderer.
     * @return  true if successful shutdown.
     */
    boolean stop();

    /**
     * Sets up a new empty view as active.
     * Gets the parameters for the new view via a ViewCreatorInteraction.
     *
     * @param vci the interaction that selects the type of view to be displayed
     * @return true if new view was created; false otherwise.
     */
    boolean createNewView(ViewCreatorInteraction vci);

    /**
     * Adds a symbol graphic (such as a JPG or GIF) to the activeview
     *
     * @param imageInputStream the InputStream for a symbol (JPG, BMP, GIF, etc.) for including into the active view
     * @param locale locale that the application instance is running
     * @return true if successful; false, otherwise.
     */
    boolean addSymbolToActiveView(InputStream imageInputStream, Locale locale);

    /**
     * Save the view that is currently active to a document file.
     *
     * @param saveInteraction  the interaction used to inform the user about the save
     * @param saveAs           if set; then save As semantics apply; otherwise these are save semantics.
     * @param path             the file path of the view
     * @param newTitle         whether a new title is set for the view
     * @param includeResources whether resources are included
     * @return true if save was successful;
     */
    boolean saveView(ViewSaveInteraction saveInteraction, boolean saveAs, String path, boolean newTitle, boolean includeResources);

    /**
     * Close the view that is currently active.
     *
     * @return true if close was successful;
     */
    boolean closeView();

    /**
     * Embeds the equipment.xml into the given XML root.
     *
     * @param targetRoot the XML root that will get the equipment.xml document.
     */
    void embedEquipmentXml(Element targetRoot);

    /**
     * Sets the permissions object for the view to be saved.
     * @param fileRendGen the generator of the view
     * @param permissionsGroup the permissions to set
     */
    void setPermissions(ViewFileRendererGenerator fileRendGen, FilePermissionsGroup permissionsGroup);

    /**
     * Opens the specified file.
     *
     * @param file the document file that is to be opened.
     * @param refName the reference name used to index the views
     * @param viewType the ViewType
     * @return true if open was successful;
     */
    boolean openView(File file, String refName, ViewType viewType);

    /**
     * Gets all entities in the ViewBuilder.
     *
     * @return a List with all the entities in the views.
     */
    List<ViewEntity> getViewEntities();

    /**
     * Sets the dimensions of the active View depending on viewtype with assumption of navigation tree
     *
     * @param viewType ViewType indicates desired boundaries of document.
     * @return true if setting size of view was successful
     */
    boolean setViewSizeWithNavigationTree(ViewType viewType);

    /**
     * Sets the dimensions of the active View depending on viewtype without assumption of navigation tree
     *
     * @param viewType ViewType indicates desired boundaries of document.
     * @return true if setting size of view was successful
     */
    boolean setViewSizeWithoutNavigationTree(ViewType viewType);

    /**
     * Sets the dimensions of the active View.
     *
     * @param viewType The ViewType of the view.
     * @param width    width of content portion of view
     * @param height   height of content portion of view
     * @return true if successful; false, otherwise.
     */

    boolean setViewSize(ViewType viewType, int width, int height);

    /**
     * Adds the content of the provided stream as a page in the active BACview View.
     *
     * @param inputStream the content to add
     * @throws Exception if an error occurred
     */
    void addContentToBacview(InputStream inputStream) throws Exception;

    /**
     * Creates a text control whose upper left corner is at ulCorner and returns the rectangle it
     * occupies, so the caller can place the next control below it.
     */
    Rectangle createTextControl(Point ulCorner, String text);

    /**
     * Creates a single line text control at ulCorner with the given ID and help field. Returns the
     * rectangle the control occupies.
     */
    Rectangle createSingleLineTextControl(Point ulCorner, String text, String ID, String helpField);

    /**
     * Creates a single line text control like createSingleLineTextControl, and also links it to
     * the target named by linkType and refName. Returns the rectangle the control occupies.
     */
    Rectangle createSingleLineTextControlWithLink(
            Point ulCorner,
            String text,
            String ID,
            String helpField,
            String linkType,
            String refName);

    /**
     * Adds the provided alarm to the active BACview.
     *
     * @param alarm the alarm to add
     * @return true if successful; otherwise, false.
     */
    boolean addSingleAlarmToActiveBacview(ViewRendererAPI.GenericBacviewAlarm alarm);

    /**
     * Adds each alarm in the provided list to the active BACview.
     *
     * @param alarms the alarms to add
     * @return true if successful; otherwise, false.
     */
    boolean addListOfAlarmsToActiveBacview(List<ViewRendererAPI.GenericBacviewAlarm> alarms);

    /**
     * Accesses the stream of an entry in a CJV file.
     *
     * @param entryName the name of the entry.
     * @return the stream of the entry
     */
    public InputStream streamCjvEntry(byte[] entryName) throws Exception;

    /**
     * Extracts a preview image from a .cjv file.
     *
     * @param cjvFilePath - file path to the .cjv file
     * @param entry       - the image entry
     * @return the preview image file
     */
    File extractPreviewImage(File cjvFilePath, File entry) throws Exception;


    /*
     * Determines the target resolution from the given stream.
     */
    Dimension getTargetResolution(InputStream stream) throws Exception;

    /**
     * Returns the paths of the images used by the renderer.
     */
    public List<String> getImagePaths();

    /**
     * Shows the renderer's user interface.
     */
    void showUI();

    /**
     * Contains fields to identify the alarm and its characteristics that is to be added to BACview documents.
     */
    public interface GenericBacviewAlarm {

        /***
         * Get the unique alarmID that identifies this alarm.
         * @return the alarm ID of this alarm.
         */
        public String getAlarmID();

        /**
         * Sets the unique alarmID.
         * @param newAlarmID the new alarm ID value to set for this alarm.
         */
        public void setAlarmID(String newAlarmID);
        /**
         * Returns the description shown for this alarm.
         */
        public String getDescription();

        /**
         * Returns whether the alarm sounds a horn.
         */
        public boolean useHorn();
    }
}
