/*
 * Reads BACnet object, property and service definitions from XML documents and uses them to encode
 * requests into an ASNBuffer and to decode replies and property values into display text. init
 * loads the services and objects documents, unless the constructor supplied them, and caches three
 * roots: object definitions, shared structure (type) definitions and service definitions. The
 * encode and decode methods read these roots, so init must run before them. Encoding walks a
 * request element against its service definition, following each field's type attribute through
 * the structures until it reaches an element whose text is a numeric base tag. Decoding follows
 * the same type chain and recurses through sequence, sequenceOf, choice and enumerated
 * definitions. Property reads go through BACnetClientHelper, and small helpers turn bytes into hex
 * and NPDU headers into text.
 */
package com.callazo.green.comm.utility;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.comm.MediaType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class BxmlHelper {
    /**
     * Callers test trace.general or trace.on before building a message, so the text is not built
     * while tracing is off.
     */
    private static final CJTrace trace = new CJTrace(BxmlHelper.class);

    /**
     * The "objects" child of the objects document, with one child per object type name; set by
     * init.
     */
    private Element objectsRoot;

    /**
     * The "structures" child of the services document, where every type attribute is resolved; set
     * by init.
     */
    private Element structureRoot;

    /**
     * The "services" child of the services document, with one child per service or ack name; set
     * by init.
     */
    private Element servicesRoot;

    private Document encodingsDoc;

    private Document requestsDoc;

    private Document servicesDoc;

    private Document objectsDoc;

    /**
     * With this constructor, init loads the services and objects documents from files, and
     * getEncodings loads the encodings document on first use.
     */
    public BxmlHelper() {
    }

    /**
     * A document passed here is kept, and init or getEncodings will not load its file. init must
     * still run to cache the roots. The requests document is never taken from here.
     */
    public BxmlHelper(Document encodings, Document services, Document objects) {
        this.encodingsDoc = encodings;
        this.servicesDoc = services;
        this.objectsDoc = objects;
    }

    /**
     * Loads from path, relative to the product base directory, only the documents that are still
     * null, then caches the roots. Missing files throw FileNotFoundException. The encodings and
     * requests documents are not loaded here.
     */
    public void init(String path) throws FileNotFoundException, JDOMException, IOException {
        if (servicesDoc == null)
            servicesDoc = openDocument(path, "altbacnetservices.xml");
        if (objectsDoc == null)
            objectsDoc = openDocument(path, "altbacnetobjects.xml");

        objectsRoot = objectsDoc.getRootElement().getChild("objects");

        structureRoot = servicesDoc.getRootElement().getChild("structures");
        servicesRoot = servicesDoc.getRootElement().getChild("services");
    }

    public Element getObjectsRoot() {
        return objectsRoot;
    }

    /**
     * Returns the children of servicesRoot, so it fails with a NullPointerException until init has
     * run.
     */
    public List getServices() throws IOException, JDOMException {
        return servicesRoot.getChildren();
    }

    /**
     * Loads bacnetrequests.xml on the first call and keeps it. Later calls ignore XML_PATH and
     * return the children of the cached root.
     */
    public List getRequests(final String XML_PATH) throws IOException, JDOMException {
        if (requestsDoc == null)
            requestsDoc = openDocument(XML_PATH, "bacnetrequests.xml");

        Element requestRoot = requestsDoc.getRootElement();
        return requestRoot.getChildren();
    }

    /**
     * An empty encoding name returns every child of the root. Any other name returns only the
     * children with that element name, so an unknown name gives an empty list.
     */
    public List getEncodings(final String XML_PATH, String encoding) throws IOException, JDOMException {
        if (encodingsDoc == null)
            encodingsDoc = openDocument(XML_PATH, "bacnetencoding.xml");

        if (encoding.length() == 0)
            return encodingsDoc.getRootElement().getChildren();
        else
            return encodingsDoc.getRootElement().getChildren(encoding);
    }

    /**
     * One line of generateObjectDetails output. missing is true only when a required property read
     * failed, and value then holds "not supported".
     */
    public static class PropertyInfo {
        String name;
        String value;
        boolean missing;

        PropertyInfo(String name, String value, boolean missing) {
            this.name = name;
            this.value = value;
            this.missing = missing;
        }

        PropertyInfo(String name, String value) {
            this(name, value, false);
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean getmissing() {
            return missing;
        }
    }

    /**
     * Reads and decodes only the object-identifier property of the object. It returns null for
     * vendor object types (type 0x80 and up) or when the object definition has no
     * object-identifier child, and an explanatory message when the type is not defined in the
     * objects document. showErrors is false here, so a failed read comes back as "not supported".
     */
    public String getObjectIdentifier(final BACnetClientHelper helper, final String deviceId, final int objectid) {
        int type = BACnet.getObjidType(objectid);
        if (type >= 0x80)
            return null;                    // skip vendor-specific object types

        // Gets the type name from the BACnetObjectType enumeration in the structures. The object
        // definition is then found under objectsRoot by that name.
        String typeName = getEnumText("BACnetObjectType", type);
        Element objectElem = objectsRoot.getChild(typeName);
        if (objectElem == null) {
            return "Object: " + typeName + " not handled at this time.  Needs to be defined in altbacnetobjects.xml.";
        }

        List properties = objectElem.getChildren();

        Iterator iter2 = properties.iterator();
        while (iter2.hasNext()) {
            Element property = (Element) iter2.next();
            if (property.getName().equals("object-identifier")) {
                return generatePropertyDetail(helper, deviceId, objectid, property, -1, false);
            }

        }
        return null;
    }

    /**
     * Builds name and value pairs for every property that the object type's definition lists.
     * Vendor types (0x80 and up) give null, and undefined types give an empty list. objects
     * supplies the text for object-list; each entry is cast to String.
     */
    public List generateObjectDetails(final BACnetClientHelper helper, final String deviceId, final int objectid,
                                      boolean showErrors, List objects) {
        List<PropertyInfo> propertyInfoList = new ArrayList<PropertyInfo>();
        int type = BACnet.getObjidType(objectid);

        if (type >= 0x80)
            return null;                    // skip vendor-specific object types

        String typeName = getEnumText("BACnetObjectType", type);
        Element objectElem = objectsRoot.getChild(typeName);
        if (objectElem == null) {
            return propertyInfoList;
        }

        List properties = objectElem.getChildren();

        Iterator iter2 = properties.iterator();
        while (iter2.hasNext()) {
            Element property = (Element) iter2.next();
            // object-list is not read from the device. It is built from the caller's list, one
            // entry per indented line inside braces, and it is left out when objects is null.
            if (property.getName().equals("object-list")) {
                if (objects == null)
                    continue;
                String propertyDetail = "{";
                Iterator itr = objects.iterator();
                while (itr.hasNext())
                    propertyDetail += "\r\n     " + (String) itr.next();
                propertyDetail += "}";
                propertyInfoList.add(new PropertyInfo("object-list", propertyDetail));
                continue;
            }

            boolean skipThis;
            int propint = -1;
            try {
                propint = getPropertyInt(property);
                // Properties numbered 512 and up, and names not found in BACnetPropertyIdentifier
                // (-1), are skipped. getPropertyInt already returns -1 for non-numeric text, so
                // the catch covers only a NumberFormatException from elsewhere.
                skipThis = (propint >= 512 || propint == -1);
            }
            catch (NumberFormatException e) {
                continue;
            }

            if (skipThis) {
                continue;
            }

            String propertyDetail = generatePropertyDetail(helper, deviceId, objectid, property, -1, showErrors);
            // An empty decode is dropped. A "not supported" reply is kept, flagged as missing,
            // only when the property is not optional, so optional properties the device lacks
            // leave no line.
            if (propertyDetail.equals("")) continue;
            if (!propertyDetail.equals("not supported")) {
                propertyInfoList.add(new PropertyInfo(property.getName(), propertyDetail));
            } else if (!isOptional(property)) {
                propertyInfoList.add(new PropertyInfo(property.getName(), propertyDetail,true));
            }
        }

        return propertyInfoList;
    }

    /**
     * Matches on the trimmed text of each request element, not on its name. Returns null when
     * nothing matches.
     */
    public Element findRequest(String reqName, List requests) {
        Iterator iter = requests.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String value = element.getTextTrim();
            if (value.equals(reqName)) {
                return element;
            }
        }
        return null;
    }


    /**
     * Matches on element name, unlike findRequest. Returns null when nothing matches.
     */
    public Element findService(String reqName, List services) {
        Iterator iter = services.iterator();
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            String value = element.getName();
            if (value.equals(reqName)) {
                return element;
            }
        }
        return null;
    }


    /**
     * Builds a template document whose root is named after the service. Each field of the service
     * definition is cloned, and a field with a constructed type also gets a clone of that type
     * element plus the type's expanded members. Throws CJException when the service or any field
     * type is not defined.
     */
    public Document generateRequestDom(String serviceName) throws CJException {
        Document expService = new Document();
        Element root = new Element(serviceName);
        expService.setRootElement(root);

        Element definition = findMyDefinition(servicesRoot, serviceName);
        List children = definition.getChildren();
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            Element child = (Element) iter.next();
            Element clone = (Element) child.clone();
            Element type = findTypeDefinition(structureRoot, child);
            if (!isBaseType(type)) {
                clone.addContent((Element) type.clone());
                clone = explodeContent(type, clone);
            }
            root.addContent(clone);
        }

        System.out.println("expService=" + expService.toString());
        return expService;
    }


    /**
     * Expands source's type into destinationroot recursively. A type with no children is added as
     * the definition element itself, not a clone. Base types add nothing. Each constructed child
     * is expanded in turn, so the result nests one level per type reference.
     */
    public Element explodeContent(Element source, Element destinationroot) throws CJException {
        Element definition = findTypeDefinition(structureRoot, source);
        if (!isBaseType(definition)) {
            List children = definition.getChildren();
            if (children.size() == 0) {
                destinationroot.addContent(definition);
                return destinationroot;
            }
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                Element child = (Element) iter.next();
                Element clone = (Element) child.clone();
                if (!isBaseType(child)) {
                    clone = explodeContent(child, clone);
                }
                destinationroot.addContent(clone);
            }
        }
        return destinationroot;
    }


    /**
     * The service definition's text is its service number. It is written as one byte before the
     * fields, so a value above 255 is cut to its low 8 bits. The request's children are then
     * encoded in document order against the definition's children.
     */
    public void encodeService(Element source, String serviceName, ASNBuffer buffer) throws CJException {
        Element definition = findMyDefinition(servicesRoot, serviceName);

        int serviceNumber = Integer.parseInt(definition.getTextTrim());
        buffer.writeByte((byte) serviceNumber);
        if (trace.general)
            trace.info("Encoding service number " + serviceNumber + " for request " + source.getName());

        List children = source.getChildren();
        encodeElementList(children, definition, buffer);
    }


    /**
     * Decodes a property value with no surrounding context tag (-1). The property's type attribute
     * chooses the decode path.
     */
    public String decodePropertyDetail(ASNBuffer buffer, Element property) throws CJException {
        return decodeType(getType(property), buffer, property, -1);
    }


    /**
     * Takes the ack definition name from the request element name: the text before the first '-'
     * plus "-ack", so a request named "x-request" uses "x-ack". The name must contain '-'. An
     * empty buffer means no data came back and produces the simple-ack text.
     */
    public String decodeServiceResponse(ASNBuffer buffer, Element request) throws CJException {
        StringBuffer tmpString = new StringBuffer();

        if (buffer.hasMore()) {
            String name = request.getName();
            String ackName = (name.substring(0, name.indexOf('-')) + "-ack");
            tmpString.append(ackName);
            tmpString.append("\r\n");
            Element definition = findMyDefinition(servicesRoot, ackName);

            tmpString.append("{\r\n");
            tmpString.append(decodeServiceChildren(definition, buffer, request));
            tmpString.append("\r\n}");
        } else {
            tmpString.append("SimpleAck-PDU received.");
        }
        return tmpString.toString();
    }


    /**
     * One parsed line of an EPICS file. The key joins the current object identifier and the
     * property name with '_'.
     */
    class ObjectProperty {
        String object;
        String property;
        String value;

        public ObjectProperty(String obj, String prop, String val) {
            object = obj;
            property = prop;
            value = val;
        }

        public String getKey() {
            return object + "_" + property;
        }
    }


    /**
     * Reads a text file relative to the base directory. Each line containing ':' gives a property
     * name (before the first colon) and a value. An object-identifier line sets the object for
     * itself and for the lines after it, so lines before the first one use the object "". A
     * repeated key replaces the earlier entry. The TreeMap keeps entries sorted by key. A missing
     * or unreadable file gives the entries read so far, possibly none.
     */
    public Map readEpics(String filename) {
        File epicsfile = null;
        TreeMap objPropMap = new TreeMap();
        try {
            epicsfile = openFile(".", filename);
            BufferedReader reader = new BufferedReader(new FileReader(epicsfile));
            String aLine = null;
            String object = "";
            while ((aLine = reader.readLine()) != null) {
                int endIndex = aLine.indexOf(':');
                if (endIndex != -1) {
                    int startIdx = 0;
                    String prop = aLine.substring(startIdx, endIndex);
                    String propToFind = prop.trim();
                    String value = aLine.substring(endIndex + 1).trim();

                    if (propToFind.equals("object-identifier"))
                        object = value;

                    ObjectProperty objprop = new ObjectProperty(object, propToFind, value);
                    objPropMap.put(objprop.getKey(), objprop);
                }
            }

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        return objPropMap;
    }


    /**
     * Looks up the property number and reads it through the helper. deviceId is converted with
     * BACnet.stringToInt. Any CJException from the read or the decode becomes "not supported",
     * except that with showErrors a BACnetException gives its own message. Both callers pass index
     * -1, and readProperty forwards it unchanged.
     */
    private String generatePropertyDetail(final BACnetClientHelper helper, final String deviceId, final int objectid,
                                          Element property, int index, boolean showErrors) {
        int propertyInt = -1;
        try {
            propertyInt = getPropertyInt(property);
        }
        catch (NumberFormatException e) {
            // use default value
        }

        if (propertyInt != -1) {
            try {
                ASNBuffer buffer = readProperty(helper, BACnet.stringToInt(deviceId), objectid, propertyInt, index);
                return decodePropertyDetail(buffer, property);
            }
            catch (CJException ej) {
                if (showErrors && ej instanceof BACnetException)
                    return ej.getMessage();
                else
                    return "not supported";
            }
        }

        if (trace.on)
            trace.info("Can't find property " + property.getName());
        return ("Can't find property " + property.getName());
    }


    /**
     * Resolves the file through openFile, so a missing file throws FileNotFoundException before
     * any parsing.
     */
    private Document openDocument(String path, String filename) throws FileNotFoundException, JDOMException, IOException {
        File file = openFile(path, filename);
        InputStream inputstream = new FileInputStream(file);
        return XMLHelper.JDOMParse(inputstream);
    }

    ///////////////// Private Methods //////////////////
    private void encodeElementList(List elements, Element sourceDef, ASNBuffer buffer) throws CJException {
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            Element sourceElem = (Element) iter.next();
            Element nameDef = findMyDefinition(sourceDef, sourceElem.getName());
            encodeElement(sourceElem, nameDef, buffer);
        }
    }


    /**
     * Text on the source element marks a leaf value; no text means a constructed value built from
     * its children. For an abstract field the concrete type comes from the source element's own
     * type attribute, which must be present.
     */
    private void encodeElement(Element sourceElem, Element nameDef, ASNBuffer buffer) throws CJException {
        String text = sourceElem.getTextTrim();
        int context = getContext(nameDef);
        if (trace.general)
            trace.info("EncodeElement " + sourceElem.getName() + " context=" + context + " text=" + text);

        Element typeElem = findTypeDefinition(structureRoot, nameDef);
        if (typeElem.getName().equals("abstract")) {
            nameDef = findTypeDefinition(structureRoot, sourceElem);
        }

        // An abstract leaf is wrapped in opening and closing tags for the field's context, and the
        // value inside is encoded with no context (-1). Any other leaf carries the field's context
        // directly.
        if (text != null && text.getBytes().length > 0) {
            if (typeElem.getName().equals("abstract")) {
                if (context != -1)
                    buffer.encodeOpen(context);
                encodeValue(nameDef, text, buffer, -1);
                if (context != -1)
                    buffer.encodeClose(context);
            } else {
                encodeValue(nameDef, text, buffer, context);
            }
        } else if (typeElem.getName().equals("octetstring")) {
            System.out.printf("typeElem=%s nameDef=%s\n", typeElem, nameDef);
            Element mytype = findTypeDefinition(structureRoot, sourceElem);
            ASNBuffer resultBuffer = processEncodeChildren(sourceElem, -1, mytype, nameDef);
            buffer.encodeOctetString(context, resultBuffer.getData(), resultBuffer.getBufferSize());

        } else {
            // Other constructed values are built in a temporary buffer that already has their
            // opening and closing tags, then its bytes are copied into the outgoing buffer.
            ASNBuffer resultBuffer = processEncodeChildren(sourceElem, context, typeElem, nameDef);
            buffer.writeBytes_fast(resultBuffer.getData(), 0, resultBuffer.getBufferSize());
        }
    }

    /**
     * Returns a fresh buffer holding the children, wrapped in opening and closing tags when
     * context is not -1. Abstract types take child names from nameDef, because an abstract type
     * element has no members to match against.
     */
    private ASNBuffer processEncodeChildren(Element sourceElem, int context, Element typeElem, Element nameDef) throws CJException {
        ASNBuffer buffer = new ASNBuffer(50);
        List children = sourceElem.getChildren();
        if (children.size() > 0) {
            if (context != -1)
                buffer.encodeOpen(context);
            if (typeElem.getName().equals("abstract")) {
                encodeElementList(children, nameDef, buffer);
            } else {
                encodeElementList(children, typeElem, buffer);
            }
            if (context != -1)
                buffer.encodeClose(context);
        } else {
            if (trace.general)
                trace.info("EncodeElement -- take note of this place, I'm not supposed to get here. " + typeElem.getName() + " context=" + context);
            // children is empty in this branch, so the call encodes nothing and an empty buffer is
            // returned.
            encodeElementList(children, typeElem, buffer);
        }
        return buffer;
    }


    /**
     * Follows the type chain: while the element has a type attribute, the next definition is
     * resolved from the structures. The element's own context overrides the incoming one unless it
     * is -1. The last element, with no type attribute, holds the numeric tag that encode uses. For
     * example, a field with context 2 whose type resolves to an element with text 9 is encoded as
     * an enumerated value under context 2.
     */
    private void encodeValue(Element nameDef, String text, ASNBuffer buffer, int context) throws CJException {
        if (getType(nameDef) != null) {
            int nameContext = getContext(nameDef);
            if (nameContext == -1) {
                nameContext = context;
            }
            Element typeElem = findTypeDefinition(structureRoot, nameDef);
            encodeValue(typeElem, text, buffer, nameContext);
        } else {
            encode(buffer, nameDef, context, text);
        }
    }


    /**
     * Converts the text into the BACnet encoding chosen by the numeric tag in typeElem. -1 and -2
     * write an opening or closing tag and ignore the text. Numeric text that does not parse throws
     * NumberFormatException, and a tag not listed throws CommException.
     */
    private void encode(ASNBuffer buffer, Element typeElem, int context, String text) throws CommException {
        int type = Integer.parseInt(typeElem.getTextTrim());
        switch (type) {
            case -2:
                buffer.encodeClose(context);
                break;
            case -1:
                buffer.encodeOpen(context);
                break;
            case 0:
                buffer.encodeNull(context);
                break;
            case 1:
                // Only the exact lower-case text "true" gives true; any other text, including
                // "TRUE", encodes false.
                boolean value = text.equals("true");
                buffer.encodeBoolean(context, value);
                break;
            case 2:
                buffer.encodeUnsigned(context, Integer.parseInt(text));
                break;
            case 3:
                buffer.encodeInteger(context, Integer.parseInt(text));
                break;
            case 4:
                buffer.encodeReal(context, Float.parseFloat(text));
                break;
            case 6:
                buffer.encodeOctetStringFromString(context, text + " ");
                break;
            case 7:
                buffer.encodeCharacterString(context, text, (byte) BACnet.ANSI_X34);
                break;
            case 8:
                buffer.encodeBitStringFromString(context, text);
                break;
            case 9:
                buffer.encodeEnumerated(context, Integer.parseInt(text));
                break;
            case 10:
                // Dates must be month/day/two-digit-year. SimpleDateFormat is lenient by default,
                // so out-of-range values such as month 13 roll over instead of failing.
                DateFormat df = new SimpleDateFormat("MM/dd/yy");
                try {
                    Date startDate;
                    startDate = df.parse(text);
                    CJTimeStamp ts = new CJTimeStamp(startDate);
                    byte[] asn = ts.getDateAsASN();
                    buffer.encodeDate(context, asn, asn.length);
                }
                catch (ParseException e) {
                    throw new CommException(ErrorNumber.ASNCODER_ENCODE_ERROR,
                            "Date format invalid -- must be mm/dd/yy.  Entered value was " + text);
                }
                break;
            case 11:
                // kk is the 1-24 hour field, so midnight is written 24:00:00. The date part of the
                // parsed Date is not used by getTimeAsASN.
                DateFormat dfm = new SimpleDateFormat("kk:mm:ss");
                Date startTime = null;
                try {
                    startTime = dfm.parse(text);
                    CJTimeStamp ts = new CJTimeStamp(startTime);
                    byte[] asn = ts.getTimeAsASN();
                    buffer.encodeTime(context, asn, asn.length);

                }
                catch (ParseException e) {
                    throw new CommException(ErrorNumber.ASNCODER_ENCODE_ERROR,
                            "Time format invalid -- must be hh:mm:ss.  Entered value was " + text);
                }
                break;
            case 12:
                buffer.encodeObjectId(context, BACnet.stringToInt(text));
                break;

            default:
                throw new CommException(ErrorNumber.ASNCODER_ENCODE_ERROR,
                        "Don't know how to encode type " + type);
        }
    }

    /**
     * Renders the time as h:m:s.hundredths with no zero padding. A field of 255 prints as '*', so
     * hour 13, minute 5, second 0 and hundredths 255 give "13:5:0.*".
     */
    private String timeToString(CJTimeContent tc) {
        StringBuffer buf = new StringBuffer(12);

        if (tc.hour == 255)
            buf.append('*');
        else
            buf.append(tc.hour);

        buf.append(':');

        if (tc.minute == 255)
            buf.append('*');
        else
            buf.append(tc.minute);

        buf.append(':');

        if (tc.second == 255)
            buf.append('*');
        else
            buf.append(tc.second);

        buf.append('.');

        if (tc.hundred == 255)
            buf.append('*');
        else
            buf.append(tc.hundred);

        return buf.toString();
    }

    /**
     * Decodes one value of the given application tag number into text, using context when it is
     * not -1. Tags 0 to 12 are handled directly. Any other number makes the method peek at the tag
     * actually present and decode that instead.
     */
    private String decodeSpecialAnyIntoString(ASNBuffer buffer, int context, int type) throws CommException {
        StringBuffer sb = new StringBuffer();
        switch (type) {
            case 0:
                sb.append("NULL");
                buffer.decodeNull(context);
                break;
            case 1:
                sb.append("" + buffer.decodeBoolean(context));
                break;
            case 2:
                sb.append("" + buffer.decodeUnsigned(context));
                break;
            case 3:
                sb.append("" + buffer.decodeInteger(context));
                break;
            case 4:
                sb.append("" + buffer.decodeReal(context));
                break;
            case 5:
                sb.append("" + buffer.decodeDouble(context));
                break;
            case 6:
                byte[] octets = buffer.decodeOctetString(context);
                String tmpStr = CJIO.byteArrayToString(octets);
                sb.append("X'" + tmpStr + "'");
                break;
            case 7:
                sb.append("\"" + buffer.decodeCharacterString(context) + "\"");
                break;
            case 8:
                // Each bit becomes T or F inside parentheses, so the bit string "101" gives "(T,
                // F, T)".
                String tmpString = buffer.decodeBitStringIntoString(context);
                StringBuffer newString = new StringBuffer(tmpString.length());
                newString.append("(");
                boolean firstTime = true;
                for (int i = 0; i < tmpString.length(); i++) {
                    if (!firstTime) newString.append(", ");
                    if (tmpString.charAt(i) == '1')
                        newString.append("T");
                    else
                        newString.append("F");
                    firstTime = false;
                }
                newString.append(")");
                sb.append(newString.toString());
                break;
            case 9:
                sb.append("" + buffer.decodeEnumerated(context));
                break;
            case 10:
                byte[] datebytes = buffer.decodeDate(context);
                // The first date byte is years since 1900. A raw year byte of 0 (year 1900) also
                // prints as '*', as does any field equal to CJDateContent.ANY. The day of week
                // follows a comma inside the parentheses.
                CJDateContent dc = new CJDateContent((datebytes[0] & 0xFF) + 1900, datebytes[1] & 0xFF,
                        datebytes[2] & 0xFF, datebytes[3] & 0xFF);
                sb.append('(');
                if (dc.month == CJDateContent.ANY)
                    sb.append('*');
                else
                    sb.append(dc.month);

                sb.append('/');

                if (dc.day == CJDateContent.ANY)
                    sb.append('*');
                else
                    sb.append(dc.day);

                sb.append('/');

                if (dc.year == CJDateContent.ANY || dc.year == 1900)
                    sb.append('*');
                else
                    sb.append(dc.year);
                sb.append(",");
                if (dc.dayOfWeek == CJDateContent.ANY) {
                    sb.append("*");
                } else {
                    sb.append(dc.dayOfWeek);
                }
                sb.append(')');
                break;
            case 11:
                byte[] timebytes = buffer.decodeTime(context);
                CJTimeContent tc = new CJTimeContent(timebytes[0] & 0xFF, timebytes[1] & 0xFF, timebytes[2] & 0xFF
                        , timebytes[3] & 0xFF);
                sb.append(timeToString(tc));
                break;
            case 12:
                int objid = buffer.decodeObjectId(context);
                int objType = BACnet.getObjidType(objid);
                int objInstance = BACnet.getObjidInstance(objid);
                // Shows the object type by its BACnetObjectType name, or as "unknown:n" when the
                // type is not listed, followed by the instance number.
                sb.append("(" + getEnumText("BACnetObjectType", objType) + "," + objInstance + ")");
                break;
            default:
                buffer.peekTag();
                type = buffer.getTagType();
                // A peeked tag below 13 is decoded by recursing with that tag number.
                if (type < 13) {
                    sb.append(decodeSpecialAnyIntoString(buffer, context, type));
                } else if (type == 100) {
                    buffer.decodeOpen(context);
                    if (!buffer.isClose(context))    // check for empty tag
                        sb.append(decodeSpecialAnyIntoString(buffer, -1, buffer.getTagType()));   // read next tag now
                    buffer.decodeClose(context);
                } else {
                    // Any other tag is shown as "???" and skipped, so decoding can go on past it.
                    sb.append("???");
                    buffer.skipEncoding();
                }
                break;
        }
        return sb.toString();
    }


    /**
     * Decodes an ack body against the ack definition's children, one line per pass. The whole
     * child list is walked again as long as data remains and getBufferSize reports more than one.
     * An optional child is skipped when the next context in the buffer is not its own; a required
     * child is always decoded.
     */
    private String decodeServiceChildren(Element serviceAck, ASNBuffer buffer, Element request) throws CJException {
        StringBuffer tmpString = new StringBuffer(80);
        if (!buffer.hasMore())
            return "";

        while (buffer.hasMore() && buffer.getBufferSize() > 1) {
            List childrenDef = serviceAck.getChildren();
            Iterator iter = childrenDef.iterator();
            while (iter.hasNext()) {
                Element child = (Element) iter.next();
                int context = getContext(child);
                if (isOptional(child)) {
                    int bufferContext = buffer.getContext();
                    if (bufferContext != context) continue;
                }

                Element childType = findTypeDefinition(structureRoot, child);
                String nameType = childType.getName();
                // findTypeDefinition returns the child itself only for inline sequence or choice
                // types, so the type attribute supplies the name in that case.
                if (childType == child)
                    nameType = getType(childType);

                // An abstract field can be decoded only with the type named on the request
                // element. Without one, the field's tagged content is skipped and a note is
                // written in its place.
                if (nameType.equals("abstract")) {
                    if (getType(request) == null) {
                        buffer.skipContext(context);
                        tmpString.append("abstract - needs type on request to decode");
                    } else {
                        boolean sequenceof = isTypeSequenceOf(structureRoot, request);
                        childType = findTypeDefinition(structureRoot, request);
                        nameType = childType.getName();
                        decodeOpenContext(context, buffer);

                        if (sequenceof) {
                            int saveContext = context;
                            tmpString.append("{");
                            // A sequenceOf reply is decoded item by item until the closing tag of
                            // the field's context, with commas between items. The closing tag is
                            // consumed only when the loop stopped on it.
                            while (buffer.hasMore() && !buffer.isClose(saveContext)) {
                                tmpString.append(decodeType(nameType, buffer, child, -1));
                                if (!buffer.isClose(saveContext))
                                    tmpString.append(",");
                                else
                                    break;
                            }

                            if (buffer.isClose(saveContext)) {
                                decodeCloseContext(saveContext, buffer);
                                tmpString.append("}");
                            }
                        } else {
                            tmpString.append(decodeType(nameType, buffer, child, -1));
                        }
                    }
                } else {
                    tmpString.append(decodeType(nameType, buffer, child, context));
                }

                if (iter.hasNext())
                    tmpString.append(", ");
            }
            tmpString.append("\n");
        }

        return tmpString.toString();
    }


    /**
     * Lets callers pass -1 for untagged data; only a real context number reads an opening tag.
     */
    private void decodeOpenContext(int context, ASNBuffer buffer) throws CommException {
        if (context != -1)
            buffer.decodeOpen(context);
    }

    /**
     * The closing counterpart of decodeOpenContext; -1 reads nothing.
     */
    private void decodeCloseContext(int context, ASNBuffer buffer) throws CommException {
        if (context != -1)
            buffer.decodeClose(context);
    }

    /**
     * Only seqtype="array" counts. Arrays print in braces and other sequenceOf lists print in
     * parentheses.
     */
    private boolean isArray(Element type) {
        String seqtype = type.getAttributeValue("seqtype", "");
        if (seqtype.equals("array"))
            return true;
        return false;
    }

    // Decode what is in the Type
    private String decodeType(String type, ASNBuffer buffer, Element property, int context) throws CJException {
        StringBuffer result = new StringBuffer(10);

        if (type.equals("sequenceOf")) {
            result.append(decodeTypeSequenceOf(property, buffer));
        } else if (type.equals("sequence")) {
            result.append(decodeTypeSequence(property, buffer));
        } else if (type.equals("choice")) {
            result.append(decodeTypeChoice(buffer, property));
        } else if (type.equals("enumerated")) {
            int value = buffer.decodeEnumerated(context);
            result.append(getEnumText(property.getName(), value));
        } else if (isBaseType(property)) {
            int baseType = -1;
            // An abstract element has no tag number of its own, so the number comes from the
            // structure named by type.
            if (property.getName().equals("abstract")) {
                Element baseElem = findMyDefinition(structureRoot, type);
                baseType = Integer.parseInt(baseElem.getTextTrim());
            } else {
                baseType = Integer.parseInt(property.getTextTrim());
            }
            result.append(decodeSpecialAnyIntoString(buffer, context, baseType));
        } else {
            result.append(decodeDefinitionHelper(type, buffer, context));
        }
        return result.toString();
    }

    /**
     * Finds which alternative of a choice is present and decodes it. Returns an empty string and
     * consumes nothing when no alternative matches.
     */
    private String decodeTypeChoice(ASNBuffer buffer, Element property) throws CJException {
        int choice;
        StringBuffer result = new StringBuffer(10);

        // determine what our choice will be
        choice = buffer.getContext();
        // With no context tag in the buffer, alternatives are matched by application tag number.
        // The number comes from each alternative's base definition or one type reference deeper,
        // and an abstract base accepts whatever tag is present. The first match wins.
        if (choice == -1) {
            Iterator iter = property.getChildren().iterator();
            while (iter.hasNext()) {
                Element choiceElem = (Element) iter.next();
                Element def = findMyDefinition(structureRoot, getType(choiceElem));
                int elemContext = 0;
                if (isBaseType(def)) {
                    elemContext = Integer.parseInt(def.getTextTrim());
                    if (def.getName().equals("abstract"))
                        elemContext = buffer.getTagType();
                } else {
                    // !!!!! This is not the right way to do this -- need to walk the children of choice and
                    // read the context for each type and find the matching context and type
                    def = findMyDefinition(structureRoot, getType(def));
                    elemContext = Integer.parseInt(def.getTextTrim());
                }
                if (elemContext == buffer.getTagType()) {
                    result.append(decodeType(getTypeFromNumber(elemContext), buffer,
                            choiceElem, choice));
                    break;
                }
            }

        } else {
            // With a context tag, the alternative carrying that context is chosen. A constructed
            // alternative is wrapped in opening and closing tags and decoded inside with no
            // context. A base alternative is decoded with the context tag itself.
            Iterator iter = property.getChildren().iterator();
            while (iter.hasNext()) {
                Element choiceElem = (Element) iter.next();
                int ElemContext = getContext(choiceElem);
                if (ElemContext == choice) {
                    int myContext = choice;
                    Element eltype = findTypeDefinition(structureRoot, choiceElem);
                    if (!isBaseType(eltype)) {
                        decodeOpenContext(choice, buffer);
                        myContext = -1;
                    }

                    result.append(decodeType(getType(choiceElem), buffer, choiceElem, myContext));
                    if (!isBaseType(eltype)) {
                        decodeCloseContext(choice, buffer);
                    }
                    break;
                }
            }
        }

        return result.toString();
    }

    /**
     * Decodes the members of a sequence in definition order, separated by commas. An optional
     * member is left out when the next tag type is 101 or its context differs from the buffer's,
     * and it then gets no comma.
     */
    private String decodeTypeSequence(Element property, ASNBuffer buffer) throws CJException {
        StringBuffer result = new StringBuffer(10);
        boolean firstTime = true;
        List children = property.getChildren();
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            Element child = (Element) iter.next();
            int seqContext = getContext(child);
            if (isOptional(child)) {
                int bufferContext = buffer.getContext();
                if (buffer.getTagType() == 101 || bufferContext != seqContext) {
                    continue;
                }
            }
            if (!(firstTime))
                result.append(",");
            else
                firstTime = false;

            result.append(decodeType(getType(child), buffer, child, seqContext));
        }
        return result.toString();
    }

    /**
     * Reads elements of the type2 type inside the property's context tags until the peeked tag
     * type is 101 or the buffer runs out. Each item after the first is preceded by a line break
     * and indent if the output so far ends with ')', otherwise by ", ". An item whose text
     * contains "),", meaning several parenthesised parts, is wrapped in braces.
     */
    private String decodeTypeSequenceOf(Element property, ASNBuffer buffer) throws CJException {
        StringBuffer result = new StringBuffer(10);
        int newContext = getContext(property);
        decodeOpenContext(newContext, buffer);

        String type2 = property.getAttributeValue("type2", "");
        boolean arraytype = isArray(property);
        if (arraytype)
            result.append("{");
        else
            result.append("(");

        buffer.peekTag();
        boolean firstTime = true;
        while (buffer.hasMore() && buffer.getTagType() != 101) {
            if (!(firstTime)) {
                if (result.charAt(result.length() - 1) == ')')
                    result.append("\r\n     ");
                else
                    result.append(", ");
            }

            String decoderesult = decodeType(type2, buffer, property, -1);
            if (decoderesult.indexOf("),") != -1) {
                result.append("{");
                result.append(decoderesult);
                result.append("}");
            } else {
                result.append(decoderesult);
            }
            buffer.peekTag();
            firstTime = false;
        }

        if (arraytype)
            result.append("}");
        else
            result.append(")");

        decodeCloseContext(newContext, buffer);
        return result.toString();
    }


    /**
     * Resolves a named type. A base type is decoded with the given context. A constructed type is
     * read inside that context's opening and closing tags and decoded by its own type attribute.
     */
    private String decodeDefinitionHelper(String type, ASNBuffer buffer, int context) throws CJException {
        StringBuffer result = new StringBuffer(10);
        Element definition = findMyDefinition(structureRoot, type);
        if (isBaseType(definition)) {
            int baseType = Integer.parseInt(definition.getTextTrim());
            result.append(decodeSpecialAnyIntoString(buffer, context, baseType));
        } else {
            Element eltype = findTypeDefinition(structureRoot, definition);
            if (!isBaseType(eltype))
                decodeOpenContext(context, buffer);
            result.append(decodeType(getType(definition), buffer, definition, context));
            if (!isBaseType(eltype))
                decodeCloseContext(context, buffer);
        }

        return result.toString();
    }

    private ASNBuffer readProperty(BACnetClientHelper helper, int devid, int objid, int property, int index) throws CJException {
        // The property number is narrowed to short for the helper call.
        return (ASNBuffer) helper.readProperty(devid,objid,(short) property,index);
    }

    // Finds the name of the structure whose numeric value matches num
    private String getTypeFromNumber(int num) {
        List children = structureRoot.getChildren();
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            Element elem = (Element) iter.next();
            String testval = elem.getTextTrim();
            if (testval != null && testval.length() > 0) {
                int testnum = Integer.parseInt(testval);
                if (testnum == num) {
                    return elem.getName();
                }
            }
        }
        return "abstract";
    }


    /**
     * Looks the property up by element name in BACnetPropertyIdentifier/valid-values and returns
     * its number. Returns -1 when the name is absent or its text is not numeric. Throws
     * NullPointerException if either structure element is missing.
     */
    private int getPropertyInt(Element property) {
        Element propertyType = structureRoot.getChild("BACnetPropertyIdentifier")
                .getChild("valid-values");
        List propertyList = propertyType.getChildren();
        Iterator iter = propertyList.iterator();
        while (iter.hasNext()) {
            Element object = (Element) iter.next();
            if (object.getName().equals(property.getName())) {
                String propint = object.getTextTrim();
                try {
                    return Integer.parseInt(propint);
                }
                catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }


    /**
     * Gives "unknown:n" when the enumeration or its valid-values child is missing.
     */
    private String getEnumText(String propertyName, int type) {
        Element propertyChild = structureRoot.getChild(propertyName);
        if (propertyChild != null) {
            Element valuesElement = propertyChild.getChild("valid-values");
            if (valuesElement != null) {
                List validValues = valuesElement.getChildren();

                // Check the found list for what we are looking for
                return getEnumTextHelper(validValues, type);
            }
        }
        return ("unknown:" + type);
    }

    /**
     * Returns the name of the first valid value whose number equals type. An entry whose text is x
     * or X ends the search with "Unknown:n", so entries after it are never checked. Any other
     * non-numeric text throws NumberFormatException.
     */
    private String getEnumTextHelper(List validValues, int type) {
        Iterator iter = validValues.iterator();
        while (iter.hasNext()) {
            Element value = (Element) iter.next();
            String item = value.getTextTrim();
            if (item.equals("x") || item.equals("X"))
                return "Unknown:" + type;
            int thisType = Integer.parseInt(value.getTextTrim());
            if (thisType == type) {
                return value.getName();
            }
        }
        return ("unknown:" + type);
    }


    /**
     * An optional attribute that is empty or "true" marks the element optional; a missing
     * attribute defaults to "false".
     */
    private boolean isOptional(Element location) {
        String optionalVal = location.getAttributeValue("optional", "false");
        if ((optionalVal.length() == 0) || optionalVal.equals("true"))
            return true;
        return false;
    }

    /**
     * A missing context attribute gives -1, meaning the value is not context tagged. A non-numeric
     * value throws NumberFormatException.
     */
    private int getContext(Element location) {
        String contextVal = location.getAttributeValue("context", "-1");
        return Integer.parseInt(contextVal);
    }

    /**
     * sequence and choice types are defined inline, so the source element is its own definition.
     * sequenceOf resolves its element type from type2. Every other type name must be a child of
     * structure, or CJException is thrown. source must carry a type attribute.
     */
    private Element findTypeDefinition(Element structure, Element source) throws CJException {
        String type = getType(source);
        if (type.equals("sequenceOf"))
            type = source.getAttributeValue("type2", "");

        if (!type.equals("sequence") && !type.equals("choice"))
            return findMyDefinition(structure, type);
        else
            return source;
    }

    /**
     * Unlike findTypeDefinition, a missing type attribute is allowed here and gives false.
     */
    private boolean isTypeSequenceOf(Element structure, Element source) throws CJException {
        String type = getType(source);
        if (type == null) return false;
        if (type.equals("sequenceOf"))
            return true;
        return false;
    }


    /**
     * Never returns null: a missing child throws CJException naming the definition.
     */
    private Element findMyDefinition(Element source, String name) throws CJException {
        Element definition = source.getChild(name);
        if (definition == null) {
            throw new CJException("Can't find definition for " + name);
        }
        return definition;
    }

    // Resolves path/name relative to the product base directory
    private File openFile(String path, String name) throws FileNotFoundException {

        File file = null;
        CJProductDirectories.getBaseDir();
        String pathFileName = path + File.separator + name;
        file = new File(CJProductDirectories.getBaseDir(), pathFileName);
        if (!file.exists()) {
            throw new FileNotFoundException("Can't find " + pathFileName);
        }
        return file;
    }


    /**
     * Returns null when the element has no type attribute. Several callers rely on that to detect
     * the end of a type chain.
     */
    private String getType(Element property) {
        return property.getAttributeValue("type");
    }


    /**
     * Definitions whose trimmed text is non-empty hold a numeric tag and count as base types;
     * constructed types carry only child elements.
     */
    private boolean isBaseType(Element type) {
        if (type.getTextTrim().length() == 0)
            return false;
        return true;
    }


    /**
     * Prints 16 bytes per row: a 4-digit hex address starting at offset, the bytes in hex, and
     * then the printable ASCII characters. A short last row has its hex column padded with spaces.
     * Bytes are signed, so values of 128 and up show as '.'.
     */
    public String hexDump(byte[] data, int offset) {
        StringBuffer paragraph = new StringBuffer(80);
        StringBuffer line = new StringBuffer(80);
        for (int row = 0; row * 16 < data.length; row++) {
            line.setLength(0);
            line.append(toHex(offset + row * 16, 4) + ": ");
            for (int i = 0; i < 16; i++) {
                if (row * 16 + i < data.length)
                    line.append(toHex(data[row * 16 + i], 2) + " ");
                else
                    line.append("   ");
            }
            for (int i = 0; i < 16; i++) {
                if (row * 16 + i < data.length) {
                    byte b = data[row * 16 + i];
                    if (b >= 32 && b <= 126)
                        line.append((char) b);
                    else
                        line.append('.');
                }
            }
            paragraph.append(line);
            paragraph.append("\r\n");
        }
        return (paragraph.toString());
    }


    /**
     * Reads a two-byte network number, high byte first, then a length byte and that many MAC
     * bytes. For example, the bytes 00 05 01 0A give network 5 with a one-byte MAC. A length of 0
     * leaves the MAC unset.
     */
    private String getNpciAddress(ASNBuffer buf) throws CommException {
        BACnetAddress address = new BACnetAddress();
        address.setNetwork((buf.readByte() & 0xff) << 8);
        address.setNetwork(address.getNetwork() + (buf.readByte() & 0xff));
        int length = buf.readByte();
        if (length != 0) {
            byte[] newMac = new byte[length];
            for (int i = 0; i < length; i++)
                newMac[i] = buf.readByte();

            address.setMacAddress(newMac);
        }
        return address.toString(MediaType.UNKNOWN);
    }


    /**
     * Skips the version byte and reads the control byte. Bit 0x20 marks a destination address and
     * bit 0x08 a source address. The hop count is read after both addresses, and only when the
     * destination is present, matching the order of the NPDU header.
     */
    public String decodeNPDU(ASNBuffer buf) throws CommException {
        StringBuffer test = new StringBuffer(50);
        buf.readByte();     // skip the version byte
        byte bControl = buf.readByte();
        if ((bControl & 0x20) != 0)
            test.append(" DST:" + getNpciAddress(buf));
        if ((bControl & 0x8) != 0)
            test.append((" SRC:" + getNpciAddress(buf)));
        if ((bControl & 0x20) != 0)
            test.append(" HOP:" + (buf.readByte() & 0xff));
        return test.toString();
    }

    /**
     * OR-ing with the high 32 bits set makes toHexString always give 16 digits, and the last
     * digits are kept. So toHex(0x1A, 4) gives "001a", and a negative byte such as -85 gives "ab"
     * with 2 digits.
     */
    protected String toHex(int value, int digits) {
        return Long.toHexString(value | 0xFFFFFFFF00000000l).substring(16 - digits);
    }
}
