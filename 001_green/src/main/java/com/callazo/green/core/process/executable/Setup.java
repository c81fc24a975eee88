/*
 * Implements the developer "setup" command, which configures a device over a serial port and
 * queries or clears its network settings. builtinMain takes the first argument as a subcommand and
 * hands it to one private handler. Each handler reads its own remaining arguments and calls the
 * SetupManager held for the current process. Baud rate, data bits, stop bits and parity live in a
 * SetupVars object stored as a process variable, so values set by "setup baud" or "setup params"
 * are still in force when a later "setup initport" in the same process opens the port. Results and
 * errors are printed to stdout rather than returned.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.comm.setup.SetupManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.List;

public class Setup extends CoreBuiltinBase {

    /**
     * Static help entry filled once by the static block at class load; getProcInfo returns this
     * same instance.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Performs the initial setup of devices using a serial connection to the access port connection.";
        info.usage = "setup initport <port name>..............................................................Initializes the serial port\r\n"
                + "setup params <baud rate(2400..38400)> <data bits(5,6,7,8)> <parity(N,O,E)> <stop bits(1,15,2)>.......Sets the port parameters to use for the serial port\r\n"
                + "setup baud <baud rate> ...............................................Sets the baud rate to use for the serial port\r\n"
                + "setup parity <parity> ...................................................Sets the parity to use for the serial port\r\n"
                + "setup databits <data bits> ...........................................Sets the Data Bits to use for the serial port\r\n"
                + "setup stopbits <stop bits>............................................Sets the stop bits to use for the serial port\r\n"
                + "setup initlge...<ip address:port><subnet mask><default gateway>............Initializes the LGE to these pparameters\r\n"
                + "setup getports..........................................................Returns a list of COM ports on the computer\r\n"
                + "setup close..................................................................................Closes the serial port\r\n"
                + "setup reset.....................................................................Sends a reset command to the module\r\n"
                + "setup modstat ................................................Sends a Modstat command to the connected ExecB module\r\n"
                + "setup modstat [<module number>] ..............................Sends a Modstat command to the connected Exec6 module\r\n"
                + "setup getip....................................................................Returns the IP Address of the module\r\n"
                + "setup getsm..................................................................Returns the subnet mask for the module\r\n"
                + "setup getudp.....................................................................Returns the UDP Port for the modul\r\n"
                + "setup getgw..............................................................Returns the default gateway for the module\r\n"
                + "setup getall...............................Returns the IP, Subnet Mask, UDP Port and Default Gateway for the module\r\n"
                + "setup deleteip................................................................Deletes the IP Address for the module\r\n"
                + "setup deletesm...............................................................Deletes the subnet mask for the module\r\n"
                + "setup deleteudp.................................................................Deletes the UDP Port for the module\r\n"
                + "setup deletegw...........................................................Deletes the default gateway for the module\r\n"
                + "setup deleteall............................Deletes the IP, Subnet Mask, UDP Port and Default Gateway for the module\r\n"
                + "setup cmnet <command> ........................... allows entry of any cmnet command\r\n";             
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * Holds the serial settings and the SetupManager for one process across invocations. A new
     * object starts at 38400 baud, 8 data bits, 1 stop bit and no parity, which are also the
     * values each setter falls back to on bad input.
     */
    public static class SetupVars {
        public SetupManager setup;
        public int baudRate = SetupManager.BAUD_38400;
        public int dataBits = SetupManager.DATABITS_8;
        public NumericConstant stopBits = SetupManager.STOPBITS_1;
        public NumericConstant parity = SetupManager.PARITY_NONE;
    }

    /**
     * Looks up the SetupVars stored under "setup.vars" on the current CoreProcess and creates and
     * stores one on first use, so every Setup run in the same process shares one manager and one
     * set of serial settings. The current thread must be a CoreProcess, or the cast fails.
     */
    public static SetupVars getSetupVars() {
        CoreProcess process = ((CoreProcess) Thread.currentThread());
        SetupVars svars = (SetupVars) process.getObjectVar("setup.vars", null);
        if (svars == null) {
            svars = new SetupVars();
            process.setLocalObjectVar("setup.vars", svars);
        }
        // The manager is checked separately from the holder, so a stored holder whose manager is
        // null still gets one before any handler runs.
        if (svars.setup == null) {
            svars.setup = new SetupManager();
        }
        return svars;
    }

    /**
     * Assigned at the top of builtinMain; every handler reads and writes settings through it, so
     * no handler may run before that assignment.
     */
    private SetupVars vars;

    public int builtinMain() {
        vars = getSetupVars();
        try {
            // A missing subcommand becomes the empty string, which matches no branch and is
            // reported as an unknown command.
            String subcommand = nextStringArg("").toLowerCase();

            if (subcommand.equalsIgnoreCase("initport")) {
                doInitPort();
            } else if (subcommand.equalsIgnoreCase("close")) {
                doClosePort();
            } else if (subcommand.equalsIgnoreCase("initlge")) {
                doInitLGE();
            } else if (subcommand.equalsIgnoreCase("getports")) {
                doGetPorts();
            } else if (subcommand.equalsIgnoreCase("reset")) {
                doReset();
            } else if (subcommand.equalsIgnoreCase("modstat")) {
                doModstat();
            } else if (subcommand.equalsIgnoreCase("params")) {
                doParams();
            } else if (subcommand.equalsIgnoreCase("baud")) {
                doBaud();
            } else if (subcommand.equalsIgnoreCase("databits")) {
                doDatabits();
            } else if (subcommand.equalsIgnoreCase("stopbits")) {
                doStopbits();
            } else if (subcommand.equalsIgnoreCase("parity")) {
                doParity();
            } else if (subcommand.equalsIgnoreCase("getip")) {
                doGetIP();
            } else if (subcommand.equalsIgnoreCase("getsm")) {
                doGetSubnet();
            } else if (subcommand.equalsIgnoreCase("getudp")) {
                doGetUDP();
            } else if (subcommand.equalsIgnoreCase("getgw")) {
                doGetGateway();
            } else if (subcommand.equalsIgnoreCase("getall")) {
                doGetAll();
            } else if (subcommand.equalsIgnoreCase("deleteip")) {
                doDeleteIP();
            } else if (subcommand.equalsIgnoreCase("deletesm")) {
                doDeleteSubnet();
            } else if (subcommand.equalsIgnoreCase("deleteudp")) {
                doDeleteUDP();
            } else if (subcommand.equalsIgnoreCase("deletegw")) {
                doDeleteGateway();
            } else if (subcommand.equalsIgnoreCase("deleteall")) {
                doDeleteAll();
            } else if (subcommand.equalsIgnoreCase("cmnet")) {
                doCMnet();
            } else {
                stdout.println("Unknown command: " + subcommand);
            }
        } catch (Exception e) {
            // Exceptions that a handler does not catch itself end up here, for example anything
            // thrown during "setup cmnet", and are only printed.
            stdout.println("Exception occured:" + e.toString());
        }
        // The status is EXEC_OK in every case, so the caller cannot tell from it whether the
        // subcommand worked.
        return CoreProcess.EXEC_OK;
    }

    private void doInitPort() {
        try {
            String portName = nextStringArg("");
            // The port is opened only when a name is given. The baud rate, data bits, stop bits
            // and parity in vars at this moment are what get passed, so settings changed
            // afterwards are not part of this call; set them first.
            if (portName.equals("")) {
                stdout.println("Usage: setup initport <port name>");
            } else {
                // Stop bits and parity are NumericConstant objects and reach the manager as their
                // int values.
                vars.setup.initializeSerialPort(portName, vars.baudRate,
                        vars.dataBits, vars.stopBits.intValue(), vars.parity
                                .intValue());
                stdout.println("Successfully initialized port " + portName);
            }
        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doClosePort() {
        vars.setup.closeSerialPort();
    }

    private void doInitLGE() {
        // Missing arguments arrive as empty strings and are passed to initializeLGE as they are;
        // the address and port travel together as one argument.
        String ipAddress = nextStringArg("");
        String subnetMask = nextStringArg("");
        String defaultGateway = nextStringArg("");
        try {
            vars.setup.initializeLGE(ipAddress, subnetMask, defaultGateway);
        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doBaud() {
        // A missing argument reads as 38400 and goes through the same switch; a number matching
        // none of the BAUD_* cases prints a notice and selects BAUD_38400.
        int bRate = nextIntArg(38400);
        switch (bRate) {
        case SetupManager.BAUD_2400:
            vars.baudRate = SetupManager.BAUD_2400;
            break;
        case SetupManager.BAUD_4800:
            vars.baudRate = SetupManager.BAUD_4800;
            break;
        case SetupManager.BAUD_9600:
            vars.baudRate = SetupManager.BAUD_9600;
            break;
        case SetupManager.BAUD_19200:
            vars.baudRate = SetupManager.BAUD_19200;
            break;
        case SetupManager.BAUD_38400:
            vars.baudRate = SetupManager.BAUD_38400;
            break;
        default:
            stdout.println("Invalid baud rate: Using 38400.");
            vars.baudRate = SetupManager.BAUD_38400;
            break;
        }
    }

    private void doDatabits() {
        // A missing argument reads as 8; a number matching none of the DATABITS_* cases prints a
        // notice and selects DATABITS_8.
        int dBits = nextIntArg(8);
        switch (dBits) {
        case SetupManager.DATABITS_5:
            vars.dataBits = SetupManager.DATABITS_5;
            break;
        case SetupManager.DATABITS_6:
            vars.dataBits = SetupManager.DATABITS_6;
            break;
        case SetupManager.DATABITS_7:
            vars.dataBits = SetupManager.DATABITS_7;
            break;
        case SetupManager.DATABITS_8:
            vars.dataBits = SetupManager.DATABITS_8;
            break;
        default:
            stdout.println("Invalid data bits value. Using 8.");
            vars.dataBits = SetupManager.DATABITS_8;
            break;
        }
    }

    private void doStopbits() {
        // The argument is read as an integer, so 1.5 stop bits is entered as 15 and selects
        // STOPBITS_1_5. A missing argument reads as 1, and any other number, such as 3, falls back
        // to STOPBITS_1 with a notice.
        int sBits = nextIntArg(1);
        switch (sBits) {
        case 1:
            vars.stopBits = SetupManager.STOPBITS_1;
            break;
        case 2:
            vars.stopBits = SetupManager.STOPBITS_2;
            break;
        case 15:
            vars.stopBits = SetupManager.STOPBITS_1_5;
            break;
        default:
            stdout.println("Invalid stop bits value. Using 1.");
            vars.stopBits = SetupManager.STOPBITS_1;
            break;
        }
    }

    private void doParity() {
        // Parity is one letter matched ignoring case, so "e" and "E" both select even parity. A
        // missing argument reads as "N", and any other text, such as "M", falls back to no parity
        // with a notice.
        String prty = nextStringArg("N");
        if (prty.equalsIgnoreCase("N")) {
            vars.parity = SetupManager.PARITY_NONE;
        } else if (prty.equalsIgnoreCase("O")) {
            vars.parity = SetupManager.PARITY_ODD;
        } else if (prty.equalsIgnoreCase("E")) {
            vars.parity = SetupManager.PARITY_EVEN;
        } else {
            stdout.println("Invalid parity. Using None.");
            vars.parity = SetupManager.PARITY_NONE;
        }
    }

    /**
     * Arguments are read positionally in the order baud, data bits, parity, stop bits, as the usage
     * gives them, so changing this call order changes how "setup params" parses its arguments. A
     * missing trailing argument takes that setting's default.
     */
    private void doParams() {
        doBaud();
        doDatabits();
        doParity();
        doStopbits();
    }

    private void doReset() {

        try {
            String reply = vars.setup.sendResetCommand();

            // Only a reply equal to this fixed string, ignoring case, gets the success text
            // appended; any other reply is printed unchanged.
            if (reply.equalsIgnoreCase("<e0 6a>")) {
                reply += ": Reset Successful";
            }

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doCMnet() {
        // The whole command must come as a single argument; with none given, a fixed default
        // command is sent. This handler has no catch of its own, so anything sendCMnetCommand
        // throws is reported by the catch in builtinMain.
        String msg = nextStringArg("[010HD=]");
        String reply = vars.setup.sendCMnetCommand(msg);

        stdout.println(reply.toString());
    }

    private void doModstat() {

        try {

            // A module number above zero selects the Exec6 form: "setup modstat 3" calls
            // sendCMnetModstat(3). With no argument the default -1, like 0 or any negative number,
            // sends the plain modstat command instead.
            int module = nextIntArg(-1);
            String reply = "no answer";

            if (module > 0)
                reply = vars.setup.sendCMnetModstat(module);
            else
                reply = vars.setup.sendModstatCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetPorts() {

        // Prints one "Port=" line per entry; an empty list prints nothing.
        List comPorts = vars.setup.getAllComPorts();

        for (int i = 0; i < comPorts.size(); i++) {
            stdout.println("Port=" + comPorts.get(i));
        }
    }

    private void doGetIP() {
        try {
            // The reply is printed exactly as the manager returns it; a SetupException is printed
            // here and not rethrown.
            String reply = vars.setup.sendGetIPCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetSubnet() {
        try {
            String reply = vars.setup.sendGetSubnetCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetUDP() {
        try {
            String reply = vars.setup.sendGetUDPPortCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetGateway() {

        try {
            String reply = vars.setup.sendGetDefaultGatewayCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doGetAll() {
        // Each query catches its own SetupException, so if the IP query fails the subnet, UDP and
        // gateway queries still run and print their replies.
        doGetIP();
        doGetSubnet();
        doGetUDP();
        doGetGateway();
    }

    private void doDeleteIP() {

        try {
            String reply = vars.setup.sendDeleteIPCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doDeleteSubnet() {

        try {
            String reply = vars.setup.sendDeleteSubnetCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doDeleteUDP() {

        try {
            String reply = vars.setup.sendDeleteUDPPortCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doDeleteGateway() {

        try {
            String reply = vars.setup.sendDeleteDefaultGatewayCommand();

            stdout.println(reply.toString());

        } catch (com.callazo.green.core.comm.setup.SetupException e) {
            stdout.println("Exception occured: " + e);
        }
    }

    private void doDeleteAll() {
        // Each delete catches its own SetupException, so a failure in one still lets the remaining
        // deletes run, in the order IP, subnet, UDP port, gateway.
        doDeleteIP();
        doDeleteSubnet();
        doDeleteUDP();
        doDeleteGateway();
    }
}
