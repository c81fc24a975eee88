package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

//If an upgrade wants to remove a property, this is the processor to call
// Only remove the desired properties from system.properties.
public class DeleteProperties implements Processor
{
    Element source;
    public DeleteProperties(Element sourceElem)
    {
        source=sourceElem;
    }

    public void execute(CoreNode node)
    {
        File systemDir = Core.getSystemDirectory();

        File propFile = new File(systemDir, "system.properties");

        // Each <property> child of the source element names one key to strip from
        // system.properties. The node passed in is not used.
        List removeProperties = new ArrayList();
        try {
           List elements = source.getChildren("property");
            Iterator iter = elements.iterator();
            while(iter.hasNext()) {
                Element child = (Element)iter.next() ;
                String property = child.getText();
                removeProperties.add(property);
            }
            updateFile(propFile,removeProperties);
        }
        catch (IOException e) {
            throw new UpgradeFailedException("Could not update system.properties file. ",e);
       }
    }

    private void updateFile(File propertyFile, List removeProperties) throws IOException {

        File directory = propertyFile.getParentFile();

        // The result is written to tmp.properties in the same directory and then copied over the
        // original. The temp file is deleted in the finally block whether or not the copy worked.
        File tmpFile = new File(directory, "tmp.properties");


        try {
            BufferedReader reader = new BufferedReader(new FileReader(propertyFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile));

            String aLine = null;
            boolean dowrite = true;
            while ((aLine = reader.readLine()) != null) {
                dowrite=true;
                // Only lines containing '=' are candidates for removal. Blank lines and lines
                // without '=' are always copied through.
                int endIndex = aLine.indexOf('=');
                if (endIndex != -1)
                {
                    if (!removeProperties.isEmpty())
                     {
                        // If we have a comment we are only interested in the propety
                        // as flagged in the comment (the text prior to the '='.
                        // to find the property we strip the '#' and any leading whitespace.

                        int startIdx = 0;
                        // A commented-out entry such as "# foo.bar=1" also matches "foo.bar", so
                        // disabled copies of a removed property go too. A line made only of '#'
                        // followed by whitespace up to its end runs charAt past the end.
                        if (aLine.startsWith("#"))
                        {
                            // remove the '#' character.
                            do
                              startIdx++;
                            while( Character.isWhitespace(aLine.charAt(startIdx)));
                        }
                        String lhs = aLine.substring(startIdx, endIndex);

                        String propToFind = lhs.trim();
                        // Names must match exactly after trimming. Matching is case-sensitive and
                        // uses no wildcards.
                        int idx = removeProperties.indexOf(propToFind);
                        //if we find it do not write it out.
                        if ( idx != -1)
                        {
                           dowrite= false;
                        }
                     }
                }

                if (dowrite)
                {
                    writer.write(aLine);
                    // Lines are rewritten with the platform separator, so the file's original line
                    // endings may change.
                    writer.write(System.getProperty("line.separator"));
                 }
            }
            // clean up ;-)
            reader.close();
            writer.close();

            FileHelper.fileCopy(tmpFile, propertyFile, true, false);
        } finally {
            // nothing to do if delete failed
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
        }

    }

}
