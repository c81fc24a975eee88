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
        int run = counter.exists() ? Integer.parseInt(new String(Files.readAllBytes(counter.toPath())).trim()) + 1 : 1;
        Files.write(counter.toPath(), String.valueOf(run).getBytes());
        Thread.sleep(Long.getLong("monitored.sleep." + run, 0L));
        System.exit(Integer.getInteger("monitored.exit." + run, Integer.getInteger("monitored.exit", MonitoredLauncher.EXIT_NORMAL)));
    }
}
