/*
 * Common contract for decoded display and output actions: each exposes its raw byte.
 */
package com.callazo.green.virtualbacview.comm.command.action;

public interface Action
{
	byte getRawAction();
}
