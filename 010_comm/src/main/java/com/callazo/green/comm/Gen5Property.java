package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.Arrays;

/**
 * One property of a property group: its id and the raw bytes of its value, as written by a Gen5
 * private transfer.
 */
public class Gen5Property {

  private Gen5PropertyId propertyId;
  private byte[] data;

  /**
   * The byte array is kept as given, not copied, so later changes to it show through.
   */
  public Gen5Property(Gen5PropertyId propertyId, byte[] data) {
    this.propertyId = propertyId;
    this.data = data;
  }

  public Gen5PropertyId getPropertyId() {
    return propertyId;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Only the id is written, not the value bytes.
   */
  public void encodeId(ASNBuffer buffer) throws CommException {
    propertyId.encodeId(buffer);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Gen5Property)) return false;

    Gen5Property that = (Gen5Property) o;
    // The value bytes are compared by content, so equal ids with equal bytes make equal
    // properties.
    return propertyId.equals(that.propertyId) && Arrays.equals(data, that.data);
  }

  public int hashCode() {
    return 31 * propertyId.hashCode() + Arrays.hashCode(data);
  }

  public String toString() {
    return "Gen5Property{" + "propertyId=" + propertyId + ", data=" + Arrays.toString(data) + '}';
  }
}
