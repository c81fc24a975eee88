/*
 * Holds one event template's text settings and three acknowledgement flags, and moves them between
 * three forms: a CoreNode tree, an XML element and another template of the same class. subCopy
 * reads every value from a node by relative path, and subPaste writes the same values back under
 * the same paths, so a copy followed by a paste reproduces the settings on another node.
 * toXmlElement and fromXmlElement map the same fields to grouped XML children.
 * subCompareToExisting checks the fields against another template and reports IS_DIFF at the first
 * mismatch. The fields are the only state these methods share: each conversion either fills them
 * or reads them.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import org.jdom.Element;

/**
 * Supplies the hooks ProxyEventTemplate declares for copy, paste, clone source, comparison and XML
 * conversion; every hook works on the fields below, so a new setting must be added to all six
 * methods with matching node paths and XML names.
 */
public class ProxyEventTemplateV1 extends ProxyEventTemplate
{
    /**
     * Read from node path "critical" and written to XML as STANDARD/CRITICAL, alongside the two
     * fault texts.
     */
    private String critical;
    private String faultShort;
    private String faultLong;
    /**
     * The three flags are held as primitives, so they are never null; any text other than a
     * case-insensitive "true", including null, loads as false.
     */
    private boolean ackedTransitions_toOffnormal;
    private boolean ackedTransitions_toFault;
    private boolean ackedTransitions_toNormal;
    /**
     * The out-of-range group has six texts, a short and a long form for each of normal, high limit
     * and low limit, where every other group has only normal and off-normal.
     */
    private String outOfRange_normalShort;
    private String outOfRange_normalLong;
    private String outOfRange_highLimitShort;
    private String outOfRange_highLimitLong;
    private String outOfRange_lowLimitShort;
    private String outOfRange_lowLimitLong;
    /**
     * Each of the six remaining groups follows one pattern: node path "<group>/normalshort" and so
     * on, XML "<GROUP>/NORMAL-SHORT" and so on, with a short and a long text for both normal and
     * off-normal.
     */
    private String changeOfState_normalShort;
    private String changeOfState_normalLong;
    private String changeOfState_offNormalShort;
    private String changeOfState_offNormalLong;
    private String commandFailure_normalShort;
    private String commandFailure_normalLong;
    private String commandFailure_offNormalShort;
    private String commandFailure_offNormalLong;
    private String changeOfValue_normalShort;
    private String changeOfValue_normalLong;
    private String changeOfValue_offNormalShort;
    private String changeOfValue_offNormalLong;
    private String changeOfBitstring_normalShort;
    private String changeOfBitstring_normalLong;
    private String changeOfBitstring_offNormalShort;
    private String changeOfBitstring_offNormalLong;
    private String floatingLimit_normalShort;
    private String floatingLimit_normalLong;
    private String floatingLimit_offNormalShort;
    private String floatingLimit_offNormalLong;
    private String complex_normalShort;
    private String complex_normalLong;
    private String complex_offNormalShort;
    private String complex_offNormalLong;


