package com.callazo.green.report.engine;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class provides services to the logic involved in the execution of a
 * report. This logic encompasses the identification of nodes in the system and
 * the creation of the various elements of XML that make up the resulting
 * report.
 * 
 * <p>
 * In some ways it is similar to the SAX document handler interface, although it
 * lacks most of the document-specific features.
 * 
 * <p>
 * <b>PERFROMANCE NOTES</b>
 * 
 * <p>
 * The class contains private support for two common-use methods, writeItem() and
 * endItem(). In the former case, the end element attributes, such as "name" and
 * "loc-ref", are prepared and maintained in a common holder to avoid the need
 * to create and destroy objects during the building of an element.
 * 
 * <p>
 * A second data structure, the <code>deferredWriteList</code>, is used to
 * compose the XML for items that are potentially server to a model meta info
 * element whose status is not yet known. In many cases, the deferred XML will
 * be invalidated when the meta info status comes in. By using a list to hold
 * the deferred elements, the performance penalty is reduced when there are many
 * such elements.
 * 
 */
public class Context {
    private Operator operator;
    private PropertyResource pr;
    private MetaInfoBuilder metaInfo;
    private ContentHandler saxHandler;
    private IndeterminateLongOperationInteractionInterface feedback;
    private CoreDataSession cds;

    /**
     * Items waiting to be written, in open order; they form a stack of nested elements not yet
     * sent to SAX.
     */
    private List<DeferredWriteData> deferredWriteList = new ArrayList<DeferredWriteData>();
    /**
     * Deferred items already flushed to SAX whose end tag has not yet been written.
     */
    private List<DeferredWriteData> openItemsList = new ArrayList<DeferredWriteData>();

    /**
     * Reused for every start tag; it must be cleared after each startElement or attributes leak
     * into the next element.
     */
    private final AttributesImpl sharedAttributesHolder = new AttributesImpl();

    Context(CoreDataSession cds, Operator operator, List trees, ContentHandler saxHandler, IndeterminateLongOperationInteractionInterface feedback) {
        this.cds = cds;
        this.operator = operator;
        this.pr = new PropertyResource(operator.getUserLocale(), "StaticText");
        this.saxHandler = saxHandler;
        this.feedback = feedback;
        this.metaInfo = new MetaInfoBuilder(trees);
    }

    public void startReport() throws SAXException {
        checkCancelled();
        saxHandler.startDocument();
    }

    public void endReport() throws SAXException {
        checkCancelled();
        saxHandler.endDocument();
    }

    /**
     * Checks whether the report request has been canceled by the user. If so, a
     * ReportCancelledException is thrown to end the report request.
     * 
     * @throws ReportCancelledException
     *             if the user has canceled the report request
     */
    public void checkCancelled() throws ReportCancelledException {
        if (feedback != null && feedback.hasCancelled()) {
            throw new ReportCancelledException();
        }
    }

    /**
     * Initiated the process to cancel the report request. This method is called
     * by the report engine to indicate that the user has asked to cancel the
     * report. The next subsequent call to checkCancelled() (or reportProgress())
     * will result in a ReportCancelledException being thrown, thereby aborting
     * the process.
     */
    public void operationCancelled() {
        // Unlike checkCancelled this assumes feedback is non-null.
        feedback.operationHasBeenCanceled();
    }

    /**
     * Updates the current report progress by 1 unit. The "units" used to track
     * the report progress is arbitrary, but may more or less match the units used
     * for counting points. For example, the logic for listing points, including
     * testing, formatting, etc, counts. Tuning the counting process creates
     * anomalies with sudden bursts of progress, but accurately accounts for
     * different types of logic.
     * 
     * @throws ReportCancelledException
     *             if the user has canceled the report request
     */
    public void reportProgress() throws ReportCancelledException {
        if (feedback != null) {
            if (feedback.hasCancelled()) {
                throw new ReportCancelledException();
            }
            feedback.reportProgress();
        }
    }

    public Operator getOperator() {
        return operator;
    }

    public PropertyResource getPropertyResource() {
        return pr;
    }

    public CoreDataSession getSession() {
        return cds;
    }

    /**
     * The user session is closed before the data session itself.
     */
    public void close() {
        if (cds != null) {
            cds.getUserSession().close();
            cds.close();
        }
    }

    public Document getMetaInfo() {
        return metaInfo.getMetaInfo();
    }

