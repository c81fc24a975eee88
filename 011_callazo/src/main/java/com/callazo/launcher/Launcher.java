/*
 * Describes one program to run and starts it either as a separate JVM process or inside the
 * current JVM. For a new process it builds a command line: the java executable under java.home,
 * fixed VM args, enabled switches from an optional Configuration, optional Mac dock switches, then
 * either -cp with the main class or -jar, then the program arguments. That command line is run
 * with Runtime.exec. For an in-JVM launch it loads the main class through a new URLClassLoader and
 * reflectively calls executeMain or main. launch returns false after starting a process, without
 * waiting for it, and otherwise returns the invoked method's Boolean result.
 */
package com.callazo.launcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Launcher {
    /**
     * Matches the substring "indows" in os.name; the result decides the executable name in
     * determineProcessName.
     */
    private final static boolean IS_RUNNING_ON_WINDOWS = System.getProperty("os.name").indexOf("indows") >= 0;

    private String name;
    private String mainClass;
    private List<String> classPath;
    private String jarPath;

    private List<String> arguments;

    private String processName;


    private List<String> vmArgs = new ArrayList<String>();

    private Configuration configuration;

    // Launch the process as a new instance of the JVM rather than in this JVM
    boolean newProcess = true;

    // Only for macs
    private String dockName;
    private String dockIconPath;

    public Launcher() {
        classPath = new ArrayList<String>();
        arguments = new ArrayList<String>();
    }

    /**
     * A new process gets no log or buffers, so its output only reaches System.out. The
     * LaunchedProcess is discarded and never waited for.
     */
    public boolean launch() throws LaunchException {
        if (isLaunchNewProcess()) {
            launchProcess(null, null);
            return false;
        } else {
            return launchMain();
        }
    }

    public LaunchedProcess launchProcess(MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer) throws LaunchException {
        return launchProcess(null, outputMessageBuffer, errorMessageBuffer);
    }

    /**
     * Fails when newProcess is false, since there is no separate process to wrap.
     */
    public LaunchedProcess launchProcess(PrintWriter log, MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer) throws LaunchException {
        if (isLaunchNewProcess()) {
            Process process = launchProcess();
            return new LaunchedProcess(process, log, outputMessageBuffer, errorMessageBuffer);
        } else {
            throw new LaunchException("Can't launch a new process for " + getName() + " " + getClass() + " new_process = false");
        }
    }

    private boolean launchMain() throws LaunchException {


        try {
            // Load the main class from the class path in this JVM
            List<String> classPaths = getClassPath();
            // The parent is Launcher's own loader, so classes that loader can see are found there
            // first. The context loader is set for code in the launched program and stays set
            // after it returns.
            ClassLoader loader = new URLClassLoader(toURLPaths(classPaths), Launcher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> launcherClass = loader.loadClass(mainClass);
            Method executeMainMethod = getMainMethod(launcherClass);
            // A void main returns null, which becomes false. A non-Boolean result throws
            // ClassCastException, which the catch wraps in LaunchException.
            Boolean returnCode = (Boolean) execute(launcherClass, executeMainMethod, getArguments().toArray(new String[getArguments().size()]));
            return returnCode != null && returnCode.booleanValue();
        } catch (Exception e) {
            throw new LaunchException("Failed to invoke class " + mainClass, e);
        }
    }

    /**
     * executeMain(String[]) takes priority over main; getMethod finds only public methods.
     */
    private static Method getMainMethod(Class<?> launcherClass) throws NoSuchMethodException {
        try {
            return launcherClass.getMethod("executeMain", String[].class);
        } catch (NoSuchMethodException ignore) {
            return launcherClass.getMethod("main", String[].class);
        }
    }

    /**
     * A non-static method needs a public no-arg constructor; a static one is invoked with a null
     * target. args is wrapped in Object[] so the array is passed as the single parameter rather
     * than spread.
     */
    private static Object execute(Class<?> launcherClass, Method executeMethod, String[] args) throws Exception {
        Object instance = null;

        if (!Modifier.isStatic(executeMethod.getModifiers())) {
            instance = launcherClass.newInstance();
        }

        return executeMethod.invoke(instance, new Object[]{args});
    }

    private static URL[] toURLPaths(List<String> pathStrings) throws Exception {
        URL[] urls = new URL[pathStrings.size()];
        for (int i = 0; i < pathStrings.size(); i++) {
            String pathString = pathStrings.get(i);
            File path = new File(pathString);
            if (pathString.toLowerCase().endsWith(".jar") && !path.exists()) {
            }
            // Each entry becomes a file URL in the same order as the classpath.
            urls[i] = path.toURI().toURL();
        }
        return urls;
    }

    private Process launchProcess() throws LaunchException {
        try {
            List<String> processArgs = assembleProcessArgs();
            String[] execArgs = processArgs.toArray(new String[processArgs.size()]);
            // The array form runs no shell, so each element reaches the process as exactly one
            // argument, spaces included.
            return Runtime.getRuntime().exec(execArgs);
        } catch (IOException e) {
            throw new LaunchException("Failed to launch " + mainClass, e);
        }
    }

    // Gets the path of the java executable in the running JVM's home
    protected String getVmPath() {
        // determineProcessName changes processName, so after a fallback the field holds the
        // default name. Example on Windows: "myapp" becomes "myapp.exe"; if bin/myapp.exe is not
        // executable, the path uses javaw.exe.
        String vmPath = internalGetVmPath(false);

        // If the process to launch can't be executed then use the default
        if (!new File(vmPath).canExecute())
            return internalGetVmPath(true);

        return vmPath;
    }

    private String internalGetVmPath(boolean useDefaultProcessName) {
        return System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + determineProcessName(useDefaultProcessName);
    }

    /**
     * The checks apply only without a jar. Example on Unix: vmArgs [-Dx=1], an enabled "-Xmx512m",
     * classPath [a.jar, b.jar], main M and args [go] give [.../bin/java, -Dx=1, -Xmx512m, -cp,
     * a.jar:b.jar, M, go].
     */
    protected List<String> assembleProcessArgs() throws LaunchException {
        if (jarPath == null) {
            if (getMainClass() == null)
                throw new LaunchException("No main class specified");
            if (getClassPath().isEmpty())
                throw new LaunchException("No classpath specified");
        }

        String vmPath = getVmPath();
        List<String> fullCmdLine = new ArrayList<String>();

        fullCmdLine.add(vmPath);

        // The static VM parameters
        fullCmdLine.addAll(vmArgs);

        if (configuration != null) {
            fullCmdLine.addAll(configuration.getEnabledVMArgs());
        }

        // Only the dock name decides whether both dock switches are added.
        if (getDockName() != null) {
            fullCmdLine.add("-Xdock:name=" + getDockName());
            fullCmdLine.add("-Xdock:icon=" + getDockIconPath());
        }

        if (jarPath == null) {
            if (!classPath.isEmpty()) {
                fullCmdLine.add("-cp");
                fullCmdLine.add(joinClassPath(File.pathSeparator));
            }

            fullCmdLine.add(mainClass);

        } else {
            fullCmdLine.add("-jar");
            fullCmdLine.add(jarPath);
        }

        // Program arguments follow the main class or jar, so the JVM hands them to the program
        // rather than reading them as its own switches.
        fullCmdLine.addAll(arguments);

        return fullCmdLine;
    }

    // Simple getters and setters

    public boolean isLaunchNewProcess() {
        return newProcess;
    }

    public void setLaunchNewProcess(boolean newProcess) {
        this.newProcess = newProcess;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJarPath() {
        return jarPath;
    }

    public void setMainJar(String jarPath) {
        this.jarPath = jarPath;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public List<String> getClassPath() {
        return classPath;
    }

    /**
     * The given list is kept without copying, so later addArgument or addVmArg calls write into
     * the caller's list; the same holds for setArguments and setVmArgs.
     */
    public void setClassPath(List<String> classPath) {
        this.classPath = classPath;
    }

    /**
     * Example: [a, b] with ":" gives "a:b"; an empty classpath gives "".
     */
    private String joinClassPath(String separator) {
        boolean first = true;
        StringBuilder buffer = new StringBuilder();
        for (String str : classPath) {
            if (first) {
                first = false;
            } else {
                buffer.append(separator);
            }
            buffer.append(str);
        }
        return buffer.toString();
    }

    public List<String> getArguments() {
        return arguments;
    }

    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    public void addArgument(String argument) {
        arguments.add(argument);
    }

    public void addArguments(String... arguments) {
        this.arguments.addAll(Arrays.asList(arguments));
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * Changes processName as a side effect. On Windows a custom name gets ".exe" once, while a
     * default request or a null name sets "javaw.exe". Elsewhere a default request or a null name
     * sets "java", and a custom name is kept as it is.
     */
    public String determineProcessName(boolean useDefault) {
        if (IS_RUNNING_ON_WINDOWS) {
            if (!useDefault && processName != null) {
                if (!processName.endsWith(".exe")) {
                    processName += ".exe";
                }
            } else {
                this.processName = "javaw.exe";
            }

        } else { // Unix
            if (useDefault || processName == null) {
                processName = "java";
            }
        }
        return processName;
    }

    public List<String> getVmArgs() {
        return vmArgs;
    }

    public void setVmArgs(List<String> vmArgs) {
        this.vmArgs = vmArgs;
    }

    public void addVmArg(String vmArg) {
        // A null argument is ignored rather than added.
        if(vmArg != null) vmArgs.add(vmArg);
    }

    public String getDockName() {
        return dockName;
    }

    public void setDockName(String dockName) {
        this.dockName = dockName;
    }

    public String getDockIconPath() {
        return dockIconPath;
    }

    public void setDockIconPath(String dockIconPath) {
        this.dockIconPath = dockIconPath;
    }
}
