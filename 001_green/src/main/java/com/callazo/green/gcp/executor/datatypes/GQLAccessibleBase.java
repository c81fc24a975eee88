/*
 * Resolves textual property paths to public fields of subclass data structs and reads or writes
 * them as strings. getGQLAccessor walks the path: it goes into child structs through '/' or '.'
 * separators, or into a child's value field when given a bare struct name. It returns a
 * MyGQLAccessor bound to the leaf field and its owning object. eval and evalAndSet then call get
 * or set on that accessor.
 */
package com.callazo.green.gcp.executor.datatypes;

import java.lang.reflect.Field;

// superclass for all GQL base data structs

public class GQLAccessibleBase implements GQLAccessible {

    // accessor for a single leaf field of a data struct
    private class MyGQLAccessor implements GQLAccessor {
        private Field field;
        private Object object;

        MyGQLAccessor(Field field, Object object) {
            this.field = field;
            this.object = object;
        }

        public String get() throws Exception {
            // Both references null marks a path that failed to resolve, so get answers a marker
            // string instead of throwing.
            if (field == null && object == null){
                return "<unhandled>";   // unrecognized property
            }else {
                return field.get(object).toString();
            }
        }

        public void set(String value) throws Exception {
            if (field == null && object == null) {
                return;   // unrecognized property
            }
            // The conversion follows the field's declared type name, and primitives report bare
            // names such as float. A boolean gets true only for the text true in any case, and a
            // char takes the first character. Unparsable text throws out of set, because set runs
            // outside getGQLAccessor's catch.
            String fieldClassName = field.getType().getName();
            if (fieldClassName.equals("java.lang.String"))
                field.set(object, value);
            else if (fieldClassName.equals("float"))
                field.setFloat(object, Float.parseFloat(value));
            else if (fieldClassName.equals("int"))
                field.setInt(object, Integer.parseInt(value));
            else if (fieldClassName.equals("short"))
                field.setShort(object, Short.parseShort(value));
            else if (fieldClassName.equals("byte"))
                field.setByte(object, Byte.parseByte(value));
            else if (fieldClassName.equals("boolean"))
                field.setBoolean(object, Boolean.valueOf(value));
            else if (fieldClassName.equals("int"))
                field.setInt(object, Integer.parseInt(value));
            else if (fieldClassName.equals("char"))
                field.setChar(object, value.charAt(0));
            else
                throw new Exception ("internal error: unsupported variable class name " + fieldClassName);
        }
    }

    static final boolean ignoreBadExpressionsForDebuggingExpediency = true;

    /**
     * Resolution errors become a no-op accessor, but conversion errors reach the caller; setting
     * an int field to 1.5 throws NumberFormatException.
     */
    public void evalAndSet (String property, String newVal) throws Exception {
        GQLAccessor accessor = getGQLAccessor(property);
        accessor.set(newVal);
    }

    public String eval(String property) throws Exception {
        GQLAccessor accessor = getGQLAccessor(property);
        return accessor.get();
    }

    // called by remainder of GQL processor to access our data fields by name
    public GQLAccessor getGQLAccessor(String property) throws Exception {

        // Slash is tested before dot, so a/b.c splits into child a with remainder b.c, which the
        // child resolves in turn.
        try {
            // handle innermost structure nesting, a/b/c...
            if (property.indexOf('/') != -1) {
                String childName = property.substring(0, property.indexOf('/'));
                String subExpression = property.substring(property.indexOf('/') + 1);

                // A leading tilde maps to an underscore only in this branch, so ~x/y reaches a
                // field named _x.
                if (childName.charAt(0) == '~')
                    childName = "_" + childName.substring(1);

                // Names are lowercased and found with getField, so only public fields, inherited
                // ones included, can match; a missing field falls to the catch.
                Field field = getClass().getField(childName.toLowerCase());
                if (!GQLAccessibleBase.class.isAssignableFrom(field.getType()))
                    throw new Exception("child for " + childName + " is not GQL accessible");
                Object childObject = field.get(this);
                if (childObject == null)
                    throw new Exception("internal error: found null child for " + property);
                GQLAccessor childAccessor = ((GQLAccessible) childObject).getGQLAccessor(subExpression);
                return childAccessor;
            }

            // handle second level structure nesting, a.b
            else if (property.indexOf('.') != -1) {
                String childName = property.substring(0, property.indexOf('.'));
                String subExpression = property.substring(property.indexOf('.') + 1);

                Field field = getClass().getField(childName.toLowerCase());
                if (!GQLAccessibleBase.class.isAssignableFrom(field.getType()))
                    throw new Exception("child for " + childName + " is not GQL accessible");
                Object childObject = field.get(this);
                if (childObject == null)
                    throw new Exception("internal error: found null child for " + property);
                GQLAccessor childAccessor = ((GQLAccessible) childObject).getGQLAccessor(subExpression);
                return childAccessor;
            }

            // plain field name; a nested structure resolves to its "value" member
            else {
                Field field = getClass().getField(property.toLowerCase());
                if (GQLAccessibleBase.class.isAssignableFrom(field.getType())) {
                    Object childObject = field.get(this);
                    if (childObject == null)
                        throw new Exception("internal error: found null child for " + property);
                    // If the child lacks a value field, the child's own catch supplies the
                    // unhandled accessor.
                    GQLAccessor childAccessor = ((GQLAccessible) childObject).getGQLAccessor("value");
                    return childAccessor;
                }
                else
                    return new MyGQLAccessor(field, this);
            }
        } catch (Exception e) {
            // Every failure ends here, including a non-accessible or null child: get then returns
            // <unhandled> and set does nothing.
            return new MyGQLAccessor(null, null);
        }
    }
}
