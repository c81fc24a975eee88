/*
 * Edits the file-processing options for a script run. initialize copies a FileOptions object into
 * a file list field and four option fields. saveSettings writes the edited values back into that
 * same object and records that a save happened. The destination directory and overwrite fields are
 * enabled only while save-after-processing is on, kept in step by an observer on that field.
 * didSaveSettings lets the caller tell a save from a cancel.
 */
package com.callazo.green.toolscommon.script.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.AbstractCancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.FileEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractListEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicBooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class FileOptionsEditor extends AbstractCancelablePropertiesEditor
{
	private FileListField fileListField;
	private BasicBooleanEditorField overwriteExistingFilesField;
	private BasicBooleanEditorField closeFilesAfterProcessingField;
	private BasicBooleanEditorField saveFilesAfterProcessingField;
	private FileEditorField destinationDirectoryField;
	/**
	 * Reset to false at the end of initialize and set to true only by saveSettings.
	 */
	private boolean saveSettings = false;
	private ScriptEditor.FileOptions fileOptions;
	private LanguageInfo applicationLanguageInfo;
	private List<FileType> fileTypes;

	public FileOptionsEditor(boolean isEditable)
	{
		super(isEditable);
	}

	public void initialize(ScriptEditor.FileOptions fileOptions, LanguageInfo applicationLanguageInfo)
	{
		this.fileOptions = fileOptions;
		this.applicationLanguageInfo = applicationLanguageInfo;

		// The allowed types are taken as given from the options; getAllowedFileTypes returns them
		// wrapped as read-only.
		fileTypes = fileOptions.fileTypes;

		fileListField = new FileListField(isEnabled());
		// A null file list is treated as an empty one, so the field always starts from a list.
		fileListField.initialize(fileOptions.filesOrDirectories != null ? fileOptions.filesOrDirectories : Collections.<File>emptyList(), this);

		closeFilesAfterProcessingField = new BasicBooleanEditorField(isEnabled());
		closeFilesAfterProcessingField.initialize(fileOptions.closeFilesOpenAfterProcessing, this);

		saveFilesAfterProcessingField = new BasicBooleanEditorField(isEnabled());
		saveFilesAfterProcessingField.initialize(fileOptions.saveFilesAfterProcessing, this);

		destinationDirectoryField = FileEditorField.createDirectoryChooser(isEnabled(), false, false);
		destinationDirectoryField.initialize(fileOptions.destinationDirectory, this);

		overwriteExistingFilesField = new BasicBooleanEditorField(isEnabled());
		overwriteExistingFilesField.initialize(fileOptions.overwriteExisting, this);

		// Registered after all the fields exist, because the handler touches both dependent
		// fields.
		saveFilesAfterProcessingField.addEditorFieldValueChangeObserver(
				new EditorField.EditorFieldValueChangeObserver()
				{
					public void valueChanged()
					{
						enableDestinationDirectoryAppropriately();
					}
				}
		);

		// Applies the enabling rule once for the initial value, since the observer only reacts to
		// later changes.
		enableDestinationDirectoryAppropriately();

		// Cleared after setup, so a freshly initialized editor reports no save until saveSettings
		// runs again.
		saveSettings = false;
	}

	private void enableDestinationDirectoryAppropriately()
	{
		// Example: when save-after-processing is false, both the destination directory and
		// overwrite fields are disabled, but their values are still written back on save.
		destinationDirectoryField.setEnabled(saveFilesAfterProcessingField.getValue());
		overwriteExistingFilesField.setEnabled(saveFilesAfterProcessingField.getValue());
	}

	public List<FileType> getAllowedFileTypes()
	{
		return Collections.unmodifiableList(fileTypes);
	}

	public FileListField getFileListField()
	{
		return fileListField;
	}

	public BooleanEditorField getOverwriteExistingFilesField()
	{
		return overwriteExistingFilesField;
	}

	public BooleanEditorField getCloseFilesAfterProcessingField()
	{
		return closeFilesAfterProcessingField;
	}

	public BasicBooleanEditorField getSaveFilesAfterProcessingField()
	{
		return saveFilesAfterProcessingField;
	}

	public FileEditorField getDestinationDirectoryField()
	{
		return destinationDirectoryField;
	}

	public class FileListField extends AbstractListEditorField<File, FileListItem>
	{

		private FileListField(boolean isEnabled)
		{
			// Only adding and removing are offered; the order comes from the post-add comparator,
			// not from manual reordering.
			super(isEnabled, EnumSet.of(Options.CanAdd, Options.CanRemove));
		}

		@Override
		public FileListItem convertValueToListItem(File value)
		{
			return new FileListItem(value);
		}

		@Override
		protected Comparator<FileListItem> getPostAddSortingComparator()
		{
			return new Comparator<FileListItem>()
			{
				public int compare(FileListItem o1, FileListItem o2)
				{
					// Compares absolute paths ignoring case, so "/a/B.txt" sorts before
					// "/a/c.txt".
					return o1.getValue().getAbsolutePath().compareToIgnoreCase(o2.getValue().getAbsolutePath());
				}
			};
		}
	}

	public class FileListItem extends AbstractListEditorField.BasicListItem<File>
	{
		private FileListItem(File value)
		{
			super(value);
		}

		@Override
		public String toString()
		{
			return getValue().getAbsolutePath();
		}
	}

	protected boolean saveSettings()
	{
		saveSettings = true;

		// The field's values pass through fileOptions.getFilesToProcess before they are stored,
		// instead of being assigned directly.
		fileOptions.filesOrDirectories = fileOptions.getFilesToProcess(fileListField.getValues());
		fileOptions.saveFilesAfterProcessing = saveFilesAfterProcessingField.getValue();
		fileOptions.closeFilesOpenAfterProcessing = closeFilesAfterProcessingField.getValue();
		// The directory is written back even when its field is disabled.
		fileOptions.destinationDirectory = destinationDirectoryField.getFile();
		fileOptions.overwriteExisting = overwriteExistingFilesField.getValue();

		return true;
	}

	public boolean didSaveSettings()
	{
		return saveSettings;
	}
}
