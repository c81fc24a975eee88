/*
 * Runs an external program as an alarm action. The command line and a synchronize flag are packed
 * into '|'-separated config text, stored on the request's record, and unpacked by ConfigExtractor
 * when the action executes. execute launches the command in the system directory. In synchronous
 * mode it drains the child's output, waits, and fails on a nonzero exit; otherwise it reports
 * success once the process starts.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class RunProgramRA extends RAServiceBase
{
   private static final CJTrace trace = new CJTrace(RunProgramRA.class);

   public int getType()
   {
      return RATYPE_RUNPROGRAM;
   }

   /**
    * Reads and discards the stream on a daemon thread until end of stream, then closes it; as a
    * daemon, the thread never keeps the JVM alive.
    */
   private static void drain(final InputStream in)
   {
      Thread t = new Thread()
      {
         public void run()
         {
            byte[] buf = new byte[4096];
            try { while (in.read(buf) != -1) { } }
            catch (IOException e) { }
            finally { try { in.close(); } catch (IOException e) { } }
         }
      };
      t.setDaemon(true);
      t.start();
   }

	/**
	 * Expects at least two '|' tokens: the command line, then "1" for synchronous. Any other
	 * second token means asynchronous, and fewer tokens make nextToken throw
	 * NoSuchElementException.
	 */
	public class ConfigExtractor
	{
		private String strCommandLine = "";
		private boolean fSynchronize = false;
		
		public ConfigExtractor(String strConfigText)
		{
/*DEBUG*/ if (trace.general) trace.info( "Extracting config string: " + strConfigText ); 
			StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
			
			strCommandLine = tokens.nextToken();

			String strSynchronize = tokens.nextToken();
			if (strSynchronize != null)
				fSynchronize = (strSynchronize.equals("1"));
			
		}
		
		public String getCommandLine()
		{
			return strCommandLine;
		}
		
		public boolean isSynchronous()
		{
			return fSynchronize;
		}
	}

	/**
	 * Startability depends only on the product flag; the key and properties are not consulted.
	 */
	public boolean isServiceStartable(String propertyKey, Properties p)
	{
		return CoreProduct.doesRunProgramRA();
	}
   public void startupService()
   {
      setStatus("Starting up service");
      super.startupService();
   }

   public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter,  CoreEventRecord eventRecord, CoreNode eventValues)
   {
		CoreNode node = notificationNode.getExpectedChild("parameters");
		String strCommandLine = getString( node, "command_line" );
		boolean fSynchronize = getBool( node, "synchronize" );
		return formatConfigText( strCommandLine, fSynchronize );
   }
   
   
	/**
	 * The inverse of ConfigExtractor: for example, "backup.sh -q" with synchronize true becomes
	 * "backup.sh -q|1".
	 */
	public static String formatConfigText(String strCommandLine, boolean fSynchronize)
	{
		String strConfigText = strCommandLine + "|" +
			(fSynchronize ? "1" : "0");

/*DEBUG*/ if (trace.general) trace.info( "Formatted config string: " + strConfigText ); 
			
		return strConfigText;
	}

   	public void execute(RAServiceRequest request) throws CJException
   	{
      		updateStatus(request, CoreRARecord.RA_EXECUTING, "Run External Program alarm action is executing.");
		CoreRARecord record = (CoreRARecord) request.getArgs();
      		if (record == null)
      		{
      			String strErr = "Run External Program alarm action failed: Service request record object is null.";
			if (trace.general) trace.error( strErr  );
			updateStatus(request, CoreRARecord.RA_FAILED, strErr);
			throw new RAFailedException(strErr);
      		}		

		// The abort check happens once, before launch, so an abort requested later does not stop
		// the program.
		if (isAborted())
		{
			String msg = "Run External Program alarm action aborted by user.";
			updateStatus(request, CoreRARecord.RA_ABORTED, msg);
			throw new RAAbortedException(msg);
		}

		
		// Extract the command line and synchronize flag from the configuration string
		ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
		
		Process proc = null;
		Runtime runtime = Runtime.getRuntime(); 
		try 
		{ 
			if (trace.general) trace.info( "Executing: " + extractor.getCommandLine() );  
      			// With a null environment the child inherits this process's environment.
      			// Runtime.exec splits the single command string on whitespace, so quoted arguments
      			// are not kept together.
      			proc = runtime.exec(extractor.getCommandLine(), null, Core.getSystemDirectory()); 
		} 
		catch (IOException ex) 
		{
			StringBuffer strBuf = new StringBuffer(256);
			strBuf.append("Run External Program alarm action failed. Could not execute: ");
			strBuf.append(record.getConfigText());
			strBuf.append(" ");
			if (trace.general) trace.error( strBuf.toString(), ex );
			strBuf.append(ex.getMessage());
			updateStatus(request, CoreRARecord.RA_FAILED, strBuf.toString());
			throw new RAFailedException(strBuf.toString());
		} 
		
		//
		// Now, check if the user wanted to run it synchronously.  If yes,
		// then wait for the process to finish.
		//
		if (extractor.isSynchronous() && proc != null)
		{
			try
			{
				if (trace.general) trace.info( "Waiting for synchronous process to finish..." );
				updateStatus(request, CoreRARecord.RA_EXECUTING, "Waiting for external program to finish...");
				// Both streams are drained before waitFor, because a child that fills an unread
				// pipe buffer can block forever, and waitFor would never return.
				drain(proc.getInputStream());
				drain(proc.getErrorStream());
				int nExitValue = proc.waitFor();
				if (trace.general) trace.info( "Process has finished!" );
				if (nExitValue != 0)
				{
					StringBuffer strBuf = new StringBuffer(256);
					strBuf.append("Run External Program alarm action failed. Could not execute: ");
					strBuf.append(record.getConfigText());
					strBuf.append(" External program launched but did not complete successfully.  Process exit value: ");
					strBuf.append(nExitValue);
					if (trace.general) trace.error( strBuf.toString() );
					updateStatus(request, CoreRARecord.RA_FAILED, strBuf.toString());
					throw new RAFailedException(strBuf.toString());
				}
			}
			catch (InterruptedException ex)
			{
				if (trace.general) trace.info( "Thread was interrupted while waiting for process to finish.");
			}
		}
		// In asynchronous mode this is reached as soon as exec returns, so completion only means
		// the process started.
		updateStatus(request, CoreRARecord.RA_COMPLETED, "External program launched successfully.");
	}
}
