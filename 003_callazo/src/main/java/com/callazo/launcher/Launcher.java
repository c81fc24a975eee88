/*
 * Builds and starts a Java program, either as a separate operating-system process or inside the
 * current VM, from settings given through the setters before launch. launch() picks the path from
 * the newProcess flag. The process path asks assembleProcessArgs for a full command line and runs
 * it with Runtime.exec. The in-VM path turns the class path into URLs with PathToUrlResolver,
 * loads the main class through a new URLClassLoader and calls its entry method by reflection.
 * determineProcessName writes its result back into processName, so getVmPath's fallback changes
 * that field for later calls.
 */
package com.callazo.launcher;

import com.callazo.launcher.classpath.PathToUrlResolver;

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

import org.jetbrains.annotations.NotNull;

public class Launcher {
	/**
	 * True for any os.name containing "indows", such as "Windows 10"; it chooses the executable
	 * naming in determineProcessName.
	 */
	private static final boolean IS_RUNNING_ON_WINDOWS = System.getProperty("os.name").indexOf("indows") >= 0;
	private String name;
	private String mainClass;
	private List<String> classPath = new ArrayList<String>();
	/**
	 * When set, the process command line uses -jar and ignores mainClass and classPath, but the
	 * in-VM path still uses mainClass and classPath.
	 */
	private String jarPath;
	private List<String> arguments = new ArrayList<String>();
	private String processName;
	private List<String> vmArgs = new ArrayList<String>();
	private Configuration configuration;
	private String dockName;
	private String dockIconPath;

	/*
	   If set to true, launch will create a new process.
	   If set to false, a new VM will never be created; the main class is invoked in the same VM
	 */
	boolean newProcess = true;

	/**
	 * The process path always returns false; only the in-VM path can return true, taken from the
	 * invoked method's result.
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
	 * Throws instead of falling back to the in-VM path when newProcess is false.
	 */
	public LaunchedProcess launchProcess(PrintWriter log, MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer) throws LaunchException {
		if (isLaunchNewProcess()) {
			Process process = launchProcess();
			return new LaunchedProcess(process, log, outputMessageBuffer, errorMessageBuffer);
		} else {
			throw new LaunchException("Can't launch a new process for " + getName() + " " + getClass() + " new_process = false");
		}
	}

	/**
	 * The context class loader is set before the class loads, so code in the program that looks up
	 * classes through it sees the launch class path. A void main gives null from invoke, which
	 * becomes false. Any failure, including a non-Boolean return value, is wrapped in
	 * LaunchException.
	 */
	private boolean launchMain() throws LaunchException {
		try {
			ClassLoader loader = createUrlClassLoader();
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> launcherClass = loader.loadClass(mainClass);
			Method executeMainMethod = getMainMethod(launcherClass);
			Boolean returnCode = (Boolean) execute(launcherClass, executeMainMethod, getArgumentsAsArray());
			return returnCode != null && returnCode;
		} catch (Exception e) {
			throw new LaunchException("Failed to invoke class " + mainClass, e);
		}
	}

	@NotNull
	private ClassLoader createUrlClassLoader() throws LaunchException {
		List<String> classPaths = getClassPath();
		URL[] urls = new PathToUrlResolver().resolveToAbsoluteUrls(classPaths);
		// With Launcher's own loader as parent, classes visible to it are found there before the
		// resolved URLs are searched.
		return new URLClassLoader(urls, Launcher.class.getClassLoader());
	}

	/**
	 * getMethod finds only public methods. A public executeMain(String[]) wins over
	 * main(String[]), and NoSuchMethodException escapes if neither exists.
	 */
	private static Method getMainMethod(Class<?> launcherClass) throws NoSuchMethodException {
		try {
			return launcherClass.getMethod("executeMain", String[].class);
		} catch (NoSuchMethodException e) {
			return launcherClass.getMethod("main", String[].class);
		}
	}

	private static Object execute(Class<?> launcherClass, Method executeMethod, String[] args)
			throws Exception {
		Object instance = null;

		// An instance method needs an object, made through the public no-argument constructor; a
		// static method takes null as the receiver.
		if (!Modifier.isStatic(executeMethod.getModifiers())) {
			instance = launcherClass.newInstance();
		}

		// Wrapping args in Object[] passes the array as the single parameter rather than spreading
		// its elements as separate arguments.
		return executeMethod.invoke(instance, new Object[]{args});
	}