    /**
     * Fills every field from targetNode in declaration order. If one eval throws, the fields
     * assigned before it keep their new values and the rest keep their old ones, so the template
     * can be left part-updated when CopyException is thrown.
     */
    @Override
    protected void subCopy(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        try {
            critical = targetNode.eval("critical");
            faultShort = targetNode.eval("faultshort");
            faultLong = targetNode.eval("faultlong");
            // Boolean.valueOf maps "true" or "TRUE" to true, and maps null, "", "1" or "yes" to
            // false, so a missing flag node never fails the copy.
            ackedTransitions_toOffnormal = Boolean.valueOf(targetNode.eval("acked_transitions/to_offnormal"));
            ackedTransitions_toFault = Boolean.valueOf(targetNode.eval("acked_transitions/to_fault"));
            ackedTransitions_toNormal = Boolean.valueOf(targetNode.eval("acked_transitions/to_normal"));
            // Paths are relative to targetNode and lower-case without hyphens, unlike the
            // upper-case hyphenated XML names used for the same fields further down.
            outOfRange_normalShort = targetNode.eval("out_of_range/normalshort");
            outOfRange_normalLong = targetNode.eval("out_of_range/normallong");
            outOfRange_highLimitShort = targetNode.eval("out_of_range/highlimitshort");
            outOfRange_highLimitLong = targetNode.eval("out_of_range/highlimitlong");
            outOfRange_lowLimitShort = targetNode.eval("out_of_range/lowlimitshort");
            outOfRange_lowLimitLong = targetNode.eval("out_of_range/lowlimitlong");
            changeOfState_normalShort = targetNode.eval("change_of_state/normalshort");
            changeOfState_normalLong = targetNode.eval("change_of_state/normallong");
            changeOfState_offNormalShort = targetNode.eval("change_of_state/offnormalshort");
            changeOfState_offNormalLong = targetNode.eval("change_of_state/offnormallong");
            commandFailure_normalShort = targetNode.eval("command_failure/normalshort");
            commandFailure_normalLong = targetNode.eval("command_failure/normallong");
            commandFailure_offNormalShort = targetNode.eval("command_failure/offnormalshort");
            commandFailure_offNormalLong = targetNode.eval("command_failure/offnormallong");
            changeOfValue_normalShort = targetNode.eval("change_of_value/normalshort");
            changeOfValue_normalLong = targetNode.eval("change_of_value/normallong");
            changeOfValue_offNormalShort = targetNode.eval("change_of_value/offnormalshort");
            changeOfValue_offNormalLong = targetNode.eval("change_of_value/offnormallong");
            changeOfBitstring_normalShort = targetNode.eval("change_of_bitstring/normalshort");
            changeOfBitstring_normalLong = targetNode.eval("change_of_bitstring/normallong");
            changeOfBitstring_offNormalShort = targetNode.eval("change_of_bitstring/offnormalshort");
            changeOfBitstring_offNormalLong = targetNode.eval("change_of_bitstring/offnormallong");
            floatingLimit_normalShort = targetNode.eval("floating_limit/normalshort");
            floatingLimit_normalLong = targetNode.eval("floating_limit/normallong");
            floatingLimit_offNormalShort = targetNode.eval("floating_limit/offnormalshort");
            floatingLimit_offNormalLong = targetNode.eval("floating_limit/offnormallong");
            complex_normalShort = targetNode.eval("complex/normalshort");
            complex_normalLong = targetNode.eval("complex/normallong");
            complex_offNormalShort = targetNode.eval("complex/offnormalshort");
            complex_offNormalLong = targetNode.eval("complex/offnormallong");
        } catch (CoreExpressionException e) {
            // Any bad expression turns into one CopyException whose text is the fixed prefix
            // followed by the underlying message.
            throw new CopyException("Event Template is invalid: " + e.getMessage());
        }
    }

    /**
     * Every instance of this class returns the same path, whatever values its fields hold.
     */
    @Override
    protected String getCloneSource() {
        return "/defs/core/eventTemplate/bacnet/template";
    }

