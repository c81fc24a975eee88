/*
 * Builds lists of upgrade objects from XML by turning each child element's name into a class name
 * and instantiating that class by reflection. The kind of list picks a subpackage (step, task,
 * matcher, selector, processor or valuator). Lookup tries the package set by setCodePackage before
 * the common package, so package-specific classes are found only after setCodePackage has been
 * called. Each new object is given its element when it has a public Element constructor, and is
 * registered with UpgradeUtility against that element. Lookup and construction failures surface as
 * UpgradeFailedException.
 */
package com.callazo.green.core.upgrade;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.Text;

public final class ProcessorFactory {
    /**
     * Package prefix searched first, e.g. setCodePackage("x") makes it
     * com.callazo.green.core.upgrade.x.
     */
    private static String codePackage;

    private final static String common = "com.callazo.green.core.upgrade.common";

    public static void setCodePackage(String unpackedDir) {
        codePackage = "com.callazo.green.core.upgrade." + unpackedDir;
    }

    /**
     * ignoreElems names child elements to skip rather than instantiate; null skips none.
     */
    public static StepList createStepList(Element parentElem, String[] ignoreElems) {
        StepList list = new StepList();
        instantiateList("step", list, parentElem, ignoreElems);
        return list;
    }

    public static TaskList createTaskList(Element parentElem, String[] ignoreElems) {
        TaskList list = new TaskList();
        instantiateList("task", list, parentElem, ignoreElems);
        return list;
    }

    /**
     * A null parentElem yields an empty list, which MatcherList treats as matching every node.
     */
    public static MatcherList createMatcherList(Element parentElem) {
        MatcherList list = new MatcherList();
        instantiateList("matcher", list, parentElem, null);
        return list;
    }

    public static SelectorList createSelectorList(Element parentElem) {
        SelectorList list = new SelectorList();
        instantiateList("selector", list, parentElem, null);
        return list;
    }

    public static ProcessorList createProcessorList(Element parentElem) {
        ProcessorList list = new ProcessorList();
        instantiateList("processor", list, parentElem, null);
        return list;
    }

    public static ValuatorList createValuatorList(Element parentElem) {
        ValuatorList list = new ValuatorList();
        if (parentElem != null) {
            // we can't be too rigid regarding our values when we create
            // them. We need to allow Elements and Text (we trim
            // whitespace). Things like comments are skipped.
            for (Object o : parentElem.getContent()) {
                if (o instanceof Text) {
                    String text = ((Text) o).getText().trim();
                    // Whitespace-only text between elements is dropped; any other text becomes a
                    // Text valuator holding the trimmed string.
                    if (text.length() > 0)
                        list.add(new com.callazo.green.core.upgrade.common.valuator.Text(text));
                } else if (o instanceof Element) {
                    list.add(instantiate("valuator", (Element) o));
                }
            }
        }
        return list;
    }

    @SuppressWarnings({"unchecked"})
    private static void instantiateList(String subpackage, List list, Element parentElem, String[] ignoreElems) {

        // Only direct child elements are considered, and ignored names must equal the raw element
        // name.
        List ignoreList = ignoreElems == null ? Collections.EMPTY_LIST : Arrays.asList(ignoreElems);

        if (parentElem != null) {
            Iterator iter = parentElem.getChildren().iterator();
            while(iter.hasNext()) {
                Element elem = (Element)iter.next();
                if (!ignoreList.contains(elem.getName()))
                    list.add(instantiate(subpackage, elem));
            }
        }
    }

    private static Object instantiate(String subpackage, Element el) {
        // e.g. <rename-field> under a task list becomes RenameField, looked up first as
        // <codePackage>.task.RenameField.
        String className = convertElementNameToClassName(el.getName());

        try {
            Class clazz;

            // Lookup order is codePackage.subpackage, then common.subpackage, then common itself;
            // only the last ClassNotFoundException reaches the outer handler.
            try {
                clazz = Class.forName(codePackage + "." + subpackage + "." + className);
            } catch (ClassNotFoundException e) {
                // try in the common package
                try {
                    clazz = Class.forName(common +  "." + subpackage + "." + className);
                } catch (ClassNotFoundException e1) {
                    // last ditch effort try "generic" common directory for a class name not
                    // blessed with the proper prefix
                    clazz = Class.forName(common + "." + className);
                }
            }

            Object newInst;

            // Prefers a public constructor taking the Element, and falls back to the no-arg
            // constructor when there is none or it can't be accessed.
            try {
                Constructor ctor = clazz.getConstructor(Element.class);
                newInst = ctor.newInstance(el);
            } catch (NoSuchMethodException e) {
                newInst = clazz.newInstance();
            } catch (IllegalAccessException e) {
                newInst = clazz.newInstance();
            }

            // Registration happens only after construction succeeds.
            UpgradeUtility.registerObject(newInst, el);
            return newInst;
        }
        catch (ClassNotFoundException e) {
            throw new UpgradeFailedException("Class " + subpackage + "." + className + " not found.", e);
		} catch (InstantiationException e) {
			throw new UpgradeFailedException("Class " + subpackage + "." + className + " failed to instantiate.  It might be an abstract class, or does not have a public no-arg constructor.", e);
        } catch (IllegalAccessException e) {
            throw new UpgradeFailedException("Error instantiating class " + subpackage + "." + className, e);
        } catch (IllegalArgumentException e) {
            throw new UpgradeFailedException("Error instantiating class " + subpackage + "." + className, e);
        } catch (InvocationTargetException e) {
            // An UpgradeFailedException thrown by the constructor is rethrown unchanged so its own
            // message reaches the caller; any other cause is wrapped with its message added.
            if(e.getCause() instanceof UpgradeFailedException)
                throw (UpgradeFailedException)e.getCause();
            else
                throw new UpgradeFailedException("Error instantiating class " + subpackage + "." + className+".  Reason: "+e.getCause().getMessage(), e.getCause());
		}
	}

    // convert <my-great-element> = "MyGreatElement"
    private static String convertElementNameToClassName(String elementName) {
        // Each hyphen-separated word gets its first letter upper-cased and the rest kept as is, so
        // <my-URL-list> gives MyURLList.
        StringTokenizer strtok = new StringTokenizer(elementName, "-");
        StringBuffer classNameBuffer = new StringBuffer();
        while(strtok.hasMoreTokens()) {
            String nextWord = strtok.nextToken();
            classNameBuffer.append(Character.toUpperCase(nextWord.charAt(0)));
            classNameBuffer.append(nextWord.substring(1));
        }
        return classNameBuffer.toString();
    }
}
