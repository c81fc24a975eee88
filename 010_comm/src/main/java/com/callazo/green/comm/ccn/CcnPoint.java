package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a CCN table, positioned by index; name, description, variable number and status load
 * lazily on the first getParDef call, and most getters throw until then.
 */
public class CcnPoint implements CcnTableRow {
    private static final CJTrace trace = new CJTrace(CcnPoint.class);
    private int position; //Maps to the float value for this point
    private CcnTable tablesource;  //Table that has all the blocks for this point
    private CcnPocDataTable datasource; //If needed the data would come from here.
    private CcnParameterDefs.ParameterDef pardef; //ParameterDef for this point
    private String description;
    private int varNumber;  //Variable number
    private CcnStatus.Status status; //status for this point
    private int lowLimitOffset; //offset from low limit to the actual byte that maps to this point
    private int highLimitOffset; //offset from high limit to the actual byte that maps to this point
    private int offset; //offset from start of data block to get this value
    private boolean systemInMetric = false;       //When getting values for this point are we asking for values in metric
    private byte[] directorBytes;
    private Map textDefinitions;
    private boolean descriptionEditable;
    public static final String CCN_URL_PREFIX = "CCN://";
    public static final String CCN_URL_LINK_PREFIX = CCN_URL_PREFIX+"LINK/";

    /**
     * Called by the point iterators to create a point
     */
    protected CcnPoint(final CcnTable table, final boolean useMetric) {
        tablesource = table;
        systemInMetric = useMetric;
        pardef = null;
        varNumber = -1;
    }

    /*
	The following getters and setters are really related and there for
	CcnPocTableIterator and CcnTableIterators
	*/
    public boolean isSystemMetric() {
        return systemInMetric;
    }

    public int getPosition() {
        return position;
    }

    //direct accesses to this table may not work.
    protected void setDataSource(final CcnPocDataTable ds) {
        datasource = ds;
    }

    protected void setOffset(final int off) {
        offset = off;
    }


    protected void setPosition(final int position) {
        this.position = position;
    }

    protected void setLowOffset(final int offset) {
        lowLimitOffset = offset;
    }

    protected void setHighOffset(final int offset) {
        highLimitOffset = offset;
    }

    public void setTextMap(final Map defs) {
        textDefinitions = defs;
    }

    public void setDirectorBytes(byte[] db) {
        directorBytes = db;
    }

    /**
     * Returns the parameterdef object if we have to get from the CCN device
     */
    protected CcnParameterDefs.ParameterDef getParDef() throws CommException, CcnException {
        // pardef doubles as the "fully loaded" flag, so the other loads run once, and only
        // together with it.
        if (null == pardef) {
            loadParDef();
            loadVarNumber();
            loadDescriptions();
            loadStatus();
        }
        return pardef;
    }

    private void loadParDef() throws CommException, CcnException {
        //Really need to find what Output list this is on so it can get the right parameterdef.
        final int blocknum = CcnParameterDefs.getBlockForPosition(tablesource.getHeader(), position);
        final int localposition = CcnParameterDefs.getLocalPosition(tablesource.getHeader(), position); //computed point number.
        final CcnBlock block = tablesource.getBlockNum(blocknum);
        if (null == block)
            throw new CcnException("Could not locate name for position "+position, 0);
        if (block instanceof CcnParameterDefs) {
            final CcnParameterDefs pardefs = (CcnParameterDefs) block;
            pardef = pardefs.getParameter(localposition);
        } else
            throw new CcnException("Wrong type block to retrieve point name from", 0);

    }

    private void loadVarNumber() throws CommException {
        // Block 9 holds variable numbers; a table without it gives every point varNumber 0, which
        // makes isForcible return false.
        final CcnBlock block = tablesource.getBlockNum(9);
        if (block instanceof CcnVariableNumbers) {
            final CcnVariableNumbers vars = (CcnVariableNumbers) block;
            varNumber = vars.getVariableNumber(position);
        } else
            varNumber = 0;
    }

