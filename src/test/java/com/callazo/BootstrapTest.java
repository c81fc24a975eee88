package com.callazo;

import com.callazo.launcher.LaunchException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

public class BootstrapTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private void boot(String props, String... args) throws Exception
    {
        File dir = tmp.newFolder("bin", "launchers");
        File file = new File(dir, "test.properties");
        FileWriter w = new FileWriter(file);
        w.write(props);
        w.close();
        String old = System.setProperty(Bootstrap.PROP_LOCATION, file.getPath());
        try
        {
            new Bootstrap().boot(args);
        }
        finally
        {
            if(old == null) System.clearProperty(Bootstrap.PROP_LOCATION); else System.setProperty(Bootstrap.PROP_LOCATION, old);
        }
    }

    @Test
    public void inThisJvmArgumentsArriveAndTrueRestarts() throws Exception
    {
        LaunchTarget.calls.clear();
        boot("cjgreen.modes=one\ncjgreen.one.class=" + LaunchTarget.class.getName() + "\ncjgreen.one.cp=" + classDir() + "\ncjgreen.one.args=a b\ncjgreen.one.new_process=false\n", "c");
        assertEquals(Arrays.asList("[a, b, c]", "[a, b, c]"), LaunchTarget.calls);
    }

    @Test
    public void inANewProcess() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.txt");
        boot("cjgreen.modes=child\ncjgreen.child.class=" + LaunchTarget.class.getName() + "\ncjgreen.child.cp=" + classDir() + "\ncjgreen.child.args=file " + out.getPath() + "\ncjgreen.child.new_process=true\n");
        for(int i = 0; i < 200 && out.length() == 0; i++)
            Thread.sleep(100);
        assertEquals("ran bin/launchers/test.properties", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void aNewProcessThatPrintsMoreThanAPipeHoldsRunsToItsEnd() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.txt");
        PrintStream console = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try
        {
            boot("cjgreen.modes=child\ncjgreen.child.class=" + LaunchTarget.class.getName() + "\ncjgreen.child.cp=" + classDir() + "\ncjgreen.child.args=file " + out.getPath() + " 200000\ncjgreen.child.new_process=true\n");
            for(int i = 0; i < 200 && out.length() == 0; i++)
                Thread.sleep(100);
        }
        finally
        {
            System.setOut(console);
        }
        assertEquals("ran bin/launchers/test.properties", new String(Files.readAllBytes(out.toPath())));
    }

    @Test(expected = FileNotFoundException.class)
    public void noPropertiesPath() throws Exception
    {
        System.clearProperty(Bootstrap.PROP_LOCATION);
        new Bootstrap().boot(new String[0]);
    }

    @Test
    public void modeWithoutClassOrClassPath() throws Exception
    {
        try
        {
            boot("cjgreen.modes=x\ncjgreen.x.cp=lib\n");
            fail();
        }
        catch(LaunchException e)
        {
            assertEquals("No main class specified for mode \"x\"", e.getMessage());
        }
        tmp.delete();
        tmp.create();
        try
        {
            boot("cjgreen.modes=x\ncjgreen.x.class=" + LaunchTarget.class.getName() + "\n");
            fail();
        }
        catch(LaunchException e)
        {
            assertEquals("No classpath specified for mode: \"x\"", e.getMessage());
        }
    }

    private static String classDir()
    {
        return new File(LaunchTarget.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
    }
}
