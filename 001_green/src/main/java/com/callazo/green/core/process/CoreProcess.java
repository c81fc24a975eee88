/*
 * Runs commands as Java threads arranged in a parent/child tree rooted at a static init process.
 * exec resolves a command name to a class or to a script with a "#!" or "//!" first line, then
 * creates a child that inherits its parent's operator, user session, terminal and streams. The
 * child's main runs inside run, which maps failures to exit codes and reports back to the parent
 * with SIGCHILD. Signals, variable lookup up the parent chain, data session ownership and "builtin
 * mode" (a child that works on its parent's node, directory and variables) all depend on the
 * parent links set when the child is created.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.executable.Init;
import com.callazo.green.core.ui.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * All the knowledge to actually base the server on java threads and classes or GSH scripts (or both), and all the glue
 * to tie users and data access and sessions to processes running in separate threads. This is not for use by
 * developers, but meant to be the base for everything else in the core package (that's not network related)
 * 
 */
public class CoreProcess extends Thread
{
  /** The Core Process trace print handle */
  private final static CJTrace trace = new CJTrace(CoreProcess.class);

  /** Special process representing init - the father of all other processes. */
  public static final CoreProcess init = createInitProcess();

  /**
   * Exit codes stored in status; 126 and 127 follow the Unix shell codes for "not executable" and
   * "command not found".
   */
  public static final int EXEC_OK = 0;
  public static final int EXEC_BAD_OPTION = 1;
  public static final int EXEC_ERROR = 2;
  public static final int EXEC_BAD_COMMAND = 127;
  public static final int EXEC_NOT_EXECUTABLE = 126;
  public static final int EXEC_NEWLY_CREATED = 125;
  public static final int EXEC_RUNNING = 124;
  public static final int EXEC_KILLED = 123;
  public static final int EXEC_QUIT = 122;

  /**
   * Values for the option argument of exec; any other value makes exec throw.
   */
  public static final int START_AND_WAIT = 0;
  public static final int NO_START = 1;
  public static final int NO_WAIT = 2;

  /**
   * Next pid handed out by instantiateProcess; createInitProcess gives init pid 1 directly, so
   * children start at 2.
   */
  private static int nextPid = 2;  // init will be 1.

  /**
   * Set once at creation and used by findProcess and in the dotted thread name.
   */
  private int pid;
  /**
   * Null only for init; countParents, getObjectVar and the builtin-mode delegations all walk this
   * link.
   */
  private CoreProcess parent;
  private Operator oper;
  private UserSession user;
  /**
   * Per-process variables, created empty for each child; inherited values are found by
   * getObjectVar walking up the parents, not by copying.
   */
  private HashMap env;
  /**
   * Current node in the data session; non-null means this process has a data session open or
   * borrowed.
   */
  private CoreNode cwn;
  /**
   * True when cwn belongs to a session this process did not open, so closeDataSession leaves it
   * open.
   */
  public  boolean borrowedSession;
  /**
   * Once set by claimBuiltinMode, node, directory and variable calls go to the parent instead of
   * this process's own fields.
   */
  private boolean builtinMode;
  private File cwd;
  private Hashtable handlers;
  /**
   * Written by run; getStatus masks it with EXEC_RUNNING while the thread is alive.
   */
  private int status = EXEC_NEWLY_CREATED;

  protected String[] args;

  public CoreTty ctty;
  public CoreBufferedReader stdin;
  public CoreWriter stdout;
  public CoreWriter stderr;

  /**
   * Flags set by the default signal handler when SIGINT or SIGQUIT arrives from another thread;
   * they take effect only when the process calls checkAbort.
   */
  protected boolean sigint;
  protected boolean sigquit;
  protected boolean builtinsAreAllowed;

  /**
   * Left empty because instantiateProcess fills in every field after construction; it builds
   * subclasses through their public no-argument constructor, so each executable class needs one.
   */
  protected CoreProcess()
  {
  }

  public Operator setOperator(Operator oper)
  {
    Operator temp = this.oper;
    this.oper = oper;
    //If the operator changes to a different login, drop the current UserSession so that no data session
    //opened under the previous login can be used under the new one.
    if (user != null && !Objects.equals(user.getOperator().getLoginName(), oper.getLoginName()))
      user = null;
    return temp;
  }

  /**
   * Replaces the session and also takes its operator, so u must not be null.
   */
  public UserSession setUser(UserSession u)
  {
    UserSession temp = user;
    this.user = u;
    oper = u.getOperator();
    return temp;
  }

  public CoreBufferedReader setStdin(CoreBufferedReader newStdin)
  {
    CoreBufferedReader oldStdin = this.stdin;
    this.stdin = newStdin;
    return oldStdin;
  }

  public CoreWriter setStdout(CoreWriter newStdout)
  {
    CoreWriter oldStdout = this.stdout;
    this.stdout = newStdout;
    return oldStdout;
  }

