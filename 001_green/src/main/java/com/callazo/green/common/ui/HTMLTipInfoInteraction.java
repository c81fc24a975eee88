package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.TipOfTheDay;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.prefs.Preferences;

import org.jdom.Element;

/**
 * Per-module tip settings kept in the user Preferences node for this package, each key prefixed
 * with the preferencesID given to the constructor.
 */
public class HTMLTipInfoInteraction implements TipOfTheDay.TipInfoInteraction
{
    // these are appended to the passed in preferencesID
    private static final String IS_ENABLED = "-is-enabled-at-startup";
    private static final String TIP_FILE_ATTRIBUTE = "tip-file";
    private static final String LAST_TIP_INDEX = "-last-tip-index";
    private static final String VERSION = "-version";

    /**
     * Index of the last shown tip; -1 when nothing was stored for the current version.
     */
    private int lastTipIndex = 0;

    private String preferencesID;

    public HTMLTipInfoInteraction(String preferencesID, int version)
    {
        this.preferencesID = preferencesID;

        Preferences prefs = Preferences.userNodeForPackage(getClass());

        // Defaulting to the passed version means a first run never counts as a version change, so
        // the stored index is read, yielding -1.
        int lastUsedVersion = prefs.getInt(preferencesID + VERSION, version);
        if (lastUsedVersion != version)
        {
            lastTipIndex = 0;
            // A new version resets both the field and the stored index to 0 so tips start over.
            setLastTipIndex(0);
        }
        else
        {
            // Stored index is read as is; it is not checked against the number of tips.
            lastTipIndex = prefs.getInt(preferencesID + LAST_TIP_INDEX, -1);
        }

        // remember the version so that a later version change resets the tip index
        prefs.putInt(preferencesID + VERSION, version);
    }

    /**
     * Create a properly formated TipInfo for the passed in element from the xml file.  This elements
     * contains tip specific information.
     *
     * @param element  The jdom element representing the tip
     * @param tipDirectory  The directory for the current tip xml file
     * @return TipInfo The default implementation is to return HTMLTipInfo.
     */
    public TipOfTheDay.TipInfo createTip(Element element, File tipDirectory)
    {
        // The tip file name comes from the "tip-file" attribute and is resolved relative to the
        // directory of the tip XML file.
        String tipFileName = element.getAttributeValue(TIP_FILE_ATTRIBUTE);

        File tipFile = new File(tipDirectory, tipFileName);

        return new HTMLTipInfo(tipFile);
    }

