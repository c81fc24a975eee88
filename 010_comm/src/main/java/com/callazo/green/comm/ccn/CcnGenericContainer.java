/*
 * Holds one CCN request's target: bus, address, table type and instance, plus a variable picked by
 * name or by number, a float value, a force level and an untyped results slot. The type field
 * records how the variable was picked. It is shared between setByName, setByNumber and setAction,
 * so the last of these calls decides what getType reports.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CJContainer;

/*
 * Generic CCN object as container.
 *
 */
public class CcnGenericContainer extends CJContainer
{
    /**
     * Values stored in type by setByName and setByNumber; setAction can store any other int there.
     */
    protected static final int BY_NAME = 0;
    protected static final int BY_NUMBER = 1;

    private int bus;
    private int address;
    private int tableType;
    private int instance;
    private String varName;
    private int varNumber;
    private int forceLevel;
    private float value;

    private int type;
    private Object results;

	public CcnGenericContainer(int bus, int address, int tableType, int instance)
	{
	    this.bus = bus;
		this.address = address;
		this.tableType = tableType;
		this.instance = instance;
	}
    /**
     * Address-only form: table type and instance are -1, which toString prints as (-1,-1).
     */
    public CcnGenericContainer(int bus, int address)
    {
        this.bus = bus;
		this.address = address;
        tableType = -1;
        instance = -1;
    }

    public int getBus()
    {
        return bus;
    }

    public int getAddress()
	{
        return address;
    }

    public int getInstance()
	{
		return instance;
    }

    public Object getResults()
	{
        return results;
    }

    public void setResults(Object results)
	{
        this.results = results;
    }

    public void setValue(float value)
	{
        this.value = value;
    }

    public float getValue()
	{
        return value;
    }

    public void setForceLevel(int force)
	{
        forceLevel = force;
    }

    public int getForceLevel()
	{
        return forceLevel;
    }

    /**
     * varNumber is left as it was, so callers should check getType before choosing getName or
     * getNumber.
     */
    public void setByName(String name)
	{
        varName = name;
        type = BY_NAME;
    }

    public void setByNumber(int number)
	{
        varNumber = number;
        type = BY_NUMBER;
    }

    /**
     * Overwrites the BY_NAME or BY_NUMBER marker, though varName and varNumber keep their values.
     */
    public void setAction(int action)
	{
        type = action;
    }

    public int getTableType()
	{
        return tableType;
    }

    public int getType()
	{
        return type;
    }

    public String getName()
	{
        return varName;
    }

    public int getNumber()
	{
        return varNumber;
    }

    /**
     * For example, bus 0, address 5, type 16, instance 1 gives "(0,5) (16,1)".
     */
    public String toString ()
    {
        return "(" + bus + "," + address + ") (" + tableType + "," + instance + ")";
    }
}
