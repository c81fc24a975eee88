/*
 * Builds a lvl5 status page by running InteropStatParamPage.xsl over the "<equipment>_status.xml"
 * entry of the equipment or driver archive, and returns the transform output as text.
 * getActionInfo points a "status" facet of the "properties" action at status/lvl5/<base>_status
 * plus the JSP suffix. Every failure reaches the caller as InvalidGCPNodeException.
 */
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

public class StatusPageBuilder_lvl5 implements PageBuilder {
	private static final CJTrace trace = new CJTrace(StatusPageBuilder_lvl5.class);

    public boolean sendError() {
		return true;
	}

	/**
	 * For example, "pump" maps to status/lvl5/pump_status plus the JSP suffix, under the system
	 * directory.
	 */
	public ActionInfo getActionInfo(String baseFileName) {
		StringBuffer filePath = new StringBuffer("status");

		filePath.append(File.separator);
		filePath.append("lvl5");
		filePath.append(File.separator);
		filePath.append(baseFileName);
		filePath.append("_status");
		URLUtilities.addJSPSuffix(filePath);

		File file = new File(Core.getSystemDirectory(), filePath.toString());

		return new JspActionInfo("properties", "default", "default", "status", PlatformUtility.makePortablePath(file), false, "lvl5");
	}

	public String generatePage(CoreNode gcpNode, String equipmentName) throws InvalidGCPNodeException {        
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		String equipmentFilePath = "";
		// An absent type reads as "", so only a case-insensitive "CDRV" selects the drivers folder
		// and the ".driver" file. Any other type uses the equipment file path.
		String type = gcpNode.getAttribute(CoreNode.GCP_TYPE, "");

		try	{
			if (type.equalsIgnoreCase("CDRV"))
				equipmentFilePath = "drivers" +File.separator +equipmentName + ".driver";
			else
				equipmentFilePath = EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);
	
			String xslFileName = CJProduct.xmlfilesDir +File.separator +"xsl"+File.separator+"lvl5"+File.separator+"InteropStatParamPage.xsl";
			String statusXMLFileName = equipmentName + "_status.xml";
	
			ZippedFile zip = new ZippedFile(Core.getSystemDirectory().getCanonicalPath() +File.separator +equipmentFilePath);

			// A missing archive is reported as a "Driver" or "Control program" file, according to
			// the type.
			if (!zip.exists()) {
				String typeName = type.equalsIgnoreCase("CDRV") ? "Driver" : "Control program";
				throw new InvalidGCPNodeException(typeName +" file \"" + equipmentFilePath + "\" does not exist on disk");
			}

			try	{
				// An IOException here or while transforming falls to the outer catch, after the
				// finally block has closed the archive.
				InputStream statusXMLInStream = zip.getInputStream(statusXMLFileName);
				
				try {
					XslTransformer.transform(statusXMLInStream, xslFileName, output);
				} catch (TransformerConfigurationException e) {
					// Transformer errors are logged only when general tracing is on, and they are
					// rethrown without the original exception attached.
					if(trace.general) trace.error("Transformer Configuration error",e);
					throw new InvalidGCPNodeException("Transformer Configuration error");
				} catch (TransformerException e) {
					if(trace.general) trace.error("Transformation failed.",e);
					throw new InvalidGCPNodeException("Transformation failed.");
				}
			} catch (InvalidGCPNodeException e) {
				// Transform failures are printed here and then passed on to the caller.
				e.printStackTrace();
				throw e;
			} finally {
				zip.close();
			}
	
		} catch (IOException e) {
			// Covers failures in resolving the canonical path, opening the archive and reading the
			// entry.
			String msg = "Failed to get the " + equipmentName + " stream from the .equipment file";
			if(trace.general) trace.error(msg, e);
			throw new InvalidGCPNodeException(msg);
		}
		
		// The bytes are decoded with the platform default charset.
		return output.toString();
	}
}
