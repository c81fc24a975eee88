package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.List;

import org.apache.commons.vfs.FileContent;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.VFS;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SystemFileIntrospector {
    /**
     * Introspects a .system file to determine if the system is tools locked.
     *
     * @param systemFile the .system file
     * @return true if the system is locked, otherwise false.
     */
    public static boolean isToolsLocked(File systemFile) {
        FileContent childContent = null;
        try {
            FileSystemManager fsManager = VFS.getManager();
            // The .system file is read as a zip archive through a commons-vfs "zip:" URI.
            FileObject zipFile = fsManager.resolveFile("zip:file:" + systemFile.getCanonicalPath());
            FileObject info = zipFile.getChild("info.xml");

            childContent = info.getContent();
            SAXReader xmlReader = new SAXReader();
            // do not resolve external entities
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document infoDoc = xmlReader.read(childContent.getInputStream());
            List<Element> elements = infoDoc.getRootElement().elements("is-locked-from-user");
            // Exactly one is-locked-from-user element is required. With zero or several, the
            // system counts as unlocked.
            if (elements.size() == 1) {
                Element lockedElement = elements.get(0);
                // A missing "value" attribute throws here, and the catch reports it as not locked.
                return Boolean.parseBoolean(lockedElement.attribute("value").getValue());
            }
        } catch (Exception e) {
            //Any error means there's no tools lock
            return false;
        } finally {
            try {
                if (childContent != null)
                    childContent.close();
            } catch (FileSystemException ignored) {
            }
        }
        return false;
    }

    /**
     * Introspects a System to determine if it is Tools Locked.
     *
     * @param location any node in the system
     * @return true if the system is locked, otherwise false
     */
    public static boolean isToolsLocked(CoreNode location) {
        boolean retVal = false;
        try {
            // The system file path is found on the definition of the location's definition.
            CoreNode gcpDef = location.getCoreNodeAttribute(CoreNode.DEFINITION).getCoreNodeAttribute(CoreNode.DEFINITION);
            String filePath = gcpDef.getAttribute(CoreNode.FILE_PATH);
            // The stored path is resolved relative to the system directory.
            File systemFile = new File(Core.getSystemDirectory(), filePath);
            retVal = isToolsLocked(systemFile);
        } catch (CoreNotFoundException e) {
            //The gcp definition node doesn't have the information.  Use Default of no tools lock
            retVal = false;
        }

        return retVal;
    }
}
