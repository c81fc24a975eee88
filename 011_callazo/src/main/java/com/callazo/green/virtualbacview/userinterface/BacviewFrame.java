/*
 * Builds the application window's black-and-white menu bar and sizes the window to fit its content
 * on screen. initMenu creates the File and Help menus from language resources and registers each
 * menu as an internationalization observer; on a language change, MyMenu pushes the new language
 * to its children, then re-pads their icons so labels stay aligned. sizeFrame packs the frame to
 * its content's preferred size, then either caps the height to the screen or centers the frame
 * vertically. The custom UI classes and the explicit color calls together keep every menu, popup
 * and item white on black.
 */
package com.callazo.green.virtualbacview.userinterface;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.virtualbacview.userinterface.actions.AboutAction;
import com.callazo.green.virtualbacview.userinterface.actions.ActionDirector;
import com.callazo.green.virtualbacview.userinterface.actions.ExitAction;
import com.callazo.green.virtualbacview.userinterface.actions.HelpAction;
import com.callazo.green.virtualbacview.userinterface.actions.RestartAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicMenuBarUI;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicMenuUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class BacviewFrame extends JFrame {
    public BacviewFrame(String title) {
        super(title);
    }

    /**
     * Reads the current language once and passes it to every menu and item. Only the Help menu is
     * icon-padded here; File items get spacer icons only when a later language change calls
     * languageInfoChanged.
     */
    public void initMenu(ActionDirector actionDirector, InternationalizationLord internationalizationLord) {
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        JMenuBar menuBar = new JMenuBar();
        //custom UI paints the entire menu bar black
        menuBar.setUI(new BasicMenuBarUI(){
            // Fills the whole bar with black instead of the default painting, so the bar stays
            // black whatever its background property holds.
            public void paint(Graphics g, JComponent c) {
                g.setColor(Color.black);
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
        });

        //file menu
        MyMenu menu = new MyMenu(languageInfo, "virtualbacview.menu.title.file", "virtualbacview.menu.mnemonic.file");
        internationalizationLord.addInternationalizationObserver(menu, true);

        MyMenuItem myMenuItem = new MyMenuItem(actionDirector.getAction(RestartAction.class), languageInfo, 1);
        menu.add(myMenuItem);

        myMenuItem = new MyMenuItem(actionDirector.getAction(ExitAction.class), languageInfo, 1);
        menu.add(myMenuItem);

        menuBar.add(menu);

        //help menu
        menu = new MyMenu(languageInfo, "virtualbacview.menu.title.help", "virtualbacview.menu.mnemonic.help");
        internationalizationLord.addInternationalizationObserver(menu, true);

        myMenuItem = new MyMenuItem(actionDirector.getAction(HelpAction.class), languageInfo, 3);
        menu.add(myMenuItem);

        myMenuItem = new MyMenuItem(actionDirector.getAction(AboutAction.class), languageInfo, 1);
        menu.add(myMenuItem);

        // Must run after both items are added, because it pads only the items already present in
        // the menu.
        menu.spaceChildrensIcon();

        menuBar.add(menu);

        //set the menu
        setJMenuBar(menuBar);

        menuBar.setBackground(Color.black);
        menuBar.setForeground(Color.white);
        menuBar.setBorderPainted(false);
    }

    /**
     * pack sizes the frame from its content's preferred size, so content should be in place before
     * this is called.
     */
    public void sizeFrame() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        //size the frame to the preferred size
        pack();

        //limit the frame's height to make sure we fit on the screen
        if (getHeight() > screenSize.height) {
            //get the scroll pane.
            JScrollPane scrollPane = null;

            // If several scroll panes are present, the last one found wins; with none, the width
            // is left as packed.
            Component[] childComponents = getContentPane().getComponents();
            for(Component component : childComponents) {
                if (component instanceof JScrollPane) {
                    scrollPane = (JScrollPane)component;
                }
            }

            // add on the vertical scroll bar's width
            setSize(getWidth() + (scrollPane != null ? scrollPane.getVerticalScrollBar().getWidth() : 0), screenSize.height - 40);
            //move the frame to the top of the screen
            setLocation(getX(), 10);
        }
        else {
            //center the frame vertically
            int yPosition = (screenSize.height - getHeight()) / 2;

            setLocation(getX(), yPosition);
        }

        // Lays the content out again after setSize or setLocation, before repainting.
        validate();
        repaint();
    }

    /**
     * Menu whose own colors, selection colors and popup colors are all forced to a white-on-black
     * scheme.
     */
    private class MyMenu extends  InternationalizedMenu {
        public MyMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey) {
            super(languageInfo, resourceKey, mnemonicResourceKey);
            setUI(new MyMenuUI());

            //eventhough we have a custom UI, we need to make sure our color's are set appropriately
            setForeground(Color.white);
            setBackground(Color.black);
            setBorderPainted(false);
            setOpaque(true);

            //force the popups to honor the background settings too..
            getPopupMenu().setUI(new MyPopupMenuUI());
            getPopupMenu().setBackground(Color.black);
            getPopupMenu().setBorder(BorderFactory.createLineBorder(Color.white));
        }

        /**
         * selectionBackground and selectionForeground are the colors BasicMenuUI uses to highlight
         * the selected menu, which gives an inverted black-on-white highlight.
         */
        private class MyMenuUI extends BasicMenuUI {
            public MyMenuUI() {
                selectionBackground = Color.white;
                selectionForeground = Color.black;

                MyMenu.this.setForeground(Color.white);
                MyMenu.this.setBackground(Color.black);
            }
        }

        /**
         * Instantiated when the popup's UI is set in the MyMenu constructor, so its constructor
         * reapplies the owning menu's colors at that point.
         */
        private class MyPopupMenuUI extends BasicPopupMenuUI {
            public MyPopupMenuUI() {
                MyMenu.this.setOpaque(true);
                MyMenu.this.setForeground(Color.white);
                MyMenu.this.setBackground(Color.black);
            }
        }

        /**
         * Children are updated before the menu itself, and re-spacing runs last so it measures the
         * icons present after the update.
         */
        public void languageInfoChanged(LanguageInfo languageInfo) {
            //update the language information and space their icons appropriately
            Component[] components = getMenuComponents();

            for(Component component : components) {
                if (component instanceof InternationalizedMenuItem) {
                    InternationalizedMenuItem childMenuItem = (InternationalizedMenuItem)component;
                    childMenuItem.languageInfoChanged(languageInfo);
                }
                else if (component instanceof InternationalizedMenu) {
                    InternationalizedMenu childMenu = (InternationalizedMenu)component;
                    childMenu.languageInfoChanged(languageInfo);
                }
            }

            super.languageInfoChanged(languageInfo);

            // reset the spacing icons
            spaceChildrensIcon();
        }

        /**
         * Example: items with 16x12 and 10x20 icons give a 16x20 spacer, because width and height
         * are maximized separately. Spacers stay assigned and count as icons on later calls, so
         * the spacer size never shrinks. If no item has an icon, nothing changes.
         */
        public void spaceChildrensIcon() {
            Component[] components = getMenuComponents();

            //determine the biggest icon for the children components
            Dimension biggestIconDimension = new Dimension();
            for(Component component : components) {
                if (component instanceof JMenuItem) {
                    JMenuItem childMenuItem = (JMenuItem)component;

                    if (childMenuItem.getIcon() != null) {
                        if (childMenuItem.getIcon().getIconHeight() > biggestIconDimension.height) {
                            biggestIconDimension.height = childMenuItem.getIcon().getIconHeight();
                        }
                        if (childMenuItem.getIcon().getIconWidth() > biggestIconDimension.width) {
                            biggestIconDimension.width = childMenuItem.getIcon().getIconWidth();
                        }
                    }
                }
            }

            //if we know the width and height of the image, then create a spacer icon for all children without an icon
            if (biggestIconDimension.width > 0 && biggestIconDimension.height > 0){
                // One transparent ARGB image is shared by every item that has no icon, so their
                // text lines up with items that do.
                ImageIcon iconSpacer = new ImageIcon(
                    new BufferedImage(biggestIconDimension.width, biggestIconDimension.height, BufferedImage.TYPE_INT_ARGB));

                for(Component component : components) {
                    if (component instanceof JMenuItem){
                        JMenuItem childMenuItem = (JMenuItem)component;
                        if (childMenuItem.getIcon() == null) {
                            childMenuItem.setIcon(iconSpacer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Menu item using the same white-on-black scheme as MyMenu; the style value is passed to the
     * superclass unchanged.
     */
    private class MyMenuItem extends  InternationalizedMenuItem {
        public MyMenuItem(InternationalizedAbstractAction action, LanguageInfo languageInfo, int style) {
            super(action, languageInfo, style);

            init();
        }

        /**
         * The UI is installed before the colors are set, so the explicit colors apply to the
         * custom UI.
         */
        private void init() {
            setUI(new MyMenuItemUI());

            //eventhough we have a custom UI, we need to make sure our color's are set appropriately
            setForeground(Color.white);
            setBackground(Color.black);
            setBorderPainted(false);
            setOpaque(true);
        }

        /**
         * Gives menu items the same black-on-white selection highlight that MyMenuUI gives menus.
         */
        private class MyMenuItemUI extends BasicMenuItemUI {
            public MyMenuItemUI() {
                selectionBackground = Color.white;
                selectionForeground = Color.black;

                MyMenuItem.this.setForeground(Color.white);
                MyMenuItem.this.setBackground(Color.black);
            }
        }
    }
}
