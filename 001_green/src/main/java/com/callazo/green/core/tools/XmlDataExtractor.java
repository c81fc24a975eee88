package com.callazo.green.core.tools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A class for extracting data from a control system with the control system using particular rules.
 *
 * I.E.
 *
 * <pre>
 * XmlDataExtractor x = new XmlDataExtractor();
 * x.extractData(startNode,
 *               this.getClass().getResourceAsStream("/com/callazo/green/addonsupport/xml/samples.xml"),
 *               new OutputStreamWriter(System.out)
 *               );
 * x.extractData(startNode,
 *               this.getClass().getResourceAsStream("/com/callazo/green/addonsupport/xml/wiretest.xml"),
 *               new OutputStreamWriter(System.out)
 *               );
 * </pre>
 *
 * One can then manipulate the data in memory for example.
 *
 * <pre>
 * XmlDataExtractor x = new XmlDataExtractor();
 * Document doc = x.extractData(startNode,
 *               XmlDataExtractor.loadDocument(this.getClass().getResourceAsStream("/com/callazo/green/addonsupport/xml/wiretest.xml"))
 *               );
 * // manipulate doc here...
 * XMLOutputter p = new XMLOutputter(Format.getPrettyFormat());
 * p.output(doc, System.out);
 * </pre>
 *
 *         <p/>
 *         syntax of rules XML file:
 *         ConstantEntity=CONSTANT@tag:STRING,value:STRING
 *         ValueEntity=VALUE@tag:STRING,expr:STRING,showexpr:BOOLEAN,showeqpath:BOOLEAN,rawval:BOOLEAN,altdef:STRING
 *         LocationEntity=LOCATION
 *         IncludeEntity=INCLUDE@id:STRING
 *         OutputEntity=OUTPUT@tag:STRING >>>(whitespace)(ConstantEntity|ValueEntity|LocationEntity|IncludeEntity)*<<<(whitespace)
 *         IncludeDefEntity=INCLUDEDEF@name:STRING >>>(whitespace)(ConstantEntity|ValueEntity|LocationEntity|IncludeEntity)*<<<(whitespace)
 *         ChildrenEntity=CHILDREN@method:STRING,value:STRING,rule:STRING
 *         SearchEntity=SEARCH@type:STRING >>>(whitespace)(OutputEntity)(whitespace)(ChildrenEntity)*
 *         DefaultChildren=DEFAULT_CHILDREN
 *         OptionEntity=OPTION >>> (whitespace) RULES (whitespace) <<<(whitespace)
 *         RulesEntity=RULES >>> (whitespace)(SearchEntity | DefaultChildren | IncludeDefEntity)*(whitespace) <<<
 *
 *         readable steps:
 *           - center markers ( >>> and <<< ) are not terminals.
 *           - Entities start with the tag themselves e.g. LOCATION
 *           - Attributes are shown by @attribute_name followed by an entity or primitive -
 *             e.g. LOCATION@tag:STRING == LOCATION with an attribute tag whose value is string.
 *           - * means 0 or more optional
 *           - ( | ) means enclose a group and denote that you pick from any one of the items.
 *        ex:
 *          ( VALUE | CONSTANT ) means value or constant is acceptable.
 *
 */
public class XmlDataExtractor
{
    public XmlDataExtractor()
    {
    }


