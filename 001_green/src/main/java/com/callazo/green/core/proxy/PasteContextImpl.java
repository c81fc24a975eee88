/*
 * Tracks one paste of proxy objects into a data session. It loads the proxy structure from a
 * library extractor or a structure file, renames the pasted roots and global refs so they don't
 * clash, and rewrites stored paths to their new places. It then attaches source-tree associations
 * to the pasted equipment. The structure XML passes through version XSLs before being read into a
 * new handle. resolveAll must run before anything is pasted, because getNewRefName and resolvePath
 * read the three maps it fills: global ref renames, new root names and base paths by proxy id.
 * setNewRootName belongs before resolveAll so that the chosen name is also made unique, and
 * applySourceAssociations belongs after the targets exist in the session, because targets that
 * can't be found are dropped without a report.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.RefName;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryExtractor;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class PasteContextImpl extends ContextBase implements PasteContext, IntermediatePasteContext
{
    /**
     * Its general and verbose flags gate the error log in extractDoc and the debug dump in getDoc.
     */
    private final static CJTrace trace = new CJTrace(PasteContextImpl.class);
    /**
     * Decides the parent node for each top-level proxy and which proxies are independent.
     */
    private PasteRules rules;
    /**
     * Insertion-ordered, so associations are resolved and applied in the order they were added,
     * and equal ones are kept once.
     */
    private Set<ProxyAssociation> sourceAssociations;
    /**
     * Maps an old global ref to its new global ref; keys go in with null values, and resolveAll
     * fills in the new names.
     */
    private Map<String, String> globalRefsMap = new HashMap<String, String>();
    /**
     * Maps a top-level proxy to its new ref name, set by setNewRootName and resolveAll.
     */
    private Map<ProxyObject, String> rootRefNamesMap = new HashMap<ProxyObject, String>();
    /**
     * Set only by the extractor constructor; when present it takes precedence over structureFile.
     */
    private LibraryExtractor extractor;
    private File structureFile;
    /**
     * Read by resolvePath for {proxyId} and $loc paths.
     */
    private Map<String, String> contextBasePaths = new HashMap<String, String>(); // ProxyId -> Context Path

    /**
     * With this constructor structureFile stays null, so extractDoc and applyXsls take the
     * extractor branches.
     */
    PasteContextImpl(LibraryExtractor extractor, PasteRules rules, ProxyConflict conflictReporter, ProxyHandleImpl handle,
                     LongOperationInteractionInterface feedback)
    {
        this(rules, conflictReporter, handle, feedback);
        this.extractor = extractor;
    }

    /**
     * With no extractor, applyXsls reads the version from the XML and refuses libraries newer than
     * the server, so downgrade XSLs are never looked for.
     */
    PasteContextImpl(File structureFile, PasteRules rules, ProxyConflict conflictReporter, ProxyHandleImpl handle,
                     LongOperationInteractionInterface feedback)
    {
        this(rules, conflictReporter, handle, feedback);
        this.structureFile = structureFile;
    }

    /**
     * With neither an extractor nor a file set, extractDoc returns null and extractStructure
     * leaves the handle as it is.
     */
    PasteContextImpl(PasteRules rules, ProxyConflict conflictReporter, ProxyHandleImpl handle,
                     LongOperationInteractionInterface feedback)
    {
        super(handle, conflictReporter, feedback);

        this.rules = rules;
        sourceAssociations = new LinkedHashSet<ProxyAssociation>();
    }

    public ProxyHandle getProxyHandle()
    {
        return handle;
    }

    public PasteRules getRules()
    {
        return rules;
    }

    void addSourceAssociations(List<? extends ProxyAssociation> assocList)
    {
        sourceAssociations.addAll(assocList);
    }

    /**
     * Overwrites any earlier path for the id, and resolveAll may later overwrite this one for the
     * same id.
     */
    void addContextBasePath(String proxyId, String path)
    {
        contextBasePaths.put(proxyId, path);
    }

    /**
     * Walks depth-first through ProxyBaseNode children and registers each global ref with a null
     * placeholder for resolveAll to fill; other proxy types and their subtrees are skipped.
     */
    private void addChildrenGlobalRefNames(Iterator<? extends ProxyObject> iter)
    {
        while (iter.hasNext())
        {
            ProxyObject proxy = iter.next();
            if(proxy instanceof ProxyBaseNode)
            {
                ProxyBaseNode child = (ProxyBaseNode)proxy;
                String ref = child.getRefName();
                if(ref != null && RefName.isGlobal(ref))
                    globalRefsMap.put(ref, null);
                addChildrenGlobalRefNames(child.getChildren().iterator());
            }
        }
    }

    /**
     * Applies only to the first explicit top-level proxy. A global name is also queued in
     * globalRefsMap so resolveAll makes it unique; if this is called after resolveAll, the name is
     * used without that step.
     */
    public void setNewRootName(String newRootName)
    {
        rootRefNamesMap.put(handle.findExplictTopLevelProxies().get(0), newRootName);
        if (RefName.isGlobal(newRootName))
            globalRefsMap.put(newRootName, null);
    }

    /**
     * Returns null until setNewRootName or resolveAll has set a name for that proxy.
     */
    public String getNewRootName()
    {
        return rootRefNamesMap.get(handle.findExplictTopLevelProxies().get(0));
    }

    /**
     * A root rename wins over a global rename; for a name that is neither, the global map has no
     * key and null is returned.
     */
    String getNewRefName(ProxyObject forProxy, String oldName)
    {
        String ref = rootRefNamesMap.get(forProxy);
        if (ref != null)
            return ref;

        return globalRefsMap.get(oldName);
    }

    /**
     * Walks through proxies in handle and resolves new names. Call prior to any objects being pasted.
     * @param workSession A modifiable session that the proxies are being pasted into
     */
    void resolveAll(CoreDataSession workSession)
    {
        // Collects every global ref in the pasted trees first so that each of them gets a new
        // name.
        addChildrenGlobalRefNames(handle.proxies.iterator());

        // Each new name is made unique against the session root and against
        // globalRefsMap.values(), which by then holds the names already chosen in this loop, so
        // two old refs cannot get the same new name. The template keeps a leading '#' in place of
        // the old first character. HashMap allows setValue while iterating its entries.
        for (Map.Entry<String, String> entry : globalRefsMap.entrySet())
        {
            String oldRef = entry.getKey();
            String newRef = workSession.getRoot().makeUniqueRefName(oldRef, "#copy*_of_" + oldRef.substring(1), 2, globalRefsMap.values());
            entry.setValue(newRef);
        }

        // Trees get a fixed base path by type: GEO maps to /trees/geographic and any other type to
        // /trees/network.
        for (ProxyObject proxyObject : handle.proxies)
        {
            if (proxyObject instanceof ProxyTree)
            {
                if (proxyObject.getTreeType() == TreeType.GEO)
                    contextBasePaths.put(proxyObject.getProxyId(), "/trees/geographic");
                else
                    contextBasePaths.put(proxyObject.getProxyId(), "/trees/network");
            }

            // Only nodes that the rules place under an existing parent are renamed and given a
            // base path.
            if (!(proxyObject instanceof ProxyBaseNode))
                continue;

            CoreNode parentNode = rules.getParentForTopLevelProxy(proxyObject, workSession);

            if (parentNode == null)
                continue;

            ProxyBaseNode proxy = (ProxyBaseNode)proxyObject;

            // A name from setNewRootName is the starting point, and it is itself made unique
            // below.
            String oldRef = rootRefNamesMap.get(proxy);  // see if it was already set
            if (oldRef == null)
                oldRef = proxy.getRefName();

            // Global refs take the rename computed above; local refs are made unique among the
            // parent's children and the names already chosen for other proxies going under the
            // same parent. Example: parent path /site with new ref pump gives the base path
            // /site/pump.
            String newRef;
            if (RefName.isGlobal(oldRef))
                newRef = globalRefsMap.get(oldRef);
            else
                newRef = parentNode.makeUniqueRefName(oldRef, "copy*_of_" + oldRef, 2, findTakenNamesForParent(parentNode, proxy));

            rootRefNamesMap.put(proxy, newRef);
            contextBasePaths.put(proxy.getProxyId(), parentNode.getPath() + "/" + newRef);
        }
    }

    /**
     * Gathers the names already picked in rootRefNamesMap for other proxies whose rules parent is
     * this very node (compared by identity), so roots pasted together under one parent don't share
     * a name; entries with a null name are skipped.
     */
    private Collection<String> findTakenNamesForParent(CoreNode parent, ProxyBaseNode ignoreFromProxy)
    {
        List<String> results = new ArrayList<String>();
        for (Map.Entry<ProxyObject, String> entry : rootRefNamesMap.entrySet())
        {
            ProxyBaseNode proxy = (ProxyBaseNode)entry.getKey();
            if (proxy == ignoreFromProxy)
                continue;

            CoreNode testParent = rules.getParentForTopLevelProxy(proxy, parent.getSession());
            if (testParent == parent && entry.getValue() != null)
                results.add(entry.getValue());
        }
        return results;
    }

    /**
     * Rewrites a stored path to its place in the pasted set. It handles a $loc prefix, a {proxyId}
     * prefix and a leading global #ref. Any other path, an unknown proxy id or a global ref
     * without a rename comes back unchanged, and null gives null.
     */
    public String resolvePath(CoreNode node, String path)
    {
        if (path == null)
            return null;

        // The exp: prefix is stripped and put back only when a node is given and its node type is
        // 7; with a null node, as resolveSourceAssociations passes, the prefix stays part of the
        // path.
        boolean isExp = (node != null && node.getNodeType() == 7 && path.startsWith("exp:"));
        if (isExp)
            path = path.substring(4);

        String rval = path;

        if (LinkTable.pathStartsWith("$loc", path))
        {
            // Takes whichever base path the HashMap yields first, which with a single pasted root
            // is that root's path, and puts it in place of the four characters of $loc.
            rval = contextBasePaths.values().iterator().next() + path.substring(4);
        }
        else if (path.length() > 0 && path.charAt(0) == '{')
        {
            // Example: {P1}/child, with P1 mapped to /trees/network, becomes /trees/network/child.
            int idx = path.indexOf("}");
            String pid = path.substring(1, idx);

            String newLocPath = contextBasePaths.get(pid);
            if (newLocPath != null)
                rval = newLocPath + path.substring(idx + 1);
        }
        else if (path.length() > 0 && path.charAt(0) == '#')
        {
            // The ref runs up to the first slash. Example: #a/b with #a renamed to #c becomes
            // #c/b, and a bare #a becomes #c.
            int pos = path.indexOf('/');
            final String ref = (pos < 0) ? path : path.substring(0, pos);
            String newRef = globalRefsMap.get(ref);
            if (newRef != null)
            {
                if (pos > 0)
                    rval = newRef + path.substring(pos);
                else
                    rval = newRef;
            }
        }

        return isExp ? "exp:" + rval : rval;
    }

    public List selectIndependantProxies()
    {
        return rules.selectIndependantProxies(handle);
    }

    /**
     * Replaces the handle with one built from the transformed structure; when there is no source,
     * the handle is kept.
     */
    public void extractStructure() throws LibraryInvalidException
    {
        Document doc = extractDoc();
        if (doc != null)
            extractHandleFromDoc(doc);
    }

    public void extractHandleFromDoc(Document doc) throws XMLInputException
    {
        handle = new ProxyHandleImpl();
        handle.fromXmlDocument(doc);
    }

    /**
     * Returns null when there is no source to read.
     */
    public Document extractDoc() throws LibraryInvalidException
    {
        if (extractor == null && structureFile == null)
            return null;

        InputStream structureStream = null;
        try
        {
            if (extractor != null)
                structureStream = extractor.getStructure();
            else
                structureStream = FileHelper.getStreamFromFile(structureFile);

            // The wrapper reports read progress and lets the user cancel; a cancel arrives as an
            // InterruptedIOException, which is an IOException and so becomes a
            // LibraryInvalidException below.
            if (feedback != null)
                structureStream = new FeedbackInputStream(feedback, structureStream);


            return getDoc(structureStream);
        }
        catch (IOException e)
        {
            throw new LibraryInvalidException("Error reading structure data", e);
        }
        catch (JDOMException e)
        {
            if (trace.general)
                trace.error("Error", e);
            throw new LibraryInvalidException("Library data is invalid: " + e.getMessage(), e);
        }
        finally
        {
            // Closes the wrapper when present, which also calls endingOperation on the feedback.
            FileHelper.closeQuiet(structureStream);
        }
    }

    /**
     * Parses the stream, then applies all the version XSLs; at verbose trace level it also writes
     * the result to proxytemp.xml in the working directory.
     */
    private Document getDoc(InputStream structureStream) throws LibraryInvalidException, IOException, JDOMException
    {
        Document doc;
        doc = applyXsls(XMLHelper.JDOMParse(structureStream,false));

        if (trace.verbose)
        {
            Format fmt = Format.getCompactFormat();
            fmt.setIndent("   ");
            fmt.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
            XMLOutputter outputter = new XMLOutputter(fmt);

            FileOutputStream os = new FileOutputStream("proxytemp.xml");
            outputter.output(doc, os);
            os.close();
            trace.info("Post XSL structure written to 'proxytemp.xml'");
        }
        return doc;
    }

    /**
     * Brings the structure XML to the server revision one step at a time, then applies the current
     * per-type and common XSLs when they exist.
     */
    private Document applyXsls(Document doc) throws LibraryInvalidException, JDOMException
    {
        int svrVersion = CJProduct.getServerRevision(); // version of server we are restoring into
        int libVersion;
        String libType;
        if (extractor != null)
        {
            libVersion = extractor.getVersion();
            libType = extractor.getType().toString();
        }
        else
        {
            // Exploded files carry their version in the root tool-version attribute; a missing or
            // non-numeric value makes parseInt throw NumberFormatException, which is not caught
            // here.
            libVersion = Integer.parseInt(doc.getRootElement().getAttributeValue("tool-version"));
            if (svrVersion < libVersion)
                throw new LibraryInvalidException("Exploded autolibs are not forward compatible");
            libType = Library.AUTOLIB_TYPE.toString();
        }

        // if, for example, we are restoring a version 9 file (revision 9) into version 7 (revision 7),
        // this does the _9_8.xsl + _8_7.xsl
        int stepVersion;
        // Downgrade XSLs are read from the library. Only the extractor case reaches this branch,
        // because the file branch throws first.
        if (svrVersion < libVersion) // stepping down from the library revision, using xsls from the library
        {
            for (stepVersion = libVersion; stepVersion > svrVersion; stepVersion--)
            {
                String filePostfix = "_" + stepVersion + "_" + (stepVersion - 1) + ".xsl";
                doc = applyLibraryXsl(doc, libType + filePostfix); // tool revisions
                doc = applyLibraryXsl(doc, "common" + filePostfix); // common tool revisions
            }
        }
        else if (svrVersion > libVersion) // stepping up to the server revision, using xsls from disk
        {
            // Example: library 7 into server 9 applies the type's _7_8 XSL, common_7_8, the type's
            // _8_9 XSL and common_8_9 from proxyXslDir, each only if its file exists.
            for (stepVersion = libVersion; stepVersion < svrVersion; stepVersion++)
            {
                String filePostfix = "_" + stepVersion + "_" + (stepVersion + 1) + ".xsl";
                doc = applyDiskXsl(doc, libType + filePostfix); // tool revisions
                doc = applyDiskXsl(doc, "common" + filePostfix); // common tool Revisions
            }
        }
        // Apply the current revision xsls for the library type and the common one, if present
        doc = applyDiskXsl(doc, libType + ".xsl");

        doc = applyDiskXsl(doc, "common.xsl");
        return doc;
    }

    /**
     * A missing XSL in the library is not an error and leaves the document unchanged; the stream
     * is closed either way.
     */
    private Document applyLibraryXsl(Document doc, String xslName) throws LibraryInvalidException, JDOMException
    {
        InputStream xslStream = null;
        try
        {
            xslStream = extractor.getXsl(xslName);
            if (xslStream == null)
                return doc;
            return XMLHelper.transform(doc, xslStream);

        }
        finally
        {
            FileHelper.closeQuiet(xslStream);
        }

    }

    /**
     * Looks in proxyXslDir; an absent file leaves the document unchanged.
     */
    private Document applyDiskXsl(Document doc, String xslName) throws JDOMException
    {
        File xslFile = new File(proxyXslDir, xslName);
        if (xslFile.exists())
            return XMLHelper.transform(doc, xslFile);
        else
            return doc;
    }

    /**
     * Resolves each queued association against the session and drops the ones that cannot work,
     * then adds the rest to their source trees, reporting failures through problemFound.
     */
    void applySourceAssociations(CoreDataSession session)
    {
        List<ResolvedProxyAssociation> resolvedAssocs = resolveSourceAssociations(session);

        ResolvedProxyAssociation[] assocs = new ResolvedProxyAssociation[resolvedAssocs.size()];

        resolvedAssocs.toArray(assocs);

        // First precheck the associations and remove any with missing targets or missing parents,
        // along with those whose parents are in turn removed
        for (int i = 0; i < assocs.length; i++)
        {
            ResolvedProxyAssociation rpa = assocs[i];

            if (rpa == null)
                continue;

            if (rpa.targetNode == null) // Equipment not present in trim so may as well remove this associations
                assocs[i] = null;
            else
            {
                if (rpa.sourceNode == null)
                {
                    assocs[i] = null;

                    problemFound(ProxyConflictConstant.SOURCE_PARENT_NOT_FOUND, rpa.targetNode,
                            "Cannot find parent \"" + rpa.source + "\" to associate in " + rpa.sourceTree.getDisplayName() + " source tree.");

                    // If child EQUs are related to this node remove their association as well.
                    removeSourceAssociations(rpa, assocs);
                }
            }
        }

        // Keep trying to add associations to the various source trees until either all associations have been added,
        // or when no associations are added, we have confirmed that no more can be added now, or ever.
        // Note that we cannot tell if an association cannot be added now which may later be able to be, so the
        // two passes needed - there is a slim chance that the first pass display no missing parents error, but
        // that the second does, but at least they don't get the problem/update duplicates.  It seems unlikely that
        // any trim would be so bad that this is likely.
        boolean didSomething = true;
        // Trace: passes repeat while some association gets added. The first pass that adds nothing
        // leaves needToComplain false, so one more pass runs, sets it, and reports each remaining
        // failure. The loop stops once a pass adds nothing with needToComplain set, and because it
        // stays set, any later pass also reports.
        boolean needToComplain = false;
        while (didSomething || !needToComplain) // until did nothing after complained
        {
            if (!didSomething)
                needToComplain = true;

            didSomething = false;
            for (int i = 0; i < assocs.length; i++)
            {
                ResolvedProxyAssociation rpa = assocs[i];
                if (rpa == null)
                    continue;

                try
                {
                    // A new RuleManager is made for each attempt, bound to that association's
                    // source tree.
                    RuleManager ruleMgr = new RuleManager(rpa.sourceTree);
                    ruleMgr.addEquipmentToSourceTree(rpa.sourceNode, (CoreEquipmentNode)rpa.targetNode);
                }
                catch (CJException ex)
                {
                    if (needToComplain)
                        problemFound(ProxyConflictConstant.SOURCE_PARENT_NOT_FOUND, rpa.targetNode, ex.getMessage());
                    continue;
                }

                // Cleared on success so that later passes skip it.
                assocs[i] = null;
                didSomething = true;
            }
        }
    }

    /**
     * Builds one resolved record per queued association, in insertion order. An association whose
     * tree is missing or unavailable is reported and left out, while source or target nodes that
     * don't resolve stay null for the precheck in applySourceAssociations.
     */
    private List<ResolvedProxyAssociation> resolveSourceAssociations(CoreDataSession session)
    {
        CoreNode trees = session.getExpectedNode("/trees");

        List<ResolvedProxyAssociation> results = new ArrayList<ResolvedProxyAssociation>(sourceAssociations.size());

        for (ProxyAssociation assoc : sourceAssociations)
        {
            ResolvedProxyAssociation resolvedAssoc = new ResolvedProxyAssociation();

            // Get the source and target paths for the association, resolving them in the context of the paste set.
            resolvedAssoc.source = resolvePath(null, assoc.getSource());
            resolvedAssoc.target = resolvePath(null, assoc.getTarget());

            String sourceRef = assoc.getType();

            // Try find the matching source tree
            try
            {
                // The association type names a child of /trees.
                CoreNode treeNode = trees.getChild(sourceRef);

                // Check that the source tree is assigned, we do not want to report missing tree if not installed.
                if (TreeType.isSourceTreeAvailable(session, treeNode.getTreeType()))
                    resolvedAssoc.sourceTree = treeNode;
            }
            catch (CoreNotFoundException ex)
            {
                // Will be null if tree not found, so no need to do anything here.
            }

            if (resolvedAssoc.sourceTree == null) // Did not find the tree
            {
                problemFound(ProxyConflictConstant.SOURCE_TREE_NOT_FOUND, null, "Cannot find source tree \"" + sourceRef + "\".");
                continue;
            }

            // Find the target Network Equipment in the paste set
            try
            {
                // resolvePath above has already moved the target path to its pasted location.
                resolvedAssoc.targetNode = session.getRoot().evalToNode(resolvedAssoc.target);
            }
            catch (CoreExpressionException e)
            {
                // Will be null if node not found, so no need to do anything here.
            }

            // Find the source parent in the source tree paste set
            try
            {
                // A null source or ~sourcetree_treeref puts the equipment directly under the tree,
                // ~sourcetree_siteref uses the target's site, and any other value is evaluated as
                // a path from the root.
                if (resolvedAssoc.source != null && !resolvedAssoc.source.equals("~sourcetree_treeref"))
                {
                    if (resolvedAssoc.source.equals("~sourcetree_siteref"))
                    {
                        // A missing target is dropped later, so leave the source node unresolved
                        if (resolvedAssoc.targetNode != null)
                        {
                            try
                            {
                                 resolvedAssoc.sourceNode = resolvedAssoc.targetNode.findMySite();
                            }
                            catch (CoreNotFoundException e)
                            {
                                problemFound(ProxyConflictConstant.SOURCE_PARENT_RELOCATED,
                                        resolvedAssoc.targetNode,
                                        "Control program " + resolvedAssoc.targetNode + " not assigned to device. " +
                                            "Source tree relationships placed directly under the " +
                                            resolvedAssoc.sourceTree.getDisplayName() + " source tree.");

                                // Falls back to the tree itself, so the association is still
                                // applied, under the tree instead.
                                resolvedAssoc.sourceNode = resolvedAssoc.sourceTree;
                            }
                        }
                    }
                    else
                        resolvedAssoc.sourceNode = session.getRoot().evalToNode(resolvedAssoc.source);
                }
                else
                    resolvedAssoc.sourceNode = resolvedAssoc.sourceTree;
            }
            catch (CoreExpressionException e)
            {
                // Will be null if node not found, so no need to do anything here.
            }

            results.add(resolvedAssoc);
        }

        return results;
    }

    /**
     * Drops each association whose source node is the given association's target node (by
     * identity), reporting it and recursing from it when it has a target, so a whole chain under a
     * missing parent goes. Each entry is nulled before recursing, so none is visited twice and the
     * recursion ends.
     */
    private void removeSourceAssociations(ResolvedProxyAssociation parentAssoc, ResolvedProxyAssociation[] assocs)
    {
        for (int i = 0; i < assocs.length; i++)
        {
            ResolvedProxyAssociation rpa = assocs[i];
            if (rpa == null)
                continue;

            if (rpa.sourceNode == parentAssoc.targetNode)
            {
                assocs[i] = null;

                if (rpa.targetNode != null)
                {
                    problemFound(ProxyConflictConstant.SOURCE_PARENT_NOT_FOUND, rpa.targetNode, "Cannot find parent \"" + rpa.source + "\" to associate in " + rpa.sourceTree.getDisplayName() + " source tree.");

                    // If child EQUs are related to this node remove their association as well.
                    removeSourceAssociations(rpa, assocs);
                }
            }
        }
    }

    /**
     * Working record for one association: the rewritten paths and the nodes they resolved to,
     * where null means not found or not resolved.
     */
    private static class ResolvedProxyAssociation
    {
        private String source;
        private CoreNode sourceNode;
        private String target;
        private CoreNode targetNode;
        private CoreNode sourceTree;
    }

    /**
     * Input stream wrapper that turns the bytes read into progress steps on the feedback and stops
     * reading once the user cancels.
     */
    public static class FeedbackInputStream extends FilterInputStream
    {
        private final static int STEP_SIZE = 10 * 1024;

        private LongOperationInteractionInterface feedback;
        private int nread = 0;
        private int nextStep = STEP_SIZE;
        /**
         * Estimated total from available() at construction; 0 if that call throws.
         */
        private int size = 0;

        public FeedbackInputStream(LongOperationInteractionInterface feedback, InputStream in)
        {
            super(in);

            try
            {
                size = in.available();
            }
            catch (IOException e)
            {
                size = 0;
            }

            this.feedback = feedback;
            // Example: an available() of 25600 bytes registers 2 steps; the division rounds down,
            // so a stream under 10 KB registers none.
            feedback.addSteps(size / STEP_SIZE);
        }

        private void doFeedback(int bytesRead) throws IOException
        {
            nread += bytesRead;
            // A loop rather than an if, so one large read that crosses several boundaries
            // completes each of them: a single read of 30720 bytes completes three steps.
            while (nread >= nextStep)
            {
                feedback.stepComplete();
                nextStep += STEP_SIZE;
            }

            // Checked after each counted read; bytesTransferred holds the total read so far, not
            // just this call.
            if (feedback.hasCancelled())
            {
                InterruptedIOException ex = new InterruptedIOException("cancelled");
                ex.bytesTransferred = nread;
                throw ex;
            }
        }

        public int read() throws IOException
        {
            int c = in.read();
            // End of stream (-1) is not counted.
            if (c >= 0)
                doFeedback(1);
            return c;
        }

        public int read(byte b[]) throws IOException
        {
            int nr = in.read(b);
            if (nr > 0)
                doFeedback(nr);
            return nr;
        }

        public int read(byte b[], int off, int len) throws IOException
        {
            int nr = in.read(b, off, len);
            if (nr > 0)
                doFeedback(nr);
            return nr;
        }

        public long skip(long n) throws IOException
        {
            long nr = in.skip(n);
            // Skipped bytes count as progress too.
            if (nr > 0)
                doFeedback((int)nr);

            return nr;
        }

        /**
         * Closes the wrapped stream, then signals the end of the long operation.
         */
        public void close() throws IOException
        {
            in.close();
            feedback.endingOperation();
        }

        public synchronized void reset() throws IOException
        {
            in.reset();
            // Works out the bytes read as the estimated size minus what is still available.
            nread = size - in.available();
        }
    }

}
