/*
 * Switches the Swing look and feel through UIManager and keeps the last one set in a static field.
 * setLookAndFeel applies the requested class only when os.name contains "Windows" and falls back
 * to the cross-platform look and feel elsewhere. The Metal and cross-platform setters reset the
 * Metal theme first. doesFileChooserHaveShortcutsAlready reads the stored look and feel to decide
 * whether file chooser shortcuts are already present.
 */
package com.callazo.green.common.ui;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.synth.SynthLookAndFeel;

public class LookAndFeelManager {
    public static final String WINDOWS_LAF = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    public static final String METAL_LAF = "javax.swing.plaf.metal.MetalLookAndFeel";
    public static final String MOTIF_LAF = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
    /**
     * Both values are read once, when the class loads, for whatever platform the program runs on.
     */
    public final static String NATIVE_LAF = UIManager.getSystemLookAndFeelClassName();
    public final static String CROSS_PLATFORM_LAF = UIManager.getCrossPlatformLookAndFeelClassName();


    final static public String JGOODIES_WIN_LAF = "com.jgoodies.looks.windows.WindowsLookAndFeel";
    final static public String PLASTIC_LAF = "com.jgoodies.looks.plastic.PlasticLookAndFeel";
    /**
     * The fully qualified class name of the Plastic XP look and feel.
     */
    final static public String PLASTICXP_LAF = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";
    final static public String PLASTIC3D_LAF = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";

    /**
     * Captured when the class loads and updated only on the Windows branch of setLookAndFeel, so
     * the other setters leave it pointing at the earlier look and feel.
     */
    public static LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();

    public LookAndFeelManager() {
    }

    public static void setLookAndFeel(String lookAndFeel) throws IllegalAccessException,
                                                                 UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException {

        String osName = System.getProperty("os.name");
        if (osName.contains("Windows")) {
                   UIManager.setLookAndFeel(lookAndFeel);
                   currentLookAndFeel = UIManager.getLookAndFeel();
        } else {
            setLookAndFeelToCrossPlatform();
        }
    }

    public static LookAndFeel getCurretLookAndFeel() {
        return currentLookAndFeel;
    }

    public static void setLookAndFeelToMetal() throws IllegalAccessException,
                                                                 UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException {
        // Setting the default theme before installing Metal replaces any custom Metal theme set
        // earlier.
        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
        UIManager.setLookAndFeel(METAL_LAF);
    }

    public static void setLookAndFeelToCrossPlatform() throws IllegalAccessException,
                                                                 UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException{
        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
        UIManager.setLookAndFeel(CROSS_PLATFORM_LAF);
    }

    /**
     * @return   true if the current LAF has file chooser shortcuts, otherwise false
     */
    public static boolean doesFileChooserHaveShortcutsAlready() {
        LookAndFeel currentLookAndFeel = getCurretLookAndFeel();

        // Compares exact classes, so only Metal or Synth themselves give false; a subclass of
        // either gives true.
        return currentLookAndFeel.getClass() != MetalLookAndFeel.class &&
               currentLookAndFeel.getClass() != SynthLookAndFeel.class;
    }

}
