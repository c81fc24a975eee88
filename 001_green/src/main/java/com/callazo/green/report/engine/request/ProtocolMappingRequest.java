/*
 * Reports how a mapped object at a location of node type 72 maps to a named protocol. The protocol
 * name comes from the request element. Fixed select fields give enabled, read-only and equipment
 * display name from a MappedBacnetObject. Any other selected field is an expression evaluated
 * against the protocol's mapped node through a MyValueDelegate. That delegate also refreshes
 * uploaded nodes and keeps communication errors for the engine instead of throwing them. Each
 * qualifying location produces one "protocol-mapping" item whose target is the mapped node.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.MappedBacnetObject;
import com.callazo.green.report.engine.ComDelegate;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.ValueDelegate;
import com.callazo.green.report.engine.VariantField;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class ProtocolMappingRequest    extends Request {
    private String protocol;

    private Field isEnabled = createField("is-enabled", BOOLEAN, EvaluationCost.MEDIUM, null, null);
    private Field isReadOnly = createField("is-read-only", BOOLEAN, EvaluationCost.MEDIUM, null, null);
    private Field eqDisplayName = createField("eq-display-name", STRING, EvaluationCost.MEDIUM, null, null);
    
    @Override
    protected void init(Element elem) throws MalformedQueryException {
        super.init(elem);
        Element myProtocol = elem.getChild("protocol");
        // Trimmed text of the protocol child; doOutput uses it to pick the mapping.
        protocol = myProtocol.getTextTrim();
    }

    @Override
	protected void parseSelectElement(Element selectClause) throws MalformedQueryException {
        // Every field child is consumed here and detached, so the base parser sees only the other
        // children of the select clause.
        List fieldElems = selectClause.getChildren("field");
        for(Iterator it = fieldElems.iterator(); it.hasNext();) {
            Element selectElem = (Element) it.next();
            String expr = selectElem.getTextTrim();

            if (expr.equals("eq-display-name")) {
                outputItems.add(eqDisplayName);
            } else if (expr.equals("is-enabled")) {
                outputItems.add(isEnabled);
            } else if (expr.equals("is-read-only")) {
                outputItems.add(isReadOnly);
            } else {
                // Unrecognised names are treated as expressions. One delegate serves as both value
                // and refresh delegate, and the field is also listed in outputCommFields.
                MyValueDelegate commValueDelegate = new MyValueDelegate( expr );
                Field field = createField(expr, VARIANT, EvaluationCost.MEDIUM, commValueDelegate, commValueDelegate);
                outputItems.add(field);
                outputCommFields.add(field);
            }

            it.remove();
            selectElem.detach();
        }

        super.parseSelectElement(selectClause);
    }
    
    @Override
    public void doOutput(
        Context         context,
        CoreNode        location,
        Object          targetObject
        ) throws SAXException, MaxCountExceededException, Exception {
            
        // Locations of any other node type produce no output.
        if ( location.getNodeType() == 72 ) {
            MappedBacnetObject mappedBobj = new MappedBacnetObject(location);
            
            isEnabled.setValue( mappedBobj.isEnabled() );
            isReadOnly.setValue( mappedBobj.isReadOnly() );
            eqDisplayName.setValue( mappedBobj.getEquipmentDisplayName() );
            
            CoreNode mappedNode = mappedBobj.getMappingForProtocol(protocol);
            // The fixed fields are set before testAndOutput. Expression fields are resolved later
            // from mappedNode, which is the target object handed to the delegates.
            testAndOutput(context, "protocol-mapping", location, mappedNode);
        }
    }
    
    private class MyValueDelegate
        implements ValueDelegate, ComDelegate {

        private String expression;
        private CJException commError = null;
        
        public MyValueDelegate(String expr) {
            expression = expr;
        }
    
        public Object fetchData(Object obj) throws Exception {
            CoreNode mappedNode = (CoreNode) obj;
            CoreNode node = mappedNode.evalToNode( expression );
            // Nodes of type 401 report their raw value string; all others report the display
            // string. Both are tagged with the node type.
            String valueString  = node.getNodeType() == 401
                    ? node.getValueString()
                    : node.getDisplayValueString();
            return new VariantField.Result( valueString, node.getNodeType() );
        }

        public void makeFresh(Object obj) throws Exception {
            // The error is cleared first, so getComError reflects only the latest refresh. Nodes
            // not yet uploaded are not refreshed at all.
            commError = null;
            CoreNode mappedNode = (CoreNode) obj;
            CoreNode node = mappedNode.evalToNode( expression );
            if ( node.getIsUploaded() ) {
                try {
                    node.makeFresh( MakeFreshConstants.DEFAULT );
            
                } catch ( CJException e ) {
                    commError = e;
                }
            }
        }

        //----- ComDelegate Interface --------------------------------
        public CJException getComError() throws Exception {
            return commError;
        }
    }
}