    /**
     * Delays the writing of data such that the element will hold only valid data
     * after the server status is known. The data for the node may be written now
     * or in the future -- e.g. when meta info data tells us whether a SYSTEM
     * error is present.
     * 
     * <p>
     * The object returned by this method must be passed back to method
     * endDeferredItem() when the XML element is ended. If the item was never
     * flushed to the XML stream, that call simply drops it; otherwise the XML
     * element is closed normally.
     * 
     * @param loc
     *            the node location used for the meta tree and to assign a
     *            location-reference in the XML, but can be null to skip this step
     * @param elementName
     *            the XML tag name; required
     * @param nameAttrValue
     *            a string used to assign the "name" attribute value for the XML
     *            tag, but can be null
     * 
     * @return a non-null object if the item is eligible for writing or
     *         <code>null</code> if it is suppressed based on meta-info
     *         processing
     * 
     * @see #endDeferredItem(DeferredWriteData)
     */
    public DeferredWriteData writeDeferredItem(CoreNode loc, String elementName, String nameAttrValue) {
        // Returns null without queueing when meta info suppresses the node; the caller must then
        // not call endDeferredItem.
        CoreNode metaTreeLoc = null;
        if (loc != null) {
            metaTreeLoc = metaInfo.getMetaTreeLocation(loc);
            if (!metaInfo.shouldWrite(metaTreeLoc)) {
                return null;
            }
        }
        DeferredWriteData deferred = new DeferredWriteData(loc, metaTreeLoc, elementName, nameAttrValue);
        deferredWriteList.add(deferred);
        return deferred;
    }

    /**
     * Ends an XML tag that was started by writeDeferredItem(). The tag is
     * only ended in the XML stream if it had already been flushed there.
     * 
     * <p>
     * This method must be called for <b>every</b> writeDeferredItem()call.
     * 
     * @return <code>true</code> if the element was ended in the XML stream,
     *         <code>false</code> if it was still deferred and has been dropped
     * @see #writeDeferredItem(CoreNode, String, String)
     */
    public boolean endDeferredItem(DeferredWriteData deferred) throws SAXException {
        // Items nest, so a still-deferred item must be the top of the list. If it is not there, a
        // later write has flushed it and, unless its start tag was refused, it needs a real end tag.
        int lastIdx = deferredWriteList.size()-1;
        if (deferredWriteList.isEmpty() || deferred != deferredWriteList.get(lastIdx)) {
            // If there is nothing queued or we have already dequeued
            // some preceeding deferred item, then that caused this item
            // to be flushed to output as well -- so we may end the element
            // and clear the item from the open items list
            if (!openItemsList.contains(deferred))
                return false;
            endItem(deferred.elementName);
            openItemsList.remove(deferred);
            return true;
        }
        // Never written to SAX, so dropping it from the stack is enough and no end tag is needed.
        deferredWriteList.remove(lastIdx);
        return false;
    }

    private void flushDeferredItems() throws SAXException {
        // Written outermost first so the start tags nest in open order.
        for (DeferredWriteData deferred : deferredWriteList) {
            if (writeItemHelper(deferred.loc, deferred.metaTreeLoc, deferred.elementName, deferred.nameAttrValue, false))
                openItemsList.add(deferred);
        }
        deferredWriteList.clear();
    }

    /**
     * Called at report end: still-deferred items are written and closed innermost first, then any
     * flushed-but-unclosed items are closed in reverse to keep the XML well formed.
     */
    void completeDeferredItems() throws SAXException {
        if (!deferredWriteList.isEmpty()) {
            for (int i=deferredWriteList.size()-1; i>=0; i--) {
                DeferredWriteData deferred = deferredWriteList.get(i);
                if (writeItemHelper(deferred.loc, deferred.metaTreeLoc, deferred.elementName, deferred.nameAttrValue, false))
                    endItem(deferred.elementName);
            }
            deferredWriteList.clear();
        }

        // Any open items should be closed. Note that this only
        // happens in the case of an internal error.
        if (!openItemsList.isEmpty()) {
            for (int k=openItemsList.size()-1; k>=0; k--) {
                DeferredWriteData deferred = openItemsList.get(k);
                endItem(deferred.elementName);
            }
        }
    }

    /**
     * Handles the job of turning a <b>permitted</b> node into an XML
     * representation in the resulting report. The method depends on the server
     * data access methods to obtain the node name and location reference, and
     * the server validation model to determine whether the node is eligible for
     * inclusion at all.
     * 
     * <p>
     * Any items pending from writeDeferredItem() are flushed to the XML stream
     * before this tag is written.
     * 
     * @param loc
     *            the node location used for the meta tree and to assign a
     *            location-reference in the XML, but can be null to skip this step
     * @param elementName
     *            the XML tag name; required
     * @param nameAttrValue
     *            a string used to assign the "name" attribute value for the XML
     *            tag, but can be null
     * 
     * @return <code>true</code> if the XML element to be written or
     *         <code>false</code> if it is suppressed based on meta-info processing
     * @throws SAXException
     *             if a SAX exeception occurs during processing
     * 
     * @see #endItem(String)
     */
    public boolean writeItem(CoreNode loc, String elementName, String nameAttrValue) throws SAXException {
        CoreNode metaTreeLoc = null;
        if (loc != null) {
            metaTreeLoc = metaInfo.getMetaTreeLocation(loc);
        }
        return writeItemHelper(loc, metaTreeLoc, elementName, nameAttrValue, true);
    }

