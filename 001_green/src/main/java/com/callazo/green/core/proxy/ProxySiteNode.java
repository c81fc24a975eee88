/*
 * Carries a site node's settings through copy and paste: site number, group cache device path,
 * view files, default views, time zone, time-sync flag and two NAT flags. copyFrom reads them from
 * a source site, create builds the new site and its site references, and applyValues writes the
 * settings to the target. A clashing site number is replaced with the next free one. The group
 * cache is resolved last, in createComplete, because its path points at a device that may only
 * exist once the paste has built it. The fields go to and from XML as children of paramElem.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.download.DownloadServiceException;

import java.util.List;

import org.jdom.Element;

public class ProxySiteNode
        extends ProxyBaseNode
{
    /**
     * A value of 0 is not written to XML, so such a site reads back with 0.
     */
    private int siteNumber;
    private String groupCachePath;
    private List viewFiles;
    private List defaultViews;
    /**
     * Starts true, but fromXmlElement sets it to false when ENABLE-TIME-SYNC is absent, because
     * Boolean.valueOf(null) is false.
     */
    private boolean enableTimeSync = true;
    private String timezoneId;
    private boolean useservernat;
    private boolean usedevicenat;

    public int getTreeType()
    {
        return TreeType.NET;
    }

    public int getSiteNumber()
    {
        return siteNumber;
    }

    public void setSiteNumber(int n)
    {
        siteNumber = n;
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);

        siteNumber = targetNode.getIntAttribute(CoreNodeConstants.SITE_NUMBER);

        CoreSiteNode siteNode = (CoreSiteNode) targetNode;  

        CoreNode groupCacheNode = siteNode.getGroupCacheAssocNode();
        String path = groupCacheNode.getValueString();
        // Stored as a relocatable path so that createComplete can resolve it against the pasted
        // tree. A null value leaves groupCachePath unchanged.
        if (path != null)
            groupCachePath = context.makeRelocatablePath(groupCacheNode, path);

        viewFiles = ViewFile.copyList(context, this, targetNode);

        defaultViews = DefaultViewStruct.copyList(context, this, targetNode);

        timezoneId = siteNode.getTimeZone();

        try {
            // A source site without an enable_timesync child cannot be copied. The copy fails with
            // CopyException.
            enableTimeSync = siteNode.getChild("enable_timesync").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException e) {
            throw new CopyException("Can not copy time sync status from site node " + siteNode);
        }

        useservernat = siteNode.isServerBehindNat();

        usedevicenat = siteNode.areDevicesBehindNat();
    }

    @Override
    protected CoreNode create(PasteContextImpl context, CoreNode parentNode, String newRef) throws PasteException {
        CoreSiteNode newSite = (CoreSiteNode) super.create(context, parentNode, newRef);

        // Site references are created on the new node before it is returned to the caller.
        newSite.createSiteReferences();

        return newSite;
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
            throws PasteException
    {
        super.applyValues(context, targetNode);

        // If the site number is already in use, assign the next free one and report the conflict.
        if(!CoreSiteNode.isUniqueSiteNumber(targetNode.getSession(), siteNumber))
        {
            // For example, if site number 5 is taken and getNextSiteNumber returns 7, the conflict
            // is reported as "5" to "7". The field keeps 7, so later XML output uses the new
            // number.
            int oldSiteNumber = siteNumber;
            siteNumber = CoreSiteNode.getNextSiteNumber(targetNode.getSession());
            context.conflictFound(ProxyConflictConstant.SITE_NUMBER, targetNode,
                                  Integer.toString(oldSiteNumber), Integer.toString(siteNumber));
        }
        targetNode.setIntAttribute(CoreNode.SITE_NUMBER, siteNumber);
        ViewFile.pasteList(context, targetNode, viewFiles);

        DefaultViewStruct.pasteList(context, targetNode, defaultViews);

        // With no time zone copied, the target keeps whatever time zone it already has.
        if (timezoneId != null)
          {
            ((CoreSiteNode)targetNode).setTimeZone(timezoneId, false);
          }

        try {
            targetNode.getChild("enable_timesync").setBooleanAttribute(CoreNode.VALUE, enableTimeSync);
        } catch (CoreNotFoundException e) {
            throw new PasteException("Can not set time sync status on site node " + targetNode, e);
        }

        // The NAT check only reports a problem. The NAT flags below are still applied even when
        // the system has NAT disabled.
        if ((usedevicenat || useservernat) && !targetNode.getSession().getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE)) {
            context.problemFound(ProxyConflictConstant.SYSTEM_NAT_DISABLED, targetNode,
                       "Site " + targetNode.getFullPath() + " has NAT settings selected, but the system does not have NAT enabled.");
        }
        try {
            ((CoreSiteNode)targetNode).setDevicesBehindNat(usedevicenat);
        } catch (CoreNotFoundException e) {
            throw new PasteException("Can not set device NAT status on site node " + targetNode, e);
        }

        try {
            ((CoreSiteNode)targetNode).setServerBehindNat(useservernat);
        } catch (CoreNotFoundException e) {
            throw new PasteException("Can not set server NAT status on site node " + targetNode, e);
        } catch (DownloadServiceException e) {
            e.printStackTrace();  // ignore
        }
    }

    protected void createComplete(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.createComplete(context, targetNode);
        // The path is resolved against the target. "!none" turns group caching off, an empty
        // result leaves the site unchanged, and any other value is evaluated as an expression
        // naming a device.
        if (groupCachePath != null)
          {
            CoreSiteNode siteNode = (CoreSiteNode)targetNode;
            CoreNode groupCacheNode = siteNode.getGroupCacheAssocNode();
            String value = context.resolvePath(groupCacheNode, groupCachePath);
            
            if (value.equals("!none"))
              {
                try
                {
                    siteNode.setGroupCacheToNone();
                } catch (CJException ex)
                {
                    throw new PasteException("Cannot set group cache to NONE: "+ex.getMessage(), ex);
                }
              } else if (value.length() > 0)
              {
                // Attempt to find the group cache specified
                CoreBACnetHWDevice hwDevice;
              try
              {
                  hwDevice = (CoreBACnetHWDevice)targetNode.evalToNode(value);
              } catch (CoreExpressionException ex)
              {
                // An unknown device is not fatal. It is reported, the site is switched to no group
                // caching, and the method returns without running the site check below.
                context.problemFound(ProxyConflictConstant.SITE_GROUP_CACHE_INVALID, siteNode,
                     "Specified group cache device \""+value+"\" was not found.  Site \""+ siteNode +"\" has been changed to not use group caching.");
                  try
                  {
                      siteNode.setGroupCacheToNone();
                      return;
                  } catch (CJException ex2)
                  {
                    throw new PasteException("Cannot set group cache to NONE: "+ex2.getMessage(), ex2);
                  }
              }
                // Confirm the group cache is under the site
              try
              {
                // Compares by identity, so the device must resolve to this exact site node. A
                // device under another site aborts the paste.
                if (hwDevice.findMySite() != siteNode)
                {
                    throw new PasteException("Cannot set group cache to \""+ value +"\" because that device is not under this SITE");
                }

                siteNode.setGroupCache(hwDevice);
              } catch (CoreNotFoundException ex)
              {
                throw new PasteException("Cannot find SITE for device " + hwDevice + ": " + ex.getMessage(), ex);
              }
            }
          }
    }

    protected String getCloneSource()
    {
        return "/defs/core/discoveryclones/site";
    }

    static final String[] xmlElementNames = new String[]{"SITE"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, paramElem);

        // Settings go into paramElem, not baseElem, and fromXmlElement reads them back from
        // paramElem.
        if (siteNumber != 0)
            JDomHelper.addChildWithText(paramElem, "SITE-NUMBER", String.valueOf(siteNumber));
        if (groupCachePath != null)
            JDomHelper.addChildWithText(paramElem, "GROUP-CACHE", groupCachePath);


        // Convert the view files structure to XML
        ViewFile.toXmlElement(paramElem, viewFiles);

        // Convert the default views structure to XML
        DefaultViewStruct.toXmlElement(paramElem, defaultViews);
        JDomHelper.addChildWithText(paramElem, "ENABLE-TIME-SYNC", String.valueOf(enableTimeSync));
        JDomHelper.addChildWithText(paramElem, "TIME-ZONE", timezoneId);

        JDomHelper.addChildWithText(paramElem, "USE-SERVER-NAT", String.valueOf(useservernat));
        JDomHelper.addChildWithText(paramElem, "USE-DEVICE-NAT", String.valueOf(usedevicenat));
    }

    public void fromXmlElement(Element baseElem, Element paramElem)
            throws XMLInputException
    {
        super.fromXmlElement(baseElem, paramElem);

        if (paramElem != null)
        {
            String siteNumberText = paramElem.getChildTextTrim("SITE-NUMBER");
            if (siteNumberText != null)
            {
                try
                {
                    siteNumber = Integer.parseInt(siteNumberText);
                } catch (NumberFormatException e)
                {
                    throw new XMLInputException("body of SITE-NUMBER tag must be an integer, was: " + siteNumberText);
                }
            }

            // A missing GROUP-CACHE child gives null, so createComplete skips group cache
            // handling.
            groupCachePath = paramElem.getChildTextTrim("GROUP-CACHE");
        }

        // Convert the view file structure from XML
        viewFiles = ViewFile.fromXmlElement(paramElem);

        // Convert the default views structure from XML
        defaultViews = DefaultViewStruct.fromXmlElement(paramElem);

        // A missing TIME-ZONE gives null, which applyValues treats as "keep the target's time
        // zone".
        timezoneId = paramElem.getChildTextTrim("TIME-ZONE");

        enableTimeSync = Boolean.valueOf(paramElem.getChildTextTrim("ENABLE-TIME-SYNC")).booleanValue();

        String serverNat = paramElem.getChildTextTrim("USE-SERVER-NAT");
        // Absent NAT elements read as false, so the site is treated as not behind NAT.
        useservernat = serverNat != null ? Boolean.valueOf(serverNat).booleanValue() : false;

        String deviceNat = paramElem.getChildTextTrim("USE-DEVICE-NAT");
        usedevicenat = deviceNat != null ? Boolean.valueOf(deviceNat).booleanValue() : false;
    }
}
