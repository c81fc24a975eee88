/*
 * Implements main, a developer command that loads a class by its fully qualified name through
 * reflection and calls its public static main(String[]) with the remaining command arguments. Any
 * failure is printed to stderr and turns into EXEC_ERROR, whether it is a missing class or method
 * or an exception thrown inside main.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.lang.reflect.Method;

public class Main
        extends CoreCommandBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description =
            "Call an arbitrary static main(String[] args) method in a non-CoreProcess class.";
        info.usage =
            "main <fullyQualifiedClassname> <arg1> ... <argN>\r\n" +
            "  runs the fullyQualifiedClassname.main({arg1,..,argN})";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int commandMain()
    {
        String className = nextStringArg(null);

        if (className == null)
            return usageError();

        try
        {
            Class theClass = Class.forName(className);
            Class[] argTypes = new Class[1];
            // The class of an empty String array is String[], which is the parameter type
            // getMethod needs in order to find main(String[]).
            argTypes[0] = (new String[0]).getClass();
            Method m = theClass.getMethod("main", argTypes);

            String[] newArgs;
            // Copying starts at index 2, skipping the command word and the class name; for
            // example, "main a.B x y" gives {x, y}.
            if (args.length > 2)
            {
                newArgs = new String[args.length - 2];
                System.arraycopy(args, 2, newArgs, 0, newArgs.length);
            }
            else
                newArgs = new String[0];
            Object[] invokeArgs = new Object[1];
            invokeArgs[0] = newArgs;

            // The null receiver works because main is static; the array is wrapped in an Object[]
            // so that invoke passes it as a single argument instead of spreading it out.
            m.invoke(null, invokeArgs);
            return CoreProcess.EXEC_OK;
        }
        catch (Exception e)
        {
            stderr.println("error: " + e);
            return CoreProcess.EXEC_ERROR;
        }
    }
}
