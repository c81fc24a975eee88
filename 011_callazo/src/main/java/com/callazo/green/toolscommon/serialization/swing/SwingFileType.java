/*
 * Adapts each FileType to a Swing FileFilter so that a JFileChooser can filter files by type, show
 * a description for it and report which type was picked. addFileFilters is the entry point. It
 * wraps every given type, strips every other choosable filter except the accept-all one, then
 * selects the filter that matches the suggested type. After the dialog closes, getSelectedFileType
 * maps the chooser's current filter back to its FileType.
 */
package com.callazo.green.toolscommon.serialization.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class SwingFileType extends FileFilter
{
    private FileType fileType;
    private LanguageInfo languageInfo;

    public SwingFileType(LanguageInfo languageInfo, FileType fileType)
    {
        this.languageInfo = languageInfo;
        this.fileType = fileType;
    }

    public boolean accept(File file)
    {
        // Acceptance is decided entirely by the wrapped FileType, and the second argument is
        // passed as true on every call.
        return fileType.isAcceptedFile(file, true);
    }

    public String getDescription()
    {
        // The description is localized through the LanguageInfo given at construction.
        return fileType.getDescription(languageInfo);
    }

    public static void addFileFilters(JFileChooser chooser, LanguageInfo languageInfo, FileType suggestedFileType, FileType[] fileTypes)
    {
        // A null or empty array leaves the chooser's filters and selection untouched.
        if (fileTypes == null || fileTypes.length == 0)
            return;

        SwingFileType firstFilter = null;

        List<SwingFileType> addedFilters = new ArrayList<SwingFileType>();

        for (int index = 0; index < fileTypes.length; index ++)
        {
            FileType fileType = fileTypes[index];

            SwingFileType swingFileFilter = new SwingFileType(languageInfo, fileType);
            chooser.addChoosableFileFilter(swingFileFilter);
            addedFilters.add(swingFileFilter);

            if (firstFilter == null)
                firstFilter = swingFileFilter;
        }

        removeUnwantedFileFilers(chooser, addedFilters);

        setFileFilter(chooser, suggestedFileType);
    }

    private static void removeUnwantedFileFilers(JFileChooser chooser, List<SwingFileType> wantedFilters)
    {
        // getChoosableFileFilters returns an array, so removing filters inside the loop does not
        // disturb the iteration.
        FileFilter[] choosableFileFilters = chooser.getChoosableFileFilters();
        for (int index = 0; index < choosableFileFilters.length; index ++)
        {
            FileFilter fileFilter = choosableFileFilters[index];

            // contains relies on equals below, which compares the wrapped FileTypes, so a filter
            // left from an earlier call with an equal type is kept too.
            if (fileFilter == chooser.getAcceptAllFileFilter() || wantedFilters.contains(fileFilter))
                continue;

            chooser.removeChoosableFileFilter(fileFilter);
        }
    }

    private static void setFileFilter(JFileChooser chooser, FileType suggestedFileType)
    {
        // With no suggestion, the chooser keeps whatever filter is currently active.
        if (suggestedFileType == null)
            return;

        FileFilter[] choosableFileFilters = chooser.getChoosableFileFilters();
        for (int index = 0; index < choosableFileFilters.length; index++)
        {
            FileFilter choosableFileFilter = choosableFileFilters[index];

            if (! (choosableFileFilter instanceof SwingFileType))
                continue;

            SwingFileType swingFileFilter = (SwingFileType)choosableFileFilter;
            // Matching uses identity of the FileType, not equals, so the suggested type must be
            // the very instance passed in the array. The first match wins.
            if (swingFileFilter.fileType == suggestedFileType)
            {
                chooser.setFileFilter(swingFileFilter);
                return;
            }
        }
    }

    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "RedundantIfStatement"})
    public boolean equals(Object obj)
    {
        if (! (obj instanceof SwingFileType))
            return false;

        SwingFileType otherFilter = (SwingFileType) obj;

        // Two wrappers are equal when their FileTypes are equal, whatever their LanguageInfo.
        return otherFilter.fileType.equals(this.fileType);
    }

    public static FileType getSelectedFileType(JFileChooser chooser)
    {
        FileFilter filter = chooser.getFileFilter();
        if (filter instanceof SwingFileType)
            return ((SwingFileType)filter).fileType;

        // Null means the accept-all filter, or any filter not created by this class, was active,
        // so callers must handle a missing type.
        return null;
    }
}
