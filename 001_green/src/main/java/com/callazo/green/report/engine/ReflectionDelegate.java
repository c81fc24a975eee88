/*
 * Finds methods on the request's class from a hyphenated field name and calls them reflectively on
 * the request. With fieldAccess, makeFresh must be called first: it runs makeFresh<Field>(target)
 * and keeps the returned response object. fetchData then passes that response as the second
 * argument to get<Field>(target, response), and getComError passes it to
 * comError<Field>(response). Without fieldAccess, only get<Field>(target) is used. Exceptions
 * raised inside the invoked methods are unwrapped from InvocationTargetException.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class ReflectionDelegate implements ValueDelegate, ComDelegate {
    private BaseRequest request;
    private Method valueMethod;
    private Method makeFreshMethod;
    private Method comErrorMethod;
    private Object responseObj;

    /**
     * Each lookup and each dispatch overwrites these arrays, so their contents only last for a
     * single call.
     */
    private final Class[] oneArgMethodArray = new Class[1];
    private final Class[] twoArgMethodArray = new Class[2];

    private final Object[] oneArgDispatchArray = new Object[1];
    private final Object[] twoArgDispatchArray = new Object[2];

    public ReflectionDelegate(BaseRequest request, String fieldName, boolean fieldAccess) throws NoSuchMethodException {
        this.request = request;
        
        // getMethod only finds public methods, and setAccessible(true) just skips the access check
        // on each call.
        valueMethod = findValueBeanMethod(fieldName, fieldAccess);
        if (fieldAccess) {
            makeFreshMethod = findMakeFreshBeanMethod(fieldName);
            try {
                // A missing comError method is tolerated only when the response class is CoreNode
                // or a subtype, because getComError then reads the error from the response itself.
                comErrorMethod = findComErrorBeanMethod(fieldName);
            }
            catch (NoSuchMethodException e) {
                // okay if not found so long as we have a CoreNode
                if (!CoreNode.class.isAssignableFrom(request.getComResponseClass())) {
                    throw e;
                }
            }
        }
    }

    public void makeFresh(Object obj) throws Exception {
        try {
            // The response is kept so that later fetchData and getComError calls work on the same
            // object; each call replaces it.
            responseObj = dispatch(makeFreshMethod, obj);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception)e.getCause();
            }
            throw e;
        }
    }

    public CJException getComError() throws Exception {
        // Before any makeFresh call responseObj is null, so this returns no error instead of
        // failing.
        if (comErrorMethod == null && CoreNode.class.isAssignableFrom(request.getComResponseClass())) {
            return responseObj == null ? null : ((CoreNode)responseObj).getError();
        }
        return (CJException) dispatch(comErrorMethod, responseObj);
    }

    public Object fetchData(Object obj) throws Exception {
        try {
            if (makeFreshMethod == null) {
                return dispatch(valueMethod, obj);
            }
            // When a makeFresh method exists, the value getter was looked up with two parameters,
            // so it must also get the stored response.
            return dispatch(valueMethod, obj, responseObj);
        }
        catch (InvocationTargetException ex) {
            // need to unwrap exceptions
            // InvocationTargetException has a cause that is usually an exception
            Throwable cause = ex.getCause();
            // Only an Exception cause is rethrown directly; an Error cause, or no cause, leaves
            // the wrapper to be thrown.
            if (cause != null && cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw ex;
        }
    }

    private Method findValueBeanMethod(String fieldName, boolean hasCom) throws NoSuchMethodException {
        String methodName = convertFieldNameToMethodName(fieldName, "get");

        Method method;
        // The target class comes first and the response class second, matching the order in which
        // the two-argument dispatch passes its arguments.
        if (hasCom) {
            twoArgMethodArray[0] = request.getTargetObjectClass();
            twoArgMethodArray[1] = request.getComResponseClass();
            method = request.getClass().getMethod(methodName, twoArgMethodArray);
        }
        else {
            oneArgMethodArray[0] = request.getTargetObjectClass();
            method = request.getClass().getMethod(methodName, oneArgMethodArray);
        }
        method.setAccessible(true);
        return method;
    }

    private Method findMakeFreshBeanMethod(String fieldName) throws NoSuchMethodException {
        oneArgMethodArray[0] = request.getTargetObjectClass();
        String methodName = convertFieldNameToMethodName(fieldName, "makeFresh");
        Method method = request.getClass().getMethod(methodName, oneArgMethodArray);
        method.setAccessible(true);
        return method;
    }

    private Method findComErrorBeanMethod(String fieldName) throws NoSuchMethodException {
        oneArgMethodArray[0] = request.getComResponseClass();
        String methodName = convertFieldNameToMethodName(fieldName, "comError");
        Method method = request.getClass().getMethod(methodName, oneArgMethodArray);
        method.setAccessible(true);
        return method;
    }

    private Object dispatch(Method beanMethod, Object obj) throws IllegalAccessException, InvocationTargetException {
        oneArgDispatchArray[0] = obj;
        return beanMethod.invoke(request, oneArgDispatchArray);
    }

    private Object dispatch(Method beanMethod, Object targetObj, Object responseObj) throws IllegalAccessException, InvocationTargetException {
        twoArgDispatchArray[0] = targetObj;
        twoArgDispatchArray[1] = responseObj;
        return beanMethod.invoke(request, twoArgDispatchArray);
    }

    /**
     * Each hyphen-separated word is capitalised and appended to the prefix, so "last-seen" with
     * "get" gives "getLastSeen". StringTokenizer drops empty tokens, so "a--b" gives "getAB".
     */
    private static String convertFieldNameToMethodName(String fieldName, String methodNamePrefix) {
        StringTokenizer strtok = new StringTokenizer(fieldName, "-");
        StringBuffer methodNameBuffer = new StringBuffer(methodNamePrefix);
        while (strtok.hasMoreTokens()) {
            String nextWord = strtok.nextToken();
            methodNameBuffer.append(Character.toUpperCase(nextWord.charAt(0))).append(nextWord.substring(1));
        }
        return methodNameBuffer.toString();
    }
}