    private void loadDescriptions() throws CommException, CcnException {
        //Need to map the position to the correct block.
        final int blocknum = CcnDescriptions.getDescriptionBlockNum(tablesource.getHeader(), position);
        final int localposition = CcnDescriptions.getLocalPosition(tablesource.getHeader(), position);
        final CcnBlock block = tablesource.getBlockNum(blocknum);
        if (null == block)
            throw new CcnException("Could not locate description for position "+position, 0);
        // Editability comes from the header's writable flag for the block that holds this
        // description.
        descriptionEditable = tablesource.getHeader().isBlockWritable(blocknum);
        if (block instanceof CcnDescriptions) {
            final CcnDescriptions descr = (CcnDescriptions) block;
            description = descr.getDescription(localposition);
        } else
            throw new CcnException("Wrong type block to retrieve description from", 0);

    }

    void loadStatus() throws CommException {
        // POC tables carry no status block here, so status stays null and getStatus returns "" and
        // getForceLevel -1.
        if (tablesource.isPOCType())
            return;
        // Block 6 is read as the status block; when it is absent status stays null.
        final CcnBlock block = tablesource.getBlockNum(6);
        if (null == block)
            return;
        if (block instanceof CcnStatus) {
            final CcnStatus statusBlock = (CcnStatus) block;
            status = statusBlock.getStatus(position);
        }
    }

    /**
     * Return the description for this point.  If the point is not initialized.  That is
     * it is in lite mode then an exception will be thrown.  A fully loaded table would have
     * been created using the getParameterDefs method of the table.
     */
    public String getDescription() throws CcnException {
        if (null == description)
            throw new CcnException("Point must be fully loaded first.", 0);
        return description;
    }

    /**
     * Returns the name for this point.
     */
    public String getName() throws CcnException {
        if (null == pardef)
            throw new CcnException("Must call getParDefs first", 0);
        return pardef.getName();
    }

    /**
     * Returns the URL for the point.
     *
     * @return the URL string for this point or the empty string if the point is inaccessible;
     */
    public String getUrl() {
        String name;
        try {
            name = getName();
        } catch (CcnException e) {
            return "";
        }
        if(name.length() == 0)
            return "";

        // When several points in the same list share a name, the URL gets a 1-based suffix for
        // this point's place among them, e.g. the second "TEMP" gives ".../TEMP:2". A unique name
        // gets no suffix.
        int count = 0;
        int index = 0;
        // POC tables list their points on the data table, not on the definition table.
        final List pointList = tablesource.isPOCType()
                ? ((CcnPocDataTable) datasource).pointList
                : tablesource.pointList;
        for (final Iterator iterator = pointList.iterator();iterator.hasNext();) {
            final CcnPoint ccnPoint = (CcnPoint) iterator.next();
            try {
                if (name.equals(ccnPoint.getName())) {
                    count++;
                    if(ccnPoint == this)
                        index = count;
                }
            } catch (CcnException e) {
                // ignore
            }
        }
        final StringBuilder url = new StringBuilder();
        url.append(CCN_URL_LINK_PREFIX);
        if(tablesource.isPOCType())
            url.append(tablesource.getName()).append(":").append(datasource.getName());
        else
            url.append(tablesource.getName());
        url.append("/").append(name);

        if(count > 1)
            url.append(":").append(index);

        // Trailing spaces in point names are escaped so they survive in the URL.
        return CJIO.escapeTrailingSpacesInURL(url.toString());
    }

    /**
     * Returns the network wide variable number for this point.
     */
    public int getVarNumber() throws CcnException {
        if (null == pardef)
            throw new CcnException("Must call getParDefs first to load the points", 0);
        return varNumber;
    }

    /**
     * Gets the string for this point's status.
     */
    public String getStatus() {
        if (null == status)
            return "";
        return CcnStatus.Status.getStatusText(status.status);
    }

