/*
 * Contract for a color map builder: map id, script text and flag accessors, parsing of map and
 * href strings, per-area lookups, and creation of association, label, navigation and color region
 * output under caller-supplied elements.
 */
package com.callazo.green.common.pageconversions.graphics.process.maps;

import org.jdom.Element;

public interface IColorMapManager {

	String getUseMap();

	void setUseMap(String useMap);

	void setUseColor(boolean useColor);

	String getColorMapId();

	void setColorMapId(String colorMapId);

	String getScriptBlockText();

	void setScriptBlockText(String scriptBlockText);

	void setScriptUseThreeColors(boolean scriptUseThreeColors);

	boolean setHrefInfo(String href);

	String getHrefInfoExpression();

	/**
	 * True only when the area id is a new, second or later one for this expression.
	 */
	boolean shouldLabelWorkIndependently(String expression, String areaid);

	void setMapInfo(String mapValues);

	String getCommonLinkId(String areaid);

	String getMapAssocExpression(String areaid);

	boolean setNavigationRegionAttributes(Element mapNavigationRegion);

	String createMapAssocForImageAreaLabel(String areaid, Element parentContext);

	boolean createMapAssocForMapInfoAttributeItems(Element parentContext);

	void createMapColorRegion(Element parentContext);

	Element addMapAssociation(Element parent, String expression, String areaid, boolean processingAreaElement, MapInfo mapInfo);

}
