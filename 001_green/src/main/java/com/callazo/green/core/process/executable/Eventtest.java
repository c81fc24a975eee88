/*
 * Runs one query against the event configuration manager of the current node and prints either its
 * results or timing figures. The query argument picks prefix, notifications, details, source or
 * cats, and may be preceded by -p. Each choice builds an anonymous EventTestExecutor whose
 * execute() fetches a list or set from the manager into the executor's own field. After that,
 * either size() feeds a summary or dump() prints every element. Manager lookup and query are timed
 * separately, and any exception is traced and reported on stderr, with EXEC_OK returned in every
 * case.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tests event notes and the notification cache.
 */
public class Eventtest extends CoreBuiltinBase
{
    /**
     * Trace channel used only in the catch block, to log failures when general tracing is on.
     */
    private static final CJTrace trace = new CJTrace(Eventtest.class);

	/**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    static
    {
        info.userType=CoreProcInfo.USERTYPE_NORMAL;
        info.helpType=CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description="Tests new event notes and notification cache.";
        info.usage="" +
		"eventtest [-p] prefix ....... from current location displays all prefix\r\n" +
		"eventtest [-p] notifications ... from current location displays all ras\r\n" +
		"eventtest [-p] details ..... from current location displays all details\r\n" +
		"eventtest [-p] source ............... from current displays all sources\r\n" +
		"eventtest [-p] cats .............. from current displays all categories\r\n" +
		"\r\n"+
		"Synopsis: -p ......... Display only performance and summary information\r\n";
     }

     /**
     * Gets process info.
     * @return CoreProcInfo
     */
     public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
        	// Arguments are lowercased so query names match regardless of case. With no argument
        	// the value is "notes", which matches none of the branches below and ends in the
        	// unknown-command message.
        	String 		firstArg = nextStringArg("notes").toLowerCase();
        	// When the first argument is -p, the query name comes from the next argument instead;
        	// for example, "eventtest -p Source" gives runclass "source" and showSummary true.
        	String		runclass = firstArg.equalsIgnoreCase("-p") ? nextStringArg("notes").toLowerCase():firstArg;
        	boolean 	showSummary = firstArg.equalsIgnoreCase("-p");
            EventTestExecutor executor = null;
    		long 			cmdStartTime = 0;
    		long 			cmdEndTime = 0;
    		long 			mgrStartTime = 0;
    		long 			mgrEndTime = 0;
    		CoreNode node = getCurrentNode();
    		// The manager lookup has its own timestamps so the summary can report initialization
    		// time apart from query time.
    		mgrStartTime = System.currentTimeMillis();
    		final EventConfigManager mngr = CoreEventManager.getEventConfigManager(node);
    		mgrEndTime = System.currentTimeMillis();

