/*
 * Provides named, case-insensitive lookups that turn a CoreNode into a string value computed on
 * demand. Each named method is a single shared instance of a private nested subclass, created in
 * the static fields and listed in ALL_METHODS, which findMethod scans. Each subclass fixes a short
 * data type code through the constructor and overrides getValue. None of the nested classes
 * overrides setValue, so every write through one of them throws. Several subclasses read the
 * node's SGMP address info, its device or its site, and CacheGroupNumberMethod may hand the work
 * on to the node's site.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.trend.TrendAdapter;

public abstract class NodeMethod {
    protected String name;
    protected short dataType;

    public static final NodeMethod MAKE_FRESH = new MakeFreshMethod("makefresh");
    public static final NodeMethod MAKE_FRESHAND_WAIT = new MakeFreshAndWaitMethod("makefreshandwait");

    public static final NodeMethod SITE_NUMBER = new SiteNumberMethod("sitenumber");
    public static final NodeMethod GATEWAY_NUMBER = new GatewayNumberMethod("gatewaynumber");
    public static final NodeMethod MODULE_NUMBER = new ModuleNumberMethod("modulenumber");
    public static final NodeMethod PROGRAM_NUMBER = new ProgramNumberMethod("programnumber");
    public static final NodeMethod TELEPHONE = new TelephoneMethod("telephone");
    public static final NodeMethod DOWNLOAD_FLAGS = new DownloadFlagsMethod("downloadflags");
    public static final NodeMethod CACHE_GROUP_NUMBER = new CacheGroupNumberMethod("cache_group_number");
    public static final NodeMethod TREE_DISPLAY_METHOD = new TreeDisplayNameMethod("treedisplayname");
    public static final NodeMethod ALARM_COUNT = new AlarmCountMethod("alarm_count");

    /**
     * findMethod searches only this array, so a new static instance that is left out of it cannot
     * be found by name. If two names were equal ignoring case, the earlier entry would win.
     */
    private static final NodeMethod[] ALL_METHODS =
            {MAKE_FRESH, MAKE_FRESHAND_WAIT, SITE_NUMBER, GATEWAY_NUMBER, MODULE_NUMBER,
                    PROGRAM_NUMBER, TELEPHONE, DOWNLOAD_FLAGS, CACHE_GROUP_NUMBER,
                    TREE_DISPLAY_METHOD, ALARM_COUNT};

    /**
     * Compares each name with equalsIgnoreCase, so "MakeFresh" finds MAKE_FRESH. An unknown name
     * returns null, and so does a null name, because equalsIgnoreCase(null) is false.
     */
    public static NodeMethod findMethod(String methodName) {
        for (int i = 0; i < ALL_METHODS.length; i++) {
            NodeMethod nodeMethod = ALL_METHODS[i];
            if (nodeMethod.name.equalsIgnoreCase(methodName))
                return nodeMethod;
        }
        return null;
    }

    protected NodeMethod(String name, short dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public final short getDataType() {
        return dataType;
    }

    public String toString() {
        return getName();
    }

    public final String getName() {
        return name;
    }

    abstract public String getValue(CoreNode node) throws CJException;

    @SuppressWarnings("UnusedDeclaration")
    public void setValue(CoreNode node, String value) throws CJDataValueException {
        throw new CJDataValueException("setValue for method \"" + name + "\" not allowed");
    }

    private static class MakeFreshMethod extends NodeMethod {
        public MakeFreshMethod(String name) {
            super(name, (short) 1);
        }

        public String getValue(CoreNode node) throws CJException {
            try {
                // A CJException from makeFresh is swallowed and reported as "false", so callers
                // cannot tell a failure from a plain false result.
                return node.makeFresh(MakeFreshConstants.DEFAULT) ? "true" : "false";
            } catch (CJException e) {
                return "false";
            }
        }
    }

    private static class MakeFreshAndWaitMethod extends NodeMethod {
        public MakeFreshAndWaitMethod(String name) {
            super(name, (short) 1);
        }

        public String getValue(CoreNode node) throws CJException {
            try {
                // Works like MakeFreshMethod but passes WAIT instead of DEFAULT.
                return node.makeFresh(MakeFreshConstants.WAIT) ? "true" : "false";
            } catch (CJException e) {
                return "false";
            }
        }
    }

    private static class TreeDisplayNameMethod extends NodeMethod {
        public TreeDisplayNameMethod(String name) {
            super(name, (short) 8);
        }

        public String getValue(CoreNode node) throws CJException {
            short nodeType = node.getNodeType();
            // Only node types 342 to 345 ask the trend adapter for a report display name, passing
            // null. Every other type gets its plain display name.
            if ((nodeType != 342) && (nodeType != 345) &&
                    (nodeType != 344) && (nodeType != 343)) {
                return node.getDisplayName();
            }

            try {
                TrendAdapter adapter = TrendAdapter.getMyAdapter(node);
                return adapter.getReportDisplayName(null);
            } catch (CJException e) {
                // fall back to the plain display name
                return node.getDisplayName();
            }
        }
    }

    private static class SiteNumberMethod extends NodeMethod {
        public SiteNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            // Each of the four number methods builds a fresh CmnetAddressInfo, lets the node fill
            // it, and formats one field. A CJException from getSGMP reaches the caller.
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return CJIO.numToString(info.site);
        }
    }

    private static class GatewayNumberMethod extends NodeMethod {
        public GatewayNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return CJIO.numToString(info.gateway);
        }
    }

    private static class ModuleNumberMethod extends NodeMethod {
        public ModuleNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return CJIO.numToString(info.module);
        }
    }

    private static class ProgramNumberMethod extends NodeMethod {
        public ProgramNumberMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            CmnetAddressInfo info = new CmnetAddressInfo();
            node.getSGMP(info);
            return CJIO.numToString(info.program);
        }
    }

    private static class DownloadFlagsMethod extends NodeMethod {
        public DownloadFlagsMethod(String name) {
            super(name, (short) 8);
        }

        public String getValue(CoreNode node) throws CJException {
            // The cast throws ClassCastException if the node's device is not a CoreHWDevice.
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();

            // With no task node, the flags come from buildTaskString with all six arguments false.
            CoreNode taskNode = DownloadServiceUtility.getTaskNode(device, false);
            String flags;
            if (taskNode != null) {
                flags = taskNode.getAttribute(CoreNode.TASK);
            } else {
                flags = DownloadServiceUtility.buildTaskString(false, false, false, false, false, false);
            }

            // For any device type other than 233, characters 0 and 1 and character 4 are kept. For
            // example "10110" becomes "10" + "0" = "100". The string needs at least 5 characters,
            // or substring throws.
            if (device.getNodeType() != 233) {
                flags = flags.substring(0, 2) + flags.substring(4, 5); // remove digits 2 and 3
            }

            return flags;
        }
    }

    private static class TelephoneMethod extends NodeMethod {
        public TelephoneMethod(String name) {
            super(name, (short) 8);
        }

        public String getValue(CoreNode node) throws CJException {
            // the number is always reported masked
            return "*** *** ****";
        }
    }

    private static class CacheGroupNumberMethod extends NodeMethod {
        public CacheGroupNumberMethod(String name) {
            super(name, (short) 3);
        }

        public String getValue(CoreNode node) throws CJException {
            if (node.getNodeType() == 105) {
                // for sites, see if there is a GroupCache device
                // associated with the site.  If so, get its MAC address (bacnet), which is our 'value',
                    try {
                        // Any CJException on this path, such as a missing association or a MAC
                        // string that will not parse, makes the result null rather than "0".
                        CoreSiteNode siteNode = (CoreSiteNode) node;
                        CoreNode assocNode = siteNode.getGroupCacheAssocNode().getCoreNodeAttribute(BaseNode.VALUE);

                        CoreNode mediaNode = assocNode.getParent();
                        // A media node without a MEDIA_TYPE attribute is treated as "UNKNOWN"
                        // before being parsed into a MediaType.
                        String mediaStr = mediaNode.getAttribute(BaseNode.MEDIA_TYPE,"UNKNOWN");
                        String macStr = assocNode.getAttribute(BaseNode.MAC_ADDRESS);
                        MediaType media=MediaType.fromString(mediaStr);
                        // 47808 is the default BACnet/IP port
                        byte macAddr[] = CJCommUtility.parseMacAddressString(macStr,media, 47808);

                        // For example, bytes C0 A8 01 02 fold to 0xC0A80102, which is 3232235778.
                        // A two-byte MAC 01 02 gives 258.
                        long macVal = 0;
                        // Folds up to the first 4 MAC bytes big-endian. Each byte is taken as
                        // unsigned, so 0xC0 adds 192. With fewer than 4 bytes the value is shorter,
                        // with no padding.
                        for (int i=0;i<4 && i<macAddr.length ; i++) {
                            macVal <<= 8;
                            macVal += macAddr[i] & 0xFF;
                        }
                        // Only four bytes are ever folded, so the mask cannot drop set bits. It
                        // keeps the result within the unsigned 32-bit range.
                        macVal = macVal & 0x00000000FFFFFFFFL; // force positive int value

                        return CJIO.numToString(macVal);
                    }catch (CJException e) {
                        return null;
                    }
            } else {
                // For nodes that are not sites, the path goes device, then its parent, then that
                // parent's parent. This assumes both parents exist. Only when that grandparent is
                // the same object as findMySite returns is the lookup passed to the site.
                CoreNode nbDev = node.findMyDevice();
                CoreNode nbNet = nbDev.getParent();
                CoreNode siteNode = nbNet.getParent();
                CoreNode mySite = node.findMySite();
                if (siteNode == mySite) {
                    // this will result in our 'getValue' above
                    return mySite.getMethod(this);
                } else {
                    // the site is not the device's grandparent, so we will not have one
                    return "0";
                }
            }
        }
    }

    private static class AlarmCountMethod extends NodeMethod {
        public AlarmCountMethod(String name) {
            super(name, (short) 4);
        }

        public String getValue(CoreNode node) throws CJException {
            // Asks the event record manager for the count of records for this node, with 2 as the
            // first argument, and formats the int as a string.
            int count = CoreEventRecordManager.getRecordCount (2, node);
            return CJIO.numToString(count);
        }
    }
}
