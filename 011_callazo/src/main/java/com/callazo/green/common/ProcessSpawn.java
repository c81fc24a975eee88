/*
 * Runs an external command through Runtime.exec and starts two threads that read and discard the
 * process's error and standard output streams. The started Process is returned so the caller can
 * wait for it or stop it.
 */
package com.callazo.green.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to handle spawning a process, draining its output and error streams
 * in background threads.
 */
public class ProcessSpawn
{
   private static final CJTrace trace = new CJTrace(ProcessSpawn.class);
   private String[] statementToExecute;
   private Process spawnedProcess;

   public ProcessSpawn(String... executionStatement)
   {
      statementToExecute = executionStatement;
   }

   public Process spawn() throws IOException
   {
      Runtime runtime = Runtime.getRuntime();
      spawnedProcess = runtime.exec(statementToExecute);

      // Draining both streams keeps the child from blocking once a pipe buffer fills; the output
      // is consumed here and not kept anywhere.
      new EPump(spawnedProcess).start();
      new OPump(spawnedProcess).start();

      return spawnedProcess;
   }

   private static class EPump extends Thread
   {
      private Process process;

      public EPump(Process processToPump)
      {
         process = processToPump;
      }

      @Override
      public void run()
      {
         InputStream is = process.getErrorStream();
         int i;
         // Reads one byte at a time until end of stream, which comes when the process closes the
         // stream, usually when it exits.
         try
         {
            while ((i = is.read()) != -1) ;
         }
         catch (Exception e)
         {
            if (trace.general) trace.error("epump exception:" + e.getMessage(), e);
         }
      }
   }

   private static class OPump extends Thread
   {
      private Process process;

      public OPump(Process processToPump)
      {
         process = processToPump;
      }

      @Override
      public void run()
      {
         InputStream is = process.getInputStream();
         int i;
         try
         {
            while ((i = is.read()) != -1) ;
         }
         catch (Exception e)
         {
            if (trace.general) trace.error("opump exception:" + e.getMessage(), e);
         }
      }
   }
}