  public CoreWriter setStderr(CoreWriter newStderr)
  {
    CoreWriter oldStderr = this.stderr;
    this.stderr = newStderr;
    return oldStderr;
  }

  public CoreTty setCtty(CoreTty newCtty)
  {
    CoreTty oldCtty = this.ctty;
    this.ctty = newCtty;
    return oldCtty;
  }

  public Operator getOperator()
  {
    return oper;
  }

  public UserSession getUser()
  {
    return user;
  }

  public CoreBufferedReader getStdin()
  {
    return stdin;
  }

  public CoreWriter getStdout()
  {
    return stdout;
  }

  public CoreWriter getStderr()
  {
    return stderr;
  }

  public CoreTty getCtty()
  {
    return ctty;
  }

  public CoreProcess getParent()
  {
    return parent;
  }

  public int getPID()
  {
    return pid;
  }

  public String[] getArgs()
  {
    return args;
  }

  public boolean getBuiltinMode()
  {
    return builtinMode;
  }

  /**
   * A process that has not been started yet reports EXEC_NEWLY_CREATED.
   */
  public int getStatus()
  {
    return (isAlive()) ? EXEC_RUNNING : status;
  }

  /**
   * Asks the parent to let this process share its node, directory and variables. On refusal an
   * error is printed and SIGQUIT is raised on this process, which throws at once when called from
   * its own thread.
   */
  public boolean claimBuiltinMode()
  {
    if (parent != null && parent.acceptBuiltin())
      builtinMode = true;
    else
    {
      String errorMessage ="Error: "+this+" is attempting to gain builtin status to parent "+parent+
              " that will not allow it";
      if (trace.general) trace.error(errorMessage);
      stderr.println(errorMessage);
      raise(CoreSignal.SIGQUIT);
    }

    return builtinMode;
  }

  public boolean acceptBuiltin()
  {
    return builtinsAreAllowed;
  }
  protected boolean allowBuiltins()
  {
    return allowBuiltins(true);
  }

  /**
   * Returns the previous setting so a caller can restore it afterwards.
   */
  protected boolean allowBuiltins(boolean newValue)
  {
    boolean oldValue = builtinsAreAllowed;
    builtinsAreAllowed = newValue;
    return oldValue;
  }

  /**
   * Checks run in order: nesting depth, resolution, executability, developer licence, then
   * privilege. Only after all of them pass is a class instantiated or a script handed to its
   * interpreter.
   */
  private CoreProcess createProcess(String commandName, String[] args, Object[] vars)
          throws CoreProcessNotFoundException, CoreProcessCreationException
  {
    if (trace.detail) trace.info(this+" createProcess"+traceHelperForNameArgsVars(commandName,args,vars));

    // apply some recursion protection
    if (countParents() > getLocalIntVar("process.limit.depth", 10))
    {
      if (trace.general) trace.error(this+": Processes nested too deep - runaway recursion?");
      throw new CoreProcessCreationException(this+": Processes nested too deep - runaway recursion?");
    }

    // With no arguments given, the child still sees its command name as args[0].
    if (args == null) args = new String[]{commandName};

    CoreProcInfo info = CoreProcInfo.findProcInfoFor(commandName, this);

    if (!info.isExecutable())
      throw new CoreProcessNotFoundException(commandName + ": command not found or not executable.");

    if (info.isUserType(CoreProcInfo.USERTYPE_DEVELOPER) && !CoreProduct.isDeveloper(getUser()))
        throw new CoreProcessCreationException(commandName + " can only be run with a developer licence. ");

    if (!info.isExecutableBy(this))
        throw new CoreProcessCreationException(oper.getLoginName() + " does not have permission (" +
                PrivilegeSet.getPrivilegeDisplayName(info.userPriv) + ") or not a developer to execute " + commandName);

    if (info.isClass())
      return createProcessFromClass(info.resolvedClass, args, vars);

    // The script path calls back into createProcess for the interpreter, so the interpreter goes
    // through the same checks.
    if (info.isScript())
      return createProcessFromScript(info.resolvedFile, args, vars);

    throw new CoreProcessCreationException("internal error: " + commandName + " has an unrecognized process type");
  }

  /**
   * Init counts 0, a child of init 1, and so on; recursion follows the parent chain.
   */
  private int countParents()
  {
    if (parent == null)
      return 0;
    else
      return parent.countParents()+1;
  }

