/*
 * Read-only view of one nib: output and digital flags, number, position and name.
 */
package com.callazo.green.gcp;

public interface NibDescriptor
{
    public boolean isOutput();
    public boolean isDigital();
    public int getNumber();
    public int getPosition();
    public String getName();
}
