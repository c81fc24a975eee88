/*
 * Maps Modbus register kinds to a display name, a read-only status, a numeric code and the BACnet
 * object types each can stand for. Lookups go back to a constant from either a BACnet type plus a
 * read-only flag, or a code plus a float flag.
 */
package com.callazo.green.common.foundation.pmt;

import java.util.ArrayList;
import java.util.List;

public enum ModbusRegisterType
{
   /**
    * SELECT lists no BACnet types, so only getType(-1, 0) can return it.
    */
   SELECT("Select..", true, -1),
   COIL("Coil", false, 1, "BO", "BV"),
   DISCRETE_INPUT("Discrete Input", true, 2, "BI", "BV"),
   INPUT_REGISTER("Input Register (Signed)", true, 4, "MSI", "MSO", "MSV"),
   INPUT_REGISTER_FLOAT("Input Register (Float)", true, 4, "AI", "AV", "LOOP"),
   HOLDING_REGISTER("Holding Register (Signed)", false, 3, "MSI", "MSO", "MSV"),
   HOLDING_REGISTER_FLOAT("Holding Register (Float)", false, 3, "AO", "AV", "LOOP");

   private String name;
   private boolean readOnly;
   private int value;
   List<String> bacnetEquivalent = new ArrayList<String>();

   ModbusRegisterType(String name, boolean readOnly, int value, String... types)
   {
      this.name = name;
      this.readOnly = readOnly;
      this.value = value;
      // Types are stored lower-cased so that the BACnet lookup ignores case.
      for(String type : types)
         bacnetEquivalent.add(type.toLowerCase());
   }

   /**
    * Both the type and read-only must match: "MSI" gives INPUT_REGISTER when read-only and
    * HOLDING_REGISTER otherwise. An unmapped pair throws.
    */
   public static ModbusRegisterType getModbusRegisterType(String bacnetType, boolean readOnly)
   {
      for(ModbusRegisterType modbusRegisterType : values())
         if(modbusRegisterType.bacnetEquivalent.contains(bacnetType.toLowerCase()) && modbusRegisterType.readOnly == readOnly)
            return modbusRegisterType;

      throw new RuntimeException("Bacnet type '" + bacnetType + ":" + readOnly + "' is not mapped to a Modbus type!");
   }

   @Override
   public String toString()
   {
      return name;
   }

   public int value()
   {
      return value;
   }

   public boolean isReadOnly()
   {
      return readOnly;
   }

   public static ModbusRegisterType getType(int typeNumber, int isFloat)
   {
      for(ModbusRegisterType registerType : values())
         if(typeNumber == registerType.value && registerType.getFloatFlag() == isFloat)
            return registerType;

      return null;
   }

   /**
    * The flag comes from the display name, so INPUT_REGISTER_FLOAT gives 1 and getType(4, 1) picks
    * it over INPUT_REGISTER.
    */
   public int getFloatFlag()
   {
      return name.toLowerCase().contains("float") ? 1 : 0;
   }
}
