package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * CcnPoint represents the basic building block for points that are directly accessed within
 * the CCN system.  Each point contains Maintable trackin information as well as the Variable Number
 * and the name.  This class serves as the base class for both Maintable and POC type points.
 * </p>
 *
 */
public class CcnPoint {
    private static final CJTrace trace = new CJTrace(CcnPoint.class);

    private int position;
    private CcnTable tablesource;
    private CcnPocDataTable datasource;
    private CcnParameterDefs.ParameterDef pardef;
    private String description;
    private int varNumber;
    private CcnStatus.Status status;
    private int lowLimitOffset;
    private int highLimitOffset;
    private int offset;
    private boolean systemInMetric = false;
    private byte[] directorBytes;
    private Map textDefinitions;
    private boolean descriptionEditable;


    public static final String CCN_URL_PREFIX = "CCN://";
    public static final String CCN_URL_LINK_PREFIX = CCN_URL_PREFIX + "LINK/";

    /**
     * <p>
     * Creates a point for the specified table.
     * </p>
     * @param table The table that this point is under
     * @param useMetric metric or US type
     */
    protected CcnPoint(CcnTable table, boolean useMetric) {
        tablesource = table;
        systemInMetric = useMetric;
        pardef = null;
        varNumber = -1;
    }

    public boolean isSystemMetric() {
        return systemInMetric;
    }

    protected int getPosition() {
        return position;
    }

    protected void setDataSource(CcnPocDataTable datasource) {
        this.datasource = datasource;
    }

    protected void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * <p>
     * Sets the position for this point.
     * </p>
     * @param position Position on point within a table
     */
    protected void setPosition(int position) {
        this.position = position;
    }

    /**
     * <p>
     * Sets the address of block 7 Low Limit, which value of this point is
     * a reference to from any location within this point's Parameter Def,
     * from which the Low Limit can reside in the PPD.
     * </p>
     * @param lowLimitOffset Low limit offset reference
     */
    protected void setLowOffset(int lowLimitOffset) {
        this.lowLimitOffset = lowLimitOffset;
    }

    /**
     * <p>
     * Sets the address of block 7 High Limit, which value of this point is
     * a reference to from any location within this point's Parameter Def,
     * from which the High Limit can reside in the PPD.
     * </p>
     * @param highLimitOffset High limit offset reference
     */

    protected void setHighOffset(int highLimitOffset) {
        this.highLimitOffset = highLimitOffset;
    }

    /**
     * <p>
     * If this point is a discrete or PDT text point the definitions map 
     * is set with this call.
     * </p>
     * @param defs
     */
    public void setTextMap(Map defs) {
        textDefinitions = defs;
    }

    /**
     * <p>
     * Set the director bytes for this point.
     * </p>
     * @param cnt control nibble through the second director byte.
     */
    public void setDirectorBytes(byte[] cnt) {
        directorBytes = cnt;
    }

    /**
     * The parameter definition doubles as the "loaded" flag: the first call loads it, then the
     * variable number, descriptions and status, and later calls return the cached value.
     */
    protected CcnParameterDefs.ParameterDef getParDef() throws CommException, CcnException {
        if(pardef == null) {
            // loadParDef must come first; if any step throws, pardef is left null, and the next
            // call retries the whole load.
            boolean loaded = false;
            try {
                loadParDef();
                loadVarNumber();
                loadDescriptions();
                loadStatus();
                loaded = true;
            } finally {
                if(!loaded) {
                    pardef = null;
                }
            }
        }
        
        return pardef;
    }

    private void loadParDef() throws CommException, CcnException {
        int blocknum = CcnParameterDefs.getBlockForPosition(tablesource.getHeader(), position);
        int localposition = CcnParameterDefs.getLocalPosition(tablesource.getHeader(), position);

        CcnBlock block = tablesource.getBlockNum(blocknum);
        if(block == null) {
            throw new CcnException("Could not locate name for position " + position, ErrorNumber.UNKNOWN);
        }
        if( block instanceof CcnParameterDefs) {
            CcnParameterDefs pardefs = (CcnParameterDefs)block;
            pardef = pardefs.getParameter(localposition);
        } else {
            throw new CcnException("Wrong type block to retrieve point name from",
                                   ErrorNumber.UNKNOWN);
        }

    }

