package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;

/**
 * This class is an iterator class to be used to iterate over the results of a read property multiple request across multiple objects.
 * The protocol to use for working 
 * with the iterator is as follows:
 * 
 * 1) go to the next entry using next()
 * 2) access the object identifier using getObjectIdentifier
 * 3) access the property identifier using getPropertyIdentifier
 * 4) access the property array index (if any) using getIndex()
 * 5) access the property value or error data using getValueBuffer()
 * 6) repeat 1-5 until next() returns false.
 * 
 * The iterator may be rewound to the beginning if an equivalent separate sequential iterator is not desired.
 * 
 */
public class ReadPropertyMultipleResultIterator
{
  private ASNBuffer buffer;
  private int objid = -1;
  private int propid = -1;
  private int index = -1;
  private int curReadCursor = -1;
  private int startingReadCursor = -1;
  private boolean asRaw = false;
  private boolean firstTime = true;
  private boolean done = false;
  private boolean already_performed = false;

  public ReadPropertyMultipleResultIterator(ASNBuffer buffer, boolean asRaw) 
  {
    this.buffer = buffer;
    this.asRaw = asRaw;
    startingReadCursor = buffer.getReadCursor();
  }

  public ReadPropertyMultipleResultIterator(ASNBuffer buffer) 
  {
    this(buffer, false);
  }
  
  public boolean isDone()
  {
    return done;
  }

  public void rewind()
  {
    buffer.setReadCursor(startingReadCursor);
    firstTime = true;
    done = false;
    already_performed = false;
  }

  private void decodeObjectInfo() throws CommException
  {
    objid = buffer.decodeObjectId(0);
    buffer.decodeOpen(1);
  }

  private void decodePropertyInfo() throws CommException
  {
    // The property id is narrowed to short, so enumerated values above 32767 come out negative.
    propid = (short) buffer.decodeEnumerated(2);
    index = -1;
    if (buffer.isContext(3))
      index = buffer.decodeUnsigned(3);
  }

  public boolean next() throws CommException
  {
    if(done)
      return !done;

    propid = -1;
    index = -1;

    // verify that the last value was properly processed
    if (curReadCursor == buffer.getReadCursor())
      throw new IllegalStateException("User of this iterator did not process the buffer to advance the cursor past the original value location");

    if(firstTime)
    {
      firstTime = false;
      // handle the case where there isn't anything to return
      if(buffer.hasMore())
      {
        decodeObjectInfo();
        decodePropertyInfo();
      }
    }
    else
    {
      // if prior value was closed already, consume the close.
      if (buffer.isClose(4))
        buffer.decodeClose(4);

      // move to the next thing
      if (buffer.hasMore())
      {
        if (!buffer.isClose(1))
          decodePropertyInfo();
        else
        {
          buffer.decodeClose(1);
          if (buffer.hasMore())
          {
            decodeObjectInfo();
            decodePropertyInfo();
          }
          else done = true;
        }
      }
    }

    curReadCursor = buffer.getReadCursor();
    already_performed = false;
    return !done;
  }

  public int getObjectIdentifier()
  {
    return objid;
  }

  public int getPropertyIdentifier()
  {
    return propid;
  }

  public int getIndex()
  {
    return index;
  }

  private void initializeValue() throws BACnetException, CommException
  {
    if (buffer.isContext(4))
    {
      // In raw mode the opening tag 4 is left in the buffer for the caller to decode.
      if (!asRaw)
        buffer.decodeOpen(4);
      return;
    }

    if (buffer.isContext(5))
    {
      // Tag 5 carries a per-property read error, which is thrown so the caller can skip to the
      // next entry.
      int error_reason = buffer.decodeError(5);
      throw new BACnetErrorException(error_reason);
    }
    throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "RPM Result Parsing");
  }

  public ASNBuffer getValueBuffer() throws BACnetException, CommException
  {
    if (!already_performed)
    {
      initializeValue();
    }
    // This is set only when initializeValue does not throw, so a failed value is decoded again on
    // a repeat call.
    already_performed = true;
    return buffer;
  }

}
