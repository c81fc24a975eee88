/*
 * About-dialog tab that lists applied updates as plain text grouped by type. getComponent returns
 * at once with a read-only text area showing a loading message and starts a SwingWorker. The
 * worker builds a fresh PlainDocument off the event thread through loadUpdateDetails, and done()
 * swaps it into the text area on the event thread. loadUpdateDetails collects the whole report in
 * a StringWriter, using writeSubHeader and addSpacer for layout, and inserts it with one call. The
 * tab is offered only when the UpdateManager reports that some update has been applied.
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
    private UpdateManager updateManager;

    /**
     * Platform line separator, used for every line break in the report.
     */
    final String lineSep = System.getProperty("line.separator");

    public UpdateAboutTab(final UpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    public boolean shouldShow() {
        return updateManager.haveAnyUpdatesBeenApplied();
    }

    public String getTitle() {
        return "Update Info";
    }

    public Component getComponent() {
        JPanel updateDetailsPanel = new JPanel();
        updateDetailsPanel.setLayout(new BoxLayout(updateDetailsPanel, BoxLayout.X_AXIS));
        updateDetailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        updateDetailsPanel.setVisible(false);
        JTextArea detailInfoTextArea = new JTextArea();
        detailInfoTextArea.setLineWrap(true);
        detailInfoTextArea.setWrapStyleWord(true);
        detailInfoTextArea.setEditable(false);
        detailInfoTextArea.setBackground(updateDetailsPanel.getBackground());
        final JScrollPane detailInfoSP = new JScrollPane(detailInfoTextArea);
        updateDetailsPanel.add(detailInfoSP);
        detailInfoTextArea.setText("Loading information...");

        // load the update details in the background
        new LoadUpdateSwingWorker(detailInfoTextArea).execute();

        // The panel is returned before loading finishes; the placeholder text stays until done()
        // replaces the document.
        return updateDetailsPanel;
    }

    /**
     * Builds the document on a worker thread so that reading update info does not block the event
     * thread.
     */
    private class LoadUpdateSwingWorker extends SwingWorker<Document, Void> {

        private JTextArea textArea;

        private LoadUpdateSwingWorker(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        protected Document doInBackground() throws Exception {
            final Document document = new PlainDocument();
            loadUpdateDetails(document);
            return document;
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any failure from doInBackground wrapped in an ExecutionException;
                // it is swallowed here, so the loading message remains.
                final Document newDoc = get();
                textArea.setDocument(newDoc);
            } catch (Exception ignored) {
            }
        }
    }

    private void loadUpdateDetails(Document doc) {
        try {
            // doInBackground always passes a new PlainDocument, whose length is 0, so this removes
            // nothing there.
            doc.remove(0, doc.getLength());
        } catch (BadLocationException ignored) {
        }

        try {
            if (updateManager != null && updateManager.haveAnyUpdatesBeenApplied()) {
                final StringWriter writer = new StringWriter();
                final UpdateInfoCollection collection = updateManager.getUpdateInfo();
                // Parallel arrays: types[i] is printed under keys[i], so Drivers entries go under
                // "Drivers".
                UpdateType types[] = new UpdateType[]{UpdateType.Patch, UpdateType.Drivers};
                String keys[] = new String[]{"Patches", "Drivers"};
                for (int i = 0; i < types.length; i++) {
                    final List<UpdateInfo> infos = collection.getSortedUpdateInfoOfType(types[i]);
                    // Reverses the returned list in place, so entries print in the opposite of the
                    // sorted order; the list must therefore be modifiable.
                    Collections.reverse(infos);
                    final Iterator iterator = infos.iterator();
                    // The heading is written only when the group has at least one entry, so empty
                    // groups leave no trace in the report.
                    writeSubHeader(iterator.hasNext(), writer, keys[i]);
                    while (iterator.hasNext()) {
                        // Each Patch or Drivers entry must be a DescriptionBasedUpdateInfo; any
                        // other type throws and is handled by the outer catch.
                        final DescriptionBasedUpdateInfo descriptionBasedUpdateInfo = (DescriptionBasedUpdateInfo) iterator.next();
                        writer.write("Update \"");
                        writer.write(descriptionBasedUpdateInfo.getDescription());
                        writer.write("\"");
                        writer.write(lineSep);
                        writer.write("    Applied at ");
                        writer.write(descriptionBasedUpdateInfo.getDateApplied());
                        writer.write(lineSep);
                        writer.write("Notes:");
                        writer.write(lineSep);
                        writer.write(descriptionBasedUpdateInfo.getNotes());
                        // One patch "Fix A" yields its heading line, Update "Fix A", an indented
                        // Applied at line, Notes:, the notes text, then two line separators.
                        addSpacer(writer);
                    }
                }

                types = new UpdateType[]{UpdateType.LangPack};
                keys = new String[]{"Language Packs"};
                for (int i = 0; i < types.length; i++) {
                    // Language packs print in the unsorted order returned by getUpdateInfoOfType.
                    final Iterator iterator = collection.getUpdateInfoOfType(types[i]).iterator();
                    writeSubHeader(iterator.hasNext(), writer, keys[i]);
                    while (iterator.hasNext()) {
                        final LangPackUpdateInfo langPackUpdateInfo = (LangPackUpdateInfo) iterator.next();
                        writer.write("Version: \"");
                        writer.write(langPackUpdateInfo.getVersion());
                        writer.write("\"");
                        writer.write(lineSep);
                        writer.write("Language \"");
                        writer.write(langPackUpdateInfo.getLangPackLanguage());
                        writer.write("\"");
                        writer.write(lineSep);
                        writer.write("    Applied at ");
                        writer.write(langPackUpdateInfo.getDateApplied());
                        addSpacer(writer);
                    }
                }

                types = new UpdateType[]{ UpdateType.Image, UpdateType.Help};
                keys = new String[]{"Graphics Libraries","Help Updates"};
                for (int i = 0; i < types.length; i++) {
                    final Iterator iterator = collection.getUpdateInfoOfType(types[i]).iterator();
                    writeSubHeader(iterator.hasNext(), writer, keys[i]);
                    while (iterator.hasNext()) {
                        // Image and Help entries share the VersionBasedUpdateInfo layout and print
                        // only the version and the date.
                        final VersionBasedUpdateInfo imageUpdateInfo = (VersionBasedUpdateInfo) iterator.next();
                        writer.write("Version \"");
                        writer.write(imageUpdateInfo.getVersion());
                        writer.write("\"");
                        writer.write(lineSep);
                        writer.write("    Applied at ");
                        writer.write(imageUpdateInfo.getDateApplied());
                        addSpacer(writer);
                    }
                }


                // The report is inserted only after every group is written, so an exception midway
                // discards all partial text and leaves just the error line.
                doc.insertString(doc.getLength(), writer.toString(), null);
            } else {
                // Reached when updateManager is null or reports no applied updates.
                doc.insertString(doc.getLength(), "No update information available.", null);
            }

        } catch (Exception e) {
            // Failures are shown in the tab instead of propagating to the worker, so done() still
            // installs the document.
            try {
                doc.insertString(doc.getLength(), "Error reading update information.  " + e.getMessage(), null);
            } catch (BadLocationException ignored) {
            }
        }
    }

    /**
     * includeHeader lets callers pass iterator.hasNext() directly. A header line is dashes plus
     * the group name, for example "---------- Patches".
     */
    private void writeSubHeader(boolean includeHeader, final StringWriter writer, final String subHeader) {
        if (includeHeader) {
            writer.write("---------- " + subHeader);
            writer.write(lineSep);
        }
    }

    /**
     * Two separators end an entry, leaving one blank line before the next.
     */
    private void addSpacer(final StringWriter writer) {
        writer.write(lineSep);
        writer.write(lineSep);
    }

}