  /**
   * Runs during static initialisation of the init field, when CoreProcess.init is still null; any
   * later call finds it set and throws.
   */
  private static CoreProcess createInitProcess() throws CJRuntimeException
  {
    if (CoreProcess.init != null)
      throw new CJRuntimeException("TWO Init Processes???");

    CoreProcess init = new Init();
    //NOTE: init is a special process - its fields are set up directly here
    init.pid = 1;     
    init.parent = null;
    init.ctty = new CoreTty();
    init.stdin = init.ctty.getReader();
    init.stdout = init.ctty.getWriter();
    init.stderr = init.ctty.getWriter();
    init.oper = Operator.getRootOperator();
    // env must exist before the setLocalObjectVar calls below, since init is not in builtin mode
    // and writes straight into it.
    init.env = new HashMap();
    init.cwd = Core.getSystemDirectory();
    if (init.cwd == null)
      init.cwd = new File(".");
    try
    {
      init.cwd = init.cwd.getCanonicalFile(); // convert path to absolute and
                                              // remove "." and ".." elements
    }
    catch (IOException ignore)
    {
      // hmm. can't canonicalize the path. :-(
    }
    init.args = new String[]{"init"};
    init.setName("1");  //init's name is always "1"
    
    // paths for searching executables
    init.setLocalObjectVar("process.path.file",".;~/scripts;~/../../scripts;");
    init.setLocalObjectVar("process.path.class","com.callazo.green.core.process.executable;");
    return init;
  }

  /**
   * Starts the child without waiting; the caller joins it with waitFor if it needs the exit code.
   */
  public CoreProcess exec(String commandName, String[] args, Object[] vars)
          throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException
  {
    if (trace.detail) trace.info(this+" exec "+traceHelperForNameArgsVars(commandName,args,vars));
    return exec(commandName, args, vars, NO_WAIT);
  }


  public CoreProcess exec(String commandName, String[] args, Object[] vars, int option)
          throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException
  {
    if (trace.detail) trace.info(this+" exec "+traceHelperForNameArgsVars(commandName,args,vars));

    CoreProcess child = createProcess(commandName, args, vars);
    switch (option)
    {
      case START_AND_WAIT:
        child.start();
        child.waitFor();
        break;

      // The child is returned unstarted; the caller must call start itself.
      case NO_START:
        break;

      case NO_WAIT:
        child.start();
        break;

      default:
        throw new CoreProcessCreationException("bad creation option");
    }
    return child;
  }

  public int simpleExec(String commandName, String[] args)
  {
    // Cloned so that writing the command name into args[0] never changes the caller's array; a
    // null array becomes a one-element array holding just the name.
    if (args == null)
      args = new String[1];
    else
      args = args.clone();

    args[0] = commandName;

    // Each failure is printed to stderr and turned into an exit code, so this method never throws
    // the checked exceptions of exec.
    try
    {
      return exec(commandName, args, null).waitFor();
    }
    catch (CoreProcessNotFoundException e)
    {
      stderr.println("command named \"" + commandName + "\" not found");
      return EXEC_BAD_COMMAND;
    }
    catch (CoreProcessCreationException e)
    {
      stderr.println("can't create command named \"" + commandName + "\"");
      return EXEC_ERROR;
    }
    catch (InterruptedException e)
    {
      stderr.println("interrupted waiting for \"" + commandName + "\" to complete." );
      return EXEC_ERROR;
    }
  }

  public int system(String commandLine) throws CoreProcessNotFoundException, CoreProcessCreationException, InterruptedException
  {
    if (trace.verbose) trace.info(this+" system("+commandLine+")");
    // Hands the whole line to a "gsh -c" child and blocks until it ends.
    int returnValue = exec("gsh", new String[]
            {
                    "gsh", "-c", commandLine
            }, null).waitFor();
    if (trace.verbose) trace.info(this+" system("+commandLine+") returned "+returnValue);
    return returnValue;
  }

  /**
   * Waits for this process's thread to end and returns the status field it left.
   */
  public int waitFor() throws InterruptedException
  {
    join();

    // The child's run took control of the terminal, so the waiting process takes it back here.
    Thread caller = Thread.currentThread();
    if (caller instanceof CoreProcess)
      ((CoreProcess)caller).ctty.setControlledProcess((CoreProcess)caller);

    return status;
  }

  public int main()
  {
    // subclasses override this; the default does nothing
    return EXEC_OK;
  }