    /**
     * Block 9 holds variable numbers; a table without it gives every point variable number 0,
     * which isForcible treats as not forcible.
     */
    private void loadVarNumber() throws CommException {
        CcnBlock block = tablesource.getBlockNum(9);

        if(block instanceof CcnVariableNumbers) {
            CcnVariableNumbers vars = (CcnVariableNumbers)block;
            varNumber = vars.getVariableNumber(position);
        } else {
            varNumber = 0;
        }
    }

    private void loadDescriptions() throws CommException, CcnException {
        int blocknum = CcnDescriptions.getDescriptionBlockNum(tablesource.getHeader(), position);
        int localposition = CcnDescriptions.getLocalPosition(tablesource.getHeader(), position);

        CcnBlock block = tablesource.getBlockNum(blocknum);
        if(block == null)  {
            throw new CcnException("Could not locate description for position " + position,
                                   ErrorNumber.UNKNOWN);
        }
        // Writability comes from the table header for the block that holds this description.
        descriptionEditable = tablesource.getHeader().isBlockWritable(blocknum);

        if(block instanceof CcnDescriptions) {
            CcnDescriptions descr = (CcnDescriptions)block;
            description = descr.getDescription(localposition);
        } else {
            throw new CcnException("Wrong type block to retrieve description from",
                                   ErrorNumber.UNKNOWN);
        }
    }

    /**
     * Block 6 holds status; POC tables and tables without that block leave status null, so
     * getStatus returns "" and getForceLevel returns -1.
     */
    void loadStatus() throws CommException {
        if(tablesource.isPOCType()) {
            return; //Status Support Does Not Apply To POC types
        }

        CcnBlock block = tablesource.getBlockNum(6);
        if(block  == null) {
            return;
        }

        if(block instanceof CcnStatus) {
            CcnStatus statusBlock = (CcnStatus)block;
            status = statusBlock.getStatus(position);
        }
    }

    /**
     * <p>
     * Returns the descriptive text for the human readable name of the point.
     * </p>
     * @return Defined descriptive text for the point.
     * @throws CcnException  intialization has not been performed.
     */
    public String getDescription() throws CcnException {
        if(description == null) {
            throw new CcnException("Point must be fully loaded first.", ErrorNumber.UNKNOWN);
        }
        return description;
    }

    /**
     * <p>
     * Returns the name of the point.  This is generally the short abrieviation of the
     * point.
     * </p>
     * @return Bus Defined name of the point.
     * @throws CcnException
     */

    public String getName() throws CcnException {
        if( pardef == null) {
            throw new CcnException("Must call getParDefs first", ErrorNumber.UNKNOWN);
        }
        return pardef.getName();
    }

    /**
     * <p>
     * Returns a URL for this point.  The URL is composed of the table name followed by the
     * point name.  If there are multiple points with the same name in the table, then the
     * index of this point among them is appended with a colon separating the point name and
     * the index.
     * </p>
     * @return URL pointing to this point.
     */
    public String getUrl() {
        String name;
        try {
            name = getName();
        }
        catch (CcnException e) {
            return "";
        }
        // A point with an empty name, or whose parameter definition is not yet loaded, gets an
        // empty URL rather than a partial one.
        if (name.length() == 0)
            return "";
        /*
        * We search through the points in the table. First we search for points with the same names and next we find the numerical index of this point
        * If there are several points with the same name, we will append a colon and an index number to the short name. The index number is set to "1" for the
        * first point, "2" for second and etc. If there is only one point with this name in the table, the index number will not be added to the short name
        */
        int count = 0;
        int index = 0;
        // The point list is searched in the owning container: for POC points that is the data
        // table, otherwise the maintable, so duplicate names are counted only within that scope.
        List pointList = tablesource.isPOCType() ? datasource.pointList : tablesource.pointList;
        for (Iterator iterator = pointList.iterator(); iterator.hasNext();) {
            CcnPoint ccnPoint = (CcnPoint)iterator.next();
            try {
                if (name.equals(ccnPoint.getName())) {
                    count++;
                    if (ccnPoint == this) {
                        index = count;
                    }
                }
            }
            catch (CcnException e) {
                  //just ignore. We would probably have a NullPointerException if there is a problem with getName    
            }
        }
        StringBuilder url = new StringBuilder();
        url.append(CCN_URL_LINK_PREFIX);
        if (tablesource.isPOCType()) {
            url.append(tablesource.getName());
            url.append(":");                                                           
            url.append(datasource.getName());
        } else {
            url.append(tablesource.getName());
        }
        url.append("/");
        url.append(name);
        // The ":index" suffix is added only when the name repeats, so a unique name keeps a plain
        // URL.
        if (count > 1) {
            url.append(":");
            url.append(index);
        }    
        return CJIO.escapeTrailingSpacesInURL(url.toString());
    }