    /**
     * Reads an entire InputStream into a JDOM Document.
     * @param istream the stream
     * @return the Document
     * @throws IOException if there was an error reading from the stream
     * @throws org.jdom.JDOMException if the stream could not be decoded as a valid XML document
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static Document loadDocument(InputStream istream) throws IOException, JDOMException
    {
        return XMLHelper.JDOMParse(istream);
    }

    /**
     * extracts a data tree from an object using an XML rule file.
     *
     * @param startNode controlsoft object to convert
     * @param rulesStream XML rule stream
     * @param ostream stream to write output to.
     * @throws XmlDataWalkerException if a serious (unrecoverable error) occurs
     * @throws org.jdom.JDOMException if a parsing error on the rule file or serious error on the input
     * @throws TreeWalkerException if a tree walking error occurs
     * @throws IOException if there is an error writing output to the output stream.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void extractData(CoreNode startNode,
                            InputStream rulesStream,
                            OutputStreamWriter ostream)
        throws XmlDataWalkerException, JDOMException, TreeWalkerException, IOException
    {
        extractData(startNode, rulesStream, ostream, false, false, false);
    }


    /**
     * extracts a data tree from an object using an XML rule file.
     *
     * @param startNode controlsoft object to convert
     * @param rulesStream XML rule stream
     * @param ostream stream to write output to.
     * @param getFieldDataValues ignored; fresh values are read whenever the session has a field data session.
     * @param tolerateBadExpressions true if you ignore errors with expressions
     * @throws XmlDataWalkerException if a serious (unrecoverable error) occurs
     * @throws org.jdom.JDOMException if a parsing error on the rule file or serious error on the input
     * @throws TreeWalkerException if a tree walking error occurs
     * @throws IOException if there is an error writing output to the output stream.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void extractData(CoreNode startNode,
                            InputStream rulesStream,
                            OutputStreamWriter ostream,
                            boolean getFieldDataValues,
                            boolean tolerateBadExpressions)
            throws XmlDataWalkerException, JDOMException, TreeWalkerException, IOException
    {
        extractData(startNode, rulesStream, ostream, getFieldDataValues, tolerateBadExpressions, false);
    }

    /**
     * extracts a data tree from an object using an XML rule file.
     *
     * @param startNode controlsoft object to convert
     * @param rulesStream XML rule stream
     * @param ostream stream to write output to.
     * @param getFieldDataValues ignored; fresh values are read whenever the session has a field data session.
     * @param tolerateBadExpressions true if you ignore errors with expressions
     * @param attributeMode true if you want to create a compact output as attributes instead of text
     * @throws XmlDataWalkerException if a serious (unrecoverable error) occurs
     * @throws org.jdom.JDOMException if a parsing error on the rule file or serious error on the input
     * @throws TreeWalkerException if a tree walking error occurs
     * @throws IOException if there is an error writing output to the output stream.
     */
    @SuppressWarnings({"SameParameterValue", "UnusedDeclaration"})
    public void extractData(CoreNode startNode,
                            InputStream rulesStream,
                            OutputStreamWriter ostream,
                            boolean getFieldDataValues,
                            boolean tolerateBadExpressions,
                            boolean attributeMode)
            throws XmlDataWalkerException, JDOMException, TreeWalkerException, IOException
    {
        // The rules stream is parsed in full before any walking starts, so a malformed rules file
        // fails before anything is written to the output stream.
        Document rules, resultDoc;
        rules = loadDocument(rulesStream);
        resultDoc = extractData(startNode, rules, getFieldDataValues, tolerateBadExpressions, attributeMode);
        // A null result means the walk matched no SEARCH entry at the start node; nothing at all
        // is written in that case, not even an empty document.
        if (resultDoc != null)
        {
            // Compact format with an indent and NORMALIZE text mode collapses whitespace inside
            // values, so leading or trailing spaces in extracted text do not survive output.
            Format fmt = Format.getCompactFormat();
            fmt.setIndent("   ");
            fmt.setTextMode(Format.TextMode.NORMALIZE);
            fmt.setExpandEmptyElements(true);
            // The XML declaration is omitted, so the UTF-8 setting only affects how characters are
            // escaped; the writer's own charset decides the bytes actually written.
            fmt.setOmitDeclaration(true);
            fmt.setEncoding("UTF-8");
            XMLOutputter outputter = new XMLOutputter(fmt);
            outputter.output(resultDoc, ostream);
        }
    }

    /**
     * extracts a data tree from an object using an XML rule file.
     *
     * @param startNode controlsoft object to convert
     * @param rules jdom document containing rules
     * @return the results in a jdom document
     * @throws XmlDataWalkerException - for errors in the op
     * @throws TreeWalkerException - for errors in the op
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public Document extractData(CoreNode startNode, Document rules)
            throws XmlDataWalkerException, TreeWalkerException
    {
        return extractData(startNode, rules, false, false, false);
    }

    /**
     * extracts a data tree from an object using an XML rule file.
     *
     * @param startNode controlsoft object to convert
     * @param rules jdom document containing rules
     * @param getFieldDataValues ignored; fresh values are read whenever the session has a field data session.
     * @param tolerateBadExpressions true if you want to tolerate bad expressions instead of failing on them
     * @param attributeMode true if you want to create a compact output as attributes instead of text
     * @return the results in a jdom document
     * @throws XmlDataWalkerException - for errors in the op
     * @throws TreeWalkerException - for errors in the op
     */
    public Document extractData(CoreNode startNode, Document rules, boolean getFieldDataValues,
                                boolean tolerateBadExpressions, boolean attributeMode)
        throws XmlDataWalkerException, TreeWalkerException
    {
        // A fresh walker is built per call, so the plugin cache, the element stacks and the search
        // table are never shared between extractions.
        XmlDataWalker walker = new XmlDataWalker(getFieldDataValues, tolerateBadExpressions, attributeMode);
        // Rules must be loaded before start, because start reads rootTagExpression and process
        // reads the search table.
        walker.initializeFromRules(rules);
        walker.start(startNode);
        return walker.getResultDocument();
    }


