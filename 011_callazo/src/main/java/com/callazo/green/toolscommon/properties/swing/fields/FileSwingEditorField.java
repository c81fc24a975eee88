package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.FileEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;
import com.callazo.green.toolscommon.serialization.foundation.FileType;
import com.callazo.green.toolscommon.serialization.swing.SwingFileType;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A component for a <code>FileEditorField</code>
 * 
 * @see FileEditorField
 */
public class FileSwingEditorField extends TextSwingEditorField<FileEditorField>
{
	private JButton browseButton;
	
	// this is so that the dialog box can remember stuff that we want it to, like the last place the user looked
	// for a file or directory.
	private LanguageInfo languageInfo;
	private Class preferencesClass;
	private String preferencesID;

	public FileSwingEditorField(String fieldName, LanguageInfo languageInfo)
	{
		this(fieldName, null, languageInfo);
	}
	
	public FileSwingEditorField(String fieldName, Character mnemonic, LanguageInfo languageInfo)
	{
		this(fieldName, mnemonic, languageInfo, null);
	}
	
	public FileSwingEditorField(String fieldName, Character mnemonic, LanguageInfo languageInfo, Class preferencesClass)
	{
		super(fieldName, mnemonic);
		this.languageInfo = languageInfo;
		this.preferencesClass = preferencesClass;
		
		// The key is built from the field name, so two file fields with the same name share their
		// saved chooser settings.
		this.preferencesID = "file-" + fieldName;
	}
	
	protected BasicEditableFieldPanel createEditableFieldPanel(String fieldName, JTextField textField, Character mnemonic)
	{
		// construct the compound panel
		browseButton = new JButton(new AbstractAction("Browse...")
										{
											public void actionPerformed(ActionEvent e)
											{
												browseForFile();
											}
										});
		browseButton.setFont(getFont());
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(textField);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(browseButton);
		
		// construct the new BasicEditableFieldPanel, passing the new bundled component.
		return new BasicEditableFieldPanel(fieldName, mnemonic, panel);
	}
	
	private void browseForFile()
	{
		// get a JFileChooser with approriate options
		JFileChooser chooser = null;
		// With no file set, the chooser starts at the user's home directory, or at the saved
		// location when a preferences class is given. With a file set, it opens on that file's
		// parent and selects the file.
		File file = getEditorField().getFile();
		if (file == null)
		{
			chooser = new JFileChooser(System.getProperty("user.home"));
			if (preferencesClass != null) PreferencesAssistant.restoreSettings(chooser, preferencesID, preferencesClass);
		}
		else
		{
			// make sure the user sees what is currently stored
			chooser = new JFileChooser(file.getAbsoluteFile().getParentFile());
			chooser.setSelectedFile(file);
		}
		chooser.setMultiSelectionEnabled(false);
		setFileSelectionMode(chooser);
		
		// if the editor field is for a file, then we might want to setup filter choices
		if (getEditorField().isForFiles())
		{
			// Filters are added only in file modes; a directory chooser gets no file-type filters.
			SwingFileType.addFileFilters(chooser, languageInfo, getEditorField().getPreferredFileType(), getEditorField().getAllowedFileTypesAsArray());
		}
		
		// which dialog do we display?
		int result;
		Window parent = SwingUtilities.getWindowAncestor(getComponent());
		if (getEditorField().isOpening()) result = chooser.showOpenDialog(parent);
		else result = chooser.showSaveDialog(parent);
		
		// did the user like the selection they made?
		if (result == JFileChooser.APPROVE_OPTION)
		{
			FileType fileType = SwingFileType.getSelectedFileType(chooser);
			File selectedFile = chooser.getSelectedFile();
			getEditorField().setFile(selectedFile, fileType);
			
			// Settings are saved only when the user approves; cancelling leaves the previous
			// location stored.
			if (preferencesClass != null) PreferencesAssistant.saveSettings(chooser, preferencesID, preferencesClass, getEditorField().isForFiles());
		}
	}
	
	private void setFileSelectionMode(JFileChooser chooser)
	{
		FileEditorField.SelectionType selectionType = getEditorField().getSelectionType();
		switch (selectionType)
		{
			case FilesOnly : chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); break;
			case DirectoriesOnly : chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); break;
			case FilesAndDirectories : chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); break;
			// Reached only if a new SelectionType is added without a matching chooser mode.
			default : throw new RuntimeException("Unknown selection type: " + selectionType); // unrecoverable - internal developer error
		}
	}
	
	/**
	 * Set the font for all widgets in this compound field.
	 * @param font
	 */
	public void setFont(Font font)
	{
		super.setFont(font);
		if (browseButton != null) browseButton.setFont(font);
	}
	
	protected void enableTextField(boolean isEnabled)
	{
		super.enableTextField(isEnabled);
		// Assumes createEditableFieldPanel has already run, because browseButton is null until it
		// does.
		browseButton.setEnabled(isEnabled);
	}
}
