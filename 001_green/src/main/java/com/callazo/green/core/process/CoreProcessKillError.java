/*
 * A ThreadDeath subclass with no members, so handlers catching ThreadDeath or Error also catch it.
 */
package com.callazo.green.core.process;

public class CoreProcessKillError extends ThreadDeath {

}