  /**
   * All outcomes pass through the finally block, including the kill, ThreadDeath and Error cases
   * that are rethrown after it runs.
   */
  public void run()
  {
    boolean printStackTrace = false;
    String errorMessage = null;
    Throwable errorThrown = null;
    status = EXEC_RUNNING;
    // Gives this process terminal control until a waiting parent takes it back in waitFor.
    ctty.setControlledProcess(this);
    try
    {
      status = main();
    }
    catch (CoreProcessInterruptException interrupt)
    {
      errorMessage = "interrupted: ";
      errorThrown = interrupt;
    }
    catch (CoreProcessQuitError quit)
    {
      errorMessage = "quit: ";
      errorThrown = quit;
    }
    catch (CoreProcessClosedError closed)
    {
      // the user session is gone; just report it, not as an error
      stderr.println();
      stderr.println("User session was forceably closed");
      stderr.println();
    }
    catch (CoreProcessDataSessionError dataSessionFailure)
    {
      errorMessage = "data session error: ";
      errorThrown = dataSessionFailure;
      printStackTrace = true;
    }
    catch (CoreProcessKillError killed)
    {
      errorMessage = "killed: ";
      errorThrown = killed;
      printStackTrace = true;
      throw killed;
    }
    catch (ThreadDeath td)
    {
      errorMessage = "ThreadDeath: ";
      errorThrown = td;
      printStackTrace = true;
      throw td;
    }
    catch (Exception e)
    {
      errorMessage = "unexpected exception: ";
      errorThrown = e;
      printStackTrace = true;
    }
    catch (Error e)
    {
      errorMessage = "unexpected error: ";
      errorThrown = e;
      printStackTrace = true;
      throw e;
    }
    finally
    {
      closeDataSession();
      if (errorThrown != null)
      {
        // Any caught failure except a closed user session overrides the value main would have
        // returned.
        status = EXEC_ERROR;

        String message = this + " terminated: " + errorMessage + " " + errorThrown.getMessage();
        if (trace.general) trace.error(message, errorThrown);
        stderr.println(message);

        if (printStackTrace)
          errorThrown.printStackTrace(new PrintWriter(stderr));
      }
      stdin.flush();  

      if (parent != null)
        parent.raise(CoreSignal.SIGCHILD, this);  // tell the parent this child has terminated
    }
  }

  public void raise(int number)
  {
    raise(new CoreSignal(number));
  }

  public void raise(int number, Object parameter)
  {
    raise(new CoreSignal(number, parameter));
  }

  /**
   * A custom handler that returns 1 has fully handled the signal; any other return also runs the
   * default handler. Signals without a custom handler go straight to the default one.
   */
  public void raise(CoreSignal signal)
  {
    Integer key = new Integer(signal.getNumber());
    CoreSignalHandler handler = null;

    if (handlers != null) handler = (CoreSignalHandler) handlers.get(key);

    if (handler != null)
    {
      if (trace.detail) trace.info(this+" signal "+signal+" handled by "+handler);
      // unless the handler reports the signal fully handled, the default handler runs too
      if (handler.handle(signal) != 1)
        defaultSignalHandler.handle(signal);
    }
    else
    {
      defaultSignalHandler.handle(signal);
    }
  }

  /**
   * The table is created on first use and the previous handler, or null, is returned. Hashtable
   * rejects null values, so a handler cannot be cleared by passing null.
   */
  public CoreSignalHandler setHandler(int number, CoreSignalHandler handler)
  {
    if (handlers == null) handlers = new Hashtable();

    Integer key = new Integer(number);
    CoreSignalHandler oldHandler = (CoreSignalHandler) handlers.get(key);
    handlers.put(key, handler);

    return oldHandler;
  }

  /**
   * Polling point for signals raised from other threads. SIGQUIT wins over SIGINT, and each flag
   * is cleared before throwing so one signal aborts only once.
   */
  protected void checkAbort() throws CoreProcessInterruptException, CoreProcessQuitError
  {
    if (sigquit)
    {
      sigquit = false;
      throw new CoreProcessQuitError();
    }
    else if (sigint)
    {
      sigint = false;
      throw new CoreProcessInterruptException();
    }
  }

  protected void checkUserSession() throws CoreProcessClosedError
  {
    if (user != null && !user.isActive())
      throw new CoreProcessClosedError();
  }

  /**
   * Sleeps in slices of at most 200 ms and checks for abort between them. For example, ms = 500
   * gives slices of 200, 200 and 100, with elapsed rising 200, 400, 600. An interrupted sleep
   * still counts as a full 200.
   */
  protected void delay(int ms)
  {
    int elapsed = 0;

    while (elapsed < ms)
    {
      checkAbort();

      int remaining = ms - elapsed;
      if (remaining > 200)
        remaining = 200;

      try
      {
        sleep(remaining);
      }
      catch (InterruptedException ignore)
      {
      }

      elapsed += 200;
    }
  }

