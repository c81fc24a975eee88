/*
 * Holds one operator's login, password, contact fields, role reference names and preference
 * settings apart from the core data tree, so they can be written to XML, read back, and recreated
 * in another tree. copy fills the fields from a stored operator node, and toXmlElement and
 * fromXmlElement move the same fields to and from an OPERATOR element. paste deletes any operator
 * with the same login and recreates it at the old sort position. sync updates an existing operator
 * in place, reconciling roles and taking the password only when the imported change date is newer.
 * New operators are built by createOperator, which clones the operator definition and then applies
 * info, roles and preferences from the shared roles and settings lists.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

@SuppressWarnings("HardCodedStringLiteral")
public class ProxyOperator extends ProxyObject{
	private static final CJTrace trace = new CJTrace(ProxyOperator.class);

	//attribute name constants
    private static final String LOGIN_ATTR_NAME = "login";
    /**
     * Serves both as the XML attribute name and as the expression evaluated on the operator node
     * in copy and written back in createOperator.
     */
    private static final String ATTR_PASSWORD = "password";

	/**
	 * Value of the KEY attribute, used by sync, paste and getAssociatedCoreNode to find the
	 * operator under operatorlist.
	 */
	private String login;
	private String password;

	private String homeNumber;
	private String workNumber;
	private String faxNumber;
	private String pagerNumber;
	private String cellNumber;
	private String eMail;
	private String pagerEMail;
	private String address;

	/**
	 * Kept as text; fromXmlElement supplies "false" when the element is absent.
	 */
	private String operatorExempt;
	/**
	 * Integer seconds held as text; updatePassword parses it, and fromXmlElement supplies "0" when
	 * the element is absent.
	 */
	private String passwordChangedDate;

	/**
	 * Reference names of the role nodes the operator points at; assignRoles later resolves each
	 * name as a child of /trees/config/roles.
	 */
	private List roles = new ArrayList();
	/**
	 * Flat list of alternating path and value entries: the path sits at even index i and its value
	 * at i+1, so three preference nodes give six entries; a value may be null.
	 */
	private List settings = new ArrayList();
	protected DisplayNames dispNames;

    static final String[] xmlElementNames={"OPERATOR"};

    public int getTreeType() {
        return TreeType.CFG;
    }

	/**
	 * Any missing child node raises CoreNotFoundException, which is rethrown as CopyException, so
	 * the operator node must carry every info child plus roles and preferences.
	 */
	protected void copy(CopyContextImpl context, CoreNode operator) throws CopyException {
		login = operator.getAttribute(CoreNode.KEY);
		dispNames = DisplayNames.copy(context, operator);
		try {
			password = operator.eval(ATTR_PASSWORD);

			if (trace.general)
				trace.info("Copying operator " + login);

			CoreNode infoNode = operator.getChild("home_number");
			homeNumber = infoNode.getValueString();

			infoNode = operator.getChild("work_number");
			workNumber = infoNode.getValueString();

			infoNode = operator.getChild("fax_number");
			faxNumber = infoNode.getValueString();

			infoNode = operator.getChild("pager_number");
			pagerNumber = infoNode.getValueString();

			infoNode = operator.getChild("cell_number");
			cellNumber = infoNode.getValueString();
			
			infoNode = operator.getChild("email");
			eMail = infoNode.getValueString();

			infoNode = operator.getChild("pager_email");
			pagerEMail = infoNode.getValueString();

			infoNode = operator.getChild("address");
			address = infoNode.getValueString();
			
			infoNode = operator.getChild("operator_exempt");
			operatorExempt= infoNode.getValueString();
			
			infoNode = operator.getChild("password_changed_date");
			passwordChangedDate = infoNode.getValueString();

			// Each child of roles is a reference node whose TARGET attribute points at the real
			// role; the role's reference name is stored, in sorted order.
			List myRoles = operator.getChild("roles").getSortedChildren();
			Iterator rolesIt = myRoles.iterator();
	        while (rolesIt.hasNext()) {
                CoreNode role = (CoreNode)rolesIt.next();
                role = role.getCoreNodeAttribute(CoreNode.TARGET);
                String roleRefName = role.getReferenceName();
                roles.add(roleRefName);
	        }

            final CoreNode preferencesNode = operator.getChild("preferences");
            // Records each node depth-first as a pair: its path relative to preferencesNode, then
            // its value, then its sorted children; a node with one child yields two pairs, the
            // parent's first.
            TreeWalker settingsWalker = new TreeWalker(){
                protected void process(CoreNode node) throws Exception {
                    settings.add(node.getRelativePath(preferencesNode));
                    settings.add(node.getValueString());
                    walkChildrenList(node.getSortedChildren());
                }
            };
            try{
                // Starting the walker on each top-level child rather than on preferencesNode keeps
                // the preferences node itself out of the settings list.
                Iterator it = preferencesNode.getSortedChildren().iterator();
                while (it.hasNext()){
                    CoreNode node = (CoreNode)it.next();
                    settingsWalker.start(node);
                }
            }catch (TreeWalkerException e) {
                // Unwraps the walker's cause so the CopyException reports the underlying error,
                // not the wrapper.
                Throwable orig = e.getCause() != null ? e.getCause() : e;
                throw new CopyException("Unexpected error during operators copy: " + orig.getMessage(), orig);
            }

        } catch (CoreNotFoundException e) {
			String msg = "Error getting operator information:";
			if(trace.general) trace.error(msg,e);
			throw new CopyException(msg+e.getMessage(), e);
		} catch (CoreExpressionException e) {
			String msg = "Error getting operator information:";
			if(trace.general) trace.error(msg,e);
			throw new CopyException(msg+e.getMessage(), e);
		}
	}

    /**
     * The passed parent is replaced by the operatorlist node looked up through its session, so
     * only the session of the argument matters.
     */
    protected void sync(SyncContextImpl context, CoreNode parent) throws PasteException {
		CoreDataSession session = parent.getSession();
		parent = session.getExpectedNode("/trees/config/operators/operatorlist");

		// check for existing operator with login name
		if (parent.hasChildByAttribute(CoreNode.KEY, login)) {
            //If the operator exists we will not change the login name; the info is updated
            //and the password only if the imported one was changed later.
            //We will add the roles that dont exists, remove the roles that don't exist in the
            //import, update the prefs.
            try{
                CoreNode operator = parent.getChildByAttribute(CoreNode.KEY, login);
                updateOperatorInfo(operator);
                updatePassword(operator);
                CoreNode rolesNode = operator.getChild("roles");
                List refs = rolesNode.getSortedChildren();
                // mustHaveRoles is the same list object as roles, so each matched name is removed
                // from roles itself; after the loop only names the existing operator lacks remain.
                List mustHaveRoles = roles;//this is the roles in the import file.
                // Existing references whose target name is in the import are kept, and the rest
                // are deleted; e.g. existing {A,B} and imported {B,C} delete A, keep B and leave C
                // to assign.
                for(Iterator it = refs.iterator(); it.hasNext(); ){
                    CoreNode refNode = (CoreNode)it.next();
                    CoreNode currentRole = refNode.getCoreNodeAttribute(CoreNode.TARGET);
                    String roleRefName = currentRole.getReferenceName();
                    if (mustHaveRoles.contains(roleRefName)){
                        mustHaveRoles.remove(roleRefName);//we dont need to process this any more
                    }else{
                        refNode.delete();
                    }
                }
                CoreNode configRolesBase = session.getExpectedNode("/trees/config/roles");
                // Creates references for the imported roles left after matching; names that do not
                // exist are reported, not thrown.
                assignRoles(operator, mustHaveRoles, configRolesBase, rolesNode, context);
                
                updatePreferences(operator, context);
                //make audit trail entry.
				context.auditChange("Updated operator " + login, operator);
            } catch (CoreNotFoundException e) {
                String msg = "Error performing Operators Sync: ";
				trace.error(msg, e);
				throw new PasteException(msg + e.getMessage(), e);
            } catch (CoreDatabaseException e) {
				String msg = "Sync: Exception deleting existing node: ";
				trace.error(msg, e);
				throw new PasteException(msg + e.getMessage(), e);
			}
		} else {
			// no previous node, create new operator
			createOperator(parent, -1, context);
		}
	}

	protected void paste(PasteContextImpl contextImpl, CoreNode parentNode) throws PasteException {
		if (trace.general)
			trace.info("Pasting operator " + login);

		parentNode = parentNode.getSession().getExpectedNode("/trees/config/operators/operatorlist");

        // Sentinel -1 means no previous operator existed, so the clone keeps its default sort.
        int oldSort = -1;
		//See if there is a node already with the same 'key' if so, delete it
		if (parentNode.hasChildByAttribute(CoreNode.KEY, login)) {
			try{
				CoreNode old = parentNode.getChildByAttribute(CoreNode.KEY, login);
                // Sort is read before delete so the replacement takes the removed operator's
                // position in the list.
                oldSort = old.getSort();
				old.delete();
			} catch (CoreDatabaseException e) {
				String msg = "Paste: Exception deleting existing node: ";
				if(trace.general) trace.error(msg,e);
				throw new PasteException(msg+e.getMessage(), e);
			}
		}
		createOperator(parentNode, oldSort, contextImpl);
	}

    private void createOperator(CoreNode parentNode, int oldSort, PasteContextImpl contextImpl) throws PasteException {
		CoreNode master = parentNode.getSession().getExpectedNode("/defs/core/operatorlist/operator");
		String referenceName = null;
		// administrator and anonymous keep their login as reference name; any other login gets a
		// unique name made by makeUniqueRefName from "operator".
		if (login.equals("administrator") || login.equals("anonymous"))
			referenceName = login;
		else
			referenceName = parentNode.makeUniqueRefName("operator");
		CoreNode operator = master.clone(parentNode, referenceName);
        if (oldSort != -1){
            operator.setSort(oldSort);
        }
        dispNames.paste(contextImpl, operator);
		try {
			operator.setAttribute(CoreNode.KEY, login);
			// Writes the password through the same expression copy used to read it.
			operator.evalAndSet(ATTR_PASSWORD, password);
		} catch (CoreExpressionException e) {
			throw new PasteException("Error performing Operators paste of password: " + e.getMessage(), e);
		} catch (CJDataValueException e) {
			throw new PasteException("Error performing Operators paste of password: " + e.getMessage(), e);
		}

		// password_changed_date is not set on this path; only updatePassword in sync writes it.
		try {
            updateOperatorInfo(operator);

            CoreNode rolesNode = operator.getChild("roles");
			CoreNode configRolesBase = parentNode.getSession().getExpectedNode("/trees/config/roles");
            assignRoles(operator, roles, configRolesBase, rolesNode, contextImpl);
		} catch (CoreNotFoundException e) {
			throw new PasteException("Error performing Operators paste: " + e.getMessage(), e);
		}

		updatePreferences(operator, contextImpl);
        // Only a sync context gets an audit entry; a plain paste records none.
        if (contextImpl instanceof SyncContextImpl){
            SyncContextImpl sync = (SyncContextImpl) contextImpl;
            //make audit trail entry.
            sync.auditChange("Added new operator " + login, operator);
        }
    }

    /**
     * Replaces the password only when the imported date is strictly later than the stored one:
     * stored 1000 and imported 1200 overwrite both password and date, while imported 1000 leaves
     * both unchanged. A null imported date skips the check.
     */
    private void updatePassword(CoreNode operator) throws CoreNotFoundException{

        if (passwordChangedDate != null){
            CoreNode pw = operator.getChild("password");
            CoreNode pwChangedDate = operator.getChild("password_changed_date");
            int dateInSeconds = pwChangedDate.getIntAttribute(CoreNode.VALUE);
            // fromXmlElement defaults this to "0", so an import without PW-CHANGED-DATE never
            // replaces a stored password whose date is zero or more.
            int newDateInSeconds = Integer.parseInt(passwordChangedDate);
            if (newDateInSeconds > dateInSeconds){
                pw.setRawValueString(password);
                ((CoreIntegerNode)pwChangedDate).setValue(newDateInSeconds);
            }
        }
    }

    /**
     * Copies each contact field onto the child of the same name; a missing child aborts with
     * CoreNotFoundException before later fields are written.
     */
    private void updateOperatorInfo(CoreNode operator) throws CoreNotFoundException {
        CoreNode operatorHomeNumber = operator.getChild("home_number");
        operatorHomeNumber.setValueString(homeNumber);

        CoreNode operatorWorkNumber = operator.getChild("work_number");
        operatorWorkNumber.setValueString(workNumber);

        CoreNode operatorFaxNumber = operator.getChild("fax_number");
        operatorFaxNumber.setValueString(faxNumber);

        CoreNode operatorPagerNumber = operator.getChild("pager_number");
        operatorPagerNumber.setValueString(pagerNumber);

        CoreNode operatorCellNumber = operator.getChild("cell_number");
        operatorCellNumber.setValueString(cellNumber);

        CoreNode operatorEmail = operator.getChild("email");
        operatorEmail.setValueString(eMail);

        CoreNode operatorPagerEmail = operator.getChild("pager_email");
        operatorPagerEmail.setValueString(pagerEMail);

        CoreNode operatorAddress = operator.getChild("address");
        operatorAddress.setValueString(address);

        CoreNode operExempt = operator.getChild("operator_exempt");
        operExempt.setValueString(operatorExempt);

    }

    /**
     * A missing preferences node is fatal, since every setting path is resolved relative to it.
     */
    private void updatePreferences(CoreNode operator, PasteContextImpl contextImpl) throws PasteException {
        CoreNode targetNode = null;
        try{
            targetNode = operator.getChild("preferences");
        }catch(CoreNotFoundException e){
            throw new PasteException("Invalid data after creation of operator.  Error: " + e.getMessage(),e);
        }
        if(settings != null){
			for(int i=0; i<settings.size(); i+=2){
				String path = (String)settings.get(i);
				String value = (String)settings.get(i+1);
                try{
                    // Each path is evaluated relative to the preferences node; validation runs
                    // before the write, so an invalid value aborts the whole paste with nothing
                    // written for that setting.
                    CoreNode node = targetNode.evalToNode(path);
                    node.validate(CoreNode.VALUE, value);
                    node.setValueString(value);
                } catch (CJDataValueException e) {
                    throw new PasteException("Error performing Operators paste: " + e.getMessage(), e);
		        } catch (CoreExpressionException e){
                    String msg = " The preference setting "+ path + " does not exist in the system. Setting will be dropped.";    
                    if(trace.general){
                        trace.error(msg, e);
                    }
                    contextImpl.problemFound(ProxyConflictConstant.PREFERENCE_DOES_NOT_EXIST, targetNode, msg);
                }
            }
        }
    }

    /**
     * For each name, looks up the role as a child of configRolesBase and adds a new reference
     * child pointing at it; a missing role is reported and the rest are still assigned.
     */
    private void assignRoles(CoreNode operator, List rolesNames, CoreNode configRolesBase, CoreNode rolesNode, PasteContextImpl contextImpl) {
        for(Iterator it = rolesNames.iterator(); it.hasNext();){
            String roleName = (String)it.next();
            try{
                CoreNode role = configRolesBase.getChild(roleName);
                CoreNode roleRef = rolesNode.createNewChild();
                roleRef.setCoreNodeAttribute(CoreNode.TARGET, role);
            }catch(CoreNotFoundException e){
                String msg = "Role "+ roleName +" not assigned to operator because it does not exist.";
                contextImpl.problemFound(ProxyConflictConstant.ROLE_NOT_FOUND,operator, msg);
            }
        }
    }

    protected CoreNode getAssociatedCoreNode(CoreDataSession session) throws CoreNotFoundException {
        CoreNode operatorsNode = session.getExpectedNode("/trees/config/operators/operatorlist");
        // Resolves the live operator by login within operatorlist.
        return operatorsNode.getChildByAttribute(CoreNode.KEY,login);
    }

    public String getXmlElementName () { return xmlElementNames[0]; }