    /**
     * <p>
     * Returns the Variable number for this point.
     * </p>
     * @return Variable number for the point the object represents
     */
    public int getVarNumber() throws CcnException {
        if(pardef == null) {
            throw new CcnException("Must call getParDefs first to load the points", ErrorNumber.UNKNOWN);
        }
        return varNumber;
    }

    /**
     * <p>
     * Returns a status string for the status of the point
     * </p>
     * @return Text summary of the status of the point
     */
    public String getStatus() {
        if (status == null) {
            return "";
        }
        return CcnStatus.Status.getStatusText(status.status);
    }
    /**
     * <p>
     * If the status of this point is forced, the force level can be determined
     * here. If no status is known, '-1' is returned.
     * </p>
     * @return The level up to which the point is forced, or '-1' if no status is known.
     */

    public int getForceLevel() {
        if (status == null) {
            return -1;
        }
        return status.forceLevel;
    }

    /**
     * Returns the low limit value for this point.  If the point does not have a low limit, then
     * a default value based on the data type will be returned.
     * @return  string containing the low limit value.
     * @throws CommException If a comm problem occurs getting the data
     */
    public String getLowLimit() throws CommException, CJDataValueException {
        return getLowLimit(systemInMetric);
    }

    /**
     * Returns the low limit value for this point.  If the point does not have a low limit, then
     * a default value based on the data type will be returned.
     * @param metricValue If true will return the metric value if false the USvalue
     * @return  string containing the low limit value.
     * @throws CommException If a comm problem occurs getting the data
     */
    public String getLowLimit(boolean metricValue) throws CommException, CJDataValueException {
        String result = "";
        // Low limit depends on the high_limit flag: with no high limit both limits fall back to
        // type defaults; with a high limit but no low limit the low limit is "0".
        if(!pardef.high_limit) {
            result = CcnDataType.useDefaultLowLimit(pardef.getType());
        }
        else {
            if(pardef.low_limit) {
                CcnBlock block = tablesource.getBlockNum(7);
                int size = tablesource.getHeader().getBlockSize(7);
                // Limits lie in block 7 and run on into block 8; an offset at or past block 7's
                // size is rebased into block 8, e.g. size 40 and offset 44 reads block 8 at 4 + 12
                // = 16.
                if(lowLimitOffset < size) {
                    CcnBuffer buffer = block.getBuffer();
                    // The 12 added to each offset skips the bytes that come before the limit data
                    // in the block buffer.
                    buffer.setReadCursor(lowLimitOffset + 12);
                    result =  buffer.decodeByType(pardef.getType(), pardef.getByte2());
                }
                else {
                    block = tablesource.getBlockNum(8);
                    if (block != null) {
                      CcnBuffer buffer = block.getBuffer();
                      buffer.setReadCursor(lowLimitOffset - size + 12);
                      result =  buffer.decodeByType(pardef.getType(), pardef.getByte2());
                    }
                    else {
                       // When the limit spills past block 7 and block 8 is absent, the type
                       // default is used.
                       result = CcnDataType.useDefaultLowLimit(pardef.getType());
                    }
                }
            }
            else {
                //Low limit is defaulted to 0 even if not overridden
                return "0";
            }
        }

        if(metricValue){
            int unit = pardef.getUnits();
            result = CcnUnits.unitConvToMetric(result, unit);
        }
        return result;
      }

    public String getHighLimit() throws CommException, CJDataValueException {
        return getHighLimit(systemInMetric);
    }

