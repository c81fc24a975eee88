/*
 * Serves stream-access file reads. It decodes an object identifier, which must name a file object
 * held by the local device, and then a start position and octet count from constructed tag 0. It
 * replies with the bytes the FileObject returns. A non-file type, an unknown object, a request
 * without tag 0 and a failing read each end in a BACnetErrorException instead of a reply.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.common.CJTrace;

public class ReadFileServiceExecute implements IBACnetServiceExecutor {
  private static final CJTrace trace = new CJTrace(ReadFileServiceExecute.class);

  public void execute(BACnetServer server , BACnetPacket inp) throws CommException, BACnetException {
    BACnetPacket p = (BACnetPacket)inp.clone();
    int objid = p.decodeObjectId(-1);
      int objectType = BACnet.getObjidType(objid);
      //10 is the file object type
      if(objectType != BACnet.OBJTYPE_FILE) {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                                       BACnetErrorException.ERROR_INCONSISTENT_OBJECT_TYPE,
                                       "Read File attempt made to a non-file type object. ObjectIdentifier was: "+BACnet.intToDisplayString(objid));
      }
      IBACnetObject object = server.getDevice().getLocalObject(objid);
      if(trace.detail) trace.info("Object was : "+ ((object == null)?"(not found)":"(found)"));
      if(object == null) {
        //report an error back
        throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                                       BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, -1, -1, -1);
      }

      FileObject fobj = (FileObject)object;

      int startPosition = 0;
      int count = 0;
      // Any request not opening with context tag 0 is treated as record access and rejected below.
      if(p.isContext(0)) {
        //we are reading using fileStartPosition and count of octets to be read
        p.decodeOpen(0);
        startPosition = p.decodeInteger(-1);
        count = p.decodeUnsigned(-1);

          AtomicReadFileResult arfr = null;
          try {
            arfr = fobj.readFile(startPosition, count);
          }
          catch(CommException e) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                                           BACnetErrorException.ERROR_INVALID_FILE_START_POSITION, "");
          }
          sendResult(server , p, arfr);

      }
      else {
        //record access is not supported
        throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                                       BACnetErrorException.ERROR_INVALID_FILE_ACCESS_METHOD, null, -1, objid, -1, -1, -1);
      }

  }

  /**
   * Encodes the end-of-file flag, then the start position and data inside tag 0, and sends a
   * complex ack; the whole byteStream array is encoded, so it must be non-null.
   */
  private void sendResult(BACnetServer server , BACnetPacket p, AtomicReadFileResult result) throws CommException {
    BACnetPacket response = p.createResponsePacket();
    response.resetWritePointers();
    response.setServiceChoice(p.receivedServiceChoice);
    response.encodeBoolean(-1, result.endOfFile);
    //only supporting stream access, not record access
    response.encodeOpen(0);
    response.encodeInteger(-1, result.fileStartPosition);
    response.encodeOctetString(-1, result.byteStream, result.byteStream.length);
    response.encodeClose(0);
    server.confirmed_response(response, (byte)BACnet.APCI_TYPE_COMPLEX_ACK);
  }

  public static class AtomicReadFileResult {
    boolean endOfFile = false;
    int fileStartPosition = 0;
    byte[] byteStream = null;

    /**
     * Keeps a reference to the given array; the data is not copied.
     */
    public AtomicReadFileResult(boolean endOfFile, int fileStartPosition, byte[] data) {
      this.endOfFile = endOfFile;
      this.fileStartPosition = fileStartPosition;
      byteStream = data;
    }
  }

}
