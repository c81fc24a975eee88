package com.callazo.green.common.launcher;

import java.io.File;
import java.nio.file.Files;

/**
 * A child for MonitoredLauncherTest: counts its runs in a file and exits with the code the
 * settings give for this run (monitored.exit.N, else monitored.exit).
 */
public class MonitoredChild
{
    public static void main(String[] args) throws Exception
    {
        File counter = new File(args[0]);
        // The first run counts 1; each later run adds one to the stored count.
        int run = counter.exists() ? Integer.parseInt(new String(Files.readAllBytes(counter.toPath())).trim()) + 1 : 1;
        File next = new File(args[0] + ".next");
        Files.write(next.toPath(), String.valueOf(run).getBytes());
        // Written to a side file and moved atomically, so a reader never sees a half-written
        // count.
        Files.move(next.toPath(), counter.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        // Sleeps monitored.sleep.N milliseconds for run N, 0 if unset.
        Thread.sleep(Long.getLong("monitored.sleep." + run, 0L));
        System.exit(Integer.getInteger("monitored.exit." + run, Integer.getInteger("monitored.exit", MonitoredLauncher.EXIT_NORMAL)));
    }
}
