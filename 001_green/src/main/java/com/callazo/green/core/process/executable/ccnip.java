/*
 * Implements the ccnip shell command, which reads and changes CCN devices over an IP link.
 * builtinMain takes a subcommand word and dispatches to one private handler per word. Settings
 * live in a CCNIPVars object stored on the running CoreProcess. A successful connect therefore
 * leaves a helper that later invocations reuse, and todevice sets the bus and address that most
 * table commands fall back on. Except for connect, clear, todevice, show and timesync, every
 * subcommand is refused with a message while no helper is stored. Each handler reads its own
 * positional arguments with defaults and prints results to stdout and problems to stderr.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnAlarm;
import com.callazo.green.comm.ccn.CcnAlarmHistTable;
import com.callazo.green.comm.ccn.CcnBlock;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnLangTextTable;
import com.callazo.green.comm.ccn.CcnMenuTable;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.comm.ccn.CcnTableType;
import com.callazo.green.comm.ccn.CcnTimeTable;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnUtility;
import com.callazo.green.core.ccn.DiscoveryUtility;
import com.callazo.green.core.comm.tests.CcnHelperTest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

public class ccnip extends CoreBuiltinBase
{
    //region Initialization and Fields

    private static final com.callazo.green.common.CJTrace trace = new CJTrace(ccnip.class);
    /**
     * Reassigned at the start of every builtinMain from the process-held state, so handlers always
     * see the object shared with earlier invocations rather than a fresh one.
     */
    private CCNIPVars vars;

    /**
     * Per-process session state for ccnip: the element address used when connecting, the current
     * target bus and address, and the connected helper. The helper is null until a connect
     * succeeds.
     */
    static public class CCNIPVars
    {
        /**
         * Default element passed to connect when no element argument is given; overwritten by each
         * connect so the last value used is remembered.
         */
        public int myAddress = 0xef;
        /**
         * Target bus used by table commands that take no explicit bus; changed only by todevice.
         */
        public int tobus = 0;
        /**
         * Target address paired with tobus; changed only by todevice.
         */
        public int toaddress = 5;
        /**
         * Stays null until doCCNIPConnect succeeds; builtinMain tests it to refuse table commands
         * before a connection exists.
         */
        public CcnHelperTest helper;

        public void setHelper(CcnHelperTest helper)
        {
            this.helper = helper;
        }
    }

    // Get the properly casted variables object.
    public static CCNIPVars getCCNVars()
    {
        // Requires the caller to run on a CoreProcess thread; any other thread makes this cast
        // throw ClassCastException.
        CoreProcess process = (CoreProcess) Thread.currentThread();

        // Get the interpreter state from the process.
        CCNIPVars vars = (CCNIPVars) process.getObjectVar("ccnip.vars", null);

        // If not already initialized, do so with default values
        if (vars == null)
        {
            // The first use in a process gets the field defaults: no helper, target bus 0, address
            // 5.
            vars = new CCNIPVars();
            // Stored under the same key that is read above, so later ccnip calls in this process
            // find this object instead of creating a new one.
            process.setLocalObjectVar("ccnip.vars", vars);
        }
        return vars;
    }


    //endregion

    /**
     * main implementation of the shell command.
     * @return exit code
     */
    @Override
    public int builtinMain()
    {
        // Must run before any handler, since every handler reads and writes through vars.
        vars = getCCNVars();

        try
        {

            // With no arguments the command behaves as "ccnip connect", which then complains that
            // no IP address was given.
            String subcommand = nextStringArg("connect").toLowerCase();

            // Kind of screwy, but the way it works is that we connect.  The helper is stored after that.
            // if it is null then we don't proceed.
            if(subcommand.equals("connect"))
            {
                doCCNIPConnect();
                return CoreProcess.EXEC_OK;
            }
            else if( subcommand.equals("clear"))
            {
                String type = nextStringArg("table");
                 // The argument defaults to "table", so a bare "ccnip clear" resets the cached
                 // table list; any other word only prints a message.
                 if( type.equals("table"))
                {
                    vars.helper.resetTableList();
                }
                else
                {
                    stderr.println("Unknown type to reset "+type+". Valid values are: device or table");
                }
            }
            else if(subcommand.equals("todevice"))
            {
                doCCNIPDevice();
                return CoreProcess.EXEC_OK;
            }
            else if(subcommand.equals("show"))
            {
                doCCNIPShow();
                return CoreProcess.EXEC_OK;
            }
            else if(subcommand.equals("timesync"))
            {
                doBroadcastTimesync();
                return CoreProcess.EXEC_OK;
            }

            // The subcommands above do not need a connection; everything below uses vars.helper,
            // so the check sits here between the two groups.
            if( vars.helper == null )
            {
                stdout.println("You must connect prior to trying to read tables. ");
                return CoreProcess.EXEC_OK;
            }

            // An unrecognised subcommand matches none of the branches below and silently returns
            // EXEC_OK.
            if( subcommand.equals("readdevice"))
            {
                doCCNReadDevice();
            }
            else if( subcommand.equals("vars"))
            {
                doCCNVariables();
            }
            else if (subcommand.equals("readvalues")   )
            {
                doCCNReadValues();
            }
            else if( subcommand.equals("readalarms"))
            {
                doCCNReadAlarmHistory();
            }
            else if( subcommand.equals("dtable") || subcommand.equals("rtable"))
            {
                // dtable and rtable read the same block; dump selects a raw hex dump over the
                // decoded view.
                boolean dump=false;
                if( subcommand.equals("dtable"))
                {
                    dump=true;
                }
                doCCNReadTable(dump);
            }
            else if( subcommand.equals("etable") )
            {
                doCCNReadExtDataFormatTable();
            }
            else if( subcommand.equals("ltable") )
            {
                doCCNReadLangTextTable();
            }
            else if( subcommand.equals("mtable") )
            {

                doCCNReadMenuTable();
            }
            else if( subcommand.equals("devicelist") )
            {
                doCCNShowDevices();
            }
            else if( subcommand.equals("tablelist") )
            {
                doCCNShowTables();
            }
            else if( subcommand.equals("disconnect"))
            {
                doCCNDisconnect();
            }
            else if(subcommand.equals("bind"))
            {
                doShowBindings();
            }
            else if(subcommand.equals("time"))
            {
                doShowTime();
            }
            else if(subcommand.equals("set"))
            {
                doSetDevice();
            }

        } catch (Exception e)
        {
            // Any exception from a handler, including casts and number parsing, ends here. Its
            // stack trace is printed to stdout and the command still returns EXEC_OK.
            stdout.println(CJIO.traceToString(e));

        }

        return CoreProcess.EXEC_OK;
    }

    private void doBroadcastTimesync()
    {
        // Does not use the IP helper, so it works without a prior connect; it goes through a data
        // session opened from the current node instead.
        CoreNode node = getCurrentNode();

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(node.getSession());
            CcnUtility.sendCCNBroadcastTypeSync(session);

        } catch (Exception e)
        {
            stderr.println("Send broadcast timesync failed: "+e.getMessage());
        }
        finally {
            // The session is closed whether or not the broadcast threw; it stays null only when
            // open itself failed.
            if( session != null)
            {
                session.close();
            }
        }


    }

    private void doCCNIPConnect()
    {

        String ipaddress = nextStringArg("");
        // The IP address is required; an empty argument stops before anything is stored or
        // connected.
        if( ipaddress.length() == 0)
        {
            stderr.println("You must enter an ipaddress to connect to.");
            return;
        }
        int element = nextIntArg(vars.myAddress);
        // The element is saved before connecting, so it becomes the new default even if the
        // connect below fails.
        vars.myAddress = element;

        // Startup the CCN Data Link using the CCN Client Service Support.
        try
        {
            CcnHelperTest helper = CcnHelperTest.getHelper();
            // The element is narrowed to a byte, so values above 127 keep their low 8 bits but
            // read as negative. For example, the default 0xef becomes -17 as a byte.
            helper.connect(47812,(byte)element,ipaddress);
            stdout.println("CCN IP Connected");
            // The helper is stored only after connect returns without throwing; on failure
            // vars.helper keeps its previous value.
            vars.setHelper(helper);
        }
        catch(CJException e)
        {
            stderr.println("Can't start datalink or send IP connect.");
            e.printStackTrace();
        }

    }

    private void doShowBindings()
    {
        // The client service is looked up by a fixed configuration path; if it is not found,
        // nothing is printed.
        CcnClientService service = (CcnClientService) Core.findService("/trees/config/connections/ccnip Client");
        if( service != null )
        {
            List bindings = service.queryAddressBindings();
            Iterator iter = bindings.iterator();
            while(iter.hasNext())
            {
                // Each element of the raw list is assumed to be a CcnAddressBinding and is printed
                // with its toString.
                CcnAddressBinding binding = (CcnAddressBinding) iter.next();
                stdout.println(binding);
            }
        }
    }

    private void doSetDevice()
    {
        // bus and address are the destination. With no arguments they default to the current
        // target, so the device would be moved to where it already is.
        int bus = nextIntArg(vars.tobus);
        int address = nextIntArg(vars.toaddress);

        CcnDiscoveryHelper dh = new CcnDiscoveryHelper(vars.helper.getServiceHelper().getService());

        // The device is read from the stored target, not from the arguments. If that read throws,
        // the move is never attempted.
        stdout.println("Reading Device Table from "+vars.tobus+","+vars.toaddress);
        try
        {

            CcnDeviceTable dt = dh.readDeviceTable(vars.tobus,vars.toaddress);
            stdout.println("Current Device values: "+dt);
            // Moves the device at the stored target to the new bus and address. The stored target
            // is not updated here, so later commands still address the old location until todevice
            // is run.
            DiscoveryUtility.moveDevice(vars.helper.getClientService(),vars.tobus,vars.toaddress,bus,address);

        }
        catch(CJException e)
        {
            stderr.println("Error trying to set bus/element. "+e);
        }

    }

    private void doShowTime()
    {
        int bus = nextIntArg(vars.tobus);
        int address = nextIntArg(vars.toaddress);

        CcnTimeTable tt = null;
        try
        {

            // Reads instance 1 of the time/date table. A table of another class would throw
            // ClassCastException, which is not a CJException and is reported by builtinMain.
            tt = (CcnTimeTable) vars.helper.getTable(bus,address,CcnTableType.TIME_DATE,1);

            stdout.println("Device Time is "+tt.getTimeStamp().toString());

        } catch (CJException e)
        {
            stderr.println("Could not read table from <"+bus+","+address+"> Error: "+e);
        }
    }

    private void doCCNDisconnect()
    {

        // Assumes a connection exists; builtinMain has already refused this when no helper is
        // stored. vars.helper is not cleared afterwards.
        vars.helper.disconnect();
        stdout.println("CCN IP Disconnected");

    }

    private void doCCNShowDevices()
    {
        int bus = nextIntArg(vars.tobus);
        // The scan range defaults to addresses 1 through 240 on the given bus, or on the stored
        // bus when none is given.
        int startAddr = nextIntArg(1);
        int endAddr = nextIntArg(240);

        stdout.println("Discover on bus "+bus+". Addresses: "+startAddr+" to "+endAddr);

        try
        {
            List devices = vars.helper.getDeviceList(bus,startAddr,endAddr);

                // Each entry is printed with its toString; an empty list prints only the header
                // line.
                for (int i=0; i< devices.size(); i++)
                {
                    CcnDeviceTable deviceTable = (CcnDeviceTable) devices.get(i);
                    stdout.println(deviceTable.toString());
                }

        } catch (CJException e)
        {
            stderr.println("Discover failed with "+e);
        }


    }

    private void doCCNVariables()
    {
        // The first argument picks the action: show (the default), auto or force. Anything else
        // prints an error.
        String arg = nextStringArg("show");

        if( arg.equals("show"))
        {
            doCCNVariablesShow();
        }
        else if( arg.equals("auto"))
        {
            int var = 0;
            String variable = nextStringArg("1");
            // The level is the last argument and defaults to 4; the variable defaults to "1".
            int force = nextIntArg(4);
            try
            {
                // a number selects the variable by index, anything else by name
                try
                {
                    // Operates on the stored target device, not on arguments. A numeric argument
                    // such as "3" selects variable index 3; a word such as "OAT" fails to parse
                    // and is passed by name.
                    var = Integer.parseInt(variable);
                    vars.helper.autoVariable(vars.tobus,vars.toaddress,var,force);
                }
                catch(NumberFormatException e)
                {
                    vars.helper.autoVariable(vars.tobus,vars.toaddress,variable,force);
                }
            }
            catch (CJException e)
            {
                stderr.println("Could not auto the variable given "+variable+": "+e);
            }
        }
        else if( arg.equals("force"))
        {
            int var = 0;
            String variable = nextStringArg("1");
            String valuestr = nextStringArg("1.0");
            // The value is parsed outside both try blocks. A non-numeric value such as "abc"
            // throws NumberFormatException up to builtinMain, before the level is read.
            float value = Float.parseFloat(valuestr);
            int force = nextIntArg(4);
            try
            {
                // a number selects the variable by index, anything else by name
                try
                {
                    var = Integer.parseInt(variable);
                    // A CJException from either the index call or the name call falls through to
                    // the outer catch and is reported with the variable text as typed.
                    vars.helper.forceVariable(vars.tobus,vars.toaddress,var,value,force);
                }
                catch(NumberFormatException e)
                {
                    vars.helper.forceVariable(vars.tobus,vars.toaddress,variable,value,force);
                }
            }
            catch (CJException e)
            {
                stderr.println("Could not force the variable given "+variable+": "+e);
            }
        }
        else
        {
            stderr.println("Unknown argument for 'ccnip vars'.");
        }

    }

    private void doCCNVariablesShow()
    {
        int bus = vars.tobus;
        int addr = vars.toaddress;
        // A -1 in either stored coordinate stops the listing before any arguments are read.
        if( bus == -1 || addr == -1)
        {
            stderr.println("You must set your device and address using 'todevice' before using this command.");
            return;
        }
        // Table type defaults to 17 and instance to 1, read from the stored target device.
        int type = nextIntArg(17);
        int instance = nextIntArg(1);

        try
        {
            CcnTable table = vars.helper.getTable(bus,addr,type,instance);

            // Only forcible points are printed. Name and value are padded to 10 characters and the
            // variable number to 5, matching the header.
            List pointList = table.getPointList(null,null,false);
            stdout.print(CJIO.formatToLength("Name",10,true));
            stdout.print(CJIO.formatToLength("Var",5,true));
            stdout.print(CJIO.formatToLength("Value",10,true));
            stdout.println();

            Iterator iter = pointList.iterator();
            while (iter.hasNext())
            {
                CcnPoint point = (CcnPoint) iter.next();
                if( point.isForcible()) // list only forcibles
                {
                    stdout.print(CJIO.formatToLength(point.getName(),10,true));
                    stdout.print(CJIO.formatToLength(point.getVarNumber()+"",5,true));
                    stdout.print(CJIO.formatToLength(point.getValue()+"",10,true));
                    stdout.println();
                }
            }

        } catch (CJException e)
        {
            stderr.println("Error occurred while trying to show variables");
            e.printStackTrace();
        }


    }

    private void doCCNShowTables()
    {
        int bus = nextIntArg(vars.tobus);
        int addr = nextIntArg(vars.toaddress);
        // A type of 0 is passed through unchanged when no type argument is given.
        int type = nextIntArg(0);


        try
        {
            List tables = vars.helper.getTableList(bus,addr,type,100);

            Iterator iter = tables.iterator();
            while(iter.hasNext())
            {
                CcnTable table = (CcnTable) iter.next();
                stdout.println("Table: " + table.getNumber() + " Name=" + table.getName() + " Type="+CJIO.toHex(table.getType(),2));
            }
        }
        catch(CJException e)
        {
            // Errors here go through printStackTrace, which writes to System.err rather than the
            // command's stderr stream.
            e.printStackTrace();
        }
    }

    private void doCCNReadDevice()
    {
        // Both coordinates fall back to the stored target, so a bare "readdevice" reads the device
        // set by todevice.
        int bus = nextIntArg(vars.tobus);
        int address = nextIntArg(vars.toaddress);
        try
        {
            CcnDeviceTable deviceTable = vars.helper.readDeviceTable(bus, address);
            String result = deviceTable.toString();
            stdout.println("Device at ("+bus+","+address+"): "+result);
        } catch (CJException e)
        {
            stderr.println("Could not retrieve device table information. "+e);
        }
    }

    private void doCCNReadExtDataFormatTable()
    {
        // The table type defaults to 128 and instance 1 is always read from the stored target. The
        // result is cast to CcnLangTextTable, so any other table class throws ClassCastException,
        // which builtinMain reports.
        int type = nextIntArg(128);
        try
        {
            CcnTable table = vars.helper.getTable(vars.tobus,vars.toaddress,type,1);
            CcnLangTextTable dt = (CcnLangTextTable) table;
                // upload the whole table before printing it
                dt.uploadTable();

                stdout.println("Table: ");
                stdout.println(dt);

        } catch (CJException e)
        {
            stderr.println("Error: "+e);
        }
    }
    private void doCCNReadLangTextTable()
    {
        // Arguments, in order: instance (default 1), start position in the text list (default 0),
        // and number of entries (default 6).
        int instance = nextIntArg(1);
        int position = nextIntArg(0);
        int size=nextIntArg(6);
        try
        {
            CcnTable table = vars.helper.getTable(vars.tobus,vars.toaddress,CcnTableType.LANG_TEXT,instance);
            CcnLangTextTable dt = (CcnLangTextTable) table;
            // upload the whole table before printing it
             dt.uploadTable();
            stdout.println("Table: ");
            stdout.println(dt);

            stdout.println("List for position: "+position+" size="+size);

            // After the whole table is printed, only the requested slice of its text list is
            // listed, one entry per tab-indented line.
            List textlist = dt.getTextList(position,size);
            Iterator iter = textlist.iterator();
            while(iter.hasNext())
            {
                String text = (String) iter.next();
                stdout.println("\t"+text);
            }
        }

        catch (CJException e)
        {
            stderr.println("Error: "+e);
        }
    }

    private void doCCNReadMenuTable()
    {
        int instance = nextIntArg(1);
        try
        {
            // The cast assumes the menu table type yields a CcnMenuTable; the whole table is
            // uploaded before it is printed.
            CcnMenuTable mt = (CcnMenuTable) vars.helper.getTable(vars.tobus,vars.toaddress,CcnTableType.MENU_TABLE,instance);
            mt.uploadTable();
            stdout.println("Table:");
            stdout.println(mt);
        }
        catch(CJException e)
        {
            stderr.println("Error: "+e);
        }
    }

    private void doCCNReadTable(boolean dump)
    {
        String tableName="";
        int tableinst = 1;
        // Type defaults to 32. Type 0 means the next argument is a table name and the instance
        // stays 1. Any other type means the next argument is the instance. For example, "rtable 17
        // 3" reads type 17, instance 3, block 1, and "rtable 0 NAME 2" reads NAME, block 2.
        int tabletype = nextIntArg(32);
        if( tabletype == 0 )
        {
            tableName = nextStringArg("");
        }
        else
        {
            tableinst = nextIntArg(1);
        }
        int block = nextIntArg(1);

        // A type of 0 with no name is rejected before any read is sent.
        if(tabletype == 0 && tableName.equals(""))
        {
            stderr.println("You must specify either a table type and instance or a table name");
            return;
        }

        try
        {
            CcnBlock ccnblock=null;
            if( tabletype == 0 )
            {
                // The name form passes 0 and then the block, while the type form below passes the
                // block before the instance. The two argument orders differ.
                ccnblock = vars.helper.readTableBlock(vars.tobus, vars.toaddress, tableName, 0, block);
            }
            else
            {
                ccnblock = vars.helper.readTableBlock(vars.tobus, vars.toaddress, tabletype, block, tableinst);
            }

            // For name lookups the header still prints type 0 and instance 1, because those values
            // are never changed on that path.
            stdout.println("Table "+tabletype+" "+tableinst+" Block "+block+" ("+vars.tobus+","+vars.toaddress+"): ");

            if( dump )
            {

                // The dump shows the raw block buffer in hex from offset 0; rtable prints the
                // decoded block detail instead.
                stdout.println(com.callazo.green.comm.CommUtility.hexDump(ccnblock.getBuffer().getData(), 0));
            }
            else
            {
                stdout.println(ccnblock.showBlockDetail());
            }
        } catch (Exception e)
        {
            stderr.println("Could not retrieve device table information. "+e);
        }
    }


    private void doCCNReadValues() throws CJException {
        String tableName="";
        int tableinst = 1;
        // Type defaults to 17. Type 0 switches to name lookup, with the table name upper-cased. A
        // second name, also upper-cased, is read on every path but used only with type 0.
        int tabletype = nextIntArg(17);
        if( tabletype == 0 )
        {
            tableName = nextStringArg("").toUpperCase();
        }
        else
        {
            tableinst = nextIntArg(1);
        }

        String dataName = nextStringArg("").toUpperCase();

        if(tabletype == 0 && tableName.length() == 0)
        {
            stderr.println("You must specify either a type and instance or table name");
            return;
        }

        CcnTable table=null;
        if( tabletype == 0 )
        {
            if( dataName.length() > 0 )
            {
                // With two names, the first names the table and the second the data table. With
                // only one, the table is found by that name alone.
                table = vars.helper.getTable(vars.tobus,vars.toaddress,tableName,dataName);
            }
            else
            {
                table = vars.helper.getTable(vars.tobus,vars.toaddress,tableName);
            }
        }
        else
        {
            table = vars.helper.getTable(vars.tobus,vars.toaddress,tabletype,tableinst);
        }

        // Every point the table returns is printed with its list index, name padded to 8
        // characters and description padded to 24. A CJException from any lookup above propagates
        // to builtinMain.
        List points = table.getPointList(null,null,false);
        for(int i=0;i<points.size();i++)
        {
            CcnPoint pt = (CcnPoint) points.get(i);
            stdout.println("Parameter "+i+": ");
            stdout.println("<"+CJIO.formatToLength(pt.getName(),8,true)+"> <"+CJIO.formatToLength(pt.getDescription(),24,true)+"> <"+pt.getValue()+"> ");

        }
    }

    private void doCCNReadAlarmHistory() throws CJException {

        // The table type is fixed; only the instance comes from the arguments, default 1.
        int tabletype = CcnTableType.ALARM_HISTORY;
        int tableinst = nextIntArg(1);

        CcnTable table = vars.helper.getTable(vars.tobus,vars.toaddress,tabletype,tableinst);
        // The instanceof check guards the cast, so a table of another class prints an error
        // instead of throwing.
        if( table instanceof CcnAlarmHistTable)
        {
            CcnAlarmHistTable ahtable = (CcnAlarmHistTable) table;
            List alarms = ahtable.getAlarmList();
            for(int i=0;i<alarms.size();i++)
            {
                CcnAlarm pt = (CcnAlarm) alarms.get(i);
                // Bus and element come from the table itself, not from vars, so each line shows
                // where the history was read from.
                stdout.println("<"+CJIO.formatToLength(pt.getDeviceName(),8,true)+"> <"+ahtable.getBus()+","+ahtable.getElement()+"> "+
                        "<"+CJIO.formatToLength(pt.getAlarmTypeAsString(),5,true)+"> <"+CJIO.formatToLength(pt.getAlarmLevelAsText(),10,true)+"> "+
                        "<"+pt.getTime()+" "+pt.getDate()+"> <"+pt.getCustomText()+"> ");
            }
        }
        else
        {
            stderr.println("Expected to get an alarm history table.  Did not. ");
        }
    }

    private void doCCNIPDevice()
    {
        // Missing arguments reset the target to bus 0, address 5, not to the current values.
        vars.tobus = nextIntArg(0);
        vars.toaddress = nextIntArg(5);

        doCCNIPShow();
    }

    private void doCCNIPShow()
    {
        stdout.println("Current location ("+vars.tobus+","+vars.toaddress+")");
    }
    /**
     * Return the static process information for this builtin command.
     * @return CoreProcInfo static process information.
     */
    public static final CoreProcInfo getProcInfo() { return info; }

    /**
     * The static process information for this builtin command.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        // Every field is set once in this static block, so the help system can read the usage text
        // before any invocation.
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;

        // Running ccnip requires this advanced field privilege.
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "ccnip - executes carrier table commands.";
        info.usage = "ccnip todevice <bus> <address> ........ sets device location for communications\r\n" +
                "ccnip show ....................................... shows current device setting\r\n" +
                "ccnip connect <ip> [<element>] .............. Establishes the ccn ip connection\r\n" +
                "ccnip readdevice [<bus> <address>] ........... Read the device table via ccn ip\r\n" +
                "ccnip dtable <type> <instance> <block> . Dump requested block of current device\r\n" +
                "ccnip dtable 0 <tablename> <block> ..... Dump requested block of current device\r\n" +
                "ccnip rtable <type> <instance> <block> ............ Decodes the specified block\r\n" +
                "ccnip rtable 0 <tablename> <block> ................ Decodes the specified block\r\n" +
                "ccnip readvalues <type> <instance> ............... Displays first 20 parameters\r\n" +
                "ccnip readvalues 0 <table name> .................. Displays first 20 parameters\r\n" +
                "ccnip readvalues 0 <pocdefname> <datatablename> .. Displays first 20 parameters\r\n" +
                "ccnip readalarms <instance> ............................ Displays alarm history\r\n" +
                "ccnip disconnect ............................ Disconnects the ccn ip connection\r\n" +
                "ccnip tablelist <bus> <address> [<type>] ....... List the tables in this device\r\n" +
                "ccnip devicelist <bus> <startaddr> <endaddr> ....... Lists the devices in range\r\n" +
                "ccnip bind ..................................... Shows current address bindings\r\n" +
                "ccnip time [<bus> <address>] ................. Display current device time date\r\n" +
                "ccnip clear [table] ............................... Reset the cached table list\r\n" +
                "ccnip vars show <type> <instance> ................ Show all variables by number\r\n" +
                "ccnip vars auto <name|number> [<level>] ................... Auto given variable\r\n" +
                "ccnip vars force <name|number> <value> [<level>] ........... Force var to value\r\n" +
                "ccnip etable <type> ..................... read the extended table for this type\r\n" +
                "ccnip ltable <instance> .......................... read the language text table\r\n" +
                "ccnip mtable <instance> ................................... read the menu table\r\n" +
                "ccnip set <bus> <element> ............ puts new bus and element in device table\r\n" +
                "ccnip timesync .........................sends a network wide timesync broadcast\r\n";
    }
}
