/*
 * Runs a copy operation. A CopyRules set chooses which nodes to copy, proxies for them are
 * gathered into a ProxyHandleImpl, and the result is written as an XML structure, either into a
 * library through a LibraryInserter or to a plain file. getTopLevelNodes must run first, since it
 * builds the path-to-pid map that addProxy, makeRelocatablePath and fixContextPathsForMerge read.
 * ensure copies referenced objects once per category and id, and insertComponent adds component
 * files. insertStructure finishes the run: it serialises the handle, adds matching stylesheets and
 * completes the one progress step the constructor registered.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryInserter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class CopyContextImpl extends ContextBase implements CopyContext {
	private LibraryInserter inserter;
	private File structureFile;
	CopyRules rules;
	int lastIdNum = 0;
	private Map<String, String> contextBasePaths;

	/**
	 * Revision stamped into the generated XML; bumpMinServerRevision can only raise it above this
	 * starting value of 6 and ignores lower values.
	 */
	private int minServerRevision = 6;

	CopyContextImpl(LibraryInserter inserter, CopyRules filter, ProxyConflict conflictReporter,
	                LongOperationInteractionInterface feedback) {
		this(filter, conflictReporter, feedback);
		this.inserter = inserter;

        // Registers the single step that insertStructure completes once the structure has been
        // written.
        if ((inserter != null) && (feedback != null)) {
            feedback.addSteps(1);
        }
    }

    CopyContextImpl(File structureFile, CopyRules filter, ProxyConflict conflictReporter,
	                LongOperationInteractionInterface feedback) {
		this(filter, conflictReporter, feedback);
		this.structureFile = structureFile;

        if ((structureFile != null) && (feedback != null)) {
            feedback.addSteps(1);
        }
    }

    CopyContextImpl(CopyRules filter, ProxyConflict conflictReporter,
                    LongOperationInteractionInterface feedback) {
        super(new ProxyHandleImpl(), conflictReporter, feedback);
        rules = filter;
    }

    void addProxy(CoreNode forNode, ProxyObject proxy) {
	    // A top-level node keeps the pid chosen in the rules, so paths made relative to it stay
	    // valid; any other proxy keeps its own id.
	    String pid = contextBasePaths.get(forNode.getPath());
        if (pid != null) {
            proxy.setProxyId(pid);
        }
        handle.proxies.add(proxy);
    }

    public ProxyHandle getProxyHandle() {
        return handle;
    }

    public boolean hasAssociationRule(CopyRules.AssociationType associationRule) {
        return rules.hasRule(associationRule);
    }


    public boolean hasSpecialMergeRule() {
        return rules.hasSpecialMergeRule();
    }

    public List<CoreNode> selectGeneralObjects(CoreDataSession session) {
        return rules.selectGeneralObjects(session);
    }

    public List<CoreNode> getTopLevelNodes(CoreDataSession session) {
        Map<String, CoreNode> topLevelNodes = rules.getTopLevelNodes(session);
        // The rules map pid to node; here that map is inverted into node path to pid, so paths can
        // be looked up when proxies are added or made relocatable.
        contextBasePaths = new HashMap<String, String>(topLevelNodes.size());
        for (Map.Entry<String, CoreNode> entry : topLevelNodes.entrySet()) {
            String pid = entry.getKey();
            CoreNode node = entry.getValue();
	        contextBasePaths.put(node.getPath(), pid);
        }
		return new ArrayList<CoreNode>(topLevelNodes.values());
    }

    public List<CoreNode> filterCoreNodes(CoreNode parent) {
        return rules.filterCoreNodes(parent);
    }

    public <E> void insertComponent(ComponentType<E> type, E data, ProxyObject forProxy) throws CopyException {
        try {
            if ((inserter != null) && (data != null)) {
                List<File> files = type.findFiles(data);
                // Each missing file is reported as a MISSING_COMPONENT problem and dropped through
                // the iterator. The component is still inserted with whatever files remain, even
                // none.
                for (Iterator<File> it = files.iterator(); it.hasNext();) {
                    File file = it.next();
                    if (!file.exists()) {
                        problemFound(ProxyConflictConstant.MISSING_COMPONENT, null, "Cannot find needed component " + file.getPath());
                        it.remove();
                    }
                }
                inserter.insertComponent(type, type.getName(data), files);
            }
        } catch (LibraryCreationException e) {
            throw new CopyException(e.getMessage(), e);
        } catch (IOException e) {
            String msg = "Error inserting component " + type + ':' + data;
            throw new CopyException(msg, e);
        }
    }

    public void insertStructure() throws LibraryCreationException {
        // If both targets are set, the inserter is used. Stylesheets are added only for a library,
        // and stepComplete pairs with the step added in the constructor.
        if (inserter != null || structureFile != null) {
            Document doc = handle.toXmlDocument(minServerRevision);
            Format format = Format.getCompactFormat().setIndent("   ");
            format.setTextMode(Format.TextMode.PRESERVE);
            XMLOutputter outputter = new XMLOutputter(format);

            OutputStream ostream = null;
            try {
                if (inserter != null) {
                    ostream = inserter.getStructureOutputStream();
                }
                else {
                    ostream = new BufferedOutputStream(new FileOutputStream(structureFile));
                }

                outputter.output(doc, ostream);
            } catch (IOException e) {
                throw new LibraryCreationException("Could not create library data: " + e.getMessage(), e);
            }
            finally {
                // Closes the stream for either target, including the inserter's stream, and
                // swallows any error from closing.
                FileHelper.closeQuiet(ostream);
            }
            if (inserter != null) {
                insertXsls();
            }
            stepComplete();
        }
    }


    public void insertXsls() throws LibraryCreationException {
        String libType = inserter.getType().toString();
        // Picks include stylesheets named for common or for the library type, e.g. common_3_1.xsl.
        // It needs a non-null inserter, since it reads the inserter's type.
        List<File> includes = FileHelper.findFiles(proxyXslIncludeDir, "(common|"+libType+")_\\d*_\\d*\\.xsl", false);
        for (File xslFile : includes) {
            inserter.insertXsl(xslFile);
        }
    }

    public String makeRelocatablePath(CoreNode node, String path) {
	    // if this is an expression, then only the real part will match the path
	    boolean isExp = node.getNodeType() == 7 && path.startsWith("exp:");
	    if (isExp) {
		    path = path.substring(4);
	    }

	    // use the contextBasePath map to find the ID of the object that this node is under
	    String rval = path;
	    // Worked case: if LinkTable.pathStartsWith accepts base path /a/b, mapped to pid1, for
	    // path /a/b/c, the result is {pid1}/c. The first matching entry in the map's iteration
	    // order wins, and a path with no match is returned unchanged.
	    for (Map.Entry<String, String> entry : contextBasePaths.entrySet()) {
		    String basePath = entry.getKey();
		    if (LinkTable.pathStartsWith(basePath, path)) {
			    rval = "{" + entry.getValue() + "}" + path.substring(basePath.length());
			    break;
		    }
	    }

	    // if this was an expression, prepend that type info
	    return isExp ? "exp:"+rval : rval;
    }

	/**
	 * Proxies created by ensure, keyed by category and id joined with a dash; e.g. category sched
	 * and id 12 give sched-12.
	 */
	private Map<String, ProxyObject> ensuredProxies = new HashMap<String, ProxyObject>();

    void ensure(ProxyObject forProxy, CoreNode node, String cat, String id) throws CopyException {
	    if (inserter != null) {
		    String fullId = cat + '-' + id;
	        ProxyObject proxy = ensuredProxies.get(fullId);
			// The proxy is stored before copying, so a nested ensure for the same key during copy
			// reuses it instead of creating another. If the copy fails, the entry is removed so a
			// later call can try again.
			if (proxy == null) {
		        proxy = ProxyFactory.createProxy(node);
				ensuredProxies.put(fullId, proxy);
		        try {
			        proxy.copy(this, node);
		        } catch (CopyException e) {
			        ensuredProxies.remove(fullId);
			        throw e;
		        }

				// If an equal proxy is already in the handle, that existing one is used for the
				// reference, so the handle holds it only once.
				int idx = handle.proxies.indexOf(proxy);
				if (idx == -1) {
			        handle.proxies.add(proxy);
				} else {
					proxy = handle.proxies.get(idx);
				}
	        }
	        forProxy.addReferencedID(proxy.generateId(this));
        }
    }

    @Override
    public void addSteps(int numberOfSteps) {
        super.addSteps(numberOfSteps);
    }

    public void bumpMinServerRevision(int revision) {
        if (revision > minServerRevision) {
            minServerRevision = revision;
        }
    }

	public void fixContextPathsForMerge(CoreDataSession session) {
		Map<String,String> newMap = new HashMap<String,String>();
		// For each base path, the path of the enclosing equipment node is added with the same pid.
		// Entries whose equipment is not found are skipped, and the original paths remain in the
		// map.
		for (Map.Entry<String,String> entry : contextBasePaths.entrySet()) {
			String path = entry.getKey();
			CoreNode node = session.getExpectedNode(path);
			try {
				node = node.findMyEquipment();
				newMap.put(node.getPath(), entry.getValue());
			} catch (CoreNotFoundException ignored) {
			}
		}
		contextBasePaths.putAll(newMap);
	}
}
