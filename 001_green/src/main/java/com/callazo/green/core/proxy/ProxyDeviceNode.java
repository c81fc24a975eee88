/*
 * Carries one hardware device (a plain device, a router or a half router on one of four protocols)
 * through copy and paste. copyFrom reads a live device node into fields, toXmlElement and
 * fromXmlElement write and read those fields as XML, and applyValues writes them onto a freshly
 * cloned target node. A single short packs the protocol in its low byte and the hardware kind in
 * the next nibble, and nearly every branch tests one of the two by masking. The nested driver
 * travels as its own ProxyEquipmentNode, and attached equipment is kept as ProxyAssociation
 * entries whose type string names the protocol. Either constructor must fix the type before any
 * other call, since the XML element name, the clone source and the driver lookup all depend on it.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.comm.AddressNotUniqueException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.EquipmentValidationException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.proxy.library.ComponentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyDeviceNode extends ProxyBaseNode {
  /**
   * These strings serve both as the XML child element names for attachments and as
   * ProxyAssociation types; in applyValues the CCN one marks control attachments and every other
   * one marks download attachments.
   */
  private static final String MPX_EQ_ASSOC = "MPX-EQUIPMENT-REFERENCE";
  private static final String BACNET_EQ_ASSOC = "BACNET-EQUIPMENT-REFERENCE";
  private static final String CMNET_EQ_ASSOC = "CMNET-EQUIPMENT-REFERENCE";
  private static final String CCN_EQ_ASSOC = "CCN-EQUIPMENT-REFERENCE";


  /**
   * Low-byte protocol bits; each combined type below carries exactly one of them, so masking with
   * TYPE_PROTOCOL_MASK always yields one of these four values.
   */
  static final short TYPE_PROTOCOL_MASK = 0x00FF;
  static final short TYPE_MPX = 0x0001;
  static final short TYPE_BACNET = 0x0002;
  static final short TYPE_CMNET = 0x0004;
  static final short TYPE_CCN = 0x0008;

  /**
   * Hardware kind bits in the second byte. For example TYPE_BACNET_ROUTER is 0x0202: masking with
   * 0x00FF gives 0x0002 (BACnet) and masking with 0x0F00 gives 0x0200 (router).
   */
  private static final short TYPE_HARDWARE_MASK = 0x0F00;
  private static final short TYPE_DEVICE = 0x0100;
  private static final short TYPE_ROUTER = 0x0200;
  private static final short TYPE_HALF_ROUTER = 0x0400;
  private static final short TYPE_MPX_DEVICE = TYPE_MPX | TYPE_DEVICE;
  private static final short TYPE_MPX_ROUTER = TYPE_MPX | TYPE_ROUTER;
  private static final short TYPE_MPX_HALF_ROUTER = TYPE_MPX | TYPE_HALF_ROUTER;
  private static final short TYPE_BACNET_DEVICE = TYPE_BACNET | TYPE_DEVICE;
  private static final short TYPE_BACNET_ROUTER = TYPE_BACNET | TYPE_ROUTER;
  private static final short TYPE_BACNET_HALF_ROUTER = TYPE_BACNET | TYPE_HALF_ROUTER;
  private static final short TYPE_CMNET_DEVICE = TYPE_CMNET | TYPE_DEVICE;
  /**
   * CMnet has no half router, and its router combination is exposed under the gateway name.
   */
  private static final short TYPE_CMNET_GATEWAY = TYPE_CMNET | TYPE_ROUTER;
  private static final short TYPE_CARRIER_DEVICE = TYPE_CCN | TYPE_DEVICE;
  private static final short TYPE_CARRIER_ROUTER = TYPE_CCN | TYPE_ROUTER;

  /**
   * These defaults are filled in by fromXmlElement when the XML omits the subnet or gateway, and
   * by applyValues when a router is rebuilt from a module number.
   */
  public static final String DEFAULT_SUBNET_MASK = "255.255.255.0";
  public static final String DEFAULT_GATEWAY_ADDRESS = "0.0.0.0";

  private String screenFile;
  private String vendor;
  private String definition;
  private short type;
  private int deviceNumber;
  private String macAddress;
  /**
   * Set only by the BACnet/IP default-address branch of copyFrom or by a MODULE-NUMBER element;
   * while it is non-null, macAddress, subnetAddress and gatewayAddress are neither written to XML
   * nor used on paste.
   */
  private String moduleNumber; // Used instead of a macAddress
  private String natAddress;
  private String subnetAddress;
  private String gatewayAddress;
  /**
   * Holds ProxyAssociation entries; it stays null when there is nothing to attach, and that null
   * is what the XML and paste code test.
   */
  private List attachments;
  private ProxyEquipmentNode driverProxy;
  private boolean automaticBBMD;
  private boolean outOfService;
  private String modelNumber;
  private String modelName;
  private String description;
  private boolean needsDiscovery;

  /**
   * A modeled device takes the BACnet variant of the device, router or half router type and an
   * unmodeled one takes the MPX variant; any node type outside the listed codes throws.
   */
  public ProxyDeviceNode(CoreHWDevice node) {
    // node type codes of the supported hardware devices
    switch (node.getNodeType()) {
      case 204:
        type = node.isModeledDevice() ? TYPE_BACNET_DEVICE : TYPE_MPX_DEVICE;
        break;
      case 233:
        type = node.isModeledDevice() ? TYPE_BACNET_ROUTER : TYPE_MPX_ROUTER;
        break;
      case 237:
        type = node.isModeledDevice() ? TYPE_BACNET_HALF_ROUTER : TYPE_MPX_HALF_ROUTER;
        break;
      case 301:
        type = TYPE_CMNET_DEVICE;
        break;
      case 305:
        type = TYPE_CMNET_GATEWAY;
        break;
      case 602:
        type = TYPE_CARRIER_DEVICE;
        break;
      case 601:
        type = TYPE_CARRIER_ROUTER;
        break;
      default:
        throw new CJRuntimeException("Unexpected node type (" + NodeType.toString(node.getNodeType()) + ") for device: " + node);
    }
  }

  /**
   * Matches case-insensitively against xmlElementNames; the index used for each type must agree
   * with getXmlElementName so that a name written out reads back to the same type.
   */
  public ProxyDeviceNode(String xmlElementName) {
    if (xmlElementName.equalsIgnoreCase(xmlElementNames[0])) {
      type = TYPE_MPX_DEVICE;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1])) {
      type = TYPE_MPX_ROUTER;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[2])) {
      type = TYPE_MPX_HALF_ROUTER;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[3])) {
      type = TYPE_BACNET_DEVICE;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[4])) {
      type = TYPE_BACNET_ROUTER;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[5])) {
      type = TYPE_BACNET_HALF_ROUTER;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[6])) {
      type = TYPE_CMNET_DEVICE;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[7])) {
      type = TYPE_CMNET_GATEWAY;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[8])) {
      type = TYPE_CARRIER_DEVICE;
    } else if (xmlElementName.equalsIgnoreCase(xmlElementNames[9])) {
      type = TYPE_CARRIER_ROUTER;
    } else {
      throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }
  }

  public int getTreeType() {
    return TreeType.NET;
  }

  public int getDeviceNumber() {
    return deviceNumber;
  }

  public void setDeviceNumber(int number) {
    this.deviceNumber = number;
  }

  public String getModuleNumber() {
    return moduleNumber;
  }

  public void setModuleNumber(String value) {
    this.moduleNumber = value;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setMacAddress(String value) {
    this.macAddress = value;
  }

  public String getSubnetAddress() {
    return subnetAddress;
  }

  public void setSubnetAddress(String value) {
    this.subnetAddress = value;
  }

  public String getGatewayAddress() {
    return gatewayAddress;
  }

  public void setGatewayAddress(String value) {
    this.gatewayAddress = value;
  }

  public boolean getUseAutomaticBBMD() {
    return automaticBBMD;
  }

  public void setUseAutomaticBBMD(boolean enabled) {
    this.automaticBBMD = enabled;
  }

  public String getDefinition() {
    return definition;
  }

  public void setDefinition(String value) {
    this.definition = value;
  }

  /**
   * True only for a router or half router whose parent is a network with BACnet/IP media; the
   * parent is cast to ProxyNetworkNode, so any other parent type fails with a ClassCastException.
   */
  public boolean isIPRouter() {
    if ((type & TYPE_HARDWARE_MASK) != TYPE_DEVICE) {
      ProxyNetworkNode netNode = (ProxyNetworkNode)parent;
      MediaType mediaType = netNode.getMediaType();
      return mediaType == MediaType.BACNET_IP;
    }
    return false;
  }

  /**
   * Captures everything applyValues later needs: the screen file, the definition and vendor pair,
   * the numbering and address fields, the flags, a proxy of the driver child and, when the rules
   * allow it, relocatable paths to the attached equipment.
   */
  protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException {
    super.copyFrom(context, targetNode);

    screenFile = targetNode.getAttribute(CoreNodeConstants.SCREENFILE);
    // Hands the screen file to the copy context as a component referenced by this node.
    context.insertComponent(ComponentType.SCREENFILE, screenFile, this);

    try {
      CoreNode definitionNode = targetNode.getCoreNodeAttribute(CoreNode.DEFINITION);
      definition = definitionNode.getReferenceName();
      // The vendor is the reference name of the nearest ancestor of the definition node with this
      // node type; vendor and definition together are what instantiateDevice receives on paste.
      CoreNode vendorNode = definitionNode.findAncestorOfType((short) 8);
      vendor = vendorNode.getReferenceName();
    } catch (CoreNotFoundException e) {
      throw new CJRuntimeException("Error processing the DEFINITION for " + targetNode + " reason: " + e.getMessage());
    }

    CoreHWDevice devNode = (CoreHWDevice)targetNode;
    // CCN devices keep deviceNumber at 0, so toXmlElement omits DEVICE-NUMBER for them and
    // applyValues skips the numbering step.
    if ((type & TYPE_PROTOCOL_MASK) != TYPE_CCN) {
      deviceNumber = devNode.getDeviceNumber();
    }
    String addressString = devNode.getAttribute(CoreNode.MAC_ADDRESS);
    // Only MPX or BACnet routers and half routers reach this branch; plain devices, CMnet types
    // and CCN types all take the else branch.
    if ((type & TYPE_HARDWARE_MASK) != TYPE_DEVICE &&
        (type & TYPE_PROTOCOL_MASK) != TYPE_CMNET &&
        (type & TYPE_PROTOCOL_MASK) != TYPE_CCN) {
      CoreNetwork netNode = (CoreNetwork)devNode.getParent();
      // On a BACnet/IP network using the default IP address only the fourth octet is kept, as a
      // decimal string; the mask with 0xFF is needed because Java bytes are signed, so a stored
      // byte of -56 becomes 200 and moduleNumber becomes "200".
      if (MediaType.BACNET_IP == netNode.getMediaType() && devNode.getBooleanAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS)) {
        try {
          byte[] octets = CJCommUtility.parseMacAddressString(addressString, MediaType.BACNET_IP, -1);
          int i = octets[3] & 0x000000FF;
          moduleNumber = String.valueOf(i);
        } catch (CJException e) {
          throw new CopyException("Error parsing MAC address: " + e.getMessage());
        }
      } else {
        // Otherwise the full address is kept together with the subnet mask and default gateway.
        macAddress = addressString;
        subnetAddress = devNode.getAttribute(CoreNode.SUBNET_MASK);
        gatewayAddress = devNode.getAttribute(CoreNode.DEFAULT_GATEWAY);
      }
    } else {
      // Types outside the router branch keep only the MAC string; subnet and gateway stay null, so
      // paste never writes them.
      macAddress = addressString;
    }
    natAddress = devNode.getAttribute(CoreNode.NAT_ADDRESS);
    // Absent boolean attributes read as false, and only true flags are written back on paste.
    automaticBBMD = devNode.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false);
    outOfService = devNode.getBooleanAttribute(CoreNode.DISABLED, false);
    modelNumber = devNode.getAttribute(CoreNode.MODEL_NUMBER);
    modelName = devNode.getAttribute(CoreNode.MODEL_NAME);
    description = devNode.getAttribute(CoreNode.DESCRIPTION);
    needsDiscovery = devNode.getBooleanAttribute(CoreNode.NEEDS_DISCOVERY, false);
    CoreNode driverNode;
    try {
      // Every device is expected to have a DRIVER child; its absence surfaces as a runtime
      // exception rather than a CopyException.
      driverNode = targetNode.getChild(RefName.DRIVER);
    } catch (CoreNotFoundException ex) {
      throw new CJRuntimeException("Cannot find DRIVER child for " + targetNode + " reason: " + ex.getMessage());
    }
    // The driver is copied through its own proxy so its values are captured and later serialized
    // as a nested element.
    driverProxy = new ProxyEquipmentNode((CoreEquipmentNode)driverNode);
    driverProxy.copyFrom(context, driverNode);
    // Attachments are recorded only when the context carries the EQUIPMENT_REF rule; without it
    // attachments stays null and paste attaches nothing.
    if (context.hasAssociationRule(CopyRules.EQUIPMENT_REF)) {
      List items = devNode.getEquipment(false, true);
      if (items.size() > 0) {
        attachments = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
          CoreEquipmentNode eqItem = (CoreEquipmentNode)items.get(i);
          String assocType;
          // category bits: 524288 = CMnet equipment, 134217728 = CCN device
          if (eqItem.isInCategory(524288)) {
            assocType = CMNET_EQ_ASSOC;
          } else if (devNode.isInCategory(134217728)) {
            assocType = CCN_EQ_ASSOC;
          } else if (eqItem.isModeled()) {
            assocType = BACNET_EQ_ASSOC;
          } else {
            assocType = MPX_EQ_ASSOC;
          }
          // The path is made relocatable so resolvePath in applyValues can map it onto the pasted
          // location.
          attachments.add(new ProxyAssociation(assocType, context.makeRelocatablePath(eqItem, eqItem.getPath())));
        }
      }
    }
  }

  /**
   * Writes the captured state onto a cloned device node in a fixed order: instantiate from vendor
   * and definition, apply the driver, settle the device number, settle the addresses, set flags
   * and strings, check NAT, then attach equipment and queue a binding task for commit.
   */
  protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
    super.applyValues(context, targetNode);
    CoreHWDevice devNode = (CoreHWDevice)targetNode;
    try {
      // Instantiation runs before the DRIVER child is looked up and before any other attribute is
      // set on the device.
      devNode.instantiateDevice(vendor, definition, true);
    } catch (CJException e) {
      throw new PasteException("Cannot instantiate device for " + targetNode + " reason: " + e.getMessage());
    }
    CoreNode driverNode;
    try {
      driverNode = targetNode.getChild(RefName.DRIVER);
    } catch (CoreNotFoundException ex) {
      throw new CJRuntimeException("Cannot find DRIVER child for " + targetNode + " reason: " + ex.getMessage());
    }
    driverProxy.applyValues(context, driverNode);

    // A device number already taken in the session is replaced by the next free one and reported
    // as a conflict carrying the old and new values, for example "1200" becoming whatever number
    // getNextDeviceNumber returns.
    if ((type & TYPE_PROTOCOL_MASK) != TYPE_CCN) {
      if (!CoreHWDevice.isUniqueDeviceNumber(devNode.getSession(), deviceNumber)) {
        int oldDeviceNumber = deviceNumber;
        deviceNumber = CoreHWDevice.getNextDeviceNumber(devNode.getSession());
        context.conflictFound(ProxyConflictConstant.DEVICE_ID, targetNode, Integer.toString(oldDeviceNumber),
                Integer.toString(deviceNumber));
      }
      devNode.setDeviceNumber(deviceNumber);
    }

    String useSubnetAddress = null;
    String useGatewayAddress = null;
    String useMacAddress;
    if ((type & TYPE_HARDWARE_MASK) != TYPE_DEVICE &&
        (type & TYPE_PROTOCOL_MASK) != TYPE_CMNET &&
        (type & TYPE_PROTOCOL_MASK) != TYPE_CCN) {
      // A module number means the default IP address: the address is rebuilt from a fixed prefix
      // plus the module number, so "200" gives an address ending in ".200", with the default mask
      // and gateway.
      if (moduleNumber != null) {
        devNode.setBooleanAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS, true);
        useMacAddress = "192.168.168." + moduleNumber;
        useSubnetAddress = DEFAULT_SUBNET_MASK;
        useGatewayAddress = DEFAULT_GATEWAY_ADDRESS;
      } else {
        devNode.setBooleanAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS, false);
        useMacAddress = macAddress;
        useSubnetAddress = subnetAddress;
        useGatewayAddress = gatewayAddress;
      }
    } else {
      // Types outside the router branch supply only the MAC; subnet and gateway stay null and are
      // not written below.
      useMacAddress = macAddress;
    }
    try {
      String newMacAddress;
      try {
        CoreNetwork network = (CoreNetwork)targetNode.getParent();
        // There are three outcomes: a valid address is made unique on the network and any change
        // is reported as a conflict; an invalid one is replaced by the network's next address and
        // reported as a problem; and if no unique address can be found, the original is kept and a
        // problem is reported.
        if (network.isValidMacAddress(useMacAddress)) {
          newMacAddress = network.makeUniqueMacAddress(useMacAddress, null);
          if (!useMacAddress.equals(newMacAddress)) {
            context.conflictFound(ProxyConflictConstant.MAC_ADDRESS, targetNode, useMacAddress, newMacAddress);
          }
        } else {
          newMacAddress = network.getNextMacAddress();
          context.problemFound(ProxyConflictConstant.MAC_ADDRESS, targetNode, "MAC address \"" + useMacAddress +
                  "\" not valid for " + network.getMediaType() + " network.  Changed to \"" + newMacAddress + "\".");
        }
      } catch (AddressNotUniqueException e) {
        newMacAddress = useMacAddress;
        context.problemFound(ProxyConflictConstant.MAC_ADDRESS, targetNode, "Could not find unique MAC address to use.  Using original, non-unique address instead.");
      }
      // Written in all three outcomes; a CJDataValueException from any of these setters becomes a
      // PasteException.
      devNode.setAttribute(CoreNode.MAC_ADDRESS, newMacAddress);
      if (useSubnetAddress != null) {
        devNode.setAttribute(CoreNode.SUBNET_MASK, useSubnetAddress);
      }
      if (useGatewayAddress != null) {
        devNode.setAttribute(CoreNode.DEFAULT_GATEWAY, useGatewayAddress);
      }
    } catch (CJDataValueException ex) {
      throw new PasteException("Failed to set attribute: " + ex.getMessage());
    }
    // Only a true flag is written, so a false value leaves whatever the cloned node already had;
    // enabling automatic BBMD also marks the device for memory download.
    if (automaticBBMD) {
      devNode.setBooleanAttribute(CoreNode.AUTO_IP_CONFIG, automaticBBMD);
      devNode.markForMemoryDownload();
    }
    if (outOfService) {
      devNode.setBooleanAttribute(CoreNode.DISABLED, true);
    }
    // These are written whether or not the value is null; see setStringAttribute.
    setStringAttribute(devNode, CoreNode.MODEL_NUMBER, modelNumber);
    setStringAttribute(devNode, CoreNode.MODEL_NAME, modelName);
    setStringAttribute(devNode, CoreNode.DESCRIPTION, description);
    if (needsDiscovery) {
      devNode.setBooleanAttribute(CoreNode.NEEDS_DISCOVERY, true);
    }
    // A non-empty NAT address other than the all-zero address is checked against the system NAT
    // switch and then against the site's device NAT setting; either failure is only reported as a
    // problem. A failed lookup skips the check, and the address is written in every case,
    // including an empty string.
    if (natAddress != null) {
      if (natAddress.length() > 0 && !natAddress.equals("0.0.0.0")) {
        try {
          if (!targetNode.evalToNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE)) {
            context.problemFound(ProxyConflictConstant.SYSTEM_NAT_DISABLED, targetNode, "Device " + targetNode +
                    " has a NAT address specified, but the system does not have NAT enabled.");
          } else {
            if (!((CoreSiteNode)targetNode.findMySite()).areDevicesBehindNat()) {
              context.problemFound(ProxyConflictConstant.DEVICE_NAT_DISABLED, targetNode, "Device " + targetNode +
                      " has a NAT address specified, but it's site does not have NAT for devices enabled.");
            }
          }
        } catch (CoreNotFoundException e) {
        } catch (CoreExpressionException e) {
        }
      }
      try {
        devNode.setAttribute(CoreNode.NAT_ADDRESS, natAddress);
      } catch (CJDataValueException e) {
        throw new PasteException("Failed to set attribute: " + e.getMessage());
      }
    }
    setStringAttribute(targetNode, CoreNode.SCREENFILE, screenFile);
    // Each association is sorted into a download attachment (any non-CCN type) or a control
    // attachment (CCN type); it is skipped with a reported problem when its path cannot be
    // resolved, when it is already attached, or when validation rejects it.
    if (attachments != null) {
      List eqsToAttach = new ArrayList();
      // Sized for every association but filled only for download attachments, at the same index as
      // in eqsToAttach, with the program number each item had before attaching.
      int[] eqsPrefferedInstanceNumbers = new int[attachments.size()];
      List eqsToAttachForControl = new ArrayList();
      for(Iterator it = attachments.iterator(); it.hasNext();) {
        ProxyAssociation assoc = (ProxyAssociation)it.next();
        String path = context.resolvePath(targetNode, assoc.getTarget());
        boolean isDownloadAttachment = !assoc.getType().equals(CCN_EQ_ASSOC);
        try {
          CoreEquipmentNode eqToAttach = (CoreEquipmentNode)targetNode.getSession().getRoot().evalToNode(path);
          if (isDownloadAttachment && eqToAttach.isAttachedToDevice()) {
            context.problemFound(ProxyConflictConstant.ALREADY_ATTACHED, targetNode, "Equipment \"" + eqToAttach +
                "\" is already attached to another device");
            continue;
          }
          if (!isDownloadAttachment && eqToAttach.isAttachedToControlDevice()) {
            context.problemFound(ProxyConflictConstant.ALREADY_ATTACHED, targetNode, "Equipment \"" + eqToAttach +
                "\" is already controlling another device");
            continue;
          }
          try {
            CoreEquipmentNode driver = (CoreEquipmentNode)devNode.getChild("driver");
            if (isDownloadAttachment) {
              // The count passed is the size the pending list would reach with this item, for
              // example 3 when two items are already accepted.
              eqToAttach.canAttachToDriver(driver, eqsToAttach.size() + 1);
            } else {
              eqToAttach.canAttachToControlDriver(driver, eqsToAttachForControl.size() + 1);
            }
          } catch (EquipmentValidationException e) {
            context.problemFound(ProxyConflictConstant.CANNOT_ATTACH_EQUIPMENT, targetNode, e.getMessage());
            continue;
          } catch (CJException e) {
            context.problemFound(ProxyConflictConstant.CANNOT_ATTACH_EQUIPMENT, targetNode, e.getMessage());
            continue;
          }
          if (isDownloadAttachment) {
            eqsToAttach.add(eqToAttach);
            eqsPrefferedInstanceNumbers[eqsToAttach.size() - 1] = eqToAttach.getProgramNumber();
          } else {
            eqsToAttachForControl.add(eqToAttach);
          }
        } catch (CoreExpressionException ex) {
          context.problemFound(ProxyConflictConstant.ATTACHMENT_EQ_NOT_FOUND, targetNode, "Cannot find equipment \"" + path +
              "\" to attach to this device");
        }
      }
      // Both batches are attached only after every association has been checked; control
      // attachments go first.
      devNode.attachControllingEquipment(eqsToAttachForControl);
      devNode.attachEquipment(eqsToAttach, true);

      // After attaching, each item's program number is compared with the one it had before; a
      // mismatch, such as a preferred 5 against an assigned 7, is reported as an INSTANCE_NUMBER
      // conflict on the equipment node itself.
      for (int i = 0; i < eqsToAttach.size(); i++) {
        CoreEquipmentNode attachedEq = (CoreEquipmentNode)eqsToAttach.get(i);
        int preferredInstanceNumber = eqsPrefferedInstanceNumbers[i];
        int assignedInstanceNumber = attachedEq.getProgramNumber();
        if (preferredInstanceNumber != assignedInstanceNumber) {
          context.conflictFound(ProxyConflictConstant.INSTANCE_NUMBER, attachedEq, Integer.toString(preferredInstanceNumber),
                  Integer.toString(assignedInstanceNumber));
        }
      }
    }
    // Binding is deferred to a commit task and queued only when ConnectionManager is initialized;
    // a CJException from the binding is swallowed so it cannot disturb the commit. The final local
    // copy lets the anonymous handler capture the node.
    if (ConnectionManager.isInitialized()) {
      final CoreNode device = devNode;
      devNode.getSession().addNewOnCommitTask(new OnCommitHandler(){
        public void doWork() {
          try {
            StaticBindingUtility.bindDevice(device);
          } catch (CJException ignore) { }
        }
      });
    }
  }

  /**
   * A null attribute skips the write entirely, while a null value is still passed to setAttribute;
   * any CJDataValueException is rethrown as a PasteException.
   */
  private void setStringAttribute(CoreNode node, NodeAttribute attr, String value) throws PasteException {
    if (attr != null) {
      try {
        node.setAttribute(attr, value);
      } catch (CJDataValueException e) {
        throw new PasteException("Failed to set attribute: " + e.getMessage());
      }
    }
  }

  /**
   * MPX and BACnet share the bacnet definitions; for example a CMnet gateway (0x0204) resolves to
   * "/defs/master/cmnet/new_device_router".
   */
  protected String getCloneSource() {
    String protocol;
    switch (type & TYPE_PROTOCOL_MASK) {
      case TYPE_MPX:
      case TYPE_BACNET:
        protocol = "bacnet";
        break;
      case TYPE_CMNET:
        protocol = "cmnet";
        break;
      case TYPE_CCN:
        protocol = "carrier";
        break;
      default:
        throw new IllegalStateException("Device type (" + type + ") not handled");
    }
    String hardware;
    switch (type & TYPE_HARDWARE_MASK) {
      case TYPE_DEVICE:
        hardware = "new_device";
        break;
      case TYPE_ROUTER:
        hardware = "new_device_router";
        break;
      case TYPE_HALF_ROUTER:
        hardware = "new_device_half_router";
        break;
      default:
        throw new IllegalStateException("Device type (" + type + ") not handled");
    }
    return "/defs/master/" + protocol + "/" + hardware;
  }

  /**
   * The order here is fixed: the string constructor and getXmlElementName both index this array by
   * position.
   */
  static final String[] xmlElementNames = {
      "MPX-DEVICE",
      "MPX-ROUTER",
      "MPX-HALF-ROUTER",
      "BACNET-DEVICE",
      "BACNET-ROUTER",
      "BACNET-HALF-ROUTER",
      "CMNET-DEVICE",
      "CMNET-GATEWAY",
      "CCN-DEVICE",
      "CCN-ROUTER"
  };

  /**
   * Matches the whole type, protocol and hardware bits together, making it the inverse of the
   * string constructor.
   */
  public String getXmlElementName() {
    switch(type) {
      case TYPE_MPX_DEVICE:
        return xmlElementNames[0];
      case TYPE_MPX_ROUTER:
        return xmlElementNames[1];
      case TYPE_MPX_HALF_ROUTER:
        return xmlElementNames[2];
      case TYPE_BACNET_DEVICE:
        return xmlElementNames[3];
      case TYPE_BACNET_ROUTER:
        return xmlElementNames[4];
      case TYPE_BACNET_HALF_ROUTER:
        return xmlElementNames[5];
      case TYPE_CMNET_DEVICE:
        return xmlElementNames[6];
      case TYPE_CMNET_GATEWAY:
        return xmlElementNames[7];
      case TYPE_CARRIER_DEVICE:
        return xmlElementNames[8];
      case TYPE_CARRIER_ROUTER:
        return xmlElementNames[9];
      default:
        throw new IllegalStateException("Device type (" + type + ") not handled");
    }
  }

  /**
   * vendor, definition and the nested driver element go on baseElem; everything else goes on
   * paramElem as optional children, with null or false fields omitted. Writing MODULE-NUMBER in
   * place of the three address fields lets fromXmlElement restore the same branch, and each
   * attachment becomes an element named by its type whose text is the target path.
   */
  public void toXmlElement(Element baseElem, Element paramElem) {
    super.toXmlElement(baseElem, paramElem);
    baseElem.setAttribute("vendor", vendor);
    baseElem.setAttribute("definition", definition);
    Element driverElem = ProxyBaseNode.createToXmlElement(driverProxy);
    baseElem.addContent(driverElem);
    if (screenFile != null) {
      JDomHelper.addChildWithText(paramElem, "SCREEN-FILE", screenFile);
    }
    if (deviceNumber != 0) {
      JDomHelper.addChildWithText(paramElem, "DEVICE-NUMBER", String.valueOf(deviceNumber));
    }
    if (moduleNumber != null) {
      JDomHelper.addChildWithText(paramElem, "MODULE-NUMBER", moduleNumber);
    } else {
      if (macAddress != null) {
        JDomHelper.addChildWithText(paramElem, "MAC-ADDRESS", macAddress);
      }
      if (subnetAddress != null) {
        JDomHelper.addChildWithText(paramElem, "SUBNET-ADDRESS", subnetAddress);
      }
      if (gatewayAddress != null) {
        JDomHelper.addChildWithText(paramElem, "GATEWAY-ADDRESS", gatewayAddress);
      }
    }
    if (natAddress != null) {
      JDomHelper.addChildWithText(paramElem, "NAT-ADDRESS", natAddress);
    }
    if (automaticBBMD) {
      JDomHelper.addChild(paramElem, "AUTOMATIC-BBMD");
    }
    if (outOfService) {
      JDomHelper.addChild(paramElem, "OUT-OF-SERVICE");
    }
    if (modelNumber != null) {
      JDomHelper.addChildWithText(paramElem, "MODEL-NUMBER", modelNumber);
    }
    if (modelName != null) {
      JDomHelper.addChildWithText(paramElem, "MODEL-NAME", modelName);
    }
    if (description != null) {
      JDomHelper.addChildWithText(paramElem, "DESCRIPTION", description);
    }
    if (needsDiscovery) {
      JDomHelper.addChild(paramElem, "NEEDS-DISCOVERY");
    }
    if (attachments != null) {
      for (int i = 0; i < attachments.size(); i++) {
        ProxyAssociation assoc = (ProxyAssociation)attachments.get(i);
        JDomHelper.addChildWithText(paramElem, assoc.getType(), assoc.getTarget());
      }
    }
  }

  /**
   * The driver element name depends on the protocol bits, so the type must already be set by the
   * constructor; a missing driver element throws XMLInputException.
   */
  public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
    super.fromXmlElement(baseElem, paramElem);
    vendor = baseElem.getAttributeValue("vendor");
    definition = baseElem.getAttributeValue("definition");
    Element driverElem = null;
    short protocol = (short)(type & TYPE_PROTOCOL_MASK);
    if (protocol ==  TYPE_MPX) {
      driverElem = baseElem.getChild("MPX-DRIVER");
    } else if (protocol == TYPE_BACNET) {
      driverElem = baseElem.getChild("BACNET-DRIVER");
    } else if (protocol == TYPE_CMNET) {
      driverElem = baseElem.getChild("CMNET-DRIVER");
    } else if (protocol == TYPE_CCN) {
      driverElem = baseElem.getChild("CARRIER-DRIVER");
    }
    if (driverElem == null) {
      throw new XMLInputException("Device does not have a driver specified");
    }
    // Once parsed, the driver element is detached, so it is no longer among baseElem's children.
    driverProxy = (ProxyEquipmentNode)ProxyBaseNode.createFromXmlElement(driverElem);
    driverElem.detach();

    // With no paramElem only vendor, definition and the driver are restored; every other field
    // keeps its default.
    if (paramElem != null) {
      screenFile = paramElem.getChildTextTrim("SCREEN-FILE");
      String deviceNumberText = paramElem.getChildTextTrim("DEVICE-NUMBER");
      if (deviceNumberText != null) {
        try {
          deviceNumber = Integer.parseInt(deviceNumberText);
        } catch (NumberFormatException e) {
          throw new XMLInputException("body of DEVICE-NUMBER tag must be an integer, was: " + deviceNumberText);
        }
      }
      moduleNumber = paramElem.getChildTextTrim("MODULE-NUMBER");
      // When MODULE-NUMBER is present the three address fields stay null; otherwise a missing
      // subnet or gateway falls back to the defaults, which only the router branch of applyValues
      // uses.
      if (moduleNumber == null) {
        macAddress = paramElem.getChildTextTrim("MAC-ADDRESS");
        subnetAddress = paramElem.getChildTextTrim("SUBNET-ADDRESS");
        if (subnetAddress == null) {
          subnetAddress = DEFAULT_SUBNET_MASK;
        }
        gatewayAddress = paramElem.getChildTextTrim("GATEWAY-ADDRESS");
        if (gatewayAddress == null) {
          gatewayAddress = DEFAULT_GATEWAY_ADDRESS;
        }
      }
      natAddress = paramElem.getChildTextTrim("NAT-ADDRESS");
      automaticBBMD = paramElem.getChild("AUTOMATIC-BBMD") != null;
      outOfService = paramElem.getChild("OUT-OF-SERVICE") != null;
      modelNumber = paramElem.getChildTextTrim("MODEL-NUMBER");
      modelName = paramElem.getChildTextTrim("MODEL-NAME");
      description = paramElem.getChildTextTrim("DESCRIPTION");
      needsDiscovery = (paramElem.getChild("NEEDS-DISCOVERY") != null);
      // Attachments are gathered type by type in this fixed order, so the resulting list is
      // grouped by type rather than following document order.
      processAttachmentsFromXml(paramElem, MPX_EQ_ASSOC);
      processAttachmentsFromXml(paramElem, BACNET_EQ_ASSOC);
      processAttachmentsFromXml(paramElem, CMNET_EQ_ASSOC);
      processAttachmentsFromXml(paramElem, CCN_EQ_ASSOC);
    }
  }

  /**
   * The list is created lazily, so a parameter element with no attachment children leaves
   * attachments null; each later call appends to the same list.
   */
  private void processAttachmentsFromXml(Element paramElem, String attachmentType) {
    List attachmentList = paramElem.getChildren(attachmentType);
    if (!attachmentList.isEmpty() && attachments == null) {
      attachments = new ArrayList();
    }
    for (Iterator it = attachmentList.iterator(); it.hasNext();) {
      Element el = (Element)it.next();
      attachments.add(new ProxyAssociation(attachmentType, el.getTextTrim()));
    }
  }
}
