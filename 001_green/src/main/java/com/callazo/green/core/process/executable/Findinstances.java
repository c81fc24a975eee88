/*
 * Lists the full paths of the equipment instances of one definition node, chosen either as the
 * current node or by name after the -eq option. builtinMain resolves the definition first and
 * returns 1 with a message for a bad current node, a missing name, an unknown definition or an
 * unknown option. It then asks CoreEquipmentNode for the instances and prints a count line
 * followed by one indented path per instance.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

public class Findinstances extends CoreBuiltinBase
{
	/**
	 * Help metadata shared by the class and returned by getProcInfo; the static block fills it
	 * once at class load.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.description = "Displays the full path to the instances of a definition";
		info.usage = "findinstances.....................finds instances of the current node\r\n" +
				"findinstances -eq <defname>.......finds instances of the given equipment or driver definition";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		CoreNode defNode;
		// The first argument picks the mode: none means the current node, "-eq" means a definition
		// name follows, and anything else is rejected.
		String token = nextStringArg(null);
		if (token == null)
		{
			// default to the current node
			// the current node should be an equipment or driver definition
			if (!getCurrentNode().isInCategory(4202496) && !getCurrentNode().isInCategory(5242880))
			{
				stdout.println("Current node must be a driver or equipment definition for this command to work");
				return 1;
			}
			defNode = getCurrentNode();
		}
		else
			if (token.equals("-eq"))
			{
				String defName = nextStringArg(null);
				if (defName == null)
				{
					stdout.println("Must specify the equipment or driver definition name after the -eq option");
					return 1;
				}
				try
				{
					// The lookup runs in the current node's session; a CoreNotFoundException is
					// turned into the error message below.
					defNode = EquipmentDefinitionBuilder.findEquipmentDefinition(defName, getCurrentNode().getSession());
				}
				catch (CoreNotFoundException e)
				{
					stdout.println("Cannot find an equipment or driver definition named "+defName);
					return 1; 
				}
			}
			else
			{
				stdout.println("Unknown command option "+token);
				return 1;
			}

		// An empty list gets its own message; otherwise each element is cast to CoreNode to print
		// its path.
		List instances = CoreEquipmentNode.getEquipmentInstances(defNode);
		if (instances.size() == 0)
			stdout.println("No instances of defintion " + defNode.getReferenceName() + " found.");
		else
		{
			stdout.println("Found " + instances.size() + " instance(s) of defintion " + defNode.getReferenceName() + ":");
			for (Iterator iter = instances.iterator(); iter.hasNext();)
			{
				CoreNode instNode = (CoreNode)iter.next();
				stdout.println("    " + instNode.getFullPath());
			}
		}
		return CoreProcess.EXEC_OK;
	}
}