    /**
     *  Gets the forcing level for this point.  If this point does not have status information it will return -1.
     */
    public int getForceLevel() {
        if (null == status)
            return -1;
        else
            return status.forceLevel;
    }

    /**
     * Gets the low limit for this point in the metric if the systems says to do that.
     */
    public String getLowLimit() throws CommException, CJDataValueException {
        return getLowLimit(systemInMetric);
    }

    /**
     * Gets the lowlimit for this point in a metric format if the systems and toMetric are true.
     * @param toMetric if true and the system is metric
     */
    public String getLowLimit(boolean toMetric)
            throws CommException, CJDataValueException {
        String lowLimit = "";

        //Some points have no limits
        if (!pardef.high_limit)
            lowLimit = CcnDataType.useDefaultLowLimit(pardef.getType()); // Analog or Virtual Point
        else if (!pardef.low_limit)
            return "0"; // Special value (Discrete maintained)
        else {
            //Not quite sure what the difference between block 7 and 8 is yet.
            CcnBlock block = tablesource.getBlockNum(7);
            // Limits span block 7 and then block 8: offsets below block 7's size read block 7, and
            // larger ones read block 8 at offset minus that size. Both skip the 12-byte block
            // header, e.g. size 40 and offset 45 read block 8 at 45-40+12=17.
            final int size = tablesource.getHeader().getBlockSize(7);
            if (lowLimitOffset < size) {
                CcnBuffer buffer = block.getBuffer();
                buffer.setReadCursor(lowLimitOffset + 12);
                lowLimit = buffer.decodeByType(pardef.getType(),
                        pardef.getByte2());
            } else {
                block = tablesource.getBlockNum(8);
                // A missing block 8 falls back to the type's default limit and does not fail.
                if (null != block) {
                    CcnBuffer buffer = block.getBuffer();
                    buffer.setReadCursor(lowLimitOffset - size + 12);
                    lowLimit = buffer.decodeByType(pardef.getType(),
                            pardef.getByte2());
                } else
                    lowLimit = CcnDataType.useDefaultLowLimit(pardef.getType());
            }
        }

        if (toMetric) {
            final int unit = pardef.getUnits();
            lowLimit = CcnUnits.unitConvToMetric(lowLimit, unit);
        }
        return lowLimit;
    }

    /**
     * Returns the highlimit for this point in the metric or non-metric depending on the system mode.
     */
    public String getHighLimit() throws CommException, CJDataValueException {
        return getHighLimit(systemInMetric);
    }

    /**
     * Gets the highlimit for this point in a metric format if the systems and toMetric are true.
     * @param toMetric if this point should be converted to metric.
     */
    public String getHighLimit(final boolean toMetric)
            throws CommException, CJDataValueException {
        String highLimit = "";

        // Get the high limit.  Check what block it is from and then
        // get the byte at the position from the offset.
        if (!pardef.high_limit) {
            highLimit = CcnDataType.useDefaultHighLimit(pardef.getType());
        } else {
            CcnBlock block = tablesource.getBlockNum(7);
            final int size = tablesource.getHeader().getBlockSize(7);

            // Same block 7/8 split and 12-byte header skip as the low limit.
            if (highLimitOffset < size) {
                CcnBuffer buffer = block.getBuffer();
                buffer.setReadCursor(highLimitOffset + 12);
                highLimit = buffer.decodeByType(pardef.getType(),
                        pardef.getByte2());
            } else {
                block = tablesource.getBlockNum(8);
                if (null != block) {
                    CcnBuffer buffer = block.getBuffer();
                    buffer.setReadCursor(highLimitOffset - size + 12);
                    highLimit = buffer.decodeByType(pardef.getType(),
                            pardef.getByte2());
                } else {
                    highLimit = CcnDataType.useDefaultHighLimit(pardef.getType());
                }
            }
        }
        if (toMetric) {
            final int unit = pardef.getUnits();
            highLimit = CcnUnits.unitConvToMetric(highLimit, unit);
        }
        return highLimit;
    }

