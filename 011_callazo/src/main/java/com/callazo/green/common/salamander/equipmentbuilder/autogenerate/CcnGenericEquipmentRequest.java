/*
 * Describes a generic CCN discovery request: a list of CcnProperties plus unit, locale, output and
 * directory options, all set through bean-style accessors. serialize builds a request element and
 * adds the pic definition element made from the property list. It then writes the CCN_DISCOVERY
 * render type, a fixed is-generic flag and the remaining options as properties. The launcher's
 * render method sends that element as XML to the server.
 */
package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.common.salamander.ccn.CcnPropertiesUtility;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class CcnGenericEquipmentRequest implements ClientRequest
{	
    /**
     * Turned into the pic definition element by CcnPropertiesUtility during serialize. It is read
     * through getCcnProperties and written through setCcnPropertiesList.
     */
    private List<CcnProperties> ccnPropertiesList;
    private Locale locale;
    /**
     * Read by isMetric and written by setMetric, following the JavaBean naming for booleans.
     */
    private boolean isMetric;
    private String programsDirectoryPath;
    private String graphicsDirectoryPath;
    private boolean makeDotLogic;
    private boolean makeDotEquipment;
    private boolean makeEiw;
    /**
     * Sent to the server under the compile-type property name rather than under its own name.
     */
    private String equipmentClassification;

    public List<CcnProperties> getCcnProperties()
    {
        return ccnPropertiesList;
    }

    public void setCcnPropertiesList(List<CcnProperties> ccnPropertiesList)
    {
        this.ccnPropertiesList = ccnPropertiesList;
    }

    public String getEquipmentClassification()
    {
        return equipmentClassification;
    }

    public void setEquipmentClassification(String equipmentClassification)
    {
        this.equipmentClassification = equipmentClassification;
    }

    public boolean isMetric()
    {
        return isMetric;
    }

    public void setMetric(boolean metric)
    {
        isMetric = metric;
    }

    public boolean isMakeDotLogic()
    {
        return makeDotLogic;
    }

    public void setMakeDotLogic(boolean makeDotLogic)
    {
        this.makeDotLogic = makeDotLogic;
    }

    public boolean isMakeDotEquipment()
    {
        return makeDotEquipment;
    }

    public void setMakeDotEquipment(boolean makeDotEquipment)
    {
        this.makeDotEquipment = makeDotEquipment;
    }

    public boolean isMakeEiw()
    {
        return makeEiw;
    }

    public void setMakeEiw(boolean makeEiw)
    {
        this.makeEiw = makeEiw;
    }

    public String getGraphicsDirectoryPath()
    {
        return graphicsDirectoryPath;
    }

    public void setGraphicsDirectoryPath(String graphicsDirectoryPath)
    {
        this.graphicsDirectoryPath = graphicsDirectoryPath;
    }

    public String getProgramsDirectoryPath()
    {
        return programsDirectoryPath;
    }

    public void setProgramsDirectoryPath(String programsDirectoryPath)
    {
        this.programsDirectoryPath = programsDirectoryPath;
    }

    @Override
    public Element serialize()
    {
        Element root = SalamanderUtility.createDocument("request");
        // The pic definition is added to the root before any property is written.
        Element picDef = CcnPropertiesUtility.createPicDefElement(ccnPropertiesList);
        root.add(picDef);

        SalamanderUtility.writeProperty(root, "render-type", RenderType.CCN_DISCOVERY.toString());
        // is-generic is always true here. This sets these requests apart from
        // CcnMappedEquipmentRequest, which writes the same render type but sends a reference name
        // and version instead.
        SalamanderUtility.writeProperty(root, "is-generic", true);
        SalamanderUtility.writeProperty(root, "is-metric", isMetric);
        SalamanderUtility.writeProperty(root, "programs-directory-path", programsDirectoryPath);
        SalamanderUtility.writeProperty(root, "graphics-directory-path", graphicsDirectoryPath);
        SalamanderUtility.writeProperty(root, "make-dot-logic", makeDotLogic);
        SalamanderUtility.writeProperty(root, "make-dot-equipment", makeDotEquipment);
        SalamanderUtility.writeProperty(root, "make-eiw", makeEiw);
        SalamanderUtility.writeProperty(root, "compile-type", equipmentClassification);
        // The locale must be set before serialize because toString is called on it; it is the last
        // property written.
        SalamanderUtility.writeProperty(root, "locale", locale.toString());

        return root;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public Locale getLocale()
    {
        return locale;
    }
}
