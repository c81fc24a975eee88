/*
 * Collects the rules configured for one element, named by SAX attributes. TransformationApp keys
 * its rule map on the namespace plus the name, and reads the rules through a read-only view.
 */
package com.callazo.green.common.pageconversions.graphics.config;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Namespace;
import org.xml.sax.Attributes;

public class RuleListConfigInfo
{
    private String name;
    private Namespace namespace;

    private List rules;

    public RuleListConfigInfo(Attributes attributes)
    {
        // A missing name attribute leaves name null; the prefix is resolved into a Namespace by
        // InputElementUtilities.
        name = attributes.getValue("name");
        namespace = InputElementUtilities.getNamespace(attributes.getValue("namespace-prefix"));
        rules = new ArrayList();
    }

    public void addRule(RuleConfigInfo ruleConfigInfo)
    {
        rules.add(ruleConfigInfo);
    }

    public List getRules()
    {
        return Collections.unmodifiableList(rules);
    }

    public String getName()
    {
        return name;
    }

    public Namespace getNamespace()
    {
        return namespace;
    }
}
