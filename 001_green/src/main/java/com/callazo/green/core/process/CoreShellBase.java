/*
 * Provides the input loops for a shell command: commandMain runs the subclass's shellMain, which
 * can call defaultShellMain to choose redirected stdin, a script given with "-f", a single command
 * line from the arguments, or an interactive prompt. Each source has its own loop and hook
 * (interpretRedirCommandLine, interpretFileCommandLine, interpretUserCommandLine), and all three
 * hooks default to interpretCommandLine, which subclasses override. Every loop calls checkAbort
 * before each line, skips empty lines, and returns 0 on "(eof)" or "exit". The interactive loop
 * also keeps a 20-entry history that getHistory exposes and that "." reuses.
 */
package com.callazo.green.core.process;

import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

public abstract class CoreShellBase extends CoreCommandBase {

    int                         lastReturnValue;
    CoreBufferedReader.HistoryBuffer history;


    /**
     * Returns 0 without doing anything; subclasses override this or the three source-specific
     * hooks to run a line.
     */
    protected int interpretCommandLine (String commandLine) {
        return (0);
    }

    protected int interpretUserCommandLine (String commandLine) {
        return (interpretCommandLine(commandLine));
    }

    protected int interpretFileCommandLine (String commandLine) {
        return (interpretCommandLine(commandLine));
    }

    protected int interpretRedirCommandLine (String commandLine) {
        return (interpretCommandLine(commandLine));
    }

    protected String makePromptString () {
        return ("$ ");
    }

    public abstract int shellMain ();

    public int commandMain () {
        return (shellMain());
    }

    /**
     * Redirected stdin takes precedence over any arguments. Example: ["sh", "-f", "x.sh"] runs the
     * file, ["sh", "ls", "-l"] rejoins the arguments from index 1 into the line "ls -l", and
     * ["sh"] starts the prompt.
     */
    public int defaultShellMain () {
        if (isStdinRedirected()) {
            return (interpretRedirInput());
        }
        if (args.length > 2 && args[1].equals("-f")) {
            return (doFileInput(args[2]));
        } else if (args.length > 1) {
            return (interpretUserCommandLine(CommandLineUtils.unsplitArgs(args, 1)));
        } else {
            return (interpretUserInput());
        }
    }

    /**
     * Returns 2 for a null name, a missing file or any exception, which is printed to stderr;
     * otherwise it returns the file loop's result.
     */
    protected int doFileInput (String fileName) {
        try {
            if (fileName == null) {
                stderr.println("doFileInput() given a null file");
                return (2);
            }
            File file = getRelativeFile(fileName);
            if (!file.exists()) {
                stderr.println("file " + fileName + " does not exist ");
                return (2);
            }
            FileInputStream is = new FileInputStream(file);
            if (is == null) {
                stderr.println("could not read file " + file.getAbsoluteFile());
                return (2);
            }

            // build new command line
            args = CommandLineUtils.leftShiftArgs(args, 1);

            // and process it
            int returnValue = interpretFileInput(new CoreBufferedReader(is, fileName));
            is.close();
            return (returnValue);

        } catch (Exception ex) {
            stderr.println("doFileInput() exception: ");
            ex.printStackTrace(new PrintWriter(stderr));
        }
        return (2);
    }

    /**
     * Results of the individual lines are ignored; the loop ends only on "(eof)" or an "exit"
     * line, always returning 0.
     */
    protected int interpretFileInput (CoreBufferedReader reader) {
        for (;;) {
            checkAbort();
            String commandLine = reader.readLine();
            if (commandLine == "(eof)") {
                return (0);
            } else if (commandLine.length() == 0) {
                continue;
            } else if (commandLine.equals("exit")) {
                return (0);
            }
            interpretFileCommandLine(commandLine);
        }
    }

    public CoreBufferedReader.HistoryBuffer getHistory() {
        return(history);
    }

    protected int interpretUserInput () {
        // Each interactive session starts with an empty history, replacing any earlier one
        // returned by getHistory.
        history = new CoreBufferedReader.HistoryBuffer(20);

        for (;;) {
            checkUserSession();
            checkAbort();
            // Echo is switched back on before every prompt, in case an earlier command turned it
            // off.
            ctty.setEcho(true);
            stdout.print(makePromptString());
            String commandLine = stdin.readLine(history);
            if (commandLine == "(eof)") {
                return (0);
            } else if (commandLine.length() == 0) {
                continue;
            } else if (commandLine.equals("exit")) {
                return (0);
            }
            // If no earlier command can be found, replaceWithLastCommand returns "." unchanged and
            // the line is skipped instead of interpreted.
            if (commandLine.equals(".")) {
                commandLine = replaceWithLastCommand(commandLine);
                if (commandLine.equals(".")) continue;
            }
            interpretUserCommandLine(commandLine);
        }
    }

    private String replaceWithLastCommand(String command) {
        // The previous command is taken from two slots behind historyIndex and written into the
        // slot just behind it. Example: historyIndex 5 reads slot 3 and writes slot 4. When
        // historyIndex is 0, the array length stands in, so with 20 slots it reads slot 18 and
        // writes slot 19. When historyIndex is 1, the index is -1 and nothing is replaced.
        int lastSelection = ((history.historyIndex > 0) ? history.historyIndex : history.commandHistory.length) - 2;

        if (lastSelection >= 0) {
            String lastCommandLine = history.commandHistory[lastSelection];

            if (lastCommandLine != null) {
                history.commandHistory[lastSelection + 1] = lastCommandLine;
                return (lastCommandLine);
            }
        }

        return (command);
    }

    /**
     * Reads plain lines without history or prompt, since input is not coming from a user.
     */
    protected int interpretRedirInput () {
        for (;;) {
            checkAbort();
            String commandLine = stdin.readLine();
            if (commandLine == "(eof)") {
                return (0);
            } else if (commandLine.length() == 0) {
                continue;
            } else if (commandLine.equals("exit")) {
                return (0);
            }
            interpretRedirCommandLine(commandLine);
        }
    }

    public String getCurrentNodePath() {
        return(getCurrentNode().getFullPath());
    }

    /**
     * Root gets "/" because its reference name is not used for display here.
     */
    public String getCurrentNodeName() {
        CoreNode tmpNode = getCurrentNode();
        // node type 1 is the root node
        return(tmpNode.getNodeType() == 1 ?
                      "/" : tmpNode.getReferenceName());
    }
}
