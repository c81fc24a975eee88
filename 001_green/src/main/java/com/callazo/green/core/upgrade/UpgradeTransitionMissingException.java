/*
 * Declares an UpgradeException subtype whose only constructor passes its message straight to the
 * parent.
 */
package com.callazo.green.core.upgrade;

public class UpgradeTransitionMissingException extends com.callazo.green.core.upgrade.UpgradeException {

	public UpgradeTransitionMissingException(String msg) {
		super(msg);
	}

}