    /**
     * Writes each field back under exactly the path subCopy reads it from; keeping the two path
     * lists identical is what makes a copy and paste round-trip. Writes happen in order, so a
     * failure part-way leaves the earlier paths already set on targetNode.
     */
    @Override
    protected void subPaste(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException {
        try {
            targetNode.evalAndSet("critical", critical);
            targetNode.evalAndSet("faultshort", faultShort);
            targetNode.evalAndSet("faultlong", faultLong);
            // String.valueOf(boolean) gives "true" or "false", which Boolean.valueOf in subCopy
            // reads back as the same value.
            targetNode.evalAndSet("acked_transitions/to_offnormal", String.valueOf(ackedTransitions_toOffnormal));
            targetNode.evalAndSet("acked_transitions/to_fault", String.valueOf(ackedTransitions_toFault));
            targetNode.evalAndSet("acked_transitions/to_normal", String.valueOf(ackedTransitions_toNormal));
            targetNode.evalAndSet("out_of_range/normalshort", outOfRange_normalShort);
            targetNode.evalAndSet("out_of_range/normallong", outOfRange_normalLong);
            targetNode.evalAndSet("out_of_range/highlimitshort", outOfRange_highLimitShort);
            targetNode.evalAndSet("out_of_range/highlimitlong", outOfRange_highLimitLong);
            targetNode.evalAndSet("out_of_range/lowlimitshort", outOfRange_lowLimitShort);
            targetNode.evalAndSet("out_of_range/lowlimitlong", outOfRange_lowLimitLong);
            targetNode.evalAndSet("change_of_state/normalshort", changeOfState_normalShort);
            targetNode.evalAndSet("change_of_state/normallong", changeOfState_normalLong);
            targetNode.evalAndSet("change_of_state/offnormalshort", changeOfState_offNormalShort);
            targetNode.evalAndSet("change_of_state/offnormallong", changeOfState_offNormalLong);
            targetNode.evalAndSet("command_failure/normalshort", commandFailure_normalShort);
            targetNode.evalAndSet("command_failure/normallong", commandFailure_normalLong);
            targetNode.evalAndSet("command_failure/offnormalshort", commandFailure_offNormalShort);
            targetNode.evalAndSet("command_failure/offnormallong", commandFailure_offNormalLong);
            targetNode.evalAndSet("change_of_value/normalshort", changeOfValue_normalShort);
            targetNode.evalAndSet("change_of_value/normallong", changeOfValue_normalLong);
            targetNode.evalAndSet("change_of_value/offnormalshort", changeOfValue_offNormalShort);
            targetNode.evalAndSet("change_of_value/offnormallong", changeOfValue_offNormalLong);
            targetNode.evalAndSet("change_of_bitstring/normalshort", changeOfBitstring_normalShort);
            targetNode.evalAndSet("change_of_bitstring/normallong", changeOfBitstring_normalLong);
            targetNode.evalAndSet("change_of_bitstring/offnormalshort", changeOfBitstring_offNormalShort);
            targetNode.evalAndSet("change_of_bitstring/offnormallong", changeOfBitstring_offNormalLong);
            targetNode.evalAndSet("floating_limit/normalshort", floatingLimit_normalShort);
            targetNode.evalAndSet("floating_limit/normallong", floatingLimit_normalLong);
            targetNode.evalAndSet("floating_limit/offnormalshort", floatingLimit_offNormalShort);
            targetNode.evalAndSet("floating_limit/offnormallong", floatingLimit_offNormalLong);
            targetNode.evalAndSet("complex/normalshort", complex_normalShort);
            targetNode.evalAndSet("complex/normallong", complex_normalLong);
            targetNode.evalAndSet("complex/offnormalshort", complex_offNormalShort);
            targetNode.evalAndSet("complex/offnormallong", complex_offNormalLong);
        } catch (CJDataValueException e) {
            // Value errors and expression errors end the same way, as a PasteException with the
            // same prefix, so callers cannot tell them apart by type.
            throw new PasteException("Event Template is invalid: " + e.getMessage());
        } catch (CoreExpressionException e) {
            throw new PasteException("Event Template is invalid: " + e.getMessage());
        }

    }


    /**
     * Null-aware inequality: null vs null gives false, null vs "x" gives true, and "x" vs null
     * gives true because equals(null) is false.
     */
    private static boolean differs(String a, String b) {
        return a == null ? b != null : !a.equals(b);
    }

    /**
     * The cast requires the argument to be a ProxyEventTemplateV1; any other ProxyEventTemplate
     * subclass raises ClassCastException here.
     */
    @Override
    public int subCompareToExisting(ProxyEventTemplate existingTemplate) {
        ProxyEventTemplateV1 existing = (ProxyEventTemplateV1) existingTemplate;
        // The || chain stops at the first mismatch. dispNames is only compared when this
        // template's value is non-null, so a null here never counts as different. The flags are
        // compared with != since they are primitives, and every text uses the null-aware differs
        // helper. Example: critical "High" against "high" differs, because equals is
        // case-sensitive.
        if (
                (dispNames != null && !dispNames.equals(existing.dispNames)) ||
                differs(critical, existing.critical) ||
                differs(faultShort, existing.faultShort) ||
                differs(faultLong, existing.faultLong) ||
                ackedTransitions_toOffnormal != existing.ackedTransitions_toOffnormal ||
                ackedTransitions_toFault != existing.ackedTransitions_toFault ||
                ackedTransitions_toNormal != existing.ackedTransitions_toNormal ||
                differs(outOfRange_normalShort, existing.outOfRange_normalShort) ||
                differs(outOfRange_normalLong, existing.outOfRange_normalLong) ||
                differs(outOfRange_highLimitShort, existing.outOfRange_highLimitShort) ||
                differs(outOfRange_highLimitLong, existing.outOfRange_highLimitLong) ||
                differs(outOfRange_lowLimitShort, existing.outOfRange_lowLimitShort) ||
                differs(outOfRange_lowLimitLong, existing.outOfRange_lowLimitLong) ||
                differs(changeOfState_normalShort, existing.changeOfState_normalShort) ||
                differs(changeOfState_normalLong, existing.changeOfState_normalLong) ||
                differs(changeOfState_offNormalShort, existing.changeOfState_offNormalShort) ||
                differs(changeOfState_offNormalLong, existing.changeOfState_offNormalLong) ||
                differs(commandFailure_normalShort, existing.commandFailure_normalShort) ||
                differs(commandFailure_normalLong, existing.commandFailure_normalLong) ||
                differs(commandFailure_offNormalShort, existing.commandFailure_offNormalShort) ||
                differs(commandFailure_offNormalLong, existing.commandFailure_offNormalLong) ||
                differs(changeOfValue_normalShort, existing.changeOfValue_normalShort) ||
                differs(changeOfValue_normalLong, existing.changeOfValue_normalLong) ||
                differs(changeOfValue_offNormalShort, existing.changeOfValue_offNormalShort) ||
                differs(changeOfValue_offNormalLong, existing.changeOfValue_offNormalLong) ||
                differs(changeOfBitstring_normalShort, existing.changeOfBitstring_normalShort) ||
                differs(changeOfBitstring_normalLong, existing.changeOfBitstring_normalLong) ||
                differs(changeOfBitstring_offNormalShort, existing.changeOfBitstring_offNormalShort) ||
                differs(changeOfBitstring_offNormalLong, existing.changeOfBitstring_offNormalLong) ||
                differs(floatingLimit_normalShort, existing.floatingLimit_normalShort) ||
                differs(floatingLimit_normalLong, existing.floatingLimit_normalLong) ||
                differs(floatingLimit_offNormalShort, existing.floatingLimit_offNormalShort) ||
                differs(floatingLimit_offNormalLong, existing.floatingLimit_offNormalLong) ||
                differs(complex_normalShort, existing.complex_normalShort) ||
                differs(complex_normalLong, existing.complex_normalLong) ||
                differs(complex_offNormalShort, existing.complex_offNormalShort) ||
                differs(complex_offNormalLong, existing.complex_offNormalLong)
                ) {
            // IS_DIFF and IS_SAME are the result codes declared for the comparison hook, not a
            // signed ordering.
            return IS_DIFF;
        } else {
            return IS_SAME;
        }


    }

    /**
     * Holds the single element name this class reads and writes; getXmlElementName returns index
     * 0, "EVENT-TEMPLATE".
     */
    static final String[] xmlElementNames = {
            "EVENT-TEMPLATE"
    };

    @Override
    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    /**
     * Lets the base class write its own content first, then appends nine group elements in a fixed
     * order: STANDARD, ACKED-TRANSITIONS, OUT-OF-RANGE, CHANGE-OF-STATE, COMMAND-FAILURE,
     * CHANGE-OF-VALUE, CHANGE-OF-BITSTRING, FLOATING-LIMIT and COMPLEX.
     */
    @Override
    public void toXmlElement(Element baseElem) {
        super.toXmlElement(baseElem);
        // The critical and fault texts sit under a STANDARD group in XML, although their node
        // paths sit at the top level.
        Element standard = JDomHelper.addChild(baseElem, "STANDARD");
        JDomHelper.addChildWithText(standard, "CRITICAL", critical);
        JDomHelper.addChildWithText(standard, "FAULT-SHORT", faultShort);
        JDomHelper.addChildWithText(standard, "FAULT-LONG", faultLong);
        // The flags are written as the text "true" or "false", which fromXmlElement reads back
        // with Boolean.valueOf.
        Element ackedTrans = JDomHelper.addChild(baseElem, "ACKED-TRANSITIONS");
        JDomHelper.addChildWithText(ackedTrans, "TO-OFFNORMAL", String.valueOf(ackedTransitions_toOffnormal));
        JDomHelper.addChildWithText(ackedTrans, "TO-FAULT", String.valueOf(ackedTransitions_toFault));
        JDomHelper.addChildWithText(ackedTrans, "TO-NORMAL", String.valueOf(ackedTransitions_toNormal));
        // Each group repeats child names such as NORMAL-SHORT, so a value is identified only by
        // the group that contains it.
        Element outOfRange = JDomHelper.addChild(baseElem, "OUT-OF-RANGE");
        JDomHelper.addChildWithText(outOfRange, "NORMAL-SHORT", outOfRange_normalShort);
        JDomHelper.addChildWithText(outOfRange, "NORMAL-LONG", outOfRange_normalLong);
        JDomHelper.addChildWithText(outOfRange, "HIGH-LIMIT-SHORT", outOfRange_highLimitShort);
        JDomHelper.addChildWithText(outOfRange, "HIGH-LIMIT-LONG", outOfRange_highLimitLong);
        JDomHelper.addChildWithText(outOfRange, "LOW-LIMIT-SHORT", outOfRange_lowLimitShort);
        JDomHelper.addChildWithText(outOfRange, "LOW-LIMIT-LONG", outOfRange_lowLimitLong);
        Element changeOfState = JDomHelper.addChild(baseElem, "CHANGE-OF-STATE");
        JDomHelper.addChildWithText(changeOfState, "NORMAL-SHORT", changeOfState_normalShort);
        JDomHelper.addChildWithText(changeOfState, "NORMAL-LONG", changeOfState_normalLong);
        JDomHelper.addChildWithText(changeOfState, "OFF-NORMAL-SHORT", changeOfState_offNormalShort);
        JDomHelper.addChildWithText(changeOfState, "OFF-NORMAL-LONG", changeOfState_offNormalLong);
        Element commandFailure = JDomHelper.addChild(baseElem, "COMMAND-FAILURE");
        JDomHelper.addChildWithText(commandFailure, "NORMAL-SHORT", commandFailure_normalShort);
        JDomHelper.addChildWithText(commandFailure, "NORMAL-LONG", commandFailure_normalLong);
        JDomHelper.addChildWithText(commandFailure, "OFF-NORMAL-SHORT", commandFailure_offNormalShort);
        JDomHelper.addChildWithText(commandFailure, "OFF-NORMAL-LONG", commandFailure_offNormalLong);
        Element changeOfValue = JDomHelper.addChild(baseElem, "CHANGE-OF-VALUE");
        JDomHelper.addChildWithText(changeOfValue, "NORMAL-SHORT", changeOfValue_normalShort);
        JDomHelper.addChildWithText(changeOfValue, "NORMAL-LONG", changeOfValue_normalLong);
        JDomHelper.addChildWithText(changeOfValue, "OFF-NORMAL-SHORT", changeOfValue_offNormalShort);
        JDomHelper.addChildWithText(changeOfValue, "OFF-NORMAL-LONG", changeOfValue_offNormalLong);
        Element changeOfBitstring = JDomHelper.addChild(baseElem, "CHANGE-OF-BITSTRING");
        JDomHelper.addChildWithText(changeOfBitstring, "NORMAL-SHORT", changeOfBitstring_normalShort);
        JDomHelper.addChildWithText(changeOfBitstring, "NORMAL-LONG", changeOfBitstring_normalLong);
        JDomHelper.addChildWithText(changeOfBitstring, "OFF-NORMAL-SHORT", changeOfBitstring_offNormalShort);
        JDomHelper.addChildWithText(changeOfBitstring, "OFF-NORMAL-LONG", changeOfBitstring_offNormalLong);
        Element floatingLimit = JDomHelper.addChild(baseElem, "FLOATING-LIMIT");
        JDomHelper.addChildWithText(floatingLimit, "NORMAL-SHORT", floatingLimit_normalShort);
        JDomHelper.addChildWithText(floatingLimit, "NORMAL-LONG", floatingLimit_normalLong);
        JDomHelper.addChildWithText(floatingLimit, "OFF-NORMAL-SHORT", floatingLimit_offNormalShort);
        JDomHelper.addChildWithText(floatingLimit, "OFF-NORMAL-LONG", floatingLimit_offNormalLong);
        Element complex = JDomHelper.addChild(baseElem, "COMPLEX");
        JDomHelper.addChildWithText(complex, "NORMAL-SHORT", complex_normalShort);
        JDomHelper.addChildWithText(complex, "NORMAL-LONG", complex_normalLong);
        JDomHelper.addChildWithText(complex, "OFF-NORMAL-SHORT", complex_offNormalShort);
        JDomHelper.addChildWithText(complex, "OFF-NORMAL-LONG", complex_offNormalLong);
    }

    /**
     * Reads the base content first, then each group independently. A group that is absent leaves
     * its fields exactly as they were before the call, which is not the same as clearing them.
     */
    @Override
    public void fromXmlElement(Element baseElem) throws XMLInputException {
        super.fromXmlElement(baseElem);
        // getChild returns the first child with this name, so only the first of any duplicate
        // group elements is read.
        Element standard = baseElem.getChild("STANDARD");
        if (standard != null) {
            // getChildTextTrim strips surrounding whitespace, so " Alarm " loads as "Alarm"; a
            // missing child inside a present group yields null, which later compares equal only to
            // another null.
            critical = standard.getChildTextTrim("CRITICAL");
            faultShort = standard.getChildTextTrim("FAULT-SHORT");
            faultLong = standard.getChildTextTrim("FAULT-LONG");
        }
        Element ackedTrans = baseElem.getChild("ACKED-TRANSITIONS");
        if (ackedTrans != null) {
            // A present ACKED-TRANSITIONS group without TO-OFFNORMAL yields null text, which
            // Boolean.valueOf turns into false, overwriting an earlier true.
            ackedTransitions_toOffnormal = Boolean.valueOf(ackedTrans.getChildTextTrim("TO-OFFNORMAL"));
            ackedTransitions_toFault = Boolean.valueOf(ackedTrans.getChildTextTrim("TO-FAULT"));
            ackedTransitions_toNormal =  Boolean.valueOf(ackedTrans.getChildTextTrim("TO-NORMAL"));
        }
        // Names here must match those written in toXmlElement, or a value written out is silently
        // dropped on reading back.
        Element outOfRange = baseElem.getChild("OUT-OF-RANGE");
        if (outOfRange != null) {
            outOfRange_normalShort = outOfRange.getChildTextTrim("NORMAL-SHORT");
            outOfRange_normalLong = outOfRange.getChildTextTrim("NORMAL-LONG");
            outOfRange_highLimitShort = outOfRange.getChildTextTrim("HIGH-LIMIT-SHORT");
            outOfRange_highLimitLong = outOfRange.getChildTextTrim("HIGH-LIMIT-LONG");
            outOfRange_lowLimitShort = outOfRange.getChildTextTrim("LOW-LIMIT-SHORT");
            outOfRange_lowLimitLong = outOfRange.getChildTextTrim("LOW-LIMIT-LONG");
        }
        Element changeOfState = baseElem.getChild("CHANGE-OF-STATE");
        if (changeOfState != null) {
            changeOfState_normalShort = changeOfState.getChildTextTrim("NORMAL-SHORT");
            changeOfState_normalLong = changeOfState.getChildTextTrim("NORMAL-LONG");
            changeOfState_offNormalShort = changeOfState.getChildTextTrim("OFF-NORMAL-SHORT");
            changeOfState_offNormalLong = changeOfState.getChildTextTrim("OFF-NORMAL-LONG");
        }
        Element commandFailure = baseElem.getChild("COMMAND-FAILURE");
        if (commandFailure != null) {
            commandFailure_normalShort = commandFailure.getChildTextTrim("NORMAL-SHORT");
            commandFailure_normalLong = commandFailure.getChildTextTrim("NORMAL-LONG");
            commandFailure_offNormalShort = commandFailure.getChildTextTrim("OFF-NORMAL-SHORT");
            commandFailure_offNormalLong = commandFailure.getChildTextTrim("OFF-NORMAL-LONG");
        }
        Element changeOfValue = baseElem.getChild("CHANGE-OF-VALUE");
        if (changeOfValue != null) {
            changeOfValue_normalShort = changeOfValue.getChildTextTrim("NORMAL-SHORT");
            changeOfValue_normalLong = changeOfValue.getChildTextTrim("NORMAL-LONG");
            changeOfValue_offNormalShort = changeOfValue.getChildTextTrim("OFF-NORMAL-SHORT");
            changeOfValue_offNormalLong = changeOfValue.getChildTextTrim("OFF-NORMAL-LONG");
        }
        Element changeOfBitstring = baseElem.getChild("CHANGE-OF-BITSTRING");
        if (changeOfBitstring != null) {
            changeOfBitstring_normalShort = changeOfBitstring.getChildTextTrim("NORMAL-SHORT");
            changeOfBitstring_normalLong = changeOfBitstring.getChildTextTrim("NORMAL-LONG");
            changeOfBitstring_offNormalShort = changeOfBitstring.getChildTextTrim("OFF-NORMAL-SHORT");
            changeOfBitstring_offNormalLong = changeOfBitstring.getChildTextTrim("OFF-NORMAL-LONG");
        }
        Element floatingLimit = baseElem.getChild("FLOATING-LIMIT");
        if (floatingLimit != null) {
            floatingLimit_normalShort = floatingLimit.getChildTextTrim("NORMAL-SHORT");
            floatingLimit_normalLong = floatingLimit.getChildTextTrim("NORMAL-LONG");
            floatingLimit_offNormalShort = floatingLimit.getChildTextTrim("OFF-NORMAL-SHORT");
            floatingLimit_offNormalLong = floatingLimit.getChildTextTrim("OFF-NORMAL-LONG");
        }
        Element complex = baseElem.getChild("COMPLEX");
        if (complex != null) {
            complex_normalShort = complex.getChildTextTrim("NORMAL-SHORT");
            complex_normalLong = complex.getChildTextTrim("NORMAL-LONG");
            complex_offNormalShort = complex.getChildTextTrim("OFF-NORMAL-SHORT");
            complex_offNormalLong = complex.getChildTextTrim("OFF-NORMAL-LONG");
        }
    }
}
