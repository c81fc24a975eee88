package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * An exception thrown when there has been a problem validating an equipment or device definition.
 */
public class EquipmentValidationException extends CJException {

	public EquipmentValidationException(String msg) {
		super(msg);
	}

	public EquipmentValidationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public EquipmentValidationException(int errorNum, String msg) {
		super(errorNum, msg);
	}

	public EquipmentValidationException(int errorNum, String msg, Throwable cause) {
		super(errorNum, msg, cause);
	}
}
