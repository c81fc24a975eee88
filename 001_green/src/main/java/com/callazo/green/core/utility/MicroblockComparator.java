package com.callazo.green.core.utility;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.XMLPath;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Orders microblocks by their type sort number, then by display name in the given locale, then by
 * reference name.
 */
public class MicroblockComparator implements Comparator<CoreNode>
{
    /**
     * Shared by all instances and filled once from the first session that compares; later sessions
     * reuse it.
     */
    private static Map<String, Integer> typeMap = null;
    private Comparator<String> systemLangComparator = null;
    private boolean useName = true;
    private Locale locale;
    
    /**
     * Constructs a new comparator that
     * will sort microblocks by type and name and then by reference name.  The sort will
     * be performed with the system locale.
     *
     */
    public MicroblockComparator()
    {
        this(true);
    }
    /**
     * Constructs a new comparator that
     * will sort microblocks by type, and if the useName argument is true, the name and
     * also by reference name. The sort will be performed with the system locale.
     */
    public MicroblockComparator(boolean useName)
    {
        this(useName, LanguageManager.getSystemLocale());
    }
    /**
     * Constructs a new comparator that
     * will sort microblocks by type, and if the useName argument is true, the name and
     * also by reference name. The sort will be performed with the provided locale.
     */
    public MicroblockComparator(boolean useName, Locale locale)
    {
        this.locale = locale;
        this.useName = useName;

        // The name collator is built only when names take part in ordering.
        if (useName)
            initCollator();
    }

    private void initCollator()
    {
        systemLangComparator = new StringWithNumbersComparator(locale);
    }
    
    public int compare(CoreNode o1, CoreNode o2) {

        initTypeMap(o1.getSession());

        int sort1 = getSort(o1);
        int sort2 = getSort(o2);

        if(sort1 == sort2)
        {
            int result;

            if(useName)
            {
                String s1 = o1.getAttribute(CoreNodeConstants.DISPLAY_NAME, locale);
                String s2 = o2.getAttribute(CoreNodeConstants.DISPLAY_NAME, locale);

                result = systemLangComparator.compare(s1, s2);
                // Equal display names fall back to reference names so that distinct nodes still
                // get a stable order.
                if(result == 0)
                    return o1.getReferenceName().compareTo(o2.getReferenceName());
            }
            else result = 0;

            return result;
        }
        else return sort1 - sort2;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Every instance counts as equal to every other, whatever its locale or useName setting.
        return obj instanceof MicroblockComparator;
    }

    public static Integer getTypeSort(CoreNode node)
    {
        initTypeMap(node.getSession());
        return getSort(node);
    }

    private static int getSort(CoreNode o1)
    {
        String typeName = NodeType.toString(o1.getNodeType());
        // Keys are upper-cased reference names of the children under the sort path.
        Integer sortInt = typeMap.get(typeName);  // sorted order
        if (sortInt == null)  // fall back to the default sort order
            sortInt = typeMap.get("NONE");
        return sortInt.intValue();
    }

    @SuppressWarnings({"unchecked"})
    private static void initTypeMap(CoreDataSession cds)
    {
        // This check-then-set is not synchronized.
        if (typeMap == null)
        {
            // filled before it is kept, so a failed lookup leaves it to the next sort
            Map<String, Integer> sorts = new HashMap<String, Integer>(60);
            CoreNode parentNode = cds.getExpectedNode(XMLPath.MB_SORT_PATH.toString());

            for (CoreNode nextChild : parentNode.getChildren())
                sorts.put(nextChild.getReferenceName().toUpperCase(Locale.US), nextChild.getSort());
            typeMap = sorts;
        }
    }
}