/**
 * Generate XML element for <OPERATOR>, with the login and password as attributes
 * and the contact details, role references and preference settings as children.
 */
    protected void toXmlElement(Element baseElem) {
		// Superclass fields are written first, then the operator's own attributes and children.
		super.toXmlElement(baseElem);
		
		if(trace.general) trace.info("Creating XML for operator "+login+".");
		
		baseElem.setAttribute(LOGIN_ATTR_NAME, login);
		baseElem.setAttribute(ATTR_PASSWORD, password);
		dispNames.toXmlElement(baseElem);
		JDomHelper.addChildWithText(baseElem, "HOME-NUMBER", homeNumber);
		JDomHelper.addChildWithText(baseElem, "WORK-NUMBER", workNumber);
		JDomHelper.addChildWithText(baseElem, "FAX-NUMBER", faxNumber);
		JDomHelper.addChildWithText(baseElem, "PAGER-NUMBER", pagerNumber);
		JDomHelper.addChildWithText(baseElem, "CELL-NUMBER", cellNumber);
		JDomHelper.addChildWithText(baseElem, "EMAIL", eMail);
		JDomHelper.addChildWithText(baseElem, "PAGER-EMAIL", pagerEMail);
		JDomHelper.addChildWithText(baseElem, "ADDRESS", address);
		JDomHelper.addChildWithText(baseElem, "OPERATOR-EXEMPT", operatorExempt);
		JDomHelper.addChildWithText(baseElem, "PW-CHANGED-DATE", passwordChangedDate);
		// One ROLE-REFERENCE element per role, in list order, which fromXmlElement reads back in
		// the same order.
		for(int i=0; i<roles.size(); i++){
            String roleRefName = (String)roles.get(i);
            JDomHelper.addChildWithText(baseElem, "ROLE-REFERENCE", roleRefName);
        }
        
        if(settings != null){
			for(int i=0; i<settings.size(); i+=2){
				String path = (String)settings.get(i);
				String value = (String)settings.get(i+1);
				Element settingElem = JDomHelper.addChild(baseElem, "SETTING");
				settingElem.setAttribute("expression", path);
				// A null value is marked by value-is-null instead of empty text, so fromXmlElement
				// can restore null apart from "".
				if(value != null) settingElem.setText(value);
				else settingElem.setAttribute("value-is-null", "true");
            }
        }
    }

