package com.callazo.green.core.tools;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MakeFreshConstants;

import org.jdom.Element;

/**
 * XmlDataExtractorValuePlugin for the Web user interface to allow the equipment pages
 * to be sorted by color within groups based on some categories of equipment.
 */
public class ColorSortValuePlugin implements XmlDataExtractorValuePlugin {
  /**
   * Maps a node to a one-letter sort key. Nodes in category 4096 are keyed by device status offset
   * by 100; all other nodes are keyed by their color number.
   */
  public String getValue(CoreNode node, Element valueElement, boolean getFieldValues) {
    int colorNumber;
    try {
      if (node.isInCategory(4096)) {
        // Nodes in this category are sorted by the device system status; a missing status counts as 5.
        String statusString = null;
        if (getFieldValues) {
          // The status node is read only when field values are requested. Otherwise statusString
          // stays null and the default 5 applies, giving 105.
          CoreNode status = node.evalToNode("driver/device/system_status");
          if (getFieldValues)
            status.makeFresh(MakeFreshConstants.WAIT);
          statusString = status.getValueString();
        }
        if (statusString == null || statusString.equals("<null>"))
          colorNumber = 5;
        else
          colorNumber = Integer.parseInt(statusString);
        // For example, status 2 becomes 102 and maps to "G", and a missing status becomes 105 and
        // maps to "C".
        colorNumber += 100;   // keeps status values apart from color values.
      } else {
        // Other nodes are sorted by their color.
        CoreNode color = node.findMyColor();
        if (getFieldValues)
          color.makeFresh(MakeFreshConstants.WAIT);
        String colorString = color.getValueString();
        if (colorString == null || colorString.equals("<null>"))
          colorNumber = 0;   // no color value
        else
          colorNumber = Integer.parseInt(colorString);
      }
    }
    catch (Throwable t) {
      // Any failure, such as a non-numeric value or a missing node, counts as color 0 and maps to
      // "D".
      colorNumber = 0;
    }
    String sort;    // single-letter sort key for each color or status value
    switch (colorNumber) {
      case 0:
        sort = "D";
        break;
      case 1:
        sort = "P";
        break;
      case 2:
        sort = "J";
        break;
      case 3:
        sort = "M";
        break;
      case 4:
        sort = "O";
        break;
      case 5:
        sort = "U";
        break;
      case 6:
        sort = "R";
        break;
      case 7:
        sort = "N";
        break;
      case 8:
        sort = "L";
        break;
      case 9:
        sort = "K";
        break;
      case 10:
        sort = "Q";
        break;
      case 13:
        sort = "I";
        break;
      case 14:
        sort = "F";
        break;
      case 15:
        sort = "E";
        break;
      case 100:
        sort = "S";
        break;
      case 101:
        sort = "T";
        break;
      case 102:
        sort = "G";
        break;
      case 103:
        sort = "H";
        break;
      case 104:
        sort = "B";
        break;
      case 105:
        sort = "C";
        break;
      // Numbers with no listed case, such as 11, 12 or statuses above 5, all share the key "A".
      default:
        sort = "A";
    }
    return sort;
  }
}
