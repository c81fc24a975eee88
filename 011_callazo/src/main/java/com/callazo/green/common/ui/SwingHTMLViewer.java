/*
 * Shows help pages in a non-modal Swing dialog. A file path given to displayHelpFileAtAddress
 * becomes a "file:" URL. displayHTML hides any earlier dialog and has setupUI build a fresh dialog
 * with a read-only editor pane, sized from the constructor's Dimension. It then loads the page,
 * adds Verdana style rules to the page's stylesheet and shows the dialog centred on its owner.
 * setupUI reads languageInfo for the title, so the second constructor or languageInfoChanged must
 * have set it before a page is shown.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class SwingHTMLViewer extends HTMLViewer implements InternationalizationObserver {
    /**
     * Each block starts with spaces so that "selector" plus constant forms one rule, e.g. ".toc
     * {font-size: 9px; ...}".
     */
    private static final String VERDANA_SIZE_9 = "  {font-size: 9px;  font-family: \"Verdana\";   } ";
    private static final String VERDANA_SIZE_10 = "  {font-size: 10px;  font-family: \"Verdana\";     } ";
    private static final String VERDANA_SIZE_14 = "  {font-size: 14px;  font-family: \"Verdana\";    } ";
    private JDialog dialog;
    private JEditorPane editorPane;
    private LanguageInfo languageInfo ;
    private Dimension size;

    public SwingHTMLViewer(HashMap translations,Dimension size) {
        super(translations);
        this.size = size ;
    }

    public SwingHTMLViewer(LanguageInfo languageInfo, String prefix, HashMap translations,Dimension size) {
        super(prefix, translations);
        this.size = size ;
        this.languageInfo = languageInfo ;
    }

    @Override
    public boolean displayHelpFileAtAddress(String address, Component parentWindow) {
        // Once "file:" is prepended the string never starts with a space, so a space is always
        // added: "/help/a.html" becomes " file:/help/a.html". trim() in displayHTML removes it
        // again before the URL is parsed.
        address = "file:" + address;
        if (!address.startsWith(" ")){
            address = " " + address;
        }
        boolean result ;
        try {
            result = displayHTML(parentWindow, address);
        } catch (IOException ioe) {
            result = false;
        }
        return result ;
    }

    private boolean displayHTML(Component parentWindow, String helpPageString) throws IOException {
        // Only the last dialog is kept, and it is hidden; each call then builds a new one.
        if(dialog!=null)
            dialog.setVisible(false);
        setupUI(parentWindow) ;
        editorPane.setPage(new URL(helpPageString.trim()));
        // The rules go into the stylesheet of the document setPage produced, so they only reach
        // that page.
        addStylesToDocument((HTMLDocument)editorPane.getDocument());
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);
        return true ;
    }

    private void setupUI(Component parent) {
        // Create a dialog with a text area inside it.
    	
    	if (parent instanceof JDialog) {
    		dialog  = new JDialog((JDialog)parent, false);
    	}
    	else {
    		dialog  = new JDialog((JFrame)parent, false);
    	}
        dialog.setTitle(languageInfo.getText("help-title"));
        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        dialog.getContentPane().add(new JScrollPane(editorPane));
        dialog.setSize(size);
    }

    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        // Only dialogs built afterwards pick up the new title; an open dialog keeps its old one.
        this.languageInfo = languageInfo ;
    }

    /**
     * Headings and the index heading get 14px, indexatoz gets 10px, and every other class gets
     * 9px.
     */
    private void addStylesToDocument(HTMLDocument doc) {
        StyleSheet s = doc.getStyleSheet();
        s.addRule(".bodytext"+VERDANA_SIZE_9); // normal
        s.addRule(".tablebodytext"+VERDANA_SIZE_9); // normal table
        s.addRule("ul.listbullet"+VERDANA_SIZE_9); // list
        s.addRule("ul.listbullet"+VERDANA_SIZE_9); // list
        s.addRule("ul.tablelistbullet"+VERDANA_SIZE_9); // table list
        s.addRule("li.tablelistbullet"+VERDANA_SIZE_9); // table list
        s.addRule("li.listbullet-nospace"+VERDANA_SIZE_9);
        s.addRule("uli.listbullet-nospace"+VERDANA_SIZE_9);
        s.addRule("li.tablelistbullet-nospace"+VERDANA_SIZE_9);
        s.addRule("ul.tablelistbullet-nospace"+VERDANA_SIZE_9);
        s.addRule(".bold"+VERDANA_SIZE_9); // bold
        s.addRule(".tableboldtext"+VERDANA_SIZE_9); // bold table
        s.addRule(".relateditem"+VERDANA_SIZE_9); // related topic links
        s.addRule(".listbullet"+VERDANA_SIZE_9); // list
        s.addRule("li.listbullet"+VERDANA_SIZE_9); // list
        s.addRule(".listbullet-nospace"+VERDANA_SIZE_9);
        s.addRule(".heading1"+VERDANA_SIZE_14); // heading 1
        s.addRule(".heading2"+VERDANA_SIZE_14); // heading 2
        s.addRule(".heading3"+VERDANA_SIZE_14); // heading 3
        s.addRule(".heading4"+VERDANA_SIZE_14); // heading 4
        s.addRule(".heading5"+VERDANA_SIZE_14); // heading 5
        s.addRule(".heading6"+VERDANA_SIZE_14); // heading 6
        s.addRule(".indexatoz"+VERDANA_SIZE_10); // index atoz
        s.addRule(".indexheading"+VERDANA_SIZE_14); // index heading
        s.addRule(".index1"+VERDANA_SIZE_9); // index1
        s.addRule(".index2"+VERDANA_SIZE_9); // index2
        s.addRule(".index3"+VERDANA_SIZE_9); // index3
        s.addRule(".indexlink"+VERDANA_SIZE_9); // index links
        s.addRule(".toc"+VERDANA_SIZE_9); // toc
    }
}
