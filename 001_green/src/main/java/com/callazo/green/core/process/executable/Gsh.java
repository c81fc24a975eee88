/*
 * Runs a small command shell that takes command lines from a -c argument, a script file,
 * redirected stdin or an interactive user, and runs each command as a child process. shellMain
 * consumes options in a fixed order (session or builtin mode, then -n, then -c or a file name)
 * before handing off to one of the input loops. parseCommandLine reads a line one character at a
 * time and fills one CommandContext per command, splitting on ';' and '|'. execute then attaches
 * redirect files or pipe files to the child's streams, starts it and waits for it to finish. Pipes
 * are temporary files named from the PID and pipe depth; each is written in full before the next
 * command reads it, and is deleted afterwards. Words are built by parseWord from quotes, '^'
 * escapes, '%' variables and backquote substitution, which runs a nested gsh -c and captures its
 * output.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBufferedReader;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CorePushbackReader;
import com.callazo.green.core.process.CoreShellBase;
import com.callazo.green.core.process.CoreWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A lighter than usual intrinsic data shell command processor. Can take commands from stdin, an arg string or a file.
 *
 * syntax: type help
 */


public class Gsh extends CoreShellBase{
    /**
     * Logs parse errors and executed commands, but only when its detail or verbose flag is on.
     */
    private static final CJTrace trace = new CJTrace(Gsh.class);

    /**
     * Static process metadata filled in once by the static block below and handed out by
     * getProcInfo.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "The Green SHell (a bash wannabe)";

        // The ordering rule in the note matches shellMain, which checks for -s or -b only at the
        // first argument and for -n only right after.
        info.usage =
                "gsh [<options>]\r\n    starts an interactive shell\r\n" +
                "gsh [<options>] -c <commandline>  \r\n    evaluates command line after -c then exits\r\n" +
                "gsh [<options>] <filename> [<args...>] \r\n    reads lines from file then exits\r\n" +
                "gsh [<options>] <with redirected or piped input>\r\n    reads lines from stdin then exits\r\n" +
                "<options> = [-b | -s <id>] [-n <path>] \r\n"+
                "  -b         = use builtin mode (uses parent's enviromnent)\r\n"+
                "  -s <id>    = use existing data session #<id>\r\n"+
                "  -n <path>  = positions current node at <path>\r\n"+
                "note that -b and -s are mutually exclusive and must come before -n\r\n";
    }
    public final static CoreProcInfo getProcInfo() {
        return info;
    }
    /**
     * Assigned only in the '|' branch of parseCommandLine, so %? reports the exit code of the most
     * recent command that fed a pipe, not of the last command run.
     */
    int lastReturnValue;

    @Override
    protected String makePromptString(){
        // Each %NAME in the default template is expanded through getShellVariable by
        // evaluatePrompt, giving for example "[user@host name]$ " when the session is healthy,
        // nothing is pending and the session is not borrowed.
        return evaluatePrompt(getShellVariable("PROMPT","[%USER@%HOSTNAME %PWXN]%BORROWED%CLOSED%PENDING%HASHDOLLAR "));
    }

    @Override
    public int shellMain(){
        // Options must come in order: for "-n x -s 1" the first test fails, a new session is
        // opened, -n is consumed, and "-s" is then taken as a script file name.
        if(nextStringArgIs("-s")){
            // -2 is passed as the fallback value, so receiving it is treated as a missing or
            // unreadable session ID.
            int sessionId = nextIntArg(-2);
            if(sessionId == -2){
                stderr.println("gsh: bad session ID given for -s option");
                return usageError();
            }
            openDataSession(sessionId);
        } else if(nextStringArgIs("-b")){
            claimBuiltinMode();
        } else {
            openDataSession();
        }
        allowBuiltins();
        if(nextStringArgIs("-n")){
            String path = nextStringArg(null);
            if(path == null){
                stderr.println("gsh: no argument given for the -n option");
                return usageError();
            }
            try{
                // The path is resolved against the current node; a bad path returns EXEC_ERROR
                // rather than a usage error.
                setCurrentNode(getCurrentNode().evalToNode(path));
            } catch(CJException err){
                stderr.println("gsh: can't change to node path " + path);
                return CoreProcess.EXEC_ERROR;
            }
        }
        if(nextStringArgIs("-c")){
            // Everything left after -c is passed on as one command line; its return code becomes
            // the shell's exit code.
            return interpretCommandLine(nextArgs());
        } else {
            String fileName = nextStringArg(null);
            if(fileName != null){
                return doFileInput(fileName);
            } else {
                // With no file name, input is read without prompting when stdin is redirected and
                // read from the user otherwise.
                if(isStdinRedirected())return interpretRedirInput();
                else return interpretUserInput();
            }
        }
    }

