/*
 * Evaluates the rule references on a DLUUX element and applies their effects to other controls
 * through a DluuxUIEngine. Each rule child of the element names a rule_id, which is looked up
 * among the rule children of the rules element given to the constructor. The rule's conditions are
 * tested against the engine's property values and combined with AND. The rule's type attribute
 * then picks one of four inner RuleEngine subclasses, which enable, disable, refill a drop-down
 * list or set values on the controls the rule lists. An instance built with the no-argument
 * constructor is inactive, and applyRules does nothing on it.
 */
package com.callazo.green.common.dluux;

import com.callazo.green.common.dluux.element.DluuxDropDownList;
import com.callazo.green.common.dluux.element.DluuxElement;

import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
 * Rules parms relates to the DluuxUIEngine which defined it.
 * It applies rules and handles different types of rule actions it can perform.
 * This is typically related to a control in a panel so it is instantiated within
 * each control that has rules to apply.
 */
public class DluuxRules
{
    private DluuxUIEngine engine = null;
    private Element rules = null;
    /**
     * False only for the no-argument constructor, which also leaves engine and rules null; every
     * path that uses them runs behind this flag.
     */
    private boolean active = false;

    /**
     * used to instantiate a no action object of rules.
     * Allows passing a rules object to control constructors when no rules object
     * is defined.
     */
    public DluuxRules()
    {
        this.active = false;
    }

    /**
     * DluuxRules
     * Constructor
     *
     * @param rules  element containing the rules elements.
     *               each rule element will be inspected and processed.
     * @param engine engine used to reference objects for values and parms.
     */
    public DluuxRules(final Element rules, final DluuxUIEngine engine)
    {
        this.engine = engine;
        this.rules = rules;
        this.active = true;
    }

    /**
     * applyRules
     * Executes the rules set for the object and the properties loaded from the file.
     * It iterates and returns rules which contain conditions and linkages to controls
     * it will process.  The method can handle a number of type such as enable,
     * disable, droplist_populate, and set_controls_values.
     *
     * @return void
     */
    public void applyRules(final DluuxElement dluuxElement)
    {
        // Same as passing false, so set_controls_values rules are enacted.
        applyRules(dluuxElement, false);
    }

    /**
     * Only the rule children of the element's own XML are read; an element with none does nothing.
     */
    public void applyRules(final DluuxElement dluuxElement, final boolean skipSetValuesRule)
    {
        if (this.active == true)
        {
            Element component = dluuxElement.getElement();

            List rulesList = component.getChildren(Constants.ELEMENT_RULE);

            if (rulesList.size() > 0)
            {
                Vector rulesVector = new Vector(rulesList);
                Element[] rules = new Element[rulesVector.size()];
                rulesVector.copyInto(rules);
                applyRules(rules, skipSetValuesRule);
            }
        }
    }

    private void applyRules(final Element[] rules, final boolean skipSetValuesRule)
    {
        for (int index = 0; index < rules.length; index++)
        {
            Element rule = rules[index];
            String id = rule.getAttributeValue(Constants.ATTRIBUTE_RULE_ID);

            // References without a rule_id, or whose id matches no definition, are skipped.
            if (id != null && id.length() > 0)
            {
                Element ruleDefinition = getRuleDefinition(id);

                if (ruleDefinition != null)
                {
                    boolean ruleResult = testRule(ruleDefinition);

                    // The rule is enacted whether or not its conditions held; each engine decides
                    // what a false result means.
                    enactRule(ruleDefinition, ruleResult, skipSetValuesRule);
                }
            }
        }
    }

    private boolean testRule(Element rule)
    {
        // A rule with no condition children counts as met.
        List conditions = rule.getChildren(Constants.ELEMENT_CONDITION);
        boolean conditions_met = true;

        if (conditions.size() > 0)
        {  // all conditions must be met.
            conditions_met = testCondition((Element) conditions.get(0));

            for (int index = 1; index < conditions.size(); index++)
            {
                Element condition = (Element) conditions.get(index);
                // Example: results true, false, true give false; because && short-circuits,
                // testCondition is not called for conditions after the first false one.
                conditions_met = conditions_met && testCondition(condition);
            }
        }

        return conditions_met;
    }