  //
  // *** *** ***
  // default signal handlers
  //
  private CoreSignalHandler defaultSignalHandler = new CoreSignalHandler()
  {
    // SIGINT and SIGQUIT throw immediately when raised on the process's own thread and otherwise
    // set a flag for checkAbort. SIGKILL stops the thread, and every other number, SIGCHILD
    // included, is ignored.
    public int handle(CoreSignal signal)
    {
      if (trace.verbose) trace.info(CoreProcess.this+": default handler for signal "+signal);
      switch (signal.getNumber())
      {
        case CoreSignal.SIGINT:
          if (!CoreProcess.this.isAlive() && trace.general)
            trace.error("SIGINT called on dead thread: " + CoreProcess.this);

          if (CoreProcess.this == Thread.currentThread())
            throw new CoreProcessInterruptException();
          else
            sigint = true;

          return 0;

        case CoreSignal.SIGKILL:
          if (!CoreProcess.this.isAlive() && trace.general)
            trace.error("SIGKILL called on dead thread: " + CoreProcess.this);

          // The thread is stopped with a ThreadDeath, which run() reports and rethrows;
          // EXEC_KILLED is written after the stop and will usually be overwritten by run()'s
          // EXEC_ERROR.
          CoreProcess.this.stop();
          CoreProcess.this.status = EXEC_KILLED;

          return 0;

        case CoreSignal.SIGQUIT:
          if (!CoreProcess.this.isAlive() && trace.general)
            trace.error("SIGQUIT called on dead thread: " + CoreProcess.this);

          if (CoreProcess.this == Thread.currentThread())
            throw new CoreProcessQuitError();
          else
            sigquit = true;

          return 0;

        default:
          return 0;
      }
    }
  };

  //
  // *** *** ***
  // CoreNode access METHODS FOR SUBCLASSES - includes session manglement.
  //
  public boolean hasDataSession()
  {
    // Looks only at this process's own cwn and ignores builtin mode, unlike hasCurrentNode.
    return (cwn != null);
  }

  public void openDataSession()
  {
    openDataSession(-1);
  }

  // -1 == create a new session
  // 0 == use existing root session
  // >0 = sessionid
  public void openDataSession(int sessionId)
  {
    // Any session this process already owns is closed first, so at most one owned session is held.
    closeDataSession();

    //todo: fix this nasty database exception handling
    try
    {
      if (user == null) throw new CoreDatabaseException("no user");

      if (sessionId == -1)
      {
        // A new session is owned by this process (borrowedSession false) and gets an audit-log
        // transaction for the user's operator.
        CoreDataSession s = CoreDataSession.open(user, 9);
        s.setAuditLog(AuditLog.beginTransaction(user.getOperator(), null, "Console commands",""));
        borrowedSession = false;
        cwn = s.getRoot();
        if (trace.detail) trace.info(toString() + " created session: " + s);
      }
      else if (sessionId == 0)
      {
        CoreDataSession s = CoreDataSession.getRootSession();
        borrowedSession = true;
        cwn = s.getRoot();
        if (trace.detail) trace.info(toString() + " using existing session: " + s);
      }
      else
      {
        // Sessions 0 and >0 are borrowed from the root session and are left open by
        // closeDataSession.
        CoreDataSession s = CoreDataSession.getRootSession().getSession(sessionId);
        borrowedSession = true;
        cwn = s.getRoot();
        if (trace.detail) trace.info(toString() + " using existing session: " + s);
      }

      // Moves the new cwn to the node matching the parent's current node, so the child starts
      // where its parent is.
      if (parent.hasCurrentNode())
        cwn = cwn.getSession().getCorrespondingCoreNode(parent.getCurrentNode());
    }
    catch (CoreDatabaseException e)
    {
      String errorMessage = this + " had serious database error: " + e;
      if (trace.general) trace.error(errorMessage);
      stderr.println(errorMessage);
      // Both failure types end as CoreProcessDataSessionError, which run reports with a stack
      // trace.
      throw new CoreProcessDataSessionError(errorMessage);
    }
    catch (CJException e)
    {
      String errorMessage = this + " had serious database error: " + e;
      if (trace.general) trace.error(errorMessage);
      stderr.println(errorMessage);
      throw new CoreProcessDataSessionError(errorMessage);
    }
  }

  /**
   * Builtin processes use their parent's node and borrowed sessions belong to someone else, so
   * only an owned session is closed. Only in that case is cwn reset to null.
   */
  public void closeDataSession()
  {
    if (!builtinMode)
    {
      if (!borrowedSession)
      {
        if (cwn != null)
        {
          if (trace.detail) trace.info(this+" closeDataSession() - closing session "+cwn.getSession());
          cwn.getSession().close();
          cwn = null;
        }
      }
    }
  }

  public CoreNode getCurrentNode()
  {
    if (builtinMode)
    {
      return parent.getCurrentNode();
    }
    else
    {
      // With no node, SIGQUIT is raised: on this process's own thread that throws, and from
      // another thread it only sets the flag and null is returned.
      if (cwn == null)
      {
        String errorMessage = "Internal error: " + this +
                              " is calling for a data session but has none.";
        if (trace.general) trace.error(errorMessage);
        stderr.println(errorMessage);
        raise(CoreSignal.SIGQUIT);
      }

      return cwn;
    }
  }

  public boolean hasCurrentNode()
  {
    if (builtinMode)
      return parent.hasCurrentNode();
    else
      return (cwn != null);
  }

