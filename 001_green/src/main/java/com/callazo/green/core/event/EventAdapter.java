/*
 * Turns an incoming event record, or an existing alarm-source node, into an adapter that can
 * describe, template and configure that alarm source. The two createAdapter factories pick a
 * concrete subclass, either from the node's category and type or from the record's type code. For
 * incoming records, setEventRecordParameters resolves the source's template and category, decides
 * whether acknowledgement is needed, stamps the equipment location and fills in short and long
 * text. Templates of node type 52 take their ack flags from the alarm source's children and their
 * text from returntext, faulttext or alarmtext; other templates use transition-specific paths
 * inside the template. Adapters built from a node have no record, so template and category are
 * then read from the alarm source.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;

public abstract class EventAdapter {
	/**
	 * Shared tracer; its general, verbose and detail flags gate every diagnostic message below.
	 */
	private static final CJTrace trace = new CJTrace(EventAdapter.class);

	protected CoreDataSession session; // session that opened event
    protected CoreEventRecord eventRecord; // incoming event record
	/**
	 * Point node found for the record's device and object ids, or the node passed in; null when
	 * the record lookup finds nothing, which the template, category, equipment and ack code treat
	 * as a fallback case.
	 */
	protected CoreNode alarmSource;

    // constructor for an incoming event record
	protected EventAdapter(CoreDataSession cds, CoreEventRecord record) {
        // The session field must be assigned before the lookup on the next line, because that
        // lookup is passed the field.
        session = cds;
        eventRecord = record;
        alarmSource = getAlarmSource(session, record.getDevice(), record.getObject());
    }

  // constructor for an existing alarm source node
  protected EventAdapter(CoreNode alarmSourceNode) {
    // No event record exists in this mode, so getTemplate and getCategory read from the alarm
    // source and setEventRecordParameters throws; the session comes from the node itself.
    alarmSource = alarmSourceNode;
     session = alarmSource.getSession();
  }

	public static EventAdapter createAdapter(CoreNode alarmSource)
    throws CoreEventManagerException
  {
    // Category 256 is tested before node type 309, so a node matching both gets a
    // BACnetEventAdapter.
    if (alarmSource.isInCategory(256))
     return new BACnetEventAdapter(alarmSource);

    if (alarmSource.getNodeType() == 309)
        return new CMnetAlertAdapter(alarmSource);

    String msg = "Can't create EventAdapter for node " + alarmSource.getFullPath() + ". Reason: no case for node type " + alarmSource.getNodeType();

    // The failure is logged through the node's session before the exception is thrown, so it shows
    // up in the log as well as to the caller.
    alarmSource.getSession().logError(ErrorNumber.UNKNOWN, msg);

    throw new CoreEventManagerException(msg);
  }

  public static EventAdapter createAdapter(CoreDataSession session, CoreEventRecord record) throws CoreEventManagerException {
    // Each known record type maps to exactly one subclass; any other value falls out of the switch
    // and throws.
    int recordType = record.getRecordType();
    switch (recordType) {
      case CoreEventRecord.TYPE_BACNET:
        return new BACnetEventAdapter(session, record);
      case CoreEventRecord.TYPE_S2020_ALERT:
        return new CMnetAlertAdapter((session), record);
      case CoreEventRecord.TYPE_S2020_BIT:
        return new CMnetBitAdapter(session, record);
      case CoreEventRecord.TYPE_CORE:
        return new SystemEventAdapter(session, record);
      case CoreEventRecord.TYPE_PROPAGATE_SERVER:
        return new PropServEventAdapter(session, record);
    }
    throw new CoreEventManagerException("Unknown record type: " + recordType);
  }

	public CoreDataSession getSession() { return session; }
	public CoreNode getAlarmSource() { return alarmSource; }

    // Returns a descriptive name which identifies the source of the event for the end-user
	public abstract String getSourceName();

  // variant used for RA filtering
  public String getSourceNameForRAFilter() { return getSourceName(); }

   // variant used for notification/report
  public String getReportDisplayName() { return getSourceName(); }

    // Returns the default template reference name
	protected abstract String getDefaultTemplate();

    /**
     * Only valid on adapters built from a record; it fills template, ack flag, category, equipment
     * location and text into that record, in that order.
     */
    public void setEventRecordParameters() {
      if (eventRecord == null) {
        throw new CJRuntimeException("Event record not set. Cannot set event parameters.");
      }

      // The template comes from the alarm source's configuration, not from the record, and falls
      // back to the default template when the source or its template property is missing.
      String templateRefName = getTemplateFromAlarmSource();
      CoreNode eventTemplate = getTemplateNode(templateRefName);

      if (eventTemplate.getNodeType() == 52)  {// new templates path
          final boolean ackRequired;
          // Example: toState 1 (fault) always requires ack; toState 0 reads the source's
          // return-acked flag; toState 3 (high limit) reads its alarm-acked flag. A missing
          // boolean value counts as true, and so does a null alarm source.
          if (eventRecord.getToState() == 1) {
              ackRequired = true; // fault
          } else {
              final Constant ackReqChildRefName = eventRecord.getToState() == 0 ? RefName.EQ_EVENT_RETURN_ACKED : RefName.EQ_EVENT_ALARM_ACKED;
              ackRequired = alarmSource == null || alarmSource.getExpectedChild(ackReqChildRefName).getBooleanAttribute(CoreNode.VALUE,true);
          }
          eventRecord.setAckRequired(ackRequired);
      }  else {
        // Other templates decide through isAckRequired, which reads the template's
        // Acked_Transitions entries.
        eventRecord.setAckRequired(isAckRequired(eventRecord.getToState(), eventTemplate));
      }

      // Stores the resolved template node's own reference name, which is the default template
      // whenever either lookup fell back.
      eventRecord.setTemplate(eventTemplate.getReferenceName());
      eventRecord.setCategory(getCategoryFromAlarmSource());

      // Runs after template and category are set, so the record handed to field-code resolution in
      // setEventText already carries them.
      setEquipment(); // establish equip path and dbid from alarmsource
      setEventText(eventTemplate);
    }

    private void setEquipment() {
      // Without an alarm source, or when the equipment lookup throws, the record gets dbid 0 and
      // an empty source path.
      if (alarmSource != null) {
        try {
          CoreNode nodeEquipment = alarmSource.findMyEquipment();

  				eventRecord.setEquipmentDbid(nodeEquipment.getDbid());

					// The path is taken relative to the equipment node, so the equipment's full
					// path plus this path gives the complete location, as the verbose trace
					// prints.
					eventRecord.setSourcePath(alarmSource.getRelativePath(nodeEquipment));
					if (trace.verbose) {
						trace.info("Location path: " +  nodeEquipment.getFullPath() + "/" + eventRecord.getSourcePath());
        }
        }  catch (CJException e) {
					if (trace.general) {
						trace.info("Alarm source not found in database", e);        
					}
          eventRecord.setEquipmentDbid(0L);
					eventRecord.setSourcePath("");
        }
      } else {
        eventRecord.setEquipmentDbid(0L);
        eventRecord.setSourcePath("");
      }
    }

  private void setEventText(CoreNode eventTemplate) {
      // The values node comes from the subclass and is handed to field-code resolution in both
      // branches.
      CoreNode eventValues = getEventValuesNode(eventRecord);

      if (eventTemplate.getNodeType() == 52) {
        String longText;
        String shortText;

        String designerText;
        try   {
          // Designer text is chosen by target state: 0 uses returntext, 1 uses faulttext, and
          // every other state uses alarmtext.
          if (eventRecord.getToState() == 0)  {
            designerText = eventTemplate.getChild("returntext").getValueString();
          }   else if (eventRecord.getToState() == 1)  {
            designerText = eventTemplate.getChild("faulttext").getValueString();
          }   else {
            designerText = eventTemplate.getChild("alarmtext").getValueString();
          }
        }  catch (CoreNotFoundException e) {
          // A missing designer note is logged and treated as empty text, so the event still gets a
          // message, possibly an empty one.
          CJProduct.logFault("Designer notes not found for event template: " + eventTemplate.getFullPath(), e);
          designerText = "";
        }

        // Field codes are resolved once; the short text is then derived from the trimmed long
        // text, so both carry the same wording and only the short one is cut.
        longText = CoreEventManager.resolveFieldCodes(designerText, session, eventRecord, eventValues, alarmSource);
        longText = longText.trim();

        shortText = longText;
        shortText = normalizeShortText(shortText);

        eventRecord.setShortText(shortText);
        eventRecord.setLongText(longText);
      }    else {
        // normalize text for events coming from field devices
        // get short version of event message. We shorten to a maximum of 150 characters.
        // We then remove characters after the first new line, if there is one.

        String shortText = getEventText(eventValues, eventTemplate, true).trim();
        // Short and long texts come from separate template entries and are resolved independently;
        // only the short one is then cut down.
        String longText = getEventText(eventValues, eventTemplate, false).trim();

        shortText = normalizeShortText(shortText);

        eventRecord.setShortText(shortText);
        eventRecord.setLongText(longText);
      }
    }

    /**
     * Cuts the text first to CoreEventRecord.SHORT_TEXT_LEN characters, then at the first newline.
     * Example: a 200-character text with a newline at index 30 becomes its first 30 characters,
     * and "High\nZone 3" becomes "High". Text that is already short and single-line comes back
     * unchanged.
     */
    static public final String normalizeShortText(String shortText) {
			// if there is a line break in the short message, truncate there
    	// if the short message is greater than 150 characters, we truncate there
    	// we do not truncate the longText.  Save the entire long message

      int shortTextLength =   shortText.length() > CoreEventRecord.SHORT_TEXT_LEN ? CoreEventRecord.SHORT_TEXT_LEN : shortText.length();
			shortText = shortText.substring(0, shortTextLength);// limit the short message to 150 chars
			
			// The newline cut runs after the length cut, so a newline past the length limit has no
			// effect.
			int index = shortText.indexOf("\n");
			if (index != -1)
				shortText = shortText.substring(0, index);
			return shortText;
    }

    /**
     * Maps the target state to a template flag: 0 to Acked_Transitions/to_normal, 1 to to_fault,
     * and 2 to 4 to to_offnormal. Unknown states and expressions that fail to evaluate both give
     * false.
     */
    static boolean isAckRequired(int toState, CoreNode nodeEventTemplate) {
    	try {
        switch(toState) {
            case 0:
                return nodeEventTemplate.evalToNode("Acked_Transitions/to_normal").getBooleanAttribute(CoreNode.VALUE);
            case 1:
                return nodeEventTemplate.evalToNode("Acked_Transitions/to_fault").getBooleanAttribute(CoreNode.VALUE);
            case 2:
            case 3:
            case 4:
                return nodeEventTemplate.evalToNode("Acked_Transitions/to_offnormal").getBooleanAttribute(CoreNode.VALUE);
            default:
                return false;
        }
		}
		catch(CoreExpressionException ex)
		{
			return false;
		}
    }

    /**
     * Supplied by each subclass; the result is the values node passed to resolveFieldCodes when
     * the record's texts are built.
     */
    public abstract CoreNode getEventValuesNode(CoreEventRecord record);

  // retrieve the notes associated with an event
    public abstract String getDesignerAlarmNotes();
    public abstract String getDesignerReturnNotes();

  // returns true if the event source can "fire" an alarm - used to build UI
    public boolean isPotentialAlarmSource() {
        // Reads the boolean value of the alarm source's EQ_EVENT_IS_ALARM_SRC child, so it needs a
        // non-null alarm source.
        return  alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).getBooleanAttribute(CoreNode.VALUE);
    }

    // does nothing by default
    public void setNetworkVisible(boolean val)
    {
    }

    /**
     * True when the effective template (the record's, else the alarm source's) has node type 52,
     * the same test that routes ack flags and text elsewhere in this class.
     */
    public boolean usesNewEventTemplate() {
      CoreNode eventTemplate = getTemplateNode();

      return eventTemplate.getNodeType() == 52;
    }

    public abstract boolean isAlarmEnabled() throws CJDataValueException;
    public abstract boolean isReturnEnabled() throws CJDataValueException;

    public abstract boolean isCritical();

    public boolean doesAlarmNeedAck() {
      CoreNode templateNode = getTemplateNode();

      try {
        // For type-52 templates the flag lives on the alarm source, otherwise in the template's
        // acked_transitions/to_offnormal entry; an expression failure is logged and reported as
        // false.
        if (templateNode.getNodeType() == 52) {
          return alarmSource.getExpectedChild(RefName.EQ_EVENT_ALARM_ACKED).getBooleanAttribute(CoreNode.VALUE);
        }   else  {
          return templateNode.evalToNode("acked_transitions/to_offnormal").getBooleanAttribute(CoreNode.VALUE);
        }
      }
      catch(CoreExpressionException ex)
      {
        CJProduct.logFault("Cannot determine if event needs ack for: " + alarmSource.getFullPath(), ex);
        return false;
      }
    }

    /**
     * Same split as doesAlarmNeedAck, using the return-acked child or acked_transitions/to_normal.
     */
    public boolean doesReturnNeedAck() {
      CoreNode templateNode = getTemplateNode();

      try {
        if (templateNode.getNodeType() == 52) {
          return alarmSource.getExpectedChild(RefName.EQ_EVENT_RETURN_ACKED).getBooleanAttribute(CoreNode.VALUE);
        }   else  {
          return templateNode.evalToNode("acked_transitions/to_normal").getBooleanAttribute(CoreNode.VALUE);
        }
      }
      catch(CoreExpressionException ex)
      {
          CJProduct.logFault("Cannot determine if event needs ack for: " + alarmSource.getFullPath(), ex);
          return false;
      }
    }

	// these methods are used to set the enabled state
  public abstract boolean isAlarmEnabledConfigurable();

  public abstract void setAlarmEnabled(boolean enabled);

    public abstract boolean isReturnEnabledConfigurable();

  public abstract void setReturnEnabled(boolean enabled);

  /**
   * The base class offers no fault-event toggle: doesSupportFaultEnabled answers false and both
   * the setter and the getter throw, so callers check support first.
   */
  public void setFaultEnabled(boolean value) {
        throw new UnsupportedOperationException("Cannot enable/disable fault events for " + alarmSource.getFullPath());
    }

    public boolean doesSupportFaultEnabled()   {
        return false;
    }

    public boolean getFaultEnabled() {
            throw new UnsupportedOperationException("Cannot determine if fault events enabled for " + alarmSource.getFullPath());
    }

  public abstract boolean isCriticalConfigurable();

  public abstract boolean setCritical(boolean critical);

  public boolean setAlarmNeedsAck(boolean value) {
    // For type-52 templates the flag is written on the alarm source and true is returned. Other
    // templates are left unchanged, and the call reports success only when the requested value
    // already equals the template's to_offnormal flag. For example, asking for false when the flag
    // is true returns false, and so does an evaluation failure.
    CoreNode templateNode = getTemplateNode();

    if (templateNode.getNodeType() == 52)  {
      CoreNode member = alarmSource.getExpectedChild(RefName.EQ_EVENT_ALARM_ACKED);
      member.setBooleanAttribute(CoreNode.VALUE, value);
      return true;
    } else {
      try {
        boolean currVal = templateNode.evalToNode("acked_transitions/to_offnormal").getBooleanAttribute(CoreNode.VALUE);
        return (value == currVal);
      } catch (CoreExpressionException ex) {
        return false;
      }
    }
  }

    /**
     * Mirrors setAlarmNeedsAck for return transitions, using the return-acked child or
     * acked_transitions/to_normal.
     */
    public boolean setReturnNeedsAck(boolean value) {
		CoreNode templateNode = getTemplateNode();
	
		if (templateNode.getNodeType() == 52)  {
			CoreNode member = alarmSource.getExpectedChild(RefName.EQ_EVENT_RETURN_ACKED);
			member.setBooleanAttribute(CoreNode.VALUE, value);
			return true;
		}   else  {
			try
			{
				boolean currVal = templateNode.evalToNode("acked_transitions/to_normal").getBooleanAttribute(CoreNode.VALUE);
				return (value == currVal);
			}
			catch(CoreExpressionException ex)
			{
				return false;
			}
		}
    }
  
    /**
     * Writes the value that getTemplateFromAlarmSource later matches against the KEY attribute of
     * the template definition's children.
     */
    public void setTemplate(String templateRefName) {

        CoreNode nodePropChild = alarmSource.getExpectedChild(RefName.EQ_EVENT_TEMPLATE);

        nodePropChild.setValueString(templateRefName);

    }

    /**
     * Writes the value that getCategoryFromAlarmSource later matches against the KEY attribute of
     * the category definition's children.
     */
    public void setCategory(String categoryRefName) {

        CoreNode nodePropChild = alarmSource.getExpectedChild(RefName.EQ_EVENT_CATEGORY);

        nodePropChild.setValueString(categoryRefName);

    }

    /**
     * Prefers the template already stamped on the record by setEventRecordParameters; adapters
     * built from a node read it from the alarm source instead.
     */
    protected CoreNode getTemplateNode() {
        String templateRefName;

        if (eventRecord != null) {
            templateRefName = eventRecord.getTemplate();
        }
        else
        {
            // eventRecord is not available
            templateRefName = getTemplateFromAlarmSource();
        }

        return getTemplateNode(templateRefName);
    }

    /**
     * Same record-first choice as getTemplateNode, but returns only the reference name.
     */
    protected String getTemplate() {

        if (eventRecord != null) {
            return eventRecord.getTemplate();
        }
        else
        {
            return getTemplateFromAlarmSource();
        }
    }

    /**
     * Resolves in three hops: the source's template property child, then that child's DEFINITION
     * node holding the templates, then the definition child whose KEY equals the property's value.
     * Any not-found step, or a null source, yields getDefaultTemplate().
     */
    protected String getTemplateFromAlarmSource() {
        if (alarmSource != null)
        {
            try
            {
              // NodeProperty of the alarmsource
                CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_TEMPLATE);

              // parentNode containing the defined event templates
                CoreNode nodeETParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);

                // the specific template node, based on the property value
                CoreNode nodeEventTemplate = nodeETParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);

                return nodeEventTemplate.getReferenceName();
            }
            catch (CoreNotFoundException ex)
            {
                if(trace.general)
                    trace.error("Event template not found - using default template. Exception: ", ex);
            }
        }
        return getDefaultTemplate();
    }

    /**
     * Every adapter looks templates up under #eventtemplates/bacnet/. If the expression fails, the
     * subclass's default template under the same path is fetched instead.
     */
    protected CoreNode getTemplateNode(String templateRefName)
    {
        try
        {
            return session.getRoot().evalToNode("#eventtemplates/bacnet/" + templateRefName);
        }
        catch(CoreExpressionException e)
        {
            // return the default template and go on
            return session.getExpectedNode("#eventtemplates/bacnet/" + getDefaultTemplate());
        }
    }

    /**
     * Record-first like getTemplate: the record's stored category, else the one configured on the
     * alarm source.
     */
    protected String getCategory() {
        if (eventRecord != null) {
            return eventRecord.getCategory();
        }
        else
        {
            return getCategoryFromAlarmSource();
        }
    }

    /**
     * Same three-hop lookup as getTemplateFromAlarmSource, but through the category property; a
     * null source or any missing step yields the literal name unknown.
     */
    protected String getCategoryFromAlarmSource() {

        if (alarmSource != null)
        {
            try
            {
                CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_CATEGORY);
                CoreNode nodeCatParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);

                // now, the child node
                CoreNode nodeEventCategory = nodeCatParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);
                return nodeEventCategory.getReferenceName();
            }
            catch (CoreNotFoundException ex)
            {
                if(trace.general)
                    trace.error("Exception: Event category not found in database: ", ex);

                return "unknown";
            }
        }
        else
        {
            return "unknown";
        }
    }

    //
    // Support methods
    //

    private CoreNode getAlarmSource(CoreDataSession source, long deviceId, long objectId) {
        // The long ids are narrowed to int before being converted to strings; those strings are
        // the keys DeviceAndObjectCache looks the point up by.
        String strDeviceID = BACnet.intToString((int) deviceId);
        String strObjectID = BACnet.intToString((int) objectId);

        if(trace.verbose)
		{
			trace.info("Getting alarm Source for " + strDeviceID + "-" + strObjectID);
		}

        try
        {
          return DeviceAndObjectCache.findObjectNode(source, strDeviceID, strObjectID);
        }
        catch (CoreNotFoundException ex)
        {
            // A point absent from the database only produces a detail-level trace, and null is
            // returned, which the rest of the class treats as having no alarm source.
            String msg = "Cannot find point corresponding to (DeviceID:" + strDeviceID + ", ObjectID: " + strObjectID + ") in database.";
            if(trace.detail)
            {
                trace.info(msg, ex);
            }
            return null;
        }
    }


    /**
     * Picks a template entry by event type and target state, then resolves field codes in it.
     * Fault (state 1) always uses the template's top-level faultshort or faultlong, whatever the
     * event type. Example: event type 5 with state 4 and getShortText true reads
     * out_of_range/lowlimitshort, while state 3 reads highlimitshort. An unlisted event type falls
     * to the change_of_state entries, and an unlisted state leaves the raw text empty, which is
     * still passed through resolution.
     */
    private String getEventText(CoreNode nodeEventValues, CoreNode nodeEventTemplate, boolean getShortText) {

        String rawText = ""; // start point raw text before field substitutions are performed

        // event types: 0 change of bitstring, 2 change of value, 3 command failure,
        // 4 floating limit, 5 out of range, 6 complex, anything else change of state
        // to states: 0 normal, 1 fault, 2 offnormal, 3 high limit, 4 low limit
        switch (eventRecord.getEventType()) {
        case 2:
            switch (eventRecord.getToState())
            {
                case 0:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "change_of_value/normalshort");
                    else
                        rawText = getString(nodeEventTemplate, "change_of_value/normallong");
                    break;
                case 1:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "faultshort");
                    else
                        rawText = getString(nodeEventTemplate, "faultlong");
                    break;
                case 2:
                case 3:
                case 4:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "change_of_value/offnormalshort");
                    else
                        rawText = getString(nodeEventTemplate, "change_of_value/offnormallong");
                    break;
            }
            break;
        case 3:
            switch (eventRecord.getToState())
            {
                case 0:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "command_failure/normalshort");
                    else
                        rawText = getString(nodeEventTemplate, "command_failure/normallong");
                    break;
                case 1:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "faultshort");
                    else
                        rawText = getString(nodeEventTemplate, "faultlong");
                    break;
                case 2:
                case 3:
                case 4:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "command_failure/offnormalshort");
                    else
                        rawText = getString(nodeEventTemplate, "command_failure/offnormallong");
                    break;
            }
            break;
        case 4:
            switch (eventRecord.getToState())
            {
                case 0:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "floating_limit/normalshort");
                    else
                        rawText = getString(nodeEventTemplate, "floating_limit/normallong");
                    break;
                case 1:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "faultshort");
                    else
                        rawText = getString(nodeEventTemplate, "faultlong");
                    break;
                case 2:
                case 3:
                case 4:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "floating_limit/offnormalshort");
                    else
                        rawText = getString(nodeEventTemplate, "floating_limit/offnormallong");
                    break;
            }
            break;
        case 5:
            switch (eventRecord.getToState())
            {
                case 0:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "out_of_range/normalshort");
                    else
                        rawText = getString(nodeEventTemplate, "out_of_range/normallong");
                    break;
                case 1:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "faultshort");
                    else
                        rawText = getString(nodeEventTemplate, "faultlong");
                    break;
                // Out of range splits the offnormal states: 2 and 3 share the high-limit text, and
                // 4 uses the low-limit text.
                case 2:
                case 3:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "out_of_range/highlimitshort");
                    else
                        rawText = getString(nodeEventTemplate, "out_of_range/highlimitlong");
                    break;
                case 4:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "out_of_range/lowlimitshort");
                    else
                        rawText = getString(nodeEventTemplate, "out_of_range/lowlimitlong");
                    break;
            }
            break;
        case 6:
            switch (eventRecord.getToState())
            {
                case 0:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "complex/normalshort");
                    else
                        rawText = getString(nodeEventTemplate, "complex/normallong");
                    break;
                case 1:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "faultshort");
                    else
                        rawText = getString(nodeEventTemplate, "faultlong");
                    break;
                case 2:
                case 3:
                case 4:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "complex/offnormalshort");
                    else
                        rawText = getString(nodeEventTemplate, "complex/offnormallong");
                    break;
            }
            break;
        case 0:
            switch (eventRecord.getToState())
            {
                case 0:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "change_of_bitstring/normalshort");
                    else
                        rawText = getString(nodeEventTemplate, "change_of_bitstring/normallong");
                    break;
                case 1:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "faultshort");
                    else
                        rawText = getString(nodeEventTemplate, "faultlong");
                    break;
                case 2:
                case 3:
                case 4:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "change_of_bitstring/offnormalshort");
                    else
                        rawText = getString(nodeEventTemplate, "change_of_bitstring/offnormallong");
                    break;
            }
            break;
        default:
            switch (eventRecord.getToState())
            {
                case 0:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "change_of_state/normalshort");
                    else
                        rawText = getString(nodeEventTemplate, "change_of_state/normallong");
                    break;
                case 1:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "faultshort");
                    else
                        rawText = getString(nodeEventTemplate, "faultlong");
                    break;
                case 2:
                case 3:
                case 4:
                    if(getShortText)
                        rawText = getString(nodeEventTemplate, "change_of_state/offnormalshort");
                    else
                        rawText = getString(nodeEventTemplate, "change_of_state/offnormallong");
                    break;
            }
            break;
        }

        // Resolution uses the template node's session, not the adapter's session field.
        String rtnText = CoreEventManager.resolveFieldCodes(rawText, nodeEventTemplate.getSession(),
                eventRecord, nodeEventValues, alarmSource);

        return rtnText;
    }


    /**
     * A plain name is read as a direct child's value, and any field containing a slash is
     * evaluated as a path expression. Any CJException is traced and gives an empty string, so a
     * missing entry yields empty text instead of failing the event.
     */
    private static String getString(final CoreNode node, final String strField)
    {
        try
        {
            if (strField.indexOf("/") == -1)
            {
                return node.getChild(strField).getValueString();
            }

            return node.eval(strField);
        }
        catch(CJException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return "";
        }
    }
}
