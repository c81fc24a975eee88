/*
 * Maps file types, files and constant names to a category of source, where each constant lists the
 * file types it covers. Every lookup that finds no match gives Unknown instead of null.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileType;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public enum SourceType
{
    ControlProgram(FileType.EQUIPMENT, FileType.LOGICSYMBOL),
    Graphic(FileType.VIEW, FileType.VIEWSYMBOL),
    Bacview(FileType.BACVIEW),
    Touchview(FileType.TOUCHVIEW),
    Unknown;

    /**
     * Unknown is built with no arguments, so its list is empty and never matches in the file-type
     * lookup.
     */
    private final List<FileType> fileTypes;

    SourceType(FileType... fileTypes)
    {
        this.fileTypes = Arrays.asList( fileTypes );
    }

    public static SourceType getSourceType(FileType fileType)
    {
        SourceType[] allSourceTypes = values();
        // The first constant in declaration order whose list holds the type wins; Unknown's empty
        // list cannot match, so the return below is the fallback.
        for(SourceType sourceType : allSourceTypes)
        {
            if(sourceType.fileTypes.contains(fileType))
            {
                return sourceType;
            }
        }
        return Unknown;
    }

    public static SourceType getSourceType(File file)
    {
        return getSourceType(FileType.getFileType(file));
    }

    /**
     * The name must match a constant exactly, so "Graphic" gives Graphic while "graphic" or
     * "Other" gives Unknown.
     */
    public static SourceType getSourceType(String sourceTypeName)
    {
        SourceType foundType;
        try
        {
            foundType = valueOf( sourceTypeName );
        }
        catch(IllegalArgumentException e)
        {
            // names without a matching constant map to Unknown
            foundType = Unknown;
        }
        if(foundType == null)
        {
            foundType = Unknown;
        }
        return foundType;
    }

    /**
     * Membership uses equals over the array's elements, so a null array element only matches a
     * null sourceType.
     */
    public static boolean containsSourceType(SourceType[] sourceTypes , SourceType sourceType)
    {
        List<SourceType> sourceTypeList = Arrays.asList( sourceTypes );
        return sourceTypeList.contains( sourceType );
    }
}