	private Process launchProcess() throws LaunchException {
		try {
			List<String> processArgs = assembleProcessArgs();
			String[] execArgs = processArgs.toArray(new String[processArgs.size()]);
			// Each array element becomes one argument with no shell parsing, so paths containing
			// spaces stay whole.
			return Runtime.getRuntime().exec(execArgs);
		} catch (IOException e) {
			throw new LaunchException("Failed to launch " + mainClass, e);
		}
	}

	protected String getVmPath() {
		// Example on Windows with processName "myapp": first try java.home/bin/myapp.exe; if that
		// is not executable, use java.home/bin/javaw.exe.
		String vmPath = internalGetVmPath(false);

		if (!new File(vmPath).canExecute()) {
// The configured process name isn't executable, so fall back to the default VM executable
			vmPath = internalGetVmPath(true);
		}
		return vmPath;
	}

	private String internalGetVmPath(boolean useDefaultProcessName) {
		return System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + determineProcessName(useDefaultProcessName);
	}

	protected List<String> assembleProcessArgs() throws LaunchException {
		// The main class and class path are checked only when no jar is set, since -jar needs
		// neither.
		if (jarPath == null) {
			if (getMainClass() == null) {
				throw new LaunchException("No main class specified");
			}
			if (getClassPath().isEmpty()) {
				throw new LaunchException("No classpath specified");
			}
		}

		String vmPath = getVmPath();

		List<String> fullCmdLine = new ArrayList<String>();
		// Order matters: VM options must come before the main class or -jar, because everything
		// after them goes to the program.
		fullCmdLine.add(vmPath);

		fullCmdLine.addAll(vmArgs);

		if (configuration != null) {
			fullCmdLine.addAll(configuration.getEnabledVMArgs());
		}
		if (getDockName() != null) {
			fullCmdLine.add("-Xdock:name=" + getDockName());
			fullCmdLine.add("-Xdock:icon=" + getDockIconPath());
		}

		if (jarPath == null) {
			if (!classPath.isEmpty()) {
				fullCmdLine.add("-cp");
				// Example on Unix: ["a.jar", "lib"] becomes "a.jar:lib".
				fullCmdLine.add(joinClassPath(File.pathSeparator));
			}

			fullCmdLine.add(mainClass);

		} else {
			fullCmdLine.add("-jar");
			fullCmdLine.add(jarPath);
		}
		fullCmdLine.addAll(arguments);
		return fullCmdLine;
	}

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

	public void setClassPath(List<String> classPath) {
		this.classPath = classPath;
	}

	/**
	 * The separator goes only between entries: one entry gives that entry alone, and an empty list
	 * gives "".
	 */
	private String joinClassPath(String separator) {
		StringBuilder buffer = new StringBuilder();
		boolean first = true;

		for (String entry : classPath) {
			if (first) {
				first = false;
			} else {
				buffer.append(separator);
			}
			buffer.append(entry);
		}

		return buffer.toString();
	}

	public List<String> getArguments() {
		return arguments;
	}

	public String[] getArgumentsAsArray() {
		return arguments.toArray(new String[getArguments().size()]);
	}

	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}

	/**
	 * A list passed to setArguments is used directly, so it must support add for this method and
	 * for addArguments.
	 */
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
	 * Windows traces: "java" with useDefault false gives "java.exe"; null, or useDefault true,
	 * gives "javaw.exe". Elsewhere a set name is kept unless it is null or useDefault is true,
	 * which gives "java".
	 */
	public String determineProcessName(boolean useDefault) {
		if (IS_RUNNING_ON_WINDOWS) {
			if (!useDefault && processName != null) {
				if (!processName.endsWith(".exe")) {
					processName = processName + ".exe";
				}
			} else {
				processName = "javaw.exe";
			}
		} else {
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
		// Null values are dropped so the command line never holds a null element.
		if (vmArg != null) {
			vmArgs.add(vmArg);
		}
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
