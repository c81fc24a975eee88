/*
 * Builds the alarms report by streaming event records from the event database and emitting one
 * "alarms" row per record. init reads the <order> element into a view type. It also gathers
 * category names from equality predicates on the category field and translates them from
 * system-locale display names to reference names for the event filter. doOutput builds the filter
 * and then handles each record in a callback. The callback resolves the record's source node and
 * caches the category and state roots in instance fields before calling testAndOutput, and the
 * getters read those fields. The getters therefore depend on running inside that callback for the
 * current record.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.FieldPredicate;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.predicate.FieldEquals;
import com.callazo.green.report.engine.predicate.FieldExists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

public class AlarmsRequest extends Request
{
    /**
     * Kept so init can recognise predicates on this exact field by identity.
     */
    private final Field category;
    /**
     * Event view chosen from the <order> element in init and passed to the filter in doOutput.
     */
    private int view;
    /**
     * Holds display names gathered from FieldEquals predicates, then reference names after
     * translation in init. Any other predicate on the category field except FieldExists swaps in
     * the immutable empty list, and nothing is added after that.
     */
    private List cats = new ArrayList();
    /**
     * Cached per data session and reloaded in the record callback whenever the session changes;
     * getCategory, getCurrentState and getAckOperator read them.
     */
    private CoreNode catRoot, stateRoot;
    /**
     * Set for the current record just before testAndOutput and cleared right after; getSource
     * reads it, and null means the source could not be resolved.
     */
    private CoreNode sourceNode;
    private CoreNode systemLocation;
    /**
     * Values of the "acknowledged" field as chosen in getAcknowledged.
     */
    public static final String ACK_STATE_FALSE        = "false";
    public static final String ACK_STATE_TRUE         = "true";
    public static final String ACK_STATE_NOT_REQURED  = "notrequired";
    private String ack = "Acknowledge";
    private String ret = "Return";

    public AlarmsRequest()
    {
        createField("occurred-date", DATETIME, EvaluationCost.MEDIUM);
        category = createField("category", I18N_STRING, EvaluationCost.MEDIUM);
        createField("short-text", STRING, EvaluationCost.MEDIUM);
        createField("long-text", STRING, EvaluationCost.MEDIUM);
        createField("current-state", I18N_STRING, EvaluationCost.MEDIUM);
        createField("acknowledged", STRING, EvaluationCost.MEDIUM);
        createField("ack-date", DATETIME, EvaluationCost.MEDIUM);
        createField("ack-operator", I18N_STRING, EvaluationCost.MEDIUM);
        createField("todo", STRING, EvaluationCost.MEDIUM);
        createField("source", I18N_STRING, EvaluationCost.MEDIUM);
    }

    @Override
    protected void init(Element elem) throws MalformedQueryException
    {
        super.init(elem);

        //pull out the order element from the top level and massage it into what we need.
        Element orderElem = elem.getChild("order");
        // A missing <order> element behaves like "alldate".
        final String orderBy = orderElem != null ? orderElem.getTextTrim(): null;

        if(orderBy == null || orderBy.equals("alldate"))
                view = EventDB.VIEW_ALL_DATE;
        else if(orderBy.equals("todo"))
            view = EventDB.VIEW_TO_DO;
        else if(orderBy.equals("incident"))
            view = EventDB.VIEW_INCIDENT;
        else
            throw new MalformedQueryException("Content of <order> element is illegal, must be one of (alldate, todo, incident).  Content is " + orderBy);

        //This is a bit of a hack.  We want to extract out the category names so we can pass them to the event
        //subsystem, but there isn't a good way to pull data out of the predicate table, so we use the Visitor
        //pattern here to find any category fields and put them into the cats list to use later when building
        //the EventFilter.
        where.accept(new Predicate.Visitor()
        {
            public void visit(Predicate pred)
            {
                if(pred instanceof FieldPredicate)
                {
                    FieldPredicate fp = (FieldPredicate)pred;
                    // Example: predicates category = "Fire" and category = "Fault" give cats
                    // [Fire, Fault]. Adding any other predicate on category, except FieldExists,
                    // replaces cats with the empty list, and the identity check then blocks
                    // further additions.
                    if(fp.getField() == category)
                    {
                        //If we have a FieldEquals predicate, we can extract the category name, otherwise clear out
                        //the list of categories (the user is using a more advanced predicate and we have to do the
                        //filtering ourselves...)
                        if(pred instanceof FieldEquals && cats != Collections.emptyList())
                            cats.add(((FieldEquals)fp).getValue());
                        else if(!(pred instanceof FieldExists))
                            cats = Collections.emptyList();
                    }
                }
            }
        });

        // The session is used only to translate category names and is closed in finally whatever
        // happens.
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode catsRoot = session.getExpectedNode(RefName.EVENT_CATEGORIES);
            // The ListIterator lets each name be replaced in place by the category's reference
            // name, or removed when no category has that system-locale display name.
            for(ListIterator it = cats.listIterator(); it.hasNext();)
            {
                String catName = (String)it.next();
                try
                {
                    NodeAttribute dn = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
                    CoreNode catNode = catsRoot.getChildByAttribute(dn, catName);
                    it.set(catNode.getReferenceName());
                }
                catch (CoreNotFoundException e)
                {
                    it.remove();
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            // On a database failure no names are passed to the event filter.
            cats.clear();
        }
        finally
        {
            if(session != null)
                session.close();
        }
    }

    @Override
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception
    {
        final EventDB eventDB = CoreDatabaseServer.getEventDB();
        // set up default Ack/Return text.  cause ack and return strings may be localized.
        ack = context.getPropertyResource().lookup("Acknowledge");
        ret = context.getPropertyResource().lookup("Return");

        EventFilter filter = new EventFilter();
        // The location's dbid is narrowed to int for the filter.
        filter.setLocationDbid((int) location.getDbid());
        systemLocation = location.getSession().getSystemLocation();
        // if we're at the root, need to fish for anything put on geopicture root
        if(location.getDbid() == systemLocation.getDbid())
            filter.setIsOnGeoRoot(true);
        filter.setAlarmTypes(cats);
        filter.setViewType(view);

        eventDB.processEventRecords(filter, new EventDB.EventRecordProcessor()
        {
            public boolean process(CoreEventRecord record) throws Exception
            {
                try
                {
                    long eqDbid = record.getEquipmentDbid();
                    String sourcePath = record.getSourcePath();
                    // A record with equipment dbid 0 and a blank source path is attributed to the
                    // system location; otherwise the path is evaluated relative to the equipment
                    // node. A CJException leaves sourceNode null.
                    if(eqDbid == 0 && sourcePath.trim().length() == 0)
                        sourceNode = systemLocation;
                    else
                    {
                        CoreNode eqNode = context.getSession().getNode(new Long(eqDbid).longValue());
                        sourceNode = eqNode.evalToNode(sourcePath);
                    }
                }
                catch (CJException ignored)
                {
                    sourceNode = null;
                }
                //most likely on a new pass.
                if(catRoot == null || catRoot.getSession() != context.getSession())
                {
                    catRoot = context.getSession().getExpectedNode(RefName.EVENT_CATEGORIES);
                    stateRoot = context.getSession().getExpectedNode("$dbad/BACnetEventState");
                }
                // The resolved source is the row's location; clearing it afterwards keeps it from
                // carrying over to the next record.
                testAndOutput(context, "alarms", sourceNode, record);
                sourceNode = null;
                return true;
            }
        });
    }

    @Override
    protected Class getTargetObjectClass()
    {
        return CoreEventRecord.class;
    }

    public Date getOccurredDate(CoreEventRecord record)
    {
        return record.getGenerationTime();
    }

    /**
     * If the reference is not under catRoot, the raw reference string is used for both locales
     * instead of failing.
     */
    public I18NField.Values getCategory(CoreEventRecord record)
    {
        String catRef = record.getCategory();
        I18NField.Values holder = new I18NField.Values();
        try
        {
            CoreNode catNode = catRoot.getChild(catRef);
            holder.value = catNode.getDisplayName();
            holder.testValue = catNode.getDisplayName(LanguageManager.getSystemLocale());
        }
        catch (CoreNotFoundException e)
        {
           holder.value = catRef;
           holder.testValue = catRef;
        }
        return holder;
    }

    public String getShortText(CoreEventRecord record)
    {
        return record.getShortText();
    }

    public String getLongText(CoreEventRecord record)
    {
        return record.getLongText();
    }

    /**
     * The numeric to-state is turned into a string key, e.g. state 2 looks up the child keyed "2";
     * a missing key propagates as an exception.
     */
    public I18NField.Values getCurrentState(CoreEventRecord record) throws Exception
    {
        int state = record.getToState();
        CoreNode stateNode = stateRoot.getChildByAttribute(CoreNode.KEY, CJIO.numToString(state));
        I18NField.Values holder = new I18NField.Values();
        holder.value = stateNode.getDisplayName();
        holder.testValue = stateNode.getDisplayName(LanguageManager.getSystemLocale());
        return holder;
    }

    /**
     * Example: required and still pending gives "false", required and done gives "true", not
     * required gives "notrequired".
     */
    public String getAcknowledged(CoreEventRecord record)
    {
        if(record.getAckRequired())
        {
            return record.getAckPending() ? ACK_STATE_FALSE : ACK_STATE_TRUE;
        }
        else
            return ACK_STATE_NOT_REQURED;
    }

    /**
     * A date is returned only for a required acknowledgement that has happened; otherwise null.
     */
    public Date getAckDate(CoreEventRecord record)
    {
        return !record.getAckPending() && record.getAckRequired() ? record.getAckTime() : null;
    }

    /**
     * The operator node is fetched through catRoot's session, the one cached for the current pass;
     * if it is not found, or no acknowledgement was made, the field is null.
     */
    public I18NField.Values getAckOperator(CoreEventRecord record)
    {
        if(!record.getAckPending() && record.getAckRequired())
        {
            try
            {
                long operDbid = record.getAckOperatorDbid();
                CoreNode operNode = catRoot.getSession().getNode(new Long(operDbid).longValue());
                I18NField.Values holder = new I18NField.Values();
                holder.value = operNode.getDisplayName();
                holder.testValue = operNode.getDisplayName(LanguageManager.getSystemLocale());
                return holder;
            }
            catch (CoreNotFoundException ignored)
            {
            }
        }
        return null;
    }
    /**
     * A pending acknowledgement takes precedence over a pending return; with neither pending the
     * field is null.
     */
    public String getTodo(CoreEventRecord record)
    {
        if(record.getAckPending())
            return  ack;
        else if(record.getReturnPending())
            return ret;
        return null;
    }

    /**
     * Null when the record's source could not be resolved in the record callback.
     */
    public I18NField.Values getSource(CoreEventRecord record)
    {
        if(sourceNode == null)
            return null;
        I18NField.Values holder = new I18NField.Values();
        holder.value = sourceNode.getDisplayName();
        holder.testValue = sourceNode.getDisplayName(LanguageManager.getSystemLocale());
        return holder;
    }
}