    /**
     * Parse failures of any kind are reported on stderr and mapped to exit code 127; otherwise the
     * code of the line's last command is returned.
     */
    @Override
    protected int interpretCommandLine(String commandLine){
        try{
            return parseCommandLine(commandLine);
        } catch(ParseException err){
            stderr.println("Command line error: " + err.getLocalizedMessage() + "\r\n" +
                    "Type 'help' for a list of available commands.");
            return 127;
        }
    }

    private int parseCommandLine(String commandLine) throws  ParseException{
        // Only a line whose first non-blank character is '#' is skipped; a '#' later in the line
        // is an ordinary word character.
        if(commandLine.trim().startsWith("#")) return 0;
        CorePushbackReader reader = new CorePushbackReader(new StringReader(commandLine),200);
        CommandContext context = new CommandContext();
        // Counts the '|' seen in the current pipeline; stage n writes file "pipe<PID>.n" and stage
        // n+1 reads it.
        int pipeDepth = 0;
        while(true){
            skipWhiteSpace(reader);
            int ch = reader.read();
            switch(ch){
                // End of line runs the final command. For "a | b | c": a writes pipe<PID>.1; b
                // reads .1 (deleted once b finishes) and writes .2; here c reads .2, which is then
                // deleted, and c's code is returned.
                case -1:{
                    if(pipeDepth != 0){ //then we're reading from a pipe!
                        context.pipeIn = "pipe" + getPID() + "." + pipeDepth;
                    }
                    int retCode = execute(context);
                    if(context.pipeIn != null){
                        getRelativeFile(context.pipeIn).delete();
                    }
                    return retCode;
                }

                // A later '<' on the same command replaces an earlier one.
                case '<':{
                    context.redirIn = parseFileName(reader);
                    break;
                }

                // A doubled '>>' redirects stderr (it does not append), while a single '>'
                // redirects stdout; the peeked character is pushed back for the file name.
                case '>':{
                    int ch2 = reader.read();
                    if(ch2 == '>'){
                        context.redirErr = parseFileName(reader);
                    } else {
                        reader.unread(ch2);
                        context.redirOut = parseFileName(reader);
                    }
                    break;
                }

                // The return code of a command ended by ';' is discarded; the context and pipe
                // depth are reset so the next command starts a new pipeline.
                case ';': {
                    if(context.commandName == null){
                        throw new ParseException("can't start a command line with ';' found at column " + reader.column);
                    }
                    if(pipeDepth != 0){ //then we're reading from a pipe!
                        context.pipeIn = "pipe" + getPID() + "." + pipeDepth;
                    }
                    execute(context);
                    if(context.pipeIn != null){
                        getRelativeFile(context.pipeIn).delete();
                    }
                    context = new CommandContext();
                    pipeDepth = 0;
                    break;
                }

                case '&':{
                    throw new ParseException("This is not a job control shell.  What's with the '&'" +
                            " at column " + reader.column + "?");
                }

                // The left side of '|' runs to completion before the right side is even parsed,
                // because the pipe is a file that execute closes only after the child ends.
                case '|':{
                    if(context.commandName == null){
                        throw new ParseException("can't start a command line with '|' found at column " + reader.column);
                    }
                    pipeDepth ++;
                    if(pipeDepth == 1){
                        context.pipeOut = "pipe" + getPID() + "." + pipeDepth;
                    } else {
                        context.pipeIn = "pipe" + getPID() + "." + (pipeDepth - 1);
                        context.pipeOut = "pipe" + getPID() + "." + pipeDepth;
                    }
                    lastReturnValue = execute(context);
                    if(context.pipeIn != null){
                        getRelativeFile(context.pipeIn).delete();
                    }
                    context = new CommandContext();
                    break;
                }

                // Reached whenever a bare '=' is left in the stream, since parseWord stops at it;
                // for example "echo a=b" fails here unless the argument is quoted or written a^=b.
                case '=':{
                    throw new ParseException("can't start a command line with '=' found at column " + reader.column);
                }

                // The first word becomes the command name and also args[0]. A NAME=value word
                // returns null, so the context keeps no command and the next word is tried as the
                // command name; the assignment happens during parsing, before any command on the
                // line runs.
                default:{
                    reader.unread(ch);
                    if(context.commandName == null){
                        context.commandName = parseCommandName(reader);
                        if(context.commandName != null){
                            context.args.add(context.commandName);
                        }
                    } else {
                        context.args.add(parseArg(reader));
                    }
                    break;
                }
            }
        }
    }

