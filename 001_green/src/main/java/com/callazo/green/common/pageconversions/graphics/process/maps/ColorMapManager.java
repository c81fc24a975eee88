/*
 * Gathers color map data from a delimited string and an href, then writes map-association and
 * map-color-region elements, and navigation region attributes, into caller-supplied JDOM elements.
 * setMapInfo fills mapInfoItems by expression. addMapAssociation gives each association a fresh
 * link group, stamps that group back onto the matching MapInfo and, for area elements, records it
 * in mapAssocItems by area id. Label and lookup calls read mapAssocItems, and createMapColorRegion
 * reads the link groups left on MapInfo objects, so associations must exist before regions if
 * regions are to carry a group.
 */
package com.callazo.green.common.pageconversions.graphics.process.maps;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Collects color map information and creates the map association,
 * navigation region and map color region output elements from it.
 */
public class ColorMapManager implements IColorMapManager {
	
	// for color information
	private HashMap mapInfoItems;	// key=expression; value=List of MapInfo objects
	/**
	 * Filled only by addMapAssociation calls with processingAreaElement true; each list keeps the
	 * order of those calls.
	 */
	private HashMap mapAssocItems;	// key=ImageArea id; value=List of MapAssociationInfo objects
	/**
	 * Null until the first setHrefInfo call and replaced on each one, so
	 * setNavigationRegionAttributes needs that call first.
	 */
	private HrefInfo hrefInfo;
	/**
	 * Read and written only by shouldLabelWorkIndependently to remember which area ids each
	 * expression has seen.
	 */
	private HashMap mapAssocExpressions; // key=expression; value=List of areaids that use this expression
	private String useMap;
	private boolean useColor;
	private String colorMapId;
	private String scriptBlockText;
	private boolean scriptUseThreeColors;
	
	
	/**
	 * Constructor for ColorMapManager.
	 */
	public ColorMapManager() {
		super();
		mapInfoItems = new HashMap();
		mapAssocItems = new HashMap();
		hrefInfo = null;
		mapAssocExpressions = new HashMap();
		useMap = null;
		useColor = false;
		colorMapId = null;
		scriptBlockText = null;
		scriptUseThreeColors = false;
	}
	
