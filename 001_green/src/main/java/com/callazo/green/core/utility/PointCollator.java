package com.callazo.green.core.utility;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DataType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides a comparator for CoreNodes that represent physical or network points. These
 * nodes can be compaired based on their place in the logical hierarchy or on a set of physical/logical
 * attributes.
 */
public class PointCollator
    implements Comparator, Cloneable
{
    private static final String OPEN_ = "open/";
    private static final String CLOSE_ = "close/";
    private static final String INPUT_ = "input/";
    private static final String OUTPUT_ = "output/";
    public static final String EXPANDER_NUMBER = "Expander_Number";
    public static final String INPUT_NUMBER = "Input_Number";
    public static final String OUTPUT_NUMBER = "Output_Number";
    public static final String COM_ENABLED = "com_enabled";
    public static final String INPUT_EXPANDER_NUMBER = INPUT_ + EXPANDER_NUMBER;
    public static final String INPUT_INPUT_NUMBER = INPUT_ + INPUT_NUMBER;
    public static final String OUTPUT_EXPANDER_NUMBER = OUTPUT_ + EXPANDER_NUMBER;
    public static final String OUTPUT_OUTPUT_NUMBER = OUTPUT_ + OUTPUT_NUMBER;
    /**
     * OPEN_EXPANDER_NUMBER and OPEN_OUTPUT_NUMBER name the "open/Expander_Number" and
     * "open/Output_Number" children compared by the open rule group.
     */
    public static final String OPEN_EXPANDER_NUMBER = OPEN_ + EXPANDER_NUMBER;
    public static final String OPEN_OUTPUT_NUMBER = OPEN_ + OUTPUT_NUMBER;
    /**
     * CLOSE_EXPANDER_NUMBER and CLOSE_OUTPUT_NUMBER likewise name "close/Expander_Number" and
     * "close/Output_Number".
     */
    public static final String CLOSE_EXPANDER_NUMBER = CLOSE_ + EXPANDER_NUMBER;
    public static final String CLOSE_OUTPUT_NUMBER = CLOSE_ + OUTPUT_NUMBER;

    /**
     * This is the default set of rules for the collator
     */
    private static List DEFAULT_RULE_GROUPS = new ArrayList(4);
    private Comparator<String> systemLangComparator = null;

    /**
     * The collator instance cache
     */
    private static HashMap cache;

    /**
     * The data type comparator cache
     */
    private static final HashMap<Short, Comparator> dataTypeComparatorCache;

    /**
     * The attribute groups
     */
    private List attributeGroups;

    /**
     * The MicroblockComparator used to break ties when comparing calling nodes
     */
    private MicroblockComparator mbComparator = null;

    /**
     * Controls whether each rule group must match for a rule to be applied
     */
    private boolean ruleGroupsAnded = false;

    /**
     * Four default rule groups, tried in order: plain expander/input/output numbers, then input/
     * and output/ prefixed ones, then open/, then close/.
     */
    static
    {
        DEFAULT_RULE_GROUPS.add(new String[]{EXPANDER_NUMBER, INPUT_NUMBER,
                                             OUTPUT_NUMBER});
        DEFAULT_RULE_GROUPS.add(new String[]{INPUT_EXPANDER_NUMBER,
                                             INPUT_INPUT_NUMBER,
                                             OUTPUT_EXPANDER_NUMBER,
                                             OUTPUT_OUTPUT_NUMBER});
        DEFAULT_RULE_GROUPS.add(new String[]{OPEN_EXPANDER_NUMBER,
                                             OPEN_OUTPUT_NUMBER});
        DEFAULT_RULE_GROUPS.add(new String[]{CLOSE_EXPANDER_NUMBER,
                                             CLOSE_OUTPUT_NUMBER});
        cache = new HashMap();
        dataTypeComparatorCache = new HashMap();
    }

    /**
     * Prevent instantiation
     */
    protected PointCollator()
    {
        this(false, DEFAULT_RULE_GROUPS);
    }

    /**
     * Prevent instantiation
     */
    protected PointCollator(boolean anded, List attributeGroups)
    {
        // The list is kept by reference, so changing it after construction changes the ordering
        // and this collator's hash code and equality.
        this.attributeGroups = attributeGroups;
        this.ruleGroupsAnded = anded;
        this.mbComparator = new MicroblockComparator(false);
        systemLangComparator = new StringWithNumbersComparator(LanguageManager.getSystemLocale());
    }

    /**
     * Gets an instance of the collator using the default set of rules
     *
     * @return An instance of the collator initialized with the default rules
     */
    public static PointCollator getInstance()
    {
        // The default list is passed as the same object each time, so every default caller shares
        // one cache entry.
        return getInstance(false, DEFAULT_RULE_GROUPS);
    }

    /**
     * Gets an instance of the collator that will compare nodes the the given set
     * of attributes. Each entry in the list should be either an individual
     * attribute or an array of attributes. Nodes will be compared by
     * display name if they do not have the attributes (or if they are all equal).
     *
     * @param anded Whether the rule groups are applied as ANDs
     * @param attributeGroups The set of attributes to collate by
     * @return An instance of the collator initialized with the given set of attributes
     */
    public static PointCollator getInstance(boolean anded, List attributeGroups)
    {
        PointCollator result = null;
        PointCollator pColl = null;

        //we use the group of rules as a key into the cache to identify a collator type
        pColl = (PointCollator) cache.get(attributeGroups);

        //if we don't have a collator for these rules yet then we need to make one
        if (pColl == null)
        {
            // The cached prototype keeps the anded flag of its first caller; each clone then gets
            // the flag passed in here.
            pColl = new PointCollator(anded, attributeGroups);
            // The static cache is not synchronized, so concurrent first calls with the same rules
            // may each build a prototype, and the last put wins.
            cache.put(attributeGroups, pColl);
        }
        //return a copy of the cached one
        result = (PointCollator) pColl.clone();

        //set its opertor
        result.setRuleGroupsAnded(anded);

        return result;
    }

    public int hashCode()
    {
        // Equality and hash code depend only on the attribute groups, so two collators that differ
        // only in the anded flag compare equal.
        return getAttributeGroups().hashCode();
    }

    /**
     * This method determines a collation ordering between the two given points. It
     * implements the Comparator interface.
     *
     * @param o1 The first CoreNode
     * @param o2 The second CoreNode
     * @return An integer representing the order of the given points
     */
    public int compare(Object o1, Object o2)
    {
        // Order of keys: com_enabled, then the MicroblockComparator, then the rule groups, then
        // display name in the system locale; each later key is used only on a tie.
        try
        {
            CoreNode node1 = (CoreNode) o1;
            CoreNode node2 = (CoreNode) o2;
            int result = 0;

            //compare com_enabled
            result = compareComEnabled(node1, node2);

            //compare the call nodes if the points are not equivalent
            if (result == 0)
                result = mbComparator.compare(node1, node2);

            //compare all of the children included in the rule set if the microblocks are equivalent or one is a virtual point
            if (result == 0)
            {
                //keep up with the number of rules we match so we can determine how to
                //proceed if we are not anded
                int index = 0;
                // Counts the groups whose first attribute node1 has; in OR mode the loop stops
                // after the first such group.
                int matchedRuleGroups = 0;
                boolean needToContinue = true;

                //cycle to the ~children
                for (Iterator it = attributeGroups.iterator(); result == 0 && it.hasNext() && needToContinue; )
                {
                    // Entries may be a single String or a String[]; anything else is skipped but
                    // still affects needToContinue.
                    Object nextAttGroup = it.next();

                    //be sure we have an array
                    if (nextAttGroup.getClass() == String.class)
                        nextAttGroup = new String[]{(String) nextAttGroup};

                    if (nextAttGroup.getClass() == String[].class)
                    {
                        //make sure the first point supports the property, if not, we'll keep searching
                        //use the first attribute of the rule group to test for membership
                        String[] attGroup = (String[]) nextAttGroup;

                        // Only node1 decides whether a group applies; if node2 lacks the
                        // attribute, that attribute is skipped instead of ordering the pair, so
                        // the result can depend on argument order.
                        if (node1.hasChild(attGroup[0]))
                        //this is a rule group we will apply
                            matchedRuleGroups++;
                        else
                            continue;

                        //we are OK
                        //loop until the result comes back non-zero or we have no more children to compare
                        for (int i = 0; result == 0 && i < attGroup.length; i++)
                        {
                            String nodeAttribute = attGroup[i];

                            if (node1.hasChild(nodeAttribute) && node2.hasChild(nodeAttribute))
                            {
                                CoreNode comp1 = node1.getExpectedChild(nodeAttribute);
                                CoreNode comp2 = node2.getExpectedChild(nodeAttribute);

                                // The comparator is chosen from node1's child type and is applied
                                // to node2's child too.
                                Comparator comparator = getComparator(comp1.getNodeType());

                                //compare them (This may alter the result)
                                result = comparator.compare(comp1, comp2);
                            }
                        }
                    }

                    //should we stop?
                    needToContinue = (ruleGroupsAnded ? true : matchedRuleGroups < 1);
                }

                // Display name is the final tie-breaker, so nodes that match on every rule still
                // get a deterministic order.
                if (result == 0)
                    result = systemLangComparator.compare(node1.getDisplayName(), node2.getDisplayName());
            }

            return result;
        }
        catch (ClassCastException ex)
        {
            // A non-CoreNode argument makes the pair compare equal instead of throwing.
            return 0;
        }
    }

    /**
     * This method actually does the comparison between points relative to
     * com_enabled status.
     *
     * @param node1 The first point
     * @param node2 The second point
     * @return The result of the comparison
     */
    private int compareComEnabled(CoreNode node1, CoreNode node2)
    {
        int result = 0;

        //find the com_enabled attribute
        if (node1.hasChild(COM_ENABLED) && node2.hasChild(COM_ENABLED))
        {
            CoreNode comp1 = node1.getExpectedChild(COM_ENABLED);
            CoreNode comp2 = node2.getExpectedChild(COM_ENABLED);

            // com_enabled children are compared with the comparator cached for node type 401, not
            // with their own node type.
            Comparator comparator = getComparator((short) 401);

            //compare them
            result = comparator.compare(comp1, comp2);
        }

        return result;
    }

    /**
     * Gets the comparator for the provided node type
     *
     * @param nodeType
     * @return An appropriate comparator
     */
    private synchronized Comparator getComparator(short nodeType)
    {
        Comparator comparator = null;

        //get the datatype of the nodeType

        short dataType = DataType.getDataType(nodeType);
        //see if the comparator is in the cache
        comparator = dataTypeComparatorCache.get(dataType);

        if (comparator == null)
        {
            comparator = ComparatorFactory.getComparator(nodeType);
            dataTypeComparatorCache.put(dataType, comparator);
        }

        return comparator;
    }

    /**
     * Indicates if this collator uses AND or OR logic when processing rule groups
     *
     * @return TRUE if the rules are applied as ANDs, FALSE if as OR
     */
    public boolean areRuleGroupsAnded()
    {
        return ruleGroupsAnded;
    }

    /**
     * Sets the mode (AND of OR) of rule groups processing.
     *
     * @param value TRUE to set the anded mode, FALSE to use the ored mode.
     */
    public void setRuleGroupsAnded(boolean value)
    {
        ruleGroupsAnded = value;
    }

    /**
     * Gets the attribute rules that govern this collator
     *
     * @return The list of attribute groups (rules) in use
     */
    public List getAttributeGroups()
    {
        return attributeGroups;
    }

    /**
     * Determines if two nodes are equal according to this collator
     */
    public boolean equals(CoreNode node1, CoreNode node2)
    {
        if (node1 != node2)
        {
            if ((node1 == null) || (node2 == null))
                return false;

            // Null is equal only to null; two non-null nodes are equal when compare returns 0.
            return (compare(node1, node2) == 0);
        }

        return true;
    }

    /**
     * Determines if two collators use the same attribute groups
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        PointCollator pColl = (PointCollator) obj;

        //if they have the same attribute groups, they are the same
        return getAttributeGroups().equals(pColl.getAttributeGroups());
    }

    public Object clone()
    {
        try
        {
            // The shallow copy is enough because the comparators and the rule list are shared, not
            // changed per instance.
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new CJRuntimeException("Cloning not supported for use in point collation");
        }
    }


}