    private static final CJTrace trace = new CJTrace(XmlDataExtractor.class);


    /**
     * Instances of this class represent search entries declared in the XML file.
     */
    private static class SearchEntry
    {
        /**
         * the root tag name
         */
        public String tag;

        /**
         * the VALUE/CONSTANTS/LOCATIONS
         */
        public List elements;


        /**
         * what children to get.
         */
        public List childrenRules;

        /**
         * Creates a new search entry
         * @param tag the root tag
         * @param elements the VALUES/CONSTANTS/LOCATIONS
         * @param childrenRules what children to get.
         */
        public SearchEntry(String tag, List elements, List childrenRules)
        {
            this.tag = tag;
            this.elements = elements;
            this.childrenRules = childrenRules;
        }

    }

    /**
     * select children criteria.
     */
    private static class ChildrenRule
    {

        public String childMethod;
        public String childValue;
        public String childRule;

        public ChildrenRule(String childMethod, String childValue, String childRule)
        {
            this.childMethod = childMethod;
            this.childValue = childValue;
            this.childRule = childRule;
        }
    }

    public static class XmlDataWalkerException extends CJException
    {
        public XmlDataWalkerException(String reason)
        {
            super(reason);
        }
    }


    /**
     * A TreeWalker that knows about rule elements.
     */
    private class XmlDataWalker extends TreeWalker
    {
        /**
         * Maps each node type name from a SEARCH type list, or "*", to its SearchEntry; a later
         * SEARCH naming the same type replaces the earlier one.
         */
        private HashMap searchTable = null;
        /**
         * Top of stack is the type name that overrides the node's own type for the current level;
         * null means use the node's real type.
         */
        private Stack childRulesStack = new Stack();
        /**
         * Top of stack is the output element that new content goes into; process pushes a node's
         * element and pops it after its children are walked.
         */
        private Stack elementStack = new Stack();
        private boolean tolerateBadExpressions = true;
        private boolean attributeMode = false;
        private String rootTagExpression = null;
        private Document resultDocument = null;
        private CoreNode startNode = null;
        /**
         * Plugin instances are cached by class name, so one instance serves every VALUE using that
         * class for the whole walk and must tolerate reuse across nodes.
         */
        private HashMap pluginTable = null;


        /**
         * Creates a xml data walker that knows about the fields in the xml rule document tags we need to know about.
         * @param getFieldDataValues ignored; fresh values are read whenever the session has a field data session.
         * @param tolerateBadExpressions true if you want to tolerate bad expressions - less good in general.
         * @param attributeMode true if you want to create a compact layout using attribites instead of text.
         */
        XmlDataWalker(boolean getFieldDataValues, boolean tolerateBadExpressions, boolean attributeMode)
        {
            searchTable = new HashMap();
            this.tolerateBadExpressions = tolerateBadExpressions;
            this.attributeMode = attributeMode;
            pluginTable = new HashMap();
        }

        /**
         * Walks the tree from the startNode and builds the resultDocument JDOM Document result.
         * 
         * @param startNode the root node to start from.
         * @throws TreeWalkerException for tree walking errors.
         */
        @Override
        @SuppressWarnings({"ThrowableInstanceNeverThrown"})
        public void start(CoreNode startNode)
                throws TreeWalkerException
        {
            try
            {
                // A ROOT expression moves the walk to the node it names, relative to the given
                // start node, before anything is output.
                if (rootTagExpression != null)
                    startNode = startNode.evalToNode(rootTagExpression);
            }
            catch (CoreExpressionException ex)
            {
                throw new TreeWalkerException("Invalid ROOT tag value: " + ex.toString());
            }
            this.startNode = startNode;
            // A throwaway parent lets the top-level SEARCH element be added with the same code as
            // nested ones; only its first child becomes the document root.
            elementStack.push(new Element("PSEUDOROOT"));
            // The null rule at the bottom makes the start node match on its own node type.
            childRulesStack.push(null);
            super.start(startNode);
            childRulesStack.pop();

            Element pseudoRoot = (Element)elementStack.pop();
            List pseudoRootChildren = pseudoRoot.getChildren();
            if (!pseudoRootChildren.isEmpty())
            {
                // If the walk added more than one top-level element only the first is kept, since
                // a Document has a single root; the rest are discarded.
                Element realRoot = (Element)pseudoRootChildren.get(0);
                // Detaching is required because JDOM refuses to make an element the root of a new
                // Document while it still has a parent.
                realRoot.detach();
                resultDocument = new Document(realRoot);
            }
        }

