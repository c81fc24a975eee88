/*
 * Converts revision histories between lists of Revision objects and a JDOM element tree.
 * serializeRevisionHistory writes one entry element per revision under a revision-history element.
 * Each entry stores the computer name, the year, month, date, hour, minute and second as separate
 * attributes, plus version when present. deserializeRevisionHistory rebuilds Revision objects from
 * those attributes. Both directions go through the shared XmlAttributeHelper, and createElement
 * applies the optional namespace to every element built.
 */
package com.callazo.green.toolscommon.revision;

import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class CJVRevisionSerializer
{
    // the attribute helper
    private final XmlAttributeHelper attributeHelper;

    /**
     * Creates a serializer that uses the specified attribute helper.
     *
     * @param attributeHelper the attribute helper
     */
    public CJVRevisionSerializer(final XmlAttributeHelper attributeHelper)
    {
        this.attributeHelper = attributeHelper;
    }

    /**
     * De-serializes the specified Xml back into a List of <code>Revision</code>
     */
    public List<Revision> deserializeRevisionHistory(final Element revisionHistory)
    {
        // An absent element yields an empty, mutable list rather than null.
        List<Revision> revisions = new ArrayList<Revision>();
        if (revisionHistory != null)
        {
            // Every child is treated as an entry whatever its name; JDOM's getChildren returns a
            // raw list, hence the cast below.
            for (Object o : revisionHistory.getChildren())
            {
                Element revisionElement = (Element)o;
                String nameValue = attributeHelper.getAttributeValue(revisionElement, "name");
                // The third argument is the fallback handed to the helper for a missing field, so
                // a bare element gives year 2000, day 1 and midnight.
                int year = attributeHelper.getAttributeValue(revisionElement, "year", 2000);
                // month holds Calendar's zero-based MONTH value, matching what serialization
                // writes, so 0 is January and the fallback 1 is February.
                int month = attributeHelper.getAttributeValue(revisionElement, "month", 1);
                int date = attributeHelper.getAttributeValue(revisionElement, "date", 1);
                int hour = attributeHelper.getAttributeValue(revisionElement, "hour", 0);
                int minute = attributeHelper.getAttributeValue(revisionElement, "minute", 0);
                int second = attributeHelper.getAttributeValue(revisionElement, "second", 0);
                // Built in the JVM's default time zone with the fields taken as they are, so an
                // entry written under another zone keeps its wall-clock time but not its instant.
                Calendar calendar = new GregorianCalendar(year, month, date, hour, minute, second);
                // Read directly through JDOM, so a missing version becomes null, the same case
                // that serialization leaves unwritten.
                String version = revisionElement.getAttributeValue("version");

                revisions.add(new Revision(nameValue, calendar, version));
            }
        }
        return revisions;
    }

    /**
     * Serializes a list of <code>Revision</code>
     */
    public Element serializeRevisionHistory(final List<Revision> revisions)
    {
        // Use the no-namespace version of the method
        return serializeRevisionHistory(revisions, null);
    }

    /**
     * Serializes a list of <code>Revision</code>
     *
     * @param namespace the namespace which should be attached to all items of the list
     */
    public Element serializeRevisionHistory(final List<Revision> revisions, Namespace namespace)
    {
        // Root and entries share one namespace, and null means none.
        Element revisionHistoryElement = createElement("revision-history", namespace);
        for (Revision revisionEntry : revisions)
        {
            Element revisionElement = createElement("entry", namespace);
            attributeHelper.setAttributeValue(revisionElement, "name", revisionEntry.getComputerName());
            // Fields are read in the revision calendar's own zone and no zone is stored, which is
            // why reading back reinterprets them in the default zone.
            attributeHelper.setAttributeValue(revisionElement, "year", revisionEntry.getDate().get(Calendar.YEAR));
            attributeHelper.setAttributeValue(revisionElement, "month", revisionEntry.getDate().get(Calendar.MONTH));
            attributeHelper.setAttributeValue(revisionElement, "date", revisionEntry.getDate().get(Calendar.DATE));
            // HOUR_OF_DAY keeps 24-hour time, so 14:05 is written as hour 14 and needs no AM/PM
            // attribute.
            attributeHelper.setAttributeValue(revisionElement, "hour", revisionEntry.getDate().get(Calendar.HOUR_OF_DAY));
            attributeHelper.setAttributeValue(revisionElement, "minute", revisionEntry.getDate().get(Calendar.MINUTE));
            attributeHelper.setAttributeValue(revisionElement, "second", revisionEntry.getDate().get(Calendar.SECOND));
            attributeHelper.setAttributeValue(revisionElement, "second", revisionEntry.getDate().get(Calendar.SECOND));
            // A null version is left out entirely so that it reads back as null.
            if (revisionEntry.getVersion() != null)
            {
                attributeHelper.setAttributeValue(revisionElement, "version", revisionEntry.getVersion());
            }

            revisionHistoryElement.addContent(revisionElement);
        }

        return revisionHistoryElement;
    }

    private Element createElement(final String name, final Namespace namespace)
    {
        // Without a namespace the plain constructor is used, leaving the element in no namespace.
        if (namespace != null)
        {
            return new Element(name, namespace);
        }
        else
        {
            return new Element(name);
        }
    }

}
