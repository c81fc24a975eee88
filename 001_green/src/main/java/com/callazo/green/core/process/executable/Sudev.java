/*
 * Checks that the database is open, picks either session or product-wide scope, and then either
 * clears developer flags or runs a one-time-password challenge through CoreOTP.DatabaseHelper
 * before setting one. isDeveloper and setDeveloper send each read and write to CJProduct for
 * global scope, or to the current user for session scope. A single static TimedEvent, shared by
 * every invocation, clears the product-wide flag when it fires. It is scheduled on each successful
 * grant and unscheduled by off.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.security.NoSuchAlgorithmException;

/**
 * Set developer access for the current user session or globally for the server.
 * <p/>
 * Requires an One Time Password (OTP) challenge/response sequence to set the developer switch.
 */
public class Sudev extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Allows a user to login to the system and enable/disable developer priviliges - locally for the current user/browser session " +
                           "or globally for the entire system.";
        info.usage = "sudev [global] [on | off | response <code>]";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    // developer state of either the global product or the current user session
    public boolean isDeveloper(boolean global)
    {
      if (global)
        return CJProduct.isDeveloper();

      return getUser().getIsDeveloperEnabledFlag();
    }
    /**
     * The declared CJInvalidSessionException is caught in commandMain, which prints the trace and
     * returns EXEC_ERROR.
     */
    public void setDeveloper(boolean global, boolean enable)
    throws CJInvalidSessionException
    {
      if (global)
        CJProduct.setDeveloper(enable);
      else
        getUser().setIsDeveloper(enable);
    }

    // the guts of sudev - turns developer on and off on the fly
    public int commandMain() {
        if (!CoreDatabaseServer.isDatabaseAvailable()) {
            stdout.println("Sudev can only be run when a database is open");
            return CoreProcess.EXEC_ERROR;
        }
        
        // The first argument is optional. "global" widens the scope and moves the next argument
        // into arg. When there is no current user, the scope becomes global automatically.
        String arg = nextStringArg("");
        boolean global = false;
        if (arg.equals("global"))
        {
          global = true;
          arg = nextStringArg("");
        } else if (getUser() == null)
          global = true;

      try {
        // Off reads both flags before changing anything. A set session flag is always cleared, but
        // the product flag is cleared only under global scope; otherwise the message reports that
        // it is still set. A real developer license is reported and left untouched.
        if (arg.equals("off")) {
            boolean sessionDevSet = isDeveloper(false);
            boolean globalDevSet = isDeveloper(true);
            if (sessionDevSet || globalDevSet) {
                if (CJProduct.isDeveloperIgnoreOverride()) {
                    stdout.println("Product license is a real developer license, cannot turn it off.");
                } else {
                    String msg = "";
                    if (sessionDevSet)
                    {
                        setDeveloper(false, false);
                        msg += "User session developer license unset. ";
                    }
                    
                    if (globalDevSet && global)
                    {
                         setDeveloper(global, false);
                         msg += "Global product developer license unset. ";
                    }
                    else if (globalDevSet)
                       msg += "Developer license still set for global. ";
                    // Cancels the pending automatic expiry, even when only the session flag was
                    // cleared.
                    timeoutDeveloperEvent.unschedule();
                    stdout.println(msg);
                }
            } else {
                stdout.println("License not set to developer.  Nothing to do.");
            }
            return CoreProcess.EXEC_OK;
        } else {
            // Any argument other than off is treated as a request to enable. It is refused when
            // the product is already in developer mode or the chosen scope already is.
            if (isDeveloper(true) || isDeveloper(global)) {
                stdout.println("License already set to developer. Command ignored.");
                return CoreProcess.EXEC_OK;
            }

            // challenge/response is validated through the database helper
            CoreOTP.DatabaseHelper dbHelper = null;
            try {
                dbHelper = new CoreOTP.DatabaseHelper();
                String response;
                // "sudev response <code>" supplies the answer on the command line, so no prompt is
                // needed. Otherwise the challenge from dbHelper is printed and one line is read
                // from stdin.
                if (arg.equals("response"))
                    response = nextStringArg("");
                else {
                    stdout.print("Enter passphrase for challenge key " + dbHelper.getChallenge() + ": ");
                    response = stdin.readLine();
                }
                // A response of "(eof)" skips validation and still returns EXEC_OK without
                // granting access.
                if (!response.equals("(eof)")) {
                    if (!dbHelper.validateResponse(response)) {
                        stdout.println("Invalid response entered. Developer access denied.");
                        // A denial returns 127, which is distinct from EXEC_ERROR.
                        return 127;
                    } else {
                        if (global)
                            stdout.println("Product license set to developer.  Don't forget to issue \"sudev global off\" when done.");
                        else
                            stdout.println("User session license set to developer.  Don't forget to issue \"sudev off\" when done.");
                        setDeveloper(global, true);
                        // timeoutTime is in milliseconds, so 28,800,000 / 1000 passes 28,800 to
                        // schedule, which is the eight hours in seconds.
                        timeoutDeveloperEvent.schedule(timeoutTime / 1000);
                    }
                }
                return CoreProcess.EXEC_OK;
            } catch (CoreDatabaseException e) {
                e.printStackTrace(stdout);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace(stdout);
                return CoreProcess.EXEC_ERROR;
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
       } catch (CJInvalidSessionException e) {
           e.printStackTrace(stdout);
       }
        return CoreProcess.EXEC_ERROR;
    }

    private static final int timeoutTime = 8 * 60 * 60 * 1000;  // turn off developer access automatically after 8 hrs.
    /**
     * Static, so the whole server has one expiry timer, and every grant schedules this same event.
     */
    private static final TimedEvent timeoutDeveloperEvent = new TimedEvent() {
        @Override
        public void run() {
            CJProduct.setDeveloper(false);
        }

        @Override
        public String getName() {
            return "Expire Developer Mode";
        }
    };
}
