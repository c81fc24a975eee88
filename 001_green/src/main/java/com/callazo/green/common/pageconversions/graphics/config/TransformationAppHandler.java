/*
 * Builds configuration objects from a SAX parse of the transformation XML, using a stack whose
 * bottom is the caller's list. Start tags for file-filter, rule-list, rule, condition and response
 * push a fresh config object. Their end tags pop it and attach it to the object beneath, so the
 * nesting must be list, then rule-list, then rule, then condition or response, or the casts fail.
 * Leaf elements such as filter-name or condition-class set their text on whatever is on top.
 * Character data collects in contents, which each start tag resets.
 */
package com.callazo.green.common.pageconversions.graphics.config;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class TransformationAppHandler extends DefaultHandler
{

    static final String FILE_FILTER = "file-filter";
    static final String FILTER_NAME = "filter-name";
    static final String FILTER_CLASS = "filter-class";
    static final String INIT_PARAMS = "init-params";

    static final String NAME_ATTRIBUTE = "name";


    // used for page conversions
    static final String RULE = "rule";
    static final String RULE_LIST = "rule-list";
    static final String CONDITION = "condition";
    static final String RESPONSE = "response";
    static final String CONDITION_NAME = "condition-name";
    static final String RESPONSE_NAME = "response-name";
    static final String CONDITION_CLASS = "condition-class";
    static final String RESPONSE_CLASS = "response-class";
    static final String TRANSFORMATION_APP = "transformation-app";
    static final String DEBUG_ATTRIBUTE = "debug";


    /**
     * Holds the caller's list at the bottom and, above it, each config object whose element is
     * still open.
     */
    private final Stack stack = new Stack();
    private boolean debug = false;
    private String initParamKey;
    /**
     * Text seen since the most recent start tag; for a leaf element this is its whole body,
     * possibly delivered over several characters calls.
     */
    private StringBuffer contents = null;

    TransformationAppHandler(final List configInfo)
    {
        stack.push(configInfo);
    }


    /**
     * Elements are matched on localName, which SAX parsers fill in only when namespace processing
     * is on.
     */
    public void startElement(final String namespaceURI, final String localName,
                             final String qName, final Attributes attributes) throws SAXException
    {
        // Cleared here so an end tag reads only its own element's text, not text from a sibling or
        // parent.
        contents = new StringBuffer();

        // file filters
        if (FILE_FILTER.equals(localName))
        {
            stack.push(new FileContentFilterConfig());
        }
        else if(RULE_LIST.equals(localName))
        {
            stack.push(new RuleListConfigInfo(attributes));
        }
        else if(RULE.equals(localName))
        {
            stack.push(new RuleConfigInfo());
        }
        else if(CONDITION.equals(localName) || RESPONSE.equals(localName))
        {
           stack.push(new RulePartConfigInfo());
        }
        else if (INIT_PARAMS.equals(localName))
        {
            // Kept until the matching end tag, which stores the untrimmed body under this key on
            // the innermost open config object.
            initParamKey = attributes.getValue(NAME_ATTRIBUTE);
        }
        // page transformations
        else if(TRANSFORMATION_APP.equals(localName))
        {
            // Only the exact text "true" turns debug on; any other value turns it off, and a
            // missing attribute leaves the current setting.
            final String debugStatus = attributes.getValue(DEBUG_ATTRIBUTE);
            if(debugStatus != null)
               debug = debugStatus.equals("true");
        }

    }

    public void characters(final char[] buf, final int offset, final int len) throws SAXException
    {
        if (contents == null)
            contents = new StringBuffer();
        contents.append(buf, offset, len);
    }

    public void endElement(final String namespaceURI, final String localName,
                           final String qName) throws SAXException
    {
        // file filters
        if (FILE_FILTER.equals(localName))
        {
            // A finished filter goes straight into the caller's list, which must lie directly
            // beneath it.
            final Object top = stack.pop();
            ((List) stack.peek()).add(top);
        }
        else if (FILTER_NAME.equals(localName))
        {
            ((FileContentFilterConfig) stack.peek()).setFilterName(contents.toString().trim());
        }
        else if (FILTER_CLASS.equals(localName))
        {
            ((FileContentFilterConfig) stack.peek()).setFilterClass(contents.toString().trim());
        }
        else if (INIT_PARAMS.equals(localName))
        {
            ((ConfigInfo) stack.peek()).addParameter(initParamKey, contents.toString());
            initParamKey = null; // clear out
        }
        // page transformations
        else if(RULE_LIST.equals(localName))
        {
            // Rule lists go into the same caller's list as file filters, so that list holds both
            // kinds.
            final Object top = stack.pop();
            ((List) stack.peek()).add(top);
        }
        else if(RULE.equals(localName))
        {
           // The rule is attached to its enclosing rule-list; a rule outside a rule-list fails the
           // cast.
           final RuleConfigInfo top = (RuleConfigInfo)stack.pop();
           ((RuleListConfigInfo) stack.peek()).addRule(top);
        }
        else if (CONDITION.equals(localName))
        {
            // Each part is stored on the enclosing rule; its name and class were set on it while
            // it was on top.
            final RulePartConfigInfo condition = (RulePartConfigInfo) stack.pop();
            ((RuleConfigInfo) stack.peek()).setCondition(condition);
        }
        else if (RESPONSE.equals(localName))
        {
            final RulePartConfigInfo response = (RulePartConfigInfo) stack.pop();
            ((RuleConfigInfo) stack.peek()).setResponse(response);
        }
        else if(CONDITION_NAME.equals(localName) || RESPONSE_NAME.equals(localName))
        {
            ((RulePartConfigInfo) stack.peek()).setPartName(contents.toString().trim());
        }
        else if(CONDITION_CLASS.equals(localName) || RESPONSE_CLASS.equals(localName))
        {
            ((RulePartConfigInfo) stack.peek()).setPartClass(contents.toString().trim());
        }
    }

    String getInitParamKey()
    {
        return initParamKey;
    }

    void setInitParamKey(final String key)
    {
        initParamKey = key;
    }

    StringBuffer getContents()
    {
        return contents;
    }

    void setContents(final StringBuffer contents)
    {
        this.contents = contents;
    }

    Stack getStack()
    {
        // Returns the live stack itself, so callers see and change the handler's parse state.
        return stack;
    }

    boolean isDebug()
    {
        return debug;
    }

    void setDebug(boolean debug)
    {
        this.debug = debug;
    }
}
