package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJContainer;

/**
 * Parameter holder for a CCN request addressed by bus and device address, optionally a table and
 * instance, with the outcome stored in results.
 */
public class CcnGenericContainer extends CJContainer{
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


    /**
     * Constructor for Containter
     * @param bus - Bus # of device
     * @param address - Address of device
     * @param tableType - Table number in the device
     * @param instance - Table instance (1,2,3 etc)
     */
    public CcnGenericContainer(int bus, int address, int tableType, int instance){
        this.bus = bus;
        this.address = address;
        this.tableType = tableType;
        this.instance = instance;
    }

    /**
     * Constructor for device-level objects or objects that don't have tables or instances.
     * @param bus - Bus # of device
     * @param address - Address of device
     */
    public CcnGenericContainer(int bus, int address){
        this.bus = bus;
        this.address = address;
        // Minus one marks that no table or instance applies.
        this.tableType = -1;
        this.instance = -1;
    }

    public int getBus(){
        return bus;
    }

    public int getAddress(){
        return address;
    }

    public int getInstance(){
        return instance;
    }

    public Object getResults(){
        return results;
    }

    public void setResults(Object results){
        this.results = results;
    }

    public void setValue(float value){
        this.value = value;
    }

    public float getValue(){
        return value;
    }

    public void setForceLevel(int force){
        this.forceLevel = force;
    }

    public int getForceLevel(){
        return forceLevel;
    }


    public void setByName(String name){
        this.varName = name;
        this.type = BY_NAME;
    }

    public void setByNumber(int number){
        this.varNumber = number;
        this.type = BY_NUMBER;
    }

    /**
     * Shares the type field with setByName and setByNumber, so whichever is called last decides
     * getType.
     */
    public void setAction(int action){
        this.type = action;
    }

    public int getTableType(){
        return tableType;
    }

    public int getType(){
        return this.type;
    }

    public String getName(){
        return this.varName;
    }

    public int getNumber(){
        return this.varNumber;
    }

    public String toString(){
        return "("+bus+","+address+") ("+tableType+","+instance+")";
    }

}
