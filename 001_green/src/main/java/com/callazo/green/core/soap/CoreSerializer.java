package com.callazo.green.core.soap;

import com.callazo.green.common.CJTrace;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.Target;
import org.apache.axis.message.SOAPHandler;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is a wrapper class for the Axis deserializers that are used in the core.  This allows
 * us to use the deserializers for several different objects without a deserializer per object.
 *
 * The use of this class is as follows.  Create a subclass of this class.  The constructor of your
 * deserializer should place entries in 2 maps.  The typesByMemberName structure is a map between the names
 * of the class structure you will be deserializing from XML and their XML types.  The second is the method name to
 * call.  The method name should be in the form set&lt;JavaVariable&gt;.  So for attribute name, you would set
 * setMethodNameByMemberName.put("deviceName", "setDeviceName").
 *
 * Your subclass sets the "value" variable to a new instance of the target class.  From there,
 * the setMethodNameByMemberName will be used to set the variables.
 *
 */
public abstract class CoreSerializer extends DeserializerImpl implements org.apache.axis.encoding.Serializer 
{
    /**
     * Deserializes a bean element by element: each child element name picks an XML type and a
     * setter name from the maps that the subclass fills in.
     */
    private final static CJTrace trace = new CJTrace(CoreSerializer.class);
    /**
     * Maps a child element name to the QName of its XML type; a name missing from this map makes
     * deserialization fail.
     */
    protected Map typesByMemberName;
    protected Map setMethodNameByMemberName;
    /**
     * Cache from setter name to the resolved Method. It is filled lazily and shared by all targets
     * of this instance.
     */
    private Map setMethodByMemberName;

    public CoreSerializer () {
        super();
        typesByMemberName = new HashMap();
        setMethodNameByMemberName = new HashMap ();
        setMethodByMemberName = new HashMap ();
    }

    /**
     * A hook for having dynamic serialization modes.
     *
     * @return The name of the serialization mechanism
     */
    public String getMechanismType()
    {
        return "Axis SAX Mechanism";
    }

    /**
     * No schema element is written for this type.
     *
     * @param javaType
     * @param types
     * @return always null
     * @throws Exception
     */
    public Element writeSchema (Class javaType, org.apache.axis.wsdl.fromJava.Types types) throws Exception
    {
        // no schema type
        return null;
    }

    /**
     * No schema type is emitted for this type.
     *
     * @param types
     * @return always false
     */
    public boolean writeSchema (org.apache.axis.wsdl.fromJava.Types types) 
    {
        // nothing to do
        return false;
    }

    /**
     * This a procedure that is hit every time a new XML element is encountered.
     * The objective of this procedure is to identify the deserializer at a lower
     * level for the element.
     */
    public SOAPHandler onStartChild(String namespace,
                                    String localName,
                                    String prefix,
                                    Attributes attributes,
                                    DeserializationContext context)
            throws SAXException 
    {
        //get the type of the member
        QName typeQName = (QName)typesByMemberName.get (localName);
        // Unknown child elements are rejected rather than skipped.
        if(typeQName == null)
            throw new SAXException("Invalid element in Data struct - " + localName);

        //now we have the type, get an appropriate deserializer for it
        Deserializer dSer = context.getDeserializerForType(typeQName);
        if (dSer == null) {
            throw new SAXException("No deserializer for a " + typeQName + "???");
        }
        //register a target for it to set its value on us
        String methodName = (String) setMethodNameByMemberName.get (localName);
        // The child deserializer writes its parsed value back through the setter named for this
        // element on the object being built in value.
        dSer.registerValueTarget(new CoreMethodTarget(value, methodName));
        return (SOAPHandler) dSer;

    }