/**
 * Parse XML element for <OPERATOR>, as written by toXmlElement.
 */
	protected void fromXmlElement(Element baseElem) throws XMLInputException {
		if(trace.general) trace.info("Reading XML for "+login);

		super.fromXmlElement(baseElem);
		
		// login is read here, after the trace line above, so that line logs the value held before
		// this read.
		login = baseElem.getAttributeValue(LOGIN_ATTR_NAME);
		password = baseElem.getAttributeValue(ATTR_PASSWORD);
		dispNames = DisplayNames.fromXmlElement(baseElem);

		Element el = baseElem.getChild("HOME-NUMBER");
		// A missing optional element defaults to "" so updateOperatorInfo still has a string to
		// write.
		homeNumber = el!=null ? el.getTextTrim() : "";
		
		el = baseElem.getChild("WORK-NUMBER");
		workNumber = el!=null ? el.getTextTrim() : "";
		
        workNumber = baseElem.getChildTextTrim("WORK-NUMBER");
        if (workNumber == null){
            workNumber = "";
        }
        
		el = baseElem.getChild("FAX-NUMBER");
		faxNumber = el.getTextTrim();

		el = baseElem.getChild("PAGER-NUMBER");
		pagerNumber = el.getTextTrim();
		
		el = baseElem.getChild("CELL-NUMBER");
		cellNumber = el.getTextTrim();
		
		el = baseElem.getChild("EMAIL");
		eMail = el.getTextTrim();
			
		el = baseElem.getChild("PAGER-EMAIL");
		pagerEMail = el!= null ? el.getTextTrim() : "";

		el = baseElem.getChild("ADDRESS");
		address = el.getTextTrim();
		
		el = baseElem.getChild("OPERATOR-EXEMPT");
		operatorExempt = el!=null ? el.getTextTrim() : "false";

		el = baseElem.getChild("PW-CHANGED-DATE");
		passwordChangedDate = el!=null ? el.getTextTrim() : "0";
		
		List roleList = baseElem.getChildren("ROLE-REFERENCE");
		// roles is replaced only when references are present; otherwise the current list is left
		// as it is.
		if(!roleList.isEmpty()){
            roles = new ArrayList(roleList.size());
			for(Iterator it=roleList.iterator();it.hasNext();){
				Element elem = (Element)it.next();
				String aRole = elem.getTextTrim();
				roles.add(aRole);
			}
		}

		List elList = baseElem.getChildren("SETTING");
		if(!elList.isEmpty()){
			// Capacity is twice the SETTING count because each element adds a path and a value.
			settings = new ArrayList(elList.size() * 2);
			for(Iterator it=elList.iterator(); it.hasNext();){
				Element elem = (Element)it.next();
				String path = elem.getAttributeValue("expression");
				String value = null;
				// value stays null when the element carries value-is-null="true", mirroring
				// toXmlElement.
				if(!"true".equals(elem.getAttributeValue("value-is-null")))
					value = elem.getTextTrim();
				settings.add(path);
				settings.add(value);
			}
		}
    }
}
