package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.MicroblockOrderHelper;
import com.callazo.green.core.data.ResourceProcessor;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

/**
 * This class will generate the properties file for microblocks and/or equipment blocks.
 * If the text of a block begins with "^#", then the remainder of the text will be
 * treated as a pathname to a property file for that block.  If the text does not begin
 * with "^#", then an attempt will be made to locate one using the cbs definition for the
 * block; if none is found, the block is left out of the page.  If the target
 * file of "^#" does not begin with a "/", then it will be assumed to be the name of a property
 * file which lies in the same directory as the current block's property file.
 */
public class PropertyPageBuilder_lvl5 extends JspPageBuilder {

    private static final CJTrace trace = new CJTrace(PropertyPageBuilder_lvl5.class);    
    private static final File webrootDir = CJProduct.webrootDir;
    /**
     * Used to resolve localized text keys in block text.
     */
    private ResourceProcessor resourceProcessor = new ResourceProcessor();
    private String pathToPropertiesFolder;
    private List allJSPTemplateContexts = null;
    /**
     * Either injected or created lazily on first use, from the block's session.
     */
    private EquipmentDefinitionBuilder defBuilder;
	private MicroblockOrderHelper mbOrderHelper;

	public PropertyPageBuilder_lvl5()
    {
    }
    public PropertyPageBuilder_lvl5(EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper)
    {
        this.defBuilder = defBuilder;
        this.mbOrderHelper = mbOrderHelper;
    }
 
    @Override
    public ActionInfo getActionInfo(String baseFileName)
    {
        StringBuffer filePath = new StringBuffer("properties");
        filePath.append(File.separator);
        filePath.append("lvl5");
        filePath.append(File.separator);
        filePath.append(baseFileName);
        URLUtilities.addJSPSuffix(filePath);
        final File file = new File(Core.getSystemDirectory().getAbsolutePath(), filePath.toString());
        return new JspActionInfo("properties", "default", "default", "view", PlatformUtility.makePortablePath(file), false, "lvl5");
    }

    /**
     * This will use the microblock and cbs definitions to create a JSPTemlpateContext
     * for each block referenced within this properties JSP.
     *
     * @return a list of JspPageBuilder.JSPTemplateContext objects
     * @throws InvalidGCPNodeException
     */
    @Override
	protected List getAllJSPTemplateContexts() throws InvalidGCPNodeException
    {
        // Must be set before any block path is built, because getBlockPath strips this prefix.
        pathToPropertiesFolder = "/" + Core.getSystemDirectory().getName() + "/properties/lvl5/";
        
        if(trace.detail) trace.info("creating property file using ui type=lvl5.");

		// Built from gcpNode on first use when none was injected.
		if(mbOrderHelper == null)
			mbOrderHelper = new MicroblockOrderHelper(gcpNode);
		List mbs = mbOrderHelper.getMBsInDisplayOrder();
		allJSPTemplateContexts = new ArrayList(mbs.size());

		
        Iterator children = mbs.iterator();
        while (children.hasNext())
        {
			JSPTemplateContext context = getJSPTemplateContext((CoreNode) children.next());
			// Blocks with no resolvable template, or that opt out of the lvl5 page, get a null or
			// empty path and are left out.
			if (context.getBlockPath() != null && context.getBlockPath().length() != 0) 				
				allJSPTemplateContexts.add(context);
        }
        return allJSPTemplateContexts;
    }

    /**
     * This will return the include statement for properties_header.jsp
     * @return - include statement for properties_header.jsp
     * @throws InvalidGCPNodeException
     */
    @Override
	protected String getHeader() throws InvalidGCPNodeException
    {
        StringBuilder builder = new StringBuilder();

        builder.append("<%@ include file=\"/_common/lvl5/includes/properties_header.jsp\" %>\r\n\r\n");
        return builder.toString();
    }

