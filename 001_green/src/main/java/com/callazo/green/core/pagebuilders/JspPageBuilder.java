package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Construct JSPs.
 */
public abstract class JspPageBuilder implements PageBuilder {
    /**
     * Prefix to use to generate method names for creating microblocks.
     */
    private static String MB_RENDERER_METHOD_NAME_TEMPLATE =
	"mbRenderer";
    
    /**
     * Prefix to use to generate method names for creating methods for
     * methods for creating microblocks.
     */
    private static String MB_N_ARY_RENDERER_METHOD_NAME_TEMPLATE =
	"n_Ary_Method_Call";
    
    /**
     * The number of method calls that may be made in one generated
     * n-ary method. This counts calls to other n-ary methods as well
     * as calls to microblock renderer methods.
     */
    private static int MB_RENDERER_N_ARY_COUNT = 256;

    protected HashMap  mbMethods     = new HashMap(128); 
    protected CoreNode gcpNode;
    protected String   equipmentName;
    protected StringBuffer mapBuffer = new StringBuffer();

    protected abstract String getHeader()	throws InvalidGCPNodeException;
    protected abstract List   getAllJSPTemplateContexts()	throws InvalidGCPNodeException;
    protected abstract String getMicroBlockMethod(JSPTemplateContext context);
    protected abstract String getFooter()	throws InvalidGCPNodeException;
    
    /**
     * Returns all text required to assemble a JSP from a GCP file
     *
     * @param gcpNode the GCP node that was parsed from the file, required to access the file
     * @param equipmentName the equipment name, required to build image file name
     *
     * @return jsp page for equipment logic or program
     */
    public String generatePage(CoreNode gcpNode, String equipmentName) 
	throws InvalidGCPNodeException
    {
	this.gcpNode = gcpNode;
	this.equipmentName = equipmentName;
	
	// The header must be built before the template contexts are fetched, since subclasses may fill
	// the context list and the map buffer while building the header; Java evaluates this
	// concatenation left to right.
	String value = 
	    getHeader() + 
	    generateMicroblockJspCode(getAllJSPTemplateContexts()) + 
	    getFooter();
	    
	return(value);
    }
    
