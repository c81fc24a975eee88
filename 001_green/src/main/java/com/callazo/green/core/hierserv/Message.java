package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreNode;

import java.net.UnknownHostException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.w3c.dom.Element;

/**
 * Instances of this class represent a single message either going to a single client or downloaded to a subscriber.
 */
public class Message {

    /**
     * Received messages fill type, w3cRootElement and jdomDoc. Outgoing ones fill only type and
     * w3cRootElement, so jdomDoc is null for them.
     */
    private Type type;
    private Element w3cRootElement;
    private Document jdomDoc;

    /**
     * Indicates whether the message is going to a child (down) or parent (up).
     */
    public static final int DOWN = 0;
    public static final int UP = 1;



    //Operator messages
    public static final Type OPERATOR_ADD = new Type("OPERATOR-ADD", 0x0a, DOWN, "urn:CJ-OPERATOR", true);
    public static final Type OPERATOR_DELETE = new Type("OPERATOR-DELETE", 0x0b, DOWN, "urn:CJ-OPERATOR", true);
    //Role Messages
    public static final Type ROLE_ADD = new Type("ROLE-ADD", 0x0c, DOWN, "urn:CJ-ROLE", true);
    public static final Type ROLE_DELETE = new Type("ROLE-DELETE", 0x0d, DOWN, "urn:CJ-ROLE", true);
    //Group Messages
    public static final Type GROUP_ADD = new Type("GROUP-ADD", 0x0e, DOWN, "urn:CJ-GROUP", true);
    public static final Type GROUP_DELETE = new Type("GROUP-DELETE", 0x0f, DOWN, "urn:CJ-GROUP", true);

    //FULL SYNCHRONIZATION
    public static final Type SYNC_ALL = new Type("SYNC-ALL", 0x10, DOWN, "urn:CJ-ALL", true);
    //PASSWORD UPDATE
    public static final Type UPDATE_PW = new Type("UPDATE-PWD", 0x13, UP, "urn:CJ-UPDATE-PW", true);
    //PREFERENCES UPDATE
    public static final Type UPDATE_PREFERENCES = new Type("UPDATE-PREFS", 0x14, UP, "urn:CJ-UPDATE-PREFS", true);
    //Parent-Child messages
    public static final Type I_AM_HERE = new Type("I-AM-HERE", 0x11, UP, "urn:CHILD-IS-UP", false);
    public static final Type YOU_ARE = new Type("YOU-ARE", 0x12, DOWN, "urn:YOU-ARE", false);

    /**
     * Fallback for root names matching no known type. Its direction of -1 is neither UP nor DOWN.
     */
    public static final Type UNKNOWN =  new Type("unknown", -1 , -1, "urn:unknown", false);

    /**
     * The Type class is an enum that enumerates the various types of messages
     */
    public static class Type extends NumericConstant {
        private int direction = -1;
        private String urn;
        /**
         * Whether this message type carries the security domains flag.
         */
        boolean hasSecurityDomainsFlag;
        public Type(String strValue, int intValue, int direction, String urn, boolean hasSecurityDomainsFlag) {
            super(strValue, intValue);
            this.direction = direction;
            this.urn = urn;
            this.hasSecurityDomainsFlag = hasSecurityDomainsFlag;
        }
        public int getDirection() {
            return direction;
        }
        public String getUrn() {
            return urn;
        }
    }


    /**
     * For message handlers, this is the constructor for messages that arrive on the client.
     * @param doc A DOM Document representing an XML Message.
     */
    public Message(org.w3c.dom.Document doc) {
        w3cRootElement = doc.getDocumentElement();
        org.jdom.Document jdomDoc = convertToJDom(doc);

        // The type is taken from the document's root element name. The CJ-CLIP child is then
        // promoted to be the new root, so getJDomDoc never contains the original root.
        String name = jdomDoc.getRootElement().getName();

        type = determineType(name);

        // now remove the CJ-CLIP element by promoting the child to root
        org.jdom.Element rootElem = jdomDoc.getRootElement().getChild("CJ-CLIP");
        // getChild returns null when there is no CJ-CLIP child, and the detach call then throws.
        rootElem.detach();
        org.jdom.Document doc2 = new org.jdom.Document();
        doc2.setRootElement(rootElem);
        this.jdomDoc = doc2;
    }

