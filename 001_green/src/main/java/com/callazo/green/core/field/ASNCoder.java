package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Iterator;
import java.util.List;

/**
 * This class will decode asn format into a CoreNode based tree.
 * This class can also encode a CoreNode based tree into asn format.
 */
public class ASNCoder extends Coder {
    
  /**
   * The trace used to control the printing for this class.
   */
  private static final CJTrace trace = new CJTrace(ASNCoder.class);

  private static ASNCoder theCoder = new ASNCoder();

  ASNCoder(){}

  public static ASNCoder getCoder(){
    return theCoder;
  }

  /**
   * The entry point for all nodes to be decoded via the asn encoding.
   * This method will stream through the tree based on the node type and context of the node
   * and correctly decode based on the rules of bacnet encoding in asn format
   * @param node the current node being decoded
   * @param buffer the buffer format
   */
  public void decode(CoreNode node, ASNBuffer buffer) throws CJException{
    // -1 is passed as the default context; the decode path itself always takes the context from
    // the node's access specifier.
    decode(node, buffer, -1);
  }// end decode()

  /*=========================================================================================*/
  /* PROTECTED METHODS
  /*=========================================================================================*/
  protected void decode(CoreNode node, ASNBuffer buffer, int contextDefault) throws CJException {
    AccessSpecifier access = node.getAccess();
    int context = access.getContext();

    switch(node.getNodeType()) {
      case 63: {
        if(trace.on) {
          trace.error("Reading SPARE node bytes.  Are you sure cbs is correct for this node. " + node);
        } // end if

        // Spare nodes read exactly the number of raw bytes their access size gives, with no tag.
        byte[] bytes = buffer.readBytes(access.getSize());
        node.setTransientValueString(CJIO.byteArrayToString(bytes));
        break;
      } // end SPARE:

      case 400: {
        buffer.decodeNull(context);
        break;
      }// end case NULL_TYPE: {

      case 401: {
        // A NULL application tag is accepted for any primitive node and clears its value instead
        // of failing the type check below.
        if(buffer.isTagType((byte) 0)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if

        // With a context tag only the tag number is checked; without one the application tag must
        // match the node type, else the value is cleared and nothing is read.
        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) 1))) {
          ((CoreBooleanNode) node).setTransientValue(buffer.decodeBoolean(context));
        } else {
          node.setTransientValueString(null); // put in a null value for string
        }// end else
        break;
      }     // end case BOOLEAN: {


      case 402: {
        if(buffer.isTagType((byte) 0)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if

        // an enumerated application tag is also accepted for an unsigned node
        if(context == -1 && buffer.isTagType((byte) 9)) {
          ((CoreUnsignedNode) node).setTransientValue(buffer.decodeEnumerated(context));
          break;
        }// end if

        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_UNS))) {
          ((CoreUnsignedNode) node).setTransientValue(buffer.decodeUnsigned(context));
        } else {
          node.setTransientValueString(null); // put in a null value for string
        } // end else
        break;
      } // end case UNSIGNED: {

      case 403: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if
        
        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_INT))) {
          ((CoreIntegerNode) node).setTransientValue(buffer.decodeInteger(context));
        } else {
          node.setTransientValueString(null); // put in a null value for string
        } // end else
        break;
      }// end case INTEGER: {

      case 404: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if

        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_REAL))) {
          ((CoreRealNode) node).setTransientValue(buffer.decodeReal(context));
        } else {
          node.setTransientValueString(null); // put in a null value for string
        } // end else
        break;
      } // end case REAL: {

      case 406: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if
        
        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_OCTSTR))) {
          byte[] val = buffer.decodeOctetString(context);
          ((CoreOctetStringNode) node).setTransientValue(val);
        } else {
          node.setTransientValueString(null); // put in a null value for string
        }// end else
        break;
      }// end case OCTET_STRING: {

      case 407: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        }// end if 

        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_CHRSTR))) {
          String novalue = buffer.decodeCharacterString(context);
          ((CoreStringNode) node).setTransientValue(novalue);
        } else {
          node.setTransientValueString(null); // put in a null value for string
        }// end else
        break;
      } // end case STRING: {

      case 408:
      case 505: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if
        
        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_BITSTR))) {
          byte[] bytes = buffer.decodeBitString(context);
          Iterator iter = node.getChildrenByType((short) 401).iterator();
          while(iter.hasNext()) {
            CoreBooleanNode child = (CoreBooleanNode) iter.next();
            int bitNumber = child.getAccess().getPosition();
            // Every bit child gets the same timestamp in whole seconds, taken as it is visited.
            child.setTimestamp((int) (CJIO.currentTimeMillis() / 1000L));
            // A bit outside the decoded bytes, or a negative position, reads as false rather than
            // failing; for position 10 the test is byte 1, mask 1 << 2.
            boolean bitSet = bitNumber >= 0 && bitNumber / 8 < bytes.length &&
                (bytes[bitNumber / 8] & (1 << (bitNumber % 8))) != 0;
            child.setTransientValue(bitSet);
          } // end while
        } // end if

        break;
      } // end case BIT_STRING: {

      case 409: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if
        
        // an unsigned application tag is also accepted for an enumerated node
        if ((context == -1) && buffer.isTagType((byte) BACnet.DATATYPE_UNS)) {
          ((CoreEnumeratedNode) node).setTransientValue(buffer.decodeUnsigned(context));
          break;
        } // end if
        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_ENUM))) {
          ((CoreEnumeratedNode) node).setTransientValue(buffer.decodeEnumerated(context));
        } else {
          node.setTransientValueString(null); // put in a null value for string
        } // end else
        break;
      } // end case ENUMERATED: {


      // date in controlj format
      case 410: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if
        
        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_DATE))) {
          CJDateContent dc = new CJDateContent();
          dc.fromASN(buffer.decodeDate(context));
          ((CoreDateNode) node).setTransientValue(dc);
        } else {
          node.setTransientValueString(null); // put in a null value for string
        }// end else
        break;
      } // end case DATE: {

      // time in controlj format
      case 411: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if

        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_TIME))) {
          CJTimeContent tc = new CJTimeContent();
          tc.fromASN(buffer.decodeTime(context));
          ((CoreTimeNode) node).setTransientValue(tc);
        } else {
          node.setTransientValueString(null); // put in a null value for string
        } // end else
        break;
      } // end case TIME: {

      case 412: {
        if(buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
          buffer.decodeNull(context); // this will read past what is there
          node.setTransientValueString(null); // put in a null value for string
          break;
        } // end if

        if((context != -1 && buffer.isContext(context)) ||
            (context == -1 && buffer.isTagType((byte) BACnet.DATATYPE_OBJID))) {
          ((CoreObjIdNode) node).setTransientValue(buffer.decodeObjectId(context));
        } else {
          node.setTransientValueString(null); // put in a null value for string
        }// end else
        break;
      } // end case OBJ_ID: {

      case 500: {
        if(context != -1) {
          buffer.decodeOpen(context);
        } // end if
        processChildrenDecode(node, buffer);
        if(context != -1) {
          buffer.decodeClose(context);
        } // end if
        break;
      } // end SEQUENCE:

      /* sequence of: existing children are reused in order, missing ones are cloned
         from the definition and stale ones are deleted
      */
      case 502:
      case 503:
      case 504:
        if(context != -1) buffer.decodeOpen(context);
        int index = 0;
        List<CoreNode> children = node.getChildren();
        int savedReadCursor = -1;

        // Loops until the closing tag for this context; with context -1 it runs until the buffer
        // reports a close for -1, so the list must end where the buffer or enclosing tag says it
        // does.
        while(!buffer.isClose(context)) {
          // If a pass over a child consumed no bytes the loop would never end, so an unchanged
          // read cursor is treated as a parse error instead of spinning forever.
          if(buffer.getReadCursor() == savedReadCursor) {
            throw new CJException("Parsing error at byte " + savedReadCursor + " in buffer. Node: " + node);
          } // end if

          savedReadCursor = buffer.getReadCursor();

          CoreNode child = null;
          // Existing children are reused by position, so the nth element on the wire always lands
          // in the nth child already present.
          if(children.size() > index) {
            child = children.get(index);
          } else {
            // When the wire has more elements than the node has children, a new child is cloned
            // from the first child of the definition and given a unique reference name under this
            // node.
            CoreNode def = node.getCoreNodeAttribute(CoreNode.DEFINITION);
            CoreNode absent = def.getChildren().get(0);
            String cloneRefName = node.makeUniqueRefName(absent.getReferenceName());
            child = absent.cloneWithTempNotification(node);
            child.setReferenceName(cloneRefName);
            node.getSession().doTemporaryDirtyDataNotification();
          }// end else

          decode(child, buffer);
          index++;
        }// end while

        // Handle cleanup of stale children
        while(index < children.size()) {
          CoreNode extraChild = children.get(index++);
          node.getSession().deleteWithTempNotification(extraChild);
          node.getSession().doTemporaryDirtyDataNotification();
        } // end while

        if(context != -1) buffer.decodeClose(context);
        break;

        /* if there is no context tag, the application tag drives what child is decoded */
      case 501: {
        if(context != -1) buffer.decodeOpen(context);

        // detemine the key for the choice child here
        int choiceValue = buffer.getContext();
        if(choiceValue == -1) {
          int appTag = buffer.getTagType();
          choiceValue = findKeyForThisTag(appTag, node);
        }// end if

        // The choice key is stored as the node's value so encode can pick the same child; a key of
        // -1 is stored when no child matched.
        node.setTransientValueString(Integer.toString(choiceValue));
        // If no child has this key decoding stops with an error, as there is no node to work on.
        CoreNode child = node.getChildByAttribute(CoreNode.KEY, Integer.toString(choiceValue));
        if(child == null) {
          throw new CJException("decodeAsn: no choice child with key " + choiceValue + " in " + node);
        } // end if
        decode(child, buffer);
        if(context != -1) buffer.decodeClose(context);
        break;
      }// end case CHOICE: {

      default: {
        throw new CJException("decodeAsn: can't handle node type " + node.getNodeType());
      }//end default: 
    }// end switch 
  }// end decode()


  /**
   * Finds the key of the choice child whose node type matches the application tag.
   * @param appType the application tag read from the buffer
   * @param node the choice node
   * @return the integer key value for the current type, or -1 if none matches
   */
  private int findKeyForThisTag(int appType, CoreNode node) {
    // Returns the key of the first child whose node type matches, so the order of children decides
    // ties.
    List<CoreNode> children = node.getChildren();

    // so this is the short value for the current node and I can compare this against the
    // short value coming in from the application tag.  This will work best.
    short myNodeType = getNodeType(appType);
    Iterator<CoreNode> iter = children.iterator();

    while(iter.hasNext()) {
      // if the short value coming from decoding the application tag matches my 
      // short value of my child then this is the key I need
      CoreNode child = iter.next();
      if(myNodeType == child.getNodeType()) {
        // this child and me match get the key
        return child.getIntAttribute(CoreNode.KEY, -1);
      }// end if
    }// end while

    /* obviously this is an error here.  There should be predetermined matches between what is passed
       in. Otherwise its our bad, i.e. we can not match this in the domain file or perhaps another 
       layer of logic is needed to make this match.  Please fix.
    */
    node.getSession().logError(ErrorNumber.INVALID_DATATYPE,
        "This choice node: " + node + " does not have context " +
            "tagged children and the application tag indicates an " +
            "integer or enumerated choice.  This type is not supported.");

    // Reached only after the mismatch has been logged through the session.
    return -1;
  }// end findKeyForThisTag()


  // maps an application tag to the matching node type, 0 if there is none
  private short getNodeType(int aCbsType) {
    // Tags 2, 3 and 9 are not mapped and fall through to 0, so an unsigned, integer or enumerated
    // choice without context tags cannot be resolved here.
    switch(aCbsType) {
      case 0:
        return 400;
      case 1:
        return 401;
      case 4:
        return 404;
      case 5:
        return 405;
      case 6:
        return 406;
      case 7:
        return 407;
      case 8:
        // Application tag 8 maps to node type 505, not 408, so only 505 bit-string children are
        // found by a choice.
        return 505;
      case 10:
        return 410;
      case 11:
        return 411;
      case 12:
        return 412;
    }// end switch

    return 0;// bad
  }// end getNodeType()


  private void processChildrenDecode(CoreNode node, ASNBuffer buffer) throws CJException {
    // Children are visited in sorted order because a sequence has no tags to mark which field
    // comes next; children without an access attribute add nothing to the stream.
    List<CoreNode> children = node.getSortedChildren();
    Iterator<CoreNode> iter = children.iterator();

    while(iter.hasNext()) {
      CoreNode child = iter.next();
      if(child == null || !child.hasAttribute(CoreNode.ACCESS)) continue;

      decode(child, buffer);
    }// end while
  }// end processChildrenDecode()

  /**
   * This method will encode the tree of nodes into the asn format to be sent out.
   * @param node The node to start with
   * @param buffer the asn buffer that is to be used for encoding
   */
  public void encode(CoreNode node, ASNBuffer buffer) throws CJException {
    encode(node, buffer, -1);
  }


  /**
   * This method will encode the tree of nodes into the asn format to be sent out.
   * @param node the node to start the encoding with
   * @param buffer the asn buffer that is to be used for the encoding
   * @param contextDefault unused
   */
  protected void encode(CoreNode node, ASNBuffer buffer, int contextDefault) throws CJException {
    AccessSpecifier access = node.getAccess();
    int context = access.getContext();
    int optional = access.getOptional();

    try {

      switch(node.getNodeType()) {
        case 63: {

          if(trace.on) {
            trace.error("Trying to write SPARE bytes to field: " + node);
          }// end if

          String value = node.getValueString();

          byte[] bytes = CJIO.stringToByteArray(value);

          buffer.writeBytes(bytes, 0, bytes.length);
          break;
        } // end SPARE:

        case 400: {
          buffer.encodeNull(context);
          break;
        }// end case NULL_TYPE: {

        case 401: {
          // A missing value is written as NULL unless the access marks the field optional (1), in
          // which case nothing at all is written for it.
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeBoolean(context, ((CoreBooleanNode) node).getValue());
          } // end if

          break;
        }     // end case BOOLEAN: {


        case 402: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeUnsigned(context, ((CoreUnsignedNode) node).getValue());
          } // end if

          break;
        } // end case UNSIGNED: {

        case 403: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeInteger(context, ((CoreIntegerNode) node).getValue());
          } // end if

          break;
        }// end case INTEGER: {

        case 404: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeReal(context, ((CoreRealNode) node).getValue());
          } // end if

          break;
        } // end case REAL: {

        case 406: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeOctetString(context,
                ((CoreOctetStringNode) node).getValue(),
                ((CoreOctetStringNode) node).getValue().length);
          } // end if

          break;
        }// end case OCTET_STRING: {

        case 407: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            String devStr;
            // For a sub-access node the device id comes from the parent's device; otherwise from
            // the access specifier, and it helps choose the character encoding.
            if (node.isSubAccess()){
              CoreHWDevice devNode = (CoreHWDevice)node.getParent().findMyDevice();
              devStr = devNode.getDeviceId(false);
            } else {
              devStr = access.getDevice();
            }// end else

            byte bacnetEncoding = Coder.findCharacterEncoding(devStr, ((CoreStringNode) node).getValue());
            buffer.encodeCharacterString(context, ((CoreStringNode) node).getValue(), bacnetEncoding);
          } // end if

          break;
        }// end case STRING: {

        case 408:
        case 505: {
          int len = 0;
          // The buffer holds 20 bytes, 160 bits, so positions run 0 to 159.
          byte[] bitString = new byte[20];
          Iterator iter = node.getChildrenByType((short) 401).iterator();

          while(iter.hasNext()) {
            CoreBooleanNode child = (CoreBooleanNode) iter.next();
            String type = child.getAccess().getType();

            // Only children whose access type is exactly "bit" add to the bit string.
            if(!type.equals("bit")) continue;

            int bitNumber = child.getAccess().getPosition();

            // The length in bits is one more than the highest position seen; position 12 gives len
            // 13, and absent lower bits stay clear.
            if(bitNumber >= len) len = bitNumber + 1;
            // Positions of 160 and above fall past the end of the array.
            if(bitNumber >= 160) {
              String msg = "ASNCoder encode error: bitNumber > 160.";

              if(trace.general) trace.error(msg);

              ErrorManager.logCriticalError(ErrorNumber.ASNCODER_ENCODE_ERROR, msg);
              // This break leaves only the while loop, so the bit string is still written with the
              // bits gathered so far and with len already raised.
              break;
            }// end if

            try {
              boolean state = child.getValue();
              if(state) {
                bitString[bitNumber / 8] |= (1 << (bitNumber % 8));
              } // end if

            } catch(CJDataValueException ex) {
              // leave the bit clear when the value is not available
            } // end catch
          } // end while

          buffer.encodeBitString(context, bitString, len);
          break;
        } // end case BIT_STRING: {

        case 409: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeEnumerated(context,
                ((CoreEnumeratedNode) node).getValue());
          } // end if

          break;
        } // end case ENUMERATED: {

        case 410: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeDate(context,
                ((CoreDateNode) node).getValue().toASN(),
                4);
          } // end if

          break;
        } // end case DATE: {

        case 411: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeTime(context,
                ((CoreTimeNode) node).getValue().toASN(),
                4);
          } // end if

          break;
        } // end case TIME: {

        case 412: {
          if(optional != 1 && node.getValueString() == null) {
            buffer.encodeNull(context);
            break;
          } // end if

          if(node.getValueString() != null) {
            buffer.encodeObjectId(context, ((CoreObjIdNode) node).getValue());
          } // end if

          break;
        } // end case OBJ_ID: {

        case 500: {
          if(context != -1) {
            buffer.encodeOpen(context);
          } // end if

          processChildrenEncode(node, buffer);

          if(context != -1) {
            buffer.encodeClose(context);
          } // end if

          break;
        } // end SEQUENCE:

        case 502:
        case 503:
        case 504: {
          if(context != -1) buffer.encodeOpen(context);
          processChildrenEncode(node, buffer);
          if(context != -1) buffer.encodeClose(context);
          break;
        }// end case SEQUENCE_OF:

        case 501: {
          if(context != -1) {
            buffer.encodeOpen(context);
          } // end if

          // The stored choice key must be numeric text; a null or non-numeric value makes parseInt
          // throw. A key of -1 writes only the open and close tags.
          int choiceValue = Integer.parseInt(node.getValueString());

          if(choiceValue != -1) {
            CoreNode child = node.getChildByAttribute(CoreNode.KEY,
                Integer.toString(choiceValue));

            encode(child, buffer);
          } // end if

          if(context != -1) {
            buffer.encodeClose(context);
          } // end if

          break;
        } // end case CHOICE: {

        default: {
          throw new CJException("encodeAsn: can't handle node type " + node.getNodeType());
        }// end default:
      }// end switch 

    } catch(CommException e) {
      if(trace.general) {
        trace.error("encodeAsn: error: " + e);
      } // end if

      throw e;
    } catch(CJDataValueException cve) {
      if(trace.general) {
        trace.error("encodeAsn: error: " + cve);
      } // end if

      throw cve;
    } catch(CoreNotFoundException cnfe) {
      if(trace.general) {
        trace.error("encodeAsn: error: " + cnfe);
      } // end if

      throw cnfe;
    }// end catch
  }// end encode()

  private void processChildrenEncode(CoreNode node, ASNBuffer buffer) throws CJException {
    List<CoreNode> children = node.getSortedChildren();
    Iterator<CoreNode> iter = children.iterator();

    while(iter.hasNext()) {
      CoreNode child = iter.next();
      if(child == null || !child.hasAttribute(CoreNode.ACCESS)) continue;

      encode(child, buffer);
    }// end while
  }// end processChildrenEncode()


  /*=========================================================================================*/
  /* STATIC METHODS
  /*=========================================================================================*/

  /**
   * basic test as main for quick and dirty and testing.
   */

  public static void main(String[] args) {
    try {
      String test1 = "\u661f\u671f\u4e00"; // Chinese string
      String test2 = "Mon"; // ASCII string
      byte encoding;

      encoding = Coder.findCharacterEncoding("8:518500", test1);
      if(encoding == 4) {
        System.out.println("its good!");
      } else {
        System.out.println("encoding=" + encoding + " but should be " + 4);
      } // end else

      encoding = Coder.findCharacterEncoding("8:518500", test2);
      if(encoding == 0) {
        System.out.println("its good!");
      } else {
        System.out.println("encoding=" + encoding + " but should be " + 0);
      } // end else

      encoding = Coder.findCharacterEncoding("8:518501", test2);
      if(encoding == 0) {
        System.out.println("its good!");
      } else {
        System.out.println("encoding=" + encoding + " but should be " + 0);
      } // end else

      encoding = Coder.findCharacterEncoding("8:518501", test1);
      if(encoding == 5) {
        System.out.println("its good!");
      } else {
        System.out.println("encoding=" + encoding + " but should be " + 0);
      }// end else

      encoding = Coder.findCharacterEncoding("8:518504", test2);
      if(encoding == 5) {
        System.out.println("its good!");
      } else {
        System.out.println("encoding=" + encoding + " but should be " + 4);
      }// end else

      encoding = Coder.findCharacterEncoding("8:518504", test1);
      if(encoding == 4) {
        System.out.println("its good!");
      } else {
        System.out.println("encoding=" + encoding  + " but should be " + 4);
      }// end else

    } catch(Exception e) {
      System.out.println("didn't work: " + e);
    }// end catch
  }// end main


}// end ASNCoder class
