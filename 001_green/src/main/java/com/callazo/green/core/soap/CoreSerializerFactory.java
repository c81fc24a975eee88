package com.callazo.green.core.soap;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.SerializerFactory;

/**
 * This is just a class that is used to create the serializers and deserializers that
 * are based on the CoreSerializer class.  It allows us to create one serializer for each
 * java object type supported.
 */
public class CoreSerializerFactory
        implements SerializerFactory, DeserializerFactory
{
    /**
     * Builds exactly one serializer instance per factory and hands out the same instance on
     * every request; a new deserializer instance is built for each request.
     */
    private final static CJTrace trace = new CJTrace(CoreSerializerFactory.class);
    /**
     * Shared by every factory and filled lazily without synchronization; it holds the one
     * mechanism name that CoreSerializer reports.
     */
    private static List mechanisms;

    private org.apache.axis.encoding.Serializer serializer;
    private Deserializer deserializer;
    private Class deserializerClass;

    public CoreSerializerFactory(Class theClass)
    {
        // A single class acts as both serializer and deserializer, as CoreTrendSerializer does.
        this(theClass, theClass);
    }

    public CoreSerializerFactory(Class serializerClass, Class deserializerClass)
    {
        serializer = (Serializer)instantiateClass(serializerClass);
        deserializer = (Deserializer)instantiateClass(deserializerClass);
        this.deserializerClass = deserializerClass;
    }

    /**
     * The class needs an accessible no-argument constructor; failure is raised as an unchecked
     * CJRuntimeException with the cause's message added.
     */
    private Object instantiateClass(Class aClass)
    {
        try {
            return aClass.newInstance();
        }catch (InstantiationException e) {
            String msg = "Cannot instantiate new instance of class " + "\"" + aClass + "\"" + " :";
            if (trace.general)
                trace.error(msg, e);
            throw new CJRuntimeException(msg + e.getMessage());
        }catch (IllegalAccessException e) {
            String msg = "Insufficient access to create new instance of class " + "\"" + aClass + "\"" + " :";
            if (trace.general)
                trace.error(msg, e);
            throw new CJRuntimeException(msg + e.getMessage());
        }
    }

    /**
     * The mechanism type is ignored, and the same instance is returned for every type.
     */
    public javax.xml.rpc.encoding.Serializer getSerializerAs(String mechanismType)
    {
        return serializer;
    }

    public javax.xml.rpc.encoding.Deserializer getDeserializerAs(String s) {
        return (Deserializer)instantiateClass(deserializerClass);
    }

    public Iterator getSupportedMechanismTypes()
    {
        if (mechanisms == null)
        {
            mechanisms = new ArrayList();
            mechanisms.add("Axis SAX Mechanism");
        }
        return mechanisms.iterator();
    }
}
