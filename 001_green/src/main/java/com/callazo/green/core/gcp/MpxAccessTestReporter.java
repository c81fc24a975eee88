/*
 * Walks an equipment's instance properties and records downloaded or uploaded, non-sub-method
 * nodes as AccessTestObject entries holding a type code, offset and relative path rather than text
 * lines. reportAccessWithObjects resets the list and path length, lets GcpWalker drive
 * gcpNodeCallback, then sorts the result by type and then offset; the callback depends on that
 * shared state, which the synchronized method keeps to one call at a time.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/***********************************************************************************************
 *
 * Modified diagnostic method for reporting access for an equipment node, without text summaries
 *
 ***********************************************************************************************/
public class MpxAccessTestReporter implements GcpWalker.NodeCallback
{
  private ArrayList list;
  private int initialPathLength;
  /**
   * Codes are the primary sort key, so parameters come first and invalid entries last; zero means
   * no type and such an entry is never added.
   */
  public static final int TYPE_PARAMETER = 1;
  public static final int TYPE_STATUS = 2;
  public static final int TYPE_OSPC = 3;
  public static final int TYPE_ISPC = 4;
  public static final int TYPE_OTHER = 5;
  public static final int TYPE_INVALID = 6;

  public static class AccessTestObject
  {
    int offset;
    String path;
    int type;
    /**
     * Text kept only for other and invalid entries and null for the rest; getText returns it.
     */
    String originalAccess;

    public int getOffset()
    {
      return offset;
    }

    public String getPath()
    {
      return path;
    }

    public int getType()
    {
      return type;
    }

    public String getText()
    {
      return originalAccess;
    }

    /**
     * Unknown codes fall back to the number itself as text.
     */
    public static String getStringType(int type)
    {
      switch (type)
      {
        case TYPE_PARAMETER:
          return "Parameters:";

        case TYPE_STATUS:
          return "Status:";

        case TYPE_OSPC:
          return "Ospace:";

        case TYPE_ISPC:
          return "Ispace:";

        case TYPE_OTHER:
          return "Other:";

        case TYPE_INVALID:
          return "Invalid:";

        default:
          return "" + type;
      }
    }

    /**
     * Equality ignores originalAccess; two entries match on path, offset and type alone.
     */
    public boolean equals(Object o)
    {
      if (o instanceof AccessTestObject)
      {
        AccessTestObject that = (AccessTestObject) o;

        if (!path.equals(that.path))
          return false;

        if (offset != that.offset)
          return false;

        if (type != that.type)
          return false;

        return true;
      }

      return false;
    }

    public String toString()
    {
      return "" + type + " " + offset + " " + path;
    }
  }

  /**
   * Orders by type code, then offset, normalizing the difference to -1, 0 or 1; any pair not both
   * AccessTestObject compares as less.
   */
  private static class myComparator implements Comparator
  {
    public int compare(Object o, Object that)
    {
      if (o instanceof AccessTestObject && that instanceof AccessTestObject)
      {
        AccessTestObject ato = (AccessTestObject) o;
        AccessTestObject thatato = (AccessTestObject) that;
        int diffs = ato.getType() - thatato.getType();

        if (diffs == 0)
          diffs = ato.getOffset() - thatato.getOffset();

        if (diffs > 0)
          return 1;
        if (diffs < 0)
          return -1;
        return 0;
      }

      return -1;
    }
  }


  /****************************************************************
   * Report the access for an equipment in list of AccessTesstObjects
   ****************************************************************/
  public synchronized List reportAccessWithObjects(CoreNode equipment) throws CJException
  {
    list = new ArrayList();
    initialPathLength = 0;
    try
    {
      initialPathLength = equipment.getFullPath().length();
      GcpWalker.walkInstanceProperties(equipment, this);
      // Collections.sort is stable, so entries with equal type and offset keep the walk's order.
      Collections.sort(list, new myComparator());
      return list;
    }
    catch (Exception e)
    {
      throw new CJException("reportAccess():" + e.getMessage());
    }
  }

/**
 * GCP walker callback during reportAccessWithObjects
 */
  public void gcpNodeCallback(CoreNode node)
  {
    // Cuts the equipment path and its separator, leaving a path relative to the equipment.
    String relativePath = node.getFullPath().substring(initialPathLength + 1);

    if (!(node.getIsDownloaded() || node.getIsUploaded()))
      return;

    AccessTestObject ato = new AccessTestObject();

    try
    {
      AccessSpecifier access = node.getAccess();
      String accessType = access.getType();

      // Sub-method nodes are left out entirely, whatever their type.
      if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_SUB)
        return;

      ato.offset = access.getOffset();
      ato.path = relativePath;

      // An unrecognised access type is given no type here, so such entries are dropped unless invalid.
      if (accessType.equals("par"))
        ato.type = TYPE_PARAMETER;
      else if (accessType.equals("stat"))
      {
        ato.type = TYPE_STATUS;
      }
      else if (accessType.equals("ospc"))
      {
        ato.type = TYPE_OSPC;
      }
      else if (accessType.equals("ispc"))
      {
        ato.type = TYPE_ISPC;
      }
      else if (accessType.equals("prop") || accessType.equals("obj"))
      {
        ato.type = TYPE_OTHER;
        ato.originalAccess = node.getAccessString();
      }

      // A "?" method overrides any type chosen above and replaces the text with the access
      // description.
      if (access.getMethod().equals("?"))
      {
        ato.type = TYPE_INVALID;
        ato.originalAccess = access.toString();
      }
    }
    catch (Exception e)
    {
      // Any failure marks the entry invalid; fields not reached keep their defaults, such as
      // offset 0 or a null path if getAccess threw.
      ato.type = TYPE_INVALID;
      ato.originalAccess = relativePath + " -- " + node.getAccessString() + " Reason=" + e.getMessage();
    }

    // Type 0 means an unrecognised but valid access, so nothing is added.
    if (ato.type > 0)
      list.add(ato);
  }
}
