/*
 * Builds the JSP pages for interop graphics archives, which are zip files with a .graphic
 * extension kept in the system graphics directory. Each archive has every non-XML entry extracted
 * into the lvl5 output directory, and its same-named XML entry is run through one XSL transform to
 * produce a matching JSP. buildGraphicPages handles every archive found, while buildGraphicPage
 * handles a single given file, and both share buildGraphicPageHelper. The transformer is built
 * first, so a bad stylesheet stops the whole run before any file is touched.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.xml.XslTransformer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Generates system graphic jsp pages for mnet type systems.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "MagicCharacter", "UtilityClass", "ClassNamePrefixedWithPackageName"})
public class CMnetGraphicsPageBuilder_lvl5 {
    // Tracer whose general flag gates every error message written by this class.
    private static final CJTrace trace = new CJTrace(CMnetGraphicsPageBuilder_lvl5.class);
    private static final String XML_EXTENSION = "xml";
    private static final String JSP_EXTENSION = "jsp";
    private static final String INTEROP_GRAPHICS_EXTENSION = "graphic";
    private static final String DIRECTORY_GRAPHICS = "graphics";
    private static final String DIRECTORY_LVL5 = "lvl5";
    private static final String DIRECTORY_XSL = "xsl";
    // Stylesheet looked up under the product XML files directory in xsl/lvl5.
    private static final String FILE_INTEROP_GRAPHICS_XSL = "InteropGraphicsPage.xsl";

    /**
     * Finds and builds the jsp pages for interop graphics.
     * @throws PageNotMadeException indicates that the pages for interop graphics could not be generated.
     */
    public static void buildGraphicPages() throws PageNotMadeException {
        // Building the transformer before listing files means a stylesheet configuration failure
        // throws PageNotMadeException and no archive is processed.
        final XslTransformer jspTransformer = getXSLTransform();

        final File systemGraphicsJSPDestinationDir = getDestinationDir();

        // listFiles returns null when the graphics directory is missing or cannot be read, so the
        // null check turns that case into a run that builds nothing.
        final File[] systemGraphicsFiles = findGraphicsFiles();
        if (systemGraphicsFiles != null) {
            for (int index = 0; index < systemGraphicsFiles.length; index++) {
                final File aGraphicsFile = systemGraphicsFiles[index];
                // The failure was already traced inside the helper, so the loop simply goes on to
                // the next archive.
                try {
                    buildGraphicPageHelper(aGraphicsFile, systemGraphicsJSPDestinationDir, jspTransformer);
                } catch (PageNotMadeException pnme) {
                    // Already traced; one bad graphics file does not stop the others.
                }
            }
        }
    }

    /**
     * Builds the jsp page for the specified interop graphics file.
     * @param aGraphicsFile is the interop graphics file to use to generate the jsp page.
     * @throws PageNotMadeException if the page for the graphics file could not be generated.
     */
    public static void buildGraphicPage(final File aGraphicsFile) throws  PageNotMadeException {
        // Creates a new transformer on every call, so a batch should go through buildGraphicPages,
        // which reuses one.
        final File systemGraphicsJSPDestinationDir = getDestinationDir();
        buildGraphicPageHelper(aGraphicsFile, systemGraphicsJSPDestinationDir, getXSLTransform());
    }

    // Every failure inside is traced and thrown; buildGraphicPages catches it so one bad graphics
    // file does not stop the others.
    private static void buildGraphicPageHelper(final File aGraphicsFile, final File destDir,
                                               final XslTransformer jspTransformer) throws PageNotMadeException {

	    // Extraction failures are only traced, so a broken archive still goes on to the transform
	    // attempt below, and that attempt reports the error.
	    extractGraphicFiles(aGraphicsFile, destDir);
        // For example, boiler.graphic gives boiler, so the entry read is boiler.xml and the page
        // written is boiler.jsp.
        final String graphicFileNameMinusExtension = removeFileNameExtension(aGraphicsFile.getName());
        ZippedFile zip = null;
        InputStream graphicXmlInStream = null;
        OutputStream destJspFileStream = null;
        try {
            zip = new ZippedFile(aGraphicsFile.getPath());

            graphicXmlInStream = zip.getInputStream(graphicFileNameMinusExtension + "." + XML_EXTENSION);

            // Writes into the lvl5 directory, next to the extracted non-XML entries, and
            // overwrites any JSP of the same name.
            destJspFileStream = new BufferedOutputStream(new FileOutputStream(
                    new File(destDir, graphicFileNameMinusExtension + "." + JSP_EXTENSION)));

            jspTransformer.transform(graphicXmlInStream, destJspFileStream);
        } catch (TransformerException tfe) {
            if (trace.general) {
                trace.error("Failed to generate graphic jsp page for interop graphics file - " +
                        aGraphicsFile.getAbsolutePath() + " because the transform failed.", tfe);
            }
            throw new PageNotMadeException("Failed to generate graphic jsp page for interop graphics file - " +
                    aGraphicsFile.getAbsolutePath() + " because the transform failed.", tfe);
        } catch (IOException ioe) {
            if (trace.general) {
                trace.error("Failed to generate graphic jsp page for interop graphics file - " +
                        aGraphicsFile.getAbsolutePath() + " because of an IO exception error.", ioe);
            }
            throw new PageNotMadeException("Failed to generate graphic jsp page for interop graphics file - " +
                    aGraphicsFile.getAbsolutePath() + " because of an IO exception error.", ioe);
        }
        finally
        {
            // The entry stream and the output are closed before the zip that owns the stream, and
            // all three are closed on both success and failure.
            FileHelper.closeQuiet(graphicXmlInStream);
            FileHelper.closeQuiet(destJspFileStream);
            FileHelper.closeQuiet(zip);
        }
    }

    private static File [] findGraphicsFiles() {
        final File systemGraphicsDir = new File(Core.getSystemDirectory() + File.separator + DIRECTORY_GRAPHICS);
        // The match is case-sensitive and on the suffix only, so a file named x.GRAPHIC is
        // skipped.
        final File [] systemGraphicsFiles = systemGraphicsDir.listFiles(new FilenameFilter(){
            public boolean accept(final File dir, final String name) {
                return (name.endsWith("." + INTEROP_GRAPHICS_EXTENSION));
            }
        });
        return systemGraphicsFiles;
    }

    private static File getDestinationDir() {
        // Same directory used for extracted archive entries and for generated JSPs.
        return new File(Core.getSystemDirectory() + File.separator + DIRECTORY_GRAPHICS +
            File.separator + DIRECTORY_LVL5);
    }

    private static String removeFileNameExtension(final String fileName) {
        // Only the last dot counts, so a.b.graphic becomes a.b, and a name with no dot is returned
        // unchanged.
        final int indexOfLastPeriod = fileName.lastIndexOf('.');
        if (indexOfLastPeriod == -1) {
            // no extension
            return fileName;
        }
        return fileName.substring(0, indexOfLastPeriod);
    }

    private static void extractGraphicFiles(final File graphicFile, final File destinationDirectory) {
	    ZipFile graphicZipFile = null;
	    try {
          graphicZipFile = new ZipFile(graphicFile);

          // Raw Enumeration, so each element is cast to ZipEntry below.
          Enumeration entries = graphicZipFile.entries();

          while(entries.hasMoreElements()) {
            final ZipEntry entry = (ZipEntry)entries.nextElement();
            // XML entries are skipped because they are only the input to the transform and are not
            // output files.
            if (!entry.getName().endsWith("." + XML_EXTENSION)) {
	            FileHelper.extractZipFile(graphicZipFile, entry, destinationDirectory);
            }
          }
        } catch (Exception e) {
	       if (trace.general) {
			   trace.error(e.toString());
	       }
       }
        finally  {
		FileHelper.closeQuiet(graphicZipFile);
        }
    }

    private static XslTransformer getXSLTransform() throws PageNotMadeException {
        try {
            return new XslTransformer(getJSPXSLTFileName());
        } catch (TransformerConfigurationException tce) {
            final String message = "Unrecoverable failure attempting to generate graphic jsp pages for interop " +
                "system files. Failed to create xsl transform object.";
            if (trace.general) {
                trace.error(message, tce);
            }
            throw new PageNotMadeException(message, tce);
        }
    }

    private static String getJSPXSLTFileName()
    {
        // Built from the product XML directory, not the system directory, so the stylesheet is
        // shared by every system.
        return CJProduct.xmlfilesDir.getPath() +
            File.separator + DIRECTORY_XSL + File.separator + DIRECTORY_LVL5 +
            File.separator + FILE_INTEROP_GRAPHICS_XSL;
    }
}
