package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnBuffer;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnExtDataFormatTable;
import com.callazo.green.comm.ccn.CcnLangTextTable;
import com.callazo.green.comm.ccn.CcnMenuTable;
import com.callazo.green.comm.ccn.CcnPocDataTable;
import com.callazo.green.comm.ccn.CcnPocDefTable;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.comm.ccn.CcnTableType;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.comm.ccn.NackException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.UserSession;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 *  Controller for discovering tables for a driver node.
 */
public class TableDiscovery
{
	private static final CJTrace trace = new CJTrace(TableDiscovery.class);

	private UserSession userSession;
	private String path;

	/**
	 * Constructor.
	 *
	 * @param userSession - User's session
	 * @param path        - Device or driver node path
	 */
	public TableDiscovery(UserSession userSession, String path)
	{
		this.userSession = userSession;
		this.path = path;
	}

	/**
	 * Sort tables by type and name.
	 */
	private static class TableNameComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			CcnTable table1 = (CcnTable)o1;
			CcnTable table2 = (CcnTable)o2;
			
			int catid1 = getTypeId(table1.getType());
			int catid2 = getTypeId(table2.getType());
			if (catid1 != catid2)
				return (catid1 < catid2) ? -1 : 1;
			return table1.getName().compareTo(table2.getName());
		}
	}


	/**
	 * Discover all the tables for a particular driver node path and deals with
	 * the audit trails.
	 *
	 * @throws CJException - Handles all errors
	 */
	public void discover(DiscoveryObserver adObserverInstance) throws CJException
	{
		discover(adObserverInstance, true, true, true);
	}
	
	
	/**
	 * Discover all the tables for a particular driver node path and deals with 
	 * the audit trails.
	 *
	 * @throws CJException - Handles all errors
	 */
	public void discover(DiscoveryObserver adObserverInstance, boolean discoverTables, boolean discoverExtra, boolean discoverMenus) throws CJException
	{
		// Runs every step in one data session and commits only if the observer has not cancelled.
		// On cancel nothing is committed and the session is still closed.
		long startTime = System.currentTimeMillis();
		adObserverInstance.start();
		CoreDataSession session = null;
		AuditLog auditLog = null;
		try
		{
			session = CoreDataSession.open(userSession, CoreDataSession.OPEN_WRITABLE);
			// Session auditing is off here; the per-node details are written to the AuditLog
			// transaction opened below instead.
			session.setAuditEnabled(false);
			
			CoreNode loc = session.getRoot().evalToNode(path);
			CoreNode driver;
			// A device location is resolved to its driver. Any other location is rejected before
			// the connection is looked up.
			if (loc.isInCategory(1048576))
				driver = loc;
			else if (loc.isInCategory(134221824))
				driver = ((CoreHWDevice) loc).getDriver();
			else
				throw new CJException("Location should be device or driver node");
				
			// The connection is found through the driver's site, so the site must have a child of
			// type 600.
			CcnIPConnection conn = (CcnIPConnection)getCcnIpConnection(driver);
			if (conn == null)
				throw new CJException("Ccn IP connection is not started");
			
			// Discover only driver node
			if (!driver.isInCategory(1048576))
				throw new CJException("Location should be a driver node");
		
			CJService myservice = conn.getClientService();
			if (myservice == null)
				throw new CJException("Service for Ccn IP connection is not found");

			// The audit transaction starts only after all the checks above pass, so a rejected
			// path leaves no audit entry.
			auditLog = AuditLog.beginTransaction(session.getOperator(), driver, "Discovering tables.. ");
			CcnDiscoveryHelper helper = new CcnDiscoveryHelper((CcnClientService)myservice);
			try
			{
				if(discoverTables) // discover tables
					discoverTablesHelper(driver, auditLog, helper, adObserverInstance);
				
				// Bus and address come from the driver's grandparent and parent. The address
				// lookup throws if the parent has no MAC address.
				int bus = getBusFromDriver(driver);
				int addr = getAddressFromDriver(driver);

				// Extended tables are discovered before language tables, so a NACK during the
				// extended step also skips the language tables.
				if(discoverExtra)
				{
					// a NACK from the controller skips the remaining extra discovery
					try
					{
						discoverExtendedTables(helper, bus, addr, adObserverInstance, driver, auditLog);// discover extended tables
						discoverLanguageTables(helper, bus, addr, adObserverInstance, driver, auditLog); //discover name lists
					}
					catch (NackException e){
						
					}
					
				}
				// Menus are discovered whether or not the extra discovery ended in a NACK.
				if(discoverMenus) 
					discoverMenuTables(helper, bus, addr, adObserverInstance, driver, auditLog); // discover menus

				// Cancellation is checked only once all steps have run, and this is the only place
				// the session is committed.
				if (!adObserverInstance.hasCancelled())
				{
					auditLog.addDetail("Discovering tables complete for " + driver.getDisplayPath());
					auditLog.flush();
					session.commit();
					adObserverInstance.complete();
				}
				else
				{
					adObserverInstance.operationHasBeenCanceled();
				}
			}
			catch (CJException e)
			{
				// Rewraps any CJException and keeps its message and cause.
				throw new CJException(e.getMessage(), e);
			}
		}
		catch (CoreDatabaseException e)
		{
			throw new CJException(e.getMessage(), e);
		}
		finally
		{
			// The audit log is closed before the session. Both are null-checked because opening
			// either one can fail.
			if (auditLog != null)
				auditLog.close();
			if (session != null)
				session.close();
		}
		// Timing is printed only when discovery ends without an exception.
		printOutTimestamp(startTime," Total time to discover tables");
	}


	/**
	 * This method handles discovery of the tables under a driver node and the audit trail.
	 *
	 * @param driver - The driver node to be discovered
	 * @param auditLog - Audit used by system
	 * @param helper - Discovery helper
	 * @param adObserverInstance - Discovery observer
	 * @throws CJException - Handles all errors
	 */
	private void discoverTablesHelper(CoreNode driver, AuditLog auditLog, CcnDiscoveryHelper helper, DiscoveryObserver adObserverInstance) throws CJException
	{
		// Every type-617 child is removed first, so rediscovery replaces the tables rather than
		// duplicating them. Menu item nodes share type 617 and are removed here too.
		deleteTablesUnderDriver(driver);

		int bus = getBusFromDriver(driver);
		int addr = getAddressFromDriver(driver);
		
		final int MAX_TABLES = 100;
		long startTime = System.currentTimeMillis();
		// Requests tables starting at index 0, at most MAX_TABLES (100) of them.
		List tables = helper.getTableList(bus, addr, 0, MAX_TABLES, new TableObserver(adObserverInstance));
		printOutTimestamp(startTime," to get (comm) "+tables.size()+" tables");
		
		// Sorting fixes the creation order: by category, then by name.
		Collections.sort(tables, new TableNameComparator());
		
		startTime = System.currentTimeMillis();
		Iterator iter = tables.iterator();
		while (iter.hasNext())
		{
			CcnTable table = (CcnTable)iter.next();
			if (trace.detail) trace.info("Working on: " + table.getName());
			
			CoreNode catNode = findOrMakeTableCategoryNode(driver, table, auditLog);
			// A POC definition table becomes a group node with its data tables under it. Every
			// other table becomes a single table node.
			if ((Object) table instanceof CcnPocDefTable)
				makePocTableNode(catNode, table, auditLog);
			else
				makeTableNode(catNode, table, auditLog);
		}
		printOutTimestamp(startTime," to create (db) "+tables.size()+" tables");
	}

	/**
	 * This function will discover all the language tables and makes a list
	 * node with a child node for each string.
	 *
	 * @param helper - Discovery helper
	 * @param bus - Network node
	 * @param addr - CCN address
	 * @param adObserverInstance - Discovery observer
	 * @param driver - Driver that is being discovered
	 * @param audit - Audit used by system
	 * @throws CJException - Handles all errors
	 */
	private void discoverLanguageTables(CcnDiscoveryHelper helper, int bus, int addr, DiscoveryObserver adObserverInstance, CoreNode driver, AuditLog audit) throws  CJException
	{
		long startTime = System.currentTimeMillis();
		List langTables = helper.getLanguageTableList(bus, addr, 0, new TableObserver(adObserverInstance));
		printOutTimestamp(startTime," to get (comm) "+langTables.size()+" language tables");
			
		// Numbers the language tables from 1 for both the reference name and KEY. For example, the
		// third table becomes langTable_3 with KEY 3.
		int j = 1;
		startTime = System.currentTimeMillis();
		// Old lists are deleted only after the new list has been fetched, so a failed fetch leaves
		// the existing lists in place.
		deleteLanguageTableNodes(driver);
		Iterator iter = langTables.iterator();
		while(iter.hasNext())
		{
			CcnLangTextTable lt = (CcnLangTextTable) iter.next();
			// The table is uploaded before any of its text is read.
			lt.uploadTable();

			if(trace.general)
			{
				trace.info("Creating language table node " + j);
			}
			
			CoreNode listNode = driver.createChild((short) 503, "langTable_" + j);
			listNode.setIntAttribute(CoreNode.KEY, j++);
			listNode.setValueString(lt.getName());
			int i;
			// Stores at most 240 strings and stops at the first empty one. Afterwards i equals the
			// number of strings stored; for example, if entry 5 is empty, i is 5.
			for(i=0;i<240;i++)
			{
				String value = lt.getTextAtPosition(i);
				if(value.length() == 0) 
					break;
				
				CoreNode stringNode = listNode.createChild((short) 407, "string_" + i);
				stringNode.setIntAttribute(CoreNode.KEY, i);
				stringNode.setValueString(value);
			}
			if(trace.detail)
			{
				trace.info("Completed adding " + i + " strings to the list node " + listNode + ".");
			}
			audit.addDetail("Created language list " + listNode.getReferenceName() + " with " + i + " entries.");
		}
		printOutTimestamp(startTime," to create (db) "+langTables.size()+" language tables");
	}

	/**
	 * This function uploads the menu tables and creates the menu structure nodes.
	 *
	 * @param helper -- Discovery (helper) CcnDiscoveryHelper
	 * @param bus  -- CcnNetwork
	 * @param addr -- CCN address
	 * @param observer -- Discovery observer
	 * @param driver  -- The driver node we in regards to discovering
	 * @param audit -- Audit
	 * @throws CJException -- Handles all errors
	 */
	private void discoverMenuTables(CcnDiscoveryHelper helper, int bus, int addr, DiscoveryObserver observer, CoreNode driver,
	                                AuditLog audit) throws CJException
	{
		long startTime = System.currentTimeMillis();
		List menuTables = helper.getMenuTableList(bus, addr, new TableObserver(observer));
		printOutTimestamp(startTime," to get (comm) "+menuTables.size()+" menu tables");
		
		startTime = System.currentTimeMillis();
		// Old menu nodes are deleted only after the menu list has been fetched.
		deleteMenuTableNodes(driver);
		Iterator<CcnMenuTable> iter = menuTables.iterator();
		while(iter.hasNext())
		{
			CcnMenuTable lt = iter.next();
			lt.uploadTable();

			if(trace.general)
			{
				trace.info("Creating menu table nodes ... ");
			}
			// Top-level items of every menu table are created directly under the driver and named
			// by their menu position.
			createMenuChildren(driver, lt.getMenuItemList());
			audit.addDetail("Created menu structure. ");
		}
		printOutTimestamp(startTime," to create (db) "+menuTables.size()+" menu tables");
	}

	/**
	 * Delete menu table nodes
	 *
	 * @param driver - The driver node we in regards to discovering
	 * @throws CoreDatabaseException - Handles all errors
	 */
	private void deleteMenuTableNodes(CoreNode driver) throws CoreDatabaseException
	{
		// Only type-617 children whose reference name contains "menuitem" are removed; table
		// category nodes are kept.
		List children = driver.getChildrenByType((short) 617);
		Iterator iter = children.iterator();
		while(iter.hasNext())
		{
			CoreNode node = (CoreNode)iter.next();
			if(node.getReferenceName().indexOf("menuitem")!=-1)
				node.delete();
		}
	}

	/**
	 * Makes parent/child relationship between attributes and children. Recursive
	 * function to build whole menu structure.
	 *
	 * @param root -- Parent node
	 * @param lt -- The list we have to iterate over
	 * @throws CJException - Handles all errors
	 */
	private void createMenuChildren(CoreNode root, List lt) throws CJException
	{
		// For every item in the list, define the node type and create the attributes.
		Iterator iter = lt.iterator();
		// Recurses for each submenu, so the node depth follows the menu structure.
		while(iter.hasNext())
		{
			// items with a submenu become menu nodes, the others become table references
			CcnMenuTable.CcnMenuItem mi = (CcnMenuTable.CcnMenuItem) iter.next();
			// Figure out which type of object this is
			if(mi.hasSubMenu())
			{
				// Add display name node
				String refName = "menuitem_" + mi.getMenuItemPosition();
				CoreNode menuNode = makeNode(root, "/defs/master/carrier/menuitem", refName, mi.getText());
				
				if(trace.detail)
				{
					trace.info("Completed adding node " + menuNode + ".");
				}
				
				createMenuChildren(menuNode, mi.getSubMenu());
			}
			else
			{
				// Add table node
				String refName = "menuitem_" + mi.getMenuItemPosition();
				CoreNode menuNode = makeNode(root, "/defs/master/carrier/table_ref", refName, mi.getText());
				if(trace.detail)
				{
					trace.info("Completed adding node " + menuNode + ".");
				}
				menuNode.setDisplayName(mi.getText());
				// Type, instance and POC instance identify the table this reference points to.
				menuNode.setIntAttribute(CoreNode.TABLE_TYPE, mi.getTableType());
				menuNode.setIntAttribute(CoreNode.INSTANCE_NUMBER, mi.getTableInstance());
				menuNode.setIntAttribute(CoreNode.POC_INSTANCE, mi.getPocTableInstance());
			}
		}
	}

	/**
	 * Delete name language lists under the current driver
	 *
	 * @param driver - Node to be deleted
	 * @throws CoreDatabaseException - Handles all errors
	 */
	private void deleteLanguageTableNodes(CoreNode driver) throws CoreDatabaseException
	{
		// Removes every type-503 child, which is the node type the langTable_ lists are created
		// with.
		List children = driver.getChildrenByType((short) 503);
		Iterator iter = children.iterator();
		while(iter.hasNext())
		{
			CoreNode node = (CoreNode)iter.next();
			node.delete();
		}
	}

	/**
	 * Discover extended tables
	 *
	 * @param helper - Discovery Helper
	 * @param bus - Network number
	 * @param addr - CCN address
	 * @param adObserverInstance - Discovery Observer
	 * @param driver - Driver node
	 * @param audit - Audit used by system
	 * @throws CJException - Handles all errors
	 */
	private void discoverExtendedTables(CcnDiscoveryHelper helper, int bus, int addr, DiscoveryObserver adObserverInstance, CoreNode driver, AuditLog audit) throws CJException
	{
		long startTime = System.currentTimeMillis();
		List extendedTables = helper.getExtendedTableList(bus, addr, 0, new TableObserver(adObserverInstance));
		printOutTimestamp(startTime," to get (comm) "+extendedTables.size()+" extended tables");
		
		startTime = System.currentTimeMillis();
		// set up the extended tables
		Iterator iter = extendedTables.iterator();
		while(iter.hasNext())
		{
			CcnExtDataFormatTable dt = (CcnExtDataFormatTable)iter.next();
			dt.uploadTable();

			// An entry's position in this list gives the instance number, counted from 1.
			List instances = dt.getInstanceList(); // get list of extended tables
			// get matching data block number for the extended table instance
			for(int i = 0; i < instances.size();i++)
			{	
				try
				{
					Object db = instances.get(i);
					// Null entries and entries that are not blocks are skipped but still use up an
					// instance number.
					if(db != null)
					{
						if(db instanceof CcnBlock)
						{
							CcnBlock block = (CcnBlock) db;

							int instance = i + 1;
							int type = dt.getType(); // extended table types are offset by 0x70 from their data table types
							if(trace.general)
							{
								trace.info("Looking for existing table (" +  (type - 0x70) + "," + instance + ").");
							}

							// attach extended tables to the parent table denoted as type and instance
							CoreNode tableNode = findTable(driver, type - 0x70, instance);
							/** Got the table node so now I need to delete all the decisions and directors under
							 *  the existing table node, and replace them with the newly discovered items */
							if(trace.detail)
							{
								trace.info("Deleting existing extended table entries under this table " + tableNode);
							}
							// Old decisions are removed first, so repeated discovery does not
							// duplicate them.
							deleteExistingExtendedTables(tableNode);
							CcnBuffer buf = block.getBuffer();
							int decisionNumber = 0;
							// I need to read until the end of the buffer is reached. Each decision is 4 bytes
							while(buf.hasMore() && buf.getBufferSize() >= 4)
							{
								byte[] directors = buf.readBytes(4);
								// a decision whose first byte is 0 gets no node but still counts
								if(directors[0] != 0)
								{
									CoreNode decision = tableNode.createChild((short) 406, "decision_" + decisionNumber);
									decision.setIntAttribute(CoreNode.KEY, decisionNumber);
									String value = CJIO.byteArrayToString(directors);
									decision.setValueString(value);
									decisionNumber++;
								}
								else
									decisionNumber++;
							}
						}
					}
				}
				catch (CoreNotFoundException e)
				{
					// No data table matches this extended table instance
					if(trace.on)
					{
						trace.error("Extended table of type=" + dt.getType() + " does not have a corresponding data " +
							"table of instance " + (i + 1) + ".", e);
					}
				}
			}
		}
		printOutTimestamp(startTime," to create (db) "+extendedTables.size()+" extended tables");
		// This detail is added once, even when no extended table produced a node.
		audit.addDetail("Created extended table nodes. ");
	}

	/**
	 * Deletes the extended table entries that already exist for a particular
	 * table so things don't get duplicated. By taking this approach table with deleted
	 * or modified entries will be corrected.
	 *
	 * @param tableNode - Used to access all the children
	 * @throws CoreDatabaseException - Handles all errors
	 */
	private void deleteExistingExtendedTables(CoreNode tableNode) throws CoreDatabaseException
	{
		List children = tableNode.getChildrenByType((short) 406);
		Iterator iter = children.iterator();
		while(iter.hasNext())
		{
			CoreNode node = (CoreNode)iter.next();
			node.delete();
		}
	}

	/**
	 * Clear all table nodes from a particular driver.
	 *
	 * @param driver - Deletes the children's nodes
	 * @throws CoreDatabaseException - Handles all errors
	 */
	private void deleteTablesUnderDriver(CoreNode driver) throws CoreDatabaseException
	{
		List children = driver.getChildrenByType((short) 617);
		Iterator iter = children.iterator();
		while(iter.hasNext())
		{
			CoreNode node = (CoreNode)iter.next();
			node.delete();
		}
	}

	/**
	 * Find network number for driver node.
	 *
	 * @param driver - Core Driver Node
	 * @return the bus number associated with this driver node
	 */
	private int getBusFromDriver(CoreNode driver)
	{
		// Expects the hierarchy driver -> device -> network; the cast fails for any other parent.
		CoreNetwork netNode = (CoreNetwork)driver.getParent().getParent();
		return netNode.getNetworkNumber();
	}

	/**
	 * Find CCN address for driver node.
	 *
	 * @param driver - Core Driver Node
	 * @return the CCN address associated with this node
	 * @throws CJException - Handles all errors
	 */
	private int getAddressFromDriver(CoreNode driver) throws CJException
	{
		// The parent device holds the MAC_ADDRESS attribute used as the CCN address.
		CoreNode node = driver.getParent();
		if (node.hasAttribute(CoreNodeConstants.MAC_ADDRESS))
			return node.getIntAttribute(CoreNodeConstants.MAC_ADDRESS);
		else
			throw new CJException("Device " + node + " doesn't have MAC address");
	}


	/**
	 * Handle POC tables by creating stubbed out TABLE_GRP nodes and places all
	 * the data tables under them.
	 *
	 * @param catNode - Parent node
	 * @param table - Current table
	 * @param audit - Audit used by system
	 * @throws CJException - Handles all errors
	 */
	private void makePocTableNode(CoreNode catNode, CcnTable table, AuditLog audit)
		throws CJException
	{
		// A POC definition with no data tables creates nothing, not even a group node.
		List dataTables = ((CcnPocDefTable)(Object)table).getDataTables();
		if (dataTables.size() == 0)
			return;
		
		// Get data table type for display
		CcnPocDataTable anyTable = (CcnPocDataTable)dataTables.get(0);
		int dataTableType = anyTable.getDataTableType();
		
		// When isEnglish is true, no nodes at all are created for this POC table.
		boolean isEnglish = (table.getType() == CcnTableType.POC_USER_CONFIG) && (dataTableType == CcnTableType.TIME_SCHEDULES);

		if (!isEnglish)
		{
			String refName = catNode.makeUniqueRefName("table_grp");
			CoreNode pocDef = makeNode(catNode, "/defs/master/carrier/poc_table_grp", refName, table.getName());
			pocDef.setIntAttribute(CoreNode.INSTANCE_NUMBER, table.getInstance());
			pocDef.setIntAttribute(CoreNode.TABLE_TYPE, table.getType());
			audit.addDetail("Created table definition " + pocDef.getDisplayName());

			// Sort data tables under this POC to make ordering more predictable.
			Collections.sort(dataTables, new TableNameComparator());

			Iterator iter = dataTables.iterator();
			while (iter.hasNext())
			{
				CcnPocDataTable childTable = (CcnPocDataTable)iter.next();
				makeTableNode(pocDef, childTable, audit);
			}
		}
	}


	/**
	 * Create a table node.
	 *
	 * @param catNode - Table grouping node
	 * @param table - The table node to be created
	 * @param audit - Audit used by system
	 * @throws CJDataValueException - If an attribute can't be set
	 * @throws CoreExpressionException - If the prototype can't be found
	 */
	private void makeTableNode(CoreNode catNode, CcnTable table, AuditLog audit)
			throws CJDataValueException, CoreExpressionException
	{
		// The reference name is made unique within the category node.
		String refName = catNode.makeUniqueRefName("table");
		CoreNode newTable = makeNode(catNode, "/defs/master/carrier/table", refName, table.getName());
		newTable.setIntAttribute(CoreNode.INSTANCE_NUMBER, table.getInstance());
		newTable.setIntAttribute(CoreNode.TABLE_TYPE, table.getType());
		// Only POC data tables carry a block number.
		if (table instanceof CcnPocDataTable)
		{
			int blockNumber = ((CcnPocDataTable)table).getDataBlockNumber();
			newTable.setIntAttribute(CoreNode.BLOCK_NUMBER, blockNumber);
		}
		audit.addDetail("Created table " + newTable.getDisplayName());

	}


	/**
	 * Search for a particular table.
	 *
	 * @param driver - Driver that is being discovered
	 * @param type - The type of table
	 * @param instance - The table number
	 */
	private CoreNode findTable(CoreNode driver, int type, int instance) throws CoreNotFoundException
	{
		// Both instance and type must match because one category holds several types; for example,
		// 0x10 and 0x14 both map to 3.
		int catid = getTypeId(type);
		CoreNode categoryNode = driver.getChild("tabletype_" + catid);

		List children = categoryNode.getChildren();
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			CoreNode table = (CoreNode)iter.next();
			if(table.getIntAttribute(CoreNode.INSTANCE_NUMBER) == instance && table.getIntAttribute(CoreNode.TABLE_TYPE) == type)
				return table;
		}
		throw new CoreNotFoundException("Can't find table under " + categoryNode + " of instance " + instance + " and type " + type);
	}

	/**
	 * Find or make nodes for tables.
	 *
	 * @param driver - The driver we are trying to discover
	 * @param table - The table that we are searching by
	 * @return back the table node or grouping node
	 */
	private CoreNode findOrMakeTableCategoryNode(CoreNode driver, CcnTable table, AuditLog audit)
		throws CJDataValueException, CoreExpressionException
	{
		// There is one category node per category id, created by the first table of that category.
		// For example, 0x12 and 0x15 share tabletype_2.
		int catid = getTypeId(table.getType());
		if (driver.hasChild("tabletype_" + catid))
			return driver.getExpectedChild("tabletype_" + catid);

		CoreNode newCatNode = makeNode(driver, "/defs/master/carrier/table_section_" + catid, "tabletype_" + catid, null);
		audit.addDetail("Created new table category " + newCatNode.getDisplayName());
		return newCatNode;
	}


	/**
	 * Make a node given a prototype.
	 *
	 * @param parent - Parent to be created from
	 * @param referenceName - The reference of the child
	 * @param prototypePath - The pathway for the prototype
	 * @param displayName - The display name for the child
	 * @return the new created node
	 */
	private CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName, String displayName)
		throws CoreExpressionException, CJDataValueException
	{
		// The prototype path is resolved relative to the parent, and the clone is placed under the
		// parent.
		CoreNode prototype = parent.evalToNode(prototypePath);
		CoreNode child = prototype.clone(parent, referenceName);
		// With a null display name, the clone keeps the prototype's display name.
		if (displayName != null)
			child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
		return child;
	}


	/**
	 * Deal with ccn type.
	 *
	 * @param tableType    - Converts a number to a category number
	 * @return look up the category number
	 */
	protected static int getTypeId(int tableType)
	{
		// Unlisted types map to 0, so they share tabletype_0 and the prototype table_section_0.
		switch (tableType)
		{
		case CcnTableType.USER_CONFIG: case CcnTableType.POC_USER_CONFIG: return 3;
		case CcnTableType.STATUS: return 1;
		case CcnTableType.MAINTENANCE: case CcnTableType.POC_MAINTENANCE: return 2;
		case CcnTableType.SERVICE_CONFIG: case CcnTableType.POC_SERVICE_CONFIG: return 4;
		case CcnTableType.SET_POINT: case CcnTableType.POC_SET_POINT: return 5;
		case CcnTableType.ALARM_HISTORY: return 7;
		case CcnTableType.TIME_SCHEDULES: return 6;
		case CcnTableType.MENU_TABLE: return 8;
		}
		return 0;
	}
	
	private static Connection getCcnIpConnection(CoreNode driver) throws CoreNotFoundException, ConnectionException
	{
		CoreNode site = driver.findMySite();
		CoreNode crNetwork = site.getChildByType((short) 600);
		return ConnectionManager.getConnection(crNetwork);
	}
	
	private void printOutTimestamp(long startTime, String msg)
	{
		// Timing output appears only in the developer product.
		if(CJProduct.isDeveloper())
			System.out.println(System.currentTimeMillis()-startTime+"ms "+msg);
	}

	/**
	 * Hands the discovery helper's table callbacks on to the discovery observer.
	 */
	private static class TableObserver implements CcnTableDiscoveryObserver
	{
		private final DiscoveryObserver observer;

		TableObserver(DiscoveryObserver observer)
		{
			this.observer = observer;
		}

		public void start() { observer.start(); }

		public void attempt(String table) { observer.attempt(table); }

		public void update(String message) throws CJException { observer.update(message); }

		public void complete() { observer.complete(); }

		public void setCancelled(boolean b) { if (b) observer.operationHasBeenCanceled(); }

		public boolean hasCancelled() { return observer.hasCancelled(); }

		public void operationHasBeenCanceled() { observer.operationHasBeenCanceled(); }
	}
}
