/*
 * Keeps a test list beside the display list. format records the test list and its formatted
 * string, then formats the display list through ListField.
 */
package com.callazo.green.report.engine;

import java.util.List;

public class I18NListField extends ListField {
    private List testList;
    private String testValue;
    
    protected String format(Object obj) {
        // Null input clears both test values, so a stale test list never outlives a null fetch.
        if (obj == null) {
            testList = null;
            testValue = null;
            return super.format((Object) null);
        }
        Values v = (I18NListField.Values) obj;
        testList = v.testValue;
        testValue = format(testList);
        return super.format((Object) v.value);
    }
    
    public List getTestList(Object obj) {
        fetch(obj);
        return testList;
    }
    
    public String getTestValue(Object obj) {
        fetch(obj);
        return testValue;
    }
    
    // Helper class for coupling the values (losely) 
    public static class Values {
        public List value;
        public List testValue;
    }
}