    /**
     * Should not be used directly.  Returns the raw value from the block in the CCN format of the field at the offset specified.
     */
    private String getRawValue() throws CJException {
        String value;
        CcnBuffer buf;
        if (tablesource.isPOCType() && null != datasource) {
            final List blocks = datasource.getDataBlocks();
            // Only the first data block of a POC table is read; a null entry yields "".
            final CcnBlock block = (CcnBlock) blocks.get(0);
            if (null == block)
                return ""; //If there is no data block return nothing.
            buf = block.getBuffer();
            // Unlike the limit reads, offset is used as given, with no 12-byte header added.
            buf.setReadCursor(offset);

            value = buf.decodeByType(pardef.getType(), pardef.getByte2());
        } else {
            //Since we support specific getting only for static points we can just
            //hard code the value block number.
            final CcnBlock block = tablesource.getBlockNum(5);
            if (null == block)
                return ""; //If there is no data block return nothing.
            buf = block.getBuffer();
            buf.setReadCursor(offset);

            value = buf.decodeByType(pardef.getType(), pardef.getByte2());
        }
        // Discrete values that decode as "48" or "49" are mapped to "0" and "1".
        if (pardef.discrete_set) {
            if (value.equals("48"))
                value = "0";
            if (value.equals("49"))
                value = "1";
        }
        return value;
    }

    /*
    * @return comparison level 0-14 or -1 if no control point.
    */
    public int getDependency() {
        // A director byte 2 of 0 means no dependency; otherwise it is stored one higher than the
        // returned level, e.g. 3 returns 2.
        if ((null != directorBytes) && (directorBytes[2] != 0)) {
            return (((int) directorBytes[2]) - 1);

        } else
            return -1;
    }

    /**
     * Returns true if this point is able to take a null value
     * true - dependency exists and its a DD type
     * false - no dependency to speak of or it's a numerical DD type.
     */
    public boolean allowsNull() {
        // Nullable only when a text map exists and the type is not an integer type; this
        // dereferences pardef, so the point must be loaded first.
        if ((null != textDefinitions) && (!this.pardef.isIntegerType()))
            return true;
        else
            return false;
    }

    /**
     * Returns the value for this point in a metric format if the system default state is metric.
     */
    public String getValue() throws CJException {
        return getValue(systemInMetric);
    }

    /**
     * Returns the value for this point in a metric format if the system default state is metric.
     */
    public String getValue(final boolean toMetric) throws CJException {
        String value = getRawValue();

        if (toMetric) {
            final int unit = pardef.getUnits();
            value = CcnUnits.unitConvToMetric(value, unit);
        }
        return value;
    }

    /**
     * Get the parsed definition map.
     */
    public Map getDefinitionMap() {
        // All points requiring text field have this decision
        // already set so it's safe to just return null.

        if (null == textDefinitions)
            return null;

        return textDefinitions;
    }

    /**
     * This function will get the DD text for the point given its value.
     */
    public String getValueAsDiscrete(String value) throws CJDataValueException {
        if (pardef.discrete_set) {
            int intValue = Integer.parseInt(value);
            CcnDiscreteTextTest dtext = CcnDiscreteTextTest.findDiscreteText(pardef.size_discrete);
            value = dtext.getText(intValue);
        }
        return value;
    }

    /**
     * Determines if the value for this point can be edited.
     */
    public boolean isValueEditable() {
        // Table types 21, 17 and 18 are never editable, whatever their block flags say.
        if(isStatusOrMaintenanceTable())
            return false;

        if (tablesource.isPOCType()) {
            final List blocks = datasource.getDataBlocks();
            final CcnBlock block = (CcnBlock) blocks.get(0);
            if (null == block)
                return false; //If there is no data block return nothing.
            CcnPocDataTable defTable = datasource;
            // In a POC table, writability is checked on the data table's header for the block
            // actually written.
            return defTable.getHeader().isBlockWritable(block.getBlockNumber());

        }
        return tablesource.getHeader().isBlockWritable(5);
    }

