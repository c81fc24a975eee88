/*
 * Defines thirteen fixed classification constants, each pairing an int from 0 to 12 with a
 * lowercase label. The all table backs lookup by number through NumericConstant.findConstant.
 * encodeAsNormalList names the classifications that are encoded as NORMAL, which are MODELED and
 * CARRIER.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

import java.util.Arrays;
import java.util.List;

/**
 * Numeric constants for the equipment classifications.
 */
public class EquipmentClassification extends NumericConstant {
	
	//@(EnumValueMap:codes)
	
	//@(extLocalValue:Invalid)
	public EquipmentClassification(int intVal, String strValue) {
		// The order is swapped for the superclass: the label goes first and the int second,
		// although this constructor takes the int first.
		super(strValue, intVal);
	}

	/**
	 * The values run from 0 to 12 with no gaps, in the same order as the all table.
	 */
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_NORMAL = 
			new EquipmentClassification(0, "normal"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_ZONE = 
			new EquipmentClassification(1, "zone"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_TWO = 
			new EquipmentClassification(2, "two"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_THREE = 
			new EquipmentClassification(3, "three"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_FOUR = 
			new EquipmentClassification(4, "four"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_FIVE = 
			new EquipmentClassification(5, "five"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_SIX = 
			new EquipmentClassification(6, "six"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_SEVEN = 
			new EquipmentClassification(7, "seven"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_EIGHT = 
			new EquipmentClassification(8, "eight"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_NINE = 
			new EquipmentClassification(9, "nine"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_TEN = 
			new EquipmentClassification(10, "ten"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_MODELED = 
			new EquipmentClassification(11, "modeled"); //i18n_ignore
	public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_CARRIER = 
			new EquipmentClassification(12, "carrier"); //i18n_ignore
	//@(end)

	/**
	 * List of classifications that should be encoded as NORMAL.
	 */
	private static NumericConstant[] encodeAsNormal = { EQUIPMENT_CLASSIFICATION_MODELED,
			EQUIPMENT_CLASSIFICATION_CARRIER
	}; 

	/**
	 * A fixed-size list view of encodeAsNormal. Callers can test membership, for example
	 * contains(EQUIPMENT_CLASSIFICATION_CARRIER) is true and
	 * contains(EQUIPMENT_CLASSIFICATION_NORMAL) is false. Arrays.asList does not support add or
	 * remove on this view.
	 */
	public static List encodeAsNormalList = Arrays.asList(encodeAsNormal);

	//@(EnumValueList:codes)
	private static NumericConstant[] all = { EQUIPMENT_CLASSIFICATION_NORMAL,
			EQUIPMENT_CLASSIFICATION_ZONE, EQUIPMENT_CLASSIFICATION_TWO, EQUIPMENT_CLASSIFICATION_THREE,
			EQUIPMENT_CLASSIFICATION_FOUR, EQUIPMENT_CLASSIFICATION_FIVE, EQUIPMENT_CLASSIFICATION_SIX,
			EQUIPMENT_CLASSIFICATION_SEVEN, EQUIPMENT_CLASSIFICATION_EIGHT,EQUIPMENT_CLASSIFICATION_NINE,
			EQUIPMENT_CLASSIFICATION_TEN, EQUIPMENT_CLASSIFICATION_MODELED, EQUIPMENT_CLASSIFICATION_CARRIER 
	};
	//@(end)

	/**
	 * Find the EquipmentClassification constant based on its numeric value.
	 * 
	 * @param value
	 * @return the EquipmentClassification constant that matches.
	 * @throws CJDataValueException if no constant is found that matches.
	 */
	public static EquipmentClassification findConstant(int value) throws CJDataValueException {
		// Only the all table is searched, so findConstant(11) yields MODELED. An instance built
		// elsewhere through the public constructor cannot be found this way, even if it uses a
		// listed value.
		return (EquipmentClassification) NumericConstant.findConstant(all, value);
	}

}
