/*
 * Opens a control-program bundle from a stream or a file, using a fixed interaction, and finds the
 * equipment's main XML entry and its logic image by name. The base name comes from the bundle's
 * RESOURCE_NAME info value, or from the file name when that value is null. Any extension is
 * stripped from the base name before the wanted suffix is appended.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.SourceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class EquipmentBundle extends AbstractBundle{

	/**
	 * Field initializers run before the constructor bodies, so interaction is already set when
	 * initialize is called.
	 */
	private SignedZipStreamInputterInteraction interaction = new LogicBuilderInputterInteraction();
	private String fileName;

	public EquipmentBundle(InputStream inputStream, String fileName) throws Exception{
		this.fileName = fileName;
		this.fileName = FileHelper.getFileNameMinusExtension(fileName);
		initialize(inputStream, interaction);
	}
	
	public EquipmentBundle(File file) throws Exception{
		this.fileName = file.getName();
		this.fileName = FileHelper.getFileNameMinusExtension(fileName);
		// The stream opened here is handed to initialize and is not closed in this constructor.
		FileInputStream fileIn = new FileInputStream(file);
		initialize(fileIn, interaction);
	}

	public EntryInputStreamInfo getEquipmentEntry() {
			return getEquipmentEntry(".xml");
	}

	/**
	 * Tries .png, then .jpg, then .gif, and keeps the first lookup that is not null. It returns
	 * null only if all three lookups return null.
	 */
	public EntryInputStreamInfo getLogicImageEntry(){
		EntryInputStreamInfo info = getEquipmentEntry(".png");
		if (info == null)
			info = getEquipmentEntry(".jpg");
		if (info == null)
			info = getEquipmentEntry(".gif");
		return info;
	}

	private EntryInputStreamInfo getEquipmentEntry(String extension) {
		String equipmentName = getInfoValue(RESOURCE_NAME);
		if(equipmentName == null){
			equipmentName = fileName;
		}
		// Stripping again keeps a RESOURCE_NAME that carries its own extension from ending up with
		// a doubled suffix when the extension below is added.
		equipmentName = FileHelper.getFileNameMinusExtension(equipmentName);
		return getEntry(equipmentName + extension);
	}

	@Override
	protected ProcessIdentity getProcessIdentity() {
		return ProcessIdentity.Equipment;
	}

	@Override
	public SourceType getSourceType() {
		return SourceType.ControlProgram;
	}
}