	/**
	 * Returns true only for the second and later distinct area ids seen with one expression,
	 * recording each new id as it goes. For expression x: area a1 gives false (first seen), a2
	 * gives true, and a2 again gives false (duplicate).
	 */
	public boolean shouldLabelWorkIndependently(String expression, String areaid) {
		Object areaIdsByExpression = mapAssocExpressions.get(expression);
		List areaIds = null;
		if (areaIdsByExpression == null) {
			areaIds = new ArrayList();
			areaIds.add(areaid);
			mapAssocExpressions.put(expression, areaIds);
		} else {
			// check if areaid is already in the list
			boolean duplicateAreaId = false;
			areaIds = (List)areaIdsByExpression;
			Iterator iterator = areaIds.iterator();
			while (iterator.hasNext()) {
				String id = (String)iterator.next();
				if (id.equals(areaid)) {
					duplicateAreaId = true;
					break;
				}
			}
			if (duplicateAreaId) {
				// same areaid for the same expression
				return false;
			} else {
				// save to the areaIds list and return
				areaIds.add(areaid);
				mapAssocExpressions.put(expression, areaIds);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null string adds nothing. For "a/b/~color,p1,#FF0000" the last slash splits off ~color,
	 * giving expression a/b, property ~color, primitive id p1 and color #FF0000. For "a/b,p1,red"
	 * the suffix b is not ~color, so all of a/b is the expression and the property defaults to
	 * ~color.
	 */
	public void setMapInfo(String mapValues) {
		if (mapValues != null) {
			// Items are separated by ';'. Each item has the format:
			//    expression[/property],primitive-id,color
			// If the first field does not end in "/~color", the whole field is the
			// expression and the property defaults to "~color".
			
			StringTokenizer maptokens = new StringTokenizer(mapValues, ";");
			while (maptokens.hasMoreTokens()) {
				String expression = null;
				String primname = null;
				String primid = null;
				String color = null;
				
				String itemString = (String)maptokens.nextElement();
				
				// strip off each individual field
				int lastpos = 0;
				int nextpos = itemString.indexOf(",");
				// An item starting with a comma gets an empty property but keeps a null
				// expression, so it is parsed yet never stored.
				if (lastpos == nextpos) {
					// default primname to ""
					primname = "";
				} else {
					// special processing for xxxx/~addrNNNN~link~asset combo stuff
					int tildeAddr = itemString.indexOf("~addr", lastpos);
					// When ~addr appears, the first field is widened past the ~addr segment and
					// the next three comma-separated fields, repeating for each later ~addr. For
					// "e/~addr1,x,y,z,p7,red" the field becomes "e/~addr1,x,y,z", which becomes
					// the whole expression with property ~color, primitive id p7 and color red.
					if (tildeAddr != -1) {
						boolean foundPrimname = false;
						while (!foundPrimname) {
							int prevAddr = tildeAddr;
							tildeAddr = itemString.indexOf(",", tildeAddr);			// find the "," before the "address" field
							tildeAddr = itemString.indexOf(",", tildeAddr + 1);		// find the "," before the "name" field
							tildeAddr = itemString.indexOf(",", tildeAddr + 1);		// find the "," before the "link" field
							nextpos = itemString.indexOf(",", tildeAddr + 1);		// find the "," before the "asset" field (or end of item)
							tildeAddr = itemString.indexOf("~addr", tildeAddr);
							if (tildeAddr <= prevAddr) {
								// no more tilde's found
								foundPrimname = true;
							} else {
								nextpos = itemString.indexOf(",", tildeAddr);
							}
						}
					}
					
					primname = itemString.substring(lastpos, nextpos);
					int slashLocation = primname.lastIndexOf("/");
					if (slashLocation > -1) {
						String temp = primname.substring(slashLocation + 1);
						// The comparison ignores case, so a suffix such as ~COLOR is also split
						// off and kept as written as the property.
						if (!"~color".equalsIgnoreCase(temp)) {
							// invalid default attr stored in primname
							expression = primname;	// expression does not have any attr appended
							// assume color as the primname
							primname = "~color";
						} else {
							expression = primname.substring(0, slashLocation);
							primname = temp;
						}
					} else {
						// no default attr (~color)
						expression = primname;	// expression does not have any attr appended
						// assume color as the primname
						primname = "~color";
					}
				}
				
				// check for attribute (primid)
				lastpos = nextpos + 1;
				nextpos = itemString.indexOf(",", lastpos);
				primid = itemString.substring(lastpos, nextpos);
				
				lastpos = nextpos + 1;
				nextpos = itemString.indexOf(",", lastpos);
				// Color takes everything after the third comma, including any further commas.
				color = itemString.substring(lastpos);
				// The literal text null and the empty string both become a null color, so
				// addMapAssociation and createMapColorRegion leave out their color attributes.
				if (color == null || color.equals("null") || color.equals("")) {
					color = null;
				}
				
				// null out blank fields
				if (primname == null || primname.equals("null") || primname.equals("")) {
					primname = null;
				}
				if (primid == null || primid.equals("null") || primid.equals("")) {
					primid = null;
				}
				
				// add mapInfo to the list for this expression
				if (expression != null) {
					// Items sharing an expression accumulate in one list in parse order.
					Object existing = mapInfoItems.get(expression);
					List mapInfoByExpression = new ArrayList();
					if (existing != null) {
						mapInfoByExpression = (List)existing;
					}
					mapInfoByExpression.add(new MapInfo(primname, primid, color));
					mapInfoItems.put(expression, mapInfoByExpression);
				}
			}
		}
	}
	
	private HashMap getMapInfoItems() {
		return mapInfoItems;
	}
	
	/**
	 * Matches by object identity, so only the exact MapInfo passed in receives the link group; an
	 * expression with no entry changes nothing.
	 */
	private void updateLinkGroupForMapInfoEntry(String expression, MapInfo mapInfo, String linkGroup) {
		Object existing = mapInfoItems.get(expression);
		List mapInfoByExpression = new ArrayList();
		if (existing != null) {
			mapInfoByExpression = (List)existing;
			// find mapInfo object in the list
			Iterator iterator = mapInfoByExpression.iterator();
			while (iterator.hasNext()) {
				MapInfo info = (MapInfo)iterator.next();
				if (info == mapInfo) {
					info.setLinkGroup(linkGroup);
					break;	// only 1 item in the list should ever match the passed in mapInfo object
				}
			}
		}
	}
	
	private HashMap getMapAssocItems() {
		return mapAssocItems;
	}
	
	public String getUseMap() {
		return useMap;
	}
	
	public void setUseMap(String useMap) {
		this.useMap = useMap;
	}
	
	public void setUseColor(boolean useColor) {
		this.useColor = useColor;
	}
	
	public String getColorMapId() {
		return colorMapId;
	}
	
	public void setColorMapId(String colorMapId) {
		this.colorMapId = colorMapId;
	}
	
	public String getScriptBlockText() {
		return scriptBlockText;
	}
	
	public void setScriptBlockText(String scriptBlockText) {
		this.scriptBlockText = scriptBlockText;
	}
	
	public void setScriptUseThreeColors(boolean scriptUseThreeColors) {
		this.scriptUseThreeColors = scriptUseThreeColors;
	}
	
	/**
	 * Appends a new association to parent with a link group built from the color map id. String
	 * concatenation turns a null id into the text null. With no mapInfo it sets original color
	 * 0x0, no variable color and property ~color. Otherwise it copies property and color when
	 * present and stamps the link group onto that MapInfo. The expression and group are recorded
	 * under areaid only when processingAreaElement is true.
	 */
	public Element addMapAssociation(Element parent, String expression, String areaid, boolean processingAreaElement, MapInfo mapInfo) {
		Element mapAssociation = OutputElementUtilities.generateCjvElement("map-association");
		parent.addContent(mapAssociation);
		String linkGroup = OutputElementUtilities.generateId(getColorMapId() + "-region-");
		if (mapInfo == null) {
			mapAssociation.setAttribute("original-color", "0x0");
			mapAssociation.setAttribute("has-variable-color", "false");
			mapAssociation.setAttribute("property", "~color");
		} else {
			updateLinkGroupForMapInfoEntry(expression, mapInfo, linkGroup);
			if (mapInfo.getProperty() != null) {
				mapAssociation.setAttribute("property", mapInfo.getProperty());
			}
			if (mapInfo.getColor() != null) {
				mapAssociation.setAttribute("variable-color", mapInfo.getColor());
				mapAssociation.setAttribute("original-color", mapInfo.getColor());
			}
			mapAssociation.setAttribute("has-variable-color", "true");
		}
		mapAssociation.setAttribute("expression", expression);
		mapAssociation.setAttribute("link-group", linkGroup);
		// These label, tolerance and alignment values are the same on every association;
		// createMapAssocForImageAreaLabel changes only the has-* flags afterward.
		mapAssociation.setAttribute("label-color", "0x0");
		mapAssociation.setAttribute("label-font-size", "12");
		mapAssociation.setAttribute("raster-tolerance", "4");
		mapAssociation.setAttribute("vector-tolerance", "5");
		mapAssociation.setAttribute("auto-label-line", "false");
		mapAssociation.setAttribute("work-independently", "false");
		mapAssociation.setAttribute("text-alignment", "0");
		Element labelLineJoints = OutputElementUtilities.generateCjvElement("label-line-joints");
		mapAssociation.addContent(labelLineJoints);
		
		if (processingAreaElement) {
			Object existing = mapAssocItems.get(areaid);
			List mapAssocByAreaid = new ArrayList();
			if (existing != null) {
				mapAssocByAreaid = (List)existing;
			}
			mapAssocByAreaid.add(new MapAssociationInfo(expression, linkGroup));
			mapAssocItems.put(areaid, mapAssocByAreaid);
		}
		return mapAssociation;
	}
	
	/**
	 * Returns the text after the last hyphen of the first non-null recorded link group; for
	 * example, cm-region-7 gives 7. The area id must have been recorded with processingAreaElement
	 * true. An unknown id yields a null list, and iterating it throws NullPointerException.
	 */
	public String getCommonLinkId(String areaid) {
		List mapAssocList = (List)getMapAssocItems().get(areaid);
		MapAssociationInfo mapAssocInfo = null;
		String linkGroup = null;
		Iterator iterator = mapAssocList.iterator();
		while (iterator.hasNext()) {
			mapAssocInfo = (MapAssociationInfo)iterator.next();
			if (mapAssocInfo != null) {
				linkGroup = mapAssocInfo.getLinkGroup();
				// we really want the ID for the color map item
				return linkGroup.substring(linkGroup.lastIndexOf("-") + 1);
			}
		}
		return linkGroup;
	}

	/**
	 * Same lookup as getCommonLinkId, but returns the first non-null entry's expression; the area
	 * id must likewise have been recorded.
	 */
	public String getMapAssocExpression(String areaid) {
		List mapAssocList = (List)getMapAssocItems().get(areaid);
		MapAssociationInfo mapAssocInfo = null;
		String expression = null;
		Iterator iterator = mapAssocList.iterator();
		while (iterator.hasNext()) {
			mapAssocInfo = (MapAssociationInfo)iterator.next();
			if (mapAssocInfo != null) {
				expression = mapAssocInfo.getExpression();
				return expression;
			}
		}
		return expression;
	}

	/**
	 * Returns true only when the jumpToTreeLocation call inside href yielded an expression.
	 */
	public boolean setHrefInfo(String href) {
		hrefInfo = new HrefInfo(href);
		if (hrefInfo.getExpression() != null) {
			return true;
		}
		return false;
	}
	
	public String getHrefInfoExpression() {
		String expression = null;
		if (hrefInfo != null) {
			expression = hrefInfo.getExpression();
		}
		return expression;
	}
	
	/**
	 * Returns false and leaves the element untouched when no expression was parsed. Otherwise it
	 * sets the expression and each of the other four attributes that were present.
	 */
	public boolean setNavigationRegionAttributes(Element mapNavigationRegion) {
		if (hrefInfo.getExpression() == null) {
			return false;
		}
		
		mapNavigationRegion.setAttribute("expression", hrefInfo.getExpression());
		if (hrefInfo.getAction() != null) {
			mapNavigationRegion.setAttribute("action", hrefInfo.getAction());
		}
		if (hrefInfo.getActionCategory() != null) {
			mapNavigationRegion.setAttribute("action-category", hrefInfo.getActionCategory());
		}
		if (hrefInfo.getInstance() != null) {
			mapNavigationRegion.setAttribute("instance", hrefInfo.getInstance());
		}
		if (hrefInfo.getFacet() != null) {
			mapNavigationRegion.setAttribute("facet", hrefInfo.getFacet());
		}
		return true;	
	}
	
	/**
	 * Hands out the link groups recorded for areaid one per call, marking each so the next call
	 * moves on. Once all are marked, it adds a label-only association under parentContext with the
	 * first entry's expression and returns its new group. That extra association is not recorded
	 * because processingAreaElement is false. Returns null for an unknown or empty area id.
	 */
	public String createMapAssocForImageAreaLabel(String areaid, Element parentContext) {
		MapAssociationInfo mapAssocInfo = null;
		ArrayList mapAssocList = (ArrayList)getMapAssocItems().get(areaid);
		if (mapAssocList != null && mapAssocList.size() > 0) {
			for (int i = 0; i < mapAssocList.size(); i++) {
				mapAssocInfo = (MapAssociationInfo)mapAssocList.get(i);
				if (!mapAssocInfo.isImageAreaLabelProcessed()) {
					// set for next time through
					mapAssocInfo.setImageAreaLabelProcessed(true);
					mapAssocList.set(i, mapAssocInfo);
					mapAssocItems.put(areaid, mapAssocList);
					return mapAssocInfo.getLinkGroup();
				}
			}
			// Couldn't find a MapAssociation that was not already assigned to a label
			// Create a new MapAssociation
			mapAssocInfo = (MapAssociationInfo)mapAssocList.get(0);
			Element mapAssociation = addMapAssociation(parentContext, mapAssocInfo.getExpression(), areaid, false, null);
			mapAssociation.setAttribute("has-label", "true");
			mapAssociation.setAttribute("has-navigation-region", "false");
			mapAssociation.setAttribute("has-variable-color", "false");
			return mapAssociation.getAttributeValue("link-group");
		}
		return null;
	}
	
	/**
	 * Adds one association without a navigation region per stored MapInfo, stamping a new link
	 * group on each. HashMap order is unspecified, so expressions come out in no fixed order.
	 * setMapInfo stores only non-null expressions, so the null-key exit is not reached from its
	 * entries.
	 */
	public boolean createMapAssocForMapInfoAttributeItems(Element parentContext) {
		MapInfo mapInfo = null;
		HashMap mapInfoItems = getMapInfoItems();
		for (Iterator it = mapInfoItems.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			String expression = (String)entry.getKey();
			if (expression == null) {
				return false;
			}
			List mapInfoByExpression = (List)entry.getValue();
			Iterator mapInfoIterator = mapInfoByExpression.iterator();
			while (mapInfoIterator.hasNext()) {
				mapInfo = (MapInfo)mapInfoIterator.next();
				Element mapAssociation = addMapAssociation(parentContext, expression, null, false, mapInfo);
				mapAssociation.setAttribute("has-navigation-region", "false");
			}
		}
		return true;
	}
	
	/**
	 * Does nothing unless script block text has been set. For expression valve, the two-color form
	 * is $valve$==1?'#FFFFFF':'#C0C0C0'. The three-color form puts $valve$==0?'#A8A8A8' before the
	 * final '#FFFFFF'.
	 */
	public void createMapColorRegion(Element parentContext) {
		if (scriptBlockText != null) {
			HashMap mapInfoItems = getMapInfoItems();
			for (Iterator it = mapInfoItems.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				String expression = (String)entry.getKey();
				if (expression != null) {
					List mapInfoByExpression = (List)entry.getValue();
					Iterator mapInfoIterator = mapInfoByExpression.iterator();
					while (mapInfoIterator.hasNext()) {
						MapInfo mapInfo = (MapInfo)mapInfoIterator.next();
						Element mapColorRegion = OutputElementUtilities.generateCjvElement("map-color-region");
						parentContext.addContent(mapColorRegion);
						String temp = mapInfo.getLinkGroup();
						if (temp != null) {
							mapColorRegion.setAttribute("link-group", temp);
						}
						temp = mapInfo.getColor();
						if (temp != null) {
							mapColorRegion.setAttribute("color", temp);
						}
						if (expression != null) {
							mapColorRegion.setAttribute("expression", expression);	// should always be set
						}
						temp = mapInfo.getProperty();
						if (temp != null) {
							mapColorRegion.setAttribute("property", temp);
						}
						
						// Three colors: $name$==1?'#FFFFFF':$name$==0?'#A8A8A8':'#FFFFFF'
						// Two colors:   $name$==1?'#FFFFFF':'#C0C0C0'
						
						StringBuffer userDefinedExpression = new StringBuffer();
						if (scriptUseThreeColors) {
							userDefinedExpression.append("$");
							userDefinedExpression.append(expression);
							userDefinedExpression.append("$==1?'#FFFFFF':$");
							userDefinedExpression.append(expression);
							userDefinedExpression.append("$==0?'#A8A8A8':'#FFFFFF'");
						} else {
							userDefinedExpression.append("$");
							userDefinedExpression.append(expression);
							userDefinedExpression.append("$==1?'#FFFFFF':'#C0C0C0'");
						}
						mapColorRegion.setAttribute("user-defined-expression", userDefinedExpression.toString());
					}
				}
			}
		}
	}
	
}
