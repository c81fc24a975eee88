/*
 * Shows a borderless dialog holding a logo, which is built from a logo id, an image file or an
 * image URL. Each constructor hands its component to setupUI and then makes the dialog visible.
 * setupUI fits the dialog to the logo, makes it transparent where the screen allows, and centers
 * it on the screen. Callers can later move it over another component or dispose of it.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.CJLogo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;

public class SplashScreen {

    private static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);
    private JDialog dialog;

    public SplashScreen(CJLogo.LogoId logoID) {
        setupUI(new CJLogo(logoID));
        dialog.setVisible(true);
    }

    public SplashScreen(File logoFile) {
        ImageIcon icon = new ImageIcon(logoFile.getAbsolutePath());
        JLabel label = new JLabel(icon);
        setupUI(label);
        dialog.setVisible(true);
    }

    public SplashScreen(URL url){
        ImageIcon icon = new ImageIcon(url);
        JLabel label = new JLabel(icon);
        setupUI(label);
        dialog.setVisible(true);
    }

    private void setupUI(JComponent logoComponent) {
        dialog = new JDialog();
        dialog.setUndecorated(true);
        dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        dialog.setSize(600, 700);
        setTransparentBackground(dialog, logoComponent);

        dialog.getContentPane().add(logoComponent);
        // pack resizes the dialog to the logo's preferred size, replacing the 600x700 set above.
        dialog.pack();


        // Centering must follow pack, because center reads the dialog's current size.
        center(dialog);
    }

    private void setTransparentBackground(JDialog dialog, JComponent component) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        // The backgrounds are made fully transparent (alpha 0) only when the default screen
        // supports per-pixel translucency; otherwise they keep their defaults.
        if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
            dialog.setBackground(TRANSPARENT_COLOR);
            component.setBackground(TRANSPARENT_COLOR);
        }
    }

    /**
     * Example: with a 1920x1080 screen and a 400x300 window, the window goes to (760, 390).
     */
    public void center(Component C) {
        // Get the size of the screen
        Dimension SS = C.getToolkit().getScreenSize();
        // Get the size of the window
        Dimension CS = C.getSize();

        // Move the window
        C.setLocation((SS.width - CS.width) / 2, (SS.height - CS.height) / 2);
    }

    public void centerOnThis(Component onThis){
        onThis.getToolkit().getScreenSize();
        Dimension spashScreenSize = getDialog().getSize();
        Dimension onThisComponentSize = onThis.getSize();
        // The difference is negative when the splash is larger than onThis; the dialog then starts
        // above and left of onThis, but their centers still match. Example: onThis at (100,100)
        // sized 800x600 with a 400x300 splash gives (300,250).
        Dimension sizeDifference = new Dimension(onThisComponentSize.width-spashScreenSize.width, onThisComponentSize.height-spashScreenSize.height);
        getDialog().setLocation(onThis.getLocation().x+sizeDifference.width/2, onThis.getLocation().y+sizeDifference.height/2);

    }

    public void dispose() {
        dialog.dispose();
    }

    public JDialog getDialog(){
        return dialog;
    }


}