    private void enactRule(Element rule, final boolean conditionalResult, final boolean skipSetValuesRule)
    {
        RuleEngine ruleEngine = getRuleEngine(rule, conditionalResult, skipSetValuesRule);

        if (ruleEngine != null)
        {
            ruleEngine.applyRule();
        }
    }

    /**
     * A condition without a value attribute counts as met. If the engine throws DluuxException,
     * the message is printed and the condition also counts as met.
     */
    private boolean testCondition(Element condition)
    {
        boolean condition_met = true;
        boolean notNullCondition = false;
        String value = condition.getAttributeValue(Constants.ATTRIBUTE_VALUE);

        if (value != null)
        {
            if (value.compareToIgnoreCase(Constants.ATTRIBUTE_VALUE_NOT_NULL) == 0)
            {
                notNullCondition = true;
            }

            try
            {
                String identifiedId = condition.getAttributeValue(Constants.ATTRIBUTE_RULE_ID);
                // The condition's rule_id names the property; its stored value is handed to
                // getXMLRoot, and the returned element is read below.
                String propertyValue = this.engine.getDluuxProperty(identifiedId);

                Element property = this.engine.getXMLRoot(propertyValue);

                // Stays empty when the package type is neither 0 nor 1 or the value child is
                // missing.
                String actualValue = "";

                if (this.engine.getValuePackageType(identifiedId) == Constants.VALUES_PACKAGE_ATTRIBUTE)
                {
                    // get the value of the property node from the loaded property file.
                    actualValue = property.getAttributeValue(Constants.ATTRIBUTE_VALUE);  // get value
                }
                else if (this.engine.getValuePackageType(identifiedId) == Constants.VALUES_PACKAGE_CHILDREN)
                {  // package contains a child element naming value.
                    Element valueChild = property.getChild(Constants.ELEMENT_VALUE);
                    if (valueChild != null)
                    {
                        actualValue = valueChild.getText();
                    }
                }

                if (notNullCondition == true)
                {
                    // actualValue is null when the property has no value attribute; that fails
                    // *NOTNULL* as an empty string does.
                    if (actualValue == null ||
                            actualValue.length() <= 0)
                    {
                        condition_met = false;
                    }
                }
                else
                { // test for the value
                    // Exact, case-sensitive match of the condition's literal; a null actualValue
                    // gives false.
                    condition_met = value.equals(actualValue);
                }
            }
            catch (DluuxException de)
            {
                System.out.println(de.getMessage());
                de.printStackTrace();
            }
        }

        return condition_met;
    }

    private Element getRuleDefinition(final String id)
    {
        // Returns the first rule in the rules element whose rule_id equals id, or null; the loop
        // stops as soon as one is found.
        Element rule = null;
        List rulesList = this.rules.getChildren(Constants.ELEMENT_RULE);

        for (int index = 0; index < rulesList.size() && rule == null; index++)
        {
            Element ruleTemp = (Element) rulesList.get(index);

            if (ruleTemp.getAttributeValue(Constants.ATTRIBUTE_RULE_ID).equals(id) == true)
            {
                rule = ruleTemp;
            }
        }

        return rule; // be sure to test for the null value.
    }

    private RuleEngine getRuleEngine(Element rule, final boolean testResults, final boolean skipSetValuesRule)
    {
        // An unknown or missing type, or set_controls_values while skipSetValuesRule is true,
        // yields null, and the rule is not enacted.
        String engineType = rule.getAttributeValue(Constants.ATTRIBUTE_TYPE);

        if (engineType != null && engineType.length() > 0)
        {
            if (engineType.equals(Constants.ATTRIBUTE_VALUE_TYPE_ENABLE))
            {
                return new EnableRuleEngine(rule, testResults);
            }
            else if (engineType.equals(Constants.ATTRIBUTE_VALUE_TYPE_DISABLE))
            {
                return new DisableRuleEngine(rule, testResults);
            }
            else if (engineType.equals(Constants.ATTRIBUTE_VALUE_TYPE_DROPLIST_POPULATE))
            {
                return new DropListPopulateEngine(rule, testResults);
            }
            else if (engineType.equals(Constants.ATTRIBUTE_VALUE_TYPE_SET_CONTROLS_VALUES) == true && skipSetValuesRule == false)
            {
                return new SetControlsValuesEngine(rule, testResults);
            }
        }

        return null;
    }

