/*
 * Builds the level-5 logic JSP for one piece of equipment: it extracts the logic image from the
 * GCP file into a PNG under the web root, sizes the page to that image, and places each
 * microblock's template JSP at the position taken from its extents. Within generatePage, getHeader
 * runs before the other hooks. It writes the image, collects the template contexts in display
 * order, and fills mapBuffer with generated renderArea and renderAllAreas methods, which the base
 * class places inside its wrapper class. Each block with a popup set queues one renderArea call,
 * and getFooter emits the call that prints those areas as a JavaScript array.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.data.MicroblockOrderHelper;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

public class LogicPageBuilder_lvl5 extends JspPageBuilder
{
	private static final CJTrace trace = new CJTrace(LogicPageBuilder_lvl5.class);
	/**
	 * One processor shared by every instance; it turns the chosen colour of the extracted logic
	 * image transparent.
	 */
	private static final LogicPageImageProcessor IMAGE_PRINT_PROCESSOR = new LogicPageImageProcessor();
	private static final String PNG_EXTENTION = ".png";
    private static final File webrootDir = CJProduct.webrootDir;
    
    /**
     * Pixel size of the logic image, read from the image node in getHeader and used for the outer
     * div, the scroll script and the spacer image.
     */
    private int         imageWidth  = 0;
    private int         imageHeight = 0;
    /**
     * Holds one generated renderArea call per popup-enabled block, filled by addMapArea while
     * contexts are built and emitted inside renderAllAreas by getHotAreas.
     */
    private StringBuffer hotSpotBuffer = new StringBuffer();
    
    /**
     * Null until getHeader runs, so getAllJSPTemplateContexts and getFooter depend on getHeader
     * having been called first, as generatePage does.
     */
    private List allJSPTemplateContexts = null;
    private EquipmentDefinitionBuilder defBuilder;
    private MicroblockOrderHelper   mbOrderHelper;
    
    /**
     * Leaves defBuilder and mbOrderHelper null; getJSPTemplateContext and getHeader create them on
     * first use.
     */
    public LogicPageBuilder_lvl5()
    {
    }

    public LogicPageBuilder_lvl5(EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper)
    {
        this.defBuilder = defBuilder;
        this.mbOrderHelper = mbOrderHelper;
    }

    @Override
    public boolean sendError()
    {
        return true;
    }
    
	/**
	 * This method loads the information necessary for the controller so
	 * it knows where and how to process actions for this gcp page.
     *
	 * @param baseFileName base name of the GCP file
	 * @return ActionInfo related to the baseFileName of the GCP file
	 */
	public ActionInfo getActionInfo(String baseFileName) 
	{
		// Builds the relative path logic/lvl5/<baseFileName>, adds the JSP suffix and resolves it
		// against the system directory.
		StringBuffer filePath = new StringBuffer("logic"); //$NON-NLS-1$
		filePath.append(File.separator);
		filePath.append("lvl5"); //$NON-NLS-1$
		filePath.append(File.separator);
		filePath.append(baseFileName);
        URLUtilities.addJSPSuffix(filePath);
		File file = new File(Core.getSystemDirectory(), filePath.toString());

		return new JspActionInfo("logic", "default", "default", "view", // $NON-NLS-1$
				PlatformUtility.makePortablePath(file), false, "lvl5"); //$NON-NLS-1$
	}
	
    @Override
	protected List getAllJSPTemplateContexts() throws InvalidGCPNodeException
	{
		return(allJSPTemplateContexts);
	}

    protected File getImageFile(String baseName) 
    {
        // The image URL is built from the equipment name, the logic and lvl5 segments and the
        // system directory's name, then resolved against the web root.
        String imageURL = URLUtilities.buildURL(baseName, "logic","lvl5", Core.getSystemDirectory().getName(), PNG_EXTENTION);
        return(new File(LogicPageBuilder_lvl5.webrootDir ,imageURL));
    }

    @Override
	protected String getHeader()  throws InvalidGCPNodeException
	{
		CoreNode imageNode = null;
		File imageFile     = null;
		try
		{
			imageNode = gcpNode.getChild("logicimage"); //$NON-NLS-1$
			// Writes the PNG as a side effect and returns its file; a missing image keeps its own
			// exception type, and every other failure is wrapped in InvalidGCPNodeException.
			imageFile = verifyImageFile(imageNode, equipmentName);
		} 
		catch (Exception cnfex)
		{
			if (cnfex instanceof CJMissingImageFileException)
				throw new CJMissingImageFileException(cnfex.getMessage()); //$NON-NLS-1$
			else
				throw new InvalidGCPNodeException("Error creating the image file: " + cnfex.toString()); //$NON-NLS-1$
		} 
                
                StringBuffer output = new StringBuffer("<%@ include file=\"/_common/lvl5/includes/logic_header.jsp\" %>\r\n\r\n");
		// imageNode is always set here, because any failure of getChild above has already left the
		// method by throwing.
		imageWidth = imageNode.getIntAttribute(CoreNode.WIDTH);
		imageHeight = imageNode.getIntAttribute(CoreNode.HEIGHT);

		//div for internal logic content
		output.append("<div id=\"cjLogicOuter\" style=\"position:relative; width:");//$NON-NLS-1$
		output.append(imageWidth);
		output.append("px; height:");//$NON-NLS-1$
		output.append(imageHeight);
		output.append("px;\">\r\n");//$NON-NLS-1$
                
		output.append("            <img border=\"0\" src=\""); //$NON-NLS-1$
                output.append(CJIO.js(imageFile.getName()));
		output.append("\" style=\"position:absolute; z-index:0; left: 0; top: 0\" >\r\n"); //$NON-NLS-1$
                output.append("\r\n");
                
                // Tells the enclosing frame's scroll window to use cjOuter, sized to the image, as
                // its scrolled element.
                output.append("<SCRIPT>\r\nmain.actionScrollWindow.setEnable( true );\r\n");
                output.append("var cjOuter = document.getElementById(\"cjOuter\");\r\n");
                output.append("cjOuter.style.height = \""+imageHeight+"px\";\r\n");
                output.append("cjOuter.style.width = \""+imageWidth+"px\";\r\n");
                output.append("main.actionScrollWindow.setElements( main.actionContent, cjOuter);\r\n");
                output.append("main.actionScrollWindow.handleResize();\r\n</SCRIPT>");
                output.append("\r\n");

		// Both buffers are replaced on each call, so a builder used for several pages does not
		// carry over map code or area calls from an earlier page.
		mapBuffer = new StringBuffer();
		hotSpotBuffer = new StringBuffer();
                //reuse the given order helper only if it belongs to this GCP node
                if (mbOrderHelper == null || mbOrderHelper.getGcpNode() != gcpNode)
                {
                    mbOrderHelper = new MicroblockOrderHelper(gcpNode);
                }
                List mbs = mbOrderHelper.getMBsInDisplayOrder();
                // Contexts follow display order, and the renderer calls in the generated n-ary
                // methods are emitted in the same order.
                allJSPTemplateContexts = new ArrayList(mbs.size());
                    
                Iterator children = mbs.iterator();
		while (children.hasNext()) {
			CoreNode gcpBlock = (CoreNode)children.next();
			JSPTemplateContext context =
				getJSPTemplateContext(gcpBlock);
			// Blocks whose context has no template path are left out: those with no logictemplate
			// child, and those where building the context threw before the path was set.
			if (context.getBlockPath() != null &&
				context.getBlockPath().length() != 0) {
				allJSPTemplateContexts.add(context);
			}			
		}
				
		// This test must match the one in getFooter, which calls wrapper.renderAllAreas only when
		// these methods were generated.
		if (allJSPTemplateContexts.size() > 0) {
			mapBuffer.append(getHotAreas());
		}		
        
        //spacer gif needed to scroll the white page if content is smaller than the outer
	output.append("      <IMG border=\"0\" ");//$NON-NLS-1$
        output.append(" SRC=\"/_common/lvl5/graphics/main/blank.gif\" ");//$NON-NLS-1$
	output.append(" style=\"position:absolute; top:0px; left:0px; width:");//$NON-NLS-1$
        output.append(imageWidth);
	output.append("px; height:");//$NON-NLS-1$
        output.append(imageHeight);
	output.append("px; z-index:2;\"><SCRIPT>gPE();</SCRIPT>\r\n");//$NON-NLS-1$
        
        // The content div starts hidden and is revealed by the script in getFooter once all
        // microblocks have been written.
        output.append("          <div id=\"logicgraphic\" style=\"position:absolute; z-index:1; left: 0px; top: 0px; display:none;\">\r\n"); //$NON-NLS-1$
        output.append("          <!-- Begin Centered Content Here -->\r\n");
       
	return output.toString();
    }

    @Override
	protected String getFooter()
    {
        StringBuffer output = new StringBuffer();
        
	if (allJSPTemplateContexts.size() > 0) 
        {
            // The wrapper variable is declared in the scriptlet that the base class emits after
            // its generated methods.
            output.append("         <% wrapper.renderAllAreas(); %>"); 
	}
	// Closes the logicgraphic div opened in getHeader, then the cjLogicOuter div.
	output.append("          </div></div>\r\n");
        output.append("<script> document.getElementById('logicgraphic').style.display = 'block'; </script>");
        output.append("<%@ include file=\"/_common/lvl5/includes/logic_footer.jsp\" %>\r\n\r\n");
	return output.toString();
    }
        
    private JSPTemplateContext getJSPTemplateContext(CoreNode gcpBlock)
    {
		// Always returns a context, even after a failure; fields that were not reached keep their
		// defaults, so blockPath stays null and the block is dropped by getHeader.
		JSPTemplateContext context = new JSPTemplateContext();

		String                     extentText = ""; //$NON-NLS-1$
		try 
		{
			context.setBlockName(getMicroblockPath(gcpBlock.getReferenceName()));
			CoreNode mbExtents = gcpBlock.getChild("extents"); //$NON-NLS-1$
			extentText  = mbExtents.getValueString();
			// Extents are left,top,right,bottom; for "10,20,110,60" left becomes 10 and top
			// becomes 20. With fewer than four tokens nextToken throws, the exception is logged
			// below, and no template path or map area is set. Empty extents leave left and top at
			// 0.
			StringTokenizer t = new StringTokenizer(extentText, ","); //$NON-NLS-1$
			if (t.hasMoreTokens()) 
                        { 
				context.setLeft(Integer.parseInt(t.nextToken()));
				context.setTop(Integer.parseInt(t.nextToken()));
				//right and bottom are parsed for validation only
				Integer.parseInt(t.nextToken());
				Integer.parseInt(t.nextToken());
			}

			if (defBuilder == null)
				defBuilder = new EquipmentDefinitionBuilder(gcpBlock.getSession());
			// The CBS definition supplies both the template path and the popup attribute that
			// addMapArea checks.
			CoreNode cbsBlock = defBuilder.getCbsDef(gcpBlock); //$NON-NLS-1$

			if (cbsBlock.hasChild("logictemplate")) //$NON-NLS-1$
                        {
				CoreNode child = cbsBlock.getChild("logictemplate"); //$NON-NLS-1$
				context.setBlockPath(child.getValueString());
			} 
                        else 
                        {
				if (trace.verbose)
					trace.info("No HTML microblock logic template found for " + cbsBlock.getReferenceName()); //$NON-NLS-1$
			}

                        // Runs whether or not a template was found, so a block with a popup set
                        // but no template still gets an area call.
                        addMapArea(gcpBlock, cbsBlock, extentText);
		} 
                catch (Exception e) 
                {
			if (trace.verbose)
				trace.info("Error creating line in logic file: " //$NON-NLS-1$
						+ e.toString());
		}

		return context;
	}

    protected String getMicroblockPath(String microBlockName)
    {
        return microBlockName;
    }
    
    	private void addMapArea(CoreNode node, CoreNode cbsNode, String extentText)
	{
                if (cbsNode.hasAttribute(CoreNodeConstants.LOGIC_POPUP_SET))
                {
                    String refName = node.getReferenceName();

                    //build the renderArea call for this block
		    hotSpotBuffer.append("                 renderArea(\""); //$NON-NLS-1$
		    // The extent text is copied as is into a Java string literal in the generated code;
		    // the reference name is likewise copied into a string literal.
		    hotSpotBuffer.append(refName);
		    hotSpotBuffer.append("\", \""); //$NON-NLS-1$
		    hotSpotBuffer.append(extentText);
		    hotSpotBuffer.append("\");\r\n");  //$NON-NLS-1$
                }
	}
        
	private String getHotAreas()
        {
            StringBuffer output = new StringBuffer();
            
            // Becomes a field of the generated wrapper class, so the first printed MbObj has no
            // leading comma and each later one does.
            output.append("              boolean isFirstItem = true;\r\n");
            
            output.append("              public void renderArea (String refName, String extentText) throws Exception, JspException \r\n");
            output.append("              {   \r\n");
            output.append("                 CoreNode blocksNode;\r\n");
            output.append("                 try\r\n");
            output.append("                 {\r\n");
            // The returned fragment ends with its own semicolon and line break, which completes
            // this assignment.
            output.append("                    blocksNode = " + getFindBlocksCode() );
            output.append("                 }\r\n");
            output.append("                 catch (com.callazo.green.core.data.CoreNotFoundException ex)\r\n");
            output.append("                 {\r\n");
            output.append("                    blocksNode    = null;\r\n");
            output.append("                 }\r\n");
		    //it only makes sense for us to validate that blocksNode is not null
		    output.append("                 if (blocksNode == null)\r\n");
		    output.append("                 {\r\n");
		    // Reports the bad definition to the user and skips only this area; renderAllAreas goes
		    // on with the next call.
		    output.append("                    this.location.getSession().getUserSession().notifyUserOfError(ErrorNumber.EQUIPMENT_OPERATION_FAILED,\"Definition is invalid for node \"+refName);\r\n");
                    output.append("return;\r\n");
		    output.append("                 }\r\n");          
            
            output.append("                 if (blocksNode.hasChild(refName))\r\n"); 
            output.append("                 { \r\n"); 
            output.append("                    String actionSet = blocksNode.getChild(refName).getCoreNodeAttribute(CoreNode.DEFINITION).getAttribute(CoreNode.LOGIC_POPUP_SET);\r\n"); 
            output.append("                    if (actionSet != null) \r\n"); 
            output.append("                    { \r\n"); 
            output.append("                       CoreNode actionSetNode = location.evalToNode(actionSet);\r\n"); 
            output.append("                       if(isFirstItem)\r\n"); 
            output.append("                       {\r\n"); 
            output.append("                          isFirstItem = false;\r\n"); 
            output.append("                       }\r\n"); 
            output.append("                       else\r\n"); 
            output.append("                       {\r\n"); 
            output.append("                          out.println(\",\");\r\n"); 
            output.append("                       }\r\n");        
            // Prints a JavaScript constructor call such as new
            // MbObj("AHU1",10,20,110,60,"uri","w","h"): the extents go in unquoted as four
            // numbers, while the URI, width and height are quoted strings.
            output.append("                       out.print(\" new MbObj(\\\"\"+refName+\r\n"); 
            output.append("                                       \"\\\",\"+extentText+\r\n"); 
            // getJumpLocationCode supplies the first two arguments, the block's child of the
            // current location and the popup set name, and the remaining four are passed as null.
            output.append("                                       \",\\\"\"+LocationRequest.encodeLocationUri("+getJumpLocationCode()+", null, null, null, null)+\r\n"); 
            output.append("                                       \"\\\",\\\"\"+actionSetNode.getAttribute(CoreNode.WIDTH)+\r\n"); 
            output.append("                                       \"\\\",\\\"\"+actionSetNode.getAttribute(CoreNode.HEIGHT)+\r\n"); 
            output.append("                                       \"\\\" )\");\r\n"); 
            output.append("                    } \r\n"); 
            output.append("                 }\r\n"); 
            output.append("              }   \r\n\r\n"); 
            
            output.append("              public void renderAllAreas () throws Exception, JspException \r\n"); 
            output.append("              {   \r\n"); 
            // The queued renderArea calls print their MbObj items between this opening and the
            // closing line below, making the mbObjArray literal.
            output.append("                 out.println(\"  <script>var mbObjArray=new Array(\");\r\n"); 

            output.append(hotSpotBuffer.toString()); //$NON-NLS-1$
      
            output.append("                 out.println(\"); </script>\");\r\n"); 
            output.append("                 out.flush();\r\n");               
            output.append("              }   \r\n\r\n");
            
            return(output.toString());
        }
        
        /**
         * Package-private hooks that return Java source fragments to be spliced into the generated
         * renderArea method.
         */
        String getFindBlocksCode()
        {
            return("this.location.getCoreNodeAttribute(CoreNode.DEFINITION).getCoreNodeAttribute(CoreNode.DEFINITION).getChild(\"blocks\");\r\n");   
        }
        
        String getJumpLocationCode()
        {
            return("location.getChild(refName), \"logic-popup-set\"" );   
        }
    
        @Override
        protected String getMicroBlockMethod(JSPTemplateContext context)
        {
            if(context.getBlockPath().length() == 0)
            {
            }
            
            // The returned text sits between the base class's closing and reopening scriptlet
            // tags, so it is template text inside a generated renderer method; left, top and
            // mbName are that method's parameters.
            StringBuffer output = new StringBuffer();
            
            //HTML microblocks jsps are always in the lvl5 directory
            String blockPath = URLUtilities.buildURL(context.getBlockPath(), "", "lvl5", Core.getSystemDirectory().getName(), ".jsp");
        
	    output.append("            <DIV style=\"position:absolute; left:"); //$NON-NLS-1$
            output.append("<%= left %>"); //$NON-NLS-1$
            output.append("px; top:"); //$NON-NLS-1$
            output.append("<%= top %>"); //$NON-NLS-1$
            output.append("px; z-index:1; \">\r\n");//$NON-NLS-1$
            output.append("              <% pageContext.setAttribute(\"cjMBPropertyPage\",new com.callazo.green.web.jsp.controls.MicroBlockContext(binder,pageContext,"); //$NON-NLS-1$
            output.append("mbName"); //$NON-NLS-1$
            output.append(",\"\"), PageContext.REQUEST_SCOPE);%>\r\n"); //$NON-NLS-1$
            output.append("              <%@ include file=\""); //$NON-NLS-1$
            // A static include, so the microblock JSP is inlined into the renderer method when the
            // page is translated, not when it is requested.
            output.append(blockPath);
            output.append("\"%>\r\n"); //$NON-NLS-1$
            output.append("            </DIV>\r\n\r\n"); //$NON-NLS-1$
            
            return(output.toString());
        }

	protected File verifyImageFile(CoreNode imageNode, String equipmentName) throws InvalidGCPNodeException
	{
		try 
		{		
			File logicImageFile = getImageFile(equipmentName);
			
                        // Any previous image is deleted before extraction, so a failed extraction
                        // does not leave an old picture behind.
                        if (logicImageFile.exists()) 
                        {
                            logicImageFile.delete();
			}

			GcpFile gcpFile = new GcpFile(equipmentName, false);
			try 
			{
			    BufferedImage image;
			    try 
			    {
				image = ImageIO.read(gcpFile.getLogicImageInputStream());
			    }
			    catch(CJException e)
			    {
				String msg = "Error: cannot extract logic image from \"" + gcpFile.getRelativeFilePath() + "\". Logic page will not be created.";
				trace.error(msg);
				throw new CJMissingImageFileException(msg);
			    }
			    
			    //opaque black becomes transparent
			    BufferedImage transparentImage = processImageForPrintability(image, -16777216);
				
			    ImageIO.write(transparentImage, "png", logicImageFile); //$NON-NLS-1$
			} 
			finally
			{
			// Closes the GCP archive whether the image was written or an exception was thrown.
			gcpFile.closeZipFileQuiet();
			}
			return logicImageFile;
		}
		catch (IOException ioex)
		{
			// Read and write failures both reach the caller as InvalidGCPNodeException carrying
			// only the I/O message.
			throw new InvalidGCPNodeException(ioex.getMessage());
		}
	}

	protected BufferedImage processImageForPrintability(BufferedImage image, int transparentColor)
	{
		// Overridable hook around the shared processor.
		return IMAGE_PRINT_PROCESSOR.processImage(image, transparentColor);
	}    
}