    public String getHighLimit(boolean metricValue) throws CommException, CJDataValueException {
        String result = "";
        if(!pardef.high_limit) {
            result = CcnDataType.useDefaultHighLimit(pardef.getType());
        }
        else {
            CcnBlock block = tablesource.getBlockNum(7);
            int size = tablesource.getHeader().getBlockSize(7);
            // Same block 7 / block 8 split as the low limit, using the high limit offset.
            if(highLimitOffset < size) {
                CcnBuffer buffer = block.getBuffer();
                buffer.setReadCursor(highLimitOffset + 12);
                result =  buffer.decodeByType(pardef.getType(), pardef.getByte2());
            }
            else {
                block = tablesource.getBlockNum(8);
                if(block != null) {
                  CcnBuffer buffer = block.getBuffer();
                  buffer.setReadCursor(highLimitOffset - size + 12);
                  result =  buffer.decodeByType(pardef.getType(), pardef.getByte2());
                }
                else {
                  result = CcnDataType.useDefaultHighLimit(pardef.getType());
                }
            }
        }

        if(metricValue){
            int unit = pardef.getUnits();
            result = CcnUnits.unitConvToMetric(result, unit);
        }
        return result;
    }

    private String getRawValue() throws CJException {
        String result = "";

        // POC points read from the first data block of their data table; maintable points read
        // block 5. A missing block gives an empty value.
        if (tablesource.isPOCType() && datasource != null) {
            List blocks = datasource.getDataBlocks();
            //we know its only in the first block of data for POC Points.
            CcnBlock block = (CcnBlock)blocks.get(0);
            if(block == null) {
               return "";
            }
            CcnBuffer buf =  block.getBuffer();
            buf.setReadCursor(offset);
            result = buf.decodeByType(pardef.getType(), pardef.getByte2());
        }
        else {
            CcnBlock block = tablesource.getBlockNum(5);
            if(block == null) {
               return "";
            }
            CcnBuffer buf =  block.getBuffer();
            buf.setReadCursor(offset);
            result = buf.decodeByType(pardef.getType(), pardef.getByte2());
        }

        // Discrete points may decode as the character codes 48 and 49; these are mapped to "0" and
        // "1".
        if(pardef.discrete_set) {
            if(result.equals("48")) {
                result = "0";
            }
            if(result.equals("49")) {
                result = "1";
            }
        }

        return result;
    }

    /**
     * If this point has a dependency, then the manual point that it is dependent upon
     * will be returned. If there is no dependency, then -1 is returned. Manual point positions
     * are those between 0 and (number of points-1) of the table.
     * @return manual position the manual point or -1 if no dependency.
     */
    public int getDependency() {
        // Director byte 2 holds the manual position plus one, so 0 means no dependency and 3 means
        // manual position 2.
        if(directorBytes == null || directorBytes[2] == 0) return -1;

        return directorBytes[2]-1;
    }

    /**
     * Returns true if this point can contain null in place of text or not.
     * @return boolean if null is a valid value
     */
    public boolean allowsNull() {
        // Null is allowed only for text-mapped points that are not integer typed.
        if(textDefinitions == null || pardef.isIntegerType()) return false;

        return true;
    }

    /**
     * <p>
     * Returns the value for a point.  The value returned will be the raw value
     * as encoded on the network.  Points that do not currently have values
     * will have an empty value.
     * </p>
     * @return The value associated with the current point.
     * @throws CJException if an error occurs
     */
    public String getValue() throws CJException {
       return getValue(systemInMetric);
    }

    /**
     * <p>
     * Returns the value for a point.  The value returned will be the raw value
     * as encoded on the network.  Points that do not currently have values
     * will have an empty value.
     * </p>
     * @param metricFlag If true will return the value in metric if false US units
     * @return The value associated with the current point.
     */
    public String getValue(boolean metricFlag) throws CJException {
        String result = getRawValue();
        if(metricFlag) {
            int unit = pardef.getUnits();
            result = CcnUnits.unitConvToMetric(result, unit);
        }
        return result;
    }


    /**
     * Returns a mapping of the point definitions for this point.  If the point is
     * a discrete or text type point then there will be a mapping between the
     * value of the point and the text that it is representing.
     * @return Map containing the defintion mapping, returns null if no mapping
     */

    public Map getDefinitionMap() {
        if(textDefinitions == null) return null;

        return textDefinitions;
    }

    /**
     * If this point is defined as a discrete type, then the text returned
     * will be determined using the point defintion and the value provided
     *
     * @param value Value associated with this point
     * @return String containing the value as a discrete if defined, otherwise
     * the value itself is returned.
     * @throws CJDataValueException If test to discrete cannot be performed
     */

