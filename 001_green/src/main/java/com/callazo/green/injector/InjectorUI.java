/*
 * Wires the window to ModuleInjector: the constructor creates an InjectorPanel with build and open
 * callbacks and shows it blank. Opening a file loads CSV data and the clipping into
 * ModuleInjector.clipper and then shows the parameter panel; building hands the field values to
 * the clipper and runs ModuleInjector.go() on a new thread. The panel and message buffer are
 * static so outputText and getSelectedPort can be called from any class or thread once the
 * constructor has run.
 */
package com.callazo.green.injector;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.proxy.library.LibraryInvalidException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class handles setup of the InjectorPanel and defines the button action methods.
 */
public class InjectorUI {
    private static final String CSV_FILE = "config.csv";

    /**
     * Collects messages posted before the output area exists; it becomes the area's starting text
     * in showOpenPanel.
     */
    private static String outputAreaText = "";
    private static InjectorPanel panel;

    public static String getSelectedPort(){
        for(JRadioButtonMenuItem item : panel.getPortRadioButtons()){
            if (item.isSelected()) return item.getText();
        }
        // Fallback when no port item is selected, for example when no serial ports were found:
        // /dev/ttyS0 on Linux, COM1 elsewhere.
        return CJProduct.isOsLinux() ? "/dev/ttyS0" : "COM1";
    }

    public static void outputText(final String message){
        // The update is posted to the event thread, so worker threads can call this; the message
        // goes to the output area when it exists and to the buffer otherwise.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                JTextArea outputArea = panel.getOutputArea();
                if(outputArea != null){
                    outputArea.append(message + "\n");
                }else{
                    outputAreaText += message + "\n";
                }
            }
        });
    }

    public InjectorUI(){
        InjectorPanel.Action<Object> buildAction = new InjectorPanel.Action<Object>(){
            public void doAction(Object param){
                doBuild();
            }
        };

        InjectorPanel.Action<File> openAction = new InjectorPanel.Action<File>(){
            public void doAction(File param) {
                doFileopen(param);
            }
        };

        panel = new InjectorPanel(buildAction, openAction);

        panel.showEmptyPanel();
    }

    /**
     * Reads every field in order, so the value list matches csvParData rows by index, then
     * disables the fields; the download worker later re-enables the editable ones.
     */
    public void doBuild(){
        panel.disableBuildButton();

        List<String> values = new ArrayList<String>();
        
        for (JTextField field : panel.getTextFields()) {
            String value = field.getText();
            field.setEnabled(false);    // by disabling, the color is different after build, making it apparent which fields can be accessed
            values.add(value);
        }

        ModuleInjector.clipper.extractInputValues(values);

        Runnable worker = new Runnable(){
            public void run() {
                // ModuleInjector.go() runs off the event thread; only success enables Download and
                // Modstat.
                if (ModuleInjector.go()) {
                    panel.enableModstatAndDownloadButtons();
                    InjectorUI.outputText("Build complete.  Choose next action.");
                } else {
                    InjectorUI.outputText("*** Build failed ***");
                }
            }
        };

        new Thread(worker).start();
    }

    /**
     * A missing file only shows a dialog, leaving the Open item enabled for another try.
     */
    public void doFileopen(File file){
        if (!file.exists()){
            try{
                JOptionPane.showMessageDialog(panel, "\"" + file.getCanonicalPath() + "\" does not exist");
            }catch(IOException e){
                // ignore
            }
            return;
        }

        panel.disableOpenMenuItem();

        try {
            String filePath = file.getPath();
            Reader reader = null;

            // Looks for config.csv inside the chosen file opened as a zip; if that throws
            // IOException, config.csv in the working directory is tried, and if neither is found
            // no CSV data is loaded.
            try {
                ZippedFile zipFile = new ZippedFile(filePath);
                reader = zipFile.getReader(CSV_FILE);
            } catch (IOException e) {
                try {
                    reader = new FileReader(CSV_FILE);
                } catch (FileNotFoundException e1) {
                    // ignore
                }
            }

            if (reader != null) {
                ModuleInjector.clipper.loadCsvData(reader);
            }

            // The clipping is imported and the field map built after the CSV data, whether or not
            // CSV data was found.
            ModuleInjector.clipper.importClipping(filePath);
            ModuleInjector.clipper.buildFieldMap();
        } catch (LibraryInvalidException e) {
            outputText(e.getMessage());
        } catch (IOException e) {
            outputText(e.getMessage());
        }

        // The panel is shown even after a load error, with the error text already in the output.
        panel.showOpenPanel(outputAreaText);
    }
}
