/*
 * Runs one report query from start to finish. It validates the JDOM query against the report
 * schema, opens a data session for the operator and resolves the named trees and the starting
 * locations. It then passes those locations to the request built from the query's last element.
 * The Context built from the session carries the SAX handler, the feedback and the output state;
 * once it exists, every later exit goes through context.close(), and failures before that close
 * the sessions directly. An instance runs process at most once, and getMetaInfo reads the context
 * afterwards.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.XmlSchemaValidator;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ReportManager
{
    /**
     * Schema for validating queries, keyed by the report namespace that validateQuery puts on
     * every element for the duration of validation.
     */
    private static final File SCHEMA_FILE = new File(CJProduct.xmlfilesDir + "/schemas/report/query.xsd");
    private static final Map SCHEMA_LOC = Collections.singletonMap("http://www.callazo.com/report", SCHEMA_FILE);

    /**
     * Set before validation starts, so a second call fails even when the first one threw.
     */
    private boolean used;

    /**
     * Built in process only after at least one tree resolves; if process fails before that, it
     * stays null and getMetaInfo returns null.
     */
    private Context context;

    public Document getMetaInfo()
    {
        return context == null ? null : context.getMetaInfo();
    }

    public void process (Document query, Operator operator, List locationPaths, ContentHandler saxHandler, IndeterminateLongOperationInteractionInterface feedback)
            throws MalformedQueryException, SAXException
    {
        // do not allow object to be reused
        if (used)
            throw new IllegalStateException("ReportManager instances are not reentrant and cannot be reused");
        used = true;

        // make sure query is schematically valid
        validateQuery(query, SCHEMA_LOC);

        // Declared outside the try so the finally block can close whatever was opened when no
        // context gets built.
        CoreDataSession cds = null;
        ReportUserSession userSession = null;
        try
        {
            // convert tree names to CoreNode references (also checks for accessibility)
            userSession = new ReportUserSession(operator);
            cds = CoreDataSession.open(userSession);
            CoreNode treesNode = cds.getExpectedNode("/trees");

            List treeElems = query.getRootElement().getChildren("tree");
            List trees = new ArrayList(treeElems.size());

            for (Iterator it = treeElems.iterator(); it.hasNext();)
            {
                Element elem = (Element)it.next();
                String treeName = elem.getTextTrim();
                try
                {
                    // List.contains removes duplicates, so two elements naming the same tree give
                    // one entry, kept in first-seen order.
                    CoreNode tree = treesNode.getChild(treeName);

                    // skip duplicate trees
                    if (!trees.contains(tree))
                        trees.add(tree);
                }
                catch (CoreNotFoundException e)
                {
                    // must-understand defaults to "true" and is compared ignoring case, so an
                    // unresolved tree is skipped only when the attribute holds some other value,
                    // such as "false".
                    if (elem.getAttributeValue("must-understand", "true").equalsIgnoreCase("true"))
                        throw new MalformedQueryException("Cannot resolve tree (" + treeName + ") that is marked \"must-understand\".");
                }
            }

            // make sure at least one tree was found
            if (trees.isEmpty())
                throw new MalformedQueryException("None of the requested trees could be resolved.  Cannot process query.");

            // create the context
            context = new Context(cds, operator, trees, saxHandler, feedback);
        }
        catch (CoreDatabaseException e)
        {
            // MalformedQueryException is not caught here and passes straight out; in both cases
            // the finally block below still runs.
            throw new InternalEngineException("Error opening data session", e);
        }
        finally
        {
            // The session and user session are closed here, data session first, only when no
            // context was built; otherwise they stay open for the report phase below.
            if (context == null)
            {
                if (cds != null)
                    cds.close();
                if (userSession != null)
                    userSession.close();
            }
        }

        try
        {
            // convert location names to CoreNode references (also checks for accessibility)
            List locNodes = new ArrayList(locationPaths.size());
            for (Iterator it = locationPaths.iterator(); it.hasNext();)
            {
                String path = (String)it.next();
                try
                {
                    // Each path is evaluated from the session root, and a node of type 2 or 71 is
                    // replaced by its TARGET attribute node.
                    CoreNode node = cds.getRoot().evalToNode(path);

                    // reference node types resolve to their target
                    if (node.getNodeType() == 2 || node.getNodeType() == 71)
                        node = node.getCoreNodeAttribute(CoreNode.TARGET);

                    locNodes.add(node);
                }
                catch (CJException e)
                {
                    // A bad location is reported inside the report and skipped, and the remaining
                    // paths are still processed: with paths [a, b] and b missing, one error is
                    // written and only a is reported on.
                    context.writeError(ErrorNumber.UNKNOWN, "Location \"" + path + "\" does not exist.");  // if doesn't exist or no access
                }
            }

            // This throws after the context exists, so unlike the tree check it still passes
            // through context.close() below.
            if (locNodes.isEmpty())
                throw new MalformedQueryException("None of the requested locations could be resolved.  Cannot process query.");

            // with a valid schema, the request is the last child of the query root
            List children = query.getRootElement().getChildren();
            Element lastChild = (Element)children.get(children.size() - 1);
            // Building the request can throw MalformedQueryException, for example when
            // RequestFactory cannot map the element name.
            Request topLevelReq = RequestFactory.createRequest(lastChild);

            // begin processing by outputting report start info and then outputting the top level request
            context.startReport();
            topLevelReq.outputList(context, locNodes);
            context.endReport();
        }
        catch (ReportCancelledException e)
        {
            // Cancellation is not rethrown: the context is told, and process returns normally once
            // the context is closed.
            context.operationCancelled();
        }
        catch (RuntimeException e)
        {
            // On an unexpected runtime failure, pending deferred items are completed and an error
            // and the report end are written, so the SAX output is finished before the exception
            // is rethrown.
            context.completeDeferredItems();
            context.writeError(ErrorNumber.UNKNOWN, "Unexpected exception while retrieving report");
            context.endReport();
            throw e;
        }
        finally
        {
            context.close();
        }
    }

    /**
     * Test entry point that reads the locations and the operator name from the query itself.
     */
    public void ztest_process (Document query, ContentHandler saxHandler)
            throws MalformedQueryException, SAXException
    {
        List locElems = query.getRootElement().getChildren("location");
        List locations = new ArrayList(locElems.size());
        for (Iterator it = locElems.iterator(); it.hasNext();)
        {
            Element elem = (Element)it.next();
            // The location and operator-name elements are taken out of the query before process
            // runs, so process validates the query without them.
            it.remove();
            locations.add(elem.getTextTrim());
        }

        Element operElem = query.getRootElement().getChild("operator-name");
        operElem.detach();

        Operator operator;
        try
        {
            operator = Operator.getOperator(operElem.getTextTrim());
        }
        catch (CJException e)
        {
            throw new MalformedQueryException("Operator with name \"" + operElem.getTextTrim() + "\" does not exist.");
        }

        // No feedback object is passed on this path.
        process(query, operator, locations, saxHandler, null);
    }

    /**
     * Adds the report namespace to every element and an xsi declaration, serialises the document,
     * SAX-validates the bytes, then removes both again; a validation failure throws before that
     * removal, so the query keeps the namespace.
     */
    private void validateQuery (Document doc, Map schemaLocations)
            throws MalformedQueryException
    {
        // set namespace of the doc to "http://www.callazo.com/report"
        setNamespace(doc.getRootElement(), Namespace.getNamespace("http://www.callazo.com/report"));

        // add "xsi" namespace
        Namespace xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        doc.getRootElement().addNamespaceDeclaration(xsi);

        // output doc to a byte array so it can be validated by SAX parsing
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        XMLOutputter outputter = new XMLOutputter();
        try
        {
            outputter.output(doc, outputBuffer);
        }
        catch (IOException e)
        {
            throw new InternalEngineException("Error writing XML to byte array for validation:", e);
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputBuffer.toByteArray());
        XmlSchemaValidator validator = new XmlSchemaValidator();
        validator.setSchemaLocs(schemaLocations);
        try
        {
            validator.validateWithSAXParsing(inputStream);
        }
        catch (ParserConfigurationException e)
        {
            throw new InternalEngineException("Error validating query:", e);
        }
        catch (XmlSchemaValidator.SchemaValidationException e)
        {
            throw new MalformedQueryException("Query is malformed, the schema did not validate correctly", e);
        }

        // remove namespaces
        setNamespace(doc.getRootElement(), Namespace.NO_NAMESPACE);
        doc.getRootElement().removeNamespaceDeclaration(xsi);
    }

    /**
     * Applies ns to e and then, recursively and depth first, to every descendant element.
     */
    private void setNamespace (Element e, Namespace ns)
    {
        e.setNamespace(ns);

        for (Iterator it = e.getChildren().iterator(); it.hasNext();)
        {
            Element child = (Element)it.next();
            setNamespace(child, ns);
        }
    }
}
