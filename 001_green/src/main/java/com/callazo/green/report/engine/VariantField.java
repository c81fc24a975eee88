package com.callazo.green.report.engine;

import com.callazo.green.core.data.DataType;

/**
 * Field whose reported data type depends on the last value formatted, so getDataType is only
 * meaningful right after format.
 */
public class VariantField extends Field
{
    /**
     * Defaults to string until a value has been formatted.
     */
    private String dataType = BaseRequest.STRING.toString();

    @Override
    protected String format (Object obj)
    {
        Result r = (Result)obj;
        return format(r);
    }

    public String format(Result result)
    {
        if (result == null)
            return null;

        // Display-form values are written unchanged and always reported as strings.
        if (result.valueIsInDisplayForm)
        {
            dataType = BaseRequest.STRING.toString();
            return result.value;
        }

        // map the node's data type code to the reported data type
        short nodeDataType = DataType.getDataType(result.nodeType);
        // Only the boolean case reformats the value; the other cases change only the reported
        // type.
        switch (nodeDataType)
        {
            case 1:
                dataType = BaseRequest.BOOLEAN.toString();
                return BooleanField.format(result.value);
            case 3:
            case 4:
                dataType = BaseRequest.INT.toString();
                return result.value;
            case 5:
            case 6:
                dataType = BaseRequest.REAL.toString();
                return result.value;
            case 7:
                dataType = BaseRequest.HEXINT.toString();
                return result.value;
            default:
                dataType = BaseRequest.STRING.toString();
                return result.value;
        }
    }

    @Override
    public String getDataType()
    {
        return dataType;
    }

    public static class Result
    {
        private String value;
        private boolean valueIsInDisplayForm;
        private short nodeType;

        /**
         * Creates a result whose value is not in display form.
         */
        public Result(String value, short nodeType)
        {
            this(value, false, nodeType);
        }

        /**
         * @param valueIsInDisplayForm  true if the value is already in display form and is written
         * as is; false if it is a raw value that is formatted according to its data type.
         */
        public Result(String value, boolean valueIsInDisplayForm, short nodeType)
        {
            this.value = value;
            this.nodeType = nodeType;
            this.valueIsInDisplayForm = valueIsInDisplayForm;
        }    
    }
}
