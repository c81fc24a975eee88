/*
 * Command that prints a fixed-width table of every modem returned by the modem manager. Each row
 * shows description, port, state and dial-in-only flag, plus the connection name for connected
 * modems. showModemStatus is static and takes any CoreWriter, so it can be called outside this
 * command.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.Modem;
import com.callazo.green.core.comm.connection.ModemManager;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;

import java.util.Iterator;

public class Modemstat extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Displays modem information." ;

        info.usage = "modemstat";
         }

    /**
     * @return  the core process info.
     */
    @SuppressWarnings("UnusedDeclaration")
    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        showModemStatus(stdout);
        return CoreProcess.EXEC_OK;
    }


    public static void showModemStatus(CoreWriter out)
    {
        Iterator it = ModemManager.getAllModems();

        // The title and column headers are printed only when at least one modem exists; with none,
        // nothing is written at all.
        if (it.hasNext())
        {
            out.println("Status of all modems connected to " + CoreProduct.getName() + " computer.");
            out.println("Modem           Port   Status         DialInOnly  Connection");
            out.println("==============  =====  =============  ==========  ============================");
        }

        while (it.hasNext())
        {
            Modem aModem = (Modem) it.next();
            // Each column is formatted to the width of its header underline (14, 5, 13, 10 and
            // 28), with two spaces between columns, so rows line up under the headers.
            out.print(CJIO.formatToLength(aModem.getDescription(), 14, true));
            out.print("  ");
            out.print(CJIO.formatToLength(aModem.getPortName(), 5, true));
            out.print("  ");
            out.print(CJIO.formatToLength(aModem.getState().toString(), 13, true));
            out.print("  ");
            out.print(CJIO.formatToLength(aModem.isDialInOnly() ? "true" : "false", 10, true));
            out.print("  ");
            // The connection column is filled only for a connected modem whose connection is
            // non-null. Otherwise the row ends after the dial-in column.
            if (aModem.getState() == Modem.CONNECTED)
            {
                final Connection conn = aModem.getConnection();
                if (conn != null)
                {
                    out.print(CJIO.formatToLength(conn.getName(), 28, true));
                }
            }
            // Two println calls end the row and leave a blank line between modems.
            out.println();
            out.println();
        }
    }
}