    /** Return true if we are a status or maintenance table */
    private boolean isStatusOrMaintenanceTable() {
        final int tableType = tablesource.getHeader().getTableType();
        return tableType==21
        || tableType==17
        || tableType==18;
    }

    /**
     * Determines if the description is editable. If the point is not initialized it will throw an exception.
     * A fully loaded table will have been created using the getParameterDefs method of the table.
     */
    public boolean isDescriptionEditable() throws CcnException {
        if (null == description) {
            throw new CcnException("Point must be fully loaded first.", 0);
        }

        // Always false: setting descriptions for points is not supported.
        // Point descriptions passed in here from CcnController are actually
        // extended text.
        return false;
    }

    /**
     * Returns the unit code for this point.  Throws an exception if the point
     * was not initialized.
     */
    public int getUnits() throws CcnException {
        if (null == pardef)
            throw new CcnException("Point must be initialized first", 0);
        final int unit = pardef.getUnits();
        return unit;
    }

    /**
     * Returns true if point is using US units.  Point must be initialized.
     */
    public boolean isUSType() throws CcnException {
        if (null == pardef)
            throw new CcnException("Point must be initialized first", 0);
        return pardef.isUSType;
    }

    /**
     * Returns the unit test for the point.  This rely on CcnUnitsTest's findUnits.
     */
    public String getUnitsTest(boolean toMetric) throws CcnException {
        final int unit = getUnits();
        try {
            CcnUnitsTest units = CcnUnitsTest.findUnits(unit);
            return units.getText(!toMetric);
        } catch (CJDataValueException e) {
            System.out.println("Error getting units string from " + unit + " for " + pardef.getName());
            return "(" + unit + ")";
        }
    }

    /**
     * Returns true if this point can be forced.  Point must be initialized
     */
    public boolean isForcible() throws CcnException {
        if (null == pardef)
            throw new CcnException("Initialization has not been performed.  Can't answer question.", 0);
        // Forcing needs stored limits, a positive network variable number and a forcible data
        // type; setValue only writes blocks for points that are not forcible.
        boolean hasLimits = pardef.high_limit || pardef.low_limit;
        return hasLimits
                && varNumber > 0
                && CcnDataType.isTypeForcible(pardef.getType());

    }

    /**
     * Determine which service value encoding is used for the point's type
     */
    public byte getType() throws CcnException {
        return getDataType().getType();
    }

    public CcnDataType getDataType() throws CcnException {
        if (null == pardef)
            throw new CcnException("Initialization has not been performed.  Can't answer question.", 0);

        // Any text map makes the type a text-style data type, whatever the point's own type is.
        if (null != textDefinitions)
            return new CcnDataType(true, pardef.getByte2());

        return new CcnDataType(pardef.getType(), pardef.getByte2());
    }

    /**
     * Returns true if the point is using discrete text
     */
    public boolean isDiscreteText() throws CcnException {
        if (null == pardef)
            throw new CcnException("Initialization has not been performed.  Can't answer question.", 0);
        return pardef.discrete_set;
    }

    /**
     *	If the point is using discrete returns the ccn code for the discrete text.  Otherwise it will throw an exception.
     */
    public int getDiscrete() throws CcnException {
        if (null == pardef)
            throw new CcnException("Initialization has not been performed.  Can't answer question.", 0);
        if (isDiscreteText())
            return pardef.size_discrete;
        else
            throw new CcnException("Point does not have discrete text. ", 0);
    }
    public String convertValueForWrite(String value) throws CJException {
        // In metric systems, values are converted back to US units before encoding, because reads
        // convert the other way.
        if (systemInMetric) {
            final int unit = pardef.getUnits();
            final String usValue = CcnUnits.unitConvToUS(value, unit);
            return usValue;
        }
        return value;
    }

