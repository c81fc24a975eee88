package com.callazo.green.update.entries;

import org.jetbrains.annotations.NotNull;

/**
 * UpdateInfo attributes common to all update types
 *
 */


public class UpdateInfoAbstract implements UpdateInfo
{


    /**
     * Stored as strings. Since the created date may repeat, dateApplied and notes are what tell
     * entries apart.
     */
    String createdDate;     // date the update was created - may not uniquely identify an update
    /**
     * Sorting parses this with UpdateInfoFile.APPLIED_DATE_FORMAT, so it has to be written in that
     * format.
     */
    String dateApplied;     // date applied from update can create a unique identifier
    String notes;           // created date may not uniquely identify an update, used like a name to identify the patch
    String fileName;

    public void setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate;
    }

    public void setDateApplied(String dateApplied)
    {
        this.dateApplied = dateApplied;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }


    @NotNull
    public String getCreatedDate()
    {
        return createdDate;
    }

    @NotNull
    public String getNotes()
    {
        return notes;
    }

    @NotNull
    public String getFileName()
    {
        return fileName;
    }

    @NotNull
    public String getDateApplied()
    {
        return dateApplied;
    }



}
