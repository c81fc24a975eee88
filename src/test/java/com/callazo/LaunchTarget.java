package com.callazo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The class BootstrapTest's modes launch: records its arguments, and asks for one restart. */
public class LaunchTarget
{
    static final List<String> calls = new ArrayList<String>();

    public static Boolean executeMain(String[] args) throws Exception
    {
        calls.add(Arrays.toString(args));
        if(args.length > 1 && args[0].equals("file"))
        {
            for(int i = args.length > 2 ? Integer.parseInt(args[2]) : 0; i > 0; i--)
                System.out.print('.');
            Files.write(new File(args[1]).toPath(), ("ran " + System.getProperty("cjgreen.properties.file.path")).getBytes());
            return false;
        }
        return calls.size() == 1;
    }

    public static void main(String[] args) throws Exception
    {
        executeMain(args);
    }
}
