/*
 * Implements the "reportaccess" command. It takes a node argument (default the current node),
 * moves to that node's equipment node, and prints access specifiers grouped by section. With
 * "special" it instead lists access-test objects from MpxAccessTestReporter to System.out rather
 * than the command's stdout, printing a type heading whenever the type changes. Otherwise it
 * prints the selected sections of the lists from MpxAccessReporter, or all of them by default.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.gcp.MpxAccessReporter;
import com.callazo.green.core.gcp.MpxAccessTestReporter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

/**
 * A Command for running the report access system.
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Reportaccess extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv= PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;

		info.description = "Report of access specifiers for current equipment.";

		info.usage =	"reportaccess [<path> [pars|stat|ospc|other]]....... report access in exec order\r\n"+
						"reportaccess <path> invalid .............. report any invalid access specifiers\r\n" +
						"reportaccess <path> special .............. report using objects";

	}
	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int builtinMain()
	{
		doReportAccess();
		return CoreProcess.EXEC_OK;
	}
	private void doReportAccess()
	{
		CoreNode node=nextNodeArg(currentNode);
		// The type defaults to "all". The words matched below are pars, stat, ospc, ispc, others
		// and invalid; any other word prints no section.
		String reporttype = nextStringArg("all");

		try
		{
			// Reports always run on the equipment node; if none is found, the original node's path
			// is printed and the command ends.
			node = node.findMyEquipment();
		}
		catch (CoreNotFoundException e)
		{
			stdout.println("Can't find equipment node for " + node.getFullPath());
			return;
		}

		if (reporttype.equals("special"))
		{
			doObjectReportAccess(node);
			return;
		}

		List[] lists;
		try
		{
			// The returned array is indexed by section: 0 parameters, 1 status, 2 O-space, 3
			// others, 5 I-space, 6 invalid; index 4 is never printed.
			lists=(new MpxAccessReporter()).reportAccess(node);
		}
		catch (CJException e)
		{
			stdout.println("Something went wrong with the report: "+e);
			return;
		}

		if (reporttype.equals("pars") || reporttype.equals("all"))
		{
			stdout.println("Parameters:");
			for(int i = 0; i < lists[0].size(); i++)
			{
				stdout.println("" + lists[0].get(i).toString());
			}
		}

		if (reporttype.equals("stat") || reporttype.equals("all"))
		{
			stdout.println("Status:");
			for(int i = 0; i < lists[1].size(); i++)
			{
				stdout.println(lists[1].get(i).toString());
			}
		}

		if (reporttype.equals("ospc") || reporttype.equals("all"))
		{
			stdout.println("O-Space:");
			for(int i = 0; i < lists[2].size(); i++)
			{
				stdout.println(lists[2].get(i).toString());
			}
		}

		if (reporttype.equals("ispc") || reporttype.equals("all"))
		{
			stdout.println("I-Space:");
			for(int i = 0; i < lists[5].size(); i++)
			{
				stdout.println(lists[5].get(i).toString());
			}
		}

		if (reporttype.equals("others") || reporttype.equals("all"))
		{
			stdout.println("Others:");
			for(int i = 0; i < lists[3].size(); i++)
			{
				stdout.println(lists[3].get(i).toString());
			}
		}

		if (reporttype.equals("invalid") || reporttype.equals("all"))
		{
			stdout.println("Invalid:");
			for(int i = 0; i < lists[6].size(); i++)
			{
				stdout.println(lists[6].get(i).toString());
			}
		}




	}

	private void doObjectReportAccess(CoreNode node){

		List list = null;
		try
		{
			list=(new MpxAccessTestReporter()).reportAccessWithObjects(node);
		}
		catch (CJException e)
		{
			stdout.println("Something went wrong with the report: "+e);
			return;
		}

		// Type 0's heading is printed up front, so objects of type 0 appear under it with no
		// second heading. A heading is printed only when the type differs from the previous
		// object's; for example, types 0, 0, 2, 2, 0 print headings for 0, then 2, then 0 again.
		int currType = 0;
		System.out.println(MpxAccessTestReporter.AccessTestObject.getStringType(currType));

		//iterate through the objects
		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			MpxAccessTestReporter.AccessTestObject ato = (MpxAccessTestReporter.AccessTestObject) iter.next();

			//new object type
			if (currType != ato.getType())
			{
				currType = ato.getType();
				System.out.println(MpxAccessTestReporter.AccessTestObject.getStringType(currType));
			}

			// Each object line is indented two spaces and shows the offset followed by the path.
			System.out.println("  " + ato.getOffset() + " " + ato.getPath());
		}


	}

}