    /**
     * This will return the include statement for properties_footer.jsp
     * @return - include statement for properties_footer.jsp
     */
    @Override
	protected String getFooter()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("<%@ include file=\"/_common/lvl5/includes/properties_footer.jsp\" %>\r\n\r\n");
        return builder.toString();
    }

    /**
     * Creates the JSPTemplateContext for a block and handles the
     * "alternate" files possibility.
     *
     * @param gcpBlock Context node for block
     *
     * @return JSPTemplateContext for block
     */
    private JSPTemplateContext getJSPTemplateContext(CoreNode gcpBlock)
    {
        JSPTemplateContext context = new JSPTemplateContext();
        // Any failure, Throwable included, is only traced; the context may then lack a path and be
        // dropped by the caller.
        try {
            context.setBlockName(gcpBlock.getReferenceName());
            context.setBlockPath(getBlockPath(getBlockText(gcpBlock, equipmentName),gcpBlock, equipmentName));
            // Nodes without a property_pages child always contribute; with one, a false "large"
            // value clears the path.
            if(gcpBlock.hasChild(PageBuilderHelper.PROPERTY_PAGE_CONTRIB_BLK)) {
                   if(!PageBuilderHelper.contributeToPropertyPage(gcpBlock, PageBuilderHelper.PROPERTY_PAGE_CONTRIB_LVL5))
                       context.setBlockPath(null);
            }
        } catch (Throwable t) {
            if(trace.verbose) trace.info("Error creating line in property file: " + t.toString());
        }
        return context;
    }

    /**
     * This overrides JspPageBuilder.getMicroBlockMethod and
     * outputs the include line necessary to include the alternate
     * jsp file under the MicroBlockContext
     *
     * @return String containing MicroBlockContext statement and the include statement for the
     *   appropriate jsp file
     */
    @Override
	protected String getMicroBlockMethod(JSPTemplateContext context)
    {
        StringBuffer output = new StringBuffer();
        File file = null;

        // The != "" test compares references, so an empty string built at run time passes; callers
        // filter empty paths earlier.
        if (context.getBlockPath() != null && context.getBlockPath() != "") {
            ActionInfo info = getActionInfo(equipmentName);
            File path = PlatformUtility.getFileFromPortablePath(info.getRelativeUri("lvl5", null));
            

            // A leading slash means relative to webroot; otherwise relative to this page's own
            // directory.
            if (context.getBlockPath().startsWith("/")) {
                file = new File (webrootDir.getPath() + context.getBlockPath());
            } else {
                path = path.getParentFile();
                file = new File(path + File.separator + context.getBlockPath());
            }

            // Every included block reads its context from this request attribute, so it must be
            // set before the include.
            output.append("<% pageContext.setAttribute(\"cjMBPropertyPage\",new com.callazo.green.web.jsp.controls.MicroBlockContext(loc, pageContext, ");
            output.append("mbName");
            output.append("), PageContext.REQUEST_SCOPE);");
            output.append("%>\r\n");

            // The placeholder include can then show which path was missing.
            if (!file.exists()) {
                output.append("<%String blockPath = \"" + context.getBlockPath() + "\";%> \r\n");
            }
            
            output.append("<%@ include file=\"");
            if (file.exists())
            {
                output.append(context.getBlockPath());
            } else {
                output.append("/_common/lvl5/includes/include_not_found.jsp");
            }
            output.append("\" %>\r\n\r\n");
        } else {
            if(trace.verbose) trace.info("Not using microblock property template found for " + context.getBlockName());
        }
        return output.toString();
    }


    /**
     * Returns "" when there is no text child or no text attribute. A GCP_TEXT key is converted in
     * the system locale.
     */
    private String getBlockText(CoreNode gcpBlock, String equipmentName) throws CoreXmlParsingException
    {
        try
        {
            final CoreNode textNode = gcpBlock.getChild("text");
            if(textNode.hasAttribute(CoreNode.GCP_TEXT))
                return resourceProcessor.convertKey(textNode, textNode.getAttribute(CoreNode.GCP_TEXT), equipmentName, LanguageManager.getSystemLocale().toString());
            else if(textNode.hasAttribute(CoreNode.TEXT))
                return textNode.getAttribute(CoreNode.TEXT);
            else
                return "";
        }
        catch(CoreNotFoundException ex)
        {
            return "";
        }
    }

    /**
     * Returns the path to jsp for this microblock, evaluating overrides and GCP properties
     *
     * @param blockText block text.  If it begins with ^#, the name of the alternate microblock follows
     * @param gcpBlock Node under which to look for the executable
     * @return String containing the path of the microblock
     */
    private String getBlockPath(String blockText, CoreNode gcpBlock, String equipmentName) throws CoreNotFoundException, CoreExpressionException
    {
        String blockPath = "";

        // Text is treated as an override only with "^#" plus at least one more character. "^##"
        // followed by text uses the plain-text template; a bare "^##" cannot reach here because
        // length must exceed 2.
        if (blockText.length() > 2) {
            if (blockText.charAt(0) == '^' && blockText.charAt(1) == '#') {
                if (blockText.charAt(2) == '#') {
                    // make it default a jsp file which prints out the raw text
                    if (blockText.length() <= 3)
                        return null; // no block
                    blockPath = "/_common/lvl5/properties/equip_templates/mb_text_plain";
                } else {
                    // If an override, set the substring with the appropriate path
                    int indexOfSecondPound = blockText.indexOf('#', 2);
                    // A '#' after the name ends the path; for example "^#foo#bar" gives "foo".
                    if (indexOfSecondPound > 2) {
                        blockPath = blockText.substring(2, indexOfSecondPound);
                    } else {
                        blockPath = blockText.substring(2);
                    }

                    // Return path or name for item
                    // The name begins with a "/" which indicates it is located at webroot.
                    // Otherwise we have the portion of the name that indicates where it is located
                    // in relation to the properties files directory.
                    blockPath = getAlternateMicroblock(blockPath, equipmentName);
                }
            }
        }

		// Falls back to the cbs definition's propertytemplate; a block with neither produces no
		// entry.
		if (blockPath.length() == 0) {
            if(defBuilder == null)
                defBuilder = new EquipmentDefinitionBuilder(gcpBlock.getSession());
			CoreNode cbsBlock = defBuilder.getCbsDef(gcpBlock);
            if (cbsBlock.hasChild("propertytemplate")) {
				blockPath = cbsBlock.getChild("propertytemplate").getValueString();
				if (blockPath.length() == 0) {
					if (trace.verbose)
						trace.info("Empty HTML microblock property template found for " + cbsBlock.getReferenceName());
					return null;
				}
            } else {
                return null;
            }
		}
		
        if (blockPath.length() == 0)
            return null;

        blockPath = URLUtilities.buildURL(blockPath, "properties", "lvl5", Core.getSystemDirectory().getName(), ".jsp");

        // Paths in the system directory are filtered on disk, then made relative to the properties
        // folder, or to webroot via "../../".
        if (blockPath.startsWith("/" + Core.getSystemDirectory().getName())) {
            DriverJSPFilter filter = new DriverJSPFilter();
            File file = new File(webrootDir.getAbsolutePath() + blockPath);
            filter.filter(file);

            if(blockPath.startsWith(pathToPropertiesFolder))
                blockPath = blockPath.substring(pathToPropertiesFolder.length());
            else    // otherwise make the path relative to webroot
            {
                blockPath = "../../" + blockPath.substring(Core.getSystemDirectory().getName().length() + 2);
            }
        }

        return blockPath;
    }

    /**
     * This looks for/extracts an alternative microblock file from within equipment and returns its
     * path from the web root
     * @param  alternateMB name of the alternate microblock jsp to use (from a possible ^#message)
     * @param equipmentName the equipmentName to find AltJSPFileNames with webroot.
     *
     * @return the path from the web root to the file jsp file (starting with a '/')
     */
    private String getAlternateMicroblock(String alternateMB, String equipmentName) {
        // On a path error the raw name is returned and no extraction happens.
        File mbFile = null;
        try {
			mbFile = getMBFileFromEquipment(alternateMB, equipmentName);
			if (trace.detail) trace.info("The alternate template file is: " + mbFile.toString());
        }
        catch (IOException ioex) {
            trace.error("Error: path \"" + alternateMB + "\" is not valid ", ioex);
            return alternateMB; // just use what was passed in
        }

        try {
            // create a zip object
            String fullpath = Core.getSystemDirectory().getCanonicalPath() + File.separator + EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);
            ZippedFile zfile = new ZippedFile(fullpath);
            try {
                // Get the zip entry within .equipment
                ZipEntry zentry = zfile.getEntry(mbFile.getName());

                if (zentry == null) {//Did not find the file within .equipment
                    trace.error(new StringBuilder().append("Error: file \"").append(mbFile).append("\" does not exist either alone or in \"").
                            append(equipmentName).append(".equipment").
                            append("\". ").toString());
                } else    // found file
                {// copy if from the zip entry inside of equipment
                    zfile.extractEntry(mbFile, mbFile.getName());
                }
            } finally {
                zfile.close();
            }
        }
        catch (IOException ioex) {
            trace.error(new StringBuilder().append("Error: file \"").append(mbFile).append("\" does not exist either alone or in \"").
                            append(equipmentName).append(".equipment").
                            append("\". ").toString(), ioex);
        }

		//strip off the webroot portion of path
		int indexOfWebrootEnd;
		try {
			// The length minus one keeps the slash that ends the webroot URL, so the result starts
			// with '/'.
			indexOfWebrootEnd = webrootDir.getCanonicalFile().toURL().toString().length() - 1;
			return mbFile.getCanonicalFile().toURL().toString().substring(indexOfWebrootEnd);
		} catch (Exception ex) {
			trace.error("Could not translate the file \"" + mbFile + "\" to a url", ex);
			return alternateMB;
		}
    }

	/**
     * Resolves the file name of the microblock to attempt retrieving by appending to the equipment name and/or jsp
     * @param addToEquipmentName the name of the microblock that will be appended to the equipment file name
     * to find the full filename of the microblock jsp file.
     * @param equipmentName
     * @return the file where the control may be found to support the microBlock or /jsp
     * @throws IOException if there could not be resolved to a valid file path
     */
    private File getMBFileFromEquipment(String addToEquipmentName, String equipmentName) throws IOException {
        final String jspSuffix = URLUtilities.getJSPSuffix();
        // If the microBlock doesn't already have the suffix, add it to the name
        if (!addToEquipmentName.endsWith(jspSuffix))
            addToEquipmentName = addToEquipmentName + jspSuffix;

        StringBuffer newName = new StringBuffer();
        File mbFile = null;
        // Names starting with '/' resolve under webroot; others under properties/lvl5 in the
        // system directory, prefixed with "<equipmentName>." unless the last path segment already
        // contains it.
        if (addToEquipmentName.charAt(0) == '/') {
            newName.append(addToEquipmentName);
            URLUtilities.replacePathEscapes(newName, "lvl5",Core.getSystemDirectory().getName());
            mbFile = new File(webrootDir, newName.toString());
        } else {
            final int index = addToEquipmentName.lastIndexOf("/");

            /*
             * There are three cases:
             * 1. the given name has no slash.  The equipment name is prepended unless it is
             *    already there.
             * 2. the given name has a slash and the equipment name already follows the last slash.
             * 3. the given name has a slash and the equipment name must be inserted after the last slash.
             */
            // case 1:
            if (index == -1) {
                // For example "foo.jsp" with equipment "ahu" becomes "ahu.foo.jsp".
                if (!addToEquipmentName.startsWith(equipmentName + "."))
                    newName.append(equipmentName).append(".");
                newName.append(addToEquipmentName);
            }
            // cases 2 and 3:
            // here we have the index of the last slash
            else {
                if (addToEquipmentName.indexOf(equipmentName + ".", index) < 0) {
                    // case 3: the equipment name wasn't found after the last slash
                    newName.append(addToEquipmentName.substring(0, index + 1)).
                            append(equipmentName).append(".").
                            append(addToEquipmentName.substring(index + 1));
                } else
                    newName.append(addToEquipmentName);
            }

            URLUtilities.replacePathEscapes(newName, "lvl5", Core.getSystemDirectory().getName());

            StringBuffer baseDir = new StringBuffer("properties");
            baseDir.append(File.separator);
            baseDir.append("lvl5");
            baseDir.append(File.separator);
            mbFile = new File(new File(Core.getSystemDirectory(), baseDir.toString()),newName.toString());
        }

        // make sure that the file path is still within webroot; a name containing '..'
        //  could otherwise resolve to a file outside of it
        String webrootPath = webrootDir.getCanonicalPath();
        // The trailing separator stops a sibling such as "webroot2" from passing the prefix test.
        if (!webrootPath.endsWith(File.separator))
            webrootPath = webrootPath + File.separator;
        if (mbFile.getCanonicalPath().startsWith(webrootPath))
            return mbFile;
        else
            throw new IOException("Path did not evaluate to a file within the " + webrootDir + " folder");
    }
}
