package com.callazo.green.comm;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

/**
 * <p>
 * An object of this class contains information about a device address.
 * </p>
 */
public class Address implements Cloneable {

  /**
   * The unique character value from the MAC address of the remote device.
   */
  private byte[] mac;

  /**
   * The subnet of the remote device.
   * int 4 parts, each part is an 8-bit value from 0-255.
   */
  private byte[] subnet;

  /**
   * Constructs an Address object.
   */
  public Address() {
    mac = null;
    subnet = null;
  }

  /**
   * Constructs an Address object.
   * @param macAddress The MAC address.
   * @param subnetMask The subnet mask. A null value will work as well.
   */
  public Address(byte[] macAddress, byte[] subnetMask) {
    // The MAC bytes are copied, so later changes to the caller's array do not reach this object.
    if (macAddress != null) {
      mac = new byte[macAddress.length];
      System.arraycopy(macAddress, 0, mac, 0, macAddress.length);
    }
    // The given mask is used only when a MAC exists and is at least as long as the mask, since
    // createSubnet indexes mac by the mask's positions.
    if (subnetMask != null && macAddress != null &&
        macAddress.length >= subnetMask.length) {
      createSubnet(subnetMask);
    } else {
      // Create a subnet mask based on the class type specified in the
      // macAddress
      byte[] tmpSubnetMask = new byte[4];
      // With no usable 4-byte MAC the mask falls back to all 0xFF, which makes createSubnet
      // produce 255.255.255.255.
      if (macAddress != null && macAddress.length >= 4) {
        tmpSubnetMask[0] = (byte) 0xFF;
        // Class boundaries
        if ((((int) macAddress[0]) & 0xFF) > 127) {
          tmpSubnetMask[1] = (byte) 0xFF;
        }
        if ((((int) macAddress[0]) & 0xFF) > 191) {
          tmpSubnetMask[2] = (byte) 0xFF;
        }
        if ((((int) macAddress[0]) & 0xFF) > 223) {
          tmpSubnetMask[3] = (byte) 0xFF;
        }
      } else
        for (int i=0; i<4; i++)
          tmpSubnetMask[i] = (byte) 0xFF;
      // The derived mask is always 4 bytes, so the subnet here is always 4 bytes as well.
      createSubnet(tmpSubnetMask);
    }
  }

  /**
   * This private method used by constructors in this class
   * creates the subnet address from the MAC address and
   * the 'real' subnet mask.
   * @param mask The subnet mask.
   */
  private void createSubnet(byte[] mask) {
    subnet = new byte[mask.length];
    // A MAC shorter than 4 bytes, or none at all, yields an all-0xFF subnet. That loop fills only
    // 4 entries, so a mask longer than 4 keeps zeros in its remaining bytes.
    if (mac != null && mac.length >= 4) {
      for (int i = 0; i < mask.length; i++) {
        subnet[i] = (byte) (~mask[i] | mac[i]);
      }
    } else {
      for (int i = 0; i < 4 && i < subnet.length; i++) {
        subnet[i] = (byte) 0xFF;
      }
    }
  }

  /**
   * Returns the length of the MAC address.
   * @return the MAC address length, 0 if there is none.
   */
  public final int getLen() {
    if (mac == null) {
      return 0;
    } else {
      return mac.length;
    }
  }

  /**
   * Determines if two objects are equal.
   * @param other The other object.
   * @return true if two objects are equal.
   */
  public boolean equals(Object other) {
    if (other instanceof Address) {
      return isMacComponentEqual((Address) other);
    }
    return false;
  }
  /**
   * Two null MACs are equal here. Lengths must match before any byte is compared.
   */
  public boolean isMacComponentEqual(Address that) {
    if (mac == null && that.mac == null) {
      return true;
    } else if (that.mac == null || mac == null) {
      return false;
    } else if (mac.length != that.mac.length) {
      return false;
    } else {
      for (int i = 0; i < mac.length; i++) {
        if (mac[i] != that.mac[i]) return false;
      }
    }
    return true;
  }
  /**
   * Only the first 4 bytes are compared, so MACs that share those bytes but differ in the bytes
   * after them count as equal. Null or short MACs never match, not even each other.
   */
  public boolean isIPComponentEqual(Address that) {
    if (mac == null || that.mac == null || // special cases
        mac.length != that.mac.length ||   // diff lengths
        mac.length < 4) // can't be equal
      return false;
    for (int i = 0; i < 4; i++) {
      if (mac[i] != that.mac[i]) return false;
    }
    return true;
  }
  /**
   * Returns a hashcode 
   * @return A hashCode.
   */
  public int hashCode() {
    // This matches equals: it uses only the MAC bytes, and every null MAC hashes to 17.
    int result = 17;
    if (mac == null) return result;
    for (int i = 0; i < mac.length; i++) {
      result = 37 * result + mac[i];
    }
    return result;
  }