    public String getValueAsDiscrete(String value) throws CJDataValueException {
        if(pardef.discrete_set) {
            // Throws NumberFormatException if value is not an integer.
            int intValue = Integer.parseInt(value);
            CcnDiscreteTextTest dtext = CcnDiscreteTextTest.findDiscreteText(pardef.size_discrete);
            return dtext.getText(intValue);
        }
        else {
            return value;
        }
    }

    /**
     * <p>
     * Returns true if the value of this point may be edited See Also 
     * setDescription
     * </p>
     *
     * @return true if the value is editable, false otherwise
     */
    public boolean isValueEditable() {
        // Table types 0x15, 0x11 and 0x12 are never writable, whatever the header says.
        if(isStatusOrMaintenanceTable()) return false;

        if (tablesource.isPOCType()) {
           List blocks = datasource.getDataBlocks();
           CcnBlock block = (CcnBlock)blocks.get(0);
           if(block == null) {
             return false;
           }
           CcnPocDataTable defTable = datasource;
           return defTable.getHeader().isBlockWritable(block.getBlockNumber());
        }
        else {
           return tablesource.getHeader().isBlockWritable(5);  
        }   
    }

    /**
     * Treats the header table types 0x15, 0x11 and 0x12 as status or maintenance tables.
     */
    private boolean isStatusOrMaintenanceTable() {
        int tableType = tablesource.getHeader().getTableType();
        return ( tableType == CcnTableType.POC_MAINTENANCE || tableType == CcnTableType.STATUS || tableType == CcnTableType.MAINTENANCE);
    }

    /**
     * <p>
     * Indicates whether a point's description can be edited.  Some points in the TDL
     * provide a placeholder for description while description editing is not allowed.
     * </p>
     * @return True if description can be edited, False otherwise
     * @throws CcnException
     */

    public boolean isDescriptionEditable() throws CcnException {
        // Throws until descriptions are loaded, though the answer is then always false.
        if(description == null) {
            throw new CcnException("Point must be fully loaded first.", ErrorNumber.UNKNOWN);
        }

        // Editing the description is not supported
        return false;
    }

    /**
     * <p>
     * The units value provided in the general information test will be returned.
     * </p>
     * @return Units as defined in the general information test
     * @throws CcnException Can not determine because initialization has not been performed
     */

    public int getUnits() throws CcnException {
        if(pardef == null) {
            throw new CcnException("Point must be initialized first", ErrorNumber.UNKNOWN);
        }
        int unit = pardef.getUnits();
        return unit;
    }

    /**
     * <p>
     * Once points are loaded, this method will return a true or false for whether
     * or not this is a US type point.
     * </p>
     * @return true if US type
     */
    public boolean isUSType() throws CcnException {
        if(pardef == null) {
            throw new CcnException("Point must be initialized first", ErrorNumber.UNKNOWN);
        }
        return pardef.isUSType;
    }

    /**
     * <p>
     * Returns a null delimited string from the general information text that
     * represents the point.
     * </p>
     * @param metricType True if metric false for US type
     * @return The text for the specified units type
     */
    public String getUnitsTest(boolean metricType) throws CcnException{
        int unit = getUnits();
        try {
            CcnUnitsTest units = CcnUnitsTest.findUnits(unit);
            return units.getText(!metricType);
        }
        catch(CJDataValueException e) { //if units not found just default to number itself
            System.out.println("Error getting units string from " + unit + " for " + pardef.getName());
            return "(" + unit + ")";
        }
    }


    public boolean isForcible() throws CcnException {
        if(pardef == null) {
            throw new CcnException("Initialization has not been performed.  Can't answer question.", ErrorNumber.UNKNOWN);
        }

        // Forcible needs a limit, a positive variable number and a forcible data type.
        boolean hasLimits = (pardef.high_limit || pardef.low_limit);
        if(hasLimits && varNumber > 0) {
            if(CcnDataType.isTypeForcible(pardef.getType())) return true;
            return false;
        }
        else {
            return false;
        }
    }

    public CcnDataType getDataType() throws CcnException {
        if(pardef == null) {
            throw new CcnException("Initialization has not been performed.  Can't answer question.", ErrorNumber.UNKNOWN);
        }
        // Points with a text map report a text data type instead of the raw parameter type.
        if(textDefinitions != null) return new CcnDataType(true, pardef.getByte2());

        return new CcnDataType(pardef.getType(), pardef.getByte2());
    }

    public boolean isDiscreteText() throws CcnException  {
       if(pardef == null) {
           throw new CcnException("Initialization has not been performed.  Can't answer question.", ErrorNumber.UNKNOWN);
       }
       return pardef.discrete_set;
    }

