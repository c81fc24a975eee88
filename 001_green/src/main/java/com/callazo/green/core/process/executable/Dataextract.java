/*
 * Runs the dataextract command: it loads a rules XML document, applies XmlDataExtractor to the
 * current node and writes the resulting document to stdout, either through an XSL stylesheet or as
 * indented XML. Both file names come from the arguments and are looked up under the system
 * directory. Any exception is printed and turns into EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.tools.XmlDataExtractor;

import java.io.File;
import java.io.FileInputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Dataextract extends CoreBuiltinBase
		  {
		  private static final CJTrace trace = new CJTrace(Dataextract.class);
		  public static final CoreProcInfo info = new CoreProcInfo();
		  static
		     {
		     info.userType = CoreProcInfo.USERTYPE_NORMAL;
		     info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		     info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
		     info.description = "Extracts data specified in the rules xml to stdout.  Specify an XSL if you want the output transformed.\r\n" +
		                        "Files should be located in the system directory else specify a path.";
		     info.usage = "dataextract <rules.xml> [<style.xsl>] ...... exports data based on input file rules\r\n" ;
		     }

		  public static final CoreProcInfo getProcInfo()
		     {
		     return info;
		     }

		  @Override
		  public int builtinMain()
		     {
			  try
			     {
			     //get args
			     String inputfile = nextStringArg("").toLowerCase();
			     // Both names are lowercased, so the files must exist under lowercase names on a
			     // case-sensitive file system, and a missing style argument becomes empty and
			     // selects plain output.
			     String stylename = nextStringArg("").toLowerCase();

			     if(inputfile.equals(""))
		        	  {
		        	  stderr.println("Error: You must specify a rules filename.");
		        	  return CoreProcess.EXEC_ERROR;
		        	  }

			     //get the input rules file path
			     File inputrules = new File(Core.getSystemDirectory(), inputfile);

			     //load the rules
			     Document rulesDoc = null;
	 			  // java.io.File treats an absolute name passed as the child as relative to the
	 			  // parent, so the rules file and the stylesheet both resolve beneath the system
	 			  // directory.
	 			  rulesDoc = XmlDataExtractor.loadDocument(new FileInputStream(inputrules));

	 			 // A null result document is reported as no results and returns EXEC_ERROR.
	 			 Document resultDoc = new XmlDataExtractor().extractData(this.currentNode, rulesDoc, true, true, false);
			     if(resultDoc != null)
			    	  {
			    	  if(stylename.length() > 0)
			    		  {//we have a style...lets xform
				    	  File styleSheet = new File(Core.getSystemDirectory(), stylename);
				    	  XMLHelper.transform(resultDoc, stdout, styleSheet);
				    	  stdout.println();
				    	  }
			    	  else
				    	  {
				    	  //otherwise just dump it out
				    	  Format fmt = Format.getCompactFormat();
				     	  // Compact format with a three-space indent, empty elements written as
				     	  // open and close tags, no XML declaration and normalized whitespace in
				     	  // text.
				     	  fmt.setIndent("   ");
				     	  fmt.setExpandEmptyElements(true);
				     	  fmt.setOmitDeclaration(true);
				     	  fmt.setTextMode(Format.TextMode.NORMALIZE);
				     	  XMLOutputter outputter = new XMLOutputter(fmt);
				     	  outputter.output(resultDoc, stdout);
				    	  }
			    	  return CoreProcess.EXEC_OK;
			    	  }
			     else
			    	  {
			    	  stderr.println("Error: No results found.");
			    	  return CoreProcess.EXEC_ERROR;
			    	  }
			     }
			  catch(Exception e)
			     {
			     stdout.println("Error: " + e);
			     return CoreProcess.EXEC_ERROR;
			     }
			  }
		  }
