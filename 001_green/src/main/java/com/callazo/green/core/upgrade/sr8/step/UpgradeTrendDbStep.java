/*
 * Upgrade step that goes through every trend metadata record in the trend database. Each record's
 * equipment dbid and relative path are resolved to a node in a temporary core session. The source
 * property is cleared where that node is not of type 252. Records that do not resolve are skipped.
 * Changes are written through the trend database and committed there once, while the core session
 * is only read and closed.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

/**
 * Blanks the source property of trend metadata that points to non-trendLogs.
 */
public class UpgradeTrendDbStep implements Step
{
    public void execute()
    {
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Upgrading trend log source property");

        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open();
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();

            List allMetaData = trendDB.getAllMetaData();
            Iterator iterator = allMetaData.iterator();
            while (iterator.hasNext())
            {
                MetaDataObject metaDataObject = (MetaDataObject)iterator.next();

                // does metaData path resolve and if so to something that isn't a trendLog
                long eqDbid = metaDataObject.getEquipmentDbid();
                String relativePath = metaDataObject.getRelativePath();

                try
                {
                    // A dbid or path that does not resolve lands in the CoreNotFoundException
                    // catch below, and a malformed path in the CoreExpressionException catch;
                    // either way the record is left unchanged and the loop moves on.
                    final CoreNode eqNode = tmpSession.getNode(new Long(eqDbid).longValue());
                    CoreNode trendLog = eqNode.evalToNode(relativePath);

                    // 252 is the trend log node type
                    if (trendLog.getNodeType() != 252)
                    {
                        // A record whose path resolves to, say, a type 250 node gets an empty
                        // source property; one resolving to a 252 node keeps its source.
                        metaDataObject.setSourceProperty("");
                        trendDB.updateMetaData(metaDataObject);
                    }
                }
                catch (CoreNotFoundException e)
                {
                    // no matching path, nothing to report nor fix
                }
                catch (CoreExpressionException e)
                {
                    // invalid path, nothing to fix
                }
            }
            // The commit is on the trend database only, once after the loop, so all cleared
            // records are committed together.
            trendDB.commit();
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot upgrade trend database: " + e.getMessage(), e);
        }
        finally
        {
            // Closing in finally releases the core session even when the trend database throws.
            if (tmpSession != null) tmpSession.close();
        }
    }
}