    public int getDiscrete() throws CcnException {
        if(pardef == null) {
            throw new CcnException("Initialization has not been performed.  Can't answer question.", ErrorNumber.UNKNOWN);
        }
        if(isDiscreteText()) {
            return pardef.size_discrete;
        }
        else {
            throw new CcnException("Point does not have discrete text. ", ErrorNumber.UNKNOWN);
        }
    }

    /**
     * <p>
     * getValue will always return the value as encoded on the network.  The setValue operation
     * will expect the value to be encoded as set on the network. Therefore if the point system
     * is using metric units, then the value would need to be converted first.
     * </p>
     * @param value Value to convert for write
     * @return value converted for network use if necessary
     * @throws CJException Returns an exception if the value can not be converted
     */
    public String convertValueForWrite(String value) throws CJException {
        if(systemInMetric) {
            int unit = pardef.getUnits();
            String usValue = CcnUnits.unitConvToUS(value, unit);
            return usValue;
        }
        return value;
    }


    /**
     * <p>
     * Sets the value of a point. The value is converted with convertValueForWrite
     * before it is encoded for the network.
     * </p>
     * @param value  Value to set for the point
     * @throws CJException Returns an exception if the point can not be set
     */
    public void setValue(String value) throws CJException {
        // A non-editable point throws; an editable forcible point is not written and only prints a
        // message.
        if(!isValueEditable()) {
          throw new CcnException("Value can not be edited.", ErrorNumber.UNKNOWN);
        }
        if(isValueEditable() && !isForcible()) {
            if(value == null) value = "";
            
            value = convertValueForWrite(value);
            
            if (tablesource.isPOCType()) {
               List blocks = datasource.getDataBlocks();
               //we know its only in the first block of data for POC Points.
               CcnBlock block = (CcnBlock)blocks.get(0);
               if(block == null) {
                 return;
               }
               CcnBuffer buf =  block.getBuffer();
               // Only the write cursor moves for this in-place encode; it is restored so later
               // appends still go to the buffer's end.
               int savedTail = buf.getWriteCursor();
               buf.setWriteCursor(offset);
               buf.encodeByType(pardef.getType(), pardef.getByte2(), value);
               buf.setWriteCursor(savedTail);
               // Marking the block changed is what queues it for writing back; without it the edit
               // stays local.
               datasource.setBlockChanged(block.getBlockNumber());

            }
            else {
               CcnBlock block = tablesource.getBlockNum(5); //data is always in block 5
               if(block == null) {
                  return;
               }
               CcnBuffer buf =  block.getBuffer();
               int savedTail = buf.getWriteCursor();
               buf.setWriteCursor(offset);
               buf.encodeByType(pardef.getType(), pardef.getByte2(), value);
               buf.setWriteCursor(savedTail);
               tablesource.setBlockChanged(block.getBlockNumber());
            }
        }
        else {
            //Forcing a point is not supported
            System.out.println("Value needs to be forced not written as a block.  Not Implemented Yet.");
        }
    }

    /**
     * <p>
     * Sets the description for a point and marks its description block as changed.
     * </p>
     * @param value New description to set for the point
     * @throws CcnException Exception created if descriptions are not editable
     * @throws CommException Io Error updating description
     */

    public void setDescription(String value) throws CcnException, CommException {
        // isDescriptionEditable always returns false once loaded, so this always throws.
        if(isDescriptionEditable()) {
            description = value;
            int blocknum = CcnDescriptions.getDescriptionBlockNum(tablesource.getHeader(), position);
            CcnDescriptions descBlock = (CcnDescriptions)tablesource.getBlockNum(blocknum);
            int localposition = CcnDescriptions.getLocalPosition(tablesource.getHeader(), position);
            descBlock.setDescription(localposition, value);
            tablesource.setBlockChanged(blocknum);
        }
        else {
            throw new CcnException("Description is not editable.", ErrorNumber.UNKNOWN);
        }
    }