        /**
         * Returns the result document from a previous walk.
         * @return null if no walk has yet occured.
         */
        public Document getResultDocument()
        {
            return resultDocument;
        }

        /**
         * initialize our operation from the SEARCH rules in the rules document.
         * @param rules the rules xml document.
         * @throws XmlDataWalkerException for a mis-formed doc.
         */
        public void initializeFromRules(Document rules) throws XmlDataWalkerException
        {
            buildSearchTable(rules);
            try
            {
                // ROOT is optional: a missing tag raises an exception that is swallowed below,
                // leaving the walk to begin at the given node.
                Element rootTag = findChildByTag(rules.getRootElement(), "ROOT");
                rootTagExpression = rootTag.getTextTrim();
            }
            catch (XmlDataWalkerException ex)
            {
                // rootTagExpression remains null - this is ok.
            }

        }

        private Element findChildByTag(Element parent, String tag) throws XmlDataWalkerException
        {
            List list = parent.getChildren();
            for (int i = 0; i < list.size(); ++i)
            {
                Element element = (Element)list.get(i);
                String tagName = element.getName();
                if (tag.equals(tagName))
                    return element;
            }
            throw new XmlDataWalkerException("Child with tag=\"" + tag + "\" not found for parent=" + parent);
        }

        /**
         * Matches on the attribute value first and then the tag name; the first element with both
         * wins, and no match throws rather than returning null.
         */
        private Element findChildByAttribute(Element parent, String tag, String key, String value) throws XmlDataWalkerException
        {
            List list = parent.getChildren();
            for (int i = 0; i < list.size(); ++i)
            {
                Element element = (Element)list.get(i);
                String tagName = element.getName();
                Attribute attr = element.getAttribute(key);
                String testValue = attr == null ? null : attr.getValue();
                if (testValue != null && testValue.equals(value))
                {
                    if (tag.equals(tagName))
                        return element;
                }
            }
            throw new XmlDataWalkerException("Child with attribute=\"" + value + "\" kry=\"" + key + "\" for tag=\"" + tag + "\" not found for parent=" + parent);
        }

        private List findChildrenByTag(Element parent, String tag)
        {
            List list = parent.getChildren();
            List rval = new ArrayList(list.size());
            for (int i = 0; i < list.size(); ++i)
            {
                Element element = (Element)list.get(i);
                String tagName = element.getName();
                if (tag.equals(tagName))
                {
                    rval.add(element);
                }
            }
            return rval;
        }

        /**
         * INCLUDE entries are expanded recursively in place, so the returned list holds only
         * VALUE, CONSTANT and LOCATION in document order.
         */
        private List constructOutputList(Document rules, Element outputElement) throws XmlDataWalkerException
        {
            List elements = outputElement.getChildren();
            List outputList = new ArrayList(elements.size());
            for (int i = 0; i < elements.size(); ++i)
            {
                Element element = (Element)elements.get(i);
                if (element.getName().equals("VALUE"))
                {
                    outputList.add(element);
                }
                else if (element.getName().equals("CONSTANT"))
                {
                    outputList.add(element);
                }
                else if (element.getName().equals("LOCATION"))
                {
                    outputList.add(element);
                }
                else if (element.getName().equals("INCLUDE"))
                {
                    // A missing id attribute throws NullPointerException here, not
                    // XmlDataWalkerException; an INCLUDEDEF that includes itself recurses until
                    // the stack overflows.
                    String includeId = element.getAttribute("id").getValue();
                    Element includeDef = findChildByAttribute(rules.getRootElement(), "INCLUDEDEF", "name", includeId);
                    outputList.addAll(constructOutputList(rules, includeDef));
                }
                else
                {
                    throw new XmlDataWalkerException("Unexpected element: " + element);
                }
            }
            return outputList;
        }

