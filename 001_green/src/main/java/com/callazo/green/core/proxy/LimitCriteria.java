/*
 * Copies a node's limit-to-types and limit-to-sources settings, each switched on by a boolean USE
 * child. Types are kept as paths relative to the event-categories path, and sources as raw VALUE
 * strings. paste sets each flag from whether its list exists and creates one child per entry; it
 * drops types that the target's event categories lack. The XML form uses LIMIT-TO-TYPES and
 * LIMIT-TO-SOURCES elements holding LIMIT children, and an absent element reads back as a null
 * list.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class LimitCriteria {
    /**
     * A null list means the criterion is off; a non-null list, even an empty one, means it is on.
     */
    private List limitToTypes;
    private List limitToSources;

    public static LimitCriteria copy(CopyContextImpl context, CoreNode target) throws CopyException {
        LimitCriteria limitCriteria = new LimitCriteria();

        try {
            if (target.getChild(RefName.USE_LIMIT_TO_TYPES).getBooleanAttribute(CoreNode.VALUE)) {
                List typesNodes = target.getChild(RefName.LIMIT_TO_TYPES).getChildren();
                limitCriteria.limitToTypes = new ArrayList(typesNodes.size());
                Iterator it = typesNodes.iterator();
                while(it.hasNext()) {
                    CoreNode limitToTypeNode = (CoreNode)it.next();
                    String typePath = limitToTypeNode.getAttribute(CoreNode.TARGET);
                    // Every type target must lie under the event-categories path, or the whole
                    // copy fails.
                    if(!LinkTable.pathStartsWith(RefName.EVENT_CATEGORIES.toString(), typePath))
                        throw new CopyException("Invalid target in a limit-to-type criteria for " + target);
                    // Removes the prefix plus the one separator after it, so
                    // <categories>/Alarm/High is stored as Alarm/High.
                    typePath = typePath.substring(RefName.EVENT_CATEGORIES.toString().length() + 1);
                    limitCriteria.limitToTypes.add(typePath);
                }
            }

            if (target.getChild(RefName.USE_LIMIT_TO_SOURCES).getBooleanAttribute(CoreNode.VALUE)) {
                List sourcesNodes = target.getChild(RefName.LIMIT_TO_SOURCES).getChildren();
                limitCriteria.limitToSources = new ArrayList(sourcesNodes.size());
                Iterator it = sourcesNodes.iterator();
                while(it.hasNext()) {
                    CoreNode limitToSourcesNode = (CoreNode)it.next();
                    String sourceName = limitToSourcesNode.getAttribute(CoreNode.VALUE);
                    limitCriteria.limitToSources.add(sourceName);
                }
            }
        } catch (CoreNotFoundException e) {
            // Raised when a USE flag or list child is missing under target.
            throw new CopyException( "Invalid data structure in limit criteria for " + target + ".  Reason: " + e.getMessage(), e);
        }
        return limitCriteria;
    }

    public void paste(PasteContextImpl context, CoreNode target) throws PasteException {
        try {
            if (limitToTypes == null)
                target.getChild(RefName.USE_LIMIT_TO_TYPES).setBooleanAttribute(CoreNode.VALUE, false);
            else {
                target.getChild(RefName.USE_LIMIT_TO_TYPES).setBooleanAttribute(CoreNode.VALUE, true);
                // The event categories are resolved from the target, so a type copied elsewhere is
                // kept only if a child of that name exists here. The flag can stay true with fewer
                // list entries, or none.
                CoreNode eventCats = target.evalToNode(RefName.EVENT_CATEGORIES.toString());
                CoreNode typesNodes = target.getChild(RefName.LIMIT_TO_TYPES);
                Iterator it = limitToTypes.iterator();
                while (it.hasNext()) {
                    String typeName = (String)it.next();
                    if (eventCats.hasChild(typeName)) {
                        // New children are appended; existing children under the list node are
                        // left untouched.
                        CoreNode limitToTypeNode = typesNodes.createNewChild();
                        // Restores the full target path by joining the categories path and the
                        // relative type name with "/".
                        limitToTypeNode.setAttribute(CoreNode.TARGET, RefName.EVENT_CATEGORIES.toString() + "/" + typeName);
                    }
                }
            }

            if (limitToSources == null)
                target.getChild(RefName.USE_LIMIT_TO_SOURCES).setBooleanAttribute(CoreNode.VALUE, false);
            else {
                target.getChild(RefName.USE_LIMIT_TO_SOURCES).setBooleanAttribute(CoreNode.VALUE, true);
                CoreNode sourcesNodes = target.getChild(RefName.LIMIT_TO_SOURCES);
                Iterator it = limitToSources.iterator();
                while (it.hasNext()) {
                    String sourceName = (String)it.next();
                    CoreNode limitToSourceNode = sourcesNodes.createNewChild();
                    limitToSourceNode.setAttribute(CoreNode.VALUE, sourceName);
                }
            }
        } catch (CJException e) {
            // Any CJException from child lookup, expression evaluation or attribute writes becomes
            // a PasteException that keeps the cause.
            throw new PasteException( "Error creating new limit criteria data structure for " + target + ".  Reason: " + e.getMessage(), e);
        }
    }

    public void toXmlElement(Element elem) {
        // An empty list still writes an empty element, which fromXmlElement reads back as an empty
        // non-null list, so "on, nothing listed" survives the round trip.
        if (limitToTypes != null) {
            Element typesElem = JDomHelper.addChild(elem, "LIMIT-TO-TYPES");
            Iterator it = limitToTypes.iterator();
            while (it.hasNext()) {
                String typeName = (String)it.next();
                JDomHelper.addChildWithText(typesElem, "LIMIT", typeName);
            }
        }

        if (limitToSources != null) {
            Element sourcesElem = JDomHelper.addChild(elem, "LIMIT-TO-SOURCES");
            Iterator it = limitToSources.iterator();
            while (it.hasNext()) {
                String sourceName = (String)it.next();
                JDomHelper.addChildWithText(sourcesElem, "LIMIT", sourceName);
            }
        }
    }

    /**
     * Each list is created only when its wrapper element is present; LIMIT texts are trimmed.
     */
    public static LimitCriteria fromXmlElement(Element elem) {
        LimitCriteria limitCriteria = new LimitCriteria();
        Element typesElem = elem.getChild("LIMIT-TO-TYPES");
        if (typesElem != null) {
            List limitChildren = typesElem.getChildren("LIMIT");

            limitCriteria.limitToTypes = new ArrayList(limitChildren.size());
            Iterator it = limitChildren.iterator();
            while (it.hasNext()) {
                Element element = (Element)it.next();
                limitCriteria.limitToTypes.add(element.getTextTrim());
            }
        }

        Element sourcesElem = elem.getChild("LIMIT-TO-SOURCES");
        if (sourcesElem != null) {
            List limitChildren = sourcesElem.getChildren("LIMIT");

            limitCriteria.limitToSources = new ArrayList(limitChildren.size());
            Iterator it = limitChildren.iterator();
            while (it.hasNext()) {
                Element element = (Element)it.next();
                limitCriteria.limitToSources.add(element.getTextTrim());
            }
        }

        return limitCriteria;
    }

}