    /**
     * Inner classes of the rules class which handle the application and resolution of
     * rules and their related activities.
     */

    abstract class RuleEngine
    {
        /**
         * The rule definition and its combined condition result, both read by applyRule.
         */
        protected Element rule = null;
        protected boolean testResults = false;

        public RuleEngine(Element rule,
                          final boolean testResults)
        {
            this.rule = rule;
            this.testResults = testResults;
        }

        public abstract void applyRule();
    }

    /**
     * Each listed control is enabled when the conditions held and disabled when they did not.
     */
    class EnableRuleEngine extends RuleEngine
    {
        public EnableRuleEngine(Element rule, final boolean testResults)
        {
            super(rule, testResults);
        }

        public void applyRule()
        {
            List controls = this.rule.getChildren(Constants.ELEMENT_CONTROL);

            for (int index = 0; index < controls.size(); index++)
            {
                Element control = (Element) controls.get(index);
                String id = control.getAttributeValue(Constants.ATTRIBUTE_RULE_ID);
                DluuxRules.this.engine.setDluuxElementEnabled(id, this.testResults);
            }
        }
    }

    /**
     * The inverse of EnableRuleEngine: controls are disabled when the conditions held and enabled
     * otherwise.
     */
    class DisableRuleEngine extends RuleEngine
    {
        public DisableRuleEngine(Element rule, final boolean testResults)
        {
            super(rule, testResults);
        }

        public void applyRule()
        {
            List controls = this.rule.getChildren(Constants.ELEMENT_CONTROL);

            for (int index = 0; index < controls.size(); index++)
            {
                Element control = (Element) controls.get(index);
                String id = control.getAttributeValue(Constants.ATTRIBUTE_RULE_ID);
                DluuxRules.this.engine.setDluuxElementEnabled(id, !this.testResults);
            }
        }
    }

    class DropListPopulateEngine extends RuleEngine
    {
        public DropListPopulateEngine(Element rule, final boolean testResults)
        {
            super(rule, testResults);
        }

        public void applyRule()
        {
            // A false result leaves the listed drop-down lists as they are.
            if (this.testResults == true)
            {
                List controls = this.rule.getChildren(Constants.ELEMENT_CONTROL);

                for (int index = 0; index < controls.size(); index++)
                {
                    Element control = (Element) controls.get(index);
                    String id = control.getAttributeValue(Constants.ATTRIBUTE_RULE_ID);
                    populateDluuxDropDownList(id, control);
                }
            }
        }

        public void populateDluuxDropDownList(final String id, Element control)
        {
            // Ids that name no element, or an element other than a DluuxDropDownList, are ignored.
            // The list is reloaded from the control element before setValue applies the selection.
            DluuxElement dluuxElement = DluuxRules.this.engine.getDluuxElement(id);
            if (dluuxElement != null)
            {
                if (dluuxElement instanceof DluuxDropDownList)
                {
                    DluuxDropDownList dropDown = (DluuxDropDownList) dluuxElement;
                    // load the list up.
                    dropDown.loadList(control);
                    // set the selected value
                    dropDown.setValue();
                }
            }
        }
    }

    class SetControlsValuesEngine extends RuleEngine
    {
        public SetControlsValuesEngine(Element rule, final boolean testResults)
        {
            super(rule, testResults);
        }

        public void applyRule()
        {
            // Acts only when the conditions held; a control's value attribute may be absent, in
            // which case null is passed on.
            if (this.testResults == true)
            {
                List controls = this.rule.getChildren(Constants.ELEMENT_CONTROL);

                for (int index = 0; index < controls.size(); index++)
                {
                    Element control = (Element) controls.get(index);
                    String id = control.getAttributeValue(Constants.ATTRIBUTE_RULE_ID);
                    String value = control.getAttributeValue(Constants.ATTRIBUTE_VALUE);
                    setControlValue(id, value);
                }
            }
        }

        public void setControlValue(final String id, final String value)
        {
            // Ids that name no element are ignored; otherwise the element's loadValue receives the
            // value.
            DluuxElement dluuxElement = DluuxRules.this.engine.getDluuxElement(id);
            if (dluuxElement != null)
            {
                dluuxElement.loadValue(value);
            }
        }
    }
}
