package com.callazo.green.common.foundation.tipofday;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jdom.Element;

/**
 * This tip factory creates tips that use HTML as its format. It will read in the tips and correctly set the font to
 * use for the text. It also allows for two markers to be inserted into the tips that will be replaced by special
 * keywords. For example:
 *
 * ${#!+[image]myImage.png+!#}$
 *
 * The text between the ${#!+ and the +!#}$
 * will be used to instruct this factory to replace the entire marker text with the given replacement value that it
 * creates. The supported replacement parameters are defined in the static final members.
 */
public class HTMLTipFactory implements TipOfTheDayReaderWriter.TipFactory {

    /**
     * Markers are matched literally. Text between the two markers must start with one of the
     * parameter keywords.
     */
    private static final String PARAMETER_BEGIN_MARKER = "${#!+";
    private static final String PARAMETER_END_MARKER = "+!#}$";

    private static final String IMAGE_PARAMETER = "[image]";
    private static final String APP_NAME = "[appname]";

    private LanguageInfo languageInfo;
    private String applicationName;

    public HTMLTipFactory(LanguageInfo languageInfo, String applicationName) {
        this.languageInfo = languageInfo;
        this.applicationName = applicationName;
    }

    @Override
    public TipInfo createTip(Element tipElement, String tipEntryName, DataInputter tipFileDataInputter) {
        EntryInputStreamInfo tipEntry = tipFileDataInputter.getInputStream(tipEntryName);

        String rawTip = readTip(tipEntry);
        if (rawTip == null) {
            return null;
        }
        String tip    = setTipFont(languageInfo, rawTip);
        List<HTMLTipInfo.ImageReplacement> replacementInfo = new ArrayList<HTMLTipInfo.ImageReplacement>();
        String finalTip = replaceParameters(tipEntryName, tip, tipFileDataInputter, replacementInfo);

        return new HTMLTipInfo(tipEntryName, finalTip, replacementInfo);
    }