    /**
     * Sets the value for a point.
     * Assumes the value strings are in metric if this table is in a metric system.
     */
    public void setValue(String value) throws CJException {
        if (!isValueEditable())
            throw new CcnException("Value can not be edited.", 0);
        // Forcible points are not written into blocks; only non-forcible editable points reach the
        // buffer write.
        if (isValueEditable() && (!isForcible())) {
            if (value == null) //Trap null pointer
                value = "";
            value = convertValueForWrite(value);
            //Write to the cache buffer.  Really need to know which block
            CcnBuffer buf;
            if (tablesource.isPOCType()) {
                //Bad POC data thing.
                final List blocks = datasource.getDataBlocks();
                final CcnBlock block = (CcnBlock) blocks.get(0);
                if (null == block)
                    return; //If there is no data block return.
                buf = block.getBuffer();
                // The write cursor is moved to this field and then restored, so other appenders to
                // the buffer keep their tail position.
                int savedTail = buf.getWriteCursor();
                buf.setWriteCursor(offset);
                buf.encodeByType(pardef.getType(), pardef.getByte2(), value);
                buf.setWriteCursor(savedTail); //Reset the write cursor
                // Marking the block changed flags it for sending to the device.
                datasource.setBlockChanged(block.getBlockNumber());
            } else {
                //Don't have a good value block. (block 5)
                final CcnBlock block = tablesource.getBlockNum(5);
                if (null == block)
                    return; //If there is no value block return.
                buf = block.getBuffer();
                int savedTail = buf.getWriteCursor();
                buf.setWriteCursor(offset);
                buf.encodeByType(pardef.getType(), pardef.getByte2(), value);
                buf.setWriteCursor(savedTail); //Reset the write cursor
                tablesource.setBlockChanged(block.getBlockNumber());
            }
        } else
            System.out.println("Value needs to be forced not written as a block.  Not Implemented Yet.");
    }
    /**
     * Sets the value for the description of a point.
     */
    public void setDescription(final String value) throws CcnException, CommException {
        // isDescriptionEditable always returns false for a loaded point, so this throws before any
        // write.
        if (!isDescriptionEditable())
            throw new CcnException("Description is not editable.", 0);
        description = value;
        //We still need to set this into the parameterdefs block
        //We just need to get the descriptions block on the in memory table.
        final int blocknum = CcnDescriptions.getDescriptionBlockNum(tablesource.getHeader(), position);
        final CcnDescriptions descBlock = (CcnDescriptions) tablesource.getBlockNum(blocknum);
        final int localposition = CcnDescriptions.getLocalPosition(tablesource.getHeader(), position);
        descBlock.setDescription(localposition, value);
        tablesource.setBlockChanged(blocknum);
    }
    /**
     *	This function encapsulates all the text handling performed when a table is loaded.
     *
     * @param shelper cmd service helper for this connection
     * @param db the director bytes in use for this block.
     * @param langText array of String[] text instances, selected by the first director byte.
     */
    protected void setupExtendedText(final CcnServiceHelper shelper, final byte[] db, final Object[] langText) {
        setDirectorBytes(db);
        // Director byte 0 selects the text source: 1 to 63 index the preloaded language text, and
        // 129 to 255 read the text list from the device. 0, 64 to 128 leave the text map
        // unchanged.
        final int directorByte0 = (int) (db[0] & 0xFF);
        if (directorByte0 > 0 && directorByte0 < 64)
            extractTextForPoint(langText);
        else if (directorByte0 > 128 && directorByte0 <= 255)
            extractTextForPointUsingCmd(shelper);
        if (trace.detail)
            trace.info("Text list for decision " + position + " is <<" + getDefinitionMap() + ">>");
    }