    /**
     * A context with no command, such as a line holding only an assignment or an empty quoted
     * word, returns 0 without starting a process.
     */
    private int execute(CommandContext context)throws ParseException{
        if(context.commandName == null) return 0;
        if(context.commandName.equals("")) return 0;
        if(trace.detail) trace.info("execute(" + context.commandName + "," + context.args + "," + context.pipeIn +
                "," + context.pipeOut + "," + context.redirIn + "," + context.redirOut + "," + context.redirErr + ")");

        CoreBufferedReader in = stdin;
        CoreWriter out = stdout;
        CoreWriter err = stderr;
        FileReader fileIn = null;
        FileWriter fileOut = null;
        FileWriter fileErr = null;

        int retCode = 2;
        // An explicit '<' takes precedence over pipe input. A missing '<' file is an error, but a
        // missing pipe file gives the child a CoreBufferedReader built with no source.
        if(context.redirIn != null){
            try{
                fileIn = new FileReader(getRelativeFile(context.redirIn));
            } catch(FileNotFoundException err2){
                throw new ParseException("input file " + context.redirIn + " not found");
            }
            in = new CoreBufferedReader(fileIn,context.redirIn);
        } else if(context.pipeIn != null) {
            try{
                fileIn = new FileReader(getRelativeFile(context.pipeIn));
                in = new CoreBufferedReader(fileIn,context.pipeIn);
            } catch(FileNotFoundException err2){
                in = new CoreBufferedReader();
            }
        }
        // '>' takes precedence over pipe output, so in "a > f | b" a writes f, no pipe file is
        // created, and b gets the source-less reader above.
        if(context.redirOut != null){
            try{
                fileOut = new FileWriter(getRelativeFile(context.redirOut));
            } catch(IOException err2){
                throw new ParseException("could not open output file " + context.redirOut + " " + err2);
            }
            out = new CoreWriter(fileOut,context.redirOut,CoreWriter.Type.PIPE);
        } else if(context.pipeOut != null) {
            try{
                fileOut = new FileWriter(getRelativeFile(context.pipeOut));
            } catch(IOException err2){
                throw new ParseException("could not open output pipe " + context.pipeOut + " " + err2);
            }
            out = new CoreWriter(fileOut, context.pipeOut, CoreWriter.Type.PIPE);
        }
        if(context.redirErr != null){
            try{
                fileErr = new FileWriter(getRelativeFile(context.redirErr));
            } catch(IOException err2){
                throw new ParseException("could not open error file " + context.redirErr + " " + err2);
            }
            err = new CoreWriter(fileErr,context.redirErr,CoreWriter.Type.PIPE);
        }
        // The array handed to the child holds the command name at index 0, followed by the parsed
        // arguments.
        String newArgs[] = new String[context.args.size()];
        context.args.toArray(newArgs);
        try{
            // NO_START lets the streams be attached before the child runs; waitFor blocks, so the
            // commands of a pipeline run one after another.
            CoreProcess child = exec(context.commandName,newArgs, null,CoreProcess.NO_START);
            child.stdin = in; child.stdout = out; child.stderr = err;
            child.start();
            retCode = child.waitFor();

        } catch(CoreProcessNotFoundException err1){
            throw new ParseException(err1.getLocalizedMessage());
        } catch(CoreProcessCreationException err2){
            throw new ParseException(err2.getLocalizedMessage());
        } catch(InterruptedException err3){
            throw new ParseException("[process interrupted]");
        }
        // The opened files are closed only after the child has finished. Every close is attempted,
        // and if several fail, the last failure is the one thrown.
        ParseException fileException = null;
        if(fileIn != null){
            try{
                fileIn.close();
            } catch(IOException err1){
                fileException = new ParseException("could not close input file");
            }
        }
        if(fileOut != null){
            try{
                fileOut.close();
            } catch(IOException err1){
                fileException = new ParseException("could not close output file");
            }
        }
        if(fileErr != null){
            try{
                fileErr.close();
            } catch(IOException err1){
                fileException = new ParseException("could not close error file");
            }
        }
        if(fileException != null) throw fileException;
        return retCode;
    }

