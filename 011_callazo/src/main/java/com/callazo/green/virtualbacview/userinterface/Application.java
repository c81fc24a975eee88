/*
 * Starts the desktop program: main builds an Application, and start sets the native look and feel,
 * creates the Foundation, registers this object as its observer, builds the frame, HTML viewer,
 * action director and menu, then starts the Foundation. The observer callbacks drive the rest.
 * startComplete restores saved settings, shows the frame with a canvas and runs the restart
 * action. startError shows a dialog and ends the process. stopComplete saves the window position,
 * row count and serial port. Closing the window goes through the ExitGrunt rather than letting
 * Swing dispose the frame.
 */
package com.callazo.green.virtualbacview.userinterface;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.common.ui.LookAndFeelManager;
import com.callazo.green.virtualbacview.foundation.Foundation;
import com.callazo.green.virtualbacview.foundation.VirtualBacview;
import com.callazo.green.virtualbacview.foundation.grunts.ExitGrunt;
import com.callazo.green.virtualbacview.userinterface.actions.ActionDirector;
import com.callazo.green.virtualbacview.userinterface.actions.RestartAction;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Class which is the entry point to the Virtual BACview application.
 */
public class Application implements Foundation.FoundationObserver {
	public static void main(String[] commandLineArguments) {
		Application application = new Application();
		application.start(commandLineArguments);
	}

	private BacviewFrame bacviewFrame;
	private Foundation foundation;
	private InternationalizationLord internationalizationLord;
	final static private String PREFERENCES_KEY = "virtualbacview";
	private ActionDirector actionDirector;
	private HTMLViewer htmlViewer;

	private void start(String[] commandLineArguments) {

		/*
		 * First - adjust the look and feel to match the native operating system
		 */
		internationalizationLord = new InternationalizationLord();
		try {
			// If the native look and feel cannot be set, the exception is swallowed and the
			// default Swing look stays.
			LookAndFeelManager.setLookAndFeel(LookAndFeelManager.NATIVE_LAF);
		} catch (Exception e) {
		}

		/*
		 * Create the Foundation which is the foundation and structure of the
		 * program.  The rest of the program is build upon this structure.
		 */

		foundation = new Foundation(internationalizationLord);
		// Registration happens before foundation.start below, so callbacks raised during start can
		// reach this object.
		foundation.addFoundationObserver(this, true);
		bacviewFrame = new BacviewFrame("Virtual BACview");
		htmlViewer = new HTMLViewer(null);
		actionDirector = new ActionDirector(foundation, bacviewFrame, htmlViewer, internationalizationLord);
		bacviewFrame.initMenu(actionDirector, internationalizationLord);
		// With DO_NOTHING_ON_CLOSE the frame stays open on close, and HandleWindowClose sends the
		// request to stop() instead.
		bacviewFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		bacviewFrame.addWindowListener(new HandleWindowClose());
		bacviewFrame.setBackground(Color.BLACK);
		setDefaultWindowPreferences();
		Container appContainer = bacviewFrame.getContentPane();
		appContainer.setLayout(new BorderLayout());

		// When no serial ports exist, startError shows the message and calls System.exit, so
		// foundation.start is never reached.
		if (VirtualBacview.getCommPortIdentifiers().isEmpty()) {
			startError(internationalizationLord.getCurrentApplicationLanguageInfo().getText("virtualbacview.connection.nocommportsfound.message"));
		}

		foundation.start(internationalizationLord.getCurrentApplicationLanguageInfo());
	}

	private void stop() {
		((ExitGrunt) foundation.getGruntDirector().getGrunt(ExitGrunt.class)).exit();
	}

	private void setDefaultWindowPreferences() {
		bacviewFrame.setSize(800,600);
          // Center the application on the screen
          Dimension SS = bacviewFrame.getToolkit().getScreenSize();
          Dimension CS = bacviewFrame.getSize();
          // Centers the frame. For example, a 1920x1080 screen and the 800x600 frame give a
          // location of ((1920-800)/2, (1080-600)/2) = (560, 240).
          bacviewFrame.setLocation((SS.width-CS.width)/2, (SS.height-CS.height)/2);
	}

