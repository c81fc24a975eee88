/*
 * Base for commands that read their arguments through a cursor over args starting at index 1, so
 * args[0] is skipped. main answers a lone -? or --help with usage text and otherwise runs
 * commandMain, where a subclass pulls typed values with the next...Arg helpers. Those helpers
 * share one pushback slot, so a peeked token is returned again by the next call. Confirmation
 * prompts read from stdin, and non-interactive runs always answer yes.
 */
package com.callazo.green.core.process;

import com.callazo.green.core.data.CoreNode;

public abstract class CoreCommandBase extends CoreProcess
{
    abstract public int commandMain();

    private String ungottenCommandToken;
    private String lastCommandToken;
    private int iArgIndex = 1;

    public final int main()
    {
        if (checkDefaultOptions())
            return CoreProcess.EXEC_OK;
        else
            return commandMain();
    }

    protected boolean checkDefaultOptions()
    {
        // Only when the help flag is the sole argument; with any other arguments the command runs
        // normally.
        if (args.length == 2 && (args[1].equals("-?") || args[1].equals("--help"))) // --help can be added to almost any command
        {
            CoreProcInfo info = CoreProcInfo.getInfoForClass(getClass());
            stdout.println(info.toMultilineString(false, info));
            return true;
        }
        else
        {
            return false;
        }
    }

    public int usageError()
    {
        stderr.println("Usage error: can't interpret command line option(s).");
        stderr.println("Type 'help <commandname>' or '<comandname> --help' to get usage info.");
        return CoreProcess.EXEC_BAD_OPTION; // usage error
    }

    protected boolean areYouSure()
    {
        if (isInteractive())
        {
            stdout.print("Are you sure? ");
            return getYesNo();
        }
        else
        {
            return true;
        }
    }

    protected boolean getYesNo()
    {
        if (isInteractive())
        {
            String option = stdin.readLine();
            // Any reply starting with y or Y counts as yes; anything else, including an empty
            // line, is no.
            return option.toLowerCase().startsWith("y");
        }
        else
        {
            return true;
        }
    }

    protected String toHex(int value, int digits)
    {
        // The value is sign-extended to long with its high 32 bits forced on, giving 16 hex digits
        // of which the last ones are kept: 255 with 4 digits gives "ffffffff000000ff", then
        // "00ff".
        return Long.toHexString(0xFFFFFFFF00000000L | value).substring(16-digits);
    }

    protected CoreNode nextNodeArg()
    {
        return nextNodeArg(getCurrentNode(), getCurrentNode());
    }

    protected CoreNode nextNodeArg(CoreNode defaultValue)
    {
        return nextNodeArg(getCurrentNode(), defaultValue);
    }

    /**
     * "." always yields the current node and ignores relativeTo, while ".." is relativeTo's
     * parent; an absent or empty token gives defaultValue, as does a path that fails to evaluate,
     * after a message on stderr.
     */
    protected CoreNode nextNodeArg(CoreNode relativeTo, CoreNode defaultValue)
    {
        String path = nextStringArg(null); // default value if not present in arg list
        if (path == null)
            return defaultValue;  // note if not defined, return default path
        else if (path.length() == 0)
            return defaultValue;
        else if (path.equals("."))
            return getCurrentNode();
        else if (path.equals(".."))
            return relativeTo.getParent();
        try
        {
            return relativeTo.evalToNode(path);
        }
        catch (Exception e)
        {
            stderr.println("error evaluating " + path + " relative to " + relativeTo.getFullPath());
            return defaultValue;
        }
    }

    protected String nextStringArg(String defaultValue)
    {
        return nextCommandToken(defaultValue);
    }

    protected String nextArgs()
    {
        StringBuffer buf = new StringBuffer();
        String arg = nextCommandToken(null);
        while (arg != null)
        {
            buf.append(arg);
            // Every token is followed by a space, so "a b" comes back as "a b ", and no tokens
            // give "".
            buf.append(' ');
            arg = nextCommandToken(null);
        }

        return buf.toString();
    }

    /**
     * The comparison ignores case; on a mismatch the token is pushed back, and at the end of the
     * list nothing is consumed either.
     */
    protected boolean nextStringArgIs(String matchValue)
    {
        String next = nextCommandToken(null);
        if (next != null && next.equalsIgnoreCase(matchValue))
            return true; // doesn't consume item unless it matches
        else
        {
            ungetCommandToken();
            return false;
        }
    }

    protected boolean nextStringArgStartsWith(String matchValue)
    {
        String next = nextCommandToken(null);
        // Peeks without ever consuming; unlike nextStringArgIs, the prefix test is case-sensitive.
        if (next != null)
            ungetCommandToken();
        if (next != null && next.startsWith(matchValue))
            return true;
        else
            return false;
    }

    protected int nextIntArg(int defaultValue)
    {
        try
        {
            // A missing argument becomes "", which fails to parse and yields the default; a
            // non-numeric token is still consumed before the default comes back.
            return Integer.parseInt(nextCommandToken(""));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    protected long nextLongArg(long defaultValue)
    {
        try
        {
            return Long.parseLong(nextCommandToken(""));
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    protected boolean hasMoreArgs()
    {
        return ungottenCommandToken != null || iArgIndex < args.length;
    }

    /**
     * The pushback slot is checked before args; at the end of args the default is returned without
     * advancing, so repeated calls keep returning it.
     */
    private String nextCommandToken(String defaultValue)
    {
        if (ungottenCommandToken != null) // something's been put back in the stream to be reused
        {
            lastCommandToken = ungottenCommandToken;
            ungottenCommandToken = null;
        }
        else
        {
            if (iArgIndex == args.length)
            {
                // if end of arg list, return default value, but don't advance beyond end of list
                lastCommandToken = defaultValue; // note defaultValue might be "null"
            }
            else if (iArgIndex < args.length)
            {
                lastCommandToken = args[iArgIndex++];
            }
            else
            {
                lastCommandToken = null;
            }
        }
        return lastCommandToken;
    }

    private void ungetCommandToken()
    {
        // Holds one level only: a second unget saves the same last token again, not an earlier
        // one.
        ungottenCommandToken = lastCommandToken;
    }
}