    /**
     * Returns false without touching the stream when the meta tree refuses the location, so a
     * refused item never flushes pending deferred items.
     */
    private boolean writeItemHelper(CoreNode loc, CoreNode metaTreeLoc, String elementName, String nameAttrValue, boolean flushBeforeWrite) throws SAXException {
        String locRef = null;
        if (loc != null) {
            locRef = metaInfo.ensureLocation(metaTreeLoc);
            if (locRef == null)
                return false;
        }

        // Pending parents must reach the stream before this child's start tag to keep nesting
        // correct.
        if (flushBeforeWrite)
            flushDeferredItems();

        if (nameAttrValue != null)
            sharedAttributesHolder.addAttribute("", "", "name", "", nameAttrValue);
        if (locRef != null) {
            // Identity check: the meta-tree location differs from loc when loc is a descendant of
            // a meta-tree node.
            if (metaTreeLoc == loc) {
                sharedAttributesHolder.addAttribute("", "", "loc-ref", "", locRef);
            } else {
                // Here, the metaTreeLoc is an ancestor of the loc, so we'll cite
                // the parent node as part of the reference.
                sharedAttributesHolder.addAttribute("", "", "parent", "", locRef);
                sharedAttributesHolder.addAttribute("", "", "rel-path", "", loc.getRelativePath(metaTreeLoc));
            }
        }

        saxHandler.startElement("", "", elementName, sharedAttributesHolder);
        sharedAttributesHolder.clear();
        return true;
    }

    /**
     * Ends an XML tag that was started by writeItem().
     * 
     * <p>
     * This method must be called for <b>every</b> issued writeItem() call.
     * 
     * @param elementName
     *            a non-null string used to tag the item in the XML output. This
     *            corresponds to the XML tag name (aka "element name" in SAX) used
     *            to wrap the item.
     * @throws SAXException
     *             if a SAX exception occurs during processing
     * @see #writeItem(CoreNode, String, String)
     */
    public void endItem(String elementName) throws SAXException {
        saxHandler.endElement("", "", elementName);
        // Every closed element counts as one progress unit and is a cancellation point.
        reportProgress();
    }

    /**
     * Writes an empty element that carries only an error-id pointing to the error recorded in meta
     * info.
     */
    public void writeSimpleItem(String elementName, String nameAttrValue, int errorNum, Exception error) throws SAXException {
        flushDeferredItems();

        if (nameAttrValue != null)
            sharedAttributesHolder.addAttribute("", "", "name", "", nameAttrValue);
        // Falls back to toString when the exception has no usable message, so the error text is
        // never empty.
        String errorMsg = error.getMessage();
        if (errorMsg == null || errorMsg.length() == 0)
            errorMsg = error.toString();
        String errorId = metaInfo.writeError(errorNum, errorMsg);
        sharedAttributesHolder.addAttribute("", "", "error-id", "", errorId);

        saxHandler.startElement("", "", elementName, sharedAttributesHolder);
        saxHandler.endElement("", "", elementName);
        sharedAttributesHolder.clear();
        reportProgress();
    }

    public void writeSimpleItem(String elementName, String nameAttrValue, String value) throws SAXException {
        flushDeferredItems();

        if (nameAttrValue != null)
            sharedAttributesHolder.addAttribute("", "", "name", "", nameAttrValue);

        saxHandler.startElement("", "", elementName, sharedAttributesHolder);
        // value must be non-null; callers pass only non-null values.
        saxHandler.characters(value.toCharArray(), 0, value.length());
        saxHandler.endElement("", "", elementName);
        sharedAttributesHolder.clear();
        reportProgress();
    }

    public void writeError(int number, String summary) {
        metaInfo.writeGeneralError(number, summary);
    }

    public void markMaxCountReached(int count) {
        metaInfo.markMaxCountReached(count);
    }

    /**
     * The fields in this object hold the data necessary for building an XML tag
     * for a data item returned from the Green system, but deferred because it
     * pertains to a model subject to meta-info processing (reporting errors).
     * 
     */
    public static class DeferredWriteData {
        /**
         * Fields are read directly by the enclosing Context, which is the only place these objects
         * are created.
         */
        private CoreNode loc;
        private CoreNode metaTreeLoc;
        private String elementName;
        private String nameAttrValue;

        private DeferredWriteData(CoreNode loc, CoreNode metaTreeLoc, String elementName, String nameAttrValue) {
            this.loc = loc;
            this.metaTreeLoc = metaTreeLoc;
            this.elementName = elementName;
            this.nameAttrValue = nameAttrValue;
        }
    }
}
