/*
 * Links a set of file kinds to their file extensions. It looks up the kind of a file from its
 * extension, ignoring case, and gives the extension without its dot as the display text.
 */
package com.callazo.green.common;

import java.io.File;

public enum FileType{
    EQUIPMENT(".equipment"),
    LOGICSYMBOL(".logicsymbol"),
    VIEW(".view"),
    VIEWSYMBOL(".viewsymbol"),
    BACVIEW(".bacview"),
    TOUCHVIEW(".touch"),
    DRIVER(".driver"),
    SAL(".sal"),
    KPD(".kpd"),
    S37(".s37");


    /**
     *
     * @param extension The file extension for this type, including the separator character.
     */
    private FileType(String extension) {
        this.extension = extension;
    }

    private String extension;

    public static FileType getFileType(File file){
        return getFileType(FileHelper.getExtension(file));
    }

    /**
     * Returns the first constant whose extension matches without regard to case, or null when the
     * extension is null or unknown.
     */
    private static FileType getFileType(String extension) {
        if(extension != null) {
            for (FileType fileType : values()) {
                if (extension.equalsIgnoreCase(fileType.extension)) {
                    return fileType;
                }
            }
        }
        return null;
    }

    public String extension() {
        return extension;
    }

    /**
     * Drops the leading dot, so ".equipment" becomes "equipment"; the constructor's extension must
     * include the dot.
     */
    public String description() {
        return extension.substring(1);
    }

    public String toString(){
        return description();
    }

    public static boolean containsFileType(FileType[] fileTypes, FileType fileType){
        for(FileType myType: fileTypes){
            if(myType == fileType){
                return true;
            }
        }
        return false;
    }

    /**
     * Compares without regard to case; a null extension gives false.
     */
    public boolean isThisType(File file) {
        return extension.equalsIgnoreCase(FileHelper.getExtension(file));
    }
}