  /**
   * If cwn is null or belongs to the same session as newNode, newNode simply becomes the new cwn.
   * Otherwise the node at newNode's full path is looked up in the current session.
   *
   * @param newNode The new (old) node.
   * @throws com.callazo.green.core.data.CoreDatabaseException
   *          If the node and the current node belong to different database
   *          sessions and this node belongs to a different user than this
   *          process's current user, or if the path can't be resolved.
   */
  public void setCurrentNode(CoreNode newNode) throws CoreDatabaseException
  {
    if (builtinMode)
    {
      parent.setCurrentNode(newNode);
    }
    else
    {
      // A process without a node adopts newNode from any session, with no user check.
      if (cwn == null || cwn.getSession() == newNode.getSession())
      {
        // simple switch - use the new cwn
        cwn = newNode;
      }
      else
      {
        String newUser = newNode.getSession().getUserSession().getOperator().getLoginName();
        String ourUser = oper.getLoginName();
        if (!newUser.equals(ourUser))
        {
          String message = this + " setCurrentNode() - users don't match! current is " + ourUser +
                  " attempted is " + newUser;
          if (trace.general) trace.error(message);
          throw new CoreDatabaseException(message);
        }

        // we have to obtain a new reference to this path (hopefully still valid) in this session
        try
        {
          // Looks up the same path in this process's own session, so the node keeps belonging to
          // the session this process owns or borrowed.
          cwn = cwn.evalToNode(newNode.getFullPath());
        }
        catch (CoreExpressionException e)
        {
          throw new CoreDatabaseException(this + "setCurrentNode() couldn't switch to path " +
                                          newNode.getFullPath());
        }
      }
    }
  }

  /**
   * This function only changes the current node if it gets a valid node from evalToNode(path).
   * @param path Relative path from cwn.
   */
  public boolean changeCurrentNode(String path)
  {
    // Relative paths are resolved from the current node, which may be the parent's in builtin
    // mode.
    try
    {
      setCurrentNode(getCurrentNode().evalToNode(path));
      return true;
    }
    catch (CoreExpressionException e)
    {
      // Any failure leaves the current node unchanged and is reported only through the false
      // result.
      return false;
    }
    catch (CoreDatabaseException e)
    {
      return false;
    }
  }

  public File setCurrentDirectory(File newDir)
  {
    // In builtin mode the change lands on the parent, so it outlasts this process.
    if (builtinMode)
    {
      return parent.setCurrentDirectory(newDir);
    }
    else
    {
      File oldDir = cwd;
      cwd = newDir;
      return oldDir;
    }
  }

  public File getCurrentDirectory()
  {
    if (builtinMode)
    {
      return parent.getCurrentDirectory();
    }
    else
    {
      return cwd;
    }
  }

  /**
   * Produces name:login:command, for example "1.3.7:root:init"; it needs oper to be set.
   */
  public String toString()
  {
    return getName() + ":" + oper.getLoginName() + ":" + ((args != null && args[0] != null) ? args[0] : "none");
  }

  /**
   * A leading "~" becomes the system directory, so "~/scripts" with system directory /opt/core
   * gives /opt/core/scripts. Without a system directory, "~" stays a literal name under the
   * current directory.
   */
  public File getRelativeFile(String s)
  {
    //Fix the path to include the core base directory as the first part if using ~
    if (s.startsWith("~") && Core.getSystemDirectory() != null)
      s = Core.getSystemDirectory().getAbsolutePath()+s.substring(1);    //Removing the ~ replace with the sys dir base

    File file = new File(s);

    // A path starting with "/" or "\" is kept as given even where the platform does not count it
    // as absolute; other relative paths are taken from the current directory.
    if (!file.isAbsolute() && !s.startsWith("\\") && !s.startsWith("/"))
      file = new File(getCurrentDirectory(), s);

    return file;
  }

  /**
   * Only threads that are CoreProcess instances are kept, so finished processes no longer appear.
   */
  public static List getAllProcesses()
  {
    List out = new ArrayList();

    Iterator iter = getAllThreads().iterator();
    while (iter.hasNext())
    {
      Object o = iter.next();
      if (o instanceof CoreProcess)
        out.add(o);
    }

    return out;
  }

  public static List getAllThreads()
  {
    List out = new ArrayList();
    // Climbs to the root thread group so that threads in every group are listed.
    ThreadGroup g = Thread.currentThread().getThreadGroup();
    while (g.getParent() != null)
    {
      g = g.getParent();
    }

    Thread[] processes = new Thread[g.activeCount()];
    // activeCount is only an estimate, so only the count that enumerate actually filled is read.
    int count = g.enumerate(processes, true);
    for (int i = 0; i < count; i++)
    {
      out.add(processes[i]);
    }

    return out;
  }

