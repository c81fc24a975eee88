package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;

/**
 * A Modbus register mapping for one BACnet property; setters return this mapping so calls can be
 * chained.
 */
public interface ModbusMapping
{
    @NotNull
    BACnetProperty getBACnetProperty();

    boolean isEnabled();

    @NotNull
    ModbusRegisterTypeField getRegisterType();

    /**
     * Meaning depends on getRegisterType; no range is checked by this interface.
     */
    int getRegisterNumber();

    /**
     * For Modbus register types {@link ModbusRegisterTypeField#INPUT_REGISTER_FLOAT} and
     * {@link ModbusRegisterTypeField#HOLDING_REGISTER_FLOAT} fetches 4-byte floating point
     * representation for write operation:
     * <ul>
     * <li>1-index - exponent (MSB),<ul>
     * <li>1-bit sign - sign
     * <li>7-bits exp - unused
     * <li>8-bits exp - exponent</ul>
     * <li>2-index - Significand (LSB),<ul>
     * <li>1-bit sign - unused
     * <li>7-bits exp - integer portion
     * <li>8-bits exp - fractional portion</ul>
     * </ul>
     * @return the float value as an integer.
     */
    int isFloat();

    /**
     * Sets the enabled status for the ModbusMapping.
     *
     * @param enabled The new enabled status
     * @return This ModbusMapping
     */
    @NotNull
    ModbusMapping setEnabled(boolean enabled);

    /**
     * Sets this ModbusMappings register type.
     *
     * @param registerType The new register type
     * @return This ModbusMapping
     */
    @NotNull
    ModbusMapping setRegisterType(@NotNull ModbusRegisterTypeField registerType);

    /**
     * Sets this ModbusMappings register number.
     *
     * @param registerNumber The new register number
     * @return This ModbusMapping
     */
    @NotNull
    ModbusMapping setRegisterNumber(int registerNumber);
}
