/*
 * Wraps one datasource node of a report layout tree. Loading reads the node's schema reference,
 * value and implied flag. It then turns each shown, non-cloaked column child into a ReportColumn
 * with cell and header fonts, and recurses into nested datasource children that pass their enable
 * parameter. Edits go straight to the node tree: adding and deleting columns (deletion commits the
 * session), setting schema reference and value, and adding source restrictions under the layout's
 * locations node after building an and/or where chain. Trend-sample settings live in restrictions
 * that createTrendSampleRestrictions finds or creates and caches on the first trend getter or
 * setter call.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.RequireHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatasourceLayout {
    private static final CJTrace trace = new CJTrace(DatasourceLayout.class);
    /** Data Node from which this layout is generated */
    private CoreNode dataSourceRootNode = null;

    /** Number of columns in the layout */
    private int columnCount = -1;

    /** the layout definition that this Datasource belongs to */
    private ReportLayoutDefinition reportLayoutDef;

    /** Schema reference to the data source */
    private String datasourceSchemaRef;

    /** Value of the tree/view to process */
    private String datasourceValue;

    /** List of columns */
    private List columnList = new ArrayList();
    /**
     * Where chain of this datasource; loadFieldMetaData sets it, while a layout made by the
     * one-argument constructor has none until createWhereSkeleton builds it.
     */
    private Where rootWhereElement;

    /** Is this datasource implied */
    private boolean implied = false;

    /** List of ShowColumnBeans for the non-cloaked columns of this data source */
    private List showColumnBeans;
    /**
     * Cached restrictions: top and or belong to the where chain, the rest to the trend sample
     * settings; each stays null until createWhereSkeleton, getOrRestriction or
     * createTrendSampleRestrictions fills it.
     */
    Restrict orRestriction, topRestriction, intervalRestriction;
    Restrict startTimeRestriction, endTimeRestriction, sampleTypeRestriction;
    /**
     * Node holding the trend sample restrictions, found or created once under the layout element
     * and reused after that.
     */
    CoreNode trendSampleRestrictNode;


    /**
     * Wraps an existing datasource node and loads its columns at once, so the column list, where
     * chain and implied flag are ready when construction returns; a missing node during loading
     * surfaces as a CJException.
     */
    protected DatasourceLayout(CoreNode dataSourceRootNode, ReportLayoutDefinition reportLayoutDef)
            throws CJException {
        this.dataSourceRootNode = dataSourceRootNode;
        this.reportLayoutDef = reportLayoutDef;
        loadFieldMetaData();
    }

    /**
     * Starts a new, empty datasource under the layout's report_details child instead of reading
     * one, so schema reference, value, columns and where chain stay unset until later calls fill
     * them.
     */
    protected DatasourceLayout(ReportLayoutDefinition reportLayoutDef) throws CJException {
        this.reportLayoutDef = reportLayoutDef;
        dataSourceRootNode = reportLayoutDef.getReportLayoutElement().getChild("report_details")
                .createChild((short) 57, "ddd");
        // The reference name root is what findRootDatasourceNode looks for together with this node
        // type; it is only set when the session can be written.
        if (!dataSourceRootNode.getSession().isReadonly())
            dataSourceRootNode.setReferenceName("root");
    }


    /**
     * Each call creates one more option child carrying the class attribute and the value; nothing
     * here checks for an existing child with the same reference name.
     */
    public void addReportOptionValue(String referenceName, String className, String value)
            throws CJDataValueException {
        CoreNode optionChild = dataSourceRootNode.createChild((short) 65, referenceName);
        optionChild.setAttribute(CoreNodeConstants.CLASS, className);
        optionChild.setValueString(value);

    }


    /**
     * Use for a regular(tree-datasource)
     *
     * @throws CJException if something bad happens
     */
    private void loadFieldMetaData() throws CJException {
        try {
            // With a schema_ref attribute the node value is the datasource value and the attribute
            // is the schema; without it the node value serves as both.
            if (dataSourceRootNode.hasAttribute(CoreNode.SCHEMA_REF)) {
                datasourceValue = dataSourceRootNode.getValueString();
                datasourceSchemaRef = dataSourceRootNode.getAttribute(CoreNode.SCHEMA_REF);

            } else {
                datasourceSchemaRef = dataSourceRootNode.getValueString();
                datasourceValue = dataSourceRootNode.getValueString();
            }

            // Boolean.valueOf gives true only for "true" in any case, so a null or other attribute
            // value leaves the datasource not implied.
            implied = Boolean.valueOf(dataSourceRootNode.getAttribute(CoreNodeConstants.IMPLIED)).booleanValue();

            /** set column count to 0 if this data source was changed and now has no columns */

            columnCount = 0;

            // Columns are sorted first so that columnList is built in the nodes' sort order.
            List reportColumns = dataSourceRootNode.getChildrenByType((short) 58);
            CoreNode.sort(reportColumns);
            rootWhereElement = new Where(dataSourceRootNode, reportLayoutDef.getParamNode(), reportLayoutDef.getReportLayoutElement());

            Iterator fieldIter = reportColumns.iterator();
            while (fieldIter.hasNext()) {
                CoreNode columnNode = (CoreNode) fieldIter.next();
                // Cloaked columns are dropped before any other check; the rest are kept only when
                // showColumn and the global requires check both pass.
                if (isColumnCloaked(columnNode))
                    continue;

                /* check if we should add a column to the results set */
                if (showColumn(columnNode) && RequireHelper.checkGlobalRequires(columnNode))
                    columnList.add(loadFrom(columnNode));
            }

            // Counts only the columns kept above, not every column child of the node.
            columnCount = columnList.size();
        } catch (CoreNotFoundException e) {
            // The missing-node error is printed and rethrown as a CJException that carries only
            // its message.
            e.printStackTrace();
            throw new CJException(e.getMessage());
        }
    }


    /**
     * Builds one column: sets its cell and header fonts, then attaches a new DatasourceLayout for
     * each nested datasource child that isChildDatasourceAllowed permits; that constructor loads
     * its own columns, so nesting recurses as deep as the tree goes.
     */
    private ReportColumn loadFrom(CoreNode columnCoreNode) throws CJException {
        ReportColumn nextColumn = new ReportColumn(columnCoreNode, reportLayoutDef);
        setStyleProperties(columnCoreNode, nextColumn);
        List datasourceChildren = columnCoreNode.getChildrenByType((short) 57);
        if (datasourceChildren.size() > 0) {
            Iterator dsIter = datasourceChildren.iterator();
            while (dsIter.hasNext()) {
                CoreNode dsNode = (CoreNode) dsIter.next();
                if (isChildDatasourceAllowed(dsNode)) {
                    nextColumn.addDatasource(new DatasourceLayout(dsNode, reportLayoutDef));
                }
            }
        }
        return nextColumn;
    }

    /**
     * Adds the column to the in-memory list only, with no session commit; getColumnCount reads the
     * list size, so it counts columns added here.
     */
    public ReportColumn add() {
        ReportColumn newColumn = new ReportColumn(dataSourceRootNode);
        columnList.add(newColumn);
        return newColumn;
    }

    public ReportColumn add(String columnName) {
        ReportColumn newColumn = new ReportColumn(dataSourceRootNode, columnName);
        columnList.add(newColumn);
        return newColumn;
    }

    /**
     * Check if the column should be shown, either from its "show" value or from the referenced parameter
     *
     * @param columnNode
     */
    private boolean showColumn(CoreNode columnNode) {
        // Shown by default. A value attribute on the show child decides directly; otherwise its
        // param attribute names an entry under the parameters node's show child whose value
        // decides, e.g. param p1 with show/p1 set to false hides the column. A missing node on
        // that path, or no parameters node, leaves it shown.
        boolean showColumn = true;

        if (columnNode.hasChild("show")) {
            try {
                if (columnNode.getChild("show").hasAttribute(CoreNodeConstants.VALUE)) {
                    showColumn = columnNode.getChild("show").getBooleanAttribute(CoreNodeConstants.VALUE);
                } else {
                    // Check Param
                    String refName = columnNode.getChild("show").getAttribute(CoreNodeConstants.PARAM);
                    if (reportLayoutDef.getParametersNode() != null) {
                        showColumn = reportLayoutDef.getParametersNode().getChild("show").getChild(refName).getBooleanAttribute(CoreNodeConstants.VALUE);
                    }
                }
            } catch (CoreNotFoundException e) {
                /* ignore */
            }
        }
        return showColumn;
    }

    /**
     * Check if columns is cloaked so we skip over this node if it is
     *
     * @param columnNode
     */
    private boolean isColumnCloaked(CoreNode columnNode) {
        // A column without the cloaked attribute counts as not cloaked.
        boolean isCloaked = false;
        if (columnNode.hasAttribute(CoreNodeConstants.CLOAKED)) {
            isCloaked = columnNode.getBooleanAttribute(CoreNodeConstants.CLOAKED);
        }
        return isCloaked;
    }

    /**
     * Set the font, weight, color and size of the cells and headers using either the style-ref nodes,
     * the report_styles/default node or the report_fonts node as a default
     *
     * @param columnNode
     * @param currentColumn
     */
    private void setStyleProperties(CoreNode columnNode, ReportColumn currentColumn) {
        // Cell style (font type 1) comes from the column's style-ref expression, else
        // report_styles/default, else #report_fonts/normal_cell. The header style (font type 2)
        // uses header-style-ref and #report_fonts/bold_cell in the same order. A failed lookup
        // leaves styleNode null.
        CoreNode styleNode = null;
        CoreNode reportLayoutNode = reportLayoutDef.getReportLayoutElement();
        try {
            if (columnNode.hasChild("style-ref")) {
                styleNode = columnNode.evalToNode(columnNode.getChild("style-ref").getValueString());
            } else {
                if (reportLayoutNode.hasChild("report_styles") && reportLayoutNode.getChild("report_styles").hasChild("default"))
                    styleNode = reportLayoutNode.evalToNode("report_styles/default");
                else
                    styleNode = reportLayoutNode.evalToNode("#report_fonts/normal_cell");
            }
        } catch (CoreExpressionException e) {
            //cantfindit
            // If this expression does not return a valid style node - we will modify the style using
            // global report styling portion
        } catch (CoreNotFoundException e) {
            //nofontelement
        }
        setFontStyle(styleNode, currentColumn, 1);
        // Cleared so that a failed header lookup cannot pass the cell style node on as the header
        // style.
        styleNode = null;
        try {
            if (columnNode.hasChild("header-style-ref")) {
                styleNode = columnNode.evalToNode(columnNode.getChild("header-style-ref").getValueString());
            } else {
                if (reportLayoutNode.hasChild("report_styles") && reportLayoutNode.getChild("report_styles").hasChild("default")) {
                    styleNode = reportLayoutDef.getReportLayoutElement().evalToNode("report_styles/default");
                } else
                    styleNode = reportLayoutNode.evalToNode("#report_fonts/bold_cell");
            }
        } catch (CoreExpressionException e) {
            //cantfindit
            // If this expression does not return a valid style node - we will modify the style using
            // global report styling portion
        } catch (CoreNotFoundException e) {
            //nofontelement
        }
        setFontStyle(styleNode, currentColumn, 2);
    }

    /**
     * Set the font, weight, color and size of the column from the given style node
     *
     * @param styleNode     Node containing style information
     * @param currentColumn Column to set the style to
     * @param fontType      Column style type
     */
    private void setFontStyle(CoreNode styleNode, ReportColumn currentColumn, int fontType) {
        // Each property stays null unless its child exists; a null style node still reaches the
        // column, with all four properties null.
        String font = null, weight = null, color = null, size = null;
        if (styleNode != null) {
            if (styleNode.hasChild("font")) {
                try {
                    font = styleNode.getChild("font").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
            if (styleNode.hasChild("font-weight")) {
                try {
                    weight = styleNode.getChild("font-weight").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
            if (styleNode.hasChild("font-color")) {
                try {
                    color = styleNode.getChild("font-color").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
            if (styleNode.hasChild("font-size")) {
                try {
                    size = styleNode.getChild("font-size").getValueString();
                } catch (CoreNotFoundException e) {
                }
            }
        }
        currentColumn.setFontStyle(fontType, font, weight, color, size);
    }

    /**
     * Returns the number of columns of data provided by this data source
     *
     * @return int
     */
    public int getColumnCount() {
        // Reads the live list rather than the columnCount field, so columns added or deleted after
        // loading are counted.
        return columnList.size();
    }

    /**
     * Returns the tree nodename or alternate view
     *
     * @return String
     */
    public String getDatasourceSchemaRef() {
        return datasourceSchemaRef;
    }

    /**
     * used to set the tree nodename
     *
     * @param schemaRef String
     */
    public void setDatasourceSchemaRef(String schemaRef) throws CJDataValueException {
        // The node attribute is written first, so if that throws the cached field keeps its old
        // value.
        dataSourceRootNode.setAttribute(CoreNodeConstants.SCHEMA_REF, schemaRef);
        datasourceSchemaRef = schemaRef;
    }


    /**
     * Returns the value in the containing this data source
     *
     * @return String
     */
    public String getDatasourceValue() {
        return datasourceValue;
    }

    /**
     * used to set the datasource value
     *
     * @param value String
     */
    public void setDatasourceValue(String value) throws CJDataValueException {
        // Stores into the value attribute, while loading reads the node's value string; the cached
        // field is changed only after the write succeeds.
        dataSourceRootNode.setAttribute(CoreNodeConstants.VALUE, value);
        datasourceValue = value;
    }


    public List getColumnList() {
        return columnList;
    }

    public ReportColumn getReportColumn(int colPosition) {
        // Positions follow the list order; an out-of-range position throws
        // IndexOutOfBoundsException from List.get.
        ReportColumn retVal = (ReportColumn) columnList.get(colPosition);
        return retVal;
    }

    private void deleteColumnFromCore(ReportColumn columnToDelete)
            throws CoreDatabaseException {
        // Looks the column node up by the column's name and commits the session right away, so the
        // deletion is permanent once this returns.
        dataSourceRootNode.getChild(columnToDelete.getName()).delete();
        dataSourceRootNode.getSession().commit();
    }

    /**
     * Returns the first column whose name matches ignoring case, or the shared EmptyColumn
     * sentinel instead of null when none does.
     */
    public ReportColumn getColumnByName(String columnName) {
        Iterator iterator = columnList.iterator();
        while (iterator.hasNext()) {
            ReportColumn reportColumn = (ReportColumn) iterator.next();
            if (reportColumn.getName().equalsIgnoreCase(columnName)) {
                return reportColumn;
            }
        }
        return ReportColumn.EmptyColumn;
    }

    public ReportColumn deleteColumnByName(String columnName) throws CoreDatabaseException {
        ReportColumn columnToDelete = getColumnByName(columnName);
        // Compared by identity with the sentinel; the column leaves the list only after the node
        // deletion and commit succeed, so a thrown exception leaves the list as it was.
        if (columnToDelete != ReportColumn.EmptyColumn) {
            deleteColumnFromCore(columnToDelete);
            columnList.remove(columnToDelete);
        }
        return columnToDelete;
    }

    public ReportLayoutDefinition getReportLayoutDef() {
        return reportLayoutDef;
    }

    public Where getRootWhereElement() {
        return rootWhereElement;
    }

    public CoreNode getDataSourceRootNode() {
        return dataSourceRootNode;
    }

    public boolean isImplied() {
        return implied;
    }

    public void addSourceRestriction(String sourceValue)
            throws CoreNotFoundException, CJDataValueException {
        // The where skeleton is built even when the layout has no locations node, in which case no
        // restriction is added.
        createWhereSkeleton();
        CoreNode locationsNode = reportLayoutDef.getLocationsNode();
        if (locationsNode != null) {
            // The unique reference name built from equsource lets several source restrictions live
            // side by side under the locations node.
            CoreNode newLinkNode = locationsNode.createChild((short) 3, locationsNode.makeUniqueRefName("equsource"));
            newLinkNode.setAttribute(CoreNodeConstants.TARGET, sourceValue);
        }
    }

    public void setSourceRestrictionOrder(String sourceValue, int ordinalValue)
            throws CoreNotFoundException {
        CoreNode locationsNode = reportLayoutDef.getLocationsNode();
        if (locationsNode != null) {
            // Takes the location child whose target matches the source value and gives it the
            // ordinal as its sort position.
            CoreNode sourceRestrictionNode = locationsNode.getChildByAttribute(CoreNodeConstants.TARGET, sourceValue);
            sourceRestrictionNode.setSort(ordinalValue);
        }
    }

    /**
     * Each restriction is built once and cached. A layout without the trend-sample-restrictions
     * node or one of its restrictions gets it made, as createWhereSkeleton makes the where chain,
     * named and operated as the trend sample request reads them; the interval is made empty, that
     * is sampled. Any other failure leaves the remaining ones null, and callers then check for
     * null or fail on dereference.
     */
    private void createTrendSampleRestrictions() {
        try {
            if (trendSampleRestrictNode == null) {
                CoreNode layoutNode = reportLayoutDef.getReportLayoutElement();
                // Reusing an existing node means repeated calls never add a second
                // trend-sample-restrictions node to the layout.
                trendSampleRestrictNode = layoutNode.hasChild("trend-sample-restrictions")
                        ? layoutNode.evalToNode("trend-sample-restrictions")
                        : layoutNode.createChild((short) 4, "trend-sample-restrictions");
            }

            if (startTimeRestriction == null) {
                startTimeRestriction = trendSampleRestrictNode.hasChild("after")
                        ? new Restrict(trendSampleRestrictNode.getChild("after"), null, reportLayoutDef.getReportLayoutElement())
                        : new Restrict(trendSampleRestrictNode, null, null, "after", "after");
            }
            if (endTimeRestriction == null) {
                endTimeRestriction = trendSampleRestrictNode.hasChild("before")
                        ? new Restrict(trendSampleRestrictNode.getChild("before"), null, reportLayoutDef.getReportLayoutElement())
                        : new Restrict(trendSampleRestrictNode, null, null, "before", "before");
            }

            if (intervalRestriction == null) {
                intervalRestriction = trendSampleRestrictNode.hasChild("interval")
                        ? new Restrict(trendSampleRestrictNode.getChild("interval"), null, reportLayoutDef.getReportLayoutElement())
                        : new Restrict(trendSampleRestrictNode, null, "", "interval", "interval");

            }
            if (sampleTypeRestriction == null) {
                sampleTypeRestriction = trendSampleRestrictNode.hasChild("sample-type")
                        ? new Restrict(trendSampleRestrictNode.getChild("sample-type"), null, reportLayoutDef.getReportLayoutElement())
                        : new Restrict(trendSampleRestrictNode, null, null, "sample-type", "sample-type");
            }
        } catch (CoreExpressionException e) {
            /* ignore */
        } catch (CoreNotFoundException e) {
            /* ignore */
        } catch (RestrictionInstantiationException e) {
            /* ignore */
        } catch (CJDataValueException e) {
            /* ignore */
        }
    }

    private void createWhereSkeleton() throws CJDataValueException {
        // Builds, once each, the root Where, a top and restriction under it and an or restriction
        // under that; the null checks make later calls add nothing.
        if (rootWhereElement == null) {
            // create root where element

            rootWhereElement = new Where(dataSourceRootNode, reportLayoutDef.getReportLayoutElement());
        }

        if (topRestriction == null) {
            // create top restriction node
            topRestriction = new Restrict(rootWhereElement.getRootWhereNode(), null, null, "and", null);
            rootWhereElement.addRestriction(topRestriction);
        }
        if (orRestriction == null) {
            // create OR restriction node
            orRestriction = new Restrict(topRestriction.getRestrictNode(), null, null, "or", null);
            topRestriction.addRestriction(orRestriction);
        }
    }

    /**
     * Source restrictions are read from the layout definition's locations list, not from this
     * datasource's where chain.
     */
    public List getSourceRestrictions() {
        return reportLayoutDef.getLocationsList();
    }

    /**
     * Deletes every location child whose target equals the value ignoring case; a failed deletion
     * is ignored and the loop goes on, and no commit is made here.
     */
    public void deleteSourceRestriction(String restrictionValue) {
        List sourceRestrictionNodes = new ArrayList();
        if (reportLayoutDef.getLocationsNode() != null) {
            List locationNode = reportLayoutDef.getLocationsNode().getSortedChildren();
            Iterator iterator = locationNode.iterator();
            while (iterator.hasNext()) {
                CoreNode node = (CoreNode) iterator.next();
                String refNamePath = node.getAttribute(CoreNodeConstants.TARGET);
                if (refNamePath.equalsIgnoreCase(restrictionValue)) {
                    try {
                        node.delete();
                    } catch (CoreDatabaseException e) {
                        //nonodehere
                    }
                }
            }
        }
    }

    /**
     * Recovers the cached restrictions from a loaded where chain, taking the root's first child
     * restriction as top and its first child as or; any failure returns null, and topRestriction
     * keeps whatever was reached.
     */
    private Restrict getOrRestriction() {
        if (orRestriction == null) {
            try {
                topRestriction = (Restrict) rootWhereElement.getChildRestrictions().get(0);
                orRestriction = (Restrict) topRestriction.getChildRestrictions().get(0);
            } catch (Exception e) {
                /* no restriction */
                return null;
            }
        }
        return orRestriction;

    }

    /**
     * Method setPeriodicOrSample used to choose between sampled and periodic trend data
     *
     * @param periodicOrSample
     */
    public void setPeriodicOrSample(String periodicOrSample) throws CJDataValueException {
        // Values other than sample and periodic change nothing. Periodic keeps a stored interval
        // only if it contains a space, e.g. a stored 15 makes getPeriodicInterval return null, so
        // 30 minutes is written instead.
        createTrendSampleRestrictions();
        if (periodicOrSample.equals("sample")) {
            // set interval to an empty string
            intervalRestriction.setValue("");
        } else if (periodicOrSample.equals("periodic")) {
            // is there a periodicInterval
            String interval = getPeriodicInterval();
            if (interval == null || interval.length() < 1) {
                interval = "30 minutes";
            }
            intervalRestriction.setValue(interval);
        }
        return;
    }

    /**
     * Null means the trend restrictions could not be built; a non-empty interval means periodic
     * and an empty one means sample.
     */
    public String getPeridoicOrSample() {
        createTrendSampleRestrictions();
        if (intervalRestriction == null) {
            return null;
        }
        if (intervalRestriction.getValue().length() != 0) {
            return "periodic";
        }
        return "sample";
    }

    /**
     * Method setPeriodicInterval used to set periodic interval
     *
     * @param periodicInterval
     * @param periodicIntervalUnit
     */
    public void setPeriodicInterval(String periodicInterval, String periodicIntervalUnit) throws CJDataValueException {
        createTrendSampleRestrictions();
        // Joins amount and unit with a space, e.g. 15 and minutes give "15 minutes", the form
        // getPeriodicInterval requires.
        intervalRestriction.setValue(periodicInterval + " " + periodicIntervalUnit);
        return;
    }

    /**
     * Method getPeriodicInterval used to get periodic interval value
     */
    public String getPeriodicInterval() {
        createTrendSampleRestrictions();
        // A missing restriction, a null value and an empty value all count as no interval.
        String retVal = (intervalRestriction != null &&
            intervalRestriction.getValue() != null &&
            intervalRestriction.getValue().length() != 0) ? intervalRestriction.getValue() : null;
        // A value without a space is not returned either, e.g. "45" gives null while "45 seconds"
        // is returned.
        if ((retVal != null) && (retVal.indexOf(" ") == -1)) {
            retVal = null;
        }
        return retVal;
    }

    public void setSampleType(String sampleType) throws CJDataValueException {
        createTrendSampleRestrictions();
        sampleTypeRestriction.setValue(sampleType);
    }

    public String getSampleType() {
        createTrendSampleRestrictions();
        // An empty sample type is reported as null, the same as a missing one.
        return (sampleTypeRestriction != null && (sampleTypeRestriction.getValue() != null) && (sampleTypeRestriction.getValue().length() != 0)) ? sampleTypeRestriction.getValue() : null;
    }

    /**
     * set time units.
     *
     * @throws com.callazo.green.common.CJDataValueException
     *
     * @throws CoreNotFoundException
     */
    public void setTimeUnit(String timeUnit) throws CJDataValueException, CoreNotFoundException {
        // Start and end restrictions get the same unit; getTimeUnit reads it back from the start
        // restriction only.
        createTrendSampleRestrictions();
        startTimeRestriction.setTimeUnits(timeUnit);
        endTimeRestriction.setTimeUnits(timeUnit);
    }

    public String getTimeUnit() {
        createTrendSampleRestrictions();
        return (startTimeRestriction != null) ? startTimeRestriction.getTimeUnits() : null;
    }

    /**
     * Both restrictions get the same period; getTimePeriod reads it back from the start
     * restriction only.
     */
    public void setTimePeriod(String timePeriod) throws CJDataValueException {
        createTrendSampleRestrictions();
        startTimeRestriction.setTimePeriod(timePeriod);
        endTimeRestriction.setTimePeriod(timePeriod);
    }

    public String getTimePeriod() {
        createTrendSampleRestrictions();
        return (startTimeRestriction != null) ? startTimeRestriction.getTimePeriod() : null;
    }

    public void setBeginningTime(String beginningTime) throws CJDataValueException {
        createTrendSampleRestrictions();
        // Does nothing when the start restriction could not be built.
        if (startTimeRestriction != null) {
            startTimeRestriction.setTimeOfDayStart(beginningTime);
        }
    }

    public String getBeginningTime() {
        createTrendSampleRestrictions();
        return (startTimeRestriction != null) ? startTimeRestriction.getTimeOfDayStart() : null;
    }

    public void setEndingTime(String endingTime) throws CJDataValueException {
        createTrendSampleRestrictions();
        // Sets only the end restriction's time of day; the start keeps its own through
        // setBeginningTime.
        endTimeRestriction.setTimeOfDayEnd(endingTime);
    }

    public String getEndingTime() {
        createTrendSampleRestrictions();
        return (endTimeRestriction != null) ? endTimeRestriction.getTimeOfDayEnd() : null;
    }

    /**
     * A child is allowed unless it names an enable parameter. Then the boolean node of that name
     * under parameter_list/param, three parents above the root datasource node, decides. A missing
     * root, ancestor, list or parameter, or an unreadable value, denies the child.
     */
    private boolean isChildDatasourceAllowed(CoreNode childDSNode) {
        //  default = true
        boolean allowDatasource = true;
        // if this child has the attribute turn off by global parameter, interrogate the proper node

        if (childDSNode.hasAttribute(CoreNodeConstants.ENABLE_PARAM)) {
            String enableParamName = childDSNode.getAttribute(CoreNodeConstants.ENABLE_PARAM);
            try {

                // get the parameter list node
                CoreNode paramNode = findRootDatasourceNode().getParent().getParent().getParent().getChild("parameter_list").getChild("param");
                CoreBooleanNode enablingParamNode = (CoreBooleanNode) paramNode.getChild(enableParamName);
                allowDatasource = enablingParamNode.getValue();
            } catch (CoreNotFoundException e) {
                //nofindtree
                allowDatasource = false;
            } catch (CJDataValueException e) {
                //novalue
                allowDatasource = false;
            }
        }
        return allowDatasource;
    }

    private CoreNode findRootDatasourceNode() throws CoreNotFoundException {
        // Walks up from this datasource's node, itself included, to the nearest node of this type
        // named root, which is what the one-argument constructor creates. Reaching the tree root
        // without a match throws, so the loop ends only by return or throw.
        CoreNode testNode = dataSourceRootNode;
        boolean found = false;
        while (!found) {
            if (testNode.getNodeType() == 57 && testNode.getReferenceName().equals("root")) {
                return testNode;
            }
            if (testNode.isRootNode())
                throw new CoreNotFoundException("Can't find root datasource node");
            testNode = testNode.getParent();
        }
        return testNode;

    }

    /**
     * Built once and cached; synchronized so that concurrent first calls build a single list.
     * Later column changes do not refresh it. Unlike loading, columns are neither sorted nor
     * filtered by show value or requires; only cloaked columns are left out.
     */
    public synchronized List getShowColumnBeans() {
        if (showColumnBeans == null) {
            showColumnBeans = new ArrayList();
            List reportColumns = dataSourceRootNode.getChildrenByType((short) 58);

            Iterator fieldIter = reportColumns.iterator();
            while (fieldIter.hasNext()) {
                CoreNode columnNode = (CoreNode) fieldIter.next();
                if (!(isColumnCloaked(columnNode))) {
                    // The empty string stands for no show parameter, kept when there is no show
                    // child or the param lookup throws.
                    String showPrimId = "";
                    if (columnNode.hasChild("show"))
                        try {
                            showPrimId = columnNode.getChild("show").getAttribute(CoreNodeConstants.PARAM);
                        } catch (CoreNotFoundException e) {
                            // ignore
                        }
                    ShowColumnBean showColumnBean = new ShowColumnBean(columnNode.getDisplayName(), showPrimId);
                    showColumnBeans.add(showColumnBean);
                }
            }
        }

        return showColumnBeans;
    }

    /**
     * Display name and show parameter name of one non-cloaked column, as listed by
     * getShowColumnBeans.
     */
    public static class ShowColumnBean {
        String displayName;
        String showPrimId;

        protected ShowColumnBean(String displayName, String showPrimId) {
            this.displayName = displayName;
            this.showPrimId = showPrimId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getShowPrimId() {
            return showPrimId;
        }
    }
}
