package com.callazo.green.report.engine;

// A string field whose value carries a separate, trimmed test value
// that is returned by getTestValue().
public class I18NField extends Field {
    private String testValue;
    
    /**
     * The test value comes from the same fetch as the display value.
     */
    public String getTestValue(Object obj) {
        fetch(obj);
        return testValue;
    }

    protected String format(Object obj) {
        if (obj == null) {
            testValue = null;
            return super.format((Object) null);
        }
        // Non-null data must be an I18NField.Values; both parts are trimmed.
        Values v = (I18NField.Values) obj;
        testValue = (v.testValue == null) ? null : v.testValue.trim();
        return super.format(v.value); 
    }
    
    public static class Values {
        public String value;
        public String testValue;
    }
}