    /**
     * Same rules as arguments: file names get full quoting and variable expansion.
     */
    private String parseFileName(CorePushbackReader reader)throws ParseException{
        return parseWord(reader);
    }

    private String parseArg(CorePushbackReader reader) throws ParseException{
        return parseWord(reader);
    }

    /**
     * A word followed directly by '=' is an assignment, and null is returned to mean "no command".
     * The value is parsed only if a non-blank character follows, so "X= y" sets X to "" and y
     * becomes the command name.
     */
    private String parseCommandName(CorePushbackReader reader) throws ParseException{
        String commandName = parseWord(reader);
        int ch = reader.peek();
        if(ch == '='){
            reader.read();
            ch = reader.peek();
            if(ch != -1 && !Character.isWhitespace((char) ch)){
                setLocalObjectVar(commandName, parseWord(reader));
            } else {
                setLocalObjectVar(commandName,"");
            }
            return null;
        } else {
            return commandName;
        }
    }

    /**
     * Reads until whitespace or one of ; < > = | &, pushing that character back for
     * parseCommandLine. Quoted parts and expansions join into one word: ab"c d"'e' gives "abc de".
     * '^' takes the next character literally. Returns "" if a delimiter comes first or input ends,
     * for example the file name in "cat <".
     */
    private String parseWord(CorePushbackReader reader)throws ParseException{
        skipWhiteSpace(reader);
        StringBuffer out = new StringBuffer();
        while(true){
            int ch = reader.read();
            switch(ch){
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case '\f':
                case ';':
                case '<':
                case '>':
                case '=':
                case '|':
                case '&':{
                    reader.unread(ch);
                    return out.toString();
                }

                case -1:{
                    return out.toString();
                }

                case '^':{
                    int ch2 = reader.read();
                    if(ch2 == -1){
                        throw new ParseException("expected char following ^ at column " + reader.column + ", found EOF");
                    } else {
                        out.append((char) ch2);
                    }
                    break;
                }

                case '\"':{
                    out.append(parseDoubleQuotedString(reader));
                    break;
                }

                case '\'':{
                    out.append(parseSingleQuotedString(reader));
                    break;
                }

                case '%':{
                    out.append(parseVar(reader));
                    break;
                }

                case '`':{
                    out.append(parseBackQuotedString(reader));
                    break;
                }

                default:{
                    out.append((char) ch);
                    break;
                }
            }
        }
    }

    /**
     * Called after the opening quote. A backslash escapes only \ % " and `; any other pair is kept
     * as is, so \n stays two characters. % and ` are still expanded here, while ^ and ' are
     * literal.
     */
    private String parseDoubleQuotedString(CorePushbackReader reader) throws ParseException{
        StringBuffer out = new StringBuffer();
        while(true){
            int ch = reader.read();
            switch(ch){
                case -1:{
                    throw new ParseException("expected closing double quote at column " +  reader.column + ", found EOF instead");
                }

                case '\"': return out.toString();

                case '\\':{
                    int ch2 = reader.read();
                    if(ch2 == -1){
                        throw new ParseException("expected char following \\ at column " + reader.column + ", found EOF instead");
                    }
                    if(ch2 == '\\' || ch2 == '%' || ch2 == '\"' || ch2 == '`'){
                        out.append((char)ch2);
                    } else{
                        out.append('\\').append((char) ch2);
                    }
                    break;
                }

                case '%':{
                    out.append(parseVar(reader));
                    break;
                }

                case '`':{
                    out.append(parseBackQuotedString(reader));
                    break;
                }

                default:{
                    out.append((char) ch);
                    break;
                }
            }
        }
    }

