package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

public class DriverClassification extends NumericConstant
{

    ///<summary> A classic job jumper application.
    ///</summary>
    public static final DriverClassification DRIVER_CLASSIFICATION_EXECB =
            new DriverClassification(1, "execB");

    ///<summary> A simple communication driver for ExecB drivers or EXEC3 connections
    ///</summary>
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC3 =
            new DriverClassification(3, "exec3");

    ///<summary> A typical translator driver for unmodeled non-BACnet, non-LON connections
    ///</summary>
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC4 =
            new DriverClassification(4, "exec4");

    ///<summary> A communication driver for modeling BACnet, LON, or other highly structured
    /// protocol
    ///</summary>
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC5 =
            new DriverClassification(5, "exec5");

    ///<summary> A driver using the auto extension capability of EXEC you actually create
    /// programs
    ///</summary>
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC6 =
            new DriverClassification(6, "exec6");

    ///<summary> A third party modeled driver. Typically running on the EXEC 600 / WEBVIEW
    ///</summary>
    public static final DriverClassification DRIVER_CLASSIFICATION_MODELED =
            new DriverClassification(7, "third_party");


    /**
     * Lookup table for findConstant; a new constant not listed here cannot be found by value.
     */
    private static NumericConstant[] all = {

            DRIVER_CLASSIFICATION_EXECB,
            DRIVER_CLASSIFICATION_EXEC3,
            DRIVER_CLASSIFICATION_EXEC4,
            DRIVER_CLASSIFICATION_EXEC5,
            DRIVER_CLASSIFICATION_EXEC6,
            DRIVER_CLASSIFICATION_MODELED
    };

    /**
     * Locates a specific DriverClassification by its integer value.
     *
     * @param value An integer denoting a DriverClassification.
     * @return A DriverClassification with the given value.
     * @throws CJDataValueException Thrown if no such DriverClassification is found.
     */
    public static DriverClassification findConstant(int value) throws CJDataValueException
    {
        // No constant has value 2, so that value fails as undefined.
        return (DriverClassification)findConstant(all, value);
    }

    public DriverClassification(int intVal, String strValue)
    {
        super(strValue, intVal);
    }

}
