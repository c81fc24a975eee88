/*
 * Regenerates properties resource files from .native files found under the system directory. The
 * entry points choose a directory, either a graphics subfolder per UI type or a given folder, and
 * pass it to convertNativeFiles. That method lists matching .native files with
 * getFilesStartingAndEndingWithPattern and translates each one into a sibling .properties file
 * with PropertiesTranslator. Nothing is converted unless writeOver is true.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;

public final class ConvertResources
{
    private static final CJTrace trace = new CJTrace(ConvertResources.class);

    private ConvertResources()
    {
    }

    /**
     * A null baseFileName does nothing; otherwise one conversion runs per name from
     * PlatformUtility.getPossibleUINames, each in GRAPHICS/<ui name> under the system directory,
     * and the first CJException stops the loop.
     */
    public static void convertResourcesForUITypes(String baseFileName, boolean writeOver) throws CJException
    {
        List supportedUITypes = PlatformUtility.getPossibleUINames();
        String baseDirectory = null;

        if (baseFileName != null)
        {
            baseDirectory = CoreNodeConstants.GRAPHICS.toString();

            for( Iterator types = supportedUITypes.iterator(); types.hasNext(); )
            {
                if(trace.general) trace.info( "creating graphics resource files for \"" + baseFileName +  "\" using base directory: \"" + baseDirectory + "\"."  );
                String uitype = (String)types.next();
                convertResourceFile(baseDirectory, baseFileName, uitype, writeOver);
            }
        }
    }

    public static void convertResourceFile( String baseDirectory, String baseFileName, String uiType, boolean writeOver ) throws CJException
    {
        File baseDir = null;

        try
        {
            // A null uiType uses the base directory itself rather than a per-UI subfolder.
            if (uiType == null)
            {
                baseDir = new File( Core.getSystemDirectory(), baseDirectory);
            }
            else
            {
                baseDir = new File( Core.getSystemDirectory(), baseDirectory + File.separator + uiType );
            }
            convertNativeFiles( baseDir, baseFileName, writeOver);

        } catch ( Exception e )
        {
            // Any exception, including runtime ones from listing or translation, is logged and
            // rethrown as a CJException holding only its text.
            String msg = "Cannot create resources : " + e;
            trace.error(msg);
            throw new CJException( e.toString() );
        }
    }

    public static void convertResourcesInDirectory(String baseDirectory, boolean writeOver) throws CJException {
        File baseDir = null;

        try {
            baseDir = new File(Core.getSystemDirectory(), baseDirectory);
            if (baseDirectory != null) {
                if (trace.general) trace.info("creating resource files for base directory: \"" + baseDirectory + "\".");
                try {
                    // An empty prefix matches every file name, so every .native file in the
                    // directory is converted; errors here are only logged, not thrown.
                    convertNativeFiles(baseDir, "", writeOver);
                } catch (Exception e) {
                    trace.error("Error: can't create graphics resource files ", e);
                }
            }

        } catch ( Exception e )
        {
            String msg = "Cannot create resources : " + e;
            trace.error(msg);
            throw new CJException( e.toString() );
        }
    }

    public static void convertNativeFiles( File baseDir, String baseFileName, boolean writeOver)
    {
        String native_extension = "native";
        String properties_extension = "properties";

        // get .native files
        String[] nativeFiles = getFilesStartingAndEndingWithPattern( baseDir, baseFileName, "." + native_extension );
        String entireDir = baseDir.toString() + File.separator;

        // With writeOver false, or no matching files, no file is written.
        if( nativeFiles != null && nativeFiles.length > 0 && writeOver)
        {
            for(int index = 0; index < nativeFiles.length; index++ )
            {
                StringBuffer newFileName = new StringBuffer();
                // The name ends with .native, so lastIndexOf finds the extension; for ui_en.native
                // the prefix ui_en. gets properties appended, giving ui_en.properties in the same
                // directory.
                int endingChar = nativeFiles[index].lastIndexOf( native_extension );
                newFileName.append( nativeFiles[index].substring( 0, endingChar ) );
                newFileName.append( properties_extension );

                try
                {
                    // A CJException from translation skips just this file; the remaining files are
                    // still converted.
                    PropertiesTranslator n2aTranslator = new PropertiesTranslator( entireDir + nativeFiles[index], entireDir + newFileName.toString() );
                    n2aTranslator.translate();
                } catch (CJException excp)
                {
                    // bad native translation... ignore file
                }
            }
        }
    }

    public static String[] getFilesStartingAndEndingWithPattern(File parentDirectory, final String startPattern, final String endPattern)
    {
        // Matching is case sensitive on the plain file name, with no path.
        String[] files = parentDirectory.list(new FilenameFilter()
        {
            public boolean accept(File parentDir, String fileName)
            {
                if (fileName.startsWith(startPattern) && fileName.endsWith(endPattern))
                    return true;
                return false;
            }
        });

        // File.list returns null when the path is not a readable directory, which is turned into
        // an empty array so callers can take its length without a null check.
        return files != null ? files : new String[0];
    }
}