	private class HandleWindowClose extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			stop();
		}
	}

	private void savePreferences() {
		// The preference node comes from this class's package, and the key strings here must match
		// those read back in restorePreferences.
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		Point p = bacviewFrame.getLocation();

		prefs.putInt("virtualbacview window x", p.x);
		prefs.putInt("virtualbacview window y", p.y);
		prefs.putInt("virtualbacview row count", foundation.getVirtualBacview().getRowCount());
		CommPortIdentifier commPortIdentifier = foundation.getVirtualBacview().getCommPort();
		// The port name is written only when a port is set, so any name saved earlier stays in
		// place otherwise.
		if (commPortIdentifier != null) {
			prefs.put("virtualbacview comm port", commPortIdentifier.getName());
		}

	}

	private void restorePreferences() {
		Preferences prefs = Preferences.userNodeForPackage(getClass());

		// With no saved value, the current location is used, which is the centered position from
		// setDefaultWindowPreferences.
		int x = prefs.getInt("virtualbacview window x", bacviewFrame.getLocation().x);
		int y = prefs.getInt("virtualbacview window y", bacviewFrame.getLocation().y);

		int rowCount = prefs.getInt("virtualbacview row count", foundation.getVirtualBacview().getDefaultRowCount());
		CommPortIdentifier defaultCommPort = foundation.getVirtualBacview().getDefaultCommPort();
		// If there is neither a saved name nor a default port, a blank name is passed on to
		// setCommPort.
		String commPortName = prefs.get("virtualbacview comm port", defaultCommPort != null ? defaultCommPort.getName() : "");

		bacviewFrame.setLocation(x, y);
		foundation.getVirtualBacview().setRowCount(rowCount);
		foundation.getVirtualBacview().setCommPort(commPortName);
	}

	public void startError(String errorMessage) {
		JOptionPane.showMessageDialog(bacviewFrame,
				errorMessage,
				"ERROR",
				JOptionPane.ERROR_MESSAGE);
		// The modal dialog blocks until it is dismissed, then the process ends with status 101.
		System.exit(101);
	}

	public void startComplete() {
		// Restoring runs before the canvas is built and sizeFrame is called, so the row count is
		// already set when those run.
		restorePreferences();
		ApplicationIconUtility applicationIconUtility = new ApplicationIconUtility("logo_virtualbacview");
		bacviewFrame.setIconImages(applicationIconUtility.getIcons());
		// The canvas is not kept in a field; its constructor receives the frame and the
		// foundation.
		new BacviewCanvas(bacviewFrame, foundation);
		bacviewFrame.sizeFrame();
		bacviewFrame.setVisible(true);
		// Runs the RestartAction that the action director returns for its class.
		startVirtualBacview();

	}

	public void startVirtualBacview() {
		((RestartAction) actionDirector.getAction(RestartAction.class)).restart();
	}

	public void stopComplete() {
		savePreferences();
	}

	public static HashMap<String, String> getHelpTranslations() {
		HashMap<String, String> helpMap = new HashMap<String, String>();

		// Looks for bin/classes/VirtualBacviewHelp.properties under the process's working
		// directory.
		File propertyFile = new File(System.getProperty("user.dir") + File.separator + "bin" + File.separator + "classes", "VirtualBacviewHelp.properties");

		// A missing file gives an empty map. If load throws an IOException, the trace is printed
		// and the map comes back without any entries.
		if (propertyFile.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(propertyFile);
				Properties properties = new Properties();
				properties.load(fileInputStream);
				Enumeration<Object> enumeration = properties.keys();
				while (enumeration.hasMoreElements()) {
					// The String cast holds because Properties.load only stores string keys.
					String key = (String) enumeration.nextElement();
					String value = properties.getProperty(key);

					helpMap.put(key, value);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return helpMap;
	}

}