    /**
     * Director byte 0 picks the source of text: 0x01 to 0x3F is an index into langText, 0x81 to
     * 0xFF needs a read-list command, and 0 or other values leave the text map as is.
     */
    protected void setupExtendedText(CcnServiceHelper shelper, byte[] directorBytes, Object[] langText) {
        this.setDirectorBytes(directorBytes);

        int d0 = directorBytes[0] & 0xFF;
        if (d0 > 0 && d0 < 0x40) {
            //This is a pure text value.
            extractTextForPoint(langText);
        }
        else if  (d0 > 0x80 && d0 <= 0xFF) {
            //This is a PDT or discrete text value.
            extractTextForPointUsingCmd(shelper);
        }

        if(trace.detail) {
            trace.info("Text list for decision " + position + " is <<" + getDefinitionMap() + ">>");
        }
    }

    private void extractTextForPointUsingCmd(CcnServiceHelper shelper) {
        textDefinitions = null;
        int position = getPosition();
        // The read-list command is built from the data block, so without block 5 no text map is
        // made.
        if (tablesource.getBlockNum(0x5) == null || tablesource.getBlockNum(0x5).getBuffer() == null) {
            //We need the data block so that we can do a readList off it.
            if (trace.on) trace.error("Data block did not exist and therefore we can not do a readList from the field.");
            return;
        }

        try {
            int lowlimit = 0;
            // Only integer points pass their low limit to the read-list command; others pass 0.
            if (this.getParDef().isIntegerType()) {
                lowlimit = Integer.parseInt(this.getLowLimit());
            }

            //Get the data block and point the buffer to where we would read the data.
            CcnBuffer buf = tablesource.getBlockNum(0x5).getBuffer();
            // Reading starts at 12, past the bytes before the data.
            buf.setReadCursor(12);
            //tablesource is passed so that service helper can construct a request.
            Map tm = shelper.readListCommand(tablesource.bus, tablesource.address, tablesource.getType(), tablesource.instance, position, directorBytes,
                    buf.getData(), lowlimit, pardef.isIntegerType());
            this.textDefinitions = tm;
        }
        catch (CJException e) {
            // On failure the text map stays null, so refreshTextMap will try again next time.
            if (trace.on) trace.error("Failed to read the text list using command 0x75 for decision " + position + ". ", e);
        }
    }

    /**
     * Returns a cached map if present; otherwise one read-list attempt, which may still give null.
     */
    public Map refreshTextMap(CcnServiceHelper shelper) {
        if (this.textDefinitions != null) {
            return textDefinitions;
        }

        extractTextForPointUsingCmd(shelper);
        return textDefinitions;
    }
    
    /**
     * Only command-read maps (director byte 0 above 0x80) are cleared so they are re-read; maps
     * built from language text are kept.
     */
    public void clearTextMap() {
        if (this.directorBytes == null || this.directorBytes[0] == 0) {
            return;
        }
        
        int d0 = directorBytes[0] & 0xFF;
        if  (d0 > 0x80 && d0 <= 0xFF) {
            //This is a PDT or discrete text value.
            this.textDefinitions = null;
        }
    }

    private void extractTextForPoint(Object[] langText) {
        if (this.directorBytes == null) {
            return;
        }

        int d0 = directorBytes[0] & 0xFF;
        // Director byte 0 is a 1-based language instance, so instance d0 is langText[d0 - 1].
        if (langText.length < d0) {
            if (trace.on) trace.error("Language text instance " + d0 + " does not exist. Can't create text list for decision " + this.getPosition());
            return;
        }

        //Get the particular langauge we are looking for.
        String[] langTextInstance = (String[])langText[d0 - 1];
        if (langTextInstance == null) {
            return;
        }

        textDefinitions = null;
        try {
            //Use TreeMap to store in a sorted order.
            Map tmap = new TreeMap();
            int lowlimit = Integer.parseInt(this.getLowLimit());
            int highlimit = Integer.parseInt(this.getHighLimit());
            // One entry per value from low to high limit inclusive, e.g. limits 0 and 3 give 4
            // entries, keys 0 to 3.
            int size = (highlimit - lowlimit) + 1;
            int i = lowlimit;
            for (int j = 0 ; j<size ; j++) {
                //Create a map of all the decisions using the decision position and the text.
                //the text will be stored at an offset + j as indicated in byte1 of the director.
                String text = langTextInstance[((directorBytes[1]&0xFF) + j)];
                tmap.put(CJIO.numToString(i), text);
                i++;
            }

            textDefinitions = tmap;
        }
        catch (CJException e) {
            if (trace.on) trace.error("Could not convert low or hight limit to integer for " + this, e);
        }
    }

}
