package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Native2Ascii;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * This is a class for performing native to Unicode/U (ASCII) translations of
 * a 'properties' file.
 *
 * If the target ("Unicode") file exists, then compare date/time to
 * see if it is newer than the native file: if it is then nothing is done. 
 */
public class PropertiesTranslator 
{
    /**
     * The native source locale file
     */
    private LocaleFile sourceLocaleFile;

    /**
     * The Unicode/U destination file
     * (Asumes java ResourceBundle or Properties class loader)
     */
    private File destLocaleFile;

    /**
     * Constructor for the PropertiesTranslator class
     *
     * @param sourceFile Properties file in native encoding
     * @param destFile Unicode/U destination file
     */
    public PropertiesTranslator(String sourceFile, 
                                String destFile) 
    {
        sourceLocaleFile = new LocaleFile(sourceFile);
        destLocaleFile = new File(destFile);
    }

    /**
     * Performs the actual native to Unicode/U translation
     *
     * @throws CJException A more specific exception of the translation failure
     */
    public void translate() 
           throws CJException 
   {
        // Checked before any file access, so an unsupported source name fails even when the output
        // is already up to date.
        if (!sourceLocaleFile.getIsoStatus()) 
        {
            throw 
                new CJException("File [" + sourceLocaleFile.toString() + "] does " +
                "not have a supported ISO identifier in the base filename.");
        }

        try 
        {
            // Skips the conversion when the destination is at least as new as the source; isFresh
            // also throws if the source is missing or the destination is a directory.
            if (!isFresh(sourceLocaleFile, destLocaleFile)) 
            {
                FileInputStream nativeStream = new FileInputStream(sourceLocaleFile);
                // Opening the output truncates any existing destination before the conversion
                // starts.
                FileOutputStream uuStream = new FileOutputStream(destLocaleFile);

                try 
                {
                    Native2Ascii.convert(nativeStream, 
                                         uuStream,
                                         sourceLocaleFile.getEncoding(), true);
                }
                catch (Exception n2aExcp) 
                {
                    // close the output stream and delete the destination file
                    // so the destination file is in a consistent state
                    uuStream.close();
                    // A partial output is deleted so that a later run does not find it fresh and
                    // skip it.
                    destLocaleFile.delete();

                    // Rethrown and then wrapped by the general catch below as a CJException.
                    throw n2aExcp;
                }
                finally 
                {
                    if (nativeStream != null)
                        nativeStream.close();
                    
                    if (uuStream != null)
                        uuStream.close();
                }
            }
        }
        catch (FileNotFoundException excp) 
        {
            throw 
              new CJException("File not found: " + excp.toString());
        }
        catch (Exception excp) 
        {
            throw
              new CJException("General exception: " + excp.toString());
        }
    }

    /**
     * Determines if the Unicode/U file is 'freshly' built
     *
     * @param sourceFile The source Locale file
     * @param destFile The destination Unicode/U file
     * @return True if the destFile is not older than the sourceFile
     * @throws CJException Thrown if the source is not a file or the destination
     *          is a directory
     */
    public static boolean isFresh(File sourceFile, File destFile) 
           throws CJException 
    {
        boolean fileIsFresh = false;

        //
        // ensure that the source is a file, if not then throw back an exception
        if (sourceFile.exists() && sourceFile.isFile()) 
        {
            //
            // the source is valid, but is the destination a directory?
            // if so, then throw back an exception
            if (destFile.exists() && !destFile.isFile()) 
                throw 
                     new CJException("Destination file is not a regular file: " + destFile.toString());
        
            //
            // does the destination file exist?
            if (!destFile.exists()) 
                fileIsFresh = false;
            else 
            {
                //
                // check to see if the destination file is newer than the source
                fileIsFresh = (destFile.lastModified() >= sourceFile.lastModified());
            }
        }
        else 
            throw 
               new CJException("Source file does not exist or is not a regular file: " + sourceFile.toString());

        return fileIsFresh;
    }
    
    /**
     * Provides usage instructions for running this tool from a .bat 
     * file or the command line, in other words this is a command
     * line program.
     */   
    public static void usage(String[] args) 
    {
        // Exits the JVM with status 1 unless exactly two arguments are given; it returns normally
        // otherwise.
        if (args.length != 2) 
        {
            System.out.println("Usage: java ProertiesTranslator [inputfile] [outputfile]");
            System.exit(1);
        }

    }    

    /**
     * The main program that performs the translation from native properties
     * files to locale specific Unicode/U files.
     *
     * @param args Parameter passed on the command line
     */
    public static void main(String[] args) 
    {
        usage(args);

        try 
        {
            PropertiesTranslator n2aTranslator = new PropertiesTranslator(args[0], args[1]);
            n2aTranslator.translate();
        }
        catch (CJException excp) 
        {
            // Errors are printed and main returns normally, so the process exit status does not
            // show a failed translation.
            System.out.println(excp.toString());
        }
    }
}