    /**
     * Generates the JSP code for all templates
     * @param microblockTextList the list of JSPTemplateContext
     * @return jsp code with all microblocks added
     */
    private String generateMicroblockJspCode(List microblockTextList)
    {
	// Everything appended here, from the wrapper class through the final call, sits inside one JSP
	// scriptlet, so the generated open and close tags must stay balanced.
	StringBuffer output = new StringBuffer();
		
	//wrapper class that holds the page context for all microblock renderers
	output.append("         <% class MBRenderWrap {    \r\n"); 		
	output.append("              PageContext          pageContext;    \r\n"); 
	output.append("              PageContext          _jspx_page_context;    \r\n"); 
	output.append("              JspWriter            out;    \r\n"); 
	output.append("              WebBrowserSession loc;    \r\n"); 
	output.append("              com.callazo.green.web.coreaccess.PrimitiveBinder binder;    \r\n"); 
	output.append("              JspExpressionHelper exprHelper;    \r\n"); 
	output.append("              HttpServletRequest request;    \r\n"); 
	output.append("              CoreNode location;    \r\n");
	    
	output.append("              public MBRenderWrap   \r\n");
	output.append("              (   \r\n");
	output.append("                 PageContext          pageContext,   \r\n");
	output.append("                 JspWriter            out,   \r\n");
	output.append("                 WebBrowserSession loc,   \r\n");
	output.append("                 HttpServletRequest request   \r\n");
	output.append("              )   \r\n");
	output.append("              {   \r\n");
	output.append("                 this.pageContext   =pageContext;   \r\n");
	// The same page context is stored under a second name so that included template code referring
	// to either name compiles inside the wrapper.
	output.append("                 this._jspx_page_context   =pageContext;   \r\n");
	output.append("                 this.out           =out;   \r\n");
	output.append("                 this.loc           = loc;   \r\n");
	output.append("                 this.binder = loc.getBinder();   \r\n");
	output.append("                 this.exprHelper = new JspExpressionHelper(loc);   \r\n");
	output.append("                 this.location      = loc.getCurrentLocation();   \r\n");
	output.append("                 this.request      = request;   \r\n");
	output.append("              }   \r\n");
	    
	int microblockMethodCount = 0;
	// The map buffer holds extra wrapper members written by a subclass; it must land inside the
	// class body, before the closing brace appended after the n-ary methods.
	output.append(mapBuffer);
	
	for(Iterator it = microblockTextList.iterator(); it.hasNext();)
	{
	    JSPTemplateContext context = (JSPTemplateContext)it.next();
			
	    // Templates sharing a block path share one renderer method, so each distinct path yields
	    // only one method and the counter only advances for new paths.
	    if (mbMethods.containsKey(context.getBlockPath()) == false)
	    {
		String methodName = new String(MB_RENDERER_METHOD_NAME_TEMPLATE+microblockMethodCount);

		// The scriptlet is closed here so the template text that follows is emitted as JSP markup
		// within the method body, then reopened afterwards.
		output.append("private void "+methodName+"(String mbName, int top, int left) throws Exception, JspException, Throwable { %>\r\n"); 
				
		output.append(getMicroBlockMethod(context));
				
		output.append("<% }");
		mbMethods.put(context.getBlockPath(), methodName);
				
		microblockMethodCount++;
	    }
	}
		
	// Every context, duplicates included, gets its own call, so the n-ary tree is sized by the
	// list length rather than by the number of renderer methods.
	output.append(make_N_Ary_Methods(MB_N_ARY_RENDERER_METHOD_NAME_TEMPLATE, microblockTextList, true));
			
	output.append("            }    \r\n"); 
		
	//call the root method of the n-ary tree only when a single
	//root method was made
	if( (microblockMethodCount > 0) &&
	    n_Ary_Root_Method_Name.size() == 1)
	{
	    output.append("            MBRenderWrap wrapper = new MBRenderWrap    \r\n"); 
	    output.append("            (   \r\n"); 
	    output.append("               pageContext,   \r\n");
	    output.append("               out,   \r\n");                 
	    output.append("               loc,   \r\n");    
	    output.append("               request   \r\n");          
	    output.append("            );   \r\n");
			
	    output.append("            wrapper."+n_Ary_Root_Method_Name.get(0).toString()+"();    \r\n");     
	}
		
	output.append("            %> \r\n");
		
	return(output.toString());
    }

    public boolean sendError()
    {
	return true;
    }
    
    //name of the root method of the n-ary method tree
    private static List n_Ary_Root_Method_Name = new Vector();
    