        private void buildSearchTable(Document rules)
            throws XmlDataWalkerException
        {
            List searchElements = findChildrenByTag(rules.getRootElement(), "SEARCH");
            for (int i = 0; i < searchElements.size(); ++i)
            {
                Element element = (Element)searchElements.get(i);
                Element outputElement = findChildByTag(element, "OUTPUT");
                List outputList = constructOutputList(rules, outputElement);
                // The type attribute is a comma list, for example "a,b", which registers the same
                // entry under both "a" and "b"; a missing attribute throws NullPointerException.
                String typeSet = element.getAttribute("type").getValue();
                String type;
                StringTokenizer tok = new StringTokenizer(typeSet, ",");
                List childrenRules = new ArrayList();
                List list = findChildrenByTag(element, "CHILDREN");
                for (int j = 0; j < list.size(); ++j)
                {
                    addChildRuleToList(childrenRules, (Element)list.get(j));
                }
                // Without CHILDREN in a SEARCH, the single root-level DEFAULT_CHILDREN rule is
                // used; if that too is absent the whole rules load fails.
                if (list.size() == 0)
                {
                    // no CHILDREN given - use the DEFAULT_CHILDREN rule (fails if absent)
                    Element childrenElement = findChildByTag(rules.getRootElement(), "DEFAULT_CHILDREN");
                    addChildRuleToList(childrenRules, childrenElement);
                }

                SearchEntry entry = new SearchEntry(outputElement.getAttribute("tag").getValue(), outputList, childrenRules);
                while (tok.hasMoreTokens())
                {
                    type = tok.nextToken();
                    searchTable.put(type, entry);
                }
            }
        }

        /**
         * Only method is required; value and rule stay null when absent, and a null rule means
         * children match on their own node type.
         */
        private void addChildRuleToList(List childrenRules, Element childrenElement)
        {
            String childMethod = childrenElement.getAttribute("method").getValue();
            Attribute attr = childrenElement.getAttribute("value");
            String childValue = attr != null ? attr.getValue() : null;
            attr = childrenElement.getAttribute("rule");
            String childRules = attr != null ? attr.getValue() : null;
            childrenRules.add(new ChildrenRule(childMethod, childValue, childRules));
        }


        private void addToElementStackTop(Object object)
        {
            // The top of the stack is always an Element, because only Elements are ever pushed.
            Element top = (Element)elementStack.lastElement();

            if (object instanceof Attribute)
            {
                // Setting an attribute that already exists on the element replaces it, so two
                // outputs with the same tag in attribute mode keep only the last value.
                top.setAttribute((Attribute)object);
            }
            else if (object instanceof Element)
            {
                top.addContent(((Element)object));
            }
            else if (object instanceof String)
            {
                top.addContent(((String)object));
            }
            else
            {
                throw new CJRuntimeException("Bad object passed to addToElementStackTop: " + object);
            }
        }


        private void processConstant(CoreNode node, Element value)
        {
            String tag = value.getAttribute("tag").getValue();
            String val = value.getAttribute("value").getValue();

            if (attributeMode)
            {
                addToElementStackTop(new Attribute(tag, val));
            }
            else
            {
                Element newTag = new Element(tag);
                newTag.addContent(val);
                addToElementStackTop(newTag);
            }
        }

        /**
         * Builds nested PATH-NODE elements, one per ancestor, each inside the one before, so the
         * path is expressed by nesting rather than by a flat list.
         */
        private void processLocation(CoreNode node, Element value) throws XmlDataWalkerException
        {
            if (attributeMode)
            {
                throw new XmlDataWalkerException("You cannot output location paths in attribute mode.");
            }
            Element location = new Element("LOCATION");
            try
            {
                // sometimes this is a walker on FieldBus.  Therefore the node may not be on the same tree.
                // here we'll rebind the node to the rightful tree.

                CoreNode nodeInTree = node.getSession().findInTree(node, startNode.getTreeType());

                List parents = nodeInTree.getAncestryToNode(TreeType.getTree(nodeInTree));
                Element lastElement = location;
                // The last ancestry entry is skipped; stopping at size minus one leaves it out of
                // the path, and an ancestry of zero or one entry gives an empty LOCATION element.
                for (int i = 0; i < parents.size() - 1; ++i)
                {
                    CoreNode parent = (CoreNode)parents.get(i);
                    Element pathNode = new Element("PATH-NODE");
                    pathNode.setAttribute(new Attribute("ref", parent.getReferenceName()));
                    pathNode.addContent(parent.getDisplayName());
                    lastElement.addContent(pathNode);
                    lastElement = pathNode;
                }
            }
            catch (CJException ex)
            {
                throw new XmlDataWalkerException(ex.getMessage());
            }

            addToElementStackTop(location);
        }

