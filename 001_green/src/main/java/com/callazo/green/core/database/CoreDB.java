/*
 * Stores and loads the node tree, history log and link records for the core database through the
 * inherited bridge, and describes the seven tables so BaseDB can create and replicate them. Node
 * reads turn NODE rows into node data, build nodes through the root session's factory and add them
 * to its cache. A session commit inserts new nodes, updates the session's cows, deletes removed
 * nodes and checks the lock before committing. Values too long for the bridge's string limit are
 * replaced by the "<extended>" marker and stored in ATTR or LINK_PATH. Most public methods call
 * themselves again after a reconnection; otherwise they notify the user and throw a converted
 * DatabaseException. The two inner classes copy these tables to or from another database.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DbNodeData;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.database.replicate.CoreReplicationConsumer;
import com.callazo.green.core.database.replicate.CoreReplicationProducer;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CoreDB extends BaseDB {
    private static final CJTrace trace = new CJTrace(CoreDB.class);

    /**
     * Marker written in place of a value that does not fit in its string column. A NODE row
     * holding it keeps its attributes in ATTR, and a LINK row holding it keeps the path in
     * LINK_PATH.
     */
    private static String extAttr = "<extended>";
    /**
     * The column order matters: createNodeFromResultSet and the selects read DBID_, PARENT_DBID_,
     * NODE_TYPE_, REFERENCE_NAME_ and ATTRIBUTES_ by positions 1 to 5.
     */
    private static final String attributeList = "DBID_, PARENT_DBID_, NODE_TYPE_," +
            "REFERENCE_NAME_, ATTRIBUTES_ ";

    /**
     * Ends with "Where" so that each query below only appends its condition, and
     * selectNodesByType(short[]) appends an IN list.
     */
    private static final String selectNodeStr =
            "Select " + attributeList + " From NODE Where";
    private static final String insertNodeStr =
            "Insert Into NODE (" + attributeList + " ) Values ";
    private static final String selectNodeByDbidStr = selectNodeStr +
            " DBID_ = ?";
    private static final String selectNodeByNameStr = selectNodeStr +
            " REFERENCE_NAME_ = ?";
    private static final String selectNodeByTypeStr = selectNodeStr +
            " NODE_TYPE_ = ?";
    private static final String selectNodesByParentStr = selectNodeStr +
            " PARENT_DBID_ = ?";

    /**
     * Ordering by SEQUENCE_NO_ returns the chunks of a split attribute string in the order
     * insertExtAttributes numbered them, so joining them gives back the original string.
     */
    private static final String selectExtAttributesStr =
            "Select VALUE_ From ATTR Where DBID_ = ? ORDER BY SEQUENCE_NO_";
    /**
     * BLOB_CHILDREN holds one serialized byte array per blob or delta master node, keyed by the
     * master's dbid.
     */
    private static final String selectBlobNodeStr =
            "Select BLOB_DATA_ From BLOB_CHILDREN WHERE MASTER_DBID_ = ?";
    private static final String insertBlobNodeStr = "Insert Into BLOB_CHILDREN " +
            "(MASTER_DBID_, BLOB_DATA_) VALUES (?, ?) ";
    private static final String updateBlobNodeStr = "Update BLOB_CHILDREN SET " +
            "BLOB_DATA_ = ? WHERE MASTER_DBID_ = ?";

    /**
     * Filled by the static block below once per class load and shared by every CoreDB instance.
     * The constructor registers them, and the replication classes compare against them by
     * identity.
     */
    public static final DatabaseDefinition.TableDefinition nodeTableDefinition = new DatabaseDefinition.TableDefinition("NODE");
    public static final DatabaseDefinition.TableDefinition dbidTableDefinition;
    public static final DatabaseDefinition.TableDefinition attrTableDefinition;
    public static final DatabaseDefinition.TableDefinition blobChildrenTableDefinition;
    public static final DatabaseDefinition.TableDefinition historyTableDefinition;
    public static final DatabaseDefinition.TableDefinition linkTableDefinition;
    public static final DatabaseDefinition.TableDefinition linkPathTableDefinition;

    static {

        // NODE table
        nodeTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DBID_", true, BaseDB.INTEGER, -1, false));
        nodeTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("PARENT_DBID_", false, BaseDB.INTEGER, -1, true));
        nodeTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("NODE_TYPE_", false, BaseDB.INTEGER, -1, true));
        nodeTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("REFERENCE_NAME_", false, BaseDB.STRING, 60, true));
        nodeTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("ATTRIBUTES_", false, BaseDB.STRING, -1, true));
        // Index on the parent column used by getChildren, which selects every row whose
        // PARENT_DBID_ equals a given dbid.
        nodeTableDefinition.addExtraStmt("CREATE INDEX PDBID_IDX ON NODE(PARENT_DBID_)");

        // DBID table
        dbidTableDefinition = new DatabaseDefinition.TableDefinition("DBID");
        // Read and written only as a pair by selectCoreDbid, insertCoreDbid and updateCoreDbid.
        dbidTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DBID_BASE", false, BaseDB.INTEGER, -1, true));
        dbidTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DBID_INCR", false, BaseDB.INTEGER, -1, true));

        // ATTR table
        attrTableDefinition = new DatabaseDefinition.TableDefinition("ATTR");
        attrTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DBID_", true, BaseDB.INTEGER, -1, false));
        attrTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SEQUENCE_NO_", true, BaseDB.INTEGER, -1, false));
        attrTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("VALUE_", false, BaseDB.STRING, -1, false));
        // With the cascade, ATTR chunk rows go away with their NODE row, although deleteNode also
        // removes them explicitly first.
        attrTableDefinition.addExtraStmt("ALTER TABLE ATTR ADD CONSTRAINT attr_f_key " +
                                         "FOREIGN KEY (DBID_) REFERENCES NODE(DBID_) ON DELETE CASCADE");

        // BLOB table
        blobChildrenTableDefinition = new DatabaseDefinition.TableDefinition("BLOB_CHILDREN");
        blobChildrenTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("MASTER_DBID_", true, BaseDB.INTEGER, -1, false));
        blobChildrenTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("BLOB_DATA_", false, BaseDB.BLOB, -1, true));
        // Ties each serialized blob to its master NODE row, which must already exist when the blob
        // row is inserted.
        blobChildrenTableDefinition.addExtraStmt("ALTER TABLE BLOB_CHILDREN ADD CONSTRAINT blob_f_key " +
                                         "FOREIGN KEY (MASTER_DBID_) REFERENCES NODE(DBID_) ON DELETE CASCADE");

        // HISTORY table
        historyTableDefinition = new DatabaseDefinition.TableDefinition("HISTORY");
        // An entry split into several rows keeps the same DATE_ on every row, with SEQ_NUM_
        // running 0, 1, 2 and so on.
        historyTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("DATE_", true, BaseDB.TIMESTAMP, -1, false));
        historyTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SEQ_NUM_", true, BaseDB.SHORT, -1, false));
        historyTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("BUILD_", false, BaseDB.STRING, 30, false));
        historyTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("OPERATION_", false, BaseDB.STRING, 60, false));
        historyTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("TEXT_", false, BaseDB.STRING, -1, false));

        // Table LINK
        linkTableDefinition = new DatabaseDefinition.TableDefinition("LINK");
        linkTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("ID_", true, BaseDB.INTEGER, -1, false));
        // FROM_ and TO_ hold a path, or the marker when the path lives in LINK_PATH.
        linkTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("FROM_", false, BaseDB.STRING, -1, true));
        linkTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("TO_", false, BaseDB.STRING, -1, true));
        linkTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("TYPE_", false, BaseDB.SHORT, -1, true));
        linkTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("FLAGS_", false, BaseDB.SHORT, -1, true));

        // Table LINK_PATH
        linkPathTableDefinition = new DatabaseDefinition.TableDefinition("LINK_PATH");
        linkPathTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("ID_", true, BaseDB.INTEGER, -1, false));
        // NAME_ holds "from" or "to" and says which end of link ID_ the row's path belongs to.
        linkPathTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("NAME_", true, BaseDB.STRING, 4, false));
        // Long-string column for paths that exceed the normal string limit; it is read back
        // through bridge.getLongString.
        linkPathTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("PATH_", false, BaseDB.LONGSTRING, -1, false));
    }

    /**
     * Registers all seven table definitions with the inherited dbDefinition under the CORE_DB
     * identifier.
     */
    public CoreDB() {
        super(CORE_DB);

        dbDefinition.addTable(nodeTableDefinition);
        dbDefinition.addTable(dbidTableDefinition);
        dbDefinition.addTable(attrTableDefinition);
        dbDefinition.addTable(blobChildrenTableDefinition);
        dbDefinition.addTable(historyTableDefinition);
        dbDefinition.addTable(linkTableDefinition);
        dbDefinition.addTable(linkPathTableDefinition);
    }

    /**
     * A new producer is created on every call. It reads through this instance's bridge because it
     * is an inner class.
     */
    public CoreReplicationProducer getReplicationProducer() {
        return new CoreReplicationProducerImpl();
    }

    /**
     * A new consumer is created on every call. It writes through this instance's bridge.
     */
    public CoreReplicationConsumer getReplicationConsumer() {
        return new CoreReplicationConsumerImpl();
    }

    /**
     * Treats the database as empty when no NODE row with DBID_ 1 exists. An SQLException is logged
     * and also ends in true through the final return, so an unreadable database counts as empty.
     */
    public boolean isDatabaseEmpty() {
        final String selectSql = "Select DBID_ From NODE Where DBID_ = 1";

        Statement stmt = null;
        try {
            stmt = bridge.executeQuery(selectSql);

            ResultSet rs = stmt.getResultSet();
            if (!rs.next())
                return true;
            return false;
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("Exception during isDatabaseEmpty check :", e);
            }
        } finally {
            // Runs on both return paths above as well as after an exception, so the statement is
            // always closed.
            bridge.closeStatement(stmt);
        }
        return true;
    }

    /**
     * Returns the node with this dbid, or null when no row matches or the node is in the root
     * session's deleted set. A node already cached is returned without rebuilding.
     */
    public CoreNode selectNode(long dbid) throws DatabaseException {
        try {
            if (trace.verbose)
                trace.info("Entering selectNode(long) method");

            PreparedStatement ps = bridge.getPreparedStatement(selectNodeByDbidStr);
            // The dbid is narrowed to int because DBID_ is an INTEGER column. The same cast is
            // used wherever a dbid is bound.
            ps.setInt(1, (int) dbid);
            CoreNode node = selectNodeFromStatement(ps);
            if (trace.verbose)
                trace.info("Exiting selectNode(long) method");
            return node;
        } catch (SQLException e) {
            // After a successful reconnect the whole lookup is repeated. The prepared statement
            // from the failed attempt is not reused.
            if (reestablishConnectionIfNeeded())
                return selectNode(dbid);
            notifyUser(e);
            String msg = "Encountered SQLException while selecting node by dbid: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }

    }

    /**
     * Returns the single node whose REFERENCE_NAME_ matches, or null. When several rows match,
     * only the first row returned is used.
     */
    public CoreNode selectNodeByName(String refName) throws DatabaseException {
        try {
            if (trace.verbose)
                trace.info("Entering selectNodeByName(String) method");

            PreparedStatement ps = bridge.getPreparedStatement(selectNodeByNameStr);
            // The argument is lower-cased before it is bound, so the match is against the
            // lower-case form. A null name throws NullPointerException before any query runs.
            ps.setString(1, refName.toLowerCase());
            CoreNode node = selectNodeFromStatement(ps);
            if (trace.verbose)
                trace.info("Exiting selectNodeByName(String) method");
            return node;
        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectNodeByName(refName);
            notifyUser(e);
            String msg = "Encountered SQLException while selecting node by name: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
    }

    /**
     * Returns every visible node of one type, in the order the database returns them. Cached nodes
     * are reused rather than rebuilt.
     */
    public List selectNodesByType(short nodeType) throws DatabaseException {
        try {
            if (trace.verbose)
                trace.info("Entering selectNodesByType(short) method");

            PreparedStatement ps = bridge.getPreparedStatement(selectNodeByTypeStr);
            ps.setShort(1, nodeType);
            List results = selectNodesFromStatement(ps, null);

            if (trace.verbose)
                trace.info("Exiting selectNodesByType(short) method");
            return results;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectNodesByType(nodeType);
            notifyUser(e);
            String msg = "Encountered SQLException while selecting nodes by type: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
        
    }

    /**
     * Same as the single-type lookup but for several types. The types are written into the SQL
     * text as an IN list rather than bound.
     */
    public List selectNodesByType(short[] nodeType) throws DatabaseException {
        try {
            if (trace.verbose)
                trace.info("Entering selectNodesByType(short[]) method");

            int numTypes = nodeType.length;
            // Builds "(t1,t2,...)" by appending each number followed by a comma and then
            // overwriting the last comma with ')'. For types {3, 7} the buffer goes "(", "(3,",
            // "(3,7," and ends as "(3,7)".
            StringBuffer whereClause = new StringBuffer(numTypes * 4);
            whereClause.append('(');
            for (int i = 0; i < numTypes; i++) {
                whereClause.append(CJIO.numToString(nodeType[i]));
                whereClause.append(',');
            }
            whereClause.setCharAt(whereClause.length() - 1, ')');

            // A null prepared statement tells selectNodesFromStatement to run the given SQL as a
            // plain statement.
            List results = selectNodesFromStatement(null,
                    selectNodeStr + " NODE_TYPE_ in " + whereClause);

            if (trace.verbose)
                trace.info("Exiting selectNodesByType(short[]) method");

            return results;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectNodesByType(nodeType);
            notifyUser(e);
            String msg = "Encountered SQLException while selecting nodes by set of types: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
        
    }

    /**
     * Children come from one of three places. A blob master's children are deserialized from its
     * stored bytes. A delta master's overrides are applied through the session and null is
     * returned. Any other node's children are the NODE rows whose parent column is its dbid.
     */
    public List getChildren(RootNode parent) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering getChildren(CoreNode) method");

        List results;
        try {
            if (parent.getIsBlobMaster()) {
                results = selectBlobChildren(parent);
            } else if (parent.getIsDeltaMaster()) {
                results = selectDeltaOverrides(parent);
            } else {
                PreparedStatement ps = bridge.getPreparedStatement(selectNodesByParentStr);
                ps.setInt(1, (int) parent.getDbid());
                results = selectNodesFromStatement(ps, null);
            }
        } catch (DatabaseException e) {
            if (reestablishConnectionIfNeeded())
                return getChildren(parent);
            notifyUser(e);
            if (trace.general) {
                trace.error("Exception selecting children for :" + parent + ": ", e);
            }
            throw e;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return getChildren(parent);
            notifyUser(e);
            String msg = "Exception selecting children for :" + parent + ": ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
        if (trace.verbose)
            trace.info("Exiting getChildren(CoreNode) method");
        return results;
    }

    /**
     * Loads the master's stored bytes and lets the session deserialize them into the master. The
     * deserialize result is dropped and null is returned, so getChildren yields null for delta
     * masters.
     */
    private final List selectDeltaOverrides(RootNode deltaMaster) throws DatabaseException {
        deltaMaster.getSession().deserialize(deltaMaster, selectSerializedData(deltaMaster));
        return null;
    }

    /**
     * Tries session.deserialize without data first. The BLOB_CHILDREN row is read only when that
     * returns null.
     */
    private final List selectBlobChildren(RootNode blobMaster) throws DatabaseException {
        List result = blobMaster.getSession().deserialize(blobMaster);

        if (result == null)
            result = blobMaster.getSession().deserialize(blobMaster, selectSerializedData(blobMaster));

        return result;
    }

    /**
     * Returns the BLOB_DATA_ bytes of the master's BLOB_CHILDREN row. A missing row raises
     * DatabaseException, which updateSerializedData relies on to test whether the row exists.
     */
    private final byte[] selectSerializedData(CoreNode master) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering selectSerializedData(int) method");
        ResultSet rs;
        PreparedStatement ps = null;
        byte[] blobData = null;
        try {
            ps = bridge.getPreparedStatement(selectBlobNodeStr);
            ps.setInt(1, (int) master.getDbid());
            bridge.executeQuery(ps);
            rs = ps.getResultSet();
            if (rs.next()) {
                blobData = rs.getBytes(1);
            } else
                throw new DatabaseException("Could not find blob data for " + master + " (" + master.getDbid() + ")");

        } catch (SQLException e) {
            if (trace.general)
                trace.error("SQLException: ", e);
            throw bridge.convertException(e);
        } finally {
            // Finishes the statement whether the row was found, missing, or the query failed.
            bridge.finishPreparedStatement(ps);
        }
        if (trace.verbose)
            trace.info("Exiting selectSerializedData(int) method");
        return blobData;
    }

    /**
     * Serializes the master through its session and stores the bytes as a new BLOB_CHILDREN row.
     * This runs only for new nodes, after their NODE row is inserted.
     */
    private void insertSerializedData(RootNode master) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering insertBlobChildren(int, byte[]) method");


        byte serializedBytes[] = master.getSession().serialize(master);
        if (trace.detail)
            trace.info("Inserting " + serializedBytes.length + " bytes in blob table for dbid "
                    + master.getDbid() + " (" + master + ")");

        insertSerializedDataHelper((int) master.getDbid(), serializedBytes);

        if (trace.verbose)
            trace.info("Exiting insertBlobChildren(int, byte[]) method");
    }

    /**
     * Shared by the insert path and the update path's fallback when no row was updated.
     */
    private void insertSerializedDataHelper(int masterDbid, byte[] serializedBytes) throws DatabaseException {
        PreparedStatement ps = null;
        try {
            ps = bridge.getPreparedStatement(insertBlobNodeStr);
            ps.setInt(1, masterDbid);
            // The stream is given its exact byte length so the driver can send the whole array as
            // the blob value.
            ps.setBinaryStream(2, new ByteArrayInputStream(serializedBytes), serializedBytes.length);
            bridge.executeUpdate(ps);
        } catch (SQLException e) {
            if (trace.general)
                trace.error("SQLException: ", e);
            throw bridge.convertException(e);
        } finally {
            bridge.finishPreparedStatement(ps);
        }
    }

    /**
     * Rewrites a master's stored bytes, inserting a row when none exists. The outcome follows the
     * update count: 0 leads to an insert, 1 is done, and 2 or more raises DatabaseException.
     */
    private void updateSerializedData(RootNode master) throws DatabaseException {
        // Delta masters without delta info are skipped entirely. No bytes are serialized and no
        // row is touched.
        if (!shouldSerialize(master))
            return;

        if (trace.verbose)
            trace.info("Entering updateBlobChildren(int, byte[]) method");

        byte serializedBytes[] = master.getSession().serialize(master);
        int rowsUpdated;
        PreparedStatement ps = null;
        try {
            if (trace.detail)
                trace.info("Updating " + serializedBytes.length + " bytes in blob table for dbid "
                        + master.getDbid() + " (" + master + ")");

            ps = bridge.getPreparedStatement(updateBlobNodeStr);
            ps.setBinaryStream(1, new ByteArrayInputStream(serializedBytes), serializedBytes.length);
            ps.setInt(2, (int) master.getDbid());
            rowsUpdated = bridge.executeUpdate(ps);
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw bridge.convertException(e);

        } finally {
            bridge.finishPreparedStatement(ps);
        }

        // An update count of -1 gives no row information, so check whether the row exists.
        if (rowsUpdated == -1) {
            try {
                // Used as an existence probe: it returns normally when the row exists and throws
                // DatabaseException when it is missing, which maps the count to 1 or 0.
                selectSerializedData(master);
                rowsUpdated = 1;
            } catch (DatabaseException e) {
                rowsUpdated = 0;

            }
        }
        if (rowsUpdated == 0) {
            if (trace.detail)
                trace.info("No existing data, so inserting " + serializedBytes.length + " bytes in blob table for dbid "
                        + master.getDbid() + " (" + master + ")");
            insertSerializedDataHelper((int) master.getDbid(), serializedBytes);
        } else if (rowsUpdated > 1) {
            throw new DatabaseException("Error updating serialized data, too many (" + rowsUpdated + ") rows updated");
        }
        if (trace.verbose)
            trace.info("Exiting updateBlobChildren(int,  byte[]) method");
    }

    /**
     * Removes the master's blob row. The dbid is written into the SQL text directly.
     */
    private void deleteSerializedData(CoreNode master) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering deleteBlobChildren(int) method");
        try {
            String sql = "Delete From BLOB_CHILDREN Where MASTER_DBID_ = " + master.getDbid();
            bridge.executeUpdate(sql);
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw bridge.convertException(e);

        }
        if (trace.verbose)
            trace.info("Exiting deleteBlobChildren(int) method");
    }

    private final boolean shouldSerialize(BaseNode master) {

    	// delta masters that don't have any overrides can be ignored
        return !(master.getIsDeltaMaster() && master.getDeltaInfo() == null); 
    }

    /**
     * Writes the session's pending changes in a fixed order: inserts of new nodes, updates of cows
     * that have no master, then deletes. The lock is checked and the transaction committed only
     * after all three. After a reconnect the whole method runs again from the start with the same
     * session.
     */
    public void commit(RootDataSession session) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering commit(CoreDataSession) method");

        try {
            long start = System.currentTimeMillis();

            List newNodes = session.getNewNodes();
            int size = newNodes.size();
            for (int i = 0; i < size; i++) {
                RootNode currentNode = (RootNode) newNodes.get(i);
                // The NODE row is inserted before the blob row because BLOB_CHILDREN's foreign key
                // refers to NODE.
                insertPrimaryAttributes(currentNode);
                // if blobMaster, insert serialized data as blob
                if (currentNode.getIsBlobMaster() || currentNode.getIsDeltaMaster())
                    insertSerializedData(currentNode);
            }
            long stop = System.currentTimeMillis();
            if (trace.detail)
                trace.info("Time taken to insert changes (" + size +
                        " Nodes) in database: " + (stop - start));            
            // Each phase's elapsed time is measured separately and reported only when detail
            // tracing is on.
            start = System.currentTimeMillis();

            List cows = session.getCows();
            size = cows.size();
            for (int i = 0; i < size; i++) {
                RootNode currentNode = (RootNode) cows.get(i);
                if (!currentNode.hasMaster()) { // we needn't deal with overrides here
                    updatePrimaryAttributes(currentNode);
                    if (currentNode.getIsBlobMaster() || currentNode.getIsDeltaMaster())
                        updateSerializedData(currentNode);
                }
            }
            stop = System.currentTimeMillis();
            if (trace.detail)
                trace.info("Time taken to modify changes (" + size +
                        " Nodes) in database: " + (stop - start));


            start = System.currentTimeMillis();

            List deletedNodes = session.getDeletedNodes();
            size = deletedNodes.size();
            for (int i = 0; i < size; i++) {
                RootNode currentNode = (RootNode) deletedNodes.get(i);
                // Each deleted node removes its blob, ATTR and NODE rows in that order.
                deleteNode(currentNode);
            }
            if (trace.detail)
                trace.info("Time taken to delete changes (" + size + " nodes) in database: " + (System.currentTimeMillis() - start));

            // first, make sure we still hold the lock and rollback if we do not
            if (!verifyLock()) {
                throw new DatabaseConcurrentModificationException();
            }

            // Reached only when the lock check passed, so every statement above becomes visible in
            // one commit.
            bridge.commit();
        }
        catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                commit(session);
                return;
            }
            notifyUser(ex);
            String msg = "Exception while committing changes in database: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            throw bridge.convertException(msg, ex);
        }
        catch (DatabaseConcurrentModificationException e) {
            bridge.rollback();          // make sure that nothing that we did gets committed
            throw e;                    // cause upstream should handle this
        }
        catch (DatabaseException ex) {
            if (reestablishConnectionIfNeeded()) {
                commit(session);
                return;
            }
            notifyUser(ex);
            final String msg = "Exception while committing changes in database: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            // Wraps other database errors with a prefixed message and keeps the original as the
            // cause.
            throw new DatabaseException(msg + ex.getMessage(), ex);
        }

        if (trace.verbose)
            trace.info("Exiting commit(CoreDataSession) method");
    }

    /**
     * Deletes the node's rows with no commit of its own. The blob row goes first, then ATTR
     * chunks, then the NODE row, so no child row is left pointing at a missing node.
     */
    public void deleteNode(CoreNode node) throws DatabaseException {
        try {
            if (node.getIsBlobMaster() || node.getIsDeltaMaster())
                deleteSerializedData(node);

            StringBuffer sqlBuff = new StringBuffer("Delete From ATTR Where DBID_ = " + node.getDbid());
            bridge.executeUpdate(sqlBuff.toString());
            sqlBuff = new StringBuffer("Delete From NODE  Where DBID_ = " + node.getDbid());
            bridge.executeUpdate(sqlBuff.toString());

        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                deleteNode(node);
                return;
            }
            notifyUser(e);
            String msg = "Exception while deleting nodes from database: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }

    }

    /**
     * Copies DBID_INCR into increment and DBID_BASE into base from the first DBID row. When the
     * table is empty the object is left unchanged.
     */
    public void selectCoreDbid(CoreDbid coreDbid) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering selectCoreDbid() method");

        try {
            Statement stmt = null;
            try {
                stmt = bridge.executeQuery("Select DBID_INCR, DBID_BASE From DBID");
                ResultSet rs = stmt.getResultSet();

                if (rs.next()) {
                    coreDbid.increment = rs.getInt(1);
                    coreDbid.base = rs.getInt(2);
                }

            } finally {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                selectCoreDbid(coreDbid);
                return;
            }
            notifyUser(e);
            String msg = "Exception occurred while selecting from Dbid table: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
        if (trace.verbose)
            trace.info("Exiting selectCoreDbid() method");
    }

    /**
     * Writes one DBID row with the object's increment and base and commits at once, independently
     * of any session commit.
     */
    public void insertCoreDbid(CoreDbid coreDbid) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering insertCoreDbid() method");

        StringBuffer dbidBuff = new StringBuffer(120);
        dbidBuff.append("Insert INTO DBID (DBID_INCR, DBID_BASE) values ( ");
        dbidBuff.append(coreDbid.increment);
        dbidBuff.append(',');
        dbidBuff.append(coreDbid.base);
        dbidBuff.append(')');
        try {
            bridge.executeUpdate(dbidBuff.toString());
            bridge.commit();
        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                insertCoreDbid(coreDbid);
                return;
            }
            notifyUser(e);
            if (trace.general) {
                trace.error("SQLException for statement: " + dbidBuff + ".  Reason: ", e);
            }
            throw bridge.convertException(e);
        }

        if (trace.verbose)
            trace.info("Exiting insertCoreDbid() method");


    }

    /**
     * Stores a new base and commits at once. The statement has no WHERE clause, so DBID_BASE
     * changes in every DBID row while DBID_INCR stays as stored.
     */
    public void updateCoreDbid(CoreDbid coreDbid) throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering updateCoreDbid() method");


        StringBuffer dbidBuff = new StringBuffer(150);
        dbidBuff.append("Update DBID Set DBID_BASE = ");
        dbidBuff.append(coreDbid.base);
        try {
            bridge.executeUpdate(dbidBuff.toString());
            bridge.commit();
        }
        catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                updateCoreDbid(coreDbid);
                return;
            }
            notifyUser(e);
            if (trace.general) {
                trace.error("SQLException for statement: " + dbidBuff + ".  Reason: ", e);
            }
            throw bridge.convertException(e);
        }
        if (trace.verbose)
            trace.info("Exiting updateCoreDbid() method");


    }


    /**
     * Creates a node from a result set.  The result set should contain the columns:
     * DBID_, PARENT_DBID_, NODE_TYPE_, REFERENCE_NAME_, and ATTRIBUTES_
     *
     * @param rs the result set
     * @param dbidObject the dbid
     * @return A node corresponding to the data from the result set or null if the
     * node should not be shown (i.e., is in the deleted node set of the root data session)
     * @throws SQLException if an exception occurs interrogating the result set.
     */
    private CoreNode createNodeFromResultSet(Long dbidObject, ResultSet rs) throws SQLException {
        // Rows for nodes in the root session's deleted set are dropped here, so callers return or
        // list no node for them.
        if (CoreDataSession.getRootSession().hasNodeBeenDeleted(dbidObject))
            return null;

        DbNodeData data = new DbNodeData();

        data.setDbidObject(dbidObject);
        // Columns 2 to 5 follow attributeList; column 1, the dbid, is read by the caller and
        // passed in.
        data.setLong(CoreNode.PARENT_DBID, rs.getInt(2));
        data.setInt(CoreNode.NODE_TYPE, rs.getInt(3));

        String refName = rs.getString(4);
        // A null reference name is stored as an empty string, so node data always holds a string
        // here.
        data.setString(CoreNode.REFERENCE_NAME, refName == null ? "" : refName);
        String extAttributes = rs.getString(5);
        // With the marker the attributes are in ATTR rows, so only a flag is set now. The caller
        // loads them after its result set is finished.
        if (extAttributes.equals(extAttr)) {
            data.setDbFlags(DbNodeData.HAS_EXTENDED_ATTRIBUTES, true);
        } else {
            setExtAttributes(data, extAttributes);
        }

        CoreDataSession rootSession = CoreDataSession.getRootSession();
        // The node is created from the data and added to the root session cache, so later lookups
        // of this dbid use findInCache and skip this method.
        CoreNode node = rootSession.getNodeFactory().createNode(data);

        rootSession.addToCache(node);
        
        return node;
    }

    /*
     * We assume that any select from the db should only be done when
     * the lock is held.  Statements can include more than one where expression.
     */
    private CoreNode selectNodeFromStatement(PreparedStatement ps) throws SQLException {
        // Selects require the root session's lock.
        if (!CoreDataSession.getRootSession().currentThreadHoldsSessionLock())
            throw new IllegalStateException("Select can only be called when the root session's lock is held.");

        // Only the first row of the result is used.
        CoreNode node = null;
        boolean tryExtended = false;
        try {
            bridge.executeQuery(ps);
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                long dbidObject = rs.getInt(1);
                // A cached node is returned as it is, even if the row holds different values.
                node = CoreDataSession.getRootSession().findInCache(dbidObject);
                if (node == null) {
                    node = createNodeFromResultSet(dbidObject, rs);
                    // Only a node created from this row may need extended attributes; a cached
                    // node already has its data.
                    if (node != null)
                        tryExtended = true;
                }
            }
        }
        finally {
            // Note that closing the prepared statement will also close the result set.
            bridge.finishPreparedStatement(ps);
        }

        // Extended attributes are loaded after the first statement is finished, so two statements
        // are never open at once on this path.
        if (tryExtended &&
                (node.getDbNodeData().getDbFlags() & DbNodeData.HAS_EXTENDED_ATTRIBUTES) != 0) {
            selectExtAttributes(node.getDbNodeData());
        }

        return node;
    }

    /**
     * Runs ps when given, otherwise executes sql as a plain statement. Returns every visible node
     * in row order and an empty list when nothing matches. Nodes in the deleted set are left out,
     * and cached nodes are included without rebuilding.
     */
    private List selectNodesFromStatement(PreparedStatement ps, String sql) throws SQLException {
        // Selects require the root session's lock.
        if (!CoreDataSession.getRootSession().currentThreadHoldsSessionLock())
            throw new IllegalStateException("Select can only be called when the root session's lock is held.");

        List results = new ArrayList();
        // Collects only newly built nodes so that their ATTR rows can be read after the main
        // result set is closed.
        List needsExtended = new ArrayList();

        Statement stmt = null;
        try {
            ResultSet rs;
            if (ps != null) {
                bridge.executeQuery(ps);
                rs = ps.getResultSet();
            }
            else {
                stmt = bridge.executeQuery(sql);
                rs = stmt.getResultSet();
            }
            while (rs.next()) {
                long dbidObject = rs.getInt(1);

                CoreNode node = CoreDataSession.getRootSession().findInCache(dbidObject);
                if (node == null) {
                    node = createNodeFromResultSet(dbidObject, rs);                    
                    if (node != null) {
                        needsExtended.add(node);
                    }
                }

                if (node != null)
                    results.add(node);
            }
        }
        finally {
            if (ps != null)
                bridge.finishPreparedStatement(ps);
            else
                bridge.closeStatement(stmt);
        }

        for (Iterator it = needsExtended.iterator(); it.hasNext();) {
            CoreNode node = (CoreNode) it.next();
            if ((node.getDbNodeData().getDbFlags() & DbNodeData.HAS_EXTENDED_ATTRIBUTES) != 0) {
                selectExtAttributes(node.getDbNodeData());
            }
        }

        return results;
    }

    /**
     * Reads the dbid from the node data, with 0 as the default, then joins its ATTR chunks and
     * parses them into the same data.
     */
    private void selectExtAttributes(DbNodeData data) throws SQLException {
        long dbid = data.getLong(CoreNode.DBID, 0);
        String extAttrs = selectExtAttributes(dbid);
        setExtAttributes(data, extAttrs);
    }

    /**
     * Joins the VALUE_ column of every ATTR row for the dbid in SEQUENCE_NO_ order. When there are
     * no rows the result is an empty string.
     */
    private String selectExtAttributes(long dbid) throws SQLException {
        ResultSet rs;
        StringBuffer extAttributesBuff = new StringBuffer();
        PreparedStatement ps = null;
        try {
            ps = bridge.getPreparedStatement(selectExtAttributesStr);
            ps.setInt(1, (int) dbid);
            bridge.executeQuery(ps);
            rs = ps.getResultSet();
            while (rs.next()) {
                extAttributesBuff.append(rs.getString(1));
            }
        } finally {
            bridge.finishPreparedStatement(ps);
        }
        return extAttributesBuff.toString();
    }

    /**
     * Parses the packed attribute string built by computeAttributesString: flag bits, then
     * key=value pairs, each part separated by a '|' that has no backslash before it. For
     * "5|x=1|y=a\|b" the flags become 5, the loop handles "x=1", and the tail handles "y=a\|b",
     * whose value goes through unescapeDbString.
     */
    private void setExtAttributes(DbNodeData data, String extAttributes) {
        int fromIndex = 0;
        int toIndex = findNextUnescapedPipe(extAttributes, fromIndex);
        data.setAllFlagBits(Integer.parseInt(extAttributes.substring(fromIndex, toIndex)));

        // Each pass takes the text between the previous separator and the next one. The loop stops
        // when no separator remains, leaving the last pair for the code after it.
        for (fromIndex = toIndex + 1, toIndex = findNextUnescapedPipe(extAttributes, fromIndex);
             toIndex != -1; fromIndex = toIndex + 1, toIndex = findNextUnescapedPipe(extAttributes, fromIndex))
        {

            String keyValue = extAttributes.substring(fromIndex, toIndex);

            // Splits at the first '=', so a value may itself contain '='.
            int index = keyValue.indexOf('=');
            String key = keyValue.substring(0, index);

            // Keys that NodeAttribute.lookup does not resolve give null and are skipped below,
            // unless the "text_" prefix applies.
            NodeAttribute attr = NodeAttribute.lookup(key, true);

            // legacy "text_" keys map to the text attribute
            if (key.startsWith("text_"))
                attr = CoreNode.TEXT;

            String value = unescapeDbString(keyValue.substring(index + 1));
            if (trace.verbose)
                trace.info("Setting attribute (" + key + "): " + attr + "=" + value);
            if (attr != null)
                data.setString(attr, value);
        }
        // do the last AttrId and AttrValue pair
        String keyValue = extAttributes.substring(fromIndex);

        int index = keyValue.indexOf('=');
        String key = keyValue.substring(0, index);

        NodeAttribute attr = NodeAttribute.lookup(key, true);

        // legacy "text_" keys map to the text attribute
        if (key.startsWith("text_"))
            attr = CoreNode.TEXT;

        String value = unescapeDbString(keyValue.substring(index + 1));
        if (trace.verbose)
            trace.info("Setting attribute (" + key + "): " + attr + "=" + value);
        if (attr != null)
            data.setString(attr, value);
    }

    /**
     * Returns the index of the first '|' at or after fromIndex that has no backslash directly
     * before it, or -1 when there is none. In "a\|b|c" from 0, the pipe at 2 is skipped because a
     * backslash precedes it, and 4 is returned.
     */
    private int findNextUnescapedPipe(final String text, int fromIndex) {

        int toIndex = text.indexOf('|', fromIndex);

        while (toIndex != -1 && text.charAt(toIndex - 1) == '\\')
            toIndex = text.indexOf('|', toIndex + 1);

        return toIndex;
    }

    /**
     * Packs the data into "flags|key=value|..." in a fixed order. VALUE appears only when
     * non-null, SORT always appears (defaulting to 0), and CHILDREN_CATS appears only when
     * non-zero. The other attributes follow. Values pass through escapeDbString so
     * setExtAttributes can split them again.
     */
    private String computeAttributesString(DbNodeData dnd) {
        StringBuffer attrList = new StringBuffer(200);
        attrList.append(CJIO.numToString(dnd.getAllFlagBits()));
        attrList.append('|');
        // value
        String value = dnd.getString(CoreNode.VALUE, null);
        if (value != null) {
            attrList.append(CoreNode.VALUE.getKey());
            attrList.append('=');
            attrList.append(escapeDbString(value));
            attrList.append('|');
        }
        // sort
        int sort = dnd.getInt(CoreNode.SORT, 0);
        attrList.append(CoreNode.SORT.getKey());
        attrList.append('=');
        attrList.append(CJIO.numToString(sort));
        attrList.append('|');
        // children cats
            int cats = dnd.getInt(CoreNode.CHILDREN_CATS, 0);
            if(cats !=0){
            attrList.append(CoreNode.CHILDREN_CATS.getKey());
            attrList.append('=');
            attrList.append(CJIO.numToString(cats));
            attrList.append('|');
            }
        // other attributes
        short[] attrIds = dnd.getAttrIds();
        if (attrIds != null) {
            String[] attrValues = dnd.getAttrValues();
            // A zero id ends the list early, and entries whose value is null are left out.
            for (int i = 0; i < attrIds.length && attrIds[i] != 0; i++) {
                if (attrValues[i] != null) {
                    attrList.append(NodeAttribute.lookup(attrIds[i]).getKey());
                    attrList.append('=');
                    attrList.append(escapeDbString(attrValues[i]));
                    if (trace.verbose){
                        trace.info("The key-value pair is :"+NodeAttribute.lookup(attrIds[i]).getKey()+"="+attrValues[i]);
                    }
                    attrList.append('|');
                }
            }
        }
        // Every part above ends with '|', and SORT always adds one, so this removes a trailing
        // separator. For flags 3 with sort 0 and nothing else the result is "3|" + SORT key +
        // "=0".
        attrList.deleteCharAt(attrList.length() - 1);

        return attrList.toString();
    }

    /**
     * Builds the NODE insert as literal SQL. Numeric fields are read as strings, with "0" when
     * absent, and the reference name is escaped by the bridge.
     */
    private void insertPrimaryAttributes(CoreNode currentNode) throws SQLException {
        DbNodeData newData = currentNode.getDbNodeData();
        StringBuffer nodeList = new StringBuffer(400);
        nodeList.append(insertNodeStr);
        nodeList.append('(');
        nodeList.append(newData.getString(CoreNode.DBID, "0"));
        nodeList.append(',');
        nodeList.append(newData.getString(CoreNode.PARENT_DBID, "0"));
        nodeList.append(',');
        nodeList.append(newData.getString(CoreNode.NODE_TYPE, "0"));
        nodeList.append(',');
        nodeList.append('\'');
        nodeList.append(bridge.escapeDbSpecific(newData.getString(CoreNode.REFERENCE_NAME, "")));
        nodeList.append('\'');
        nodeList.append(',');
        String attrs = computeAttributesString(newData);
        // Strings up to and including getMaxStringLength characters are written inline. Longer
        // ones get the marker in ATTRIBUTES_ and are split into ATTR rows.
        if (attrs.length() <= bridge.getMaxStringLength()) {
            // insert the attributes string normally
            nodeList.append('\'');
            nodeList.append(bridge.escapeDbSpecific(attrs));
            nodeList.append('\'');
            nodeList.append(')');
            bridge.executeUpdate(nodeList.toString());
        } else
            // since the attributes string will not fit in the string column insert the ext. ref. (<extended>) in the node table
        {
            nodeList.append('\'');
            nodeList.append(extAttr);
            nodeList.append('\'');
            nodeList.append(')');
            bridge.executeUpdate(nodeList.toString());
            // The ATTR rows are inserted after the NODE row because ATTR's foreign key refers to
            // NODE.
            insertExtAttributes(newData, attrs);
            // Sets the flag on the active data so that a later update knows ATTR chunks exist and
            // must be deleted first.
            newData.setDbFlags(DbNodeData.HAS_EXTENDED_ATTRIBUTES, true);
        }
    }

    /**
     * Rewrites every NODE column except the dbid from the active data in one UPDATE, for example
     * "Update NODE Set PARENT_DBID_ = 4,NODE_TYPE_ = 2,REFERENCE_NAME_ = 'n',ATTRIBUTES_ = '...'
     * Where DBID_ = 9".
     */
    private void updatePrimaryAttributes(BaseNode currentNode) throws SQLException {
        StringBuffer sql = null;

        DbNodeData realData = currentNode.getRealNodeData();
        DbNodeData activeData = currentNode.getDbNodeData();

        sql = updateOnePrimaryAttribute(sql, "PARENT_DBID_ = ", activeData.getString(CoreNode.PARENT_DBID, "0"), false);
        sql = updateOnePrimaryAttribute(sql, "NODE_TYPE_ = ", activeData.getString(CoreNode.NODE_TYPE, "0"), false);
        
        String activeRefName = activeData.getString(CoreNode.REFERENCE_NAME, "");
        sql = updateOnePrimaryAttribute(sql, "REFERENCE_NAME_ = ", bridge.escapeDbSpecific(activeRefName), true);
        String attrs = computeAttributesString(activeData);
        // The stored state, not the active copy, tells whether ATTR chunks exist. They are removed
        // before any new chunks are written, so a reassembled string never mixes old and new
        // chunks.
        if ((realData.getDbFlags() & DbNodeData.HAS_EXTENDED_ATTRIBUTES) != 0) {
            deleteExtAttributes(activeData.getLong(CoreNode.DBID, -1L));
            activeData.setDbFlags(DbNodeData.HAS_EXTENDED_ATTRIBUTES, false);
        }
        // Only strings shorter than getMaxStringLength stay inline here. Otherwise the chunks go
        // to ATTR and the column gets the marker.
        if (attrs.length() < bridge.getMaxStringLength()) {
            sql = updateOnePrimaryAttribute(sql, "ATTRIBUTES_ = ", bridge.escapeDbSpecific(attrs), true);
        } else {
            insertExtAttributes(activeData, attrs);
            activeData.setDbFlags(DbNodeData.HAS_EXTENDED_ATTRIBUTES, true);
            sql = updateOnePrimaryAttribute(sql, "ATTRIBUTES_ = ", extAttr, true);
        }
        if (sql != null) {
            // Each attribute added by updateOnePrimaryAttribute ends with a comma, so the last one
            // is replaced by a space before the WHERE clause.
            if (sql.length() > 0 && sql.charAt(sql.length() - 1) == ',')
                sql.setCharAt(sql.length() - 1, ' ');
            sql.append(" Where DBID_ = ");
            sql.append(currentNode.getDbid());
            bridge.executeUpdate(sql.toString());
        }
    }

    /**
     * Appends "key value," to buf, creating "Update NODE Set " on the first call, and returns the
     * buffer to use next. A null value is written as empty. For (null, "NODE_TYPE_ = ", "7",
     * false) the result is "Update NODE Set NODE_TYPE_ = 7,".
     */
    private StringBuffer updateOnePrimaryAttribute(StringBuffer buf, String keyString, String data, boolean addQuotes) {
        if (buf == null) {
            buf = new StringBuffer(200);
            buf.append("Update NODE Set ");
        }
        buf.append(keyString);
        if (addQuotes)
            buf.append('\'');
        buf.append(data == null ? "" : data);
        if (addQuotes)
            buf.append('\'');
        buf.append(',');
        return buf;
    }

    private void insertExtAttributes(DbNodeData data, String attrs) throws SQLException {
        // The dbid comes from the data, defaulting to 0, and the string is written as ATTR chunks.
        insertExtAttributes(data.getLong(CoreNode.DBID, 0), attrs);
    }

    /**
     * Splits attrs with getStringParts at the bridge's maximum string length and inserts one ATTR
     * row per part, numbered from 0. When three parts come back, their SEQUENCE_NO_ values are 0,
     * 1 and 2, the order selectExtAttributes reads them in.
     */
    private void insertExtAttributes(long dbid, final String attrs) throws SQLException {
        final String insertAttrStr = "Insert into ATTR (DBID_, VALUE_, SEQUENCE_NO_ ) values (";
        final String[] parts = getStringParts(attrs, bridge.getMaxStringLength());
        for (int k = 0; k < parts.length; k++) {
            StringBuffer buff = new StringBuffer(200);
            buff.append(insertAttrStr);
            buff.append(dbid);
            buff.append(',');
            buff.append('\'');
            buff.append(bridge.escapeDbSpecific(parts[k]));
            buff.append('\'');
            buff.append(',');
            buff.append(CJIO.numToString(k));
            buff.append(")");
            if (trace.verbose)
                trace.info("The ext.attribute insert stmt is " + buff);
            bridge.executeUpdate(buff.toString());
        }
    }

    /**
     * Removes every ATTR chunk for the owner in one statement.
     */
    private void deleteExtAttributes(long ownerDbid) throws SQLException {
        StringBuffer delAttrStr = new StringBuffer(80);
        delAttrStr.append("Delete From ATTR Where DBID_ = ");
        delAttrStr.append(ownerDbid);
        if (trace.verbose)
            trace.info("The extended attribute delete stmt. is " + delAttrStr);
        bridge.executeUpdate(delAttrStr.toString());
    }

    /**
     * Stamps the entry with the current time and the product build, and escapes the text with
     * escapeDbString before it is stored.
     */
    public void insertHistoryEntry(String operation, final String text) throws DatabaseException {
        insertHistoryEntry(CJIO.currentTimeMillis(), CJProduct.getBuildVersion(), operation, escapeDbString(text));
    }
    
    /**
     * Text longer than getMaxStringLength is split into rows with the same DATE_ and SEQ_NUM_
     * 0..n-1. Rows after the first carry the operation with " [cont]" appended. For example, a
     * text of three chunks is stored as "op", "op [cont]", "op [cont]". The rows are committed
     * together. On a retry after reconnecting, the same date, build, operation and text are used
     * again.
     */
    private void insertHistoryEntry(final long date, final String build,
                                    final String operation, final String text) throws DatabaseException
    {
        if (trace.verbose)
            trace.info("Entering insertHistoryEntry(long, String, String, String) method");

        // A null operation or text is rejected before any SQL is built.
        if ((operation == null) || (text == null))
                throw new NullPointerException("argument cannot be null");

        final String insertHistoryStr =
                "Insert Into HISTORY (DATE_, SEQ_NUM_, BUILD_, OPERATION_, TEXT_) VALUES (";

        // The date is written once as a timestamp literal, so every part of the entry carries
        // exactly the same DATE_.
        final String dateStr = toTSEscapeFormat(date);
        try {
            final String[] parts = getStringParts(text, bridge.getMaxStringLength());
            String operationCont = null;
            if (parts.length > 1)
                operationCont = operation + " [cont]";

            for (int k = 0; k < parts.length; k++) {
                StringBuffer buff = new StringBuffer(insertHistoryStr);
                buff.append(dateStr);
                buff.append(',');
                buff.append(CJIO.numToString(k));
                buff.append(",'");
                buff.append(bridge.escapeDbSpecific(build));
                buff.append("','");
                buff.append(bridge.escapeDbSpecific(k == 0 ? operation : operationCont));
                buff.append("','");
                buff.append(bridge.escapeDbSpecific(parts[k]));
                buff.append("')");
                if (trace.verbose)
                    trace.info("The history insert stmt is " + buff);
                bridge.executeUpdate(buff.toString());
            }
            // Committed only after all parts are inserted, so a failure part way leaves no
            // committed partial entry.
            bridge.commit();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                insertHistoryEntry(date, build, operation, text);
                return;
            }
            notifyUser(e);
            if (trace.general)
                trace.error("SQL Exception: ", e);
            throw bridge.convertException(e);
        }
        if (trace.verbose)
            trace.info("Exiting insertHistoryEntry(long, String, String, String) method");
    }

    /**
     * Returns every history entry, oldest first, with split text joined back together. An empty
     * table gives an empty list.
     */
    public List selectAllHistoryEntries() throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering selectAllHistoryEntries() method");

        // Ordering by date and then sequence number places each entry's continuation rows directly
        // after its first row, which extractHistoryEntry relies on.
        final String selectHistoryStr = "Select * From HISTORY Order By DATE_, SEQ_NUM_";
        final List results = new ArrayList();
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(selectHistoryStr);
                ResultSet rs = stmt.getResultSet();
                HistoryEntry entry;
                while ((entry = extractHistoryEntry(rs)) != null)
                    results.add(entry);
            } finally {
                // Clears the read-ahead row even when reading fails, so the next extraction starts
                // fresh.
                doneExtractingHistoryEntries();
                bridge.closeStatement(stmt);
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectAllHistoryEntries();
            notifyUser(e);
            if (trace.general)
                trace.error("SQLException: ", e);
            throw bridge.convertException(e);
        }
        if (trace.verbose)
            trace.info("Exiting selectAllHistoryEntries() method");
        return results;
    }

    /**
     * Returns the last HistoryEntry
     *
     * @return the most recent history entry, or null if there is none
     * @throws DatabaseException
     */
    public HistoryEntry selectLastHistoryEntry() throws DatabaseException {
        if (trace.verbose)
            trace.info("Entering selectLastHistoryEntry() method");


        // The first query finds the latest date. When the table is empty MAX yields SQL NULL,
        // maxDate stays null and the method returns null.
        final String selectMaxSeqNumStr = "Select MAX(DATE_) From HISTORY";
        Date maxDate = null;
        Statement seqNumStmt = null;
        try {
            seqNumStmt = bridge.executeQuery(selectMaxSeqNumStr);
            ResultSet rs = seqNumStmt.getResultSet();
            if (rs.next()) {
                maxDate = rs.getTimestamp(1);
            }

        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded())
                return selectLastHistoryEntry();
            notifyUser(e);
            if (trace.general)
                trace.error("SQL Exception: ", e);
            throw bridge.convertException(e);
        } finally {
            bridge.closeStatement(seqNumStmt);
        }
        HistoryEntry entry = null;
        if (maxDate != null) {
            final String tsDate = toTSEscapeFormat(maxDate);
            // The second query reads only the rows at that date, ordered by sequence number. Only
            // the first entry assembled from them is returned.
            final String selectHistoryStr = "Select * From HISTORY Where DATE_ = " + tsDate + " Order By SEQ_NUM_";
            Statement stmt = null;
            try {
                stmt = bridge.executeQuery(selectHistoryStr);

                ResultSet rs = stmt.getResultSet();
                entry = extractHistoryEntry(rs);
            } catch (SQLException e) {
                if (reestablishConnectionIfNeeded())
                    return selectLastHistoryEntry();
                notifyUser(e);
                if (trace.general)
                    trace.error("SQL Exception: ", e);
                throw bridge.convertException(e);
            } finally {
                doneExtractingHistoryEntries();
                bridge.closeStatement(stmt);
            }
        }
        if (trace.verbose)
            trace.info("Exiting selectLastHistoryEntry() method");
        return entry;
    }

    /**
     * Must run after each extraction run ends, as the finally blocks do, so a read-ahead row never
     * leaks into the next run.
     */
    private void doneExtractingHistoryEntries() {
        lastEntryPart = null;
    }

    /**
     * The first row of the next entry, read ahead by extractHistoryEntry. It is instance state, so
     * one extraction run must finish before another begins on the same CoreDB.
     */
    private HistoryEntry lastEntryPart;

    /**
     * Returns the next whole entry from rows ordered by date and sequence, or null when none
     * remain. For rows (d1,0,"A"), (d1,1,"B"), (d2,0,"C"): the first call builds "AB", meets C,
     * stores C in lastEntryPart and returns "AB". The second call starts from C, finds no more
     * rows and returns C. The third call returns null.
     */
    private HistoryEntry extractHistoryEntry(ResultSet rs) throws SQLException {
        HistoryEntry curEntry = lastEntryPart;
        while (rs.next()) {
            Date date = rs.getTimestamp(1);
            int seqNum = rs.getInt(2);
            String build = rs.getString(3);
            String operation = rs.getString(4);
            String text = rs.getString(5);

            if (seqNum == 0) {
                HistoryEntry newEntry = new HistoryEntry();
                newEntry.date = date;
                newEntry.build = build;
                newEntry.operation = operation;
                newEntry.text = text;
                if (curEntry != null) {
                    lastEntryPart = newEntry;
                    return curEntry;
                }
                curEntry = newEntry;
            } else {
                // A continuation row adds its text to the entry built from the preceding
                // sequence-0 row.
                curEntry.text += text;
            }
        }

        lastEntryPart = null;

        return curEntry;
    }

    /**
     * Plain holder for one history entry. Its text is the concatenation of all of the entry's
     * rows.
     */
    static public class HistoryEntry {
        public Date date;
        public String build;
        public String operation;
        public String text;
    }


    /**
     * Invokes the consumer for each row in the link table.
     *
     * @param startId the link id of the first link to process
     * @param consumer consumer of the callbacks
     * @throws DatabaseException if an error occurs
     */
    public void selectLinkData(int startId, LinkDataConsumer consumer) throws DatabaseException {
        Statement stmt = null;
        // Tracks the id being handled, so a retry after a reconnect resumes there. Because the
        // query uses >=, that row is read again.
        int lastId = startId;
        try {
            try {

                stmt = bridge.executeQuery("SELECT ID_, FROM_, TO_, TYPE_, FLAGS_"
                        + " FROM LINK WHERE ID_ >= " + startId + " ORDER BY ID_ ASC");
                ResultSet rs = stmt.getResultSet();

                while (rs.next()) {
                    lastId = rs.getInt(1);
                    String from = rs.getString(2);
                    // Trimming turns the single space that updateLinkData stores for an empty path
                    // back into an empty string.
                    String to = rs.getString(3).trim();
                    short type = rs.getShort(4);
                    // FLAGS_ is a SHORT column but is narrowed to a byte to match updateLinkData's
                    // parameter.
                    byte flags = (byte) rs.getShort(5);
                    boolean reexecuteStatement = false;
                    // For a marker value the open statement is closed before selectLinkPath runs
                    // its own query, and the link query is then re-run for ids above lastId so
                    // iteration continues after this row.
                    if (from.equals(extAttr)) {
                        if (!reexecuteStatement) {
                            bridge.closeStatement(stmt);
                            stmt = null;
                        }
                        from = selectLinkPath(lastId, "from");
                        reexecuteStatement = true;
                    }
                    if (to.equals(extAttr)) {
                        if (!reexecuteStatement) {
                            bridge.closeStatement(stmt);
                            stmt = null;
                        }
                        to = selectLinkPath(lastId, "to");
                        reexecuteStatement = true;
                    }
                    if (reexecuteStatement) {
                        stmt = bridge.executeQuery("SELECT ID_, FROM_, TO_, TYPE_, FLAGS_"
                                + " FROM LINK WHERE ID_ > " + lastId + " ORDER BY ID_ ASC");
                        // The re-run result set replaces the old one, and the while loop keeps
                        // reading from it.
                        rs = stmt.getResultSet();

                    }

                    // A false return from the consumer ends the scan at once; the finally block
                    // still closes the statement.
                    boolean proceed = consumer.process(lastId, from, to, type, flags);
                    if (!proceed)
                        return;
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                selectLinkData(lastId, consumer);
                return;
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    /**
     * Returns the link path for the specified link id and name.
     *
     * @param id the link id
     * @param name the link end name; either "from" or "to"
     * @return the link path for the specified link id and name assuming that this information
     * exists; otherwise the empty string is returned
     * @throws DatabaseException if an error occurs
     */
    public String selectLinkPath(int id, String name) throws DatabaseException {
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery("SELECT PATH_ FROM LINK_PATH WHERE ID_ = " + id
                        + " AND NAME_ = '" + bridge.escapeDbSpecific(name) + "'");
                ResultSet rs =
                        stmt.getResultSet();
                if (!rs.next()) 
                    return "";

                // PATH_ is a long-string column, so the bridge reads it in its own way rather than
                // through getString.
                return bridge.getLongString(rs, 1);

            } finally {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException ex) {
            if (reestablishConnectionIfNeeded())
                return selectLinkPath(id, name);
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    /**
     * Writes a link by updating its LINK row and inserting one when no row was updated. A path
     * longer than the string limit is stored as the marker, and the full path goes to LINK_PATH
     * after the LINK row is written. This method issues no commit.
     */
    public void updateLinkData(int id, String from, String to, short type, byte flags) throws DatabaseException {
        String spilloverFrom = null;
        String spilloverTo = null;

        try {

            if (from.length() > bridge.getMaxStringLength()) {
                spilloverFrom = from;
                from = extAttr;
            }
            if (to.length() > bridge.getMaxStringLength()) {
                spilloverTo = to;
                to = extAttr;
            } else if (to.length() == 0) {
                // An empty to-path is stored as a single space; selectLinkData trims it back to an
                // empty string.
                to = " ";  // so that a NULL is not placed in the db.
            }

            final String escapedFrom = bridge.escapeDbSpecific(from);
            final String escapedTo = bridge.escapeDbSpecific(to);

            final int rowsUpdated = bridge.executeUpdate("UPDATE LINK SET"
                    + " FROM_ = '" + escapedFrom + "', TO_ = '" + escapedTo
                    + "', TYPE_ = " + type + ", FLAGS_ = " + flags
                    + " WHERE ID_ = " + id);

            // if no rows were updated, we need to insert a new record.
            if (rowsUpdated == 0) {
                bridge.executeUpdate("INSERT INTO LINK (ID_, FROM_, TO_, TYPE_, FLAGS_) VALUES ("
                        + id + ", '" + escapedFrom + "', '" + escapedTo + "', " + type + ", " + flags + ")");
            }

        }
        catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                // The retry gets the original long paths back, not the marker, so they spill over
                // to LINK_PATH again.
                updateLinkData(id, spilloverFrom != null ? spilloverFrom : from,
                        spilloverTo != null ? spilloverTo : to, type, flags);
                return;
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw bridge.convertException(ex);
        }

        // Runs outside the try above, so LINK_PATH failures go through updateLinkPath's own
        // reconnect and error handling.
        if (spilloverFrom != null)
            updateLinkPath(id, "from", spilloverFrom);
        if (spilloverTo != null)
            updateLinkPath(id, "to", spilloverTo);
    }

    /**
     * Writes a path into LINK_PATH for one link end, updating the row or inserting it when no row
     * was updated. An escaped path longer than the bridge's long-string limit is logged and
     * rejected with DatabaseException before any SQL runs.
     */
    private void updateLinkPath(int id, String name, String path) throws DatabaseException {
        try {
            final String escapedPath = bridge.escapeDbSpecific(path);

            if (escapedPath != null && escapedPath.length() > bridge.getMaxLongStringLength()) {
                final String msg = "Cannot insert excessively long path (length: " + escapedPath.length() +
                                   ") in LINK_PATH_ column";
                CJProduct.logFault(msg + ", Path: " + escapedPath);
                throw new DatabaseException(msg);
            }

            final int rowsUpdated = bridge.executeUpdate("UPDATE LINK_PATH SET PATH_ = '" + escapedPath
                    + "' WHERE ID_ = " + id + " AND NAME_ = '" + name + "'");
            // if no records were modified, we need to insert a new row
            if (rowsUpdated == 0) {
                bridge.executeUpdate("INSERT INTO LINK_PATH (ID_, NAME_, PATH_)"
                        + " VALUES (" + id + ", '" + name + "', '" + escapedPath + "')");
            }
        }
        catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                updateLinkPath(id, name, path);
                return;
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    /**
     * LINK_PATH rows are removed before the LINK row; no foreign key is declared between them, so
     * the order is not forced by the schema.
     */
    public void deleteLinkData(int id) throws DatabaseException {
        try {
            bridge.executeUpdate("DELETE FROM LINK_PATH WHERE ID_ = " + id);
            bridge.executeUpdate("DELETE FROM LINK WHERE ID_ = " + id);
        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                deleteLinkData(id);
                return;
            }
            notifyUser(ex);
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw bridge.convertException(ex);
        }
    }

    /**
     * Callback for selectLinkData. It receives each link with both paths already resolved, with no
     * marker left in them.
     */
    public static interface LinkDataConsumer {
        /**
         * Extracts attributes from a link record.
         *
         *
         * @param id the link id
         * @param from the link's from path
         * @param to the link's to path
         * @param type the link type
         * @param flags the link flags
         * @return <code>true</code> to continue with the next link; <code>false</code> to terminate the select operation
         * @throws SQLException
         */
        boolean process(int id, String from, String to, short type, byte flags)
                throws SQLException;
    }

    /**
     * Commits whatever is pending on the bridge. Unlike most methods here, it makes no reconnect
     * attempt.
     */
    public void commit() throws DatabaseException {
        try {
            bridge.commit();
        } catch (SQLException e) {
            String msg = "Exception while commiting to core database: ";
            if (trace.general)
                trace.error(msg, e);
            throw bridge.convertException(msg, e);
        }
    }


    /**
     * Sends this database's contents to a replication consumer. NODE, HISTORY and LINK use custom
     * handling; other tables use the base class.
     */
    private class CoreReplicationProducerImpl extends BaseDB.BaseReplicationProducerImpl implements CoreReplicationProducer {
        private CoreReplicationProducerImpl() {
        }

        public void replicateTo(CoreReplicationConsumer consumer,
                LongOperationInteractionInterface feedback) throws Exception
        {
            super.replicateTo(consumer, feedback);
        }

        /**
         * ATTR and LINK_PATH are not listed because their contents travel with NODE and LINK
         * through the attribute and link-path callbacks. NODE is listed ahead of BLOB_CHILDREN,
         * whose foreign key refers to NODE.
         */
        protected List getReplicationTables() {
            return Arrays.asList(new DatabaseDefinition.TableDefinition[]{nodeTableDefinition,
                    dbidTableDefinition,
                    blobChildrenTableDefinition,
                    historyTableDefinition,
                    linkTableDefinition});
        }

        protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
        	// Table definitions are compared by identity against the shared static instances.
        	if (tableDef == nodeTableDefinition) {
                replicateNodeTable((CoreReplicationConsumer)consumer);
            }
            else if (tableDef == historyTableDefinition) {
                replicateHistoryTable((CoreReplicationConsumer)consumer);
            }
            else if (tableDef == linkTableDefinition) {
                replicateLinkTable((CoreReplicationConsumer)consumer);
            }
            else {
            	super.replicateTable(tableDef, consumer);
            }
        }

        /**
         * Sends every NODE row first. A row holding the marker is sent with a null ATTRIBUTES_
         * value and its dbid is remembered. Once the table is finished, the joined ATTR text of
         * each remembered dbid is sent through consumeNodeAttrs.
         */
        protected void replicateNodeTable(CoreReplicationConsumer consumer) throws Exception {
            List extAttrDbid = new ArrayList();
            ColumnData[] coldata = createColumnData(nodeTableDefinition);
            String selectSQL = buildMigrationSelectStatement(nodeTableDefinition);

            consumer.startTable(nodeTableDefinition);

            Statement selectNodeStmt = null;

            try {
                selectNodeStmt = bridge.executeQuery(selectSQL);
                ResultSet rs = selectNodeStmt.getResultSet();
                while (rs.next()) {
                    boolean progressed = true;
                    // The casts below rely on coldata following nodeTableDefinition's column
                    // order, with DBID_ first and ATTRIBUTES_ last.
                    for (int i = 0; i < coldata.length; i++) coldata[i].read(bridge, rs, i + 1);
                    ColumnData.String attrsColData = (ColumnData.String)coldata[coldata.length - 1];
                    if (attrsColData.getValue().equals(extAttr)) {
                        ColumnData.Integer dbidColData = (ColumnData.Integer)coldata[0];
                        extAttrDbid.add(new Integer(dbidColData.getValue()));
                        attrsColData.setValue(null);
                        progressed = false;
                    }

                    consumer.consumeRow(coldata);
                    // A node with extended attributes completes its step only when its attributes
                    // are sent below, so every node counts as exactly one step.
                    if (progressed)
                        stepComplete();
                }
            } finally {
                bridge.closeStatement(selectNodeStmt);
            }

            consumer.finishTable();

            consumer.startNodeAttrs();

            for (Iterator it = extAttrDbid.iterator(); it.hasNext();) {
                int dbid = ((Integer)it.next()).intValue();
                String extAttrsStr = selectExtAttributes(dbid);
                consumer.consumeNodeAttrs(dbid, extAttrsStr);

                stepComplete();
            }

            consumer.finishTable();
        }

        protected void replicateHistoryTable(CoreReplicationConsumer consumer) throws Exception {
            // Ordered by date and sequence so extractHistoryEntry can rejoin split entries; each
            // whole entry is one row for the consumer and one step.
            String selectSQL = buildMigrationSelectStatement(historyTableDefinition) + " Order By DATE_, SEQ_NUM_";

            consumer.startHistoryTable();

            Statement stmt = null;
            try {
                stmt = bridge.executeQuery(selectSQL);
                ResultSet rs = stmt.getResultSet();
                HistoryEntry entry;
                while ((entry = extractHistoryEntry(rs)) != null) {
                    consumer.consumeHistoryRow(entry.date, entry.build, entry.operation, entry.text);
                    stepComplete();
                }
            } finally {
                doneExtractingHistoryEntries();
                bridge.closeStatement(stmt);
            }

            consumer.finishTable();
        }

        /**
         * Sends every LINK row, then the LINK_PATH text for each end that held the marker. Index 0
         * of coldata is ID_, 1 is FROM_ and 2 is TO_, as in linkTableDefinition.
         */
        protected void replicateLinkTable(CoreReplicationConsumer consumer) throws Exception {
            List extToId = new ArrayList();
            List extFromId = new ArrayList();
            ColumnData[] coldata = createColumnData(linkTableDefinition);
            String selectSQL = buildMigrationSelectStatement(linkTableDefinition);

            consumer.startTable(linkTableDefinition);

            Statement selectLinkStmt = null;
            try {
                selectLinkStmt = bridge.executeQuery(selectSQL);
                ResultSet rs = selectLinkStmt.getResultSet();
                while (rs.next()) {
                    boolean progressed = true;
                    for (int i = 0; i < coldata.length; i++) coldata[i].read(bridge, rs, i + 1);
                    ColumnData.String fromColData = (ColumnData.String)coldata[1];
                    if (fromColData.getValue().equals(extAttr)) {
                        ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                        extFromId.add(new Integer(idColData.getValue()));
                        progressed = false;
                    }
                    ColumnData.String toColData = (ColumnData.String)coldata[2];
                    if (toColData.getValue().equals(extAttr)) {
                        ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                        extToId.add(new Integer(idColData.getValue()));
                        progressed = false;
                    }
                    consumer.consumeRow(coldata);
                    if (progressed)
                        stepComplete();
                }
            } finally {
                bridge.closeStatement(selectLinkStmt);
            }

            consumer.finishTable();

            consumer.startLinkPaths();

            for (Iterator it = extFromId.iterator(); it.hasNext();) {
                Integer id = (Integer)it.next();
                String extFromStr = selectLinkPath(id.intValue(), "from");
                consumer.consumeLinkPaths(id.intValue(), "from", extFromStr);
                
                // A link with both ends spilled completes its step only in the to-loop below. For
                // id 9 with both ends marked, this loop skips the step and the next loop completes
                // it, so each link is one step.
                if (!extToId.contains(id))
                    stepComplete();
            }

            for (Iterator it = extToId.iterator(); it.hasNext();) {
                int id = ((Integer)it.next()).intValue();
                String extToStr = selectLinkPath(id, "to");
                consumer.consumeLinkPaths(id, "to", extToStr);

                stepComplete();
            }

            consumer.finishTable();
        }
    }

    /**
     * Receives replicated rows and writes them into this database, re-deciding which values spill
     * over according to this bridge's string limit.
     */
    private class CoreReplicationConsumerImpl extends BaseReplicationConsumerImpl implements CoreReplicationConsumer {
        private CoreReplicationConsumerImpl() {
        }

        public void consumeRow(ColumnData[] coldata) throws Exception
        {
            if (currentTable == nodeTableDefinition) {
                consumeNodeRow(coldata);
            }
            else if (currentTable == linkTableDefinition) {
                consumeLinkRow(coldata);
            }
            else {
                super.consumeRow(coldata); 
            }
        }

        /**
         * Inserts one NODE row. A null ATTRIBUTES_ value means the source kept it in ATTR; the
         * marker is written and consumeNodeAttrs fills it in later. A value too long for this
         * database is also replaced by the marker and written through consumeNodeAttrs right after
         * the row is inserted.
         */
        public void consumeNodeRow(ColumnData[] coldata) throws Exception
        {
            String extAttrsStr = null;

            PreparedStatement insertNodePS = null;
            try {
                insertNodePS = bridge.getPreparedStatement(currentTableSQL);
                ColumnData.String attrsColData = (ColumnData.String)coldata[coldata.length - 1];
                if (attrsColData.getValue() == null) {
                    attrsColData.setValue(extAttr);
                } else
                if (attrsColData.getValue().length() > bridge.getMaxStringLength()) {
                    extAttrsStr = attrsColData.getValue();
                    attrsColData.setValue(extAttr);
                }

                for (int i = 0; i < coldata.length; i++)
                    bytesWritten += coldata[i].write(bridge, insertNodePS, i + 1);
                bridge.executeUpdate(insertNodePS);
            }
            finally {
                bridge.finishPreparedStatement(insertNodePS);
            }
            // Commit pacing is left to the base class's commitIfNeeded after every row.
            commitIfNeeded(false);

            // The NODE row is already inserted at this point, as ATTR's foreign key requires.
            if (extAttrsStr != null) {
                ColumnData.Integer dbidColData = (ColumnData.Integer)coldata[0];
                consumeNodeAttrs(dbidColData.getValue(), extAttrsStr);
            }
        }

        public void startNodeAttrs() throws Exception {
        }

        /**
         * Text that fits replaces the marker in ATTRIBUTES_. Longer text is stored as ATTR chunks
         * and the marker stays in place.
         */
        public void consumeNodeAttrs(int dbid, String attributes) throws Exception {
            if (attributes.length() <= bridge.getMaxStringLength()) {
                PreparedStatement ps = null;

                try {
                    ps = bridge.getPreparedStatement("Update NODE Set " +
                                                     "ATTRIBUTES_ = ? Where DBID_ = ?");
                    ps.setString(1, attributes);
                    ps.setInt(2, dbid);

                    bytesWritten += attributes.length();
                    bridge.executeUpdate(ps);
                } finally {
                    bridge.finishPreparedStatement(ps);
                }
            } else {
                insertExtAttributes(dbid, attributes);
                bytesWritten += attributes.length();
            }
            commitIfNeeded(false);
        }

        public void startHistoryTable() throws Exception {
            // Calls commitIfNeeded with true before any history rows are written.
            commitIfNeeded(true);
        }

        public void consumeHistoryRow(Date date, String build, String operation, String text) throws Exception {
            // The text is passed as stored, without escapeDbString, and is split again according
            // to this bridge's limit. insertHistoryEntry commits each entry itself.
            insertHistoryEntry(date.getTime(), build, operation, text);
            // The byte count is an estimate: a fixed 20 plus the lengths of the three strings.
            bytesWritten += 20 + build.length() + operation.length() + text.length();
            commitIfNeeded(false);
        }

        /**
         * Inserts one LINK row. A marker from the source is kept because consumeLinkPaths supplies
         * the path later. A real path too long for this database is replaced by the marker and
         * written through consumeLinkPaths after the insert.
         */
        public void consumeLinkRow(ColumnData[] coldata) throws Exception
        {
            String extFromStr = null;
            String extToStr = null;

            PreparedStatement insertNodePS = null;
            try {
                insertNodePS = bridge.getPreparedStatement(currentTableSQL);
                ColumnData.String fromColData = (ColumnData.String)coldata[1];
                if (!fromColData.getValue().equals(extAttr) &&
                    fromColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extFromStr = fromColData.getValue();
                    fromColData.setValue(extAttr);
                }
                ColumnData.String toColData = (ColumnData.String)coldata[2];
                if (!toColData.getValue().equals(extAttr) &&
                    toColData.getValue().length() > bridge.getMaxStringLength())
                {
                    extToStr = toColData.getValue();
                    toColData.setValue(extAttr);
                }

                for (int i = 0; i < coldata.length; i++)
                    bytesWritten += coldata[i].write(bridge, insertNodePS, i + 1);
                bridge.executeUpdate(insertNodePS);
            }
            finally {
                bridge.finishPreparedStatement(insertNodePS);
            }
            commitIfNeeded(false);

            if (extFromStr != null) {
                ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                consumeLinkPaths(idColData.getValue(), "from", extFromStr);
            }
            if (extToStr != null) {
                ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                consumeLinkPaths(idColData.getValue(), "to", extToStr);
            }
        }

        public void startLinkPaths() throws Exception {
        }

        /**
         * A path that fits is written into the LINK column named after the end, so "from" updates
         * FROM_ and "to" updates TO_, replacing the marker. A longer path goes to LINK_PATH and
         * the marker stays.
         */
        public void consumeLinkPaths(int id, String name, String path) throws Exception {
            if (path.length() <= bridge.getMaxStringLength()) {
                PreparedStatement ps = null;

                try {
                    ps = bridge.getPreparedStatement("Update LINK Set " +
                                                     name.toUpperCase() + "_ = ? Where ID_ = ?");
                    ps.setString(1, path);
                    ps.setLong(2, id);

                    bytesWritten += path.length();
                    bridge.executeUpdate(ps);
                } finally {
                    bridge.finishPreparedStatement(ps);
                }
            } else {
                updateLinkPath(id, name, path);
                bytesWritten += path.length();
            }
            commitIfNeeded(false);
        }
    }
}
