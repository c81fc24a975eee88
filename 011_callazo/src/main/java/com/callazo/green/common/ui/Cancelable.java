/*
 * Single hook through which a caller asks ongoing work to stop.
 */
package com.callazo.green.common.ui;

public interface Cancelable
{
	public void cancel();
}
