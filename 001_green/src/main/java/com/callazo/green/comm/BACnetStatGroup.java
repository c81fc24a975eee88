/*
 * Counts BACnet traffic events in eight accumulators, which the base group rolls into minute and
 * hour values. Each event method adds one to its own accumulator, except responses, which feeds a
 * response time into an averaging accumulator. clearStatistics resets all eight, and
 * getAccumulators picks which of them a caller sees.
 */
package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

public class BACnetStatGroup extends BaseStatGroup
{
  private StatAccumulator incomingObservable = new StatAccumulator( "Packets Received" );
  private StatAccumulator outgoingObservable = new StatAccumulator( "Packets Sent" );
  private StatAccumulator broadcastObservable = new StatAccumulator( "Broadcasts Received" );
  private StatAveAccumulator aveResponseObservable = new StatAveAccumulator( "Ave Response" );
  private StatAccumulator retriesObservable = new StatAccumulator( "Retries" );
  private StatAccumulator confirmedRequestsObservable = new StatAccumulator( "Conf Req" );
  private StatAccumulator unconfirmedRequestsObservable = new StatAccumulator( "UnConf Req" );
  private StatAccumulator confirmedDroppedObservable = new StatAccumulator( "Conf Dropped" );


  public BACnetStatGroup( String name ) {
    super(name);
  }

  /**
   * The packet counters come first, and only when all is true. The base group's timers pass true,
   * so all eight get minute and hour updates. Passing false yields the other six, with the dropped
   * count ahead of the unconfirmed count.
   */
  public List getAccumulators( boolean all ) {
    List list = new ArrayList();
    if ( all ) {
      list.add( incomingObservable );
      list.add( outgoingObservable );

    }
    list.add( broadcastObservable );
    list.add( aveResponseObservable );
    list.add( retriesObservable );
    list.add( confirmedRequestsObservable );
    list.add( confirmedDroppedObservable );
    list.add( unconfirmedRequestsObservable );

    return list;
  }


  public void confInDrop()
  {
    confirmedDroppedObservable.updateValue(1L);
  }

  public void confOut()
  {
    confirmedRequestsObservable.updateValue( 1L );
  }

  public void unconfOut()
  {
    unconfirmedRequestsObservable.updateValue( 1L );
  }

  /**
   * The time is passed as the sample, with 1L as its count.
   */
  public void responses( int time ) {
    aveResponseObservable.updateValue( time, 1L );
  }


  public void updateRetries() {
    retriesObservable.updateValue( 1L );
  }


  public void addIn(int size) {
    incomingObservable.updateValue( 1L );
  }


  public void addOut(int size) {
    outgoingObservable.updateValue( 1L );
  }


  public void updateBroadcast() {
    broadcastObservable.updateValue( 1L );
  }

  public void clearStatistics() {
    incomingObservable.clear();
    outgoingObservable.clear();
    broadcastObservable.clear();
    aveResponseObservable.clear();
    retriesObservable.clear();
    confirmedRequestsObservable.clear();
    unconfirmedRequestsObservable.clear();
    confirmedDroppedObservable.clear();
  }
}
