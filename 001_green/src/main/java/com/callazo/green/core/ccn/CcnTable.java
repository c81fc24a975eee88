/*
 * Loads one CCN table from the field for a table node, exposes its contents as rows, and sends
 * queued writes back on commit. getTable resolves a table reference node to its real table node,
 * opens a connection session, reads bus and address from the device, and fetches the comm table.
 * It then builds alarm, schedule or point rows depending on the kind of table returned. Point rows
 * are linked to the rows they depend on and are flagged as decision points using the device
 * model's CCN properties. Forced and auto points are queued and are only sent by commit; commit
 * and makeFresh first restore a dropped connection.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAlarm;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnPocDataTable;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnSchedulePoint;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CcnTable
{
    private static final CJTrace trace = new CJTrace(CcnTable.class);

    /**
     * The table as read from the field; the name, type, instance and number getters all delegate
     * to it, so it must be set before getName or makeRowId is used.
     */
    private com.callazo.green.comm.ccn.CcnTable commTable;
    /**
     * Made unmodifiable in init. It holds CcnAlarmRow, CcnScheduleRow or CcnPointRow objects in
     * field order, so a row's index matches the dependency indexes reported by points.
     */
    private List rows;
    /**
     * Queue of ForcedPointInfo entries waiting for commit, which sends them in insertion order and
     * then empties the queue.
     */
    private List forcedPoints = new ArrayList();

    private ConnectionSession connSession;
    private CcnServiceHelper serviceHelper;

    /**
     * Network number taken from the device's parent and MAC address taken from the device; every
     * field write in commit is addressed with this pair.
     */
    private int bus;
    private int address;

    /**
     * Set in init when at least one point row is attached as a dependency of another row.
     */
    private boolean hasDependencies;

    private List<CcnProperties> props; //has proprietary CCN info that will tell us if a CcnPoint is a decision point or not
    private boolean decisionPointChanged; //set once a decision point has been changed

    /**
     * Maps each generated row id to its row. It is filled alongside the rows list, so getRow
     * returns null for ids this table never made.
     */
    private HashMap<String,CcnRow>  rowMap;

    /**
     * The only way to obtain a table; all loading happens in init, so a returned table already has
     * its connection open and its rows built.
     */
    public static CcnTable getTable(CoreNode tableNode) throws CcnException
    {
        CcnTable table = new CcnTable();
        table.init(tableNode);
        return table;
    }

    private void init(CoreNode tableNode) throws CcnException
    {

        if(tableNode.getNodeType() == 618)    //if we have a table reference node we need to go back to the actual table and use it on the rest of the operations
            tableNode = getRealTableNode(tableNode);          //we now have the real table using the table ref to identify it for us.

        // After a reference has been resolved the node must be a real table node; anything else
        // stops here, before any connection is opened.
        if(tableNode.getNodeType() != 604)
        {
            throw new CcnException(tableNode+" must be a CRTABLE node type, but is a "+NodeType.toString(tableNode.getNodeType())+".");
        }

        try
        {
            // Opened before anything reads the connection, and released later by close.
            connSession = ConnectionManager.connectTo(tableNode);
        }
        catch(ConnectionException e)
        {
            throw new CcnException("Error getting table for "+tableNode+". Reason: "+e.getMessage(), e);            
        }


        rowMap = new HashMap<String,CcnRow>();


        CcnClientService service = (CcnClientService)connSession.getConnection().getClientService();
        serviceHelper = new CcnServiceHelper(service);

        CoreNode device = null;
        try
        {
            device = tableNode.findMyDevice();
        }
        catch(CoreNotFoundException e)
        {
            throw new CcnException("Cannot find device for "+tableNode+". Reason: "+e.getMessage(), e);
        }

        bus = device.getParent().getIntAttribute(CoreNode.NETWORK_NUMBER);
        address = device.getIntAttribute(CoreNode.MAC_ADDRESS);
        int type = tableNode.getIntAttribute(CoreNode.TABLE_TYPE);
        int instance = tableNode.getIntAttribute(CoreNode.INSTANCE_NUMBER);

        //get the CCN variables from the device, this will be used to determine if a CcnPoint is a decision point
        try
        {
            // A failure here is reported to the user and leaves props empty, so isDecisionPoint
            // returns false for every point instead of the whole table failing to load.
            CcnPropertiesQuery query = new CcnPropertiesQuery();
            props = query.getCcnProperties(((CoreCcnHWDevice)device).getModelNumber());
        }
        catch(Exception e) //dont need to fail completely here just because of any problems determinig decision point stuff
        {
            tableNode.getSession().getUserSession().notifyUserOfError(ErrorNumber.UNKNOWN_SYSTEM_ERROR,"Error determining decision points for this table. " + e.getMessage());
            props = Collections.emptyList();
        }
		
		//need to put an array of director bytes here to be passed to the table		
		Object [] directorBytes = getArrayOfDirectorBytes(tableNode);
			
        //obtain and array of language text node children
		Object [] langText = getArrayOfLangText(tableNode.getParent().getParent());
		
		//get the current metric setting from the config node.
		CoreNode useMetricNode = tableNode.getSession().getExpectedNode("/trees/config/system/ccn_settings/use_metric");	
		boolean useMetric = useMetricNode.getBooleanAttribute(CoreNode.VALUE);
		
		
        // The POC instance path is taken only when the parent carries a TABLE_TYPE and the table's
        // own type is a POC instance type. It locates the table by the parent's type and instance
        // plus the table's block number; otherwise bus, address, type and instance alone are used.
        try
        {
            CoreNode parent = tableNode.getParent();
            if (parent.hasAttribute(CoreNode.TABLE_TYPE) && com.callazo.green.comm.ccn.CcnTable.isPOCInstanceType(type)) {
                int pocType = parent.getIntAttribute(CoreNode.TABLE_TYPE);
                int pocInstance = parent.getIntAttribute(CoreNode.INSTANCE_NUMBER);
                int blocknum = tableNode.getIntAttribute(CoreNode.BLOCK_NUMBER);
                commTable = serviceHelper.getPOCInstanceTable(bus, address, pocType, pocInstance, type, instance,
                        blocknum);
            }
            else {
                commTable = serviceHelper.getTable(bus, address, type, instance);
            }

            List ourRows = new ArrayList();
            
            // Exactly one branch runs, chosen by the kind of table returned. Each row id comes
            // from the current row count, so ids run "<name>_row_0", "<name>_row_1" and so on;
            // makeRowId calls getName, which needs commTable already set.
            if (commTable.isAlarmTable()) {
                List alarmsList = commTable.getAlarmList();
                for (Object alarmItem : alarmsList) {
                    CcnAlarm alarm = (CcnAlarm) alarmItem;
                    String rowId = makeRowId(ourRows.size());
                    CcnRow newRow = new CcnAlarmRow(alarm, this, rowId);
                    ourRows.add(newRow);
                    rowMap.put(rowId, newRow);
                }
            }
            else if (commTable.isScheduleTable()) {
                // Schedule points are read without director bytes, language text or the metric
                // setting.
                List pointsList = commTable.getPointList(false, null, null, false);
                for (Object pointItem : pointsList) {
                    CcnSchedulePoint point = (CcnSchedulePoint) pointItem;
                    String rowId = makeRowId(ourRows.size());
                    CcnRow newRow = new CcnScheduleRow(point, rowId);
                    ourRows.add(newRow);
                    rowMap.put(rowId, newRow);
                }
            }
            else
            {
                // Standard points receive the director bytes, language text and metric flag
                // gathered above.
                List pointsList = commTable.getPointList(directorBytes,langText, useMetric);
                for (Object pointItem : pointsList) {
                    CcnPoint point = (CcnPoint) pointItem;
                    String rowId = makeRowId(ourRows.size());
                    CcnRow newRow = new CcnPointRow(point, this, isDecisionPoint(point),rowId);
                    ourRows.add(newRow);
                    rowMap.put(rowId, newRow);
                }

                // Second pass, run once all rows exist. A point's dependency is an index into
                // ourRows, and the dependent row is registered on the row at that index: a point
                // reporting 3 is added to the fourth row, and -1 means no dependency.
                for (Object ourRow : ourRows) {
                    CcnPointRow row = (CcnPointRow) ourRow;
                    int depIndex = row.getPoint().getDependency();
                    if (depIndex != -1) {
                        try {
                            CcnPointRow depRow = (CcnPointRow) ourRows.get(depIndex);
                            depRow.addDependency(row);
                            hasDependencies=true;
                        }
                        catch (IndexOutOfBoundsException e) {
                            tableNode.getSession().getUserSession().notifyUserOfError(ErrorNumber.UNKNOWN_FIELD_ERROR, "Encountered dependency on an unknown row: number " + depIndex);
                        }
                    }
                }
            }

            // Reached only when the whole read succeeds; on a CJException the table is never
            // returned and the caller gets a CcnException instead.
            rows = Collections.unmodifiableList(ourRows);
        }
        catch(CJException e)
        {
            throw new CcnException("Error communicating to field. Reason: "+e.getMessage(), e);
        }
    }

    /**
     * Combines the table name with the row's position; for example a table named "TBL" and
     * position 2 give "TBL_row_2".
     */
    private String makeRowId(int rowNumber)
    {
        return getName()+"_row_"+rowNumber;
    }

    /**
     * Returns null for an id that this table did not generate.
     */
    public CcnRow getRow(String rowId)
    {
        return rowMap.get(rowId);
    }


    /*checks to see if the current CcnPoint has a proprietary CCN variable property indicting that it is of a decision point type*/
    private boolean isDecisionPoint(CcnPoint point) throws CcnException{

        // The point name, the table name and both property names are trimmed, so padding does not
        // prevent a match. The first property whose table name and point name both match marks a
        // decision point, and an empty props list always yields false.
        try{
            String pointName = point.getName().trim();
            String tableName = getName().trim();
            //check to see if this point is in the list of properties for the device model
            for (CcnProperties myProperty : props) {
                if(myProperty.getTableName().trim().equals(tableName) && myProperty.getPointName().trim().equals(pointName)){
                    return true;
                }
            }
        }
        catch (com.callazo.green.comm.ccn.CcnException e){
                throw new CcnException("Error getting point name. Reason: "+e.getMessage(), e);
        }

        return false;
    }


    /**
     * Only ever sets the flag; nothing in this class clears it, so it stays true once any decision
     * point has changed.
     */
    public void setDecisionPointChanged(){
        decisionPointChanged = true;
    }

    public boolean hasDecisionPointChanged(){
        return decisionPointChanged;
    }

    /**
     * Returns the helper current at call time; reestablishConnectionIfNecessary replaces it after
     * a reconnect.
     */
    CcnServiceHelper getServiceHelper()
    {
        return serviceHelper;
    }

    public boolean hasDependencies(){
        return hasDependencies;
    }
    //CRTABLE_REF nodes do not identify the table directly.
    //This code goes from the ref node through the category node, to all of its groups until it finds the group that has the ref.
    //it then finds the source table and returns it instead.
    private CoreNode getRealTableNode(CoreNode tableRefNode) throws CcnException {

            // Checked again here because the lookup below only makes sense for reference nodes.
            if(tableRefNode.getNodeType() != 618)
            {
                throw new CcnException(tableRefNode+" must be a CRTABLE_REF node type, but is a "+NodeType.toString(tableRefNode.getNodeType())+".");
            }

            int tableType = tableRefNode.getIntAttribute(CoreNode.TABLE_TYPE);
            int tableInstance = tableRefNode.getIntAttribute(CoreNode.INSTANCE_NUMBER);
            int tablePocInstance = tableRefNode.getIntAttribute(CoreNode.POC_INSTANCE);
            CoreNode driver = null;
            try
            {
                driver = tableRefNode.findMyDevice().getChild("driver");
            }
            catch(CoreNotFoundException e)
            {
                throw new CcnException("Could not locate driver node of "+tableRefNode, e);
            }

            // The table type maps to a category id, and the category node is the driver child
            // named "tabletype_<id>". A category id of 5, for example, requires a child named
            // "tabletype_5"; if it is missing, discovery has to be run again.
            int catid = TableDiscovery.getTypeId(tableType);

            CoreNode catNode = null;
            if(driver.hasChild("tabletype_" + catid))
            {
                catNode = driver.getExpectedChild("tabletype_" + catid);
            }
            else
            {
                throw new CcnException("Category group of type " + tableType + " could not be found.  Try discovering tables again.");
            }

            List tableList = new ArrayList();
            // A POC instance of zero means the tables sit directly under the category. Any other
            // value first selects the first group child of type 617 whose INSTANCE_NUMBER equals
            // it, and only that group's tables are searched.
            if(tablePocInstance != 0)
            {
            List groups = catNode.getChildrenByType((short)617);
                boolean groupFound = false;
                for (Object group : groups) {
                    CoreNode groupNode = (CoreNode)group;
                    if(groupNode.getIntAttribute(CoreNode.INSTANCE_NUMBER) == tablePocInstance )
                    {
                        tableList = groupNode.getChildrenByType((short)604);
                        groupFound = true;
                        break;
                    }
                }

                //there are no matching poc instance group nodes within the category group
                if(!groupFound)
                    throw new CcnException("Could not location reference node <"+tableRefNode+"> source.");
            }
            else
            {
               tableList = catNode.getChildrenByType((short)604);
            }




            // The first table whose INSTANCE_NUMBER matches the reference's instance is returned;
            // if none matches, the reference cannot be resolved.
            for (Object tableItem : tableList) {
                CoreNode table = (CoreNode) tableItem;
                if(table.getIntAttribute(CoreNode.INSTANCE_NUMBER) == tableInstance)
                {
                    return table;
                }
            }

            throw new CcnException("Could not location reference node <"+tableRefNode+"> source.");
    }

	/**
	 * Returns null when the node has no children of type 503. Otherwise it builds one String[] per
	 * such child, sized to that child's string nodes of type 407, and places each string at the
	 * index given by its KEY attribute. It is called with the table's grandparent.
	 */
	private Object [] getArrayOfLangText(CoreNode driver)
	{
	
		Object [] langText = null;
		
		if(driver.hasChildrenOfType((short)503)){
			
			List children = driver.getChildrenByType((short)503);
			
			langText = new Object[children.size()];
			
			String[] langTextInstance;

			List strChildren;
			
			int i=0,j=0;
			
			for (Object child : children) {
				CoreNode listNode = (CoreNode)child;
			
				strChildren = listNode.getChildrenByType((short)407);
				langTextInstance = new String[strChildren.size()];

                for (Object strChild : strChildren) {
                    CoreNode os = (CoreNode)strChild;

                    i = os.getIntAttribute(CoreNode.KEY);
                    langTextInstance[i] = os.getValueString();
                }
				
				langText[j++] = langTextInstance;
			}
		}
		
		return langText;
	}
	
    /**
     * Returns null when the table has no children of type 406. Otherwise it returns an array of 60
     * slots in which each child's bytes are stored at the slot named by its KEY attribute; slots
     * without a child stay null.
     */
    private Object [] getArrayOfDirectorBytes(CoreNode tableNode)
    {
        Object [] directorBytes = null;

        if(tableNode.hasChildrenOfType((short)406))
        {
            List children = tableNode.getChildrenByType((short)406);
            directorBytes = new Object[60];


            int i = 0;

            for (Object child : children) {
                CoreOctetStringNode os = (CoreOctetStringNode) child;

                i = os.getIntAttribute(CoreNode.KEY);
                try {
                    byte[] dbs = os.getValue();
                    directorBytes[i] = dbs;
                }
                catch (CJDataValueException e) {
                    if (trace.on) {
                        trace.error("Director Bytes value is invalid.  Can not create array of director bytes for table to use on points. " + os + " key=" + i);
                    }
                }
            }
        }

        return directorBytes;
    }

    /**
     * Releases the session opened in init; only commit and makeFresh reconnect afterwards.
     */
    public void close()
    {
        connSession.disconnect();
    }

    /**
     * Restores the connection if needed, resets the session, then re-reads the point list from the
     * field, keeping the rows built in init as they are. Alarm tables are rejected; that
     * UnsupportedOperationException passes through unwrapped because only CJException is caught.
     */
    public void makeFresh() throws CcnException
    {
        reestablishConnectionIfNecessary();
        connSession.reset();

        try
        {
            if(commTable.isAlarmTable()) {
                throw new UnsupportedOperationException("Cannot make fresh on an alarm table");
            }
            else
                commTable.getPointList(null,null, false);
        }
        catch(CJException e)
        {
            throw new CcnException("Error communicating to field. "+
                    "Reason: " +e.getMessage(), e);
        }
    }

    /**
     * POC instance tables that are not schedule tables take their type from their definition
     * table. Only the status display and maintenance categories need refreshing: type 17 or 21
     * gives true, 16 gives false, and an unknown code gives false.
     */
    public boolean needsMakeFresh()
    {
        int type;

        if (!commTable.isScheduleTable() && com.callazo.green.comm.ccn.CcnTable.isPOCInstanceType(commTable.getType())) {
            type = ((CcnPocDataTable)commTable).getDefinitionTable().getType();
        }
        else {
            type = commTable.getType();
        }
        try
        {
            CcnTableType tableType = CcnTableType.findTableType(type);
           return tableType == CcnTableType.STATUS_DISPLAY || tableType == CcnTableType.MAINTENANCE;
        }
        catch(CJDataValueException e)
        {
            return false;
        }
    }

    public String getName()
    {
        return commTable.getName();
    }

    public String getType()
    {
        return CJIO.toHex(commTable.getType(), 3);
    }

    public String getInstance()
    {
        return Integer.toString(commTable.getInstance());
    }

    public String getNumber()
    {
        return Integer.toString(commTable.getNumber());
    }

    public boolean isAlarmTable()
    {
        return commTable.isAlarmTable();
    }

    public boolean isScheduleTable()
    {
        return commTable.isScheduleTable();
    }

    /**
     * Only the status and force level columns depend on the table type; every other column is
     * reported as present.
     */
    public boolean hasColumn(CcnColumn col)
    {
        if(col == CcnColumn.STATUS || col == CcnColumn.FORCE_LEVEL)
        {
            return hasStatusAndForceColumns();
        }
        return true;
    }

    /**
     * POC instance tables never have these columns. Otherwise the user config and service config
     * categories lack them (type 19 gives false), and an unknown type code defaults to true.
     */
    private boolean hasStatusAndForceColumns()
    {
        if (com.callazo.green.comm.ccn.CcnTable.isPOCInstanceType(commTable.getType())) {
            return false;
        }

        try
        {
            CcnTableType type = CcnTableType.findTableType(commTable.getType());
            return !(type==CcnTableType.USER_CONFIG || type == CcnTableType.SERVICE_CONFIG);
        }
        catch(CJDataValueException e)
        {
            return true;
        }
    }

    public List getRows()
    {
        return rows;
    }

    /**
     * Queues a write of the value at STANDARD_FORCE_LEVEL; nothing is sent to the field until
     * commit runs.
     */
    public void addForcedPoint(int varNum, float value)
    {
        ForcedPointInfo pointInfo = new ForcedPointInfo(varNum, value, false, STANDARD_FORCE_LEVEL);
        forcedPoints.remove(pointInfo);    //remove one if already present
        forcedPoints.add(pointInfo);    //and add it with the new value
    }
    
    /**
     * Queues a return to auto for the variable at the given force level; the value is unused for
     * auto entries and is set to 0.
     */
    public void addAutoPoint(int varNum, int forceLevel)
    {
        ForcedPointInfo pointInfo = new ForcedPointInfo(varNum, 0, true, forceLevel);
        forcedPoints.remove(pointInfo);    //remove one if already present
        forcedPoints.add(pointInfo);    //and add it with the new value
    }

    /**
     * Every queued entry is tried even when earlier ones fail, and table changes are saved only
     * when the comm table reports any. All collected exceptions are then thrown together in one
     * CcnCommitException.
     */
    public void commit() throws CcnException
    {
        //be sure to notify the user of any exceptions that occur, but keep going with the commit process.
        reestablishConnectionIfNecessary();

        List exceptions = new ArrayList();
        for (Object forcedPoint : forcedPoints) {
            try {
                ForcedPointInfo pointInfo = (ForcedPointInfo) forcedPoint;
                // Auto entries hand control back at their force level; the other entries write
                // their value at their force level.
                if(pointInfo.isAuto)
                {
                    serviceHelper.autoVariableByNumber(bus, address, pointInfo.varNum, pointInfo.forceLevel);
                }
                else
                {
                    serviceHelper.writeVariableByNumber(bus, address, pointInfo.varNum, pointInfo.value, pointInfo.forceLevel);
                }
            }
            catch (Exception e) {
                exceptions.add(e);
            }
        }

        // Cleared even when some writes failed, so failed entries are not tried again on the next
        // commit.
        forcedPoints.clear();

        try {
            if (commTable.hasTableChanged()) {
                commTable.saveTableChanges();
            }
        }
        catch (Exception e) {
            exceptions.add(e);
        }

        if(!exceptions.isEmpty())
            throw new CcnCommitException("Error during commit.", exceptions);

    }

    protected com.callazo.green.comm.ccn.CcnTable getCommTable()
    {
        return commTable;
    }

    /**
     * Acts only when the session is inactive. The new session, a helper built on its service, and
     * the comm table's service are swapped together, so later reads and writes all use the same
     * connection.
     */
    private void reestablishConnectionIfNecessary() throws CcnException
    {
        if(!connSession.isActive())
        {
            try
            {
                connSession = connSession.reestablishConnection();
                CcnClientService service = (CcnClientService)connSession.getConnection().getClientService();
                serviceHelper = new CcnServiceHelper(service);
                commTable.replaceService(service);
            }
            catch(ConnectionException e)
            {
                throw new CcnException("Error reestablishing field communications. Reason: "+
                        e.getMessage(), e);
            }
        }
    }

    /**
     * Force level used for every write queued by addForcedPoint.
     */
    private final static int STANDARD_FORCE_LEVEL = 4;

    /**
     * One pending write or auto request, held until commit; compareTo orders entries by variable
     * number only.
     */
    private static final class ForcedPointInfo implements Comparable
    {
        private int varNum;
        private float value;
        private boolean isAuto;
        private int forceLevel;


        public ForcedPointInfo(int varNum, float value, boolean auto, int forceLevel)
        {
            this.varNum = varNum;
            this.value = value;
            this.isAuto = auto;
            this.forceLevel = forceLevel;
        }

        /**
         * Orders by variable number, giving a negative result when this entry's number is lower;
         * for example, 5 compared with 8 gives -3.
         */
        public int compareTo(Object o)
        {
            return varNum - ((ForcedPointInfo)o).varNum;
        }
    }
}
