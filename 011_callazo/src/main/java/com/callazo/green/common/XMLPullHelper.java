package com.callazo.green.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helper class to walk an XML document with a pull parser.
 */
public class XMLPullHelper {
    private XmlPullParser xpp;

    private boolean ready = false;

    private int event;

    static final int START_DOCUMENT = XmlPullParser.START_DOCUMENT;
    static final int START_TAG = XmlPullParser.START_TAG;
    static final int END_TAG = XmlPullParser.END_TAG;
    static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;
    static final int TEXT = XmlPullParser.TEXT;

    public XMLPullHelper(Reader reader) {
        try {
            // Parser errors are swallowed; the helper is left not ready and navigation methods
            // throw on use.
            initParser();
            xpp.setInput(reader);
            initReady();
        } catch (XmlPullParserException e) {
        } catch (IOException ignored) {
        }
    }

    public XMLPullHelper(InputStream inputStream, String encoding) {
        try {
            initParser();
            xpp.setInput(inputStream, encoding);
            initReady();
        } catch (XmlPullParserException e) {
        } catch (IOException ignored) {
        }
    }

    private void initParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        xpp = factory.newPullParser();
    }

    /**
     * Ready only when the first event after the document start is a start tag, i.e. a root element
     * follows at once.
     */
    private void initReady() throws IOException, XmlPullParserException {
        event = xpp.getEventType();
        if (event == START_DOCUMENT) {
            next();
            if (event == START_TAG) {
                ready = true;
            }
        }
    }

    /**
     * Gets the next event from the underlying XML parser.
     * @return event type
     * @throws java.io.IOException error
     * @throws org.xmlpull.v1.XmlPullParserException error
     */
    public int next() throws IOException, XmlPullParserException {
        event = xpp.next();
        return event;
    }

    /**
     * Get the value of the specified attribute of the current tag.
     * @param attrName the name of the attribute
     * @return the value of the attribute or null if the attribute doesn't
     * exist
     */
    public String getAttributeValue(String attrName) {
        return xpp.getAttributeValue(null, attrName);
    }

    /**
     * Reports the current depth of the stack.  Note that this is not the
     * same as the position in the XML, especially if the underlying XMLPullParser
     * has not ignored CDATA, comments, or text sections.
     * @return the number of pending endTags
     */
    public int getDepth() {
        return xpp.getDepth();
    }

    public String getName() {
        return xpp.getName();
    }

    public XmlPullParser getParser() {
        return xpp;
    }

    public String getText() throws XmlPullParserException, IOException {
        checkReady();
        String result = null;

        // From a tag it steps once and collects text only if text comes right next.
        event = xpp.getEventType();
        if (event == START_TAG || event == END_TAG) {
            next();
        }
        if (event == TEXT) {
            result = xpp.getText();
            next();
        }

        // Once END_DOCUMENT is reached every further navigation call fails in checkReady.
        setReady();
        return result;
    }

    /**
     * Navigates to the first child.  Note that this method will first
     * retrieve any contiguous text contents of the current node.  In
     * efficient implementations of the XmlPullParser interface, it may
     * be best to avoid calling this method.
     * @return true if there is at least one child of the current node.
     * @throws java.io.IOException I/O error
     * @throws org.xmlpull.v1.XmlPullParserException parse error
     */
    public boolean gotoFirstChild() throws IOException, XmlPullParserException {
        checkReady();

        // From a start tag getText moves past it, so the current event is then the first child tag
        // if one follows directly.
        if (event == TEXT || event == START_TAG) {
            getText();
        } else if (event == START_DOCUMENT) {
            next();
        }

        boolean result = event == START_TAG;

        setReady();
        return result;
    }

    public boolean gotoEndOfParent() throws IOException, XmlPullParserException {
        return gotoEndAtDepth(getDepth() - 1);
    }

    /**
     * Moves to the next END_TAG event of the current level.  Note:
     * this has the side effect of consuming currently processed text.
     * @return true if the parser was not already at an END_TAG and has moved
     * @throws org.xmlpull.v1.XmlPullParserException parse error
     * @throws java.io.IOException I/O error
     */
    public boolean gotoEnd() throws XmlPullParserException, IOException {
        checkReady();

        boolean result = false;

        if (event != END_TAG) {
            int startDepth = getDepth();

            getText();

            // Depth at the matching end tag equals the start depth, so nested elements are skipped
            // whole.
            while (!(event == END_TAG && getDepth() == startDepth)) {
                next();
            }
            result = true;
        }

        setReady();
        return result;
    }

    public boolean nextPeer() throws XmlPullParserException, IOException {
        checkReady();

        gotoEnd();
        // Moves past the end tag and any text after it, landing on the next sibling's start tag if
        // one exists.
        getText();

        setReady();
        return event == START_TAG;
    }

    /**
     * Navigates to the end of the current node at a specific depth.
     * A number less than the current depth is logically treated as an
     * ancestor.  Note that this is not the same as finding the n-th
     * ancestor OR parent of the current node - the XmlPullParser has
     * already lost track of that!
     * @param depth the requested depth.
     * @return true if the current node could be navigated to the end of
     * the requested depth.  Otherwise, false.
     */
    public boolean gotoEndAtDepth(int depth) throws IOException, XmlPullParserException {

        boolean result = false;
        // Each pass closes the current element and steps out; it ends at END_DOCUMENT without
        // reaching the depth.
        do {
            gotoEnd();

            if (depth == getDepth()) {
                result = true;
                break;
            }
        } while (next() != END_DOCUMENT);

        return result;
    }

    public boolean gotoPeerOfType(String tagName) throws IOException, XmlPullParserException {
        boolean result = false;

        while (nextPeer()) {
            // A null tagName accepts the next sibling of any name.
            if (tagName == null || getName().equals(tagName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean gotoPeerWithAttributeValue(String tagName, String attrName, String attrValue)
            throws IOException, XmlPullParserException {
        boolean result = false;
        while (gotoPeerOfType(tagName)) {
            // attrValue must be non-null; a missing attribute simply does not match.
            if (attrValue.equals(getAttributeValue(attrName))) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean gotoChildWithName(String tagName) throws IOException, XmlPullParserException {
        boolean result = false;
        if (gotoFirstChild()) {
            if (tagName.equals(getName())) {
                result = true;
            }
            else {
                result = gotoPeerOfType(tagName);
            }
        }
        return result;
    }

    public boolean gotoChildWithAttributeValue(String tagName, String attrName, String attrValue)
            throws IOException, XmlPullParserException {
        boolean result = false;

        if (gotoFirstChild()) {
            // The first child is filtered by tagName and attribute, as later siblings are.
            if ((tagName == null || tagName.equals(getName()))
                    && attrValue.equals(getAttributeValue(attrName))) {
                result = true;
            }
            else {
                result = gotoPeerWithAttributeValue(tagName, attrName, attrValue);
            }
        }

        return result;
    }

    private void checkReady() throws XmlPullParserException {
        if (!ready) {
            throw new XmlPullParserException("XMLPullHelper is not ready");
        }

    }

    private void setReady() {
        if (event == END_DOCUMENT) {
            ready = false;
        }
    }
}
