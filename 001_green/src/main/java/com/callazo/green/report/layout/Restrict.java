/*
 * Wraps one restriction node from a report layout's where tree and works out, from the report's
 * parameter node, whether that restriction can be applied. The reading constructor caches the
 * node's attributes and sets realizable from the param, value and operation attributes, global
 * requires and an optional enabling boolean. The building constructor creates a fresh node under a
 * parent instead. Some getters read the node live while others return cached fields, so setters
 * show only through the live ones.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.RequireHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Restrict {
    private static final CJTrace trace = new CJTrace(Restrict.class);
    private String referenceName;
    private String className;
    private String param;
    private String value;
    private String operationName;
    private List childRestrictions;
    private List macroRestrictions;
    /**
     * Stays false unless a constructor branch or the macro lookup sets it; an enable parameter,
     * when present, has the last word.
     */
    private boolean realizable = false;
    private boolean required = false;
    /**
     * True only when the named parameter is a list-typed node, which is what makes
     * getChildStringValueList return entries.
     */
    private boolean hasList = false;
    private CoreNode valueNode;
    private String description_key;
    private String description_type;
    private CoreNode paramNode;
    private CoreNode reportLayoutNode;
    /**
     * Keys map to themselves, so the map serves only as a membership set for isValidOperation.
     */
    private static HashMap operationMap = new HashMap();
    CoreNode restrictNode;

    static{
        operationMap.put("and","and");
        operationMap.put("or","or");
        operationMap.put("not","not");
        operationMap.put("pattern-match","pattern-match");
        operationMap.put("field-exists", "field-exists");
        operationMap.put("before", "before");
        operationMap.put("after", "after");
        operationMap.put("list-contains", "list-contains");
    }

    protected Restrict(CoreNode restrictNode,CoreNode paramNode,CoreNode reportLayoutNode) throws RestrictionInstantiationException {
        this.restrictNode = restrictNode;
        referenceName = restrictNode.getReferenceName();
        className = restrictNode.getAttribute(CoreNode.CLASS);
        param = restrictNode.getAttribute(CoreNode.PARAM);
        value = restrictNode.getValueString();
        operationName = restrictNode.getAttribute(CoreNode.OPERATION);
        description_key = restrictNode.getAttribute(CoreNode.DESCRIPTION_KEY);
        description_type = restrictNode.getAttribute(CoreNode.DESCRIPTION_TYPE);
        this.paramNode = paramNode;
        this.reportLayoutNode = reportLayoutNode;

        childRestrictions = new ArrayList();
        try{
            // Any attribute text other than "true", in any case, gives false through
            // Boolean.valueOf.
            if(restrictNode.hasAttribute(CoreNodeConstants.REQUIRED)){
                required = Boolean.valueOf(restrictNode.getAttribute(CoreNodeConstants.REQUIRED));
            }
            // With both param and value, the parameter acts as a switch: parameter text "TRUE"
            // with value "closed" gives a realizable restriction whose value stays "closed"; any
            // other parameter text leaves it unrealizable.
            if(param!=null && value!=null){
                if(paramNode.getChild(param).getValueString().equalsIgnoreCase("true"))
                    realizable = true;
            }else if(param!=null){
                // A missing parameter child throws CoreNotFoundException, which the outer catch
                // turns into unrealizable.
                valueNode = paramNode.getChild(param);
                // list-typed parameter node
                if(valueNode.getNodeType()==503){
                    // An empty list parameter makes the restriction unrealizable, so an empty
                    // selection drops it.
                    realizable = valueNode.hasChildren();
                    hasList = true;
                }else{
                    value = paramNode.getChild(param).getValueString();
                    realizable = true;
                }
            }else if(operationName!=null && operationName.equalsIgnoreCase("link")){
                initMacroRestrictions();
            }else if(operationName!=null){
                realizable = true;
            }else{
                if(trace.general)trace.error("operation name not specified on restriction");
            }
            // ANDed in, so a failed global require cancels any earlier success but cannot turn a
            // failure into a success.
            realizable &= RequireHelper.checkGlobalRequires(restrictNode);
            // evaluate enable param on this restrict node
            if(restrictNode.hasAttribute(CoreNodeConstants.ENABLE_PARAM)){
                String enableParamName = restrictNode.getAttribute(CoreNodeConstants.ENABLE_PARAM);
                try {
                    CoreBooleanNode enablingParamNode = (CoreBooleanNode)paramNode.getChild(enableParamName);
                    realizable = enablingParamNode.getValue();
                } catch (CoreNotFoundException e) {
                    realizable = false;
                } catch (CJDataValueException e) {
                    realizable = false;
                }
            }
        }catch(CoreNotFoundException ex){
            realizable = false;
        }


    }

    protected  Restrict(CoreNode parentNode,
                        String className,
                        String value,
                        String operationName,
                        String referenceName) throws CJDataValueException {
        this.className = className;
        this.value = value;
        this.operationName = operationName;
        childRestrictions = new ArrayList();
        // Without a reference name the parent supplies a unique one built from "restrict";
        // paramNode and reportLayoutNode stay null and realizable stays false on this path.
        restrictNode = parentNode.createChild((short) 59,referenceName==null?parentNode.makeUniqueRefName("restrict"):referenceName);
        restrictNode.setAttribute(CoreNodeConstants.OPERATION,operationName);
        if(className!=null){
            restrictNode.setAttribute(CoreNodeConstants.CLASS,className);
        }
        // setValue ignores null, so a null value leaves the new node without a value string.
        setValue(value);
    }

    public String getReferenceName() {
        return restrictNode.getReferenceName();
    }

    /**
     * Read live from the node so it reflects setClassName; the className field is not consulted.
     */
    public String getClassName() {
        return restrictNode.getAttribute(CoreNodeConstants.CLASS);
    }

    public void setClassName(String className) throws CJDataValueException {
        restrictNode.setAttribute(CoreNodeConstants.CLASS,className);
    }

    public String getParam() {
        return param;
    }

    /**
     * Cached field; for a list-typed parameter it stays null and the entries come from
     * getChildStringValueList instead.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        if(value!=null){
            restrictNode.setValueString(value);
            this.value = value;
        }
    }

    /**
     * Case-sensitive, and "link", which the constructor handles, is not among the accepted names.
     */
    public boolean isValidOperation(String operationName){
        return operationMap.containsKey(operationName);
    }

    public String getOperationName() {
        return restrictNode.getAttribute(CoreNodeConstants.OPERATION);
    }

    public void setOperationName(String operationName) throws CJDataValueException {
        restrictNode.setAttribute(CoreNodeConstants.OPERATION,operationName);
    }

    public String getTimeUnits(){
        return restrictNode.getAttribute(CoreNodeConstants.TIME_UNITS);
    }

    public String getTimePeriod() {
        return restrictNode.getAttribute(CoreNodeConstants.TIME_PERIOD);
    }
     public String getTimeOfDayStart() {
        return restrictNode.getAttribute(CoreNodeConstants.TIME_OF_DAY_START);
    }

    public String getTimeOfDayEnd() {
        return restrictNode.getAttribute(CoreNodeConstants.TIME_OF_DAY_END);
    }

    public String getLocationPath(){
        return restrictNode.getAttribute(CoreNodeConstants.LOCATION_PATH);
    }

    public void setTimeUnits(String timeUnits) throws CJDataValueException {
        restrictNode.setAttribute(CoreNodeConstants.TIME_UNITS,timeUnits);
    }

    public void setTimePeriod(String timePeriod) throws CJDataValueException {
        restrictNode.setAttribute(CoreNodeConstants.TIME_PERIOD,timePeriod);
    }
     public void setTimeOfDayStart(String timeOfDayStart) throws CJDataValueException {
        restrictNode.setAttribute(CoreNodeConstants.TIME_OF_DAY_START,timeOfDayStart);
    }

    public void setTimeOfDayEnd(String timeOfDayEnd) throws CJDataValueException {
        restrictNode.setAttribute(CoreNodeConstants.TIME_OF_DAY_END,timeOfDayEnd);
    }

    public void setLocationPath(String locationPath) throws CJDataValueException {
        restrictNode.setAttribute(CoreNodeConstants.LOCATION_PATH,locationPath);
    }

    public List getChildRestrictions() {
        return childRestrictions;
    }

    /**
     * Scans direct children only; the first equal reference name wins and null means no match.
     */
    public Restrict getChildByName(String refName) {
        Iterator iterator = childRestrictions.iterator();
        while (iterator.hasNext()) {
            Restrict restrict = (Restrict) iterator.next();
            if (restrict.getReferenceName().equals(refName))
                return restrict;
        }
        return null;

    }

    public void addRestriction(Restrict restriction) {
        childRestrictions.add(restriction);
    }

    /**
     * Matches on value, not reference name, and removes only the first match. The list entry is
     * removed only after the node deletion succeeds, so on a CoreDatabaseException the error is
     * logged and the list keeps the entry.
     */
    public void deleteRestriction(String restrictionValue) {
        Restrict restrictToRemove = null;
        Iterator iter = childRestrictions.iterator();
        while (iter.hasNext()) {
            Restrict nextRestrict = (Restrict) iter.next();
            if(nextRestrict.getValue().equals(restrictionValue)){
                restrictToRemove = nextRestrict;
                break;
            }
        }
        if(restrictToRemove!=null){
            try {
                restrictToRemove.deleteFromCore();
                childRestrictions.remove(restrictToRemove);
            } catch (CoreDatabaseException e) {
                trace.error("Unable to remove delete restriction from Core: "+e.getMessage());
            }
        }
    }

    private void deleteFromCore() throws CoreDatabaseException {
        if (restrictNode != null) {
            restrictNode.delete();
        }
    }

    public boolean hasChildren() {
        return childRestrictions.size() > 0;
    }

    public boolean isRealizable() {
        return realizable;
    }

    public boolean isRequired() {
        return required;
    }

    public CoreNode getRestrictNode() {
        return restrictNode;
    }

    public String getDescriptionKey() {
        return description_key;
    }

    public String getDescriptionType() {
        return description_type;
    }

    public boolean isHasList() {
        return hasList;
    }

    /**
     * Returns a new list on each call, empty unless list-typed; entries are the parameter
     * children's value strings in sorted order.
     */
    public List getChildStringValueList(){
        ArrayList retVal = new ArrayList();
        if(isHasList()){
            if(valueNode!=null){
                Iterator iterator = valueNode.getSortedChildren().iterator();
                while (iterator.hasNext()) {
                    CoreNode node = (CoreNode) iterator.next();
                    retVal.add(node.getValueString());
                }
            }
        }
        return retVal;
    }

    /**
     * For link restrictions the constructor has already built the list; otherwise the first call
     * builds it, and later calls return the same list.
     */
    public List getMacroRestrictions() {
        initMacroRestrictions();
        return macroRestrictions;
    }

    /**
     * populate macroRestrictions list with list of child restricts found behind the "target" reference if one
     * exists.
     */
    private void initMacroRestrictions() {
        // Runs once per instance: the list exists after the first attempt, even if it is empty
        // because the target was absent, and a later setTarget does not rebuild it.
        if (macroRestrictions != null) {
            return;
        }
        macroRestrictions = new ArrayList();
        CoreNode macroRestrictParent = null;
        try {
            String linkReference = restrictNode.getAttribute(CoreNode.TARGET);
            if (linkReference == null) {
                return;
            }
            // The target is looked up among the report layout node's direct children; if it is
            // missing, the list stays empty and realizable is unchanged.
            macroRestrictParent = reportLayoutNode.getChild(linkReference);
        } catch (CoreNotFoundException e) {
            return;
        }
        // Each child is built with the same parameter and layout nodes, and this restriction
        // becomes realizable as soon as one child node exists, whether or not that child is
        // realizable itself.
        List macroRestrictNodes = macroRestrictParent.getChildrenByType((short) 59);
        CoreNodeUtility.sort(macroRestrictNodes);
        Iterator iterator = macroRestrictNodes.iterator();
        while (iterator.hasNext()) {
            CoreNode macroRestrictNode = (CoreNode) iterator.next();
            // ready to instantiate child restrict
            Restrict macroRestrict = null;
            try {
                macroRestrict = new Restrict(macroRestrictNode, paramNode, reportLayoutNode);
            } catch (RestrictionInstantiationException e) {
            }
            macroRestrictions.add(macroRestrict);
            realizable = true;
        }
    }

    /**
     * Writes only the attribute; a macro list that has already been built keeps the old target's
     * children.
     */
    public void setTarget(String macroReferenceName) {
        try {
            restrictNode.setAttribute(CoreNodeConstants.TARGET,macroReferenceName);
        } catch (CJDataValueException e) {
        }
    }
}
