/*
 * Opens the file as a zip archive, reads it through a signed-zip inputter, and accepts it only if
 * the inputter reports it valid and the required entries resolve.
 */
package com.callazo.green.common;

import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public class EquipmentFileHelper
{
    /**
     * Returns true only when every check passes; for a compiled file named "pump.eqp", "pump.xml"
     * must also resolve besides the two source entries.
     */
    public static boolean verifyEquipmentFileValidity(File file, boolean isCompiled)
    {
        SignedZipStreamInputterInteraction zipStreamInputterInteraction = new LogicBuilderInputterInteraction();
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream))
        {
            SignedZipStreamDataInputter zipDataInputter = new SignedZipStreamDataInputter(zipInputStream, zipStreamInputterInteraction);
            boolean zipInputterValid = zipStreamInputterInteraction.isValid();
            boolean validInfo = verifyEntry(zipDataInputter, "source/info.xml");
            boolean validSource = verifyEntry(zipDataInputter, "source/source.xml");
            boolean validCompiled = true;
            if (isCompiled)
            {
                // removeExtension drops only the last extension, so "a.b.eqp" expects "a.b.xml".
                validCompiled = verifyEntry(zipDataInputter, FilenameUtils.removeExtension(file.getName()) + ".xml");
            }
            // All entries were already looked up above, even when the inputter reported invalid,
            // so this only combines the results.
            return zipInputterValid && validInfo && validSource && validCompiled;
        }
        catch (Exception e)
        {
            // Any exception, such as an unreadable file, gives false instead of propagating.
            return false;
        }
    }

    private static boolean verifyEntry(DataInputter dataInputter, String path)
    {
        // An entry counts as present when a non-null stream is returned; that stream is neither
        // read nor closed here.
        return dataInputter.getInputStream(path) != null;
    }

}
