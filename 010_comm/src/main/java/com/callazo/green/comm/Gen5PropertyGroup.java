/*
 * Holds one property group: a group path plus a map from property id to property, which is stored
 * as passed, so entries added here also appear in the caller's map. Lookups return null for absent
 * ids, and adding keeps the first property seen for each id. Equality, hashing and encoding rest
 * on the path and map.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Gen5PropertyGroup {

  private Gen5PropertyGroupPath propGroupPath;
  private Map<Gen5PropertyId, Gen5Property> gen5Properties;

  public Gen5PropertyGroup(Gen5PropertyGroupPath propGroupPath, Map<Gen5PropertyId, Gen5Property> gen5Properties) {
    this.propGroupPath = propGroupPath;
    this.gen5Properties = gen5Properties;
  }

  /**
   * @return Gen5PropertyGroupPath
   */
  public Gen5PropertyGroupPath getAsKey() {
    return propGroupPath;
  }

  /**
   * Find the specific Gen5Property in this group.
   *
   * @param propertyId enum
   * @return Gen5Property or null.
   */
  public Gen5Property getGen5Property(Gen5PropertyId propertyId) {
    return gen5Properties.get(propertyId);
  }

  public List<Gen5Property> getGen5Properties() {
    // A new list on each call, so callers may change it without touching the map; order follows
    // the map's iteration.
    List<Gen5Property> list = new ArrayList<Gen5Property>();

    list.addAll(gen5Properties.values());

    return list;
  }

  public void putGen5Property(Gen5Property gen5Property) {
    // A second property with an already-present id is dropped, not replaced.
    if (gen5Properties.get(gen5Property.getPropertyId()) == null) {
      gen5Properties.put(gen5Property.getPropertyId(), gen5Property);
    }
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Gen5PropertyGroup)) return false;

    Gen5PropertyGroup that = (Gen5PropertyGroup) o;

    if (!gen5Properties.equals(that.gen5Properties)) return false;
    if (!propGroupPath.equals(that.propGroupPath)) return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = propGroupPath.hashCode();
    // Combines the same two fields equals compares, keeping hashCode consistent with equals.
    result = 31 * result + gen5Properties.hashCode();
    return result;
  }

  public String toString() {
    return "Gen5PropertyGroup{" + "propGroupPath=" + propGroupPath + ", gen5Properties=" + gen5Properties + '}';
  }


  public void encodePath(ASNBuffer buffer) throws CommException {
    // Only the path is written; the properties themselves are not encoded here.
    propGroupPath.encodePath(buffer);
  }
}
