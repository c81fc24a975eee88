/*
 * Supplies an about-dialog tab that lists applied updates as plain text. getComponent builds a
 * panel with a read-only, word-wrapping text area showing a placeholder, then starts a
 * SwingWorker. The worker's background step calls loadUpdateDetails to fill a new PlainDocument,
 * and its done() swaps that document into the text area on the event thread. loadUpdateDetails
 * writes patches and drivers in reversed sorted order, then language packs, graphics libraries and
 * help updates, each group headed only when it has entries.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.entries.DescriptionBasedUpdateInfo;
import com.callazo.green.update.entries.LangPackUpdateInfo;
import com.callazo.green.update.entries.UpdateInfo;
import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.entries.VersionBasedUpdateInfo;

import java.awt.Component;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class UpdateAboutTab implements CJAboutDialog.Tab {

    /**
     * Source of all update data; shouldShow and loadUpdateDetails both ask it whether any updates
     * have been applied.
     */
    private UpdateManager updateManager;

    /**
     * Platform line separator, used for every line break in the generated text.
     */
    final String lineSep = System.getProperty("line.separator");


    public UpdateAboutTab(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    public boolean shouldShow() {
        return updateManager.haveAnyUpdatesBeenApplied();
    }

    public String getTitle() {
        return "Update Info";
    }

    @SuppressWarnings({"unchecked"})
    public Component getComponent() {
        JPanel updateDetailsPanel = new JPanel();
        updateDetailsPanel.setLayout(new BoxLayout(updateDetailsPanel, BoxLayout.X_AXIS));
        updateDetailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        updateDetailsPanel.setVisible(false);

        JTextArea detailInfoTextArea = new JTextArea();
        detailInfoTextArea.setLineWrap(true);
        detailInfoTextArea.setWrapStyleWord(true);
        detailInfoTextArea.setEditable(false);
        // Giving the area the panel's background makes the read-only text look like part of the
        // panel rather than an input field.
        detailInfoTextArea.setBackground(updateDetailsPanel.getBackground());

        JScrollPane detailInfoSP = new JScrollPane(detailInfoTextArea);

        updateDetailsPanel.add(detailInfoSP);

        // This placeholder stays visible until done() replaces the whole document, and stays for
        // good if get() throws there.
        detailInfoTextArea.setText("Loading information...");

        //Load the details in a background thread.
        (new LoadUpdateSwingWorker(detailInfoTextArea)).execute();

        return updateDetailsPanel;
    }

    /**
     * Builds the text into a document that no component holds yet, off the event thread, and
     * attaches it only in done(), which Swing runs on the event thread.
     */
    private class LoadUpdateSwingWorker extends SwingWorker<Document, Void> {
        private JTextArea textArea;

        private LoadUpdateSwingWorker(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        protected Document doInBackground() throws Exception {
            Document doc = new PlainDocument();
            loadUpdateDetails(doc);
            return doc;
        }

        @Override
        protected void done() {
            try {
                // get() returns the document built by doInBackground; any exception from it is
                // swallowed.
                Document newDoc = get();
                textArea.setDocument(newDoc);
            } catch (Exception e) {
                //Ignore
            }
        }
    }

    /**
     * Does not throw: a null manager or no applied updates gives one fallback sentence, and any
     * exception while rendering appends an error line instead.
     */
    private void loadUpdateDetails(Document doc) {
        //Remove any existing contents
        try {
            // For the new PlainDocument passed in by the worker, the length is 0, so this removes
            // nothing.
            doc.remove(0, doc.getLength());
        } catch (BadLocationException e) {
            //Ignore
        }

        //Render new contents
        try {
            if (updateManager != null && updateManager.haveAnyUpdatesBeenApplied()) {
                // All text is collected here and inserted into the document in a single call once
                // every group is written.
                StringWriter sw = new StringWriter();

                UpdateInfoCollection col = updateManager.getUpdateInfo();

                //write out the updates in order, with groupings:
                UpdateType[] updateTypes;
                String[] updateKeys;
                // Parallel arrays: updateKeys[i] is the heading for updateTypes[i], so both must
                // keep the same length and order.
                updateTypes = new UpdateType[]{UpdateType.Patch, UpdateType.Drivers};
                updateKeys = new String[]{"Patches", "Drivers"};

                for (int i = 0; i < updateTypes.length; i++) {
                    List<UpdateInfo> updates = col.getSortedUpdateInfoOfType(updateTypes[i]);
                    // Reverses the returned list in place, e.g. sorted [A, B, C] is printed as C,
                    // B, A.
                    Collections.reverse(updates);  //list with newest first
                    Iterator it = updates.iterator();
                    // The heading is written only when the group has at least one entry, so empty
                    // groups leave no text.
                    writeSubHeader(it.hasNext(), sw, updateKeys[i]);
                    while (it.hasNext()) {
                        // Any entry of another class throws ClassCastException here; the outer
                        // catch then prints only the error, and nothing written to sw so far
                        // reaches the document.
                        DescriptionBasedUpdateInfo ui = (DescriptionBasedUpdateInfo) it.next();
                        sw.write("Update \"");
                        sw.write(ui.getDescription());
                        sw.write("\"");
                        sw.write(lineSep);

                        sw.write("    Applied at ");
                        sw.write(ui.getDateApplied());
                        sw.write(lineSep);

                        sw.write("Notes:");
                        sw.write(lineSep);
                        sw.write(ui.getNotes());
                        // Each patch or driver entry yields a quoted description, an indented
                        // applied time, a Notes: line, the notes, then one blank line.
                        addSpacer(sw);
                    }
                }

                updateTypes = new UpdateType[]{UpdateType.LangPack};
                updateKeys = new String[]{"Language Packs"};
                for (int i = 0; i < updateTypes.length; i++) {
                    // This uses the unsorted getUpdateInfoOfType, so language packs are printed in
                    // the order the collection returns them.
                    Iterator it = col.getUpdateInfoOfType(updateTypes[i]).iterator();
                    writeSubHeader(it.hasNext(), sw, updateKeys[i]);
                    while (it.hasNext()) {
                        LangPackUpdateInfo ui = (LangPackUpdateInfo) it.next();
                        sw.write("Version: \"");
                        sw.write(ui.getVersion());
                        sw.write("\"");
                        sw.write(lineSep);
                        sw.write("Language \"");
                        sw.write(ui.getLangPackLanguage());
                        sw.write("\"");
                        sw.write(lineSep);
                        sw.write("    Applied at ");
                        sw.write(ui.getDateApplied());
                        // Unlike the patch entries, no separator follows the applied time before
                        // the spacer, so the spacer ends that line and leaves one blank line.
                        addSpacer(sw);
                    }


                }

                // Same parallel-array pairing as above; both types are cast to
                // VersionBasedUpdateInfo below.
                updateTypes = new UpdateType[]{UpdateType.Image, UpdateType.Help};
                updateKeys = new String[]{"Graphics Libraries", "Help Updates"};
                for (int i = 0; i < updateTypes.length; i++) {
                    Iterator it = col.getUpdateInfoOfType(updateTypes[i]).iterator();
                    writeSubHeader(it.hasNext(), sw, updateKeys[i]);
                    while (it.hasNext()) {
                        VersionBasedUpdateInfo ui = (VersionBasedUpdateInfo) it.next();
                        sw.write("Version \"");
                        sw.write(ui.getVersion());
                        sw.write("\"");
                        sw.write(lineSep);
                        sw.write("    Applied at ");
                        sw.write(ui.getDateApplied());
                        addSpacer(sw);
                    }
                }


                //Put the result into the document
                doc.insertString(doc.getLength(), sw.toString(), null);

            } else {
                doc.insertString(doc.getLength(), "No update information available.", null);
            }
        } catch (Exception e) {
            try {
                // The message is appended after anything already in doc; a null exception message
                // is concatenated as the text "null".
                doc.insertString(doc.getLength(), "Error reading update information.  " + e.getMessage(), null);
            } catch (BadLocationException ble) {
                //Ignore
            }
        }
    }

    /**
     * For example, text "Drivers" with content writes "---------- Drivers" followed by a line
     * separator.
     */
    private void writeSubHeader(boolean hasContent, StringWriter sw, String text) {
        if (hasContent) {
            sw.write("---------- " + text);
            sw.write(lineSep);
        }
    }

    /**
     * The first separator ends the entry's last line, and the second adds a blank line between
     * entries.
     */
    private void addSpacer(StringWriter sw) {
        sw.write(lineSep);
        sw.write(lineSep);
    }
}