    private String readTip(EntryInputStreamInfo tipEntry) {
        try {
            // The buffer is sized from the entry's size, and reads repeat until it is filled or
            // the stream ends. The bytes are decoded as UTF-8, as the language packs are.
            byte[] buffer = new byte[tipEntry.size];
            int offset = 0;
            while (offset < buffer.length) {
                int count = tipEntry.inputStream.read(buffer, offset, buffer.length - offset);
                if (count == -1) {
                    break;
                }
                offset += count;
            }

            String rawTip = new String(buffer, StandardCharsets.UTF_8);
            rawTip        = rawTip.trim();
            return rawTip;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String setTipFont(LanguageInfo languageInfo, String rawTip) {
        // A tip shorter than five characters is compared whole, so it is taken as not HTML.
        String beginning = rawTip.substring(0, Math.min(5, rawTip.length()));
        if (!beginning.toLowerCase().equals("<html")) {
            System.out.println("Invalid tip file! Must start with '<html");
            return rawTip;
        }

        // This finds the first '>' anywhere in the tip, which is expected to close the opening
        // html tag. The font tag is inserted right after it.
        int indexOfGreaterThan = rawTip.indexOf('>');
        if (indexOfGreaterThan == -1) {
            System.out.println("Invalid tip file! doesn't have a '>'");
            return rawTip;
        }

        StringBuffer buffer = new StringBuffer(rawTip);
        buffer.insert(indexOfGreaterThan + 1, getFont(languageInfo));

        return buffer.toString();
    }

    /**
     * Loops over the tip and looks for replacement keywords. To determine how to create a replacement,
     * this method will read the entry (if it exists) and ask the given data inputter for a stream.
     * Based on the contents of the entry it will construct the appropriate replacement value.
     *
     * @param tipEntryName          The name of the tip being parameter replaced
     * @param startingTip           Tip with its contents ready to be replaced with supported keywords
     * @param tipFileDataInputter   Data inputter for finding replacement entries contained in the tips file
     * @param replacementInfo       list to collect replacement images.
     * @return The final tip contents where replacement keywords have been replaced
     */
    private String replaceParameters(String tipEntryName, String startingTip, DataInputter tipFileDataInputter, List<HTMLTipInfo.ImageReplacement> replacementInfo) {
        StringBuffer resultTip = new StringBuffer(startingTip);
        boolean keepSearching = true;

        while (keepSearching) {
            // Each pass searches from the start of the text again. This only ends because every
            // replacement removes its marker.
            int indexOfBeginParameter = resultTip.indexOf(PARAMETER_BEGIN_MARKER);
            if (indexOfBeginParameter == -1) {
                keepSearching = false;
                continue;
            }

            // The end marker is searched from the begin marker onward, so an end marker earlier in
            // the text is ignored.
            int indexOfEndParameterBeginning = resultTip.indexOf(PARAMETER_END_MARKER, indexOfBeginParameter);
            if (indexOfEndParameterBeginning == -1) {
                keepSearching = false;
                continue;

            }
            int indexOfParameterClosing = indexOfEndParameterBeginning + PARAMETER_END_MARKER.length();
            // For a marker holding "[image]a.png", this gives "[image]a.png".
            String parameterContents = resultTip.substring(indexOfBeginParameter + PARAMETER_BEGIN_MARKER.length(), indexOfEndParameterBeginning);
            if (parameterContents.startsWith(IMAGE_PARAMETER)) {
                replaceImage(tipEntryName, tipFileDataInputter, replacementInfo, resultTip, indexOfBeginParameter, indexOfParameterClosing, parameterContents);
            }
            else if (parameterContents.startsWith(APP_NAME)) {
                replaceApplicationName(resultTip, indexOfBeginParameter, indexOfParameterClosing);
            }
            else {
                // An unknown keyword stops all processing, so later markers stay in the text as
                // written.
                keepSearching = false;
            }
        }

        return resultTip.toString();
    }

    /**
     * Replaces the given image marker with the associated image
     * @param tipEntryName          The name of the tip being parameter replaced
     * @param tipFileDataInputter   Data inputter for finding replacement entries contained in the tips file
     * @param replacementInfo       Collects the image replacements
     * @param totalTipText          The tip text
     * @param indexOfBeginParameter Index of the beginning parameter marker
     * @param indexOfParameterClosing   Index of the ending parameter marker
     * @param parameterContents The parameters contents for this replacement
     */
    private void replaceImage(String tipEntryName, DataInputter tipFileDataInputter, List<HTMLTipInfo.ImageReplacement> replacementInfo, StringBuffer totalTipText, int indexOfBeginParameter, int indexOfParameterClosing, String parameterContents) {
        String imageEntryName = parameterContents.substring(IMAGE_PARAMETER.length());
        try {
            EntryInputStreamInfo entry = tipFileDataInputter.getInputStream(imageEntryName);
            if (entry == null) {
                // No image entry was found in the tips file.
                System.out.println("Missing tip of the day image entry: '" + imageEntryName + "' from '" + tipEntryName + "'");
                // A missing image is replaced with visible placeholder text instead of being
                // removed.
                totalTipText.replace(indexOfBeginParameter, indexOfParameterClosing, "<strong>[missing image entry: '" + imageEntryName + "' from '" + tipEntryName + "']</strong>");
            }
            else {
                // The recorded indexes refer to the text as it is after this deletion. Any later
                // marker that is replaced or removed shifts text behind it, which makes
                // earlier-recorded indexes stale.
                totalTipText.delete(indexOfBeginParameter, indexOfParameterClosing);
                BufferedImage image = ImageIO.read(entry.inputStream);
                replacementInfo.add(new HTMLTipInfo.ImageReplacement(image, indexOfBeginParameter, indexOfParameterClosing));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void replaceApplicationName(StringBuffer totalTipText, int indexOfBeginParameter, int indexOfParameterClosing) {
        // A null application name inserts the text "null".
        totalTipText.replace(indexOfBeginParameter, indexOfParameterClosing, applicationName);

    }

    private String getFont(LanguageInfo languageInfo) {
        // The tag ends with a backslash and '>' rather than "/>".
        return "<Font face=\"" + languageInfo.getFont().getName() + "\" \\>";
    }

}
