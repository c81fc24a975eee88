/*
 * Loads the JSP-to-CJV transformation setup once per JVM from transformations.xml and exposes two
 * results: file content filters, and a map from extended element names to lists of conversion
 * rules. getInstance creates the single instance lazily. The constructor parses the file with a
 * SAX handler into config objects, then instantiates each filter and each rule's condition and
 * response classes by reflection, calling their init methods with the config. A failing entry is
 * dropped and logged only when tracing is verbose. A file that cannot be read or parsed yields
 * empty collections rather than an exception.
 */
package com.callazo.green.common.pageconversions.graphics.config;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentFilter;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class TransformationApp {

    private static final CJTrace trace= new CJTrace(TransformationApp.class);

    /**
     * Holds the single instance; only getInstance assigns it.
     */
    static TransformationApp app= null;
    private List fileFilters= new ArrayList(0);
    private Map ruleMap= new HashMap();
    private boolean debug;

    /**
     * Resolved once, when the class loads, under the product's xml files directory.
     */
    static File appXML= new File(CJProduct.xmlfilesDir,
            "xsl" + File.separator
            + "lvl5" + File.separator
            + "jsp2cjv" + File.separator
            + "transformations.xml");

    private TransformationApp() {
        // Parsing must finish before any class is loaded, because instantiation works only from
        // the collected config objects.
        List configInfo= loadConfiguration(appXML);
        loadConfigurationInfo(configInfo);
    }

    private void loadConfigurationInfo(List configInfo) {
        for (Iterator it= configInfo.iterator(); it.hasNext();) {
            Object nextInfo= it.next();
            if (nextInfo instanceof FileContentFilterConfig) {
                // A null result covers every failure handled in handleFileContentFilter, so one
                // bad filter never stops the rest.
                Object filter = handleFileContentFilter((FileContentFilterConfig) nextInfo);
                if (filter != null)
                    fileFilters.add(filter);
                else if (trace.verbose)
                    trace.info("Failed to load filter: " + ((FileContentFilterConfig)nextInfo).getFilterName());

            }
                else if (nextInfo instanceof RuleListConfigInfo)
            {
                RuleListConfigInfo ruleConfigInfo = (RuleListConfigInfo)nextInfo;
                List rules = handleRuleList(ruleConfigInfo.getRules());
                // An element whose rules all failed gets no map entry; a later list for the same
                // key replaces an earlier one.
                if (!rules.isEmpty())
                    ruleMap.put(InputElementUtilities.getExtendedElementName(ruleConfigInfo.getNamespace(), ruleConfigInfo.getName()), rules);
                else if (trace.verbose)
                    trace.info("Failed to load rules for " +ruleConfigInfo.getName());
            }
        }
    }

    List handleRuleList(List configRules)
    {
        List rules= new ArrayList();
        for (Iterator it= configRules.iterator(); it.hasNext();)
        {
            RuleConfigInfo ruleConfigInfo= (RuleConfigInfo) it.next();
            RulePartConfigInfo conditionPart = ruleConfigInfo.getCondition();
            RulePartConfigInfo responsePart = ruleConfigInfo.getResponse();
            String conditionClassName= conditionPart.getPartClass();
            String responseClassName= responsePart.getPartClass();

            try
            {
                // Each rule is built on its own, so a failure here drops only this rule and the
                // loop continues.
                Class conditionClass= Class.forName(conditionClassName);
                Class responseClass= Class.forName(responseClassName);

                Object condition= conditionClass.newInstance();
                // getMethod needs a public init whose parameter type is exactly the runtime class
                // of the part object.
                Method conversionCondition_init= conditionClass.getMethod("init", new Class[]{conditionPart.getClass()});
                conversionCondition_init.invoke(condition, new Object[]{conditionPart});

                Object response= responseClass.newInstance();
                Method conversionResponse_init= responseClass.getMethod("init", new Class[]{responsePart.getClass()});
                conversionResponse_init.invoke(response, new Object[]{responsePart});

                // The ConversionRule constructor is found by name; condition and response must be
                // instances of ConversionCondition and ConversionResponse for newInstance to
                // accept them.
                Constructor conversionRuleConstructor=
                        Class.forName("com.callazo.green.common.pageconversions.graphics.process.ConversionRule").getConstructor(
                                new Class[]{
                                    Class.forName("com.callazo.green.common.pageconversions.graphics.process.ConversionCondition"),
                                    Class.forName("com.callazo.green.common.pageconversions.graphics.process.ConversionResponse")});
                rules.add(conversionRuleConstructor.newInstance(new Object[]{condition, response}));
            }
            catch (IllegalAccessException e)
            {
                // Reflective failures are only logged, and only when tracing is verbose.
                if (trace.verbose)
                    trace.error(e.getMessage(), e);
            }
            catch (InstantiationException e)
            {
                if (trace.verbose)
                    trace.error(e.getMessage(), e);
            }
            catch (ClassNotFoundException e)
            {
                if (trace.verbose)
                    trace.error(e.getMessage(), e);
            }
            catch (NoSuchMethodException e)
            {
                if (trace.verbose)
                    trace.error(e.getMessage(), e);
            }
            catch (InvocationTargetException e)
            {
                if (trace.verbose)
                    trace.error(e.getMessage(), e);
            }
            }
        return rules;
    }

    /**
     * Returns an initialised FileContentFilter, or null when loading, type checking or init fails.
     */
    Object handleFileContentFilter(FileContentFilterConfig config) {
        Object filter= null;    
        try {
            String className= config.getFilterClass();
            Class clazz= Class.forName(className);
            filter= clazz.newInstance();
            if (!(filter instanceof FileContentFilter))
            {
                String filterClass = filter.getClass().getName();
                // Cleared before throwing so the CJException handler below returns null.
                filter = null;
                throw new CJException("Found invalid filter type: " + filterClass);
            }
            Method fileContentFilter_init= clazz.getMethod("init", new Class[]{config.getClass()});
            // init is looked up with the runtime class of config, so the filter must declare init
            // with exactly that parameter type.
            fileContentFilter_init.invoke(filter, new Object[]{config});
        } catch (ClassNotFoundException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            // The instance may already exist when access fails on init, so it is discarded.
            filter= null;
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (ClassCastException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            filter= null;
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            // init threw, so the created instance is discarded rather than registered.
            filter= null;
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (CJException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        }
        return filter;
    }

    private List loadConfiguration(File xmlFile) {
        SAXParserFactory factory= SAXParserFactory.newInstance();
        // Namespace awareness lets the handler see namespace URIs on elements and attributes.
        factory.setNamespaceAware(true);
        List configInfo= new ArrayList(0);
        try {
            SAXParser parser= factory.newSAXParser();
            TransformationAppHandler handler= new TransformationAppHandler(configInfo);
            parser.parse(xmlFile, handler);
            // Set only after a successful parse; on failure debug keeps its default of false.
            debug = handler.isDebug();
        } catch (ParserConfigurationException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (SAXException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        } catch (IOException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        }
        // Returned even when parsing fails, holding whatever the handler put into it before the
        // failure.
        return configInfo;
    }

    public List getFileFilters() {
        // Callers get a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(fileFilters);
    }

    public Map getRuleMap()
    {
        return Collections.unmodifiableMap(ruleMap);
    }

    public boolean isDebug()
    {
        return debug;
    }


    /**
     * Synchronized so that concurrent first calls build only one instance and parse the file once.
     */
    public synchronized static TransformationApp getInstance() {
        if (app == null) {
            app= new TransformationApp();
        }
        return app;
    }
}
