/*
 * Provides the base for report requests. Subclasses register their fields through the createField
 * overloads, and each one adds the field to allFields and indexes it by name in fieldLookupMap.
 * getFieldForPredicate looks fields up by name and collects those that need communication.
 * doCommIfNecessary makes a set of such fields fresh in one deferred session fetch before their
 * values are read. FieldType pairs a type string with the Field class built for it, and reset
 * clears the state of the fields held in outputItems.
 */
package com.callazo.green.report.engine;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.field.FieldPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public abstract class BaseRequest {
    public static final FieldType STRING = new FieldType("string", Field.class);
    /**
     * Shares the "string" type string with STRING but builds an I18NField, so both types report
     * the same data type.
     */
    public static final FieldType I18N_STRING = new FieldType("string", I18NField.class);
    public static final FieldType BOOLEAN = new FieldType("boolean", BooleanField.class);
    public static final FieldType INT = new FieldType("int", Field.class);
    public static final FieldType HEXINT = new FieldType("hexint", Field.class);
    /**
     * The field class is null, so instantiateField cannot build this type; list fields are made by
     * createField(String, SubRequest) as a SubRequestField that takes only this type's string.
     */
    public static final FieldType LIST = new FieldType("list", null);
    public static final FieldType STRING_LIST = new FieldType("string-list", ListField.class);
    public static final FieldType I18N_STRING_LIST = new FieldType("string-list", I18NListField.class);
    public static final FieldType TIMEOFDAY = new FieldType("timeofday", TimeOfDayField.class);
    public static final FieldType REAL = new FieldType("real", Field.class);
    public static final FieldType DATETIME = new FieldType("datetime", DateTimeField.class);
	public static final FieldType VARIANT = new FieldType("variant", VariantField.class); 

    /**
     * Every registered field in creation order; registering a name twice leaves both entries here.
     */
    protected List allFields = new ArrayList();
    /**
     * Name to field; a later field with the same name replaces the earlier map entry.
     */
    protected Map fieldLookupMap = new HashMap();
    /**
     * Only the Field entries are reset by reset(); other kinds of item are skipped.
     */
    protected List outputItems = new ArrayList();
    /**
     * A set, so the same field looked up many times is collected once.
     */
    protected Set predicateCommFields = new HashSet();
    protected Set outputCommFields = new HashSet();
    /**
     * Each subrequest is already initialized when added, in registration order.
     */
    protected List subrequests = new ArrayList();

    /**
     * Returns null for an unknown name; a found field joins predicateCommFields only if it has a
     * ComDelegate.
     */
    public Field getFieldForPredicate(String fieldName) {
        Field f = (Field) fieldLookupMap.get(fieldName);
        if (f == null) {
            return null;
        }
        if (f.needsCom())
            predicateCommFields.add(f);
        return f;
    }

    public List getSubRequests() {
        return subrequests;
    }

    /**
     * The field is built with its no-argument constructor and registered only after init succeeds;
     * any failure is rethrown as InternalEngineException and leaves both collections unchanged.
     */
    protected final Field createField(String name, Class fieldClass, String stringForm, EvaluationCost cost, ValueDelegate delegate, ComDelegate comDelegate) {
        try {
            Field f = (Field) fieldClass.newInstance();
            f.init(name, stringForm, cost, delegate, comDelegate);
            allFields.add(f);
            fieldLookupMap.put(name, f);
            return f;
        } catch (Exception e) {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    protected final Field createField(String name, Class fieldClass, String stringForm, EvaluationCost cost) {
        return createField(name, fieldClass, stringForm, cost, false);
    }

    /**
     * With fieldAccess true the ReflectionDelegate serves as both value and com delegate, so the
     * field needsCom; with false it has no com delegate and needs no communication.
     */
    protected final Field createField(String name, Class fieldClass, String stringForm, EvaluationCost cost, boolean fieldAccess) {
        try {
            ReflectionDelegate delegate = new ReflectionDelegate(this, name, fieldAccess);
            return createField(name, fieldClass, stringForm, cost, delegate, fieldAccess ? delegate : null);
        } catch (NoSuchMethodException e) {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    /**
     * The type supplies both the Field class and the data-type string through instantiateField.
     */
    protected final Field createField(String name, BaseRequest.FieldType type, EvaluationCost cost, ValueDelegate delegate, ComDelegate comDelegate) {
        try {
            Field f = type.instantiateField(name, cost, delegate, comDelegate);
            allFields.add(f);
            fieldLookupMap.put(name, f);
            return f;
        } catch (Exception e) {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    /**
     * The subrequest is initialized before it is registered, and its field gets the "list" data
     * type and FREE cost.
     */
    protected final Field createField(String name, SubRequest subreq) {
        subreq.init();
        subrequests.add(subreq);
        Field f = new SubRequestField(name, LIST.toString(), EvaluationCost.FREE, subreq);
        allFields.add(f);
        fieldLookupMap.put(name, f);
        return f;
    }

    protected final Field createField(String name, BaseRequest.FieldType type, EvaluationCost cost) {
        return createField(name, type, cost, false);
    }

    /**
     * Follows the same delegate rule as the Class-based overload with fieldAccess, but the
     * FieldType chooses the class.
     */
    protected final Field createField(String name, BaseRequest.FieldType type, EvaluationCost cost, boolean fieldAccess) {
        try {
            ReflectionDelegate delegate = new ReflectionDelegate(this, name, fieldAccess);
            return createField(name, type, cost, delegate, fieldAccess ? delegate : null);
        } catch (NoSuchMethodException e) {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    protected void reset() {
        for (Iterator it = outputItems.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Field) {
                ((Field) o).reset();
            }
        }
    }

    protected Class getTargetObjectClass() {
        return Object.class;
    }

    protected Class getComResponseClass() {
        return Object.class;
    }

    public Predicate createSpecialPredicate(Element elem) {
        return null;
    }

    /**
     * A null cost selects every field in commFields; otherwise only fields whose cost is the
     * identical constant are selected. The first selected field switches the session to a field
     * data session with deferred access and batch mode off if none exists yet. Each makeFresh then
     * queues its request, and one getDeferredNodes call fetches them all. Field.makeFresh returns
     * at once when already fresh, so a field is requested only once until reset.
     */
    protected void doCommIfNecessary(Context context, Set commFields, EvaluationCost cost, Object obj) {
        CoreDataSession session = context.getSession();

        boolean hasComm = false;
        for (Iterator iterator = commFields.iterator(); iterator.hasNext();) {
            Field field = (Field) iterator.next();
            if (cost == null || field.getCost() == cost) {
                hasComm = true;
                if (!session.hasFieldDataSession()) {
                    session.useFieldDataSession();
                    session.getFieldDataSession().deferAccess();
                    session.getFieldDataSession().useBatchMode(false);
                }
                field.makeFresh(obj);
            }
        }
        if (hasComm) {
            try {
                // Connection and comm failures are swallowed here because each field later reports
                // its own cause through getComError; other CJExceptions are written as a general
                // report error.
                session.getDeferredNodes(-1L, false, true, FieldPriority.REPORT);
            } catch (ConnectionException e) {
                // some connection error; get the details on a field-by-field basis
            } catch (CommException e) {
                // some connection error; get the details on a field-by-field basis
            } catch (CJException e) {
                // some other general error
                context.writeError(e.getErrorNumber(), e.getMessage());
            }
            // Runs after any of the caught errors too, so deferred state is always cleared once a
            // fetch was attempted.
            session.getFieldDataSession().resetDeferred();
            session.getFieldDataSession().useCacheAccess(false);
        }
    }

    public static class FieldType extends Constant {
        private Class fieldClass;

        private FieldType(String stringForm, Class fieldClass) {
            super(stringForm);
            this.fieldClass = fieldClass;
        }

        /**
         * Uses the type's string form as the field's data type; exceptions pass to the caller,
         * which wraps them.
         */
        public Field instantiateField(String name, EvaluationCost cost, ValueDelegate valueDelegate, ComDelegate comDelegate) throws Exception {
            Field field = (Field) fieldClass.newInstance();
            field.init(name, stringForm, cost, valueDelegate, comDelegate);
            return field;
        }
    }
}
