package com.callazo.green.common.foundation.tipofday;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.ArchiveDataInputter;
import com.callazo.green.common.foundation.serialize.ArchiveDataOutputter;
import com.callazo.green.common.foundation.serialize.DataIOUtility;
import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * TipOfTheDayReaderWriter is intended as the reader and writer for extracting tips from an archived tips file
 * and writing out the tips file from the tips and their configuration.
 *
 * The tips are described by an XML manifest which lists the tips and their configuration.
 */
public class TipOfTheDayReaderWriter {

    /**
     * This is the manifest name which is also then reserved name for the tip of the day files. Tip file entry
     * names cannot be the same as this manifest file name.
     */
    private static final String MANIFEST_FILE_NAME = "manifest.xml";

    /**
     * The file extension for the tip of the day files
     */
    public static final String TIPS_FILE_EXTENSION = ".tips";

    /**
     * Each tip element in the manifest names its entry in the archive through this attribute.
     */
    private static final String TIP_ENTRY_ATTRIBUTE = "tip-entry";

    private static final String TIP_TAG = "tip";

    /**
     * Entry point for stand alone creation of tips files. Expects to receive two arguments.
     * The first is the directory full of the files to be packaged into the archived tips file.
     * The second argument is the location in the file system where the created tips file will be saved.
     *
     * @param arguments Two arguments. (1) the source of the tips directory (2) the desired destination file pathname
     */
    public static void main(String arguments[]) {
        if (arguments == null || arguments.length < 2) {
            System.out.println("Must pass in arguments. The first is the source of tips directory. The second is the destination file.");
            return; // Make sure number of arguments is correct
        }

        File tipsDirectory = new File(arguments[0]);
        File destinationFile = new File(arguments[1]);
        packageTips(tipsDirectory, destinationFile);
    }

    /**
     * Creates a tips file from the file contents and internal manifest file in the target directory.
     *
     * @param tipsDirectory   directory which contains the files to archive
     * @param destinationFile destination file name target for the writing of the tips file
     */
    public static void packageTips(File tipsDirectory, File destinationFile) {
        if (!tipsDirectory.exists() || !tipsDirectory.isDirectory()) {
            System.out.println("Invalid tips directory: " + tipsDirectory.getAbsolutePath());
            return;
        }

        File manifestFile = new File(tipsDirectory, MANIFEST_FILE_NAME);
        if (!manifestFile.exists()) {
            System.out.println("Cannot package tips. Manifest missing!");
            return;
        }

        // Appends or corrects the ".tips" extension.
        destinationFile = FileHelper.ensureFileHasCorrectExtensionAndCase(destinationFile, ".tips", false);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destinationFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        ArchiveDataOutputter archiveDataOutputter = new ArchiveDataOutputter(fileOutputStream);

        int filesWritten = 0;
        File[] files = tipsDirectory.listFiles();
        for (int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
            File file = files[fileIndex];
            // All plain visible files are archived, including the manifest itself.
            if (file.isHidden() || !file.isFile()) continue;

            if (DataIOUtility.writeFileEntry(archiveDataOutputter, file, file.getName())) {
                ++filesWritten;
            }
        }

        if (filesWritten == 0) {
            // With nothing written, the outputter is never closed and an empty file is left
            // behind.
            FileHelper.closeQuiet(fileOutputStream);
            System.out.println("No tips to write out!");
            return;
        }

        FileHelper.closeQuiet(archiveDataOutputter);
        FileHelper.closeQuiet(fileOutputStream);
    }

    public static List<TipInfo> readTipFile(File tipFile, TipFactory tipFactory) {
        List<TipInfo> orderedTips  = new ArrayList<TipInfo>();
        FileInputStream fileInputStream = null;
        ArchiveDataInputter archiveDataInputter = null;
        try {
            fileInputStream = new FileInputStream(tipFile);
            archiveDataInputter = new ArchiveDataInputter(fileInputStream);

            Document document = getManifestEntryDocument(archiveDataInputter);
            parseTips(document, archiveDataInputter, orderedTips, tipFactory);
        } catch (Exception e) {
            e.printStackTrace();
            return orderedTips;
        } finally {
            FileHelper.closeQuiet(archiveDataInputter);
            FileHelper.closeQuiet(fileInputStream);
        }
        return orderedTips;
    }

    /**
     * Locates the manifest entry and reads its XML contents into a JDOM document.
     *
     * @param dataInputter for extracting the input stream from the binary tips file
     * @return The XML document from the manifest file, or null if no information could be found
     */
    private static Document getManifestEntryDocument(DataInputter dataInputter) {
        if (dataInputter != null) {
            EntryInputStreamInfo manifestStreamInfo = dataInputter.getInputStream(MANIFEST_FILE_NAME);
            if (manifestStreamInfo != null) {
                try {
                    SAXBuilder builder = new SAXBuilder();
                    // Keep the manifest from pulling in external entities or DTDs
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    // Returns null on a parse failure, so parseTips adds nothing.
                    return builder.build(manifestStreamInfo.inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Creates the tips and properly enters them into the orderedTips
     *
     * @param document      The manifest information where the reading of the tip files can take place
     * @param dataInputter  The data inputter
     * @param orderedTips   Will collect the created tip info objects and add them to this reference.
     * @param tipFactory    The entity that knows how to properly create the kinds of tips that this
     *                      data format supports.
     */
    private static void parseTips(Document document, DataInputter dataInputter, List<TipInfo> orderedTips, TipFactory tipFactory) {
        if (document == null) {
            return;
        }

        List<Element> tipsElementList = document.getRootElement().getChildren(TIP_TAG);
        for (Element element : tipsElementList) {
            // A missing attribute passes null as the entry name to the factory.
            String tipEntry = element.getAttributeValue(TIP_ENTRY_ATTRIBUTE);
            TipInfo tipInfo = tipFactory.createTip(element, tipEntry, dataInputter);
            // Tips for which the factory returns null are skipped, so the list order follows the
            // manifest minus the skipped tips.
            if (tipInfo != null) {
                orderedTips.add(tipInfo);
            }
        }
    }

    public static interface TipFactory {
        public TipInfo createTip(Element tipElement, String tipEntryName, DataInputter tipFileDataInputter);
    }
}