    /**
     * For message uploaders.
     * This constructor sends either up or down depending on the type. It can send to all children or a single child.
     * @param node The child or null if the message is to be sent to all.
     * @param type A Type value for an non-YOU_ARE type.
     * @throws CJException      if the type or node do not refer to a single child.
     * @throws JDOMException    if the message to send could not be formed.
     * @throws UnknownHostException
     */
    public Message(CoreNode node, Type type) throws CJException, JDOMException, UnknownHostException{
        // SYNC_ALL ignores node and goes to all children, and YOU_ARE must use the address
        // constructor. Every other type needs a node.
        if (type == SYNC_ALL)
            w3cRootElement = HSOperatorUtility.sendAll(type);
        else if (type == YOU_ARE)
            throw new CJException("Type "+type.toString()+" is not supported");
        else
            w3cRootElement = HSOperatorUtility.sendOne(node, type);
        this.type = type;
    }


    /**
     * For message uploaders.
     * This constructor is just for YOU ARE msgs. It sends the msg to the server at the given address.
     * @param type A Type value for a YOU-ARE type only.
     * @throws CJException   if the type is not YOU ARE.
     * @throws JDOMException    if the message to send could not be formed.
     * @throws UnknownHostException
     */
    public Message(Type type, String address) throws UnknownHostException, JDOMException, CJException {
        // Only YOU_ARE is accepted here, because it targets a server by address rather than by
        // node.
        if (type == YOU_ARE)
        {
            w3cRootElement = HSOperatorUtility.sendOne(type, address);
            this.type = type;
        }
        else
            throw new CJException("Type "+type.toString()+" is not supported");
    }


    /**
     * This should only be called by the message uploader. On the receive side the root element will be stripped off as
     * part of the down-load tool and so it will not be in the jdom message.
     * @return the actual w3c Element.
     */
    public Element getW3cRootElement() {
        return w3cRootElement;
    }


    public Document getJDomDoc() {
        return jdomDoc;
    }


    public int getDirection() {
        return type.getDirection();
    }

    public Type getType() {
        return type;
    }

    /**
     * MsgAPI can store a reply. This flag will be null if no reply was indicated. 
     */
    private Boolean reply = null;


    public boolean hasReply() {
        return reply != null;
    }
    /**
     * Message can get a reply (if no reply, then will return false).
     * @return Whether or not the message subscriber should reply.
     */
    public boolean getReply() {
        // An unset reply reads as false; use hasReply to tell unset apart from an explicit false.
        if (reply == null) return false;
        return reply;
    }

    /**
     *Message subscriber sets whether or not a reply is expected.
     */
    public void setReply(Boolean val) {
        reply = val;
    }



    private Type determineType(String name) {
        Type retval;
        // Matching is by suffix and in this order, so a name is matched against ADD types before
        // DELETE types. A name with no known suffix yields UNKNOWN.
        if (name.endsWith(OPERATOR_ADD.toString())) retval = OPERATOR_ADD;
        else if (name.endsWith(ROLE_ADD.toString())) retval = ROLE_ADD;
        else if (name.endsWith(GROUP_ADD.toString())) retval = GROUP_ADD;
        else if (name.endsWith(OPERATOR_DELETE.toString())) retval = OPERATOR_DELETE;
        else if (name.endsWith(ROLE_DELETE.toString())) retval = ROLE_DELETE;
        else if (name.endsWith(GROUP_DELETE.toString())) retval = GROUP_DELETE;
        else if (name.endsWith(SYNC_ALL.toString())) retval = SYNC_ALL;
        else if (name.endsWith(I_AM_HERE.toString())) retval = I_AM_HERE;
        else if (name.endsWith(YOU_ARE.toString())) retval = YOU_ARE;
        else if (name.endsWith(UPDATE_PW.toString())) retval = UPDATE_PW;
        else if (name.endsWith(UPDATE_PREFERENCES.toString())) retval = UPDATE_PREFERENCES;
        else retval = UNKNOWN;
        return retval;
    }

    public boolean hasSecurityDomainsFlag() {
        return type.hasSecurityDomainsFlag;
    }

    private Document convertToJDom(org.w3c.dom.Document doc) {
        return HSScheduleUtility.convertW3CToJDOM(doc);
    }

}
