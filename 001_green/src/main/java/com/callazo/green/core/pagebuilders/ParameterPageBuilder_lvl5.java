package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.xml.XslTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * This class will generate the parameters.jsp file for devices
 */

public final class ParameterPageBuilder_lvl5 implements PageBuilder {
	
    private static final CJTrace trace = new CJTrace(ParameterPageBuilder_lvl5.class);
    
    @Override
    public boolean sendError()
    {
        return true;
    }

    @Override
	public ActionInfo getActionInfo(String baseFileName)
    {
        // Relative path parameters/lvl5/<base>_parameters plus the JSP suffix, under the system
        // directory.
        StringBuffer filePath = new StringBuffer("parameters");
        filePath.append(File.separator);
        filePath.append("lvl5");
        filePath.append(File.separator);
        filePath.append(baseFileName);
        filePath.append("_parameters");
        URLUtilities.addJSPSuffix(filePath);
        final File file = new File(Core.getSystemDirectory().getAbsolutePath(), filePath.toString());
        return new JspActionInfo("properties", "default", "default", "parameters", PlatformUtility.makePortablePath(file), false, "lvl5");
    }

    /**
     * This generates a page containing the device parameters by transforming the
     * equipment's parameters XML with an XSL stylesheet.
     * @param gcpNode to Use for page generation.  Its type decides whether a driver or
     *                control program file is read.
     * @param equipmentName The name of the equipment body to generate a page for
     * @return The contents of the generated file
     * @throws com.callazo.green.core.pagebuilders.InvalidGCPNodeException if the file is missing or the transformation fails
     */
    @Override
	public String generatePage(CoreNode gcpNode, String equipmentName) throws InvalidGCPNodeException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
    	String equipmentFilePath =  "";
        // Defaults to "" when the attribute is absent, which selects the equipment path below.
        String type = gcpNode.getAttribute(CoreNode.GCP_TYPE, "");
        
        try {
        	
        	// Driver nodes read from drivers/<name>.driver; everything else reads from the
        	// equipment file path.
        	if(type.equalsIgnoreCase("CDRV")) {
				equipmentFilePath = "drivers" + File.separator + equipmentName +".driver";
			} else {
				equipmentFilePath = EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);
			}
        	    	
        	String xslFileName = CJProduct.xmlfilesDir + File.separator
        			+ "xsl" + File.separator + "lvl5" + File.separator + "InteropStatParamPage.xsl";
        	// The entry read from inside the zip archive.
        	String paramXMLFileName = equipmentName + "_parameters.xml" ;  	
        	
			ZippedFile zip = new ZippedFile(Core.getSystemDirectory().getCanonicalPath() + File.separator + equipmentFilePath);

			// Missing archives are reported by type instead of surfacing as an IOException.
			if (!zip.exists()) {								
				String typeName = type.equalsIgnoreCase("CDRV") ? "Driver" : "Control program";
				throw new InvalidGCPNodeException(typeName + " file \"" + equipmentFilePath + "\" does not exist on disk");
			}
			try {
				// An IOException opening the entry is caught by the outer handler and reported as
				// a stream failure.
				InputStream paramXMLInStream = zip.getInputStream(paramXMLFileName);
				try {
					XslTransformer.transform(paramXMLInStream, xslFileName, output);
				} catch (TransformerConfigurationException e) {
					if (trace.general) trace.error("Transformer Configuration error", e);
					throw new InvalidGCPNodeException("Transformer Configuration error");
				} catch (TransformerException e) {
					if (trace.general) trace.error("Transformation failed.", e);
					throw new InvalidGCPNodeException("Transformation failed.");
				}
			}
			finally {
				// Runs on every path, including the transform exceptions above.
				zip.close();
			}
		}
		catch(IOException e) {
			String msg = "Failed to get the " + equipmentName + " stream from the .equipment file";            
			if(trace.general) trace.error(msg,e);
            // Only the message is passed on; the cause is traced but dropped.
            throw new InvalidGCPNodeException(msg);
		}

        // Uses the platform default charset.
        return output.toString();
    }
}