        		// Each branch assigns an executor; the final else leaves it null, so nothing runs
        		// and only the error is printed.
        		if      ( runclass.equals("prefix") )        	executor = new EventTestExecutor()
	        													{
    																// Filled only by execute(); size() and dump()
    																// dereference it, so neither may be called before
    																// execute().
    																private List list = null;
	        														public int size() {return list.size();}

		            												public void execute()
		            												{
    				            										// Fetches the prefix nodes; dump() then prints the
    				            										// value of each node's user_prefix child.
    				            										list = mngr.getUserPrefixes(null, null);
    				            									}

																	public void dump() throws Exception
				    												{
                        						 							Iterator                 iter = list.iterator();
		                        						                   	while (iter.hasNext() )
		                        						                   	{
		                        						                   		CoreNode prenode = (CoreNode) iter.next();

		                        						                   		// Each returned node is expected to carry a
		                        						                   		// user_prefix child, and that child's value string
		                        						                   		// is the line printed.
		                        						                   		CoreNode       child = prenode.getChild("user_prefix");

		                        						                   		stdout.println(child.getValueString());
		                        							               	}
	        							                    			}	        								                    								                    	};
        		else if ( runclass.equals("notifications") ) 	executor = new EventTestExecutor()
        													    {
																	private List list = null;
																	public int size() {return list.size();}

            														public void execute()
	            													{
																		list = mngr.getNotifications(null, null);
				            										}

																	public void dump() throws Exception
															    	{
                        						 						Iterator                 iter = list.iterator();
		                        						               	while (iter.hasNext() )
		                        						               	{
		                        						               		CoreNode prenode = (CoreNode) iter.next();

																		// Notifications are printed by reference name rather
																		// than by a child value.
																		stdout.println(prenode.getReferenceName());
				            									    	}
	        								            			}
	        								                	};
        		else if ( runclass.equals("details") )    		executor = new EventTestExecutor()
			            									 	{
			            											private List list = null;
																	public int size() {return list.size();}

																	public void execute()
																	{
	    					            										list = mngr.getUserMessages(null, null);
    					        					        							}

																	public void dump() throws Exception
		        					        								    	{
                        						 										Iterator                 iter = list.iterator();
		                        						 										while (iter.hasNext() )
			                        						 									{
			                        						 										CoreNode prenode = (CoreNode) iter.next();
																							// Each details node yields two lines: the
																							// user_alarm_notes value followed by the
																							// user_return_notes value.
																							CoreNode       child = prenode.getChild("user_alarm_notes");
		       						 															stdout.println(child.getValueString());
		
    		                    					    		               	    			child = prenode.getChild("user_return_notes");
		        						                    	   						            stdout.println(child.getValueString());
		        					        							    		               	}
		        							    					        					}
            															};
        		else if ( runclass.equals("source") )        	executor = new EventTestExecutor()
        														{
    																private Set set = null;
	        														public int size() {return set.size();}

		            												public void execute()
		            												{
    					        						            		// The source and category queries return Sets of
    					        						            		// names, and the String cast in dump() relies on
    					        						            		// every element being a String.
    					        						            		set = mngr.getSourceNames(null, EventConfigManager.OTHER_TAB);
    				            										}

																	public void dump() throws Exception
				    												{
                        						 							Iterator iter = set.iterator();
		                        							               	while (iter.hasNext() )
		                        						               		{
		                        						               			String name = (String)iter.next();
		                        						               			stdout.println(name);
		                        							               	}
				            											// Unlike the other dumps, this one ends with the
				            											// element count.
				            											stdout.println("Size="+set.size());
	        								            			}

	        								                	};
        		else if ( runclass.equals("cats") )          	executor = new EventTestExecutor()
		                									{
    																private Set set = null;
	        														public int size() {return set.size();}

		            												public void execute()
		            												{
    					        						            		set = mngr.getEventTypes(EventConfigManager.OTHER_TAB);
    				            										}

																	public void dump() throws Exception
				    												{
                        						 							Iterator iter = set.iterator();
		                        							               	while (iter.hasNext() )
		                        						               		{
		                        						               			String name = (String)iter.next();
				            											stdout.println(name);
	        								            			    	}
	        								            			}
						        							    	};
				else 																				
                	stderr.println("Unknown command <"+runclass+">");
                
                // Execute if there is an executor
        		if ( executor != null )
        		{
        			// Only execute() is timed; printing the dump or the summary falls outside
        			// cmdStartTime..cmdEndTime.
        			cmdStartTime = System.currentTimeMillis();
        			executor.execute();
        			cmdEndTime = System.currentTimeMillis();
        			// and dump results.
        			if ( showSummary )
        			{
	        			// Summary mode replaces the element listing with the result size and the
	        			// two elapsed times in milliseconds.
	        			stdout.println("EventManger summary statistics:");
	        			stdout.println("--> size="+executor.size());
	        			stdout.println("--> initialize time="+(mgrEndTime-mgrStartTime)+"ms");
	        			stdout.println("--> command time="+(cmdEndTime-cmdStartTime)+"ms");
        			}
        			else
        				executor.dump();
        		}
        }
        catch (Exception e)
        {
            // The failure goes to the trace log only when general tracing is enabled, but always
            // to stderr.
            if (trace.general)
            	trace.error( "Invoke failed.", e);
            stderr.println("Invoke failed: " + e);
        }
        // Reached after success, after an unknown query and after a caught exception alike, so the
        // exit code does not tell them apart.
        return CoreProcess.EXEC_OK;
    }
    
    /**
     * Contract shared by the five anonymous query objects: execute() stores the query result in
     * the implementation's own field, and size() and dump() read that field afterward.
     */
    private interface EventTestExecutor
    {
    	void execute();
    	void dump() throws Exception;
    	int size();
    }
}
