package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.Core;

/**
 * This is a specific type of CoreDatabaseException, thrown when the server database version
 * is incompatible with the server code.
 */
public class CoreDatabaseVersionException  extends CoreDatabaseException
{
    private int serverRevision; // the database revision number
    private int subVersion;
    private String versionNumber;

    public CoreDatabaseVersionException(String msg, int serverRevision, int subVersion, String versionNumber)
    {
        super(msg);
        this.serverRevision = serverRevision;
        this.subVersion = subVersion;
        this.versionNumber = versionNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }
    public int getSubVersionNumber() {
        return subVersion;
    }

    /**
     * Is it possible to update the existing database to a current version automatically?
     * This is possible only when the server revision matches and the database sub version is older.
     *
     * @return true if it's possible to do automatic update
     */
    public boolean canAutoUpgrade() {
        // Both conditions are needed: a different server revision cannot be auto-upgraded even if
        // the sub version is older.
        return serverRevision == CJProduct.getServerRevision() && subVersion < Core.getSubVersion();
    }

    /**
     * Is it possible to update the existing database to a new version in place?
     * Only supports upgrades, no downgrades.
     * @return true if it's possible to do upgrade in place
     */
    @SuppressWarnings({"RedundantIfStatement"})
    public boolean canUpgradeInPlace() {

        // database revision is at least 6 and older than the current one, OR auto upgrade of current build
        return (serverRevision >= 6 && serverRevision < CJProduct.getServerRevision()) || canAutoUpgrade();
    }

    /**
     * Can this database be upgraded to the new version
     * @return true if it's possible to upgrade
     */
    public boolean canUpgrade() {
        // Either a newer server revision or a newer sub version of the same revision allows an
        // upgrade, so an older revision with a higher sub version still counts.
        return serverRevision < CJProduct.getServerRevision() || canAutoUpgrade();
    }

     /**
     * Is it a subversion mismatch? I.e. same version major number but different minor.
     * @return true if subversion mismatch, false is revisions major number mismatch
     */
    public boolean isSubVersionMismatch() {
        // Only the revision is compared; a true result does not by itself mean the sub versions
        // differ.
        return serverRevision == CJProduct.getServerRevision();
    }
}
