// Example (not part of the product, not in the build): opens the shared dialogs that no program
// of the tree opens, the library pieces of 011. Run it from target/classes, on a display:
//   java --add-opens java.desktop/sun.print.resources=ALL-UNNAMED -cp ".:../lib/*" ../../examples/ShowDialogs.java find|tip FILE.tips|plugins|tracer|wizard|print
import com.callazo.green.common.foundation.languages.*;
import com.callazo.green.common.foundation.tipofday.*;
import com.callazo.green.common.ui.*;
import com.callazo.green.common.foundation.print.*;
import com.callazo.green.common.ui.print.dialog.PrintDialog;
import java.awt.*;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;
import java.util.Locale;
import javax.swing.*;

public class ShowDialogs {
    public static void main(String[] a) throws Exception {
        ResourceLordInstance lord = new ResourceLordInstance();   // reads <cwd>/resources/langpacks/*.pack
        // Must run before LanguageInfo is built on it.
        lord.initialize();
        final LanguageInfo li = new LanguageInfo(lord, new LanguageFontRelation(new Font("Dialog", Font.PLAIN, 12), Locale.ENGLISH));
        // Swing components are created and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                JFrame frame = new JFrame("Host");   // closing it ends the example
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(300, 200); frame.setLocation(0, 0); frame.setVisible(true);
                // Any other word opens only the host frame.
                switch (a[0]) {
                case "find": {   // the host searches its own lines and hands each match and the end of the search to the dialog
                    final String[] lines = {"AHU-1 supply air temperature", "AHU-1 return air temperature", "VAV-3 zone temperature", "Boiler-2 supply water temperature"};
                    final FindReplaceDialog<Integer> find = new FindReplaceDialog<>(frame, true, true, false, false, li, ShowDialogs.class);
                    find.show(new FindReplaceDialog.FindReplaceDialogInteraction<Integer>() {
                        public void performSearch(String s, boolean c, boolean m) {   // s comes lowercased unless c
                            for (int i = 0; i < lines.length; i++) {
                                // Lowercases the line when the search ignores case, so it is
                                // compared with the lowercased s.
                                String line = c ? lines[i] : lines[i].toLowerCase();
                                // A match is keyed by its line index, and the original text of the
                                // line is shown.
                                if (m ? line.equals(s) : line.contains(s)) find.foundAMatch(i, lines[i], false);
                            }
                            find.searchComplete();
                        }
                        public List performReplace(List<Integer> l, String s, String r, boolean c) {
                            for (int i : l) {
                                // "(?i)" makes the replace ignore case, as the search did; quote
                                // and quoteReplacement keep regex characters in s and "$" or "\"
                                // in r literal. For example, s "ahu" and r "RTU" turn "AHU-1
                                // supply air temperature" into "RTU-1 supply air temperature".
                                lines[i] = lines[i].replaceAll((c ? "" : "(?i)") + java.util.regex.Pattern.quote(s), java.util.regex.Matcher.quoteReplacement(r));
                                System.out.println("line " + (i + 1) + ": " + lines[i]);
                            }
                            find.searchComplete();   // a replace, too, runs until the host reports it done
                            // Hands back the line indexes that were replaced.
                            return l;
                        }
                        // Lines are numbered from 1 for display; the key is the 0-based index.
                        public void resultsSelected(Integer i) { System.out.println("selected line " + (i + 1) + ": " + lines[i]); }
                        public void resultsDoubleClicked(Integer i) {}
                        // Closing the dialog ends the process.
                        public void closed() { System.exit(0); }
                        public void displayHelp(java.awt.Window w) {}
                    });
                    break;
                }
                case "tip":
                    // a[1] names the tip file, so "tip" needs a second argument.
                    TipOfTheDay tips = new TipOfTheDay(new File(a[1]), new HTMLTipInfoInteraction("example-tips", 1), new HTMLTipFactory(li, "Example"));
                    new HTMLTipOfTheDayDialog(tips).show(frame, li, true);
                    break;
                case "plugins": {
                    com.callazo.green.common.foundation.plugin.PluginLord lord2 = new com.callazo.green.common.foundation.plugin.PluginLord(() -> "Example", new com.callazo.green.common.foundation.plugin.PluginLord.PluginInteraction() {
                        public void reportPluginError(com.callazo.green.common.foundation.plugin.PluginInfo p, Throwable t) { t.printStackTrace(); }
                        public void pluginInstalled(com.callazo.green.common.foundation.plugin.PluginInfo p) { System.out.println("installed " + p); }
                        public void pluginUninstalled(com.callazo.green.common.foundation.plugin.PluginInfo p) {}
                        public void pluginInstaniated(com.callazo.green.common.foundation.plugin.PluginInfo p) {}
                        // Every plugin class offered is loaded.
                        public boolean shouldLoadPlugin(Class c) { return true; }
                    });
                    // Calls the action directly, with no event, to open the dialog.
                    new com.callazo.green.common.ui.plugin.ConfigurePluginsAction(frame, lord2, li, ".plugin", new SimpleInternationalizedText("plugins-configure-title")).actionPerformed(null);
                    break;
                }
                case "tracer":   // as the console's "trace on" does
                    com.callazo.green.common.trace.TracerFrame.startTracer();
                    new com.callazo.green.common.CJTrace(ShowDialogs.class).error("An example fault in the trace");
                    break;
                case "wizard": {
                    final SwingWizardDialog wizard = new SwingWizardDialog(frame, () -> {}, "Add a Controller");
                    // The steps array is created before the loop, so the first step's next() can
                    // reach steps[1], which is built later.
                    final SwingWizardDialog.WizardStep[] steps = new SwingWizardDialog.WizardStep[2];
                    for (int i = 0; i < 2; i++) {
                        // An effectively final copy of i for the inner classes.
                        final int n = i;
                        final JPanel panel = new JPanel();
                        panel.add(new JLabel(n == 0 ? "Step 1: name the controller" : "Step 2: choose its network"));
                        panel.add(n == 0 ? new JTextField("AHU-1", 12) : new JComboBox<>(new String[]{"BACnet/IP", "MS/TP"}));
                        steps[n] = new SwingWizardDialog.WizardStep() {
                            public void aboutToBeDisplayed() {}
                            public String getHelpID() { return "wizard-step-" + n; }
                            public java.awt.Component getComponent() { return panel; }
                            public void saveCurrentStepValues() {}
                            public com.callazo.green.common.foundation.WizardFoundationStep getWizardFoundationStep() {
                                return new com.callazo.green.common.foundation.WizardFoundationStep() {
                                    public void beginStep() {}
                                    // The first step moves on to the second; the second step
                                    // closes the wizard.
                                    public void next() { if (n == 0) wizard.setStep(steps[1]); else wizard.close(); }
                                    public void previous() { if (n == 1) wizard.setStep(steps[0]); }
                                    public void cancel() { wizard.close(); }
                                    public boolean isNextEnabled() { return true; }
                                    // Only the second step can go back.
                                    public boolean isPreviousEnabled() { return n == 1; }
                                    public boolean isCancelEnabled() { return true; }
                                };
                            }
                        };
                    }
                    wizard.setStep(steps[0]);
                    // show is called from a new thread, so this event-thread task returns at once.
                    new Thread(() -> wizard.show(420, 220)).start();
                    break;
                }
                case "print": {   // needs a print service, e.g. CUPS with a PDF printer
                    PrintableEx page = new PrintableEx() {
                        // Starts at 1 and keeps whatever setPrintScale last set.
                        double scale = 1;
                        public String getName() { return "example"; }
                        public void setPrintScale(double s) { scale = s; }
                        public double getPrintScale() { return scale; }
                        // A single page, 1 wide and 1 tall.
                        public int calculateNumberOfPages(Rectangle2D.Double b) { return 1; }
                        public int numberOfPagesWide(Rectangle2D.Double b) { return 1; }
                        public int numberOfPagesTall(Rectangle2D.Double b) { return 1; }
                        public Rectangle getBounds() { return new Rectangle(0, 0, 300, 200); }
                        public Rectangle getCurrentView() { return getBounds(); }
                        public void setClipping(boolean clip) {}
                        public void print(Graphics g, Rectangle2D.Double b, int i) {
                            // Drawn relative to the page area b. With a margin of 10, a 280 by 180
                            // rectangle ends at 290 and 190, inside the 300 by 200 bounds.
                            g.drawRect((int) b.x + 10, (int) b.y + 10, 280, 180);
                            g.drawString("example page", (int) b.x + 40, (int) b.y + 100);
                        }
                    };
                    PrintingEditor editor = new PrintingEditor(new PrintingService(), page, 1.0, li);
                    PrintDialog dialog = new PrintDialog(frame, li, editor);
                    // Initialized only after the dialog exists, because the dialog is built from
                    // the editor and the editor then needs the dialog.
                    editor.initialize(dialog);
                    dialog.setVisible(true);   // its preview button opens the print preview
                    break;
                }
                }
            } catch (Exception e) { e.printStackTrace(); System.exit(1); }
        });
    }
}
