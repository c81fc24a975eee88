package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.xml.CoreXml;

import java.io.File;
import java.util.HashMap;

/**
 * Developer builtin that loads a MOUNTDATA XML file as a new subtree under the current node.
 */
public class Create extends CoreBuiltinBase
		  {
		  public static final CoreProcInfo info = new CoreProcInfo();
		  static
		     {
		     info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		     info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		     info.description = "Create a new subtree starting at the current location using the \r\n"+
		        "specified name and source xml.\r\n" +
		        "Note that the source xml must have a root node of MOUNTDATA.";
		     info.usage = "create refname xmlpath\r\n" ;
		     }

		  public static final CoreProcInfo getProcInfo()
		     {
		     return info;
		     }

		  @Override
		  public int builtinMain()
		     {
			  //The xml has to be in the form MOUNTDATA/MOUNT..., so the refname for the new root
			  //is passed to the reader as the ROOT_NAME option.
			  if(args.length < 3)
			     {
			     // args[0] is the command name itself, so two user arguments need a length of at
			     // least 3.
			     stderr.println("Error - not enough arguments.  Syntax is \"create refname xmlfile\"");
			     return CoreProcess.EXEC_ERROR;
			     }

			  File sourceFile = new File(args[2]);
			  if(!sourceFile.isAbsolute())
			  	{//if they gave us a relative path versus an absolute path...
				  //resolve it against the current directory
				  sourceFile = new File(this.getCurrentDirectory(), args[2]);
				  }

			  try
			     {
			     HashMap options = new HashMap();
			     // ROOT_NAME supplies the reference name for the new subtree root.
			     options.put("ROOT_NAME", args[1]);
			     CoreXml.readXMLAlternateRoot(sourceFile, this.getCurrentNode().getSession(), this.getCurrentNode(), options);
			     }
			  catch(Exception ex)
			     {
			     // Errors are only printed, and the exit code stays 0 even when the load fails.
			     try {stderr.println("Error running create:" + ex);} catch(Exception exp) {}
			     }
			  return CoreProcess.EXEC_OK;
			  }
		  }