  public String toString(MediaType type) {
    if (getLen() == 0) return "broadcast";
    try {
      // 47808 is passed as the port value when formatting the address string.
      return CJCommUtility.createMacAddressString(mac, type, 47808);
    } catch (CJException e) {
      // we don't expect to get an exception, but that catch clause is
      // required
      StringBuffer s = new StringBuffer();
      s.append(CJIO.byteArrayToString(mac));
      return s.toString();
    }
  }

  public String toString() {
    if (getLen() == 0) return "broadcast";
    try {
      return CJCommUtility.createMacAddressString(mac, MediaType.UNKNOWN, 47808);
    } catch (CJException e) {
      // we don't expect to get an exception, but that catch clause is
      // required
      StringBuffer s = new StringBuffer();
      s.append(CJIO.byteArrayToString(mac));
      return s.toString();
    }
  }

  /**
   * Returns the MAC address.
   * @return the MAC address.
   */
  public final byte[] getMacAddress() {
    if (mac == null) return null;
    byte[] newMac = new byte[mac.length];
    System.arraycopy(mac, 0, newMac, 0, mac.length);
    return newMac;
  }
  /**
   * Sets the MAC address.
   * @param macAddress the MAC address.
   */
  public final void setMacAddress(byte[] macAddress) {
    // The array is allocated only on the first call. A later, longer argument overflows the
    // existing array and throws, while a shorter one leaves old trailing bytes in place.
    if (mac == null) mac = new byte[macAddress.length];
    System.arraycopy(macAddress, 0, mac, 0, macAddress.length);
  }


  /**
   * Returns the subnet mask.
   * @return the subnet mask.
   */
  public byte[] getSubnet() {
    // This returns the internal array itself, so changes made by the caller alter this object.
    return subnet;
  }

  /**
   * Sets the subnet.
   * @param subnet the subnet mask.
   */
  public void setSubnet(byte[] subnet) {
    // The same rule as setMacAddress applies: the size is fixed by the first call.
    if (this.subnet == null) this.subnet = new byte[subnet.length];
    System.arraycopy(subnet, 0, this.subnet, 0, subnet.length);
  }

  /**
   * The subnet is returned as a standard String
   */
  public String getSubnetString()
  {
      if (subnet == null) return "UNKNOWN";
      if(subnet.length >= 4)
      {
          StringBuffer buffer = new StringBuffer(15);
          
          buffer.append(CJIO.numToString(((int)subnet[0]) & 0xFF));
          buffer.append(".");
          buffer.append(CJIO.numToString(((int)subnet[1]) & 0xFF));
          buffer.append(".");
          buffer.append(CJIO.numToString(((int)subnet[2]) & 0xFF));
          buffer.append(".");
          buffer.append(CJIO.numToString(((int)subnet[3]) & 0xFF));
          
          return buffer.toString();
      
      }
      
      // A subnet shorter than 4 bytes gives an empty string, while a null subnet gives "UNKNOWN".
      return "";
  }
  /**
  * Creates and returns a copy of this object, with its own copies of the
  * MAC address and subnet arrays.
  * @return An Address object.
  */
 public Object clone() {
   Address cloneData = null;
   try {
     // The arrays are cloned deeply, so the copy and the original never share MAC or subnet
     // storage.
     cloneData = (Address) super.clone();
     if (mac != null) {
       cloneData.mac = (byte[]) mac.clone();
     }
     if (subnet != null) {
       cloneData.subnet = (byte[]) subnet.clone();
     }
   } catch (CloneNotSupportedException e) {
     // this should not happen
   }
   return cloneData;
 }

 /**
  * The main method.
  * @param args The arguments.
  */
 public static void main(String args[]) {
   byte a[] = {(byte) 0xc0, (byte) 0xa8, (byte) 0x01, (byte) 0x64, (byte) 0xba, (byte) 0xc0};
   byte b[] = {(byte) 0xc0, (byte) 0xa8, (byte) 0x01, (byte) 0x64, (byte) 0xba, (byte) 0xc0};
   byte c[] = {(byte) 0x03};
    Address A1 = new Address();
    A1.setMacAddress(a);
    Address B1 = new Address();
    B1.setMacAddress(b);
    Address C1 = new Address();
    C1.setMacAddress(c);

    if (A1.equals(B1) && B1.equals(A1)) {
      System.out.println("equals working");
    }
    if ((A1.hashCode() - B1.hashCode()) == 0) {
      System.out.println("hashCode working");
    }
    if (!A1.equals(C1) && !C1.equals(A1)) {
      System.out.println("equals working");
    }
    if ((A1.hashCode() - C1.hashCode()) != 0) {
      System.out.println("hashCode working");
    }
  }
}