    /**
     * While it looks somewhat awkward.  There's a need to get a method using reflection, because of the
     * way that the primitive types map between things like primitive "ints" and Objects like "Integer".
     * In Axis there's a need to register the targets with an object.  The "set" method
     * accepts as an argument the parsed value set by the source document.  This value must be set via an
     * arbitrary method of the "targets'" instance variable.  Because the value can be of several different
     * types based on the type seen in the document, a cache of methods must be implemented in order to
     * allow for efficient serialization.  In order to keep serialization fast, the methods are kept in
     * a HashMap.
     */
    private class CoreMethodTarget implements Target 
    {
        private Object targetObject;
        private String methodName;

        private CoreMethodTarget(Object objectInstance, String methodName) {
            this.targetObject = objectInstance;
            this.methodName = methodName;
        }

        /**
         * Exceptions from the reflective call are wrapped as SAXException so that they stop the
         * parse.
         */
        public void set(Object value) throws org.xml.sax.SAXException  {
            Method targetMethod = getTargetMethod (value);
            try {
                targetMethod.invoke (targetObject, new Object [] {value});
            }catch (IllegalAccessException accEx) {
                throw new org.xml.sax.SAXException (accEx);
            }catch (IllegalArgumentException argEx) {
                throw new org.xml.sax.SAXException (argEx);
            }catch (java.lang.reflect.InvocationTargetException targetEx) {
                throw new org.xml.sax.SAXException (targetEx);
            }

        }

        /**
         * Finds a public one-argument method with the given name whose parameter accepts the
         * runtime type of value. A primitive parameter matches only the exact wrapper, so an
         * Integer matches int but not long.
         */
        private Method getTargetMethod (Object value) throws org.xml.sax.SAXException {
            // The cache key is only the method name, so the first match found also serves values
            // of other types later.
            Method targetMethod = (Method) setMethodByMemberName.get (methodName);

            if (targetMethod != null)
                return targetMethod;

            if (trace.general)
                trace.info ("Method not cached.. finding now " + methodName);

            //get the methods of the component
            Method [] methods = targetObject.getClass ().getMethods ();
            for (int i=0; i<methods.length; i++) {
                Method method = methods[i];
                Class [] paramTypes = method.getParameterTypes ();

                if (paramTypes.length == 1) {
                    Class paramType = paramTypes[0];

                    if (method.getName ().equals (methodName)) {
                        // A null value matches only a non-primitive parameter and is not cached.
                        if (value == null) {
                            if (!paramType.isPrimitive ())
                                return method;
                            continue;
                        }
                        Class valueType = value.getClass ();
                        if (paramType.isPrimitive ()) {
                            Class primitiveValueType = getPrimitiveType (valueType);
                            if (paramType.equals (primitiveValueType)) {
                                //we have a match
                                setMethodByMemberName.put (methodName, method);
                                return method;
                            }
                        }else if (paramType.equals (valueType) || paramType.isAssignableFrom (valueType)) {
                            setMethodByMemberName.put (methodName, method);
                            return method;
                        }
                    }
                }
            }
            // Reached when no overload accepts the value's type.
            throw new org.xml.sax.SAXException ("IllegalArguments to the method " + "\"" + methodName + "\"" + " of class " + "\"" + (value == null ? null : value.getClass ()) + "\"");
        }

        /**
         * Returns the primitive class for a wrapper class, or null for any other type, and null
         * never equals a primitive parameter type.
         */
        private Class getPrimitiveType (Class wrapperClass) {
            if (wrapperClass.equals (Byte.class))
                return Byte.TYPE;
            else if (wrapperClass.equals (Short.class))
                    return Short.TYPE;
            else if (wrapperClass.equals (Integer.class))
                    return Integer.TYPE;
            else if (wrapperClass.equals (Long.class))
                    return Long.TYPE;
            else if (wrapperClass.equals (Float.class))
                    return Float.TYPE;
            else if (wrapperClass.equals (Double.class))
                    return Double.TYPE;
            else if (wrapperClass.equals (Boolean.class))
                    return Boolean.TYPE;
            else if (wrapperClass.equals (Character.class))
                    return Character.TYPE;
            return null;
        }

    }


}
