/*
 * Opens help pages and other addresses in the system browser. A topic is looked up in a
 * translation map and appended to a prefix. The result is turned into a file: URL with its spaces
 * escaped and handed to displayURI. displayURI uses java.awt.Desktop when it is supported and
 * otherwise runs the program named by the BROWSER environment variable. Failures are reported
 * through JOptionPane dialogs placed over the given component. The path of a chosen viewer
 * executable is kept separately in user Preferences under the HTML_VIEWER key.
 */
package com.callazo.green.common.foundation;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class HTMLViewer
{
    private final static String HTML_VIEWER_PROPERTY_KEY = "HTML_VIEWER";
    private static final String HELP_NOT_INSTALLED_MESSAGE = "Could not locate help. Please ensure help is installed.";
    private static final String PAGE_NOT_FOUND = "Could not navigate to the specified URL: ";
    private static final String INVALID_URL = "Invalid URL: ";
    public static final String COULD_NOT_LAUNCH_BROWSER = "The application could not open the system's default browser. " +
            "Set the system's BROWSER environment variable or paste the following help link into your browser.\n\n";
    private HashMap topicTranslations;
    private String prefix;

    /**
     * Leaves prefix empty, so displayPageUnderPrefixAddress uses the translated topic as the
     * whole address.
     */
    public HTMLViewer(HashMap translations){
        this.topicTranslations = translations;
        this.prefix = "";
    }
    /**
     * A null prefix becomes an empty string, so concatenating an address never produces a leading
     * "null".
     */
    public HTMLViewer(String prefix, HashMap translations){
        this(translations);
        this.prefix = prefix;
        if (this.prefix == null)
            this.prefix = "";
    }


    public String getPrefix()
    {
        return prefix;
    }

    public void setHtmlViewer(File file)
    {
        try{
            // The value is stored per user in the preference node for this class's package, so
            // every HTMLViewer instance shares it.
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            prefs.put(HTML_VIEWER_PROPERTY_KEY, file.getAbsolutePath());
        }catch (NullPointerException npe){
            System.out.println(npe.getMessage());
            npe.printStackTrace();
        }
    }

    /**
     * Paths are stored with forward slashes and get the platform separator back when read; on
     * Windows, C:\tools\view.exe is stored as C:/tools/view.exe.
     */
    public static String formatFilePathForStorage(String htmlViewerExecutableString) {
        return htmlViewerExecutableString.replace(File.separatorChar, '/');
    }
    public static String formatFilePathForUse(String htmlViewerExecutableString) {
        return htmlViewerExecutableString.replace('/', File.separatorChar);
    }
    /**
     * Returns an empty string when no viewer has been saved.
     */
    public String getHtmlViewer() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            String htmlViewerString = prefs.get(HTML_VIEWER_PROPERTY_KEY, "");
            if ( (htmlViewerString != null) && (htmlViewerString.length() > 0) )
                return formatFilePathForUse(htmlViewerString);
            else
                return "";
        } catch (NullPointerException npe){
            System.out.println(npe.getMessage());
            npe.printStackTrace();
            return "";
        }
    }
    /**
     * Returns false without showing a dialog when there is no translation map. A topic with no
     * entry, or with an empty entry, is used as it stands; with prefix "/help/" and topic "intro"
     * mapped to "intro.html", the address becomes "/help/intro.html".
     */
    public boolean displayPageUnderPrefixAddress(String topic, Component parentWindow) {
        if (topicTranslations == null)
            return false;
        String translatedTopic = (String) topicTranslations.get(topic);
        if (translatedTopic == null || translatedTopic.equals(""))
            translatedTopic = topic;
        String wholeAddress = prefix+translatedTopic;
        return displayHelpFileAtAddress(wholeAddress, parentWindow);
    }
    public boolean displayHelpFileAtAddress(String address, Component parentWindow)
    {
        if(address.equals(""))
            return helpNotFound(parentWindow);
        String formattedAddress = formatHelpFileAddress(address);
        try{
            return displayURI(formattedAddress, parentWindow);
        }catch (IOException ex){
            return helpNotFound(parentWindow);
        }
    }
    /**
     * Only spaces are escaped; "/help/my page.html" becomes "file:/help/my%20page.html".
     */
    public String formatHelpFileAddress(String address) {
        String helpURL = "file:" + address;
        return helpURL.replaceAll(" ", "%20");
    }
    private boolean helpNotFound(Component parentWindow)
    {
        JOptionPane.showMessageDialog(parentWindow, HELP_NOT_INSTALLED_MESSAGE);
        return false;
    }
    public boolean displayPageWithAbsoluteAddress(String address, Component parentComponent)
    {
        try {
            displayURI(address, parentComponent);
            return true;
        }catch (IOException ex){
            JOptionPane.showMessageDialog(parentComponent, PAGE_NOT_FOUND+address);
            return false;
        }catch (IllegalArgumentException e){
            JOptionPane.showMessageDialog(parentComponent, INVALID_URL+address);
            return false;
        }
    }

    public boolean displayURI(String address, Component parentComponent) throws IOException
    {
        boolean success = false;
        if (Desktop.isDesktopSupported()) {
            // Backslashes are turned into forward slashes before parsing, so Windows-style paths
            // form a valid URI; text that still breaks URI syntax makes URI.create throw
            // IllegalArgumentException.
            String formattedUrl = address.trim().replaceAll("\\\\", "/");
            URI uri = URI.create(formattedUrl);
            if (uri != null){
                Desktop.getDesktop().browse(uri);
                success = true;
            }
        }else{
            // Without desktop support, the raw, unformatted address is passed as a command-line
            // argument to the BROWSER program. If the launch throws, the address is shown in a
            // read-only text area so the user can copy it.
            String browserPath = System.getenv("BROWSER");
            Runtime runtime = Runtime.getRuntime();
            String[] command = new String[]{browserPath, address};   
            try {
                runtime.exec(command);
   
            } catch (Exception e) {
                e.printStackTrace();
                JTextArea displayedAddress = new JTextArea(COULD_NOT_LAUNCH_BROWSER + address);
                displayedAddress.setBackground(parentComponent.getBackground());
                displayedAddress.setEditable(false);
                JOptionPane.showMessageDialog(parentComponent, displayedAddress, "Unable to launch Browser", JOptionPane.ERROR_MESSAGE);
            }
        }
        return success;
    }
}
