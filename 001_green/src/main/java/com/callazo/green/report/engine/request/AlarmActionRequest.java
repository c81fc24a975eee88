/*
 * Report request over alarm actions. It walks the node tree from a start location, and for each
 * notification under a node's notifications child it tests and outputs that notification's
 * "parameters" node as an "alarm-action". The constructor declares the report fields. The getters
 * below take that parameters node and read the notification's limits from its parent, or read the
 * named parameter children, returning null when a child is absent.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NListField;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AlarmActionRequest extends Request
{
    public AlarmActionRequest()
    {
        // Every field declared with a kind gets EvaluationCost.MEDIUM. The two list fields
        // popup-to-list and snmp-service-list are instead backed by subrequest objects built on
        // this request.
        createField("source-list", STRING_LIST, EvaluationCost.MEDIUM);
        createField("category-list", I18N_STRING_LIST, EvaluationCost.MEDIUM);
        createField("type", STRING, EvaluationCost.MEDIUM);
        createField("report-text", STRING, EvaluationCost.MEDIUM);
        createField("popup-to-list", new PopupToListSubRequest(this));
        createField("file-name", STRING, EvaluationCost.MEDIUM);
        createField("append", BOOLEAN, EvaluationCost.MEDIUM);
        createField("custom-db", BOOLEAN, EvaluationCost.MEDIUM);
        createField("connect-string", STRING, EvaluationCost.MEDIUM);
        createField("driver", STRING, EvaluationCost.MEDIUM);
        createField("user", STRING, EvaluationCost.MEDIUM);
        createField("password", STRING, EvaluationCost.MEDIUM);
        createField("insert-sql", STRING, EvaluationCost.MEDIUM);
        createField("printer-name", STRING, EvaluationCost.MEDIUM);
        createField("font-name", STRING, EvaluationCost.MEDIUM);
        createField("font-style", INT, EvaluationCost.MEDIUM);
        createField("font-size", INT, EvaluationCost.MEDIUM);
        createField("text-color", INT, EvaluationCost.MEDIUM);
        createField("auto-form-feed", BOOLEAN, EvaluationCost.MEDIUM);
        createField("line-width", INT, EvaluationCost.MEDIUM);
        createField("mail-from", STRING, EvaluationCost.MEDIUM);
        createField("mail-to", STRING, EvaluationCost.MEDIUM);
        createField("mail-cc", STRING, EvaluationCost.MEDIUM);
        createField("mail-subject", STRING, EvaluationCost.MEDIUM);
        createField("mail-host", STRING, EvaluationCost.MEDIUM);
        createField("specify-user", BOOLEAN, EvaluationCost.MEDIUM);
        createField("use-mime", BOOLEAN, EvaluationCost.MEDIUM);
        createField("attachments", STRING, EvaluationCost.MEDIUM);
        createField("command-line", STRING, EvaluationCost.MEDIUM);
        createField("synchronize", BOOLEAN, EvaluationCost.MEDIUM);
        createField("expression", STRING, EvaluationCost.MEDIUM);
        createField("write-value", STRING, EvaluationCost.MEDIUM);                        // This is the value of the setpoint to be written to
        createField("snmp-service-list", new SnmpServiceListSubRequest(this));
        createField("trap-number", INT, EvaluationCost.MEDIUM);
    }

    /**
     * Builds an anonymous TreeWalker and starts it at location. context is final so that the inner
     * process method can pass it on to testAndOutput.
     */
    @Override
    public void doOutput(final Context context, final CoreNode location, Object targetObject) throws Exception
    {
        // This is using a tree walker to insure that we get display order
        TreeWalker walker = new TreeWalker()
        {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                // output each notification individually, in sorted order
                if (node.hasChild(RefName.NOTIFICATIONS))
                {
                    CoreNode notBaseNode = node.getChild(RefName.NOTIFICATIONS);
                    List notNodes;
                    Iterator it;
                    notNodes = notBaseNode.getSortedChildren();
                    for (it = notNodes.iterator(); it.hasNext();)
                    {
                        CoreNode notNode = (CoreNode) it.next();
                        // Each notification is tested through its "parameters" child. That node is
                        // the target the getters below receive, and they reach the notification
                        // itself through getParent().
                        testAndOutput(context, "alarm-action", node, notNode.getChild("parameters"));
                    }
                }
                // Descend into category 2 children unless this node is in category 8192
                if (!node.isInCategory(8192))
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(2)));
            }
        };
        walker.start(location);
    }

    @Override
    protected Class getTargetObjectClass()
    {
        // Target objects are CoreNode instances, matching the parameters nodes that doOutput hands
        // to testAndOutput.
        return CoreNode.class;
    }


    // Field methods, for notification nodes
    public List getSourceList(CoreNode paramNode) throws Exception
    {
        // paramNode is a notification's parameters node, so its parent is the notification node
        // that holds the limit settings.
        CoreNode notNode = paramNode.getParent();
        // if only allowing certain sources, get corresponding children of the notification node passed in
        boolean useLimit = notNode.getChild(RefName.USE_LIMIT_TO_SOURCES).getBooleanAttribute(CoreNode.VALUE);
        // With the limit switched off the list is empty, which ListContains accepts as matching
        // any value.
        if (!useLimit)
            return Collections.EMPTY_LIST;

        // Source limits are read in sorted child order, and each limit child contributes its value
        // string. Two limit children therefore give a two-element list in that order.
        List limits = notNode.getChild(RefName.LIMIT_TO_SOURCES).getSortedChildren();
        List result = new ArrayList(limits.size());
        for (Iterator iterator = limits.iterator(); iterator.hasNext();)
        {
            CoreNode limitNode = (CoreNode) iterator.next();
            result.add(limitNode.getValueString());
        }

        return result;
    }

    public I18NListField.Values getCategoryList(CoreNode paramNode) throws Exception
    {
        // The holder carries two parallel lists: value gets each category's display name, and
        // testValue gets the same category's name in LanguageManager.getSystemLocale().
        I18NListField.Values holder = new I18NListField.Values();

        CoreNode notNode = paramNode.getParent();
        // if only allowing certain types (categories), get corresponding children of the notification node passed in
        boolean useLimit = notNode.getChild(RefName.USE_LIMIT_TO_TYPES).getBooleanAttribute(CoreNode.VALUE);
        if (!useLimit)
        {
            // Both lists are set to the shared empty list when limits are off, so value and
            // testValue always have the same length.
            holder.value = Collections.EMPTY_LIST;
            holder.testValue = Collections.EMPTY_LIST;
            return holder;
        }
        List limits = notNode.getChild(RefName.LIMIT_TO_TYPES).getSortedChildren();
        holder.value = new ArrayList(limits.size());
        holder.testValue = new ArrayList(limits.size());
        for (Iterator iterator = limits.iterator(); iterator.hasNext();)
        {
            CoreNode limitNode = (CoreNode) iterator.next();
            // Each limit child points at its category node through the TARGET attribute, and both
            // names come from that category node, not from the limit child.
            CoreNode catNode = limitNode.getCoreNodeAttribute(CoreNode.TARGET);
            holder.value.add(catNode.getDisplayName());
            holder.testValue.add(catNode.getDisplayName(LanguageManager.getSystemLocale()));
        }

        return holder;
    }


    // Field methods, for alarm action child node type

    public String getType(CoreNode paramNode) throws Exception
    {
        // The type is the KEY attribute of the parameters node's parent, the same node the source
        // and category limits are read from.
        return paramNode.getParent().getAttribute(CoreNodeConstants.KEY);
    }

    // Field methods, parameters; dependant on alarm action type

    // Text to write
    public String getReportText(CoreNode paramNode) throws Exception
    {
        // This and most getters below share one shape: they return the named child's value string,
        // or null when the parameters node has no such child. Parameters that belong to another
        // kind of action therefore read as null.
        return paramNode.hasChild("report_text") ? paramNode.getChild("report_text").getValueString() : null;
    }


    public String getFileName(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("filename") ? paramNode.getChild("filename").getValueString() : null;
    }

    // TEXT only
    public Boolean getAppend(CoreNode paramNode) throws Exception
    {
        // Boolean.valueOf gives TRUE only for "true", ignoring case. Any other stored text gives
        // FALSE, while a missing child gives null.
        return paramNode.hasChild("append") ? Boolean.valueOf(paramNode.getChild("append").getValueString()) : null;
    }

    // DATABASE only
    public Boolean getCustomDb(CoreNode paramNode) throws Exception
    {
        // Same conversion as getAppend, applied to the "dbcustom" child.
        return paramNode.hasChild("dbcustom") ? Boolean.valueOf(paramNode.getChild("dbcustom").getValueString()) : null;
    }

    public String getConnectString(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("dbconnectstring") ? paramNode.getChild("dbconnectstring").getValueString() : null;
    }

    public String getDriver(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("dbdriver") ? paramNode.getChild("dbdriver").getValueString() : null;
    }

    public String getUser(CoreNode paramNode) throws Exception
    {
        // The database login takes precedence: if both "dblogin" and "user" children exist, the
        // value of "dblogin" is returned.
        if (paramNode.hasChild("dblogin"))
            return paramNode.getChild("dblogin").getValueString();
        else if (paramNode.hasChild("user"))    // SNMP
            return paramNode.getChild("user").getValueString();

        return null;
    }

    public String getPassword(CoreNode paramNode) throws Exception
    {
        // Same precedence as getUser: "dbpasswd" is checked before the SNMP "password" child.
        if (paramNode.hasChild("dbpasswd"))
            return paramNode.getChild("dbpasswd").getValueString();
        else if (paramNode.hasChild("password"))    // SNMP
            return paramNode.getChild("password").getValueString();

        return null;
    }

    public String getInsertSql(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("dbinsert") ? paramNode.getChild("dbinsert").getValueString() : null;
    }

    // PRINTER only
    public String getPrinterName(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("printer_name") ? paramNode.getChild("printer_name").getValueString() : null;
    }

    public String getFontName(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("font_name") ? paramNode.getChild("font_name").getValueString() : null;
    }

    public String getFontStyle(CoreNode paramNode) throws Exception
    {
        // The raw value string is returned unparsed; no numeric conversion happens here, and the
        // same holds for the size, colour and width getters that follow.
        return paramNode.hasChild("font_style") ? paramNode.getChild("font_style").getValueString() : null;
    }

    public String getFontSize(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("font_size") ? paramNode.getChild("font_size").getValueString() : null;
    }

    public String getTextColor(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("text_color") ? paramNode.getChild("text_color").getValueString() : null;
    }

    public Boolean getAutoFormFeed(CoreNode paramNode) throws Exception
    {
        // Same Boolean conversion as getAppend: a present child with text other than "true" reads
        // as FALSE.
        return paramNode.hasChild("auto_formfeed") ? Boolean.valueOf(paramNode.getChild("auto_formfeed").getValueString()) : null;
    }

    public String getLineWidth(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("line_width") ? paramNode.getChild("line_width").getValueString() : null;
    }

    // EMAIL only
    public String getMailFrom(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("from") ? paramNode.getChild("from").getValueString() : null;
    }

    public String getMailTo(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("to") ? paramNode.getChild("to").getValueString() : null;
    }

    public String getMailCc(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("cc") ? paramNode.getChild("cc").getValueString() : null;
    }

    public String getMailSubject(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("subject") ? paramNode.getChild("subject").getValueString() : null;
    }

    public String getMailHost(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("mailhost") ? paramNode.getChild("mailhost").getValueString() : null;
    }

    public Boolean getSpecifyUser(CoreNode paramNode) throws Exception
    {
        // Same Boolean conversion as getAppend, read from the "specifyUser" child.
        return paramNode.hasChild("specifyUser") ? Boolean.valueOf(paramNode.getChild("specifyUser").getValueString()) : null;
    }

    public Boolean getUseMime(CoreNode paramNode) throws Exception
    {
        // The use-MIME flag comes from the child named "mimeAttachment", converted like getAppend.
        return paramNode.hasChild("mimeAttachment") ? Boolean.valueOf(paramNode.getChild("mimeAttachment").getValueString()) : null;
    }

    public String getAttachments(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("attachments") ? paramNode.getChild("attachments").getValueString() : null;
    }

    public String getCommandLine(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("command_line") ? paramNode.getChild("command_line").getValueString() : null;
    }

    public Boolean getSynchronize(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("synchronize") ? Boolean.valueOf(paramNode.getChild("synchronize").getValueString()) : null;
    }

    public String getExpression(CoreNode paramNode) throws Exception
    {
        return paramNode.hasChild("expression") ? paramNode.getChild("expression").getValueString() : null;
    }

    public String getWriteValue(CoreNode paramNode) throws Exception
    {
        // Reads the child named plain "value", which is not the same name as the write-value
        // field.
        return paramNode.hasChild("value") ? paramNode.getChild("value").getValueString() : null;
    }

    public String getTrapNumber(CoreNode paramNode) throws Exception
    {
        // The trap number is returned as its raw string, without being parsed.
        return paramNode.hasChild("trap_number") ? paramNode.getChild("trap_number").getValueString() : null;
    }
}