    /**
     * Is the TipOfTheDay to be displayed at statup
     *
     * @return boolean
     */
    public boolean isEnabledAtStartup()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        return prefs.getBoolean(preferencesID + IS_ENABLED, true);
    }

    /**
     * Should the TipOfTheDay be displayed at startup
     *
     * @param enabled
     */
    public void setEnabledAtStartup(boolean enabled)
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        prefs.putBoolean(preferencesID + IS_ENABLED, enabled);
    }

    /**
     * What was the last selected Tip for this module
     *
     * @return int
     */
    public int getLastTipIndex()
    {
        return lastTipIndex;
    }

    /**
     * Set the Tip that should be selected for the next time the application is run.
     *
     * @param index  must be less than the number of tips
     */
    public void setLastTipIndex(int index)
    {
        // store the ID in preferences, so that across multiple application runs we only show different tip
        lastTipIndex = index;

        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.putInt(preferencesID + LAST_TIP_INDEX, index);
    }

    /**
     * Used to manage loading and presenting the tip.  This tip is authored
     * in basic HTML.  A font tag for the current language is inserted right
     * after the opening &lt;html&gt; tag.
     * <br><br>
     * Embedded parameters start with "${#!+" and end with "+!#}$".  The
     * parameter <code>image-directory</code> is replaced with "file:\\\" followed
     * by the absolute path of the directory containing the tip file.  A sample
     * use of this parameter is shown below:
     * <br><br>
     * <code>
     *     &lt;img src="${#!+image-directory+!#}$\example.gif" /&gt;
     * </code>
     * <br><br>
     * Any other parameter is removed and ends the replacement of parameters.
     */
    private class HTMLTipInfo implements TipOfTheDay.TipInfo
    {
        private static final String PARAMETER_BEGIN_MARKER = "${#!+";
        private static final String PARAMETER_END_MARKER = "+!#}$";
        private static final String IMAGE_DIRECTORY_PARAMETER = "image-directory";
        private static final String FONT_PARAMETER = "font";

        private String rawTip = null;
        private File tipFile;

        public HTMLTipInfo(File tipFile)
        {
            this.tipFile = tipFile;
        }

        /**
         * The file is read at most once per instance; later calls reuse rawTip but redo the font
         * and parameter steps for the given language.
         */
        public Object getTip(LanguageInfo languageInfo)
        {
            // If reading fails rawTip stays null, so the next call tries again.
            if (rawTip == null && !readTip())
                return "";

            String tip = setTipFont(languageInfo);
            return replaceNextParameter(tip, languageInfo);
        }

        /**
         * Set the tip font in the returned tip.
         *
         * @param languageInfo  language to find the appropriate font
         * @return String representing the raw tip with the font for the current locale
         */
        private String setTipFont(LanguageInfo languageInfo)
        {
            // Compares at most the first five characters, so a tip shorter than five characters
            // fails the check instead of throwing.
            String beginning = rawTip.substring(0, Math.min(5, rawTip.length()));
            if (!beginning.toLowerCase().equals("<html"))
            {
                System.out.println("Invalid tip file! Must start with '<html");
                return rawTip;
            }

            // The font tag goes right after the first '>' in the text, which is the end of the
            // opening html tag when the file starts with "<html".
            int indexOfGreaterThan = rawTip.indexOf('>');
            if (indexOfGreaterThan == -1)
            {
                System.out.println("Invalid tip file! doesn't have a '>'");
                return rawTip;
            }

            StringBuffer buffer = new StringBuffer(rawTip);
            buffer.insert(indexOfGreaterThan + 1, getFont(languageInfo));
            return buffer.toString();
        }

        /**
         * Load the tip from the file system
         *
         */
        private boolean readTip()
        {
            try
            {
                FileInputStream fileInputStream = new FileInputStream(tipFile);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                // The buffer is sized from the file length; a single read call fills it, and the
                // bytes are decoded with the platform default charset.
                byte[] unzippedByteArray = new byte[(int) tipFile.length()];
                bufferedInputStream.read(unzippedByteArray, 0, unzippedByteArray.length);
                rawTip = new String(unzippedByteArray);
                // Trimming lets leading whitespace in the file pass the "<html" check.
                rawTip = rawTip.trim();
                bufferedInputStream.close();
                fileInputStream.close();

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * During the loading of the tip, any parameters which exist and are discovered should be replaced
         * with the appropriate string.
         *
         * @param startingTip String representing the beginning point for replacing parameters
         * @param languageInfo Current language information
         */
        private String replaceNextParameter(final String startingTip, LanguageInfo languageInfo)
        {
            String resultTip = startingTip;
            boolean keepSearching = true;
            while (keepSearching)
            {
                int indexOfBeginParameter = resultTip.indexOf(PARAMETER_BEGIN_MARKER);
                if (indexOfBeginParameter == -1)
                {
                    keepSearching = false;
                    continue;
                }

                // The end marker is searched from the begin marker on, so an earlier stray end
                // marker is ignored.
                int indexOfEndParameter = resultTip.indexOf(PARAMETER_END_MARKER, indexOfBeginParameter);
                if (indexOfEndParameter == -1)
                {
                    keepSearching = false;
                    continue;
                }

                // null out the parameter
                int indexOfParameterClosing = indexOfEndParameter + PARAMETER_END_MARKER.length();

                String contents = resultTip.substring(indexOfBeginParameter + PARAMETER_BEGIN_MARKER.length(),
                                                      indexOfEndParameter);

                String newContents = "";
                // Matched with startsWith, so any contents beginning with "image-directory" count
                // as that parameter.
                if (contents.startsWith(IMAGE_DIRECTORY_PARAMETER))
                {
                    // For a tip in C:\tips\a.html this yields "file:\\\C:\tips", to which the tip
                    // appends a file name.
                    newContents = "file:\\\\\\" + tipFile.getParentFile().getAbsolutePath();
                }
                else
                {
                    // An unknown parameter is still removed below, but replacement stops after it,
                    // leaving any later markers in the text.
                    keepSearching = false;
                }

                StringBuffer buffer = new StringBuffer(resultTip);
                buffer.replace(indexOfBeginParameter, indexOfParameterClosing, newContents);

                resultTip = buffer.toString();
            }

            return resultTip;
        }

        /**
         * Returns a string which represents the matching font for this language.  The
         * font should allow users localize the font for the tip.
         *
         * @param languageInfo Current language be used to retrieve current font
         * @return String Font family should be surrounded by quotes
         */
        private String getFont(LanguageInfo languageInfo)
        {
            // Font name comes from the current language so the tip text uses that language's font.
            return "<Font face=\"" + languageInfo.getFont().getName() + "\" \\>";
        }
    }
}
