/*
 * Maps a condition name to a public method of the same name on ConditionCheck and calls it through
 * reflection, for REQUIRE evaluation. Plain conditions resolve to a no-argument method and
 * location conditions to a method taking one CoreNode. Each resolved Method is cached by name in
 * the matching map, so later checks skip the lookup. Lookup and invocation failures are turned
 * into CJParameterException.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.core.data.CoreNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class StringCondition {

    /**
     * Caches no-argument condition methods by name. Location conditions are cached separately
     * in locationConditionMap, so each name resolves to the overload of the right arity.
     */
    private static HashMap conditionMap = new HashMap();
    private static HashMap locationConditionMap = new HashMap();

    public static boolean hasCondition(String name) throws CJParameterException {
        // A missing map entry triggers the reflective lookup; entries are added but never removed.
        Method method = (Method) conditionMap.get(name);
        if (method == null)
            try {
                method = addCondition(name);
            } catch (NoSuchMethodException e) {
                throw new CJParameterException("Unknown condition requested, '" + name + "'");
            }

        try {
            // Passing null as the receiver calls the method statically, and its Boolean result is
            // unboxed.
            return (Boolean) method.invoke(null);
        } catch (IllegalAccessException e) {
            throw new CJParameterException("Bad condition requested (security problem), '" + name + "'");
        } catch (InvocationTargetException e) {
            throw new CJParameterException("Bad condition requested (wrong type), '" + name + "'");
        }
    }

    public static boolean hasLocationCondition(String name, CoreNode location) throws CJParameterException {
        Method method = (Method) locationConditionMap.get(name);
        if (method == null)
            try {
                method = addLocationCondition(name);
            } catch (NoSuchMethodException e) {
                throw new CJParameterException("Unknown condition requested, '" + name + "'");
            }

        try {
            Object[] paramArray = {location};
            // The location node is the only argument, which matches the single CoreNode parameter
            // type used in addLocationCondition.
            return (Boolean) method.invoke(null, paramArray);
        } catch (IllegalAccessException e) {
            throw new CJParameterException("Bad condition requested (security problem), '" + name + "'");
        } catch (InvocationTargetException e) {
            throw new CJParameterException("Bad condition requested (wrong type), '" + name + "'");
        }
    }

    private static Method addCondition(String name) throws NoSuchMethodException {
        Method method;
        // A null parameter-type array is treated as empty, so only a public no-argument method of
        // this name is found.
        method = ConditionCheck.class.getMethod(name, null);
        conditionMap.put(name, method);
        return method;
    }

    private static Method addLocationCondition(String name) throws NoSuchMethodException {
        Method method;
        Class[] paramClassArray = {CoreNode.class};
        // The parameter type must be exactly CoreNode for getMethod to match the overload.
        method = ConditionCheck.class.getMethod(name, paramClassArray);
        locationConditionMap.put(name, method);
        return method;
    }
}
