package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.common.foundation.pmt.ModbusRegisterType;

/**
 * The Protocol Mapping Tool Plugin supports single-coded and paired floating point register
 * types for Modbus. Holding and input registers only support generic (non-mapped) writes to
 * single-coded intergers using the 16-bit signed varaition of function codes FC06 and FC16, but
 * they also support input-status writes using functions codes FC03 and FC16.  The float mappings
 * provided by this field using function code FC06 and FC16.
 *
 */
public enum ModbusRegisterTypeField
{
    // Fields
    COIL(ModbusRegisterType.COIL),
    /**
     * Each constant wraps exactly one ModbusRegisterType; the lookup below returns the first
     * match, so duplicates would hide later constants.
     */
    DISCRETE_INPUT(ModbusRegisterType.DISCRETE_INPUT),
    INPUT_REGISTER(ModbusRegisterType.INPUT_REGISTER),
    /**
     * The _FLOAT types are the ones for which ModbusMapping.isFloat returns a packed float value.
     */
    INPUT_REGISTER_FLOAT(ModbusRegisterType.INPUT_REGISTER_FLOAT),
    HOLDING_REGISTER(ModbusRegisterType.HOLDING_REGISTER),
    HOLDING_REGISTER_FLOAT(ModbusRegisterType.HOLDING_REGISTER_FLOAT);

    //The import/export object corresponding to this field
    private ModbusRegisterType registerType;

    //Constructor
    ModbusRegisterTypeField(ModbusRegisterType registerType)
    {
        this.registerType = registerType;
    }

    //Returns the ModbusRegisterTypeField corresponding to the specified ModbusRegisterType
    static ModbusRegisterTypeField getModbusRegisterTypeField(ModbusRegisterType registerType)
    {
        // Identity comparison is enough because both sides are enum constants. An unknown or null
        // type yields null rather than an exception, so callers must check the result.
        for (ModbusRegisterTypeField registerTypeField : ModbusRegisterTypeField.values())
        {
            if (registerTypeField.registerType == registerType)
                return registerTypeField;
        }

        return null;
    }

    //Returns the ModbusRegisterType import/export object corresponding to this field
    ModbusRegisterType getRegisterType()
    {
        // Package-private so the import/export type stays internal to this package.
        return registerType;
    }
}