  /**
   * Linear scan of live processes; returns null when no live process has that pid.
   */
  public static CoreProcess findProcess(int pid)
  {
    Iterator iter = getAllProcesses().iterator();
    while (iter.hasNext())
    {
      CoreProcess p = (CoreProcess) iter.next();
      if (p.getPID() == pid)
        return p;
    }

    return null;
  }

  private CoreProcess createProcessFromClass(Class theClass, String[] args, Object[] vars)
          throws CoreProcessCreationException
  {
    CoreProcess child = instantiateProcess(this, theClass);
    child.args = args;
  
    // vars holds name/value pairs; a trailing odd element has no value and is skipped, so {"a", 1,
    // "b"} sets only "a".
    if (vars != null)
      for (int i = 0; i < vars.length - 1; i += 2)
        child.setLocalObjectVar(vars[i], vars[i + 1]);

    return child;
  }

  private static CoreProcess instantiateProcess(CoreProcess parent, Class theClass)
            throws CoreProcessCreationException
  {
    CoreProcess child;
    try
    {
      // getConstructor finds only a public no-argument constructor, and any failure, including a
      // class that is not a CoreProcess, becomes CoreProcessCreationException.
      child = (CoreProcess)theClass.getConstructor((Class[])null).newInstance((Object[])null);
    }
    catch (Exception e)
    {
      String message = "Error instantiating CoreProcess for " + theClass.getName() + ": " + e;
      if (trace.general) trace.error(message);
      throw new CoreProcessCreationException(message);
    }

    // A process created with no parent hangs under init.
    if (parent == null) parent = init;

    child.pid = nextPid++;
    child.parent = parent;
      
    // The child shares its parent's operator, user session, terminal and streams but gets an empty
    // env and its own cwd.
    child.oper = parent.oper;
    child.user = parent.user;
    child.ctty = parent.ctty;
    child.stdin = parent.stdin;
    child.stdout = parent.stdout;
    child.stderr = parent.stderr;
    child.env = new HashMap();
    child.cwd = new File(parent.cwd.getPath());
    
    // names are the chain of ancestor pids ending with the child's own (e.g. 1.3.7)
    StringBuffer buf = new StringBuffer(Integer.toString(child.pid));
    // The parameter is reused as the cursor here; the loop stops after init, whose parent is null.
    while (parent != null)
    {
      buf.insert(0, parent.pid + ".");
      parent = parent.parent;
    }
    child.setName(buf.toString());

    if(trace.detail) trace.info("created process "+child);
    return child;
  }

  private CoreProcess createProcessFromScript(File file, String[] args, Object[] vars)
            throws CoreProcessCreationException
  {
    // Only the first line is read. An empty file gives a null first line and is rejected below.
    String firstLine = "";
    try
    {
      if (trace.detail) trace.info(this+" starting exec of script "+file.getAbsolutePath());
      BufferedReader reader = new BufferedReader(new FileReader(file));
      firstLine = reader.readLine();
      reader.close();
    }
    catch (IOException e)
    {
      String message = this+" Error opening/reading script file for " + file.getAbsolutePath() + ": " + e;
      if (trace.general) trace.error(message);
      throw new CoreProcessCreationException(message);
    }

    if (firstLine == null || (!firstLine.startsWith("#!") && !firstLine.startsWith("//!")))
    {
      String message = this+" first line of " + file.getAbsolutePath() + " does not start with #! or //!";
      if (trace.general) trace.error(message);
      throw new CoreProcessCreationException(message);
    }

    // Everything after the first "!" names the interpreter and its options, which works for both
    // "#!" and "//!".
    String[] scriptArgs = CommandLineUtils.splitArgs(firstLine.substring(firstLine.indexOf("!") + 1));

    // The script path takes the place of args[0]. For example, if splitArgs gives {"gsh","-x"} and
    // args is {"foo","a"}, execArgs is {"gsh","-x","/abs/foo","a"}, with length 2 + 2.
    String[] execArgs = new String[scriptArgs.length + args.length];
    System.arraycopy(scriptArgs, 0, execArgs, 0, scriptArgs.length);
    execArgs[scriptArgs.length] = file.getAbsolutePath();
    if (args.length > 1)
      System.arraycopy(args, 1, execArgs, scriptArgs.length + 1, args.length - 1);

    try
    {
      return createProcess(execArgs[0], execArgs, vars);
    }
    catch (CoreProcessNotFoundException e)
    {
      throw new CoreProcessCreationException("bad script interpreter given: " + e.getLocalizedMessage());
    }
  }

  /**
   * Interactive means stdin, stdout and stderr all are the terminal's own reader and writer,
   * compared by identity.
   */
  public boolean isInteractive()
  {
    return !isRedirected();
  }

