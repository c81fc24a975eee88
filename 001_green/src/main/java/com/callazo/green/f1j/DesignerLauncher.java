package com.callazo.green.f1j;

import com.callazo.green.common.launcher.Launcher;
import com.f1j.swing.designer.Designer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Entry point for the report designer. It prompts for a connection, logs in, opens the manager
 * window and then starts the Designer.
 */
public class DesignerLauncher extends Launcher {
	
    /**
     * Starts the Designer environment.  The user is first asked for the
     * URL, start location, user name and password; after logging in, the
     * Designer Manager and the Designer are launched.
     *
     * @param args passed on to the Designer.
     */
    public static void main(String args[]) {

        InputPanel panel = new InputPanel();

        int answer = JOptionPane.showOptionDialog(null, panel, "WebCTRL Report Design", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

        // A result of -1 means the dialog was closed without choosing. It exits with the same code
        // as Cancel.
        if ( (answer == JOptionPane.CANCEL_OPTION) || (answer == -1) ) {
            // user hit cancel
            System.exit(101);
        }

        String loc = panel.loc.getText();
        String url = panel.url.getText();
        String user = panel.user.getText();
        String pass = "";

        try {
            // If reading the password fails, an empty password is used, so login is still
            // attempted.
            pass = new String(panel.pass.getPassword());
        } catch (Exception ex) {
            pass = "";
        }


		// Parse the host
		if (url == null || url.equals("")) {
			// An empty URL falls back to the same default that is shown in the input field.
			url = "http://localhost";
		}
		else {
			if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
				// If it begins with http, assume the rest is correct
				if (url.indexOf("https://") == 0){
				}
			}
			else {
				url = "http://" + url;
			}
		}

		// Parse the location
		if (loc == null || loc.equals("")) {
			loc = "/trees/geographic";
		}

        try {
            // Failures here are ignored, so the login below still runs.
            ReportingManager.enableDeveloperMode(url, loc);
        } catch (Exception ex) {
        }

        // attempt to login with the account credentials given
        try {
            ReportingManager.login(user,pass);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            // This strips the RMI wrapper prefix so the dialog shows only the underlying message.
            String skipStuff = "java.rmi.RemoteException: ";

            if ( (msg != null) && msg.startsWith(skipStuff) ) {
                msg = msg.substring(skipStuff.length());
            }

            // A failed login does not stop the launch if the user chooses to continue.
            int failAnswer = JOptionPane.showConfirmDialog(null, "The login process into " + url + " failed:\r\n" + msg + "\r\nProceed anyway?", "Login Failed", JOptionPane.YES_NO_OPTION);

            if ( (failAnswer == JOptionPane.NO_OPTION) || (failAnswer == -1) ) {
                // user hit cancel
                System.exit(101);
            }
        }

        // prepare the DesignerManager.
        DesignerManager manager = new DesignerManager(loc);
        manager.addWindowListener(new DesignerWindowListener());

        ReportingManager.setManager(manager);

        // launch the Designer environment
        Designer.main(args);

		// Designer.main does not return the instance. This loop busy-polls without sleeping and
		// never ends if the field stays null.
		Designer designer = null;

		// wait until the Designer instance exists
		while (designer == null)
		{
			designer = getDesignerObject();
		}

		designer.addWindowListener(new DesignerWindowListener());

    }
    
    /**
     * This reads the static field "p" of Designer by reflection. Any failure returns null, which
     * keeps main polling.
     */
    private static Designer getDesignerObject(){
        
        Designer designer = null;
        
        try{
            
            Field designerField = Designer.class.getDeclaredField("p");
            
            designerField.setAccessible(true);
            
            designer = (Designer)designerField.get(null);
            
        } catch (Exception ex) {
            
            // Do nothing
        }
        
        return designer;
    }

    /*
     * Panel asking the user for the URL, location, user and password.
     */
    private static class InputPanel extends JPanel {