    /**
     * Collects the raw text up to an unescaped backquote and returns the output of running it as a
     * nested shell. % is not expanded here but passed on, so the child shell expands it; \` and \\
     * lose their backslash.
     */
    private String parseBackQuotedString(CorePushbackReader reader)throws ParseException{
        StringBuffer out = new StringBuffer();
        while(true){
            int ch = reader.read();
            switch(ch){
                case -1:{
                    throw new ParseException("expected closing back quote at column " +  reader.column + ", found EOF instead");
                }

                case '`': {
                    return evaluateCommandLine(out.toString());
                }

                case '\\':{
                    int ch2 = reader.read();
                    if(ch2 == -1){
                        throw new ParseException("expected char following \\ at column " + reader.column + ", found EOF instead");
                    }
                    if(ch2 == '`' || ch2 == '%' || ch2 == '\\'){
                        out.append((char) ch2);
                    } else {
                        out.append('\\').append((char) ch2);
                    }
                    break;
                }

                default:{
                    out.append((char) ch);
                    break;
                }
            }
        }
    }

    /**
     * No escapes or expansion are done, so a single-quoted string can never contain a single
     * quote.
     */
    private String parseSingleQuotedString(CorePushbackReader reader) throws ParseException{
        StringBuffer out = new StringBuffer();
        while(true){
            int ch = reader.read();
            switch(ch){
                case -1:{
                    throw new ParseException("expected closing single quote at column " +  reader.column + ", found EOF instead");
                }

                case '\'': return out.toString();

                default:{
                    out.append((char) ch);
                    break;
                }
            }
        }
    }

    /**
     * Called after '%'. A digit selects a positional argument and a letter, '.' or '_' starts a
     * variable name. The specials are %? for the last pipe-feeding exit code, %# for the argument
     * count after args[0], and %* for args[1..] joined by spaces. Any other character, such as a
     * second '%', is an error.
     */
    private String parseVar(CorePushbackReader reader)throws ParseException{
        int ch = reader.read();
        if(ch == -1) throw new ParseException("no var name after '%' at column " + reader.column);
        if(ch >= '0' && ch <= '9'){
            reader.unread(ch);
            int i = parseDecimal(reader);
            // With args {"gsh","f","x"}, %1 gives "f" and %5 gives ""; an index too large for int
            // fails in parseDecimal.
            if(i < args.length) return args[i];
            else return "";

        } else  if(Character.isLetter((char) ch) || ch == '.' || ch == '_'){
            reader.unread(ch);
            String varName = parseIdentifier(reader);
           return getShellVariable(varName, "");
        } else {
            switch(ch){
                case '?':
                    // For example 130 gives 2, 127 gives 127 and 128 gives 0.
                    return Integer.toString(lastReturnValue & 0x7f); //keep only the low seven bits
                case '#':{
                    return Integer.toString(args.length - 1);
                }
                case '*':{
                    StringBuffer out = new StringBuffer();
                    for(int j = 1 ; j < args.length ; j ++){
                        out.append(args[j]);
                        if(j < args.length - 1) out.append(" ");
                    }
                    return out.toString();
                }
            }
            throw new ParseException("no valid var name found after '%' at column " + reader.column);
        }

    }

    /**
     * The first character must be a letter, '.' or '_', and digits are allowed after it. The first
     * other character ends the name and is pushed back, so "%HOSTNAME]" reads HOSTNAME and leaves
     * ']'.
     */
    private String parseIdentifier(CorePushbackReader reader) throws ParseException{
        StringBuffer out = new StringBuffer();
        int ch = reader.read();
        if(ch == -1) throw new ParseException("expected identifier, found EOF at column " + reader.column);
        if(Character.isLetter((char) ch) || ch == '.' || ch == '_'){
            out.append((char) ch);
        } else {
            reader.unread(ch);
            throw new ParseException("expected identifier, found '" + ch + "' at column " + reader.column + 1);
        }
        while(true){
            ch = reader.read();
            if(ch == -1 || (!Character.isLetter((char) ch) && ch != '.' && ch != '_' && !(ch >='0' && ch <= '9'))){
                if(ch != -1) reader.unread(ch);
                return out.toString();
            } else {
                out.append((char) ch);
            }
        }
    }

