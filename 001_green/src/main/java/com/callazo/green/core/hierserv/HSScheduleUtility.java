/*
 * Moves schedules between the core tree and JDOM documents through ProxyManager, and converts
 * between JDOM and W3C DOM with a Xerces adapter. Copying adds a schedules rule and makes each
 * listed schedule a top-level node. Pasting reverses this by creating every explicit top-level
 * proxy under one location.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyObject;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;

/**
 * Utility methods for sending schedules
 *
 *
 */
public class HSScheduleUtility {
    private static final int SCHED_CLIPPING_MIN_SERVER_VERSION = 8;

    /**
     * Every element of schedules must be a CoreNode or the cast throws ClassCastException; an
     * empty list adds no top-level nodes.
     */
    public static Document copySchedulesToJDOMDoc(List schedules) throws CJException{
    	CopyRules rules = new CopyRules();
    	rules.addSchedulesRule();
    	
    	Iterator it = schedules.iterator();
        while(it.hasNext()){
            CoreNode schedule = (CoreNode) it.next();
            rules.addTopLevelNode(schedule, null);            
        }           
        CopyContext context = ProxyManager.createCopyContext(rules, null, null);
        ProxyHandle handle = ProxyManager.copy(context);
        return ProxyManager.convertHandleToDocument(handle, SCHED_CLIPPING_MIN_SERVER_VERSION);
    }

    /**
     * Each explicit top-level proxy in the document is pasted under location, and the nodes are
     * created in location's session.
     */
    public static void pasteSchedulesFromJDOMDoc(Document jdomDoc, CoreNode location) throws CJException {
        ProxyHandle handle = ProxyManager.convertDocumentToHandle(jdomDoc);
        PasteRules rules = new PasteRules();
        
        List topLevelProxies = handle.findExplictTopLevelProxies();
        Iterator it2 = topLevelProxies.iterator();
        while (it2.hasNext()) {
            ProxyObject proxyObject = (ProxyObject) it2.next();
            rules.addTopLevelProxy(proxyObject, location);
        }

        PasteContext pc = ProxyManager.createPasteContext(handle, rules, null, null);
        ProxyManager.create(pc, location.getSession());
    }

    /**
     * HSOperatorUtility.prepareMsgForAxis calls this to turn each outgoing message into W3C DOM
     * before wrapping it.
     */
    public static org.w3c.dom.Document converJDOMToW3C(Document jdomDoc)  throws JDOMException {
        DOMOutputter domOut = new DOMOutputter("org.jdom.adapters.XercesDOMAdapter");
        return domOut.output(jdomDoc);
    }

    public static Document convertW3CToJDOM(org.w3c.dom.Document doc){
        DOMBuilder domBuilder = new DOMBuilder("org.jdom.adapters.XercesDOMAdapter");
        return domBuilder.build(doc);
    }
}
