/*
 * Stores a library as one zip archive. A table_of_contents.xml manifest lists named entries, each
 * with notation, node type, fragments and components. Component files live under an "<entry>/"
 * folder, XSL files under "xsl/", and structure data in "<entry>_structure.xml". The constructor
 * opens the zip and loads or creates the manifest, and selectEntry must come before the component,
 * structure and search calls, since they read the selected entry. In write mode, inserts change
 * both the zip and the entry's component set, and commit rewrites the manifest before committing
 * the zip.
 */
package com.callazo.green.core.proxy.library;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.pagebuilders.CMnetGraphicsPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.PageNotMadeException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ZipLibrary extends Library {
    private static final CJTrace trace = new CJTrace(ZipLibrary.class);

    private ZippedFile zfile;
    /**
     * Parsed manifest, kept in memory for the whole lifetime of the library; insertTOC edits it
     * and writes it back.
     */
    private Document tocDoc;
    /**
     * Entry picked by selectEntry; null until then, which is why component and commit methods
     * throw IllegalStateException when it is unset.
     */
    private Entry entry;

    public ZipLibrary(String zipFile, Type type, OpenMode mode) throws LibraryInvalidException {
        super(type, mode);
        // Any failure, whether opening the zip or a bad manifest, is reported as
        // LibraryInvalidException with the original cause attached.
        try {
            zfile = new ZippedFile(zipFile);
            loadToc();
        } catch(Exception e) {
            throw new LibraryInvalidException("Error opening library", e);
        }
    }

    public Entry selectEntry(String entryName) throws LibraryEntryNotFoundException  {
        // Write mode starts a fresh empty entry even if the manifest already has one of that name;
        // the old manifest element is only replaced later by insertTOC.
        if(mode == WRITE_MODE)
            entry = new Entry(entryName);
        else {
            Element elem = findEntryElement(entryName);

            if (elem == null) throw new LibraryEntryNotFoundException("Entry named "+entryName+" not found in "+zfile.getPath());
            entry = new Entry(elem);
        }
        // Pending new components from the previous selection are dropped, so each entry starts its
        // own set.
        newComponents.clear();
        if(mode == WRITE_MODE)
            zfile.removeEntry(entryName+"/");
        return entry;
    }

    /**
     * Returns the first manifest element whose name matches ignoring case, or null when none does;
     * for example "Home" finds an element named "home".
     */
    private Element findEntryElement(String entryName) {
        for(Iterator it = tocDoc.getRootElement().getChildren("entry").iterator(); it.hasNext();) {
            Element elem = (Element)it.next();
            if(elem.getAttributeValue("name").equalsIgnoreCase(entryName))
                    return elem;
        }
        return null;
    }

    public List getEntries() {
        List result = new ArrayList();

        for(Iterator it = tocDoc.getRootElement().getChildren("entry").iterator(); it.hasNext();) {
            Element elem = (Element)it.next();
            // Each entry is built fresh from the manifest, so unsaved changes to the selected
            // entry do not appear here.
            result.add(new Entry(elem));
        }
        return result;
    }

    private void loadToc() throws JDOMException {
        InputStream docStream = null;
        try {
            docStream = zfile.getInputStream("table_of_contents.xml");
            SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
            // the TOC never needs external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            tocDoc = builder.build(docStream);
        } catch(IOException e) {
            Element rootElement = new Element("manifest");
            rootElement.setAttribute("product", CJProduct.getKey());
            rootElement.setAttribute("version", String.valueOf(CJProduct.getServerRevision()));
            rootElement.setAttribute("type", type.toString());
            tocDoc = new Document(rootElement);
        } finally {
            // Runs on both paths; docStream may still be null if the stream was never opened.
            FileHelper.closeQuiet(docStream);
        }

        Element rootElem = tocDoc.getRootElement();
        if (rootElem == null)
            throw new JDOMException("Library invalid, TOC has no root element");
       if (rootElem.getName() != "manifest")
            throw new JDOMException("Library invalid, TOC has unexpected root element: "+rootElem.getName());
        String typeVal = rootElem.getAttributeValue("type");
       // A manifest with no type attribute is accepted; only a type that differs from this
       // library's is rejected.
       if (typeVal != null && !typeVal.equals(type.toString()))
            throw new JDOMException("Library invalid, TOC of unexpected document type: "+typeVal);
    }

    /**
     * The manifest stores only each component's type and name; here the type maps that name to its
     * data and finds the matching zip entries. Every entry found becomes its own Component, whose
     * real name is derived from the zip path, so one listed component may expand to many or to
     * none.
     */
    protected List getAllComponents() {
        if (entry == null) throw new IllegalStateException("Must first select an entry before reading the library");
        List compList = new ArrayList();
        for(Iterator it = entry.components.iterator(); it.hasNext();) {
            Component baseComp = (Component)it.next();
            List entries = baseComp.getType().findEntries(this, baseComp.getType().getData(baseComp.getName()));

            for(Iterator it2 = entries.iterator(); it2.hasNext();) {
                ZipEntry zipEntry = (ZipEntry)it2.next();
                String libName = zipEntry.getName();
                String realName = createRealName(baseComp.getType(), libName);
                compList.add(new Component(baseComp.getType(), baseComp.getName(), realName, libName));
            }
        }
        return compList;
    }

    public String getProductKey() {
        return tocDoc.getRootElement().getAttributeValue("product");
    }

    public int getVersion() {
        // Throws NumberFormatException if the version attribute is missing or not an integer.
        return Integer.parseInt(tocDoc.getRootElement().getAttributeValue("version"));
    }

    public void insertXsl(File source) throws LibraryCreationException {
        // XSL files sit in a shared "xsl/" folder at the zip root, not under any entry, so they do
        // not depend on a selected entry.
        String entryName = "xsl/"+source.getName();
        // An XSL that is already present is kept as is; a newer file with the same name does not
        // replace it.
        if (zfile.getEntry(entryName)==null) {
            try {
                zfile.addEntry(entryName, source);
            } catch(IOException e) {
                throw new LibraryCreationException("Error adding xsl "+source.getName()+" to library", e);
            }
        }
    }

    public InputStream getXsl(String name) throws LibraryInvalidException {
        ZipEntry zentry = zfile.getEntry("xsl/"+name);
        try {
            // A missing XSL yields null rather than an exception.
            if (zentry == null) return null;
            return zfile.getInputStream(zentry);
        } catch(IOException e) {
            throw new LibraryInvalidException("Error reading xsl from entry: "+e.getMessage(), e);
        }
    }

    protected void insertComponent(Component comp) throws LibraryCreationException {
        if (entry == null) throw new IllegalStateException("Must first select an entry before modifying the library");
        // The old zip entry is removed first so that adding the same library name does not leave
        // two copies.
        zfile.removeEntry(comp.getLibName());
        try {
            zfile.addEntry(comp.getLibName(), new File(comp.getRealName()));
        } catch(IOException e) {
            throw new LibraryCreationException("Error adding file "+comp.getRealName()+" to library", e);
        }
        // Recording the component here is what makes it appear in the manifest at the next commit.
        entry.components.add(comp);
    }

    /**
     * Example: with entry "home", the real name "img\logo.gif" becomes "img/logo.gif", and the
     * result is "home/" followed by whatever the type's createEntryName gives for that path.
     */
    protected String createLibName(ComponentType type, String realName) {
        realName = realName.replace('\\', '/');
        return entry.getName() +"/" +type.createEntryName(realName);
    }

    /**
     * Inverse of createLibName: "home/img/logo.gif" loses the "home/" prefix, leaving
     * "img/logo.gif" for the type to map. A name without the prefix is passed to the type
     * unchanged.
     */
    protected String createRealName(ComponentType type, String libName) {
        libName = libName.replace('\\', '/');
        String entryStart = entry.getName() +"/";
        if (libName.startsWith(entryStart))
            libName = libName.substring(entryStart.length());
        return type.createRealName(libName);
    }

    public OutputStream getStructureOutputStream() throws LibraryCreationException {
        if (mode != WRITE_MODE) throw new IllegalStateException("This method requires the library be opened in write mode");

        try {
            // The structure data goes to a temporary file deleted at JVM exit. The zip entry is
            // pointed at that file here, and the caller fills it through the returned stream,
            // which the caller must close.
            File sourceFile = File.createTempFile("zlstruct", null);
            sourceFile.deleteOnExit();

            zfile.removeEntry(getStructureEntryName());
            zfile.addEntry(getStructureEntryName(), sourceFile);
            return new BufferedOutputStream(new FileOutputStream(sourceFile));
        } catch(IOException e) {
            throw new LibraryCreationException("Error creating temporary file for structure data", e);
        }

    }

    public InputStream getStructure() throws LibraryInvalidException {
        if (mode != READ_MODE) throw new IllegalStateException("This method requires the library be opened in read mode");
        try {
            return zfile.getInputStream(getStructureEntryName());
        } catch(IOException e) {
            throw new LibraryInvalidException("No structure data for entry", e);
        }
    }

    /**
     * Lies beside the entry's folder rather than inside it, for example "home_structure.xml" for
     * entry "home".
     */
    private String getStructureEntryName() {
        return entry.getName() + "_structure.xml";
    }

    protected void extractComponent(Component comp) throws LibraryExtractionException {
        // Any "..", checked after backslashes become slashes, rejects the component before
        // anything is written to disk.
        if (hasParentSegment(comp.getLibName()))
            throw new LibraryExtractionException("Invalid component path "+comp.getLibName()+" in library", null);
        File destFile = new File(comp.getRealName());
        try {
            zfile.extractEntry(destFile, comp.getLibName());
            // Files ending in ".graphic", in any case, are rebuilt into a page after extraction. A
            // PageNotMadeException there is only traced, so the component still counts as
            // extracted.
            if(destFile.getName().toLowerCase().endsWith(".graphic")){
                try {
                    CMnetGraphicsPageBuilder_lvl5.buildGraphicPage(destFile);
                } catch (PageNotMadeException e) {
                    if (trace.general) trace.error("Error re-converting Exec6 graphics files.", e);
                }
            }
        } catch(IOException e) {
            throw new LibraryExtractionException("Error extracting component "+comp.getRealName(), e);
        }

    }

    /**
     * Splits on "/" after turning backslashes into slashes. For example, "a/../b" gives parts a,
     * .., b and returns true, while "a..b" is a single part and returns false; null returns false.
     */
    private static boolean hasParentSegment(String name) {
        if (name == null) return false;
        String[] parts = name.replace('\\', '/').split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) return true;
        }
        return false;
    }

    /**
     * A file on disk matches its zip entry only if it is non-empty and the same size, with the
     * size checked first because it avoids reading the file, and then only if its CRC-32 equals
     * the CRC stored in the zip.
     */
    protected boolean isComponentReconciled(File file, String libName) {
        ZipEntry entry= zfile.getEntry(libName);
        if (file.length() == 0 || file.length() != entry.getSize())
            return false;
        long fileCrc;
        try {
            FileInputStream fis = new FileInputStream(file);
            fileCrc = FileHelper.crc32Checksum(fis);
            FileHelper.closeQuiet(fis);
        } catch(IOException e) {
            // An unreadable file is treated as not reconciled rather than failing the caller.
            if(trace.general) trace.error("Error computing checksums: ", e);
            return false;
        }

        if (fileCrc != entry.getCrc())
            return false;
        return true;
    }


    /**
     * The path is relative to the selected entry's folder, for example "img/a.gif" looks up
     * "home/img/a.gif".
     */
    ZipEntry getEntry(String path) {
        return zfile.getEntry(entry.getName()+"/"+path);
    }

    List findEntries(String parentDirectory, String pattern, boolean recurse) {
        // The directory is placed under the selected entry's folder, and the second argument to
        // findEntries is passed as false.
        Pattern ptrn = createFindEntriesPattern(entry.getName()+"/"+parentDirectory, pattern, recurse);
        return zfile.findEntries(ptrn, false);
    }

    /**
     * Runs the same search once per directory and concatenates the results in directory order; an
     * entry matched from two directories appears twice.
     */
    List findEntries(String[] parentDirectories, String pattern, boolean recurse) {
        ArrayList matchingEntries = new ArrayList();
        for (int i=0; i<parentDirectories.length; i++) {
            Pattern ptrn = createFindEntriesPattern(entry.getName()+"/"+parentDirectories[i], pattern, recurse);
            matchingEntries.addAll(zfile.findEntries(ptrn, false));
        }
        return matchingEntries;
    }

    private static Pattern createFindEntriesPattern(String directory, String pattern, boolean recurse) {
        directory = directory.replace('\\', '/');
        final String matchString;
        if (recurse)
            matchString = directory + "/(" + pattern + "|.*/" + pattern + ")";
        else
            matchString = directory + "/" + pattern;

        return Pattern.compile(matchString, Pattern.CASE_INSENSITIVE);
    }

    public void commit() throws LibraryCreationException {
        if (mode != WRITE_MODE) throw new IllegalStateException("This method requires the library be opened in write mode");
        if (entry == null) throw new IllegalStateException("Must first select an entry before modifying the library");
        // The manifest is added to the zip before committing, so the zip and its manifest are
        // written together in one commit.
        insertTOC();
        try {
            zfile.commit();
        } catch(IOException e) {
            throw new LibraryCreationException("Error writing library data", e);
        }
    }

    public void close() {
        try {
            zfile.close();
        } catch(IOException e) {
            //ignored
        }
    }

    private void insertTOC() throws LibraryCreationException {
        // Any existing element for this entry, matched ignoring case, is detached, and the new one
        // is appended at the end of the root, so re-committing an entry moves it to the end of the
        // manifest.
        Element oldEntry = findEntryElement(entry.getName());
        if (oldEntry != null) oldEntry.detach();

        tocDoc.getRootElement().addContent(entry.createEntryElement());

        OutputStream os = null;
        try {
            File sourceFile = File.createTempFile("zltoc", null);
            sourceFile.deleteOnExit();
            os = new BufferedOutputStream(new FileOutputStream(sourceFile));
            // Compact output with three-space indents, dropping text that is only whitespace.
            Format fmt = Format.getCompactFormat();
            fmt.setIndent("   ");
            fmt.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
            XMLOutputter outputter = new XMLOutputter(fmt);
            outputter.output(tocDoc, os);

            // As with structure data, the manifest is written to a temporary file that the zip
            // entry then refers to.
            zfile.removeEntry("table_of_contents.xml");
            zfile.addEntry("table_of_contents.xml", sourceFile);
        } catch(IOException e) {
            throw new LibraryCreationException("Error creating table of contents", e);
        } finally {
            FileHelper.closeQuiet(os);
        }
    }

   @SuppressWarnings({"unchecked"})
   static public class Entry {
        private final String name;
        private String note;
        private String nodeType;
        private final List fragments;
        // A TreeSet, so components are kept in their natural order and one comparing equal to an
        // existing component is not added again.
        private final Set components;

        private Entry(String name) {
            this.name = name;
            fragments = new ArrayList(0);
            components = new TreeSet();
        }

        private Entry(Element entryElem) {
            name = entryElem.getAttributeValue("name");

            // Notation and node type stay null when the attributes are absent.
            note = entryElem.getAttributeValue("notation");
            nodeType = entryElem.getAttributeValue("nodetype");

            List fragElems = entryElem.getChildren("fragment");
            fragments = new ArrayList(fragElems.size());
            for (Iterator it1 = fragElems.iterator(); it1.hasNext();) {
                Element fragElem = (Element) it1.next();
                String id = fragElem.getAttributeValue("pid");
                String nodetype = fragElem.getAttributeValue("nodetype");
                String dispname = fragElem.getAttributeValue("dispname");
                // A fragment's path is its element text with surrounding whitespace trimmed.
                String path = fragElem.getTextTrim();
                fragments.add(new FragmentInfo(id, nodetype, dispname, path));
            }

            components = new TreeSet();
            for (Iterator it2 = entryElem.getChildren("component").iterator(); it2.hasNext();) {
                Element compElem = (Element) it2.next();
                ComponentType type = ComponentType.valueOf(compElem.getAttributeValue("type"));
                String name = compElem.getAttributeValue("name");
                // Only type and name are kept; real and library names are left null until
                // getAllComponents expands them against the zip.
                components.add(new Component(type, name, null, null));
            }
        }

        private Element createEntryElement() {
            Element entryElem = new Element("entry");
            entryElem.setAttribute("name", name);
            // Notation and node type are written only when non-null and non-empty, so an empty
            // string does not survive a round-trip and reads back as null.
            if (note != null && note.length() > 0)
                entryElem.setAttribute("notation", note);
            if (nodeType != null && nodeType.length() > 0)
                entryElem.setAttribute("nodetype", nodeType);

            for (Iterator it1 = fragments.iterator(); it1.hasNext();) {
                FragmentInfo info = (FragmentInfo) it1.next();
                Element newElem = JDomHelper.addChildWithText(entryElem, "fragment", info.path);
                newElem.setAttribute("pid", info.id);
                newElem.setAttribute("nodetype", info.nodeType);
                newElem.setAttribute("dispname", info.dispName);
            }

            // Components are written in the set's sorted order, one child element each with its
            // name and type.
            for (Iterator it2 = components.iterator(); it2.hasNext();) {
                Component component = (Component) it2.next();
                Element compElem = JDomHelper.addChild(entryElem, "component");
                compElem.setAttribute("name", component.getName());
                compElem.setAttribute("type", component.getType().toString());
            }
            return entryElem;
        }

        public String getName() {
            return name;
        }

        public String getNotation() {
            return note;
        }

        public String getNodeType() {
            return nodeType;
        }

        public List getFragments() {
            // A read-only view, so fragments can be added only through addFragment.
            return Collections.unmodifiableList(fragments);
        }

        public void setNotation(String note) {
            this.note = note;
        }

        public void setNodeType(String nodeType) {
            this.nodeType = nodeType;
        }

        public void addFragment(FragmentInfo info) {
            fragments.add(info);
        }

        public boolean equals(Object obj) {
            // Names are compared ignoring case, matching how findEntryElement looks entries up.
            if (!(obj instanceof Entry)) return false;
            return name.equalsIgnoreCase(((Entry) obj).name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }

    /**
     * Immutable holder for one fragment element: its pid, nodetype and dispname attributes plus
     * its trimmed text as the path.
     */
    static public class FragmentInfo {
        public final String id;
        public final String nodeType;
        public final String dispName;
        public final String path;

        public FragmentInfo(String id, String nodeType, String dispName, String path) {
            this.id = id;
            this.nodeType = nodeType;
            this.dispName = dispName;
            this.path = path;
        }
      }
}