        JLabel locLabel  = new JLabel("Location:", JLabel.LEFT);
        JLabel urlLabel  = new JLabel("URL:", JLabel.LEFT);
        JLabel userLabel = new JLabel("User:", JLabel.LEFT);
        JLabel passLabel = new JLabel("Password:", JLabel.LEFT);
        JTextField url    = new JTextField("http://localhost", 20);
        JTextField loc    = new JTextField("/trees/geographic", 20);
        JTextField user   = new JTextField("", 20);
        JPasswordField pass = new JPasswordField("", 20);

        GridBagLayout layout =  new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints(); // used for GridBagLayout
        
        /**
         * Constructs an instance of this class.
         */
        public InputPanel() {

            url.setToolTipText("Enter the WebCTRL URL");
            loc.setToolTipText("Enter the start location path");

            setLayout(layout);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
            constraints.weightx = 0;
            add(Box.createVerticalStrut(5), constraints);

        // The url.
            add(urlLabel);
            constraints.weightx = 1;
            constraints.gridwidth = 1;
            // This gridheight of 2 is never reset, so every later row also uses it.
            constraints.gridheight = 2;
            layout.setConstraints(urlLabel, constraints); // This ensures the label will be vertically centered

            // Struts are added with the shared constraints object. Because GridBagLayout copies
            // constraints when a component is added, later edits to that object do not affect
            // components already added.
            add(Box.createHorizontalStrut(5), constraints); // This ensures there will be some space between the java.awt.Label and the java.awt.TextField
            add(url);

            constraints.weightx = 2;
            constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
            layout.setConstraints(url, constraints);

            constraints.weightx = 0;
            add(Box.createVerticalStrut(15), constraints);

        // The location.
            add(locLabel);
            constraints.weightx = 1;
            constraints.gridwidth = 1;
            layout.setConstraints(locLabel, constraints); // This ensures the label will be vertically centered

            add(Box.createHorizontalStrut(5), constraints); // This ensures there will be some space between the java.awt.Label and the java.awt.TextField
            add(loc);

            constraints.weightx = 2;
            constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
            layout.setConstraints(loc, constraints);       

            constraints.weightx = 0;
            add(Box.createVerticalStrut(15), constraints);

        // The user.
            add(userLabel);
            constraints.weightx = 1;
            constraints.gridwidth = 1;
            layout.setConstraints(userLabel, constraints); // This ensures the label will be vertically centered

            add(Box.createHorizontalStrut(5), constraints); // This ensures there will be some space between the java.awt.Label and the java.awt.TextField
            add(user);

            constraints.weightx = 2;
            constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
            layout.setConstraints(user, constraints);

            constraints.weightx = 0;
            add(Box.createVerticalStrut(15), constraints);

        // The password.
            add(passLabel);
            constraints.weightx = 1;
            constraints.gridwidth = 1;
            layout.setConstraints(passLabel, constraints); // This ensures the label will be vertically centered

            add(Box.createHorizontalStrut(5), constraints); // This ensures there will be some space between the java.awt.Label and the java.awt.TextField
            add(pass);

            constraints.weightx = 2;
            constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
            layout.setConstraints(pass, constraints);

            constraints.weightx = 0;
            add(Box.createVerticalStrut(15), constraints);

        }
    }

    /**
     * Provides a WindowListener object for the window events of the
     * Designer environment.  All events are ignored.
     */
    private static class DesignerWindowListener implements WindowListener {
        public DesignerWindowListener() {
        }

        public void windowActivated(WindowEvent e) {
            // ignore
        }

        public void windowClosed(WindowEvent e) {
        }

        public void windowClosing(WindowEvent e) {
            // ignore
        }

        public void windowDeactivated(WindowEvent e) {
        }

        public void windowDeiconified(WindowEvent e) {
        }

        public void windowIconified(WindowEvent e) {
        }

        public void windowOpened(WindowEvent e) {
        }
    }
}
