/*
 * Edits the list of saved favourite scripts. initialize loads the caller's list into a list field
 * that allows adding, removing, reordering and editing. saveSettings copies the field's values
 * back into that same list and writes them to the settings file. Editing opens one script editor
 * per selected item, and any save that creates a new file adds that script to the list.
 */
package com.callazo.green.toolscommon.script.foundation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.toolscommon.properties.foundation.AbstractCancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractListEditorField;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FavoriteScriptEditor extends AbstractCancelablePropertiesEditor
{
	private SavedScriptsListField savedScriptsListField;
	/**
	 * The caller's own list, updated in place on save so that the caller sees the new contents.
	 */
	private List<SavedScriptInfo> destinationSavedScripts;
	private java.io.File savedScriptsFile;
	private ScriptApplicationContext applicationContext;
	private AddToListSaveObserver addToListSaveObserver = new AddToListSaveObserver();

	public FavoriteScriptEditor(boolean isEditable, ScriptApplicationContext applicationContext)
	{
		super(isEditable);
		this.applicationContext = applicationContext;
	}

	public void initialize(List<SavedScriptInfo> savedScripts, java.io.File savedScriptsFile)
	{
		destinationSavedScripts = savedScripts;
		this.savedScriptsFile = savedScriptsFile;
		// The field is created here rather than in the constructor, so getSavedScriptsListField
		// returns null until initialize has run.
		savedScriptsListField = new SavedScriptsListField(isEnabled());
		savedScriptsListField.initialize(savedScripts, this);
	}

	public SavedScriptsListField getSavedScriptsListField()
	{
		return savedScriptsListField;
	}

	protected boolean saveSettings()
	{
		// Clearing and refilling the list, instead of replacing the reference, keeps the caller's
		// list object current; the whole file is then rewritten from it.
		destinationSavedScripts.clear();
		destinationSavedScripts.addAll(savedScriptsListField.getValues());

		SavedScriptsReaderWriter.writeScriptInfo(destinationSavedScripts, savedScriptsFile);
		return true;
	}

	public static interface EditInteraction
	{
		void editScripts(List<ScriptEditor> editors);
	}

	public class SavedScriptsListField extends AbstractListEditorField<SavedScriptInfo, SavedScriptsListItem>
	{
		private SavedScriptsListField(boolean isEnabled)
		{
			super(isEnabled, EnumSet.of(Options.CanAdd, Options.CanRemove, Options.CanReorder, Options.CanEdit));
		}

		@Override
		public SavedScriptsListItem convertValueToListItem(SavedScriptInfo value)
		{
			return new SavedScriptsListItem(value);
		}

		/**
		 * Matches by file only and ignores the display name, so an entry with the same path but a
		 * different name still counts as present.
		 */
		public boolean contains(final SavedScriptInfo savedScriptInfo)
		{
			SavedScriptInfo existingScript = ListUtil.find(
					getValues(),
					new ListUtil.Criteria<SavedScriptInfo>()
					{
						public boolean matches(SavedScriptInfo savedScriptInfo1)
						{
							return savedScriptInfo1.getFile().equals(savedScriptInfo.getFile());
						}
					}
			);

			return (existingScript != null);
		}

		/**
		 * Builds one script editor per item and passes them all to the interaction in a single
		 * call; does nothing when canEditItems rejects the selection.
		 */
		public void edit(List<SavedScriptsListItem> items, EditInteraction editInteraction)
		{
			if (!canEditItems(items))
				return;

			List<ScriptEditor> editors = new ArrayList<ScriptEditor>();
			for (SavedScriptsListItem savedScriptsListItem : items)
			{
				ScriptEditor scriptEditor = new ScriptEditor(applicationContext);

				scriptEditor.initialize(savedScriptsListItem.getValue());

				// A single observer is shared by all editors, and only saves to a new file add an
				// entry to the list.
				scriptEditor.addSaveObserver(addToListSaveObserver, false);

				editors.add(scriptEditor);
			}

			editInteraction.editScripts(editors);
		}
	}

	public class SavedScriptsListItem extends AbstractListEditorField.BasicListItem<SavedScriptInfo>
	{
		private SavedScriptsListItem(SavedScriptInfo value)
		{
			super(value);
		}

		@Override
		public String toString()
		{
			return getValue().getDisplayName();
		}
	}

	private class AddToListSaveObserver implements ScriptEditor.SaveObserver
	{
		//if we are saving to a new file, then add the new file to the saved script list
		public void scriptSaved(SavedScriptInfo savedScriptInfo, boolean savedToNewFile)
		{
			if (savedToNewFile)
				savedScriptsListField.addItem(savedScriptInfo);
		}
	}
}
