/*
 * Finds the newest installer build for a product, version and flavor on a builds share and runs
 * its setup program with any extra arguments. main turns the command line into an Arguments
 * holder. The constructor builds a directory path from it, picks the subdirectory whose name
 * parses as the latest timestamp, and hands that to launchInstaller. launchInstaller takes the
 * single setup executable in the platform subfolder, runs it through ExternalProcess, prints its
 * output and exits the JVM. Argument count, share root, subfolder and executable suffix all depend
 * on isLinux.
 */
package com.callazo.installer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class InstallLauncher
{
   /**
    * Shared by the directory filter and the sort comparator, so candidate names and the ordering
    * of those names are judged by the same pattern.
    */
   final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-hhmm");

   public static void main(String[] commandLineArguments)
   {
      // A null result means usage has already been printed, so no launcher is created.
      Arguments arguments = extractArguments(commandLineArguments);
      if (arguments == null) {
         return;
      }
      
      new InstallLauncher(arguments);
   }

   private static Arguments extractArguments(String[] commandLineArguments)
   {
      // Product, version and flavor are always required; Linux also needs a fourth argument, the
      // mount point of the builds share.
      int requiredLength = 3;
      if (isLinux()) {
         requiredLength++;
      }

      if ((commandLineArguments != null)
         && (commandLineArguments.length >= requiredLength))
      {
         Arguments arguments = new Arguments();

         int argumentIndex = 0;
         arguments.product = commandLineArguments[argumentIndex++];
         String version = commandLineArguments[argumentIndex++];
         arguments.flavor = commandLineArguments[argumentIndex++];
         if (isLinux()) {
            arguments.mountPoint = commandLineArguments[argumentIndex++];
         }

         // The major version is everything before the last dot, and the minor version keeps the
         // whole string. For example, 5.2.001 gives major 5.2 and minor 5.2.001. A version with no
         // dot prints usage and is rejected.
         int indexOfDot = version.lastIndexOf(".");
         if (indexOfDot == -1) {
            outputUsage();
            return null;
         }

         arguments.majorVersion = version.substring(0, indexOfDot);
         arguments.minorVersion = version;

         // Every argument after the positional ones is passed to the installer unchanged and in
         // the same order.
         for (int index = argumentIndex; index < commandLineArguments.length; index++) {
            String remainingArgument = commandLineArguments[index];
            arguments.argumentsForInstaller.add(remainingArgument);
         }

         return arguments;
      }

      outputUsage();
      return null;
   }

   private static void outputUsage()
   {
      StringBuilder usage = new StringBuilder();
      usage.append("Arguments required: [product] [version] [flavor]");
      if (isLinux()) {
         usage.append(" [builds mount point (linux-only)]");
      }
      usage.append(" [arguments to pass to installer]\n");
      usage.append("Example: webctrl 5.2.001 ivu_pro");
      if (isLinux()) {
         usage.append(" /home/[user]/.gvfs/builds on buildhost.example");
      }
      usage.append(" -q -DProgramGroupOverride=[default]");
      if (isLinux()) {
         usage.append("\nNote: the above requires you to have a link to builds on buildhost.example.");
      }
      System.out.println(usage.toString());
   }

   private static class Arguments {

      String product;
      String majorVersion;
      String minorVersion;
      String flavor;
      String mountPoint;
      List<String> argumentsForInstaller = new ArrayList<String>();

      @Override
      public String toString()
      {
         // Used in the failure message when the root directory cannot be found; the mount point
         // appears only when it is set.
         return '\'' + product + "' " + majorVersion + " (" + minorVersion + ") '" + flavor + "'" + (mountPoint != null ? " " + mountPoint : "");
      }
   }

   private static boolean isLinux()
   {
      String osName = System.getProperty("os.name");
      // Any os.name containing "inux" counts as Linux; every other value takes the Windows path,
      // share and suffix.
      if (osName.contains("inux")) {
         return true;
      }
      return false;
   }

   public InstallLauncher(Arguments arguments)
   {
      // Each failure prints a message and returns without launching anything.
      File rootDirectory = getRootDirectoryForProductVersionAndFlavor(arguments);
      if (rootDirectory == null || !rootDirectory.exists()) {
         System.out.println("Failed to locate root installer directory for:\n" + arguments + (rootDirectory != null ? "\n" + rootDirectory : ""));
         return;
      }

      File installerDirectory = getLatestInstallerDirectory(rootDirectory);
      if (installerDirectory == null) {
         return;
      }
      System.out.println("Installing from directory: " + installerDirectory);

      launchInstaller(installerDirectory, arguments);
   }

   private File getRootDirectoryForProductVersionAndFlavor(Arguments arguments)
   {
      File rootNetworkDirectory = getRootNetworkDirectory(arguments);
      // The path is root/product/major/minor/flavor, for example webctrl/5.2/5.2.001/ivu_pro. With
      // a null root, File(File, String) treats this as a path relative to the working directory.
      return new File(rootNetworkDirectory, arguments.product + "/" + arguments.majorVersion + "/" + arguments.minorVersion + "/" + arguments.flavor);
   }

   private File getRootNetworkDirectory(Arguments arguments)
   {
      if (isLinux()) {
         File file = new File(arguments.mountPoint);
         if (!file.exists()) {
            System.out.println("File at mount point '" + arguments.mountPoint + "' does not exist");
            return null;
         }
         return file;
      }
      // On systems other than Linux, the share root comes from the installer.buildShare system
      // property, or from the built-in default when that property is unset.
      return new File(System.getProperty("installer.buildShare", "//fileserver.example/share/builds"));
   }

   private File getLatestInstallerDirectory(File parentDirectory)
   {
      File[] files = parentDirectory.listFiles(new FileFilter() {
         @Override
         public boolean accept(File file)
         {
            // Only visible directories whose names parse as timestamps pass, so the comparator
            // below never gets a null date.
            return file.isDirectory() && !file.isHidden() && getDateFromName(file) != null;
         }
      });

      if (files == null || files.length == 0) {
         System.out.println("No installers at " + parentDirectory.getAbsolutePath());
         return null;
      }

      // Sorted by ascending date, so the last element is the newest build. Because the sort is
      // stable, ties keep the order that listFiles returned.
      Arrays.sort(files, new Comparator<File>() {
         @Override
         public int compare(File f1, File f2)
         {
            Date date1 = getDateFromName(f1);
            Date date2 = getDateFromName(f2);

            return date1.compareTo(date2);
         }

      });

      return files[files.length - 1];
   }

   private Date getDateFromName(File file)
   {
      String name = file.getName();
      try {
         // parse(String) starts at the beginning of the name and may leave trailing characters
         // unread, so a name with text after the timestamp can still be accepted.
         return dateFormat.parse(name);
      } catch (ParseException e) {
         return null;
      }
   }

   private void launchInstaller(File installerDirectory, Arguments arguments)
   {
      String executable = getExecutableInDirectory(installerDirectory);
      if (executable == null) {
         return;
      }

      String[] commandLine = getInstallerCommandLine(executable, arguments);
      System.out.println("executing command line:\n" + Arrays.toString(commandLine));

      // input for the installer process: always supplies zero bytes
      InputStream inputStream = new InputStream() {

         @Override
         public int read() throws IOException
         {
            // read never returns -1, so this stream never reports end of input.
            return 0;
         }
      };

      // echoes the installer's output to the console
      OutputStream outpuStream = new OutputStream() {

         @Override
         public void write(int b) throws IOException
         {
            // Each byte is printed as the char with the same value.
            System.out.print((char) b);
         }
      };


      ExternalProcess externalProcess = new ExternalProcess(inputStream, outpuStream, commandLine);
      try {
         // An interruption only prints a stack trace; the output is then printed and the JVM exits
         // as usual.
         externalProcess.start();
         externalProcess.waitFor();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      System.out.println(externalProcess.getOutput());


      // Exits with status 0 whatever the installer did, so this path never returns to the
      // constructor.
      System.exit(0);

   }

   private String getExecutableInDirectory(File directory)
   {
      // Each build directory holds a Linux and a Windows subfolder; only the one for this platform
      // is searched.
      if (isLinux())
         directory = new File(directory, "Linux");
      else
         directory = new File(directory, "Windows");
      System.out.println("***** remove this ******");
      // Names are compared in lower case, so a file ending in Setup.EXE still matches setup.exe.
      final String soughtEnding = "setup" + (isLinux() ? ".sh" : ".exe");
      File[] files = directory.listFiles(new FileFilter() {
         @Override
         public boolean accept(File file)
         {
            return !file.isHidden() && file.isFile() && file.getName().toLowerCase().endsWith(soughtEnding);
         }
      });

      if (files == null || files.length == 0) {
         System.out.println("No setup executables found in '" + directory.getAbsolutePath() + "'");
         return null;
      }

      // Exactly one match is required; finding none or several both abort with a message.
      if (files.length > 1) {
         System.out.println("Found multiple setup executables in '" + directory.getAbsolutePath() + "'");
         return null;
      }

      File file = files[0];
      String path =  file.getAbsolutePath();
      if (isLinux())
         path = path.replaceAll(" ", "\\ ");
      return path;
   }

   private String[] getInstallerCommandLine(String executablePath, Arguments arguments)
   {
      List<String> commandLine = new ArrayList<String>();
      // The executable path comes first, followed by the pass-through arguments.
      commandLine.add(executablePath);
      commandLine.addAll(arguments.argumentsForInstaller);

      return commandLine.toArray(new String[commandLine.size()]);
   }
}