    private void extractTextForPointUsingCmd(final CcnServiceHelper shelper) {
        textDefinitions = null; //If a decision needs point level information
        //Clear out the previous table
        //DataBlock is the very basic extended text source.  All tables should
        //be able to do this.
        final int position = getPosition();
        // The device read sends the whole value block, so it needs block 5 and its buffer.
        if (null != tablesource.getBlockNum(5) && null != tablesource.getBlockNum(5).getBuffer()) {
            try {
                int lowlimit = 0;
                // For integer types the low limit is passed along, presumably so list entries line
                // up with values; other types send 0.
                if (getParDef().isIntegerType())
                    lowlimit = Integer.parseInt(getLowLimit());
                //Get the property and resolve the extended text for this point.
                CcnBuffer buf = tablesource.getBlockNum(5).getBuffer();
                // The cursor is moved past the 12-byte block header, but the full buffer data is
                // still what gets sent.
                buf.setReadCursor(12); // Block hdr is 12 bytes
                final Map textList = shelper.readListCommand(tablesource.bus, tablesource.address, tablesource.getType(), tablesource.instance, position, directorBytes, buf.getData(), lowlimit, pardef.isIntegerType());
                textDefinitions = textList;
            } catch (CJException e) {
                // On failure textDefinitions stays null, so refreshTextMap will try again on its
                // next call.
                if (trace.on)
                    trace.error("Failed to read the text list using command 0x75 for decision " + position + ". ", e);
            }
        } else {
            if (trace.on)
                trace.error("Data block did not exist and therefore we can not do a readList from the field.");
        }
    }

    /**
     * Used as a find and if not found it will trigger the refresh method of the text map.
     */
    public Map refreshTextMap(final CcnServiceHelper shelper) {

        if (null != textDefinitions)
            return textDefinitions;
        extractTextForPointUsingCmd(shelper);
        return textDefinitions;
    }

    public void clearTextMap() {
        // Only device-read text maps are cleared, so they are fetched again; text from language
        // instances stays.
        if ((null != directorBytes) && (directorBytes[0] != 0)) {
            final int directorByte0 = (int) (directorBytes[0] & 0xFF);
            if (directorByte0 > 128 && directorByte0 <= 255) {
                textDefinitions = null;
            }
        }
    }

    private void extractTextForPoint(final Object[] langText) {
        if (null == directorBytes) // No extended text associated
            return;

        final int directorByte0 = (int) (directorBytes[0] & 0xFF);

        // Director byte 0 is 1-based into langText, e.g. 3 selects langText[2].
        if (langText.length < directorByte0) // text def not defined
        {
            if (trace.on)
                trace.error("Language text instance " + directorByte0
                        + " does not exist. Can't create text list for decision "
                        + getPosition());
            return;
        }
        final String[] langTextInstance = (String[]) langText[directorByte0 - 1];

        if (null != langTextInstance) {
            textDefinitions = null; //If a decision needs point level information
            //Clear out the previous table
            try {
                final Map tmap = new TreeMap();
                // One text is taken per integer between the limits. Director byte 1 is the start
                // index in the instance, e.g. low 0, high 2 and byte 1 of 5 map "0".."2" to
                // entries 5..7. Non-integer limits throw NumberFormatException, which is not
                // caught here.
                final int lowlimit = Integer.parseInt(getLowLimit());
                final int highlimit = Integer.parseInt(getHighLimit());

                final int size = (highlimit - lowlimit) + 1;

                int i = lowlimit;
                for (int j = 0; j < size; j++) {
                    final String text = langTextInstance[(directorBytes[1] & 0xFF) + j];
                    tmap.put(CJIO.numToString(i), text);
                    i++;
                }
                textDefinitions = tmap;
            } catch (CJException e) {
                if (trace.on)
                    trace.error("Could not convert low or hight limit to integer for " + this, e);
            }
        }
    }

}
