package com.callazo.green.common;

import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CJLogo extends JPanel
{
   /**
    * The toString value of a LogoId is looked up as a classpath resource, and the package-private
    * constructor limits new IDs to this package.
    */
   public static class LogoId extends Constant
   {
      LogoId(String path)
      {
         super(path);
      }
   }
   
   public final static LogoId SITEBUILDER_LOGO    = new LogoId("/resources/general/logo_jedi.jpg");   
   public final static LogoId WEBSERVER_LOGO      = new LogoId("/resources/general/logo_server.jpg");   
   public final static LogoId VIEWBUILDER_LOGO    = new LogoId("/resources/general/logo_viewbuilder.jpg");   
   public final static LogoId LOGICBUILDER_LOGO   = new LogoId("/resources/general/logo_logicbuilder.jpg");   
   public final static LogoId VIRTUALBACVIEW_LOGO = new LogoId("/resources/general/logo_virtualbacview.jpg");
   
   public CJLogo(LogoId logoId)
   {
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      setAlignmentX(CENTER_ALIGNMENT);

      URL imageURL = getClass().getResource(logoId.toString());

      if (imageURL != null)
      {
         ImageIcon logoImage = new ImageIcon(imageURL);

         JLabel logoLabel = new JLabel(logoImage);

         logoLabel.setLayout( new BoxLayout( logoLabel, BoxLayout.Y_AXIS ) );

         JPanel innerPanel = new JPanel();
         innerPanel.setLayout( new BoxLayout( innerPanel, BoxLayout.X_AXIS ) );
         innerPanel.setOpaque( false );
         
         String copyright = CJProduct.isInited() ? CJProduct.getCopyright() : "";
         
         JLabel copyrightLabel = new JLabel(copyright);
         
         copyrightLabel.setForeground(Color.LIGHT_GRAY);
         copyrightLabel.setOpaque(false);

         innerPanel.add(Box.createHorizontalGlue());
         innerPanel.add( copyrightLabel );
         innerPanel.add( Box.createRigidArea(new Dimension(5, 0)) );
         
         logoLabel.add(Box.createVerticalGlue());
         logoLabel.add(innerPanel);
         logoLabel.add( Box.createRigidArea( new Dimension(0, 5) ) );
         
         add( logoLabel );
      }
      else
         add(Box.createRigidArea( new Dimension(420, 304)) );

      // Pins the minimum size to the preferred size so the layout cannot shrink the logo.
      setMinimumSize(getPreferredSize());
   }
}