    /**
     * Reads the longest run of digits and pushes back the character after it; a run too long for
     * int, such as 99999999999, becomes a ParseException.
     */
    private int parseDecimal(CorePushbackReader reader)throws ParseException{
        StringBuffer out = new StringBuffer();
        int ch = reader.read();
        if(ch == -1) throw new ParseException("expected decimal number, found EOF at column " + reader.column);
        if(ch >= '0' && ch <= '9'){
            out.append((char) ch);
            while(true){
                ch = reader.read();
                if(ch < '0' || ch > '9') break;
                out.append((char) ch);
            }
            if(ch != -1) reader.unread(ch);
        } else {
            if(ch != -1) reader.unread(ch);
            throw new ParseException("expected decimal number, found '" + (char) ch + "' at column " + reader.column + 1);
        }
        try{
            return Integer.parseInt(out.toString());
        } catch(NumberFormatException err){
            throw new ParseException("cound not parse decimal number '" + out.toString() + "' ending at column " + reader.column);
        }
    }

    /**
     * Works like parseWord without delimiters, so spaces and operators are copied as they are. A
     * backslash makes any character literal, so \% gives "%". Any parse error is printed and the
     * prompt falls back to "$ ".
     */
    private String evaluatePrompt(String prompt){
        try{
            CorePushbackReader reader = new CorePushbackReader(new StringReader(prompt),100);
            StringBuffer out = new StringBuffer();
            while(true){
                int ch = reader.read();
                switch(ch){
                    case -1:{
                        return out.toString();
                    }

                    case '\\':{
                        int ch2 = reader.read();
                        if(ch2 == -1){
                            throw new ParseException("expected char following \\ at column " + reader.column + ", found EOF");
                        } else {
                            out.append((char) ch2);
                        }
                        break;
                    }

                    case '\"':{
                        out.append(parseDoubleQuotedString(reader));
                        break;
                    }

                    case '\'':{
                        out.append(parseSingleQuotedString(reader));
                        break;
                    }

                    case '%':{
                        out.append(parseVar(reader));
                        break;
                    }

                    case '`':{
                        out.append(parseBackQuotedString(reader));
                        break;
                    }

                    default:{
                        out.append((char) ch);
                        break;
                    }
                }
            }
        } catch(ParseException err){
            stderr.println("prompt evaluation error: " + err);
            return "$ ";
        }
    }

    /**
     * Stops at end of input or before the first non-whitespace character, leaving it unread.
     */
    private void skipWhiteSpace(CorePushbackReader reader){
        while(true){
            int ch = reader.read();
            if(ch == -1) return;
            if(Character.isWhitespace((char) ch)) continue;
            reader.unread(ch);
            return;
        }
    }

