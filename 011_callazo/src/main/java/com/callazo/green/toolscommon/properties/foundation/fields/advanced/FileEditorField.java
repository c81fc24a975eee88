package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This editor field allows for selection of a File. Use the various static methods to create various FileEditorField
 * types.
 */
public class FileEditorField extends AbstractTextEditorField {

    public static enum SelectionType {
        FilesOnly,
        DirectoriesOnly,
        FilesAndDirectories
    }

    public static enum ErrorType implements ErrorCode {
        Required,
        DoesNotExist,
        OnlyFilesAllowed,
        OnlyDirectoriesAllowed
    }

    private SelectionType selectionType;
    private boolean isRequired;
    private boolean isOpening;
    private boolean autoAppendExtension;
    private List<FileType> allowedFileTypes = new ArrayList<FileType>();
    private FileType fileType;

    /**
     * Helper method for creating a DirectoryChooser.
     *
     * @param isEnabled  if true then the field may be edited.  If false, then only the button to trigger the dialog chooser may be accessed.
     * @param isRequired if true then a directory must be selected.  A null or an empty string would not be a valid value.  If false, then an empty
     *                   string is a valid value.
     * @param isOpening  if true then the returned value is that of an existing directory (i.e. the user may only browse to existing directories)
     *                   otherwise the system will allow possible save locations that do not currently exist (a step that is expected to happen later).
     */
    public static FileEditorField createDirectoryChooser(boolean isEnabled, boolean isRequired, boolean isOpening) {
        return new FileEditorField(isEnabled, SelectionType.DirectoriesOnly, isRequired, isOpening, false);
    }

    /**
     * The main constructor.
     *
     * @param isEnabled           if true then the field may be edited.  If false, then only the button to trigger the dialog
     *                            chooser may be accessed.
     * @param selectionType       the type of selection this editor should provide (i.e. an existing directory or an existing*
     *                            file or both).
     * @param isRequired          if true then a file must be selected.  A null or an empty string will not be a valid value.
     *                            If false, then an empty string is a valid value.
     * @param isOpening           if true then the selection is for an existing directory or file.  If false, then the system
     *                            will allow possible save locations that do not currently exist.
     * @param autoAppendExtension if true, this causes the extension to be updated with the first known extension of the file type.
     *                            The "Allowed" will include all known other extensions as valid but if one such name is chosen, then
     *                            the one specified falls back to the default specified or guessed.
     * @param allowedFileTypes    the allowed file types.  If no file types are  specified, then ANY file is allowed.
     */
    public FileEditorField(boolean isEnabled, SelectionType selectionType, boolean isRequired, boolean isOpening, boolean autoAppendExtension, FileType... allowedFileTypes) {
        super(isEnabled, true);

        this.selectionType = selectionType;
        this.isRequired = isRequired;
        this.isOpening = isOpening;
        this.autoAppendExtension = autoAppendExtension;

        // Passing no types gives an empty list, which means any file is allowed; the null check
        // covers an explicit null array.
        if (allowedFileTypes != null) {
            this.allowedFileTypes.addAll(Arrays.asList(allowedFileTypes));
        }
    }

    public void initialize(File originalValue, PropertiesEditor propertiesEditor) {
        // A null File becomes a null path, so the field starts empty rather than failing.
        String path = null;
        if (originalValue != null) {
            path = originalValue.getAbsolutePath();
        }

        super.initialize(path, propertiesEditor);
    }

    public void setFile(File file, FileType fileType) {
        // The type is stored before the extension is corrected, since correctExtension prefers
        // this stored type over the guessed one.
        this.fileType = fileType;
        if (file == null) {
            setValueInternal(null, false);
        } else {
            file = correctExtension(file);
            setValueInternal(file.getAbsolutePath(), false);
        }
    }

    public File getFile() {
        String value = getValue();

        // Blank or whitespace-only text reads as no file, matching how validate treats it.
        if (value == null || value.trim().equals("")) {
            return null;
        }

        return new File(value);
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public boolean isOpening() {
        return isOpening;
    }

    @Override
    public EditorFieldError validate(String value) {
        // Whitespace-only input counts as empty, so the required check applies to it too.
        if (value != null && value.trim().equals("")) {
            value = null;
        }

        if (value == null) {
            if (isRequired) {
                return new BasicEditorFieldError("Path is required", ErrorType.Required);
            } else {
                return null;
            }
        }

        File file = new File(value);

        // When saving, a missing path is accepted without checking its kind; the file/directory
        // rule only applies to paths that already exist.
        if (!file.exists()) {
            if (isOpening) {
                return new BasicEditorFieldError("File does not exist", ErrorType.DoesNotExist);
            } else {
                return null;
            }
        }

        if (selectionType != SelectionType.FilesAndDirectories) {
            // Under FilesOnly an existing directory is rejected, and under DirectoriesOnly an
            // existing file is rejected.
            if (selectionType == SelectionType.FilesOnly && !file.isFile()) {
                return new BasicEditorFieldError("Directories not allowed", ErrorType.OnlyFilesAllowed);
            } else if (selectionType == SelectionType.DirectoriesOnly && !file.isDirectory()) {
                return new BasicEditorFieldError("Only Directories allowed", ErrorType.OnlyDirectoriesAllowed);
            }
        }

        return null;
    }

    @Override
    public boolean isValidCharacter(char character) {
        // Any character may be typed; paths are only checked as a whole by validate.
        return true;
    }

    public List<FileType> getAllowedFileTypes() {
        // This is the live list, so changes made through it affect the preferred type and
        // auto-append.
        return allowedFileTypes;
    }

    public FileType[] getAllowedFileTypesAsArray() {
        return allowedFileTypes.toArray(new FileType[allowedFileTypes.size()]);
    }

    public boolean isForFiles() {
        return selectionType == SelectionType.FilesOnly || selectionType == SelectionType.FilesAndDirectories;
    }

    private File correctExtension(File file) {
        // Extensions are only added when saving; an opened file keeps its name as chosen.
        if (autoAppendExtension && !isOpening) {
            FileType fileType = this.fileType;
            if (fileType == null) {
                // With no type given and no allowed types, this is null and any file is accepted.
                fileType = getAutoAppendExtensionFileType(file);
            }
            if (fileType == null) {
                return file;
            }
            if (fileType.isAcceptedFile(file, false)) {
                return file;
            }

            // The first extension of the type is the one appended, e.g. "report" with extensions
            // {"csv","txt"} becomes "report.csv".
            String newExtension = fileType.getExtensions()[0];
            // The extension is appended to the whole name, not replaced, so "data.bin" becomes
            // "data.bin.csv".
            return new File(file.getAbsolutePath() + "." + newExtension);
        }

        return file;
    }

    public FileType getPreferredFileType() {
        if (allowedFileTypes != null && !allowedFileTypes.isEmpty()) {
            return allowedFileTypes.get(0);
        } else {
            return null;
        }
    }

    /**
     * The file type for the extensions to auto append to.
     * <p/>
     * This base class assumes the first in the allowedFileTypes list but this can override to perform some action in
     * some cases.
     */
    protected FileType getAutoAppendExtensionFileType(File file) {
        return getPreferredFileType();
    }
}
