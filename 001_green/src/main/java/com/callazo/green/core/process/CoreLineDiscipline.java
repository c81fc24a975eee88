/*
 * Strategy that CoreBufferedReader hands line reading and echo control to.
 */
package com.callazo.green.core.process;

public interface CoreLineDiscipline
{
    String readLine();

    String readLine(CoreBufferedReader.HistoryBuffer history);

    boolean getEcho();

    boolean setEcho(boolean echo);
}
