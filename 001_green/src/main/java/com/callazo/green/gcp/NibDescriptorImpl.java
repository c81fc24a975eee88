package com.callazo.green.gcp;

/**
 * A simple implementation of <code>NibDescriptor</code>.
 * @see NibDescriptor
 */
public class NibDescriptorImpl implements NibDescriptor
{
	/**
	 * The fields are public and mutable, so the getters return whatever was last assigned.
	 */
	public boolean isOutput;
	public boolean isDigital;
	public int number;
	public int position;
	public String name;

    /**
     * Construct an empty instance of this object.
     */
    public NibDescriptorImpl()
    {
    }
    /**
     * Construct an instance of this object that implements a <code>NibDescriptor</code>.
     *
     * @param isOutput <code>true</code> if this NIB is an output
     * @param isDigital <code>true</code> if this NIB is digital
     * @param number number of the NIB
     * @param position position for this NIB
     * @param name NIB name text
     */
    public NibDescriptorImpl(boolean isOutput, boolean isDigital, int number, int position, String name)
	{
		this.isOutput = isOutput;
		this.isDigital = isDigital;
		this.number = number;
		this.position = position;
		this.name = name;
	}
	public boolean isOutput() { return isOutput; }
	public boolean isDigital() { return isDigital; }
	public int getNumber() { return number; }
	public int getPosition() { return position; }
	public String getName() { return name; }
	/**
	 * An instance built with the empty constructor prints "null: analog input 0, 0".
	 */
	public String toString() { return name + ": " + (isDigital?"digital ":"analog ") + (isOutput?"output ":"input ") + number + ", " + position; }
}