  public boolean isRedirected()
  {
    return isStdoutRedirected() ||
           isStderrRedirected() ||
           isStdinRedirected();
  }

  public boolean isStdoutRedirected()
  {
    return (stdout != ctty.getWriter());
  }

  public boolean isStderrRedirected()
  {
    return (stderr != ctty.getWriter());
  }

  public boolean isStdinRedirected()
  {
    return (stdin != ctty.getReader());
  }

  /**
   * Returns the previous value, or null if there was none; in builtin mode the parent's env is
   * changed instead.
   */
  public Object setLocalObjectVar(Object name, Object value)
  {
    if (builtinMode)
    {
      return parent.setLocalObjectVar(name, value);
    }
    else
    {
      Object returnValue = env.get(name);
      env.put(name, value);
      return returnValue;
    }
  }

  /**
   * Looks first in this process's own variables, then in its ancestors, and finally, at init, in
   * the core properties. A non-String name or default that reaches that last step gives null, not
   * defaultValue.
   */
  public Object getObjectVar(Object name, Object defaultValue)
  {
    Object value = getLocalObjectVar(name, null);
    if (value != null)
      return value;

    if (parent != null)
      return parent.getObjectVar(name, defaultValue);

    if (name instanceof String && (defaultValue instanceof String || defaultValue == null))
    {
      return Core.getProperties().getRawProperty((String)name, (String)defaultValue);
    }
    else
      return null;
  }

  public int getIntVar(Object name, int defaultValue)
  {
    // A missing value makes toString throw, and that is caught below like a parse error, so both
    // give defaultValue.
    Object value = getObjectVar(name, null);

    try
    {
      return Integer.parseInt(value.toString());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public float getFloatVar(Object name, float defaultValue)
  {
    Object value = getObjectVar(name, null);

    try
    {
      return Float.parseFloat(value.toString());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public boolean getBooleanVar(Object name, boolean defaultValue)
  {
    Object value = getObjectVar(name, null);

    if (value == null || value.toString().length() == 0)
      return defaultValue;

    // Only the first character counts: "true", "yes" and "1" give true, while "no", "0" or "false"
    // give false. An empty value gives the default.
    char ch = value.toString().charAt(0);
    return ch == 'T' || ch == 't' || ch == 'Y' || ch == 'y' || ch == '1';
  }

  public String getStringVar(Object name, String defaultValue)
  {
    Object value = getObjectVar(name, null);

    if (value == null || value.toString() == null)
      return defaultValue;
    else
      return value.toString();
  }

  public Object getLocalObjectVar(Object name, Object defaultValue)
  {
    if (builtinMode)
    {
      return parent.getLocalObjectVar(name, defaultValue);
    }
    else
    {
      // A stored null is treated the same as a missing name.
      Object value = env.get(name);
      return (value == null) ? defaultValue : value;
    }
  }

  /**
   * Unlike getIntVar, ancestors and core properties are not consulted; createProcess uses this for
   * its depth limit.
   */
  public int getLocalIntVar(Object name, int defaultValue)
  {
    Object value = getLocalObjectVar(name, null);

    if (value == null)
      return defaultValue;

    try
    {
      return Integer.parseInt(value.toString());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public float getLocalFloatVar(Object name, float defaultValue)
  {
    Object value = getLocalObjectVar(name, null);

    if (value == null)
      return defaultValue;

    try
    {
      return Float.parseFloat(value.toString());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public boolean getLocalBooleanVar(Object name, boolean defaultValue)
  {
    Object value = getLocalObjectVar(name, null);

    if (value == null || value.toString().length() == 0)
      return defaultValue;

    char ch = value.toString().charAt(0);
    return ch == 'T' || ch == 't' || ch == 'Y' || ch == 'y' || ch == '1';
  }

  public String getLocalStringVar(Object name, String defaultValue)
  {
    Object value = getLocalObjectVar(name, null);

    if (value == null || value.toString() == null)
      return defaultValue;
    else
      return value.toString();
  }

  /**
   * Formats a call for tracing. For example, "ls" with args {"ls","-l"} and no vars gives
   * (ls,{"ls","-l"},,{}).
   */
  private String traceHelperForNameArgsVars(String commandName, String[] args, Object[] vars)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("(");
    buf.append(commandName);
    buf.append(",{");
    if (args!=null)
      for(int i=0; i<args.length; i++)
      {
        buf.append("\"");
        buf.append(args[i]);
        buf.append("\"");
        if (i<args.length-1) buf.append(",");
      }
    buf.append("},");
    buf.append(",{");
    if (vars!=null)
      for(int i=0; i<vars.length; i++)
      {
        buf.append("\"");
        buf.append(vars[i]);
        buf.append("\"");
        if (i<vars.length-1) buf.append(",");
      }
    buf.append("}");
    buf.append(")");
    return buf.toString();
  }
}
