/*
 * Operator as seen by the web layer. It adds an optional start Link, which may be null, and a
 * navigation timeout.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.web.Link;

import org.jetbrains.annotations.Nullable;

public interface WebOperator extends Operator
{
	@Nullable
	Link getStartLocation();

	int getNavigationTimeout();
}
