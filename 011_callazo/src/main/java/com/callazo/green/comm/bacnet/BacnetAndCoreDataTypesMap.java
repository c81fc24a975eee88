/*
 * Pairs each BACnet data type code with a core data type code and looks them up in either
 * direction by scanning every constant. Both columns hold distinct values, so at most one constant
 * can match. A code with no entry raises a RuntimeException instead of returning a default.
 */
package com.callazo.green.comm.bacnet;

/**
 * Tables which map the Bacnet data types to core data types. 
 */
public enum BacnetAndCoreDataTypesMap {

//  Bacnet        Core
//  data          data	
//  types         types
    Null(         (byte)0,         (short)13),
    Boolean(      (byte)1,         (short)1),
    Unsinged(     (byte)2,         (short)3),
    Integer(      (byte)3,         (short)4),
    Real(         (byte)4,         (short)5),
    OctetString(  (byte)6,         (short)7),
    String(       (byte)7,         (short)8),
    Enumerated(   (byte)9,         (short)9),
    Date(         (byte)10,        (short)10),
    Time(         (byte)11,        (short)11),
    ObjectId(     (byte)12,        (short)12),
    BitString(    (byte)8,         (short)2);

    private short coreDataType;
    private byte bacnetDataType;        

    BacnetAndCoreDataTypesMap( byte bacnetDataType, short coreDataType ) {
        this.bacnetDataType = bacnetDataType;
        this.coreDataType =   coreDataType;
    }
    
    /**
     * For example, core type 2 matches BitString and returns 8; core type 6 has no entry and
     * throws.
     */
    public static byte getBacnetDataType(short coreDataType){
        BacnetAndCoreDataTypesMap[] mappings = BacnetAndCoreDataTypesMap.values();
        for(BacnetAndCoreDataTypesMap map: mappings){
            if(coreDataType == map.coreDataType)
                return map.bacnetDataType;
        }
        throw new RuntimeException("BacnetAndCoreDataTypeMap.Map.getCoreDataType( byte bacnetDataType ): no mapped bacnet value for "+coreDataType+"!");
    }
    
    /**
     * For example, BACnet type 8 returns 2, and BACnet type 5 has no entry and throws.
     */
    public static short getCoreDataType(byte bacnetDataType){
        BacnetAndCoreDataTypesMap[] mappings = BacnetAndCoreDataTypesMap.values();
        for(BacnetAndCoreDataTypesMap map: mappings){
            if(bacnetDataType == map.bacnetDataType)
                return map.coreDataType;
        }
        throw new RuntimeException("BacnetAndCoreDataTypeMap.Map.getCoreDataType( byte bacnetDataType ): no mapped core value for "+bacnetDataType+"!");
    }
}
