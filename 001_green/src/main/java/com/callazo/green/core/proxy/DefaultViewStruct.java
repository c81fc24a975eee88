/*
 * Captures a node's default-view action settings during copy, stores them as DEFAULT-VIEW-STRUCT
 * XML elements, and writes them back onto a node during paste. copyList picks the source of the
 * settings. A node in category 8192 has its subtree walked, and each setting is keyed by a
 * relative-path expression; any other node has only its own default action info read. Each
 * ActionInfo becomes one instance through copy, which also registers its action category with the
 * copy context. pasteList replays each instance through paste, which resolves the expression
 * against the target node, marks the action as the default view and saves. Empty results travel as
 * null lists rather than empty ones.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJShowActionInfoVersionMismatchException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class DefaultViewStruct 
{
	/**
	 * Path, relative to the copied node, of the node whose action set held this setting: "" for
	 * the copied node itself, null when copied without the walker. toXml drops it when null or
	 * empty, so "" comes back as null, and paste treats both alike.
	 */
	private String expression;
	private String uiType;
	private String action;
	private String actionCategory;
	private String actionInstance;
	private String facet;
	
	/**
	 * Returns null instead of an empty list when no default action info is found; pasteList and
	 * toXmlElement both accept null.
	 */
	public static List copyList(CopyContextImpl context, ProxyObject forProxy, CoreNode node) throws CopyException {
		List viewList = new ArrayList();
		// Nodes in category 8192 collect settings from the whole subtree; other nodes use only
		// their own action set.
		if (node.isInCategory(8192)) {
			Map defActMap = new HashMap();
			try {
				// The walker fills defActMap in place, mapping each expression to that node's list
				// of ActionInfo.
				new MapBuilderTreeWalker(node, defActMap).process(node);
			}
			catch (Exception e) {
				throw new CopyException( "Could not copy default view information for " + node.getFullPath() + ". Message:"
						+ e.getMessage());
			}
			Set entrySet = defActMap.entrySet();
			Iterator it = entrySet.iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				String expression = (String)entry.getKey();
				Iterator iterator = ((List)entry.getValue()).iterator();
				while (iterator.hasNext()) {
					ActionInfo info = (ActionInfo)iterator.next();
					DefaultViewStruct dvs = new DefaultViewStruct();
					// copy uses this manager only to look up the action's categories node and, in
					// error messages, the location path.
					dvs.copy(context, forProxy, new ActionSetFileManager(node), info, expression);
					viewList.add(dvs);
				}
			}
		}
		else {
			ActionSetFileManager fileManager = new ActionSetFileManager(node);
			List defActInfoList = fileManager.getAllDefaultActionInfo();
			
			// The presized list replaces the one allocated above, so the null check on return
			// still works on this branch.
			viewList = new ArrayList(defActInfoList.size());
			Iterator it = defActInfoList.iterator();
			while (it.hasNext()) {
				ActionInfo fileInfo = (ActionInfo)it.next();
				DefaultViewStruct dvs = new DefaultViewStruct();
				dvs.copy(context, forProxy, fileManager, fileInfo, null);
				viewList.add(dvs);
			}
		}
		
		return (!viewList.isEmpty()) ? viewList : null;
	}
	
    // walks the tree below a node and collects the default action info of each node found, keyed by relative path
    private static class MapBuilderTreeWalker extends TreeWalker {
        /**
         * Root node against which every relative-path key is computed.
         */
        final private CoreNode equipmentNode;
        private Map map;   

		/**
         * Initialize the walker with the starting CoreNode
         * <p>
         * @param equip	 the starting core node
         * @param map a mapping of expression strings to lists of {@link ActionInfo} objects
         */
        public MapBuilderTreeWalker(CoreNode equip, Map map) {
            equipmentNode = equip;
            // Given a null map, the walker fills a private map that the caller cannot reach.
            this.map = (map == null) ? new HashMap() : map;
        }

		/**
		 * Only nodes in category 16 with at least one default action add an entry; the root is
		 * keyed by "", and any other node by its path relative to the root. walkChildrenList runs
		 * for every node, so descendants are visited even when their parent is outside category
		 * 16.
		 */
		protected void process(CoreNode node) throws Exception {

			if (node.isInCategory(16)) {
				List currentDefActInfoList = new ActionSetFileManager(node).getAllDefaultActionInfo();
				if (!currentDefActInfoList.isEmpty()) {
					if ( node.equals(equipmentNode) )
						map.put("", currentDefActInfoList);
					else
						map.put(node.getRelativePath(equipmentNode), currentDefActInfoList);
				}
			}
			walkChildrenList(node.getChildren());
		}
    }
	
	/**
	 * A null list does nothing. Instances paste in order, and each saves its own file, so an
	 * exception partway leaves the earlier ones written.
	 */
	public static void pasteList(PasteContextImpl context, CoreNode node, List viewFileList) throws PasteException {
		if (viewFileList != null) {
			Iterator it = viewFileList.iterator();
			while (it.hasNext()) {
				DefaultViewStruct viewFile = (DefaultViewStruct)it.next();
				viewFile.paste(context, node);
			}
		}
	}
	
	public static void toXmlElement(Element elem, List viewFileList) {
		if (viewFileList != null) {
			Iterator it = viewFileList.iterator();
			while ( it.hasNext() ) {
				DefaultViewStruct viewFile = (DefaultViewStruct)it.next();
				viewFile.toXml(JDomHelper.addChild(elem, "DEFAULT-VIEW-STRUCT"));
			}
		}
	}
	
	/**
	 * Returns null when there are no DEFAULT-VIEW-STRUCT children, mirroring copyList.
	 */
	public static List fromXmlElement(Element elem) throws XMLInputException {
		List viewElems = elem.getChildren("DEFAULT-VIEW-STRUCT");
		if (!viewElems.isEmpty()) {
			List returnList = new ArrayList(viewElems.size());
			Iterator it = viewElems.iterator();
			while (it.hasNext()) {
				Element viewEl = (Element)it.next();
				DefaultViewStruct viewFile = new DefaultViewStruct();
				viewFile.fromXml(viewEl);
				returnList.add(viewFile);
			}
			return returnList;
		}
		else
			return null;
	}
	
	private void copy(CopyContextImpl context, ProxyObject forProxy, ActionSetFileManager fileManager, ActionInfo actionInfo, String expression) throws CopyException {
		this.expression = expression;
		// Only the first UI type is kept, so getUiTypes must hold at least one entry.
		this.uiType = (String)actionInfo.getUiTypes().get( 0 );
		this.action = actionInfo.getAction();
		this.actionCategory = actionInfo.getActionCategory();
		this.actionInstance = actionInfo.getActionInstance();
		this.facet = actionInfo.getFacet();
		
		try {
			// When the action has a categories node, the child named by actionCategory is recorded
			// with the context under the key "actionCategory"; when there is none, the dependency
			// is skipped.
			CoreNode categoryNode = fileManager.getCategoriesNode(action);
			if (categoryNode != null) {
				CoreNode actionCatNode = categoryNode.getChild(actionCategory);
				context.ensure( forProxy, actionCatNode, "actionCategory", actionCategory );
			}
		} catch (CoreNotFoundException e) {
			throw new CopyException( "Missing required category of view info for " + fileManager.getLocationCoreNode().getFullPath() + ".  Message: " + e.getMessage() );
		}
	}
	
	private void paste(PasteContextImpl context, CoreNode node) throws PasteException {
		try {
			//Use the node the expression points to, if there is one
			ActionSetFileManager fileManager = null;
			// The node's own action set is used when the node is outside category 8192 or the
			// expression is null or empty; otherwise the expression, for example a relative path
			// "a/b", is evaluated from the node to reach the descendant that owned the setting.
			if (!node.isInCategory(8192) || (expression == null || "".equals(expression)))
				fileManager = new ActionSetFileManager(node); 
			else
				fileManager = new ActionSetFileManager(node.evalToNode(expression));
			
			// Rebuilds an ActionInfo from the stored fields. Any field missing from the XML reads
			// as null and is rejected here, and the base URL is set to "".
			class PasteDefaultViewInfo extends ActionInfo {
				PasteDefaultViewInfo(String action, String actionCategory, String actionInstance, String facet, String uitype) throws CJParameterException {
					if (action == null || actionCategory == null || actionInstance == null || facet == null || uitype == null)
						throw new CJParameterException("Invalid definition of a default view.");
					this.setAction(action);
					this.setActionCategory(actionCategory);
					this.setActionInstance(actionInstance);
					this.setFacet(facet);
					this.addUiType(uitype);
					this.setBaseUrl("");
				}
			}
			
			PasteDefaultViewInfo actionInfo = new PasteDefaultViewInfo(action, actionCategory, actionInstance, facet, uiType);
			
			// The setting takes effect only once save writes the changed action set.
			fileManager.changeValue("true", ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);
			fileManager.save();
		}
		catch (CJDataValueException e) {
			throw new PasteException("Error creating default view info for " + node.getFullPath() + ".  Message: " + e.getMessage());
		} catch (CJParameterException e) {
			throw new PasteException("Error creating default view info for " + node.getFullPath() + ".  Message: " + e.getMessage());
		} catch (CoreExpressionException e) {
			// An expression that no longer resolves is reported as a conflict rather than thrown,
			// so pasteList carries on with the remaining instances.
			context.problemFound(ProxyConflictConstant.EQ_MISSING_EXPECTED_CHILD, node, expression);
		} catch (CJShowActionInfoVersionMismatchException e) {
			throw new PasteException("Error creating default view info for " + node.getFullPath() + ".  Message: " + e.getMessage());
		}
	}
	
	private void toXml(Element elem) {
		if (expression != null && !"".equals(expression))
			elem.setAttribute("expression", expression);
		JDomHelper.addChildWithText(elem, "ACTION", action);
		JDomHelper.addChildWithText(elem, "ACTION-CATEGORY", actionCategory);
		JDomHelper.addChildWithText(elem, "ACTION-INSTANCE", actionInstance);
		JDomHelper.addChildWithText(elem, "FACET", facet);
		JDomHelper.addChildWithText(elem, "UI-TYPE", uiType);
	}
	
	private void fromXml(Element elem) throws XMLInputException {
		
		// getChildTextTrim returns trimmed text, or null when the child element is absent.
		expression = elem.getAttributeValue("expression");
		action = elem.getChildTextTrim("ACTION");
		actionCategory = elem.getChildTextTrim("ACTION-CATEGORY");
		actionInstance = elem.getChildTextTrim("ACTION-INSTANCE");
		facet = elem.getChildTextTrim("FACET");
		uiType = elem.getChildTextTrim("UI-TYPE");		
	}
}