    /**
     * Computed names are checked first and shadow stored variables, so assigning PWD does not
     * change %PWD. A P suffix adds a trailing separator (PWDP for "/home/x" gives "/home/x/") and
     * an N suffix gives the last name. PWX* choose node or directory by the shell.mode variable,
     * which defaults to "node".
     */
    private String getShellVariable(String name, String defaultValue){
        if(name.equals("PWN")) return getCurrentNodePath();
        if(name.equals("PWNP")) {
            String p = getCurrentNodePath();
            if(!p.endsWith("/")) p += "/";
            return p;
        }
        if(name.equals("PWNN")) return getCurrentNodeName();
        if(name.equals("PWD")) return getCurrentDirectory().getAbsolutePath();
        if(name.equals("PWDP")){
            String p = getCurrentDirectory().getAbsolutePath();
            if(!p.endsWith(File.separator)) p += File.separator;
            return p;
        }
        if(name.equals("PWDN")){
            // A root directory has an empty name, so its absolute path is used instead.
            if(getCurrentDirectory().getName().length() == 0){
                return getCurrentDirectory().getAbsolutePath();
            } else {
                return getCurrentDirectory().getName();
            }
        }
        if(name.equals("PWX")){
            if(getStringVar("shell.mode", "node").equals("node")) return getCurrentNodePath();
            else return getCurrentDirectory().getAbsolutePath();
        }
        if(name.equals("PWXP")){
            if(getStringVar("shell.mode", "node").equals("node")) {
                String p = getCurrentNodePath();
                if(!p.endsWith("/")) p += "/";
                return p;
            } else {
                String p = getCurrentDirectory().getAbsolutePath();
                if(!p.endsWith(File.separator)) p += File.separator;
                return p;
            }
        }
        if(name.equals("PWXN")){
            if(getStringVar("shell.mode", "node").equals("node")) return getCurrentNodeName();
            else {
                if(getCurrentDirectory().getName().length() == 0){
                    return getCurrentDirectory().getAbsolutePath();
                } else {
                    return getCurrentDirectory().getName();
                }
            }
        }
        if(name.equals("USER") || name.equals("USERNAME")) return getOperator().getLoginName();
        if(name.equals("HOSTNAME")) return Core.getHostName();
        if(name.equals("HOME") || name.equals("SYSTEM")) return Core.getSystemDirectory().getAbsolutePath();
        if(name.equals("HASHDOLLAR")) return getOperator().isAdministrator() ? "#" : "$";
        if(name.equals("CLOSED")) return getCurrentNode().getSession().isHealthy() ? "" : "(closed)";
        // Any exception while checking for modified nodes leaves the PENDING marker empty.
        if(name.equals("PENDING")) 
            try{
                return getCurrentNode().getSession().hasModifiedNode() ? "(pending)" : "";
            } catch(Exception e){
                return "";
        }
        if(name.equals("BORROWED")) return borrowedSession ? "(borrowed)" : "";
        return getStringVar(name, defaultValue);
    }

    /**
     * The old value is read through getShellVariable, so for computed names it is the computed
     * value, not a stored one.
     */
    private String setShellVariable(String name, String value){
        String oldValue = getShellVariable(name,"");
        setLocalObjectVar(name,value);
        return oldValue;
    }

    /**
     * Runs "gsh -c <in>" as a child whose stdout goes into an in-memory buffer, and ignores the
     * child's exit code. The captured bytes are decoded with the platform default charset. Only
     * trailing CR and LF are removed, so "a\r\nb\r\n" becomes "a\r\nb".
     */
    public String evaluateCommandLine(String in) throws ParseException{
        if(trace.verbose) trace.info(toString() + " interpreting (part) [" + in + "]");

        ByteArrayOutputStream results = new ByteArrayOutputStream();
        try{
            CoreProcess child = exec("gsh",new String[]{"gsh","-c",in},null,CoreProcess.NO_START);
            child.stdout = new CoreWriter(results,getPID() + ":temp",CoreWriter.Type.PIPE);
            child.start();
            child.waitFor();
        } catch(CoreProcessNotFoundException err1){
            throw new ParseException("backquote: command not found: " + err1);
        } catch(CoreProcessCreationException err2){
            throw new ParseException("backquote: could not create process for command: " + err2);
        } catch(InterruptedException err3){
            throw new ParseException("backquote: interrupted waiting for command: " + err3);
        }
        StringBuffer buf = new StringBuffer(results.toString());
        while(buf.length() != 0){
            char ch = buf.charAt(buf.length() - 1);
            if(ch == '\r' || ch == '\n'){
                buf.deleteCharAt(buf.length() - 1);
            } else {
                break;
            }
        }
        return buf.toString();
    }

    /**
     * State for one command: the raw args list holds Strings with the command name first, and each
     * redirect name takes precedence over the matching pipe name in execute.
     */
    private class CommandContext{
        String commandName;
        List args = new ArrayList();
        String pipeIn;
        String pipeOut;
        String redirIn;
        String redirOut;
        String redirErr;
    }

    /**
     * Extends CJException, but only this type is caught by interpretCommandLine; each instance is
     * logged when detail tracing is on.
     */
    private class ParseException extends CJException{
        public ParseException(String s){
            super(s);
            if(trace.detail) trace.error("ParseException: " +  s);
        }

    }
}
