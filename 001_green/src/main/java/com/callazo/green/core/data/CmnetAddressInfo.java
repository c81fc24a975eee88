/*
 * Holds a network address of site, gateway, module and program, plus the channel and expander used
 * by trend addresses, and parses textual address specs into it. The parse methods seed a new
 * instance from the parent node and split the parenthesised spec into a fixed number of segments.
 * Each segment is then evaluated in field order by eval, which handles literals, field aliases,
 * node expressions and + or - combinations. toString and equals read the six short fields
 * directly.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

public class CmnetAddressInfo
{
    /**
     * Every constructor sets fields it is not given to -1; toString omits channel and expander
     * while channel is -1.
     */
    public short site, gateway, module, program;
    public short channel, expander;
    private CoreNode parentNode;
    private static final CJTrace trace = new CJTrace(CmnetAddressInfo.class);

    public CmnetAddressInfo(CoreNode parentNode)
    {
        expander = channel = program = module = gateway = site = -1;    // this will default all values left blank in the trend addr style
        this.parentNode = parentNode;
    }

    public CmnetAddressInfo()
    {
        expander = channel = program = module = gateway = site = -1;
    }

    public CmnetAddressInfo(short site, short gateway, short module, short program)
    {
        this.site = site;
        this.gateway = gateway;
        this.module = module;
        this.program = program;
        channel = expander = -1;
    }
    /**
     * Four-field form unless channel is set, e.g. (1,2,3,4) or, with channel 5 and expander 6,
     * (1,2,3,4:5,6).
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(site);
        sb.append(",");
        sb.append(gateway);
        sb.append(",");
        sb.append(module);
        sb.append(",");
        sb.append(program);
        if (channel != -1)
            sb.append(":" + channel + "," + expander);

        sb.append(")");
        return sb.toString();
    }

    // parses an address of the form (site,gateway,module,program); each field may be blank (keeps the
    // node's own value), a literal, a field alias, a node expression or a sum/difference of these.
    // use parseTrendAddrSpec to also get the channel and expander fields
    public static CmnetAddressInfo parseAddrSpec(CoreNode parentNode, String def) throws CJException
    {
        CmnetAddressInfo rval = new CmnetAddressInfo(parentNode);
        // If the parent lookup fails, the error is only logged and parsing continues with the -1
        // defaults.
        try
        {
            if (parentNode != null)   // parent may be null
                parentNode.getSGMP(rval);
        } catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.error("Failed to find node "+ parentNode, e);
        }
        // Segments are evaluated in field order and aliases read the current fields, so later
        // segments see earlier results: "(5,site+1,,)" gives site 5 and gateway 6, while module
        // and program keep the parent's values.
        String[] segments = rval.getSegments(def, 4);
        rval.site = rval.eval(rval.site, segments[0]);
        rval.gateway = rval.eval(rval.gateway, segments[1]);
        rval.module = rval.eval(rval.module, segments[2]);
        rval.program = rval.eval(rval.program, segments[3]);
        return rval;
    }

    public static CmnetAddressInfo parseTrendAddrSpec(CoreNode parentNode, String def) throws CJException
    {
        CmnetAddressInfo rval = new CmnetAddressInfo(parentNode);
        try
        {
            if (parentNode != null)
                parentNode.getSGMP(rval);
        } catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.error("Failed to find node "+ parentNode, e);
        }

        String[] segments = rval.getSegments(def,6);
        rval.site = rval.eval(rval.site, segments[0]);
        rval.gateway = rval.eval(rval.gateway, segments[1]);
        rval.module = rval.eval(rval.module, segments[2]);
        rval.program = rval.eval(rval.program, segments[3]);
        // Channel bypasses eval, so it must be a literal hex number, e.g. "1A" gives 26; a blank
        // or alias segment throws NumberFormatException.
        rval.channel = Short.parseShort(segments[4], 16); // digit must be hex
        rval.expander = rval.eval(rval.expander, segments[5]);
        return rval;
    }

    /**
     * A '+' anywhere takes priority over any '-'; returns -1 when neither appears.
     */
    private int operationIndex(String expr)
    {
        int rval = expr.indexOf('+');
        if (rval < 0)
            rval = expr.indexOf('-');
        return rval;
    }

    /**
     * Aliases are case-insensitive and return the field's current value. Other names go to the
     * parent node's eval with '|' turned into '/', and the int result is cast to short, so values
     * outside the short range wrap. Without a parent node, an unknown name yields 0.
     */
    private short getFieldValue(String alias) throws CJException
    {
        if (alias.equalsIgnoreCase("line") || alias.equalsIgnoreCase("site"))
            return site;
        if (alias.equalsIgnoreCase("gcm") || alias.equalsIgnoreCase("gateway"))
            return gateway;
        if (alias.equalsIgnoreCase("cm") || alias.equalsIgnoreCase("module"))
            return module;
        if (alias.equalsIgnoreCase("cp") || alias.equalsIgnoreCase("fb") || alias.equalsIgnoreCase("program"))
            return program;
        if (parentNode != null) // parentNode may be null if address expression appears outside the context of a circuit
        {                                                              // - in this case, leaf element digits must be literals
            try
            {
                return (short)Integer.parseInt(parentNode.eval(alias.replace('|','/')));
            } catch (NumberFormatException excp)
            {
                throw new CJException("Expression "+alias+" must evaluate to a number in the context of an "+" ~addr expression.");
            }
        }
        return 0;
    }

    /**
     * A blank expression keeps curval. Otherwise it splits at the operator from operationIndex and
     * both sides recurse, e.g. "module+2" with module 3 gives 5; an operator at index 0 is not
     * split. Results are cast to short and wrap on overflow, so 32767+1 gives -32768.
     */
    private short eval(short curval, String expr) throws CJException
    {
        if (expr.length() == 0)
            return curval;
        int opIndex = operationIndex(expr);
        if (opIndex > 0)
        {
            String[] params = getParamSegments(expr, opIndex);
            boolean isAdd = expr.charAt(opIndex) == '+';
            short val0 = eval(curval, params[0]);
            short val1 = eval(curval, params[1]);
            if (isAdd)
                return (short) (val0 + val1);
            return (short) (val0 - val1);

        } else
        {
            // A leading digit makes the whole term a decimal literal; Short.parseShort throws
            // NumberFormatException for trailing text or values above 32767.
            if (Character.isDigit(expr.charAt(0)))
                return Short.parseShort(expr);
            return getFieldValue(expr);
        }
    }

    private String[] getParamSegments(String expr, int pos)
    {
        String[] rval = new String[2];
        rval[0] = expr.substring(0, pos).trim();
        rval[1] = expr.substring(pos+1).trim();
        return rval;
    }

    /**
     * Uses the first '(' and the first ')' and requires exactly numberOfSegments comma-separated
     * fields, throwing CJException for fewer or more. With four segments, "(1, 2 ,,4)" gives "1",
     * "2", "" and "4".
     */
    private String[] getSegments(String s, int numberOfSegments) throws CJException
    {
        int leftParen = s.indexOf('(');
        int rightParen = s.indexOf(')');
        if (leftParen < 0 || rightParen < 0)
            throw new CJException("outer parenthesis not found");
        String sub = s.substring(leftParen+1, rightParen);
        String[] rval = new String[numberOfSegments];
        int lastComma = 0;
        for (int i = 0; i < numberOfSegments-1; i++)
        {
            int nextComma = sub.indexOf(',', lastComma);
            if (nextComma < 0)
                throw new CJException("there must be "+numberOfSegments+" fields");
            rval[i] = stripQuotes(sub.substring(lastComma, nextComma)).trim();
            lastComma = nextComma + 1;
        }
        if (sub.indexOf(',', lastComma) >= 0)
            throw new CJException("there must be "+numberOfSegments+" fields");
        rval[numberOfSegments-1] = stripQuotes(sub.substring(lastComma)).trim();
        return rval;
    }
    /**
     * Keeps only the text between the first and last double quote, so a segment of "cm" in quotes
     * yields cm; a segment with a single quote mark throws CJException.
     */
    private String stripQuotes(String segment) throws CJException
    {
        int leftQuote = segment.indexOf('\"');
        int rightQuote = segment.lastIndexOf('\"');
        if (leftQuote < 0 && rightQuote < 0)
            return segment;
        if (leftQuote == rightQuote)
            throw new CJException("didn't find opening or closing quote in a segment");
        return segment.substring(leftQuote+1, rightQuote);
    }

    /**
     * Compares all six address fields; the parent node plays no part.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof CmnetAddressInfo)
        {
            CmnetAddressInfo other = (CmnetAddressInfo)o;
            return site == other.site && gateway == other.gateway && module == other.module
                    && program == other.program && channel == other.channel && expander == other.expander;

        }
        return false;
    }
}
