/*
 * Lists logged-in user sessions, by default only interactive ones and with -v all of them. The
 * list is formatted by writeUserList, which is public and static and takes any list of UserSession
 * objects and any PrintWriter.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.ui.UserSession;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class Whoson extends CoreBuiltinBase {
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Shows users that are currently logged in.";
        info.usage = "whoson [-v]";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        // if -v is specified, then all users will be returned--interactive, noninteractive and nonactive
        String subcommand = nextStringArg("");
        List sessionList = null;
        if (subcommand.equals("-v")) {
            sessionList = UserSession.getAllUserSessions();
        } else {
            sessionList = UserSession.getAllInteractiveUserSessions();
        }
        writeUserList(sessionList, stdout);
        return CoreProcess.EXEC_OK;
    }

    /**
     * Prints one line per session, or a single "No users logged in." line for an empty list. Every
     * element must be a UserSession or the cast fails.
     */
    public static void writeUserList(List sessionList, PrintWriter pw) {
        if (sessionList.isEmpty()) {
            pw.println("No users logged in.");
        } else {
            pw.println("ID   User Info - Current Location - Idle Time");
            pw.println("=============================================");

            UserSession session;
            long idleTime;
            long minutes;
            long hours;
            long days;

            Iterator iter = sessionList.iterator();
            while (iter.hasNext()) {
                session = (UserSession) iter.next();

                pw.print(session.getId() + " - " + session.toString());

                // Only interactive sessions get an idle-time column; other sessions end after
                // their ID and text.
                if (session.isInteractive()) {
                    // Example: 93784000 ms becomes 93784 s, giving minutes 1563 % 60 = 3, hours 26
                    // % 24 = 2 and days 1, which prints "1 day(s) 2:03 minutes". Leftover seconds
                    // are dropped.
                    idleTime = session.getNavigationIdleTime() / 1000;
                    pw.print(" - ");

                    minutes = idleTime / 60;
                    minutes %= 60;
                    hours = idleTime / 60 / 60;
                    hours %= 24;
                    days = idleTime / 60 / 60 / 24;

                    if (days > 0) pw.print(days + " day(s) ");
                    // Minutes are padded to two places but hours are not.
                    pw.print(hours + ":" + CJIO.padNumToLength(Long.toString(minutes), 2) + " minutes");
                }

                pw.println();
            }
        }
    }
}
