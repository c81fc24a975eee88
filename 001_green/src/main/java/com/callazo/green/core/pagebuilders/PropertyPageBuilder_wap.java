/*
 * Builds the source text of a WAP property JSP for one equipment's GCP node. The page is a header
 * include, a request attribute, one block per child of the node's "display" child, and a footer
 * include. Each block's text comes from its "text" child. Its template path comes from a "^#"
 * override in that text or from the definition's "propertytemplate" child. An override template
 * may first be extracted from the equipment archive onto disk. generatePage must run before
 * getBlockPath, because it sets pathToPropertiesFolder, which getBlockPath uses to shorten paths.
 * getActionInfo separately points the "properties" action at properties/wap/<base name> plus the
 * JSP suffix under the system directory.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.ResourceProcessor;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

public class PropertyPageBuilder_wap implements PageBuilder {
	private ResourceProcessor resourceProcessor = new ResourceProcessor();
	private static final CJTrace trace = new CJTrace(PropertyPageBuilder_wap.class);
	private String pathToPropertiesFolder;

    public boolean sendError() {
		return true;
	}

	/**
	 * For a base name such as "pump", the file is properties/wap/pump plus the JSP suffix under
	 * the system directory. It is registered with facet "view" and ui type "wap", and it is not
	 * disabled.
	 */
	public ActionInfo getActionInfo(String baseFileName) {
		StringBuffer filePath = new StringBuffer("properties");

		filePath.append(File.separator);
		filePath.append("wap");
		filePath.append(File.separator);
		filePath.append(baseFileName);
		URLUtilities.addJSPSuffix(filePath);

		File file = new File(Core.getSystemDirectory().getAbsolutePath(), filePath.toString());

		return new JspActionInfo("properties", "default", "default", "view", PlatformUtility.makePortablePath(file), false, "wap");
	}

	public String generatePage(CoreNode gcpNode, String equipmentName) throws InvalidGCPNodeException {
	    // With a system directory named "sys", this is "/sys/properties/wap/". Each call resets it
	    // before any block path is resolved.
	    pathToPropertiesFolder = "/" + Core.getSystemDirectory().getName() + "/properties/wap/";
		if(trace.detail) trace.info("creating property file using ui type=wap.");
		StringBuffer output = new StringBuffer();
		output.append(getHeader());


		// get the children of the display node
		List defChildren = null;
		// A missing display node, or any other failure reading it, stops the whole page with
		// InvalidGCPNodeException.
		try {
			defChildren = gcpNode.getChild("display").getChildren();
		} catch(Exception cnfex) {
			throw new InvalidGCPNodeException("The GCP Node given is missing the display node: " + cnfex.toString());
		}
		// Emitted once, before any block, so every included template runs after "freeSpace" is
		// already in request scope.
		output.append("<% pageContext.setAttribute(\"freeSpace\", new Integer(1800), PageContext.REQUEST_SCOPE);  %> \r\n\r\n");
		for(Iterator children = defChildren.iterator(); children.hasNext();) {
			// Each block is handled on its own, so any Throwable drops only that block and the
			// page still gets its footer. Text and path are resolved before the contribution
			// check, so an override template can be extracted even for a block that is left out.
			try {
				CoreNode microBlockNode = (CoreNode) children.next();
				CoreNode gcpBlock = microBlockNode.getCoreNodeAttribute(CoreNode.TARGET);
				String microBlockRefName = microBlockNode.getReferenceName();
				String blockText = getBlockText(gcpBlock, equipmentName);
				String blockPath = getBlockPath(blockText, gcpBlock, equipmentName);
				// only blocks that contribute to the property page get included
				if (PageBuilderHelper.contributeToPropertyPage(gcpBlock, "small")) {
					output.append(getMicroblockCode(gcpBlock, microBlockRefName, blockText, blockPath));
				}
			} catch( Throwable t ) {
				if( trace.verbose ) trace.info( "Error creating line in property file: " + t.toString() );
			}
		}

		output.append(getFooter());

		return output.toString();
	}

	private String getHeader() {
		return "<%@ include file=\"/_common/wap/includes/properties_header.jsp\" %>\r\n\r\n";
	}

	private String getFooter() {
		return "<%@ include file=\"/_common/wap/includes/properties_footer.jsp\" %>\r\n\r\n";
	}


	/**
	 * Returns "" when blockPath is null. Otherwise one scriptlet stores a WapMicroBlockContext
	 * under "cjMBPropertyPage", built from the reference name and the text passed through CJIO.js,
	 * and a jsp:include of the template follows it.
	 */
	private String getMicroblockCode(CoreNode gcpBlock, String microBlockRefName, String blockText, String blockPath){
		StringBuffer output = new StringBuffer();

		if(blockPath != null) {
			output.append("<% pageContext.setAttribute(\"cjMBPropertyPage\",new com.callazo.green.web.jsp.wap.WapMicroBlockContext(us,\"");
			output.append(microBlockRefName).append("\",\"");
			output.append(CJIO.js(blockText));
			output.append("\", pageContext), PageContext.REQUEST_SCOPE);");
			// The attribute removal, if any, goes inside the same scriptlet, so it runs just
			// before the include.
			output.append(hackToAvoidJSPProblem(blockPath));
			output.append("%>\r\n");
			output.append("<jsp:include page=\"").append(blockPath).append("\" flush=\"false\" /> \r\n");
		} else if(trace.verbose)
			trace.info("Not using microblock property template found for " + gcpBlock.getReferenceName());
		return output.toString();
	}

	/* For relative include paths, emits code that removes the
	* "javax.servlet.include.servlet_path" request attribute before the include.
	*/
	private String hackToAvoidJSPProblem(String blockPath) {
		// "mb.jsp" or "../../x.jsp" gets the removal line, while "/x.jsp" gets nothing.
		if (blockPath.charAt(0) != '/')
			return "\n   request.removeAttribute(\"javax.servlet.include.servlet_path\");";
		else return "";
	}

	/** Returns the text of the block's "text" child, resolving a GCP text key if present,
	* or "" if there is none.
	*/
	private String getBlockText(CoreNode gcpBlock, String equipmentName) throws CoreXmlParsingException {
		try {
			CoreNode textNode = gcpBlock.getChild("text");
			// A GCP text key takes precedence over literal text, and it is resolved with the
			// system locale.
			if(textNode.hasAttribute(CoreNode.GCP_TEXT))
				return resourceProcessor.convertKey(textNode, textNode.getAttribute(CoreNode.GCP_TEXT), equipmentName, LanguageManager.getSystemLocale().toString());
			else if(! textNode.hasAttribute(CoreNode.TEXT)) //a null is ugly, just use ""
				return "";
			else return textNode.getAttribute(CoreNode.TEXT);
		} catch( CoreNotFoundException ex ) {
			return "";
		}
	}

	/**
	 * Examples: "^##" has nothing after the marker and gives null. "^##Hello" uses the plain-text
	 * template. "^#gauge#Label" finds the second '#' at index 7, takes "gauge" and resolves it
	 * through getAlternateMicroblock. "^#gauge" with no second '#' takes "gauge" as well. Text
	 * shorter than three characters, or without the "^#" prefix, falls through to the definition's
	 * template.
	 */
	private String getBlockPath(String blockText, CoreNode gcpBlock, String equipmentName) throws CoreNotFoundException{
		String blockPath = "";


		// Check to see if we want to override the microblock with something else 	
		if( blockText.length() > 2 && blockText.charAt(0) == '^' && blockText.charAt(1) == '#') {
			if( blockText.charAt(2) == '#') { //read the microblock text
				if (blockText.length() <= 3)
					return null;
				blockPath = "/_common/wap/properties/equip_templates/mb_text_plain";
			} else {
				int indexOfSecondPound = blockText.indexOf('#', 2);
				if ( indexOfSecondPound > 2 )
					blockPath = blockText.substring(2,indexOfSecondPound);
				else
					blockPath = blockText.substring(2);
				blockPath = getAlternateMicroblock(blockPath, equipmentName);
			}
		}

		// If we didn't have an override, then check the cbs for the micro block template
		if( blockPath.length() == 0 ) {
			// Without an override, the template comes from the block's definition node. A missing
			// "propertytemplate" child or an empty value yields null, and null means no include.
			CoreNode cbsBlock = gcpBlock.getCoreNodeAttribute(CoreNode.DEFINITION);
			//if there is no template child, then return null
			if (!cbsBlock.hasChild("propertytemplate")) 
				return null;
			//use the micro block path from the cbs microblock
			blockPath = cbsBlock.getChild("propertytemplate").getValueString();
			if( blockPath.length() == 0 ) {
				if( trace.verbose ) trace.info( "Empty HTML microblock property template found for " + cbsBlock.getReferenceName());
				return null;
			}
		}
		//For safety
		if( blockPath.length() == 0 ) return null;

		blockPath = URLUtilities.buildURL(blockPath, "properties", "wap", Core.getSystemDirectory().getName(), ".jsp" );
		// Paths under the system directory are made relative to properties/wap. For example,
		// "/sys/properties/wap/a.jsp" becomes "a.jsp", and "/sys/status/x.jsp" becomes
		// "../../status/x.jsp". The substring skips "/sys/". Paths elsewhere stay absolute.
		if( blockPath.startsWith("/" + Core.getSystemDirectory().getName()) ) {
			if( blockPath.startsWith(pathToPropertiesFolder) ) {
				blockPath = blockPath.substring(pathToPropertiesFolder.length());
			}				
			else {
				blockPath = "../../" + blockPath.substring(Core.getSystemDirectory().getName().length() + 2 );
			}
		}

		return blockPath;
	}

	/**
	 * Resolves the override name to a file, extracts the archive entry with that file's bare name
	 * onto it, and returns the file's URL path below the webroot. If the name cannot be resolved,
	 * the input comes back unchanged. A failed or missing extraction is only logged, and the URL
	 * is still computed.
	 */
	private String getAlternateMicroblock(String alternateMB, String equipmentName){
		File mbFile = null;
		//resolve the template file on disk
		try {
			mbFile = getMBFileFromEquipment(alternateMB, equipmentName);
			if (trace.detail) {
				trace.info("The alternate template file is: "+mbFile.toString());
			}
		} catch(IOException ioex) {
			trace.error("Error: path \"" + alternateMB + "\" is not valid ", ioex);
			return alternateMB;
		}


		//extract the template from the equipment file
		try {
			// The archive is the equipment file under the system directory. It is closed in the
			// finally block whether or not the entry exists.
			ZippedFile zfile = new ZippedFile(Core.getSystemDirectory().getCanonicalPath() + File.separator + EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName));
			try {
				ZipEntry zentry = zfile.getEntry(mbFile.getName());
				// an entry did not exist for the microblock
				if (zentry == null) {
					trace.error("Error: file \"" + mbFile + "\" does not exist either alone or in \"" + equipmentName + ".equipment" + "\". ");
				} else {
					zfile.extractEntry(mbFile, mbFile.getName());
				}
			} finally {
				zfile.close();
			}
		} catch(IOException ioex) {
			trace.error("Error: file \"" + mbFile + "\" does not exist either alone or in \"" + equipmentName + ".equipment" + "\". ", ioex);
		}
		//generate a string that will reference the microblock relative to the webroot
		try {
			// The webroot directory's URL ends in "/", so cutting one character earlier keeps a
			// leading slash. For example, with "file:/w/" (8 characters) the cut is at 7, and
			// "file:/w/sys/properties/wap/pump.g.jsp" yields "/sys/properties/wap/pump.g.jsp".
			int indexOfWebrootEnd = CJProduct.webrootDir.getCanonicalFile().toURL().toString().length() - 1;
			return mbFile.getCanonicalFile().toURL().toString().substring(indexOfWebrootEnd);
		} catch (Exception ex) {
			trace.error("Could not translate the file \"" + mbFile + "\" to a url", ex);
			return alternateMB;
		}
	}
	
	/**
	 * The JSP suffix is appended if missing. With equipment "pump", "gauge" becomes "pump.gauge"
	 * and "sub/gauge" becomes "sub/pump.gauge", while "pump.gauge" is kept as is. Relative names
	 * resolve under the system directory's properties/wap folder.
	 */
	private File getMBFileFromEquipment(String addToEquipmentName, String equipmentName) throws IOException {
		// if the given microblock doesn't have the proper suffix, then give it to them
		if (!addToEquipmentName.endsWith(URLUtilities.getJSPSuffix()))
			addToEquipmentName += URLUtilities.getJSPSuffix();
		//Now, re-attach the equip.equipmentName to the string for the microblock
		StringBuffer newName = new StringBuffer();
		//if the micro block path starts with "/", resolve it against the webroot
		if (addToEquipmentName.charAt(0) == '/') {
			// A leading "/" means the name is resolved against the webroot after path escapes are
			// replaced, and the equipment prefix is not added.
			newName.append(addToEquipmentName);
			URLUtilities.replacePathEscapes(newName, "wap", Core.getSystemDirectory().getName());
			return new File(CJProduct.webrootDir, newName.toString());
		} else {
			// prefix the file name with the equipment name if it lacks it
			int index = addToEquipmentName.lastIndexOf("/");
			if (index == -1) {
				if(!addToEquipmentName.startsWith(equipmentName + ".")) {
					newName.append(equipmentName);
					newName.append(".");
				}
				newName.append(addToEquipmentName);
			} else {
				// The name counts as already prefixed if "pump." appears anywhere after the last
				// slash.
				if (addToEquipmentName.indexOf(equipmentName + ".", index)>=0) {
				  newName.append(addToEquipmentName);
				} else {
				  newName.append(addToEquipmentName.substring(0,index+1));
				  newName.append(equipmentName);
				  newName.append(".");
				  newName.append(addToEquipmentName.substring(index+1));
				}
			}


			URLUtilities.replacePathEscapes(newName, "wap", Core.getSystemDirectory().getName());

			StringBuffer baseDir = new StringBuffer("properties");
			baseDir.append(File.separator);
			baseDir.append("wap");
			baseDir.append(File.separator);
			File mbFile = new File(new File(Core.getSystemDirectory(), baseDir.toString()), newName.toString());

			// A result outside the webroot, for example one reached through "..", throws
			// IOException. getAlternateMicroblock catches it and falls back to the raw name.
			if (!mbFile.getCanonicalPath().startsWith(CJProduct.webrootDir.getCanonicalPath()))
				throw new IOException("Path did not evaluate to a file within the " + CJProduct.webrootDir + " folder");

			return mbFile;
		}
	}
}
