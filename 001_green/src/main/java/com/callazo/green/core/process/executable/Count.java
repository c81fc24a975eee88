/*
 * Implements the count command: the first argument picks one report, and summary runs every report
 * in turn (points, equipment, devices, trendpoints, alarms, rootsession) with the per-row tables
 * suppressed. The database reports each open a data session, take per-definition totals from
 * CoreStatistics and print them as fixed-width columns. The trend report hands a session to an
 * inner tree walker that accumulates its totals in fields while it visits the geographic tree. The
 * shared session variable lets the outer finally close a session that a report left open when an
 * exception cut it short.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreStatistics;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendHistorianService;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;

public class Count extends CoreBuiltinBase
		  {
		  /**
		   * Filled once in the static block below and handed out by getProcInfo, so every caller
		   * sees the same instance.
		   */
		  public static final CoreProcInfo info = new CoreProcInfo();
		  static
		     {
		     info.userType = CoreProcInfo.USERTYPE_NORMAL;
		     info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		     info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
		     info.description = "Counts things in the database.";
		     info.usage = "Usage options:\r\n" +
		                  "count points  .............  counts the total number of points in the database\r\n" +
		                  "count equipment  ..........  counts the total number of equipments in the database\r\n" +
		                  "count devices  ............  counts the total number of devices in the database\r\n" +
		                  "count trendpoints  ........  counts the total number of points being trended\r\n" +
		                  "count alarms  .............  counts the number of alarms in the database\r\n" +
		                  "count rootsession  ........  counts the number of corenodes in the root session\r\n" +
		                  "count summary  ............  counts all of the items and reports a summary";
		     }

		  public static final CoreProcInfo getProcInfo()
		     {
		     return info;
		     }

		  @Override
		  public int builtinMain()
		     {
				CoreDataSession session = null;
				try
				   {
					// The formatter depends on the locale, so counts print with grouping
					// separators, such as 12,345 in an English locale.
					NumberFormat nf = NumberFormat.getNumberInstance();

					boolean summary = false;
					boolean recognized = false;//let's us know we processed a request
					// A missing argument yields the empty string, which matches no report and
					// falls through to the unknown-argument message.
					String command = nextStringArg("");

					if(command.equals("summary"))
						summary = true;

					// Each report is an independent if rather than an else-if so that summary can
					// run all of them, while a specific name enables exactly one.
					if(summary || command.equals("points"))
						{
						recognized = true;
						session = CoreDataSession.open();
						stdout.println("Collecting information...please wait...");

						// Maps each definition node to its instance count as an Integer, and rows
						// print in whatever order the returned map iterates.
						Map results = CoreStatistics.countEquipmentInstances(session);

						if(!summary)
							{
							stdout.println();
							stdout.println("                                                 number of     number of points");
							stdout.println("Definition Name                                  instances     per instance    ");
							stdout.println("============================================     =========     ================");
							}

						//Definitions are keys.  Instance counts are values.
						int totalInstances = 0;
						int totalPoints = 0;
						Iterator it = results.entrySet().iterator();
						while(it.hasNext())
							{
							//Who's next?
							Map.Entry entry = (Map.Entry) it.next();

							//Show this item.
							CoreNode def = (CoreNode) entry.getKey();
							int instances = (Integer) entry.getValue();

							if(!summary)
								{
								stdout.print(CJIO.formatToLength(def.getReferenceName(), 44, true));
								stdout.print("     ");
								stdout.print(CJIO.formatToLength(nf.format(instances), 9, false));
								stdout.print("     ");
								// Flush so the name and instance columns appear before the slower
								// per-definition point count finishes the row.
								stdout.flush();
								}

							//Count the points of each definition in its own short-lived session.
							CoreDataSession tmpSession = null;
							int points = 0;
							try
							   {
							   // def belongs to the outer session, so it is mapped into this fresh
							   // session before counting, and the finally closes tmpSession even
							   // if the count throws.
							   tmpSession = CoreDataSession.open();
							   CoreNode tmpSessionDef = tmpSession.getCorrespondingCoreNode(def);
								points = CoreStatistics.countPointsInDefinition(tmpSessionDef);
								if(!summary)
									stdout.println(CJIO.formatToLength(nf.format(points), 9, false));
								}
							finally
								{
								if(tmpSession != null)
									tmpSession.close();
								}

							//Note that points is number of points for every instance of each definition.
							totalInstances += instances;
							// Total points scale by instance count: a definition with 12 points
							// and 5 instances adds 5 to totalInstances and 60 to totalPoints.
							totalPoints += (points * instances);
							}

						// Summary mode prints only the point total here, because the equipment
						// branch that runs next reports the instance totals.
						if(summary)
							{
							stdout.print("Total number of points in database        ");
							stdout.println(CJIO.formatToLength(nf.format(totalPoints), 16, false));
							}
						else
							{
							stdout.println("============================================     =========     ================");
							stdout.print("Total number of instances and points in database ");
							stdout.print(CJIO.formatToLength(nf.format(totalInstances), 9, false));
							stdout.print("     ");
							stdout.println(CJIO.formatToLength(nf.format(totalPoints), 16, false));
							}
						// Each report closes its own session before the next report opens another
						// into the same variable.
						session.close();
						}

					if(summary || command.equals("equipment"))
						{
						recognized = true;
						session = CoreDataSession.open();
						if(!summary)
							stdout.println("Collecting information...please wait...");

						// Same statistics call as the points report, but only instance counts are
						// shown, without the per-definition point pass.
						Map results = CoreStatistics.countEquipmentInstances(session);

						if(!summary)
							{
							stdout.println();
							stdout.println("                                                 number of");
							stdout.println("Definition Name                                  instances");
							stdout.println("============================================     =========");
							}

						int totalInstances = 0;
						Iterator it = results.entrySet().iterator();
						while(it.hasNext())
							{
							//Who's next?
							Map.Entry entry = (Map.Entry) it.next();

							//Show this item.
							CoreNode def = (CoreNode) entry.getKey();
							int instances = (Integer) entry.getValue();
							totalInstances += instances;

							if(!summary)
								{
								stdout.print(CJIO.formatToLength(def.getReferenceName(), 44, true));
								stdout.print("     ");
								stdout.println(CJIO.formatToLength(nf.format(instances), 9, false));
								}
							}

						if(!summary)
							stdout.println("============================================     =========");

						// These totals print in both modes, and only the per-definition rows and
						// rulers depend on summary.
						stdout.print("Total number of equipment instances              ");
						stdout.println(CJIO.formatToLength(nf.format(totalInstances), 9, false));

						stdout.print("Total number of equipment definitions            ");
						// The map size is the number of distinct definitions, one key each.
						stdout.println(CJIO.formatToLength(nf.format(results.size()), 9, false));


						session.close();
						}

					if(summary || command.equals("devices"))
						{
						recognized = true;
						session = CoreDataSession.open();
						if(!summary)
							stdout.println("Collecting information...please wait...");

						// Keys here are the definitions counted as drivers, which is why the map
						// size prints below as the number of driver definitions.
						Map results = CoreStatistics.countDeviceInstances(session);

						if(!summary)
							{
							stdout.println();
							stdout.println("                                                 number of");
							stdout.println("Definition Name                                  instances");
							stdout.println("============================================     =========");
							}

						int totalInstances = 0;
						Iterator it = results.entrySet().iterator();
						while(it.hasNext())
							{
							//Who's next?
							Map.Entry entry = (Map.Entry) it.next();

							//Show this item.
							CoreNode def = (CoreNode) entry.getKey();
							int instances = (Integer) entry.getValue();
							totalInstances += instances;

							if(!summary)
								{
								stdout.print(CJIO.formatToLength(def.getReferenceName(), 44, true));
								stdout.print("     ");
								stdout.println(CJIO.formatToLength(nf.format(instances), 9, false));
								}
							}

						if(!summary)
							stdout.println("============================================     =========");

						stdout.print("Total number of devices in database              ");
						stdout.println(CJIO.formatToLength(nf.format(totalInstances), 9, false));

						stdout.print("Total number of driver definitions               ");
						stdout.println(CJIO.formatToLength(nf.format(results.size()), 9, false));

						session.close();
					   }

					if(summary || command.equals("trendpoints"))
						{
						recognized = true;
						// Unlike the other reports, this session is opened from the current node's
						// user session.
						session = CoreDataSession.open(this.getCurrentNode().getSession().getUserSession());
						// The walker prints its own header, rows and totals, and start catches a
						// TreeWalkerException and reports it instead of throwing it here.
						new TrendPointWalker(summary).start(session);
						session.close();
						}

					if(summary || command.equals("alarms"))
						{
						recognized = true;
						// Alarm counts come from EventInfo and need no data session.
						EventInfo info = EventInfo.getInfo();
						// Active alarms are those pending acknowledgement plus those pending
						// return, summed before formatting.
						stdout.print("Total number of active alarms             ");
						stdout.println(CJIO.formatToLength(nf.format(
									info.getTotalAckPending() +
									info.getTotalReturnPending()
									)
									, 16, false));
						stdout.print("Total number of closed alarms             ");
						stdout.println(CJIO.formatToLength(nf.format(info.getTotalClosed()), 16, false));
					   }

					if(summary || command.equals("rootsession"))
						{
						recognized = true;
						stdout.print("Total number of nodes in root session     ");
						// The root session's description is parsed as the node count, so it must
						// be a decimal integer once surrounding whitespace is trimmed.
						stdout.println(CJIO.formatToLength(nf.format(Integer.parseInt(CoreDataSession.getRootSession().getSessionDescription().trim())), 16, false));
					   }

					// Reached only when the argument matched none of the seven names, including
					// the empty-argument case.
					if(!recognized)
						stdout.println("Unknown argument \"" + command + "\".  See help.");
				   }
				catch(CoreDatabaseException e)
					{
					// Database failures are printed on stdout, yet the command still returns
					// EXEC_OK.
					stdout.println("Exception getting session: " + e);
					return CoreProcess.EXEC_OK;
					}
				finally
					{
					if(session != null)
						session.close();
					}

		     return CoreProcess.EXEC_OK;
		     }
		  /**
		   * An inner class so it can print through the enclosing command's stdout; its totals are
		   * never reset, so each walk uses a new instance.
		   */
		  private class TrendPointWalker extends TreeWalker
		     {
			  private int totalTrendPoints = 0;
			  private int totalHistorianEnabled = 0;
			  /**
			   * Sum of historian record counts across trended points that have the historian
			   * enabled.
			   */
			  private int totalSamplesInDB = 0;

			  private NumberFormat nf = NumberFormat.getNumberInstance();

			  /**
			   * Set in start; process maps it into each visited node's session so that it can
			   * print paths relative to it.
			   */
			  private CoreNode geoRoot = null;
			  /**
			   * Expected samples per day summed over historian-enabled points, used only to derive
			   * the hourly average.
			   */
			  private int totalSamplesPerDay = 0;
			  public int getTotalTrendPoints()
			     {
			     return totalTrendPoints;
			     }

			  public int getTotalHistorianEnabled()
			     {
			     return totalHistorianEnabled;
			     }

			  public int getTotalSamplesInDB()
			     {
			     return totalSamplesInDB;
			     }

			  /**
			   * Integer division truncates: 1,440 samples per day gives 60 per hour, while 23 per
			   * day gives 0.
			   */
			  public int getTotalSamplesPerHour()
			     {
			     return(totalSamplesPerDay / 24);
			     }

			  boolean summary = false;

			  TrendPointWalker(boolean summary)
			     {
			     this.summary = summary;
			     }

			  public void start(CoreDataSession session)
			     {
			     try
			        {
			        if(!summary)
			           {
			           stdout.println("                                              trended  historian  trend samples");
			           stdout.println("Path of instance (from geographic tree)       points   enabled    in database");
			           stdout.println("============================================  =======  =========  =============");
			           }

			        // The walk starts from the $geo node, so only nodes reachable beneath it are
			        // counted.
			        geoRoot = session.getExpectedNode("$geo");
			        super.start(geoRoot);
			        if(summary)
			           {
			           stdout.print("Total number of trended points in database       ");
			           stdout.println(CJIO.formatToLength(nf.format(totalTrendPoints), 9, false));
			           stdout.print("Total number of trends with historian enabled    ");
			           stdout.println(CJIO.formatToLength(nf.format(totalHistorianEnabled), 9, false));
			           stdout.print("Total number of trend samples                ");
			           stdout.println(CJIO.formatToLength(nf.format(totalSamplesInDB), 13, false));
			           stdout.print("Average number of trend samples per hour     ");
			           stdout.println(CJIO.formatToLength(nf.format(this.getTotalSamplesPerHour()), 13, false));
			           }
			        else
			           {
			           stdout.println("============================================  =======  =========  =============");
			           stdout.print("Totals                                        ");
			           stdout.print(CJIO.formatToLength(nf.format(totalTrendPoints), 7, false));
			           stdout.print("  ");
			           stdout.print(CJIO.formatToLength(nf.format(totalHistorianEnabled), 9, false));
			           stdout.print("  ");
			           stdout.print(CJIO.formatToLength(nf.format(totalSamplesInDB), 13, false));
			           stdout.println();
			           stdout.print("Average number of trend samples per hour ");
			           stdout.println(CJIO.formatToLength(nf.format(this.getTotalSamplesPerHour()), 12, false));
			           }

			        }
			     catch(TreeWalkerException e)
			        {
			        stdout.println();
			        stdout.println("Exception collecting trended points: " + e);
			        }
			     }

			  @Override
			  protected void process(CoreNode node) throws Exception
			     {
			     // Nodes in category 2105344 get one detail row each, and their children are
			     // walked here so that the row can show the counts added underneath.
			     if(node.isInCategory(2105344))
			        {// if equipment, enumerate into equipment and show all points under it
					  if(summary == false)//if they want detail
					  	{
						  stdout.print(CJIO.formatToLength(node.getRelativePath(node.getSession().getCorrespondingCoreNode(geoRoot)), 44, true));
						  stdout.print("  ");
						  stdout.flush();
					  	}

				     //summarize child points
					  int prevTotalTrendPoints = totalTrendPoints;
					  // Snapshot the running totals; the differences after walking the children
					  // are this node's counts, which also include any nested nodes of the same
					  // category.
					  int prevTotalHistorianEnabled = totalHistorianEnabled;
					  int prevTotalSamplesInDB = totalSamplesInDB;

				     walkChildrenList(node.getChildren());

				     int instanceTrendPoints = totalTrendPoints - prevTotalTrendPoints;
				     int instanceHistorianEnabled = totalHistorianEnabled - prevTotalHistorianEnabled;
				     int instanceSamplesInDB = totalSamplesInDB - prevTotalSamplesInDB;

				     if(summary == false)
				  	  	{
				        	stdout.print(CJIO.formatToLength(nf.format(instanceTrendPoints), 7, false));
				     	  	stdout.print("  ");
				     	  	stdout.print(CJIO.formatToLength(nf.format(instanceHistorianEnabled), 9, false));
				     	  	stdout.print("  ");
				     	  	stdout.print(CJIO.formatToLength(nf.format(instanceSamplesInDB), 13, false));
				     	  	stdout.println();
				     	  	}
			        }
			     else
			        {
			        // Only nodes in category 64 are checked for a trend_log child, and nodes of
			        // any other category add nothing themselves.
			        if(node.isInCategory(64))
			           {// leaf nodes are where the data can live. If it is a leaf node in the equipment tree, record it.
			           try
			              {
			              // A missing child or a failed read throws CJException, which the catch
			              // below absorbs, so only this node's counting is skipped and its
			              // children are still walked at the end.
			              CoreNode trendLog = node.getChild("trend_log");
			              CoreBooleanNode trendEnabled = (CoreBooleanNode) trendLog.getChild("log_enable");
			              CoreBooleanNode historianEnabled = (CoreBooleanNode) trendLog.getChild("historical_trending_enable");

			              // Historian counting sits inside the log_enable check, so a point whose
			              // historian flag is set while logging is disabled is not counted at all.
			              if(trendEnabled.getValue())
			                 {
			                 totalTrendPoints++;
			                 if(historianEnabled.getValue())
			                    {
			                    totalHistorianEnabled++;
			                    CoreUnsignedNode logInterval = (CoreUnsignedNode) trendLog.getChild("log_interval");
			                    int interval = logInterval.getValue();
				                 // Treats log_interval / 100 as seconds: 6000 gives 60 s and adds
				                 // 86,400 / 60 = 1,440 samples per day, while intervals under 100
				                 // divide to 0 and are skipped, which avoids division by zero.
				                 if(interval / 100 > 0)
				                    {
				                    totalSamplesPerDay += (86400 / (interval / 100));//86400 seconds in a day
				                    }
				                 // The record count comes from the historian metadata keyed by the
				                 // trend log's full path, and no metadata means nothing is added.
				                 MetaDataObject mdo = TrendHistorianService.getMetaData(trendLog.getFullPath());
				                 if(mdo != null)
				                    {
				                    long numRecords = mdo.getRecordCount();

				                    totalSamplesInDB += numRecords;
				                    }
				                 }
			                 }
			              }
			           catch(CJException e)
			              {
			              //Skip nodes without trend log data
			              }
			           }
			        // Every node outside category 2105344 has its children walked here, so the
			        // recursion reaches the whole tree below $geo.
			        walkChildrenList(node.getChildren());
			        }
			     }
		     }
		  }
