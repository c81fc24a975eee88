/*
 * Lets the issuer of a request veto whether it executes.
 */
package com.callazo.green.common.service;

public interface CJServiceRequester {
	boolean shouldExecute(CJServiceRequest r);
}