        private boolean getOptionalAttribute(Element element, String attr, boolean defVal)
        {
            Attribute val = element.getAttribute(attr);
            // Any value other than "true" in any letter case counts as false, including "yes" or
            // "1".
            return val == null ? defVal : val.getValue().equalsIgnoreCase("true");
        }

        private String getOptionalAttribute(Element element, String attr, String defVal)
        {
            Attribute val = element.getAttribute(attr);
            return val == null ? defVal : val.getValue();
        }

        private void processValue(CoreNode node, Element value) throws XmlDataWalkerException
        {
            String valTag = value.getAttribute("tag").getValue();
            String valExpr = value.getAttribute("expr").getValue();
            boolean showExpression = getOptionalAttribute(value, "showexpr", false);
            boolean showRawValue = getOptionalAttribute(value, "rawval", false);
            boolean showEqPath = getOptionalAttribute(value, "showeqpath", false);
            String altDef = getOptionalAttribute(value, "altdef", null);
            String classString = getOptionalAttribute(value, "class", null);
            String eqPath = "<none>";

            try
            {
                String exprValue = null;
                // A leading % marks a computed value and is matched case-insensitively; an unknown
                // % name always throws, even when bad expressions are tolerated, because the
                // exception is caught below as a CJException.
                if (valExpr.startsWith("%"))
                {
                    // special reserved value.  These get calculated and are not actually expressions.
                    if (valExpr.equalsIgnoreCase("%NODE-TYPE"))
                    {
                        exprValue = NodeType.toString(node.getNodeType());
                    }
                    else if (valExpr.equalsIgnoreCase("%DEFINITION"))
                    {
                        exprValue = node.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
                    }
                    else if (valExpr.equalsIgnoreCase("%MB_CODE"))
                    {
                        CoreNode block = node.findMyGcp().getChild("blocks").getChild(node.getReferenceName());
                        exprValue = block.getAttribute(CoreNode.DEFINITION);
                        // Keeps only the text after the last slash; with no slash lastIndexOf
                        // gives -1, so the whole string is kept.
                        exprValue = exprValue.substring(exprValue.lastIndexOf('/') + 1);
                    }
                    else if (valExpr.equalsIgnoreCase("%PROTOCOL"))
                    {
                        // category bits for BACnet, CMnet and CCN nodes
                        if (node.isInCategory(256))
                        {
                            exprValue = "BACNET";
                        }
                        else if (node.isInCategory(524288))
                        {
                            exprValue = "CMNET";
                        }
                        else if (node.isInCategory(134217728))
                        {
                            exprValue = "CCN";
                        }
                        else
                        {
                            exprValue = "??unknown??";
                        }
                    }
                    else
                    {
                        throw new XmlDataWalkerException("Invalid special value \"" + valExpr + "\"");
                    }
                }
                else if (classString != null)
                {
                    // A class attribute hands the value off to a plugin, which gets the VALUE
                    // element itself so it can read its own attributes from it.
                    XmlDataExtractorValuePlugin plugin = (XmlDataExtractorValuePlugin)pluginTable.get(classString);
                    if (plugin == null)
                    {
                        // build a new plugin
                        Class newClass;
                        try
                        {
                            newClass = Class.forName(classString);
                        }
                        catch (Throwable throwable)
                        {
                            // Any load failure becomes ClassNotFoundException, which is not a
                            // CJException, so it falls into the Throwable handler and is never
                            // tolerated.
                            throw new ClassNotFoundException("plugin class:" + classString);
                        }
                        // The cast fails with ClassCastException if the class does not implement
                        // the plugin interface; that too ends in the Throwable handler.
                        plugin = (XmlDataExtractorValuePlugin)newClass.newInstance();
                        pluginTable.put(classString, plugin);
                    }

                    // go get its value -
                    exprValue = plugin.getValue(node, value, node.getSession().hasFieldDataSession());
                }
                else
                {
                    // this is an expression.
                    CoreNode.ExpInfo info = node.evalToExpInfo(valExpr);
                    // An expression with no attribute part defaults to VALUE, so the checks below
                    // treat it as a value read.
                    if (info.attribute == null)
                        info.attribute = CoreNode.VALUE;

                    try
                    {
                        CoreNode eqNode = info.node.findMyEquipment();
                        eqPath = info.node.getRelativePath(eqNode);
                    }
                    catch (CoreNotFoundException ex)
                    {
                    }

                    // Values are refreshed only when the session can reach field data, and only
                    // for VALUE reads; other attributes are read as stored.
                    if (node.getSession().hasFieldDataSession() && info.attribute == CoreNode.VALUE)
                        info.node.makeFresh(MakeFreshConstants.WAIT);

                    if (info.method != null)
                    {
                        exprValue = info.node.getMethod(info.method);
                    }
                    else if (!showRawValue && info.attribute == CoreNode.VALUE && (info.node.hasAttribute(CoreNode.DEFINITION) || altDef != null) &&
                            ((info.node.getNodeType() == 409) ||
                                    (info.node.getNodeType() == 402) ||
                                    (info.node.getNodeType() == 401)))
                    {
                        // enumerated value: show the display name of the matching key in the definition
                        CoreNode defNode;

                        if (altDef == null)
                            defNode = info.node.getCoreNodeAttribute(CoreNode.DEFINITION);
                        else
                        {
                            defNode = info.node.evalToNode(altDef);
                        }
                        String key = info.node.getValueString();
                        if (key == null || key.length() == 0)
                            exprValue = "??unknown??";
                        else
                        {
                            try
                            {
                                CoreNode keyNode = defNode.getChildByAttribute(CoreNode.KEY, key);
                                exprValue = keyNode.getDisplayName();
                            }
                            catch (CoreNotFoundException ignored)
                            {
                                exprValue = info.node.getValueString();
                            }
                        }
                    }
                    else if (info.attribute == CoreNode.VALUE && info.node.getValueString() == null)
                    {
                        exprValue = null;
                    }
                    else
                    {
                        exprValue = info.node.getAttribute(info.attribute);
                    }
                }
                if (attributeMode)
                {
                    if (showExpression)
                    {
                        // This check runs only after the value has been evaluated, so the value is
                        // computed even when this configuration error is about to be thrown.
                        throw new XmlDataWalkerException("You cannot use the show expression flag in attribute mode.  Please remove one or the other and try again.");
                    }
                    if (exprValue == null)
                    {
                        exprValue = "";
                    }
                    addToElementStackTop(new Attribute(valTag, exprValue));
                }
                else
                {
                    Element elem = new Element(valTag);
                    if (showExpression)
                    {
                        elem.setAttribute(new Attribute("expr", valExpr));
                    }

                    if (showEqPath)
                    {
                        elem.setAttribute(new Attribute("eqpath", eqPath));
                    }
                    if (exprValue != null)
                        elem.addContent(exprValue);
                    addToElementStackTop(elem);
                }
            }
            catch (CJException ex)
            {
                // here we need to evaluate the tolerance on the value.
                Attribute attrOpt = value.getAttribute("optional");
                boolean tolerate = (attrOpt == null) ? tolerateBadExpressions : attrOpt.getValue().equalsIgnoreCase("true");

                if (tolerate)
                {
                    if (trace.verbose)
                        trace.info("tolerated expression error: " + ex.getMessage());
                }
                else
                    throw new XmlDataWalkerException(ex.toString());
            }
            catch (Throwable t)
            {
                if (trace.general)
                {
                    trace.error("error: ", t);
                }

                throw new XmlDataWalkerException(t.toString());
            }
        }


