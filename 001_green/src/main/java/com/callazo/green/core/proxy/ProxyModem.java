/*
 * Carries one modem's configuration (reference name, display names, port name, dial prefix and
 * reset string) between the tree, a proxy and XML. copy reads the values from the modem node's
 * children, toXmlElement and fromXmlElement write and read them under matching element names, and
 * paste rebuilds the modem from a template. getTreeType reports CFG, which ProxyManager's
 * sortForPaste uses to order proxies before pasting.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import org.jdom.Element;

public class ProxyModem extends ProxyObject {

	public int getTreeType() {
		return TreeType.CFG;
	}

    @Override
    protected void copy(CopyContextImpl context, CoreNode modem) throws CopyException {
    	referenceName = modem.getReferenceName();

    	dispNames = DisplayNames.copy(context, modem);

    	CoreNode infoNode = null;
    	// The portname, dialprefix and resetstring children are read in turn; if any one is
    	// missing, the copy fails with a CopyException.
    	try {
    		infoNode = modem.getChild("portname");
    		portName = infoNode.getValueString();

    		infoNode = modem.getChild("dialprefix");
    		dialPrefix = infoNode.getValueString();

    		infoNode = modem.getChild("resetstring");
    		resetString = infoNode.getValueString();
    	} catch( CoreNotFoundException e ) {
    		String msg = "Error getting modem information:";
    		if( trace.general )
    			trace.error(msg, e);
    		throw new CopyException(msg + e.getMessage());
    	}
    }

	@Override
    protected void paste(PasteContextImpl contextImpl, CoreNode parentNode)	throws PasteException {
    	// The given parent is used only to reach its session; the modem always lands under this
    	// fixed configuration node.
    	CoreNode modems = parentNode.getSession().getExpectedNode("/trees/config/modemconfiguration");
    	int oldSort = -1;
    	if (modems.hasChild(referenceName))
    	{
    		// Under CONNECTION_ADDIFNEW, an existing modem with the same name is left untouched
    		// and nothing is pasted.
    		if (contextImpl.getRules().hasRule(PasteRules.CONNECTION_ADDIFNEW))
    			return;

    		try	{
    			CoreNode old = modems.getChild(referenceName);
    			// The old node's sort is kept so the replacement takes its place; -1 marks that no
    			// modem was replaced.
    			oldSort = old.getSort();
    			old.delete();
    		} catch( CoreDatabaseException e ) {
    			String msg = "Exception clearing old modem: ";
    			if( trace.general )
    				trace.error(msg, e);
    			throw new PasteException(msg + e.getMessage());
    		}
    	}

    	CoreNode master = modems.getSession().getExpectedNode("/defs/core/modemclone/modem");
    	// Cloning the template supplies the portname, dialprefix and resetstring children that the
    	// block below fills in.
    	CoreNode modem = master.clone(modems, referenceName);

    	if (oldSort != -1)
    		modem.setSort(oldSort);

    	dispNames.paste(contextImpl, modem);

    	try {
    		CoreNode modemPortName = modem.getChild("portname");
    		modemPortName.setValueString(portName);
    		CoreNode modemDialPrefix = modem.getChild("dialprefix");
    		modemDialPrefix.setValueString(dialPrefix);
    		CoreNode modemResetString = modem.getChild("resetstring");
    		modemResetString.setValueString(resetString);
    	}
    	catch (CoreNotFoundException e) {
    		throw new PasteException("Error performing Operators paste: " + e.getMessage());
    	}
    }

    /**
     * getXmlElementName returns entry 0 of this array, so each modem is written as a MODEM
     * element.
     */
    static final String[] xmlElementNames = new String[]{"MODEM",};

    public String getXmlElementName()
    {
    	return xmlElementNames[0];
    }

    protected void toXmlElement(Element baseElem)
    {
        if( trace.general )
        	trace.info("Creating XML for modem " + referenceName + ".");

        super.toXmlElement(baseElem);
        // The attribute and child element names here must match those read back in fromXmlElement.
        baseElem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(baseElem);
        JDomHelper.addChildWithText(baseElem, "PORT-NAME", portName);
        JDomHelper.addChildWithText(baseElem, "DIAL-PREFIX", dialPrefix);
        JDomHelper.addChildWithText(baseElem, "RESET-STRING", resetString);
    }

    protected void fromXmlElement(Element baseElem) throws XMLInputException
    {
        if( trace.general )
        	trace.info("Reading XML for " + referenceName);

        super.fromXmlElement(baseElem);
        referenceName = baseElem.getAttributeValue("reference-name");

        dispNames = DisplayNames.fromXmlElement(baseElem);

		// The text is trimmed, so leading or trailing whitespace saved in a value does not survive
		// the round trip.
		Element el = baseElem.getChild("PORT-NAME");
		portName = el.getTextTrim();

		el = baseElem.getChild("DIAL-PREFIX");
		dialPrefix = el.getTextTrim();

		el = baseElem.getChild("RESET-STRING");
		resetString = el.getTextTrim();
    }

    private String referenceName;
    private String portName;
    private String dialPrefix;
    private String resetString;
    protected DisplayNames dispNames;

    private final static CJTrace trace = new CJTrace(ProxyModem.class);
}
