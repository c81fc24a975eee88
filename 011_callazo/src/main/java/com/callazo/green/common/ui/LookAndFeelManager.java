/*
 * Installs a Swing look and feel through UIManager and remembers the one set by setLookAndFeel, so
 * other code, such as the file chooser check, can ask which is active. On systems that are neither
 * Windows nor macOS the requested name is ignored and the cross-platform look and feel is
 * installed instead. The Metal, Nimbus and cross-platform setters reset the Metal theme to its
 * default before switching. Only the Windows/macOS branch of setLookAndFeel refreshes
 * currentLookAndFeel.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.CJProduct;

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
     * Both are asked of UIManager once, when the class is loaded, and depend on the running
     * platform.
     */
    public static final String NATIVE_LAF = UIManager.getSystemLookAndFeelClassName();
    public static final String CROSS_PLATFORM_LAF = UIManager.getCrossPlatformLookAndFeelClassName();

    public static final String JGOODIES_WIN_LAF = "com.jgoodies.looks.windows.WindowsLookAndFeel";
    public static final String PLASTIC_LAF = "com.jgoodies.looks.plastic.PlasticLookAndFeel";
    public static final String PLASTICXP_LAF = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";
    public static final String PLASTIC3D_LAF = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";
    public static final String NIMBUS_LAF = "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";


    /**
     * Captured at class load; being public and non-final, any code can also reassign it.
     */
    public static LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();

    public static void setLookAndFeel(String lookAndFeel) throws IllegalAccessException, UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException {

        // Any OS other than Windows or macOS takes this branch whatever name was passed.
        if (!CJProduct.isOsWindows() && !CJProduct.isOsMacOSX()){
            setLookAndFeelToCrossPlatform();
        } else {
            // An unknown or unavailable class name makes this throw, for example
            // ClassNotFoundException; the exception reaches the caller and currentLookAndFeel
            // keeps its previous value.
            UIManager.setLookAndFeel(lookAndFeel);
            currentLookAndFeel = UIManager.getLookAndFeel();
        }

    }

    public static LookAndFeel getCurrentLookAndFeel() {
        return currentLookAndFeel;
    }

    public static void setLookAndFeelToMetal() throws IllegalAccessException, UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException {
        // Resetting the theme first means a custom Metal theme set earlier does not carry into the
        // newly installed look and feel.
        MetalLookAndFeel.setCurrentTheme( new DefaultMetalTheme() );
        UIManager.setLookAndFeel(METAL_LAF);
    }

    public static void setLookAndFeelToNimbus() throws IllegalAccessException, UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException {
        MetalLookAndFeel.setCurrentTheme( new DefaultMetalTheme() );
        UIManager.setLookAndFeel(NIMBUS_LAF);
    }

    public static void setLookAndFeelToCrossPlatform() throws IllegalAccessException, UnsupportedLookAndFeelException, InstantiationException, ClassNotFoundException {
        MetalLookAndFeel.setCurrentTheme( new DefaultMetalTheme() );
        UIManager.setLookAndFeel(CROSS_PLATFORM_LAF);
    }

    /**
     * Queries whether the current look and feel already provides the FileChooser shortcut buttons
     * (Metal and Synth do not).
     * @return true if the shortcut buttons are already provided, false if they have to be added
     */
    public static boolean doesFileChooserHaveShortcutsAlready(){
        // This local shadows the static field but reads the same value through the getter.
        LookAndFeel currentLookAndFeel = LookAndFeelManager.getCurrentLookAndFeel();
        // The classes are compared exactly, so a subclass of Metal or Synth counts as already
        // having the shortcuts.
        return currentLookAndFeel.getClass() != MetalLookAndFeel.class && currentLookAndFeel.getClass() !=  SynthLookAndFeel.class;
    }
}
