package com.callazo.green.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CJLogo extends JPanel {

    /**
     * Wraps a resource path in a Constant; getLogoImage looks up the resource named by its
     * toString() text.
     */
    public static class LogoId extends Constant{
        LogoId(String path){
            super(path);
        }

        protected LogoId() {
            super();
        }

        public ImageIcon getLogoImage(){
        	// getResource resolves relative to LogoId's class, so these paths start with "/" to be
        	// absolute on the classpath. A missing resource yields null, not an exception.
        	URL imageURL = getClass().getResource(toString());
        	if(imageURL != null)
        		return new ImageIcon(imageURL);
        	else
        		return null;
        }
    }
	public static final LogoId SITEBUILDER_LOGO = new LogoId("/resources/general/logo_jedi.png");
	public static final LogoId WEBSERVER_LOGO = new LogoId("/resources/general/logo_server.png");
	public static final LogoId VIEWBUILDER_LOGO = new LogoId("/resources/general/logo_viewbuilder.png");
    public static final LogoId LOGICBUILDER_LOGO = new LogoId("/resources/general/logo_logicbuilder.png");
    public static final LogoId VIRTUALBACVIEW_LOGO = new LogoId("/resources/general/logo_virtualbacview.png");
    public static final LogoId PERMISSIONSKEYBUILDER_LOGO = new LogoId("/resources/general/logo_permissionskeybuilder.png");
    public static final LogoId TESTNBALANCE_LOGO = new LogoId("/resources/general/logo_testnbalance.png");
    public static final LogoId EQUIPMENTBUILDER_LOGO = new LogoId("/resources/general/logo_equipmentbuilder.png");
    public static final LogoId FACTORY_TOOL_LOGO = new LogoId("/resources/general/logo_factorydownloadtool.png");
	
    public static final LogoId SITEBUILDER_SPLASH = new LogoId("/resources/general/splash_jedi.png");
    public static final LogoId VIEWBUILDER_SPLASH = new LogoId("/resources/general/splash_viewbuilder.png");
    public static final LogoId LOGICBUILDER_SPLASH = new LogoId("/resources/general/splash_logicbuilder.png");
    public static final LogoId PERMISSIONSKEYBUILDER_SPLASH = new LogoId("/resources/general/splash_permissionskeybuilder.png");
    public static final LogoId TESTNBALANCE_SPLASH = new LogoId("/resources/general/splash_testnbalance.png");    
    public static final LogoId EQUIPMENTBUILDER_SPLASH = new LogoId("/resources/general/splash_equipmentbuilder.png");
    public static final LogoId FACTORY_TOOL_SPLASH = new LogoId("/resources/general/splash_factorydownloadtool.png");
    
	public CJLogo(String resourcePath){
        ImageIcon logoImage = null;
        if(resourcePath != null){
        	// A missing resource only prints a message, and the panel is still built with the
        	// blank placeholder.
        	InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
        	if(inputStream == null){
        		System.out.println("Could not find input stream resource for image: " + resourcePath);
        	}else{
        		BufferedImage image = null;
        		try{
        			image = ImageIO.read(inputStream);
        			logoImage = new ImageIcon(image);
        		}catch(Exception e){
        			// Read failures are printed and leave logoImage null, which also gives the
        			// placeholder.
        			e.printStackTrace();
        		}
        	}
        }
        initialize(logoImage);
    }

    public CJLogo(LogoId logoId) {
    	ImageIcon logoImage = null;
        if(logoId != null){
        	logoImage = logoId.getLogoImage();
        }
        initialize(logoImage);
    }
    
    private void initialize(ImageIcon logoImage){
    	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(.5f);

        if(logoImage != null){
	        JLabel logoLabel = new JLabel(logoImage);
	        // Giving the label its own vertical BoxLayout lets the components added to it be drawn
	        // over the image.
	        logoLabel.setLayout(new BoxLayout(logoLabel, BoxLayout.Y_AXIS));
	
	        JPanel innerPanel = new JPanel();
	        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
	        innerPanel.setOpaque(false);
	
	        String copyright = CJProduct.isInited() ? CJProduct.getCopyright() : "";
	        JLabel copyrightLabel = new JLabel(copyright);
	        copyrightLabel.setForeground(Color.LIGHT_GRAY);
	        copyrightLabel.setOpaque(false);
	
	        innerPanel.add(Box.createHorizontalGlue());
	        innerPanel.add(copyrightLabel);
	        innerPanel.add(Box.createRigidArea(new Dimension(5, 0)));
	
	        logoLabel.add(Box.createVerticalGlue());
	        logoLabel.add(innerPanel);
	        logoLabel.add(Box.createRigidArea(new Dimension(0, 5)));
	
	        add(logoLabel);
        }else{
        	// Without an image, a rigid area keeps the panel at a fixed 420 by 304 pixels.
        	final int LOGO_HEIGHT = 304;
        	add(Box.createRigidArea(new Dimension(420, LOGO_HEIGHT)));
        }

        //do not allow the logo to ever go smaller than its natural width/height
        setMinimumSize(getPreferredSize());
    }
}
