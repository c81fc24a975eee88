/*
 * Implements the corestat server command, which reports on in-memory data sessions. commandMain
 * reads the first argument and dispatches on it. The -stack option turns the static
 * CoreDataSession.trackStacks flag on or off, prints one session's lifecycle trace, or dumps
 * deduplicated traces of unhealthy sessions to a file. The -nodestat, -sizestat and -changes
 * options resolve a session through findSession, and anything else prints a per-session listing
 * plus memory figures. writeNodeStatistics walks a session's node cache and sorts each node into
 * root, tree, or a bucket keyed by the node type of its computed-dbid master, restarting the walk
 * whenever the cache changes under it.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Corestat extends CoreCommandBase
{
	/**
	 * Static metadata for the command, filled once by the static block below and handed out by
	 * getProcInfo; the usage text lists the option forms commandMain accepts.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
            info.userType = CoreProcInfo.USERTYPE_NORMAL;
            info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
            info.description = "Display statistics about the server.";
            info.usage = "corestat [option]\r\n" +
                         "  where [option] is one of:\r\n" +
                         "    -free..................executes a GC prior to listing the in-memory sessions\r\n" +
                         "    -stack on..............turns on creation/close stack tracing\r\n" +
                         "    -stack off.............turns off creation/close stack tracing\r\n" +
                         "    -stack dump............writes stacks of all leaked sessions to stackdump.txt\r\n" +
                         "    -stack [<num>].........prints the stack traces for the given session\r\n" +
                         "    -nodestat [-v] [<num>].prints node distribution info for the given session\r\n" +
                         "    -sizestat [<num>]......prints prune and in memory blob info for the given session\r\n" +
                         "    -changes [<num>].......prints uncommitted changes by the given session";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * Returns CoreProcess.EXEC_OK on success, EXEC_ERROR when the stack dump file cannot be
	 * written, and 1 when a requested session id cannot be resolved.
	 */
	public int commandMain()
	{
		String mainArg = nextStringArg("");

		// Matched exactly, while the other options below ignore case.
		if(mainArg.equals("-stack"))
		{
			// The default "-1" falls through every named sub-option into the numeric branch, where
			// it selects the current node's session.
			final String subArg = nextStringArg("-1");
			if(subArg.equals("on"))
			{
				CoreDataSession.trackStacks = true;
				stdout.println("Creation/close stack trace tracking enabled");
			}
			else if(subArg.equals("off"))
			{
				CoreDataSession.trackStacks = false;
				stdout.println("Creation/close stack trace tracking disabled");
			}
			else if(subArg.equals("dump"))
			{
				// Memory.doFree runs, with its output on stdout, before the in-memory sessions are
				// listed for the dump.
				Memory.doFree(stdout);
				stdout.println("Dumping stack traces of leaked sessions to stackdump.txt");
				PrintWriter pw = null;
				try
				{
					pw = new PrintWriter(new BufferedWriter(new FileWriter("stackdump.txt")));
					// The set keys on the full printed trace text, so a second session leaked from
					// the same call path is skipped and each distinct trace is written once.
					final Set<String> stacksSet = new HashSet<String>();
					List<CoreDataSession> sessionList = CoreDataSession.getRootSession().getInMemorySessions();
					for (CoreDataSession aSession : sessionList)
					{
						// Only sessions that report unhealthy and carry a recorded trace are
						// dumped; sessions created while tracking was off have no trace and are
						// passed over.
						if(!aSession.isHealthy() && aSession.getLifecycleStackTrace() != null)
						{
							CharArrayWriter charArrayWriter = new CharArrayWriter();
							PrintWriter printWriter = new PrintWriter(charArrayWriter);
							aSession.getLifecycleStackTrace().printStackTrace(printWriter);
							String traces = charArrayWriter.toString();
							//make sure we don't print a leaked stack more than once
							if(stacksSet.add(traces))
							{
								pw.println(aSession.toString());
								pw.println(traces);
								pw.println();
							}
						}
					}
				}
				catch (IOException e)
				{
					stdout.println("Error dumping to file: " + e.getMessage());
					// The finally block below still closes the writer before this return takes
					// effect.
					return CoreProcess.EXEC_ERROR;
				}
				finally
				{
					if(pw != null)
						pw.close();
				}
				return CoreProcess.EXEC_OK;
			}
			else
			{
				int sessionId;
				try
				{
					// A non-numeric sub-argument such as "foo" becomes -1 and so also selects the
					// current node's session rather than failing.
					sessionId = Integer.parseInt(subArg);
				}
				catch(NumberFormatException e)
				{
					sessionId = -1;
				}

				// Unlike findSession, an explicit id is looked up only among in-memory sessions,
				// so a null here is reported as collected rather than as not found.
				CoreDataSession aSession = (sessionId == -1) ? getCurrentNode().getSession()
						: CoreDataSession.getRootSession().getInMemorySession(sessionId);

				if(aSession == null)
				{
					stdout.println("Session has been garbage collected.  No information available.");
				}
				else if(aSession.getLifecycleStackTrace() == null)
				{
					stdout.println("No creation stack trace.  Use the \"-stack on\" option to enable stack tracing.");
				}
				else
				{
					aSession.getLifecycleStackTrace().printStackTrace(stdout);
					stdout.println();
				}
			}
		}
		else if(mainArg.equalsIgnoreCase("-nodestat"))
		{
			boolean verbose = false;
			// The -v flag must come before the session id to be recognised.
			if(nextStringArgIs("-v"))
				verbose = true;

			// Omitting the id gives -1, which findSession maps to the current node's session.
			int sessionId = nextIntArg(-1);

			CoreDataSession workSession = findSession(sessionId);
			if (workSession == null)
			{
				stdout.println("Cannot find session with id " + sessionId);
				return 1;
			}

			writeNodeStatistics(workSession, verbose);
		}
		else if(mainArg.equalsIgnoreCase("-sizestat"))
		{
			int sessionId = nextIntArg(-1);
			CoreDataSession workSession = findSession(sessionId);
			if (workSession == null)
			{
				stdout.println("Cannot find session with id " + sessionId);
				return 1;
			}
			stdout.println(workSession.toString() + ": " + workSession.getSessionDescription());
			stdout.println(workSession.getSessionSizeDescription());
		}
		else if(mainArg.equalsIgnoreCase("-changes"))
		{
			int sessionId = nextIntArg(-1);
			CoreDataSession workSession = findSession(sessionId);
			if (workSession == null)
			{
				stdout.println("Cannot find session with id " + sessionId);
				return 1;
			}

			workSession.printChangeStats(stdout);
		}
		else
		{
			// Memory figures are shown before the collection and again after the listing, so the
			// two Memory.doShow outputs can be compared.
			if(mainArg.equals("-free"))
			{
				Memory.doShow(stdout);
				System.runFinalization();
				System.gc();
			}
			// Runs for no argument and for any unrecognised argument, so a mistyped option prints
			// the default statistics.
			writeCoreStatistics(stdout);
			Memory.doShow(stdout);
		}
		
		return CoreProcess.EXEC_OK;
	}

	/**
	 * Maps -1 to the session of the current node; any other id is looked up from the root session,
	 * and a CJException is turned into null so callers can print their not-found message.
	 */
	public CoreDataSession findSession(int sessionId)
	{
		if (sessionId == -1)
		{
			return getCurrentNode().getSession();
		}
		else
		{
			try
			{
				return CoreDataSession.getRootSession().getSession(sessionId);
			}
			catch (CJException e)
			{
				return null;
			}
		}
	}

	/**
	 * Static and writer-based so it can print to any PrintWriter, not only this command's stdout.
	 */
	public static void writeCoreStatistics(PrintWriter writer)
	{
		List<CoreDataSession> sessionList = CoreDataSession.getRootSession().getInMemorySessions();

		int notClosed = 0;
		for(CoreDataSession aSession : sessionList)
		{
			String sessionName = CJIO.formatToLength(aSession.toString(), 15, true);
			String sessionDesc = aSession.getSessionDescription();
			writer.println("Nodes in " + sessionName + ": " + sessionDesc);
			// A session counts as open when isHealthy is true, while the total line counts every
			// in-memory session regardless.
			if(aSession.isHealthy())
				notClosed++;
		}

		writer.print("Open Data Sessions in memory: " + CJIO.numToString(notClosed));
		writer.println();
		writer.print("Total Data Sessions in memory: " + CJIO.numToString(sessionList.size()));
		writer.println();
	}

	/**
	 * In verbose mode the first sighting of a master goes into its per-type list and later
	 * sightings into the matching master set; without -v every sighting goes into the set. The
	 * summary reads distinct masters from the lists in verbose mode and from the sets otherwise.
	 * Example: three cached nodes whose computed dbids share one type-207 master print "Nodes in 1
	 * equipment" with a node count of 3.
	 */
	private void writeNodeStatistics(CoreDataSession session, final boolean verbose)
	{
		final MyCount rootTotal = new MyCount(0);
		final MyCount treesTotal = new MyCount(0);
		final MyCount gcpsTotal = new MyCount(0);
		// The master sets rely on CoreNode equality to hold each master once, however many nodes
		// point to it.
		final Set gcpsMaster = new HashSet();
		final MyCount equipTotal = new MyCount(0);
		final Set equipMaster = new HashSet();
		final MyCount equipDefTotal = new MyCount(0);
		final Set equipDefMaster = new HashSet();
		final MyCount drvTotal = new MyCount(0);
		final Set drvMaster = new HashSet();
		final MyCount drvDefTotal = new MyCount(0);
		final Set drvDefMaster = new HashSet();

		// Filled only in verbose mode with per-node occurrence counts for masters and trees, which
		// printList reads back.
		final Map<CoreNode, MyCount> counts = new HashMap();
		final List<CoreNode> trees = new ArrayList<CoreNode>();
		final List<CoreNode> gcps = new ArrayList<CoreNode>();
		final List<CoreNode> bequs = new ArrayList<CoreNode>();
		final List<CoreNode> bequdefs = new ArrayList<CoreNode>();
		final List<CoreNode> cequs = new ArrayList<CoreNode>();
		final List<CoreNode> cequdefs = new ArrayList<CoreNode>();
		final List<CoreNode> bdrvs = new ArrayList<CoreNode>();
		final List<CoreNode> bdrvdefs = new ArrayList<CoreNode>();
		final List<CoreNode> cdrvs = new ArrayList<CoreNode>();
		final List<CoreNode> cdrvdefs = new ArrayList<CoreNode>();

		//walking the cache can throw a ConcurrentModificationException -- the only thing we can do is retry
		while(true)
		{
			//zero out each time we start a new attempt
			rootTotal.val  = 0;
			// Reset at the top of each attempt so a walk aborted by
			// ConcurrentModificationException leaves no partial totals, counts or lists behind.
			treesTotal.val  = 0;
			gcpsTotal.val  = 0;
			equipTotal.val  = 0;
			equipDefTotal.val  = 0;
			drvTotal.val  = 0;
			drvDefTotal.val  = 0;

			counts.clear();
			trees.clear();
			gcps.clear();
			bequs.clear();
			bequdefs.clear();
			cequs.clear();
			cequdefs.clear();
			bdrvs.clear();
			bdrvdefs.clear();
			cdrvs.clear();
			cdrvdefs.clear();

			try {
				// The visitor can only write through final references, which is why the totals are
				// MyCount holders instead of local ints.
				session.visitAllNodesInCache(new CoreNodeUtility.INodeTester() {
					public List processThisNode(CoreNode node) {
						long dbid = node.getDbid();

						CoreNode master = null;
						// Only computed dbids have a master, and that master must already be in
						// the session's cache; otherwise the node falls through to the tree/root
						// classification.
						if(CoreDbid.isComputedDbid(dbid))
						{
							Long masterDbid = new Long(CoreDbid.getMasterPartOfComputedDbid(dbid));
							master = node.getSession().findInCache(masterDbid);
						}

						//masters of interest: the two categories or a GCP program (type 200)
						if(master != null && (master.isInCategory(8192)
								|| master.isInCategory(1048576)
								|| master.getNodeType() == 200))
						{
							// Stays false without -v, so every sighting of a master then goes into
							// its master set.
							boolean newCount = false;

							if(verbose)
								newCount = incrementCount(counts, master);

							short type = master.getNodeType();
							// Types 207 and 302 share equipTotal and equipMaster but keep separate
							// verbose lists, as do 205/303, 253/306 and 255/307; a qualifying
							// master of any other type is counted in no total.
							if(type == 200)
							{
								if(newCount)
									gcps.add(master);
								else
									gcpsMaster.add(master);
								gcpsTotal.val++;
							}
							else if(type == 207)
							{
								if(newCount)
									bequs.add(master);
								else
									equipMaster.add(master);
								equipTotal.val++;
							}
							else if(type == 205)
							{
								if(newCount)
									bequdefs.add(master);
								else
									equipDefMaster.add(master);
								equipDefTotal.val++;
							}
							else if(type == 302)
							{
								if(newCount)
									cequs.add(master);
								else
									equipMaster.add(master);
								equipTotal.val++;
							}
							else if(type == 303)
							{
								if(newCount)
									cequdefs.add(master);
								else
									equipDefMaster.add(master);
								equipDefTotal.val++;
							}
							else if(type == 253)
							{
								if(newCount)
									bdrvs.add(master);
								else
									drvMaster.add(master);
								drvTotal.val++;
							}
							else if(type == 255)
							{
								if(newCount)
									bdrvdefs.add(master);
								else
									drvDefMaster.add(master);
								drvDefTotal.val++;
							}
							else if(type == 306)
							{
								if(newCount)
									cdrvs.add(master);
								else
									drvMaster.add(master);
								drvTotal.val++;
							}
							else if(type == 307)
							{
								if(newCount)
									cdrvdefs.add(master);
								else
									drvDefMaster.add(master);
								drvDefTotal.val++;
							}
						}
						else
						{
							try
							{
								//this throws an error if the node is not in a tree
								CoreNode tree = TreeType.getTree(node);
								// incrementCount runs on every sighting in verbose mode, so tree
								// counts accumulate, and the tree joins the list only on its first
								// sighting.
								if(verbose && incrementCount(counts, tree))
								{
									trees.add(tree);
								}
								treesTotal.val++;
							}
							catch (CoreNotFoundException e)
							{
								// Nodes with no tree, including those whose master is missing or
								// not of interest, are counted as root nodes.
								rootTotal.val++;
							}
						}

						// Always null; results flow only through the captured counters and
						// collections.
						return null;
					}

					// Returns false on every call, so the visitor never asks the walk to stop
					// early.
					public boolean doneWalking()
					{
						return false;
					}
				});
				//if we got here, then exit loop
				break;
			}
			catch (ConcurrentModificationException e)
			{
				//the cache changed while we were walking it, so just run again
			}
		}

		// The table rows come from printList in group order: trees, GCPs, equipment, equipment
		// definitions, drivers, driver definitions.
		if(verbose)
		{
			stdout.println("Node Type                     Full Path                              Node Count");
			stdout.println("========= =========================================================  ==========");

			printList(trees, counts);
			printList(gcps, counts);
			printList(bequs, counts);
			printList(cequs, counts);
			printList(bequdefs, counts);
			printList(cequdefs, counts);
			printList(bdrvs, counts);
			printList(cdrvs, counts);
			printList(bdrvdefs, counts);
			printList(cdrvdefs, counts);
		}

		stdout.println();
		stdout.println("  Summary Results:");

		stdout.print("Nodes in root:                        ");
		stdout.println(CJIO.formatToLength(String.valueOf(rootTotal.val), 12, false));
		stdout.print("Nodes in trees:                       ");
		stdout.println(CJIO.formatToLength(String.valueOf(treesTotal.val), 12, false));

		stdout.print("Nodes in ");
		// Verbose mode takes distinct masters from list sizes because repeats there land in the
		// sets; otherwise only the sets hold them.
		stdout.print(CJIO.formatToLength(String.valueOf(verbose ? gcps.size() : gcpsMaster.size()), 5, false));
		stdout.print(" GCPs:                  ");
		stdout.println(CJIO.formatToLength(String.valueOf(gcpsTotal.val), 12, false));

		stdout.print("Nodes in ");
		// Both equipment lists are summed so the verbose figure covers the same two types as the
		// shared equipment set.
		stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bequs.size() + cequs.size() : equipMaster.size()), 5, false));
		stdout.print(" equipment:             ");
		stdout.println(CJIO.formatToLength(String.valueOf(equipTotal.val), 12, false));

		stdout.print("Nodes in ");
		stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bequdefs.size() + cequdefs.size() : equipDefMaster.size()), 5, false));
		stdout.print(" equipment definitions: ");
		stdout.println(CJIO.formatToLength(String.valueOf(equipDefTotal.val), 12, false));

		stdout.print("Nodes in ");
		stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bdrvs.size() + cdrvs.size() : drvMaster.size()), 5, false));
		stdout.print(" drivers:               ");
		stdout.println(CJIO.formatToLength(String.valueOf(drvTotal.val), 12, false));

		stdout.print("Nodes in ");
		stdout.print(CJIO.formatToLength(String.valueOf(verbose ? bdrvdefs.size() + cdrvdefs.size() : drvDefMaster.size()), 5, false));
		stdout.print(" driver definitions:    ");
		stdout.println(CJIO.formatToLength(String.valueOf(drvDefTotal.val), 12, false));
	}

	/**
	 * Prints one row per node whose count exceeds one and returns the sum of printed counts. For
	 * example, counts of 1, 3 and 5 print two rows and return 8. Column widths 10, 57 and 10 line
	 * up with the header printed by writeNodeStatistics.
	 */
	private long printList(List list, Map counts)
	{
		long total = 0;
		for (Object aList : list)
		{
			CoreNode node = (CoreNode) aList;
			// Every node in the list was added after incrementCount created its entry, so the
			// lookup finds a MyCount here.
			long count = ((MyCount) counts.get(node)).val;
			if(count > 1)
			{
				String nodeType = NodeType.toString(node.getNodeType());
				String fullPath = node.getFullPath();

				stdout.print(CJIO.formatToLength(nodeType, 10, true));
				stdout.print(CJIO.formatToLength(fullPath, 57, true));
				stdout.print("  ");
				stdout.print(CJIO.formatToLength(String.valueOf(count), 10, false));
				stdout.println();

				total += count;
			}
		}
		return total;
	}

	/**
	 * Returns true only when the node was not yet in counts, starting it at 1; later calls
	 * increment and return false, which lets callers add the node to a list exactly once.
	 */
	private boolean incrementCount(Map counts, CoreNode node)
	{
		Object curVal = counts.get(node);

		if(curVal == null)
		{
			counts.put(node, new MyCount(1));
			return true;
		}
		else
		{
			MyCount myCount = (MyCount) curVal;
			myCount.val++;
			return false;
		}
	}

	/**
	 * Mutable long holder shared by reference between writeNodeStatistics and its anonymous
	 * visitor, and stored as map values that incrementCount updates in place.
	 */
	private class MyCount
	{
		private long val;

		private MyCount(long val)
		{
			this.val = val;
		}
	}
}