        /**
         * Walk a list of nodes with a rule type.  This is how rules can be nested.
         * @param children children to walk
         * @param rule replaces stack entry with this rule.
         * @throws TreeWalkerException if errors
         */
        private void walkChildrenList(List children, Object rule) throws TreeWalkerException
        {
            // The rule is pushed for the duration of the child walk so each child can see it in
            // process, then popped to restore the parent's rule; an exception skips the pop, which
            // ends the walk anyway.
            childRulesStack.push(rule);
            walkChildrenList(children);
            childRulesStack.pop();
        }


        /**
         * Process the current node.
         * @param node to process
         * @throws XmlDataWalkerException if rule/operational errors.
         * @throws TreeWalkerException if tree walk level errors
         */
        @Override
        @SuppressWarnings({"UnusedAssignment"})
        protected void process(CoreNode node)
            throws XmlDataWalkerException, TreeWalkerException
        {
            /**
             * if processing an attribute node (type 2) also process the attribute's target - also test the attribute itself.
             */
            if (node.getNodeType() == 2)
            {
                // An attribute node (type 2) first walks its target under the current rule, then
                // is itself matched below, so both can produce output.
                try
                {
                    List list = new ArrayList(1);
                    list.add(node.getCoreNodeAttribute(CoreNode.TARGET));
                    walkChildrenList(list, childRulesStack.peek());
                }
                catch (CoreNotFoundException ex)
                {
                    throw new XmlDataWalkerException(ex.toString());
                }
            }

            // The rule from the parent's CHILDREN entry wins over the node's real type, which is
            // how one node type can be formatted by different SEARCH entries.
            String type = (String)childRulesStack.peek();
            if (type == null)
            {
                Short nodeType = node.getNodeType();
                type = NodeType.toString(nodeType);
            }
            SearchEntry entry = null;
            entry = (SearchEntry)searchTable.get(type);
            // A "*" SEARCH catches every type without its own entry; with no match the node and
            // its whole subtree are skipped silently.
            if (entry == null)
                entry = (SearchEntry)searchTable.get("*");

            if (entry != null)
            {
                String tag = entry.tag;
                Element elem = new Element(tag);
                // The element is attached to its parent before any content is added, so it stays
                // in the output even if filling it throws part way through.
                addToElementStackTop(elem);
                elementStack.push(elem);


                List attrs = entry.elements;
                // iterate over the list of VALUE/CONSTANT values in the document.
                for (int i = 0; i < attrs.size(); ++i)
                {
                    Element value = (Element)attrs.get(i);
                    if (value.getName().equals("CONSTANT"))
                    {
                        processConstant(node, value);
                    }
                    else if (value.getName().equals("LOCATION"))
                    {
                        processLocation(node, value);
                    }
                    else if (value.getName().equals("VALUE"))
                    {
                        processValue(node, value);
                    }
                    else
                    {
                        throw new XmlDataWalkerException("Unexpected element: " + value);
                    }
                }

                // manage the children - this permits nested operation using children rules.
                for (int i = 0; i < entry.childrenRules.size(); ++i)
                {
                    ChildrenRule rule = (ChildrenRule)entry.childrenRules.get(i);
                    if (rule.childMethod.equals("by_category"))
                    {
                        try
                        {
                            int cat = NodeType.toCategory(rule.childValue);

                            // Children are sorted before walking, which makes output order
                            // consistent across runs for the same tree.
                            walkChildrenList(CoreNode.sort(node.getChildrenByCategory(cat)), rule.childRule);
                        }
                        catch (NodeType.CategoryTypeException ex)
                        {
                            throw new XmlDataWalkerException(ex.toString());
                        }
                    }
                    else if (rule.childMethod.equals("by_type"))
                    {
                        List nodeTypeList = new ArrayList();
                        StringTokenizer tok = new StringTokenizer(rule.childValue, ",");
                        while (tok.hasMoreTokens())
                        {
                            String nodeType = tok.nextToken();
                            nodeTypeList.add(nodeType);
                        }
                        short types[] = new short[nodeTypeList.size()];
                        for (int j = 0; j < nodeTypeList.size(); ++j)
                        {
                            try
                            {
                                String typeString = (String)nodeTypeList.get(j);
                                types[j] = NodeType.toNodeType(typeString);
                            }
                            catch (NodeType.NodeTypeException ex)
                            {
                                throw new XmlDataWalkerException(ex.toString());
                            }
                        }
                        walkChildrenList(CoreNode.sort(node.getChildrenByType(types)), rule.childRule);
                    }
                    else if (rule.childMethod.equals("by_expr"))
                    {
                        try
                        {
                            // by_expr gives at most one child; an expression error is governed
                            // only by the walker-wide tolerance, not by any per-rule optional
                            // flag.
                            CoreNode child = node.evalToNode(rule.childValue);
                            List children = new ArrayList(1);
                            children.add(child);
                            walkChildrenList(children, rule.childRule);
                        }
                        catch (CoreExpressionException ex)
                        {
                            if (tolerateBadExpressions)
                            {
                                if (trace.verbose)
                                    trace.info("tolerated expression error: " + ex.getMessage());

                            }
                            else
                                throw new XmlDataWalkerException(ex.toString());
                        }
                    }
                    else if (rule.childMethod.equals("all"))
                    {
                        walkChildrenList(CoreNode.sort(node.getChildren()), rule.childRule);
                    }
                    else if (!rule.childMethod.equals("none"))
                    {
                        throw new XmlDataWalkerException("Unexpected CHILDREN search method: " + rule.childMethod);
                    }
                }
                // Popped only on normal completion; if processing throws, the stack is left
                // unbalanced, but the exception ends the walk.
                elementStack.pop();
            }
        }
    }

}
