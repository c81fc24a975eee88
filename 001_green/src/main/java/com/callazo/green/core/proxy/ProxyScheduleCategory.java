/*
 * Holds a detached copy of one schedule category (reference name, display names, value type,
 * allowed values with a marked default, priority levels and two flags) so it can move between the
 * core node tree and XML. copy fills the fields from an existing category node, and fromXmlElement
 * fills them from a SCHEDULE-CATEGORY element. paste and toXmlElement read those same fields, so
 * copy or fromXmlElement must run before either of them. paste rebuilds the category by cloning a
 * template node into the schedule categories folder, and writes the allowed values before building
 * the ScheduleCategory that the priority levels need. The nested AllowedValue and PriorityLevel
 * classes follow the same copy, paste and XML pattern for their parts.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.sched.ScheduleCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyScheduleCategory extends ProxyObject
{
    // standard attributes
    private String referenceName;
    protected DisplayNames dispNames;

    // attributes specific to schedule category
    private String valueType;
    /**
     * Chosen by object identity in copy and by the is-default attribute in fromXmlElement. It
     * stays null when nothing matches, and then neither paste nor toXmlElement marks a default.
     */
    private AllowedValue defaultValue; // a reference to one of the AllowedValues in allowedValues
    /**
     * AllowedValue objects in the sort order of the source nodes, or in the document order of the
     * XML elements; paste and toXmlElement keep this order.
     */
    private List allowedValues;
    /**
     * PriorityLevel objects; PriorityLevel.paste uses each new node's sort position as its
     * priority, so the list order feeds into the pasted priorities.
     */
    private List levels;
    private boolean promoteInstances;
    private boolean showSingleInstances;

    public ProxyScheduleCategory()
    {
    }

    /**
     * Returns the type of the root folder in which these permissions may be attached.
     */
    public int getTreeType()
    {
        return TreeType.CFG;
    }

    /**
     * Reads every field from a category node. A missing child such as valuetype or levels raises
     * CoreNotFoundException, which is rethrown as a CopyException naming the category.
     */
    protected void copy(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        // Set before the try so the error message below can name the category even when a child
        // lookup fails.
        referenceName = targetNode.getReferenceName();
        try
        {
            dispNames = DisplayNames.copy(context, targetNode);

            // The tree keeps the value type as a short node-type code, but the proxy keeps its
            // NodeType name so the XML carries a name; paste maps it back with
            // NodeType.toNodeType.
            int valueTypeInt = targetNode.getChild("valuetype").getIntAttribute(CoreNode.VALUE);
            valueType = NodeType.toString((short) valueTypeInt);

            // The default is stored as a node reference in TARGET, and the loop below matches it
            // against the allowed value nodes by identity, not by name.
            CoreNode defValueNode = targetNode.getChild("defaultvalue").getCoreNodeAttribute(CoreNode.TARGET);

            // Sorted children keep the category's own order; the list is sized up front to that
            // count.
            List allowedValuesList = targetNode.getChild("allowedvalues").getSortedChildren();
            allowedValues = new ArrayList(allowedValuesList.size());
            Iterator valueIt = allowedValuesList.iterator();
            while (valueIt.hasNext())
            {
                // copy the allowed values
                CoreNode node = (CoreNode) valueIt.next();
                AllowedValue av = new AllowedValue();
                av.copy(context, node);
                allowedValues.add(av);

                // set 'defaultValue' to the copy of the default value
                if (defValueNode == node)
                    defaultValue = av;
            }

            List levelsList = targetNode.getChild("levels").getSortedChildren();
            levels = new ArrayList(levelsList.size());
            Iterator levelIt = levelsList.iterator();
            while (levelIt.hasNext())
            {
                CoreNode node = (CoreNode) levelIt.next();
                PriorityLevel pl = new PriorityLevel();
                pl.copy(context, node);
                levels.add(pl);
            }

            promoteInstances = targetNode.getChild("promote_instances").getBooleanAttribute(CoreNode.VALUE);
            showSingleInstances = targetNode.getChild("show_single_instances").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreNotFoundException e)
        {
            throw new CopyException("Error copying schedule category \"" + referenceName + "\".  Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Writes this category into the session's #schedulecategories folder and ignores the
     * parentNode passed in. If a category with the same reference name exists, the
     * SCHEDCAT_ADDIFNEW rule leaves it untouched and returns. Otherwise the old node is deleted
     * and its sort position is reused, so the replacement takes the same place.
     */
    protected void paste(PasteContextImpl context, CoreNode parentNode)
            throws PasteException
    {
        // categories always go into the schedule categories folder
        parentNode = parentNode.getSession().getExpectedNode("#schedulecategories");

        // -1 means no earlier category was replaced, so the clone keeps whatever sort position
        // clone gave it.
        int oldSort = -1;
        if (parentNode.hasChild(referenceName))
        {
            if (context.getRules().hasRule(PasteRules.SCHEDCAT_ADDIFNEW))
            {
                return;
            }
            else
            {
                try
                {
                    CoreNode old = parentNode.getChild(referenceName);
                    oldSort = old.getSort();
                    // Deleting before the clone below means the new node never sits beside the old
                    // one under the same reference name.
                    old.delete();
                }
                catch (CoreDatabaseException e)
                {
                    // A delete failure aborts the paste before any new node is created.
                    throw new PasteException(e.getMessage(), e);
                }
            }
        }
        // Every child fetched by name below (valuetype, allowedvalues, levels and the flags) is
        // read from the clone of this template, so the template must contain them.
        CoreNode master = parentNode.getSession().getExpectedNode("/defs/core/scheduleCategories/newcat");
        CoreNode targetNode = master.clone(parentNode, referenceName);

        if (oldSort != -1)
            targetNode.setSort(oldSort);

        try
        {
            targetNode.setAttribute(CoreNode.KEY, referenceName);
            dispNames.paste(context, targetNode);

            // Converted back from the name saved by copy or read from XML; the short code is also
            // handed to each AllowedValue.paste to pick that value's template.
            short valueTypeInt = NodeType.toNodeType(valueType);
            targetNode.getChild("valuetype").setIntAttribute(CoreNode.VALUE, valueTypeInt);

            // The flags are written as the text "true" or "false" through the value string.
            targetNode.getChild("promote_instances").setValueString(String.valueOf(promoteInstances));
            targetNode.getChild("show_single_instances").setValueString(String.valueOf(showSingleInstances));

            CoreNode allowedValuesParent = targetNode.getChild("allowedvalues");
            Iterator valueIt = allowedValues.iterator();
            while (valueIt.hasNext())
            {
                AllowedValue av = (AllowedValue) valueIt.next();
                // paste returns the node it created, so its reference name can be used in the
                // default's path below.
                CoreNode avNode = av.paste(context, allowedValuesParent, valueTypeInt);

                // The identity check works because copy and fromXmlElement both take defaultValue
                // from this same list. The TARGET path is relative to the category and ends with
                // the reference name of the node just created.
                if (defaultValue == av)
                {
                    // set default value
                    targetNode.getChild("defaultvalue").setAttribute(CoreNode.TARGET, "~parent/allowedValues/" + avNode.getReferenceName());
                }
            }

            // Now that CoreNode.DEFINITION is set we can construct the ScheduleCategory
            // needed for the priority levels.
            ScheduleCategory cat = new ScheduleCategory(targetNode);

            // Levels are pasted only after cat exists, because each level applies its
            // default-schedule transitions through it.
            CoreNode levelsParent = targetNode.getChild("levels");
            Iterator levelIt = levels.iterator();
            while (levelIt.hasNext())
            {
                PriorityLevel pl = (PriorityLevel) levelIt.next();
                pl.paste(cat, context, levelsParent);
            }
        }
        catch (CJException e)
        {
            // Any CJException from the node updates reaches callers as a single PasteException
            // that keeps the cause.
            throw new PasteException("Error creating schedule category: " + e.getMessage(), e);
        }
    }

    /**
     * Only the first entry is used, as this proxy's element name.
     */
    static final String[] xmlElementNames = {
            "SCHEDULE-CATEGORY"
    };

    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    /**
     * Writes the superclass part and then this category's data into baseElem. Each allowed value
     * goes into its own ALLOWED-SCHEDULE-VALUE element, followed by one SCHEDULE-PRIORITY element
     * per level, both in list order.
     */
    protected void toXmlElement(Element baseElem)
    {
        super.toXmlElement(baseElem);

        baseElem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(baseElem);

        JDomHelper.addChildWithText(baseElem, "VALUE-TYPE", valueType);
        // merge-weekly is always written as true
        JDomHelper.addChildWithText(baseElem, "MERGE-WEEKLY", "true");

        JDomHelper.addChildWithText(baseElem, "PROMOTE-INSTANCES", String.valueOf(promoteInstances));
        JDomHelper.addChildWithText(baseElem, "SHOW-SINGLE-INSTANCES", String.valueOf(showSingleInstances));

        Iterator valueIt = allowedValues.iterator();
        while (valueIt.hasNext())
        {
            AllowedValue allowedValue = (AllowedValue) valueIt.next();

            Element valueElem = new Element(AllowedValue.xmlElementName);
            allowedValue.toXmlElement(valueElem);
            baseElem.addContent(valueElem);

            // Only the default gets is-default, and fromXmlElement treats only the exact text
            // "true" as that marker.
            if (allowedValue == defaultValue)
                valueElem.setAttribute("is-default", "true");
        }

        Iterator levelIt = levels.iterator();
        while (levelIt.hasNext())
        {
            PriorityLevel priorityLevel = (PriorityLevel) levelIt.next();

            Element levelElem = new Element(PriorityLevel.xmlElementName);
            priorityLevel.toXmlElement(levelElem);
            baseElem.addContent(levelElem);
        }
    }

    /**
     * Reverse of toXmlElement; MERGE-WEEKLY is not read back.
     */
    protected void fromXmlElement(Element baseElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem);

        referenceName = baseElem.getAttributeValue("reference-name");
        dispNames = DisplayNames.fromXmlElement(baseElem);
        valueType = baseElem.getChildTextTrim("VALUE-TYPE");

        // A missing element gives null text, which Boolean.valueOf turns into false; any text
        // other than a case-insensitive "true" also gives false.
        promoteInstances = Boolean.valueOf(baseElem.getChildTextTrim("PROMOTE-INSTANCES"));
        showSingleInstances = Boolean.valueOf(baseElem.getChildTextTrim("SHOW-SINGLE-INSTANCES"));

        // Only direct children with the allowed-value element name are read, in document order.
        List allowedValueElems = baseElem.getChildren(AllowedValue.xmlElementName);
        allowedValues = new ArrayList(allowedValueElems.size());
        Iterator valueIt = allowedValueElems.iterator();
        while (valueIt.hasNext())
        {
            Element valueElem = (Element) valueIt.next();
            AllowedValue value = new AllowedValue();
            value.fromXmlElement(valueElem);
            allowedValues.add(value);

            // If several elements carry is-default="true", the last one wins. If none does,
            // defaultValue keeps whatever it held before, which is null on a new object.
            if ("true".equals(valueElem.getAttributeValue("is-default")))
                defaultValue = value;
        }

        List levelElems = baseElem.getChildren(PriorityLevel.xmlElementName);
        levels = new ArrayList(levelElems.size());
        Iterator levelIt = levelElems.iterator();
        while (levelIt.hasNext())
        {
            Element levelElem = (Element) levelIt.next();
            PriorityLevel level = new PriorityLevel();
            level.fromXmlElement(levelElem);
            levels.add(level);
        }
    }

    //--------------------------------------------------------------------------------------------------------

    private static class AllowedValue
        {
            /**
             * One allowed value of the category: its node's reference name, value string, display
             * names and URL attribute. This name is used both when writing the element and when
             * the category looks it up with getChildren.
             */
            static final String xmlElementName = "ALLOWED-SCHEDULE-VALUE";

            // attributes specific to AllowedValue
            private String referenceName;
            /**
             * Written to both VALUE and KEY on paste.
             */
            private String value;
            protected DisplayNames dispNames;
            /**
             * Kept in the node's URL attribute, but carried in XML as the PATTERN element.
             */
            private String url;

            protected void copy(CopyContextImpl context, CoreNode target)
                    throws CopyException
            {
                referenceName = target.getReferenceName();
                value = target.getValueString();
                dispNames = DisplayNames.copy(context, target);
                url = target.getAttribute(CoreNode.URL);
            }

            // returns the CoreNode for future referencing
            protected CoreNode paste(PasteContextImpl context, CoreNode parent, short valueType)
                    throws CJException
            {
                // The parent's DEFINITION attribute refers to a node whose children serve as
                // templates, and getChildByType picks the one matching the category's value type.
                CoreNode cloneSourceLocation = parent.getCoreNodeAttribute(CoreNode.DEFINITION);
                CoreNode master = cloneSourceLocation.getChildByType(valueType);
                CoreNode avNode = master.clone(parent, referenceName);
                avNode.setAttribute(CoreNode.VALUE, value);
                avNode.setAttribute(CoreNode.KEY, value);  // is the key always the same as the value?
                dispNames.paste(context, avNode);
                avNode.setAttribute(CoreNode.URL, url);
                return avNode;
            }

            protected void toXmlElement(Element baseElem)
            {
                baseElem.setAttribute("reference-name", referenceName);
                JDomHelper.addChildWithText(baseElem, "VALUE", value);
                dispNames.toXmlElement(baseElem);
                JDomHelper.addChildWithText(baseElem, "PATTERN", url);
            }

            protected void fromXmlElement(Element baseElem)
                    throws XMLInputException
            {
                referenceName = baseElem.getAttributeValue("reference-name");
                value = baseElem.getChildTextTrim("VALUE");
                dispNames = DisplayNames.fromXmlElement(baseElem);
                url = baseElem.getChildTextTrim("PATTERN");
            }
        }

        /**
         * One priority level: its display names, the schedule types it allows (held by constant
         * name), a color string and the transitions of its default schedule.
         */
        private static class PriorityLevel
        {
            static final String xmlElementName = "SCHEDULE-PRIORITY";

            // attributes specific to PriorityLevel
            protected DisplayNames dispNames;
            /**
             * Created in the constructor because copy and fromXmlElement append to this list
             * rather than assign a new one.
             */
            private List allowedTypes;
            private String color;
            private List transitions;

            public PriorityLevel()
            {
                allowedTypes = new ArrayList();
            }

            protected void copy(CopyContextImpl context, CoreNode target)
                    throws CopyException, CoreNotFoundException
            {
                dispNames = DisplayNames.copy(context, target);

                // Bit i of the bits child stands for CoreScheduleNode.ALL_TYPES[i]. For example,
                // if only bits 0 and 2 are set, allowedTypes gets the names of ALL_TYPES[0] and
                // ALL_TYPES[2].
                CoreBitStringNode bits = (CoreBitStringNode) target.getChild("bits");
                for (int i = 0; i < CoreScheduleNode.ALL_TYPES.length; i++)
                {
                    NumericConstant type = CoreScheduleNode.ALL_TYPES[i];
                    if (bits.getBit(i))
                        allowedTypes.add(type.toString());
                }

                color = target.getChild("color").getValueString();

                // Transitions are taken from the defaultschedule child's children in sort order.
                transitions = ProxyScheduleNode.copyTransitions(target.getChild("defaultschedule").getSortedChildren());
            }

            protected void paste(ScheduleCategory cat, PasteContextImpl context, CoreNode parent)
                    throws CJException
            {
                // The new level's PRIORITY is the sort position createNewChild gave it.
                CoreNode levelNode = parent.createNewChild();
                levelNode.setIntAttribute(CoreNode.PRIORITY, levelNode.getSort());
                dispNames.paste(context, levelNode);

                CoreBitStringNode bits = (CoreBitStringNode) levelNode.getChild("bits");
                List allTypesList = Arrays.asList(CoreScheduleNode.ALL_TYPES);
                Iterator typeIt = allowedTypes.iterator();
                while (typeIt.hasNext())
                {
                    String typeStr = (String) typeIt.next();
                    // Reverse of the mapping in copy: the name is looked up among ALL_TYPES, and
                    // its index in that array is the bit to set.
                    NumericConstant type = (NumericConstant) Constant.findConstant(CoreScheduleNode.ALL_TYPES, typeStr);
                    bits.setBit(allTypesList.indexOf(type), true);
                }

                levelNode.getChild("color").setValueString(color);

                // Uses the ScheduleCategory built by the outer paste to apply the transitions.
                ProxyScheduleNode.applyTransitions(cat, levelNode.getChild("defaultschedule"), transitions);
            }

            /**
             * Each allowed type becomes its own ALLOW-SCHEDULE-TYPE element, and the transitions
             * go inside a DEFAULT-SCHEDULE child.
             */
            protected void toXmlElement(Element baseElem)
            {
                dispNames.toXmlElement(baseElem);

                Iterator typeIt = allowedTypes.iterator();
                while (typeIt.hasNext())
                {
                    String type = (String) typeIt.next();
                    JDomHelper.addChildWithText(baseElem, "ALLOW-SCHEDULE-TYPE", type);
                }

                JDomHelper.addChildWithText(baseElem, "COLOR", color);

                Element defSchedElem = JDomHelper.addChild(baseElem, "DEFAULT-SCHEDULE");
                ProxyScheduleNode.toXmlTransitions(defSchedElem, transitions);
            }

            protected void fromXmlElement(Element baseElem)
                    throws XMLInputException
            {
                dispNames = DisplayNames.fromXmlElement(baseElem);

                List allowedTypeElems = baseElem.getChildren("ALLOW-SCHEDULE-TYPE");
                Iterator typeIt = allowedTypeElems.iterator();
                while (typeIt.hasNext())
                {
                    Element typeElem = (Element) typeIt.next();
                    allowedTypes.add(typeElem.getTextTrim());
                }

                color = baseElem.getChildTextTrim("COLOR");

                // When DEFAULT-SCHEDULE is absent, getChild returns null and that null is passed
                // on to fromXmlTransitions.
                transitions = ProxyScheduleNode.fromXmlTransitions(baseElem.getChild("DEFAULT-SCHEDULE"));
            }
        }
 }
