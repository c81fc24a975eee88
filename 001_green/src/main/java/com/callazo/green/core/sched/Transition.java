/*
 * Holds one point in a day when a schedule value takes effect: the time as minutes since midnight,
 * the new value node and optionally the value it replaces.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;

public class Transition
{
  private CoreNode value;
  private CoreNode prevValue;
  private int time;

  public Transition(Transition copy)
  {
    this.time = copy.time;
    this.value = copy.value;
    this.prevValue = copy.prevValue;
  }

  public Transition(CJTimeContent tc, CoreNode value)
  {
    // Hour and minute become minutes since midnight, e.g. 13:45 gives 13*60+45 = 825.
    this(tc.hour * 60 + tc.minute, value);
  }

  public Transition(int time, CoreNode value)
  {
    this.time = time;
    this.value = value;
    this.prevValue = null;
  }

  public Transition(int time, CoreNode value, CoreNode prevValue)
  {
    this.time = time;
    this.value = value;
    this.prevValue = prevValue;
  }

  final void setPrevValue(CoreNode prev)
  {
    this.prevValue = prev;
  }

  public final CoreNode getValue()
  {
    return value;
  }

  public final CoreNode getPrevValue()
  {
    return prevValue;
  }

  public final int getTime()
  {
    return time;
  }

  public byte[] timeToASN()
  {
    // Writes hour, minute, then two zero bytes; 825 becomes 13, 45, 0, 0.
    byte[] asn = new byte[4];
    asn[0] = (byte) (time / 60);
    asn[1] = (byte) (time % 60);
    asn[2] = 0;
    asn[3] = 0;
    return asn;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof Transition)
    {
      Transition other = (Transition)obj;
      // Nodes are compared by reference, so transitions match only when they hold the same node
      // instances.
      return (value == other.value) &&
              (prevValue == other.prevValue) &&
              (time == other.time);
    }
    return false;
  }
}