    /**
     * generate methods named after <code>makeMeMethodName</code> in a
     * balanced n-ary tree, so that no single generated method makes
     * more than MB_RENDERER_N_ARY_COUNT calls. Only the methods of the
     * first level call microblock renderer methods; higher levels only
     * call the methods of the level below.
     *
     * @param makeMeMethodName a string representing the method name
     * to make
     *
     * @param callMeMethodNames on the first run a list of
     * JSPTemplateContext, otherwise a list of method names to be called
     * within the method given by <code>makeMeMethodName</code>
     *
     * @param firstrun indicates whether this is the first time through
     *
     * @return jsp code for the methods within this page
     */
    private String make_N_Ary_Methods(String makeMeMethodName,
	List callMeMethodNames,
	boolean firstrun)
    {
	StringBuffer output = new StringBuffer();
        
	//ex: if we need 257 methods to call and the method limit is 256,
	//then we need 2 methods to make the 257 method calls.
	int methodCalls = callMeMethodNames.size();
	// Ceiling division: 257 calls with a limit of 256 gives 1 plus a remainder of 1, so 2 methods;
	// 512 calls gives exactly 2 with no remainder.
	int theNumberOfMethodsNeeded = methodCalls/MB_RENDERER_N_ARY_COUNT; 
	int remainder = methodCalls%MB_RENDERER_N_ARY_COUNT;
    
	//ex: because our example calls for 257 methods and the limit is
	//256 methods, then our remainder will be 1. Because of this, we
	//need to make a second method 
	if(remainder > 0)
	{
	    theNumberOfMethodsNeeded++;
	}

	//storage of method names for method calls
	Vector createdMethodNames = new Vector(1000, 100);

	//method call counter
	int methodsCalledCount   = 0; 
	
	//keep a "method-curtailer" counter that halts method calls from
	//continuing if the method limit has been reached
	int methodCallLimit      = 0;
		
	// Method numbering starts at 1, so the generated names end in _1, _2 and so on.
	for(int methodsMade = 1; methodsMade <= theNumberOfMethodsNeeded; methodsMade++)
	{
	    output.append("              public void "+makeMeMethodName+"_"+methodsMade+"() throws Exception, JspException, Throwable {   \r\n"); 
			
	    createdMethodNames.add(new String( makeMeMethodName+"_"+methodsMade ));
			
	    // The inner counter resets per method, while the outer call count carries across methods,
	    // so each list entry is called exactly once overall.
	    for(methodCallLimit = 0;
		((methodCallLimit < MB_RENDERER_N_ARY_COUNT)  && (methodsCalledCount < methodCalls));
		methodCallLimit++)
	    {				
		//on the first run the list holds template contexts; call
		//the renderer method of each microblock
		if(firstrun == true)
		{
		    JSPTemplateContext context = (JSPTemplateContext)callMeMethodNames.get(methodsCalledCount);
		    // The block name is written into a Java string literal without escaping, so a name
		    // containing a quote or backslash breaks the generated page.
		    output.append("                "+ mbMethods.get(context.getBlockPath()) +"(\""+context.getBlockName()+"\","+context.getTop()+", "+context.getLeft()+");   \r\n"); 
		    methodsCalledCount++;
		}
		else
		{
		    output.append("                "+ callMeMethodNames.get(methodsCalledCount).toString()+"();   \r\n"); 
		    methodsCalledCount++;
		}
	    }
			
	    output.append("              }    \r\n"); 
	}
		
	//we need to make another level of methods:
	// 	i.e. if the number of created method names is > 1
	//Otherwise, we are done...just remember the root method
	if(createdMethodNames.size() > 1)
	{
	    // Each level appends _SUB to the name, so 70000 calls make 274 first-level methods, then 2
	    // methods named with _SUB, then one root with _SUB_SUB.
	    output.append( make_N_Ary_Methods(makeMeMethodName+"_SUB", createdMethodNames, false) );
	}
	else if(createdMethodNames.size() == 1)
	{
	    // An empty input list creates no methods and leaves the previous root name untouched.
	    n_Ary_Root_Method_Name = createdMethodNames;
	}
		
	return( output.toString() );
    }

    /**
     * Holds position, name and template path for one microblock; top and left default to 0 and the
     * names to empty, but the block path defaults to null.
     */
    class JSPTemplateContext 
    {
	private String templateName;
	private int    top         = 0;
	private int    left        = 0;    
	private String blockName   = "";
	private String microBlockString = "";
	private String blockPath;

	JSPTemplateContext (String templateName, int top, int left, String blockName, String microBlockString, String blockPath) 
	{
	    this.templateName     = templateName;
	    this.top              = top;
	    this.left             = left;    
	    this.blockName        = blockName;
	    this.microBlockString = microBlockString;
	    this.blockPath        = blockPath;
	}
	
	JSPTemplateContext() {}
	
	public String getTemplateName() 
	{
	    return templateName;
	}
	
	public void setTemplateName(String templateName) 
	{
	    this.templateName = templateName;
	}
	
	public int getTop() 
	{
	    return top;
	}
	
	public void setTop(int top) 
	{
	    this.top          = top;
	}
	    
	public int getLeft() 
	{
	    return left;
	}
	
	public void setLeft(int left) 
	{
	    this.left = left;
	}    
	public String getBlockName() 
	{
	    return blockName;
	}
	
	public void setBlockName(String blockName) 
	{
	    this.blockName = blockName;
	}
	
	public String getMicroBlockString() 
	{
	    return microBlockString;
	}
	
	public void setMicroBlockString(String microBlockString) 
	{
	    this.microBlockString = microBlockString;
	}
	
	public String getBlockPath() 
	{
	    return blockPath;
	}
	
	public void setBlockPath(String blockPath) 
	{
	    this.blockPath = blockPath;
	}
    }
}
