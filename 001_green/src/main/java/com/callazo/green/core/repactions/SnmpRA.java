/*
 * Turns an alarm notification's SNMP settings into a pipe-delimited config string, and later sends
 * one SNMP trap to each configured recipient from that string. getConfigTextHelper reads the trap
 * number and up to five enabled address and community pairs, and formatConfigText joins them. When
 * the action runs, the inner ConfigExtractor splits the record's config text back into parallel
 * address and community lists. execute then sends the record's output text through one reused
 * SnmpTrap, counts failures, and reports the result through updateStatus and exceptions.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Concrete implementation of the SNMPRA Service.
 */

public class SnmpRA extends RAServiceBase {
    /**
     * This is only a starting value: init replaces it with the product's vendor enterprise number,
     * and execute hands the current value to each trap before it is sent.
     */
    String                  strEnterpriseNumber = "1.3.6.1.4.1.7061";
    private static final CJTrace trace = new CJTrace(SnmpRA.class);

    /**
     * @return  the RA type code of this service
     */
    @Override
    public int getType() {
        return (RATYPE_SNMP);
    }
    /**
     * This CLASS contains logic to take a formatted string and extract config data into its internal component
     * object lists.  Method is publicly accessible.
     */
    public class ConfigExtractor {
        /**
         * An address and a community name at the same index form one recipient; both lists are
         * filled together so their indexes stay aligned.
         */
        private List listNA = new ArrayList();
        private List listCN = new ArrayList();
        /**
         * Stays 0 when the config text has fewer than three tokens.
         */
        private int     nTrapNumber = 0;
        /**
         * Constructs a configuration extractor from user input string
         * @param strConfigText  Cofiguration string (delimited)
         */
        public ConfigExtractor(String strConfigText)    {
            if (trace.general) {
                trace.info("Extracting config string: " + strConfigText);
            }
            // StringTokenizer skips empty fields between separators, so a blank field is not seen
            // as a token at all; the send loop instead treats the literal EMPTY as a missing
            // field.
            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
            // Fewer than three tokens means no complete pair follows the trap number, so both
            // lists stay empty and the trap number stays 0.
            if(tokens.countTokens() < 3) {
                return;
            }
            int nTotalPairs = (tokens.countTokens() - 1) / 2;
            int inc;
            // If the trap number is not a decimal integer, parseInt throws NumberFormatException
            // out of the constructor, and execute does not catch it.
            nTrapNumber = Integer.parseInt(tokens.nextToken());
            for(inc = 1; inc <= nTotalPairs; inc++){
                try{
                    listNA.add(tokens.nextToken());
                    listCN.add(tokens.nextToken());
                }catch(NoSuchElementException ex) {
                    if (trace.general) {
                        trace.error("String token not found! Exception: " + ex);
                    }
                }
            } // for
        } // ConfigExtractor()

        /**
         * Gets the network addresses specified in this configuration
         * @return  List of network addresses specified in this configuration
         */
        public List getNetworkAddresses()    {
            return(listNA);
        }
        /**
         * Gets the list of community names specified in this configuration
         * @return list of community names specified in this configuration
         */
        public List getCommunityNames()        {
            return (listCN);
        }
        /**
         * Gets the Trap Number specified in this configuration
         * @return Number specified in this configuration
         */
        public int     getTrapNumber()            {
            return (nTrapNumber);
        }
    } // CLASS


    /**
     * The result depends only on the product's SNMP feature flag; the property key and properties
     * are not consulted.
     */
    public boolean isServiceStartable(String propertyKey,Properties p)
    {
        return CoreProduct.doesSnmpRA();
    }
    /**
     * Concrete Implementation of ServiceBase:  CALL FATHER FIRST - sets private data.
     */
    @Override
    public void startupService()    {
        // The status text is set before the base class startup runs.
        setStatus("Starting up service");
        super.startupService();
    }
    /**
     * <p>Concrete Implementation of ServiceBase:  CALL FATHER FIRST - sets private data -
     * SETS  ENTERPRISE  NUMBER  OBTAINED  FROM  PRODUCT PROPERTIES HERE.</p>
     *
     * @param propertyKey
     * @param prop
     * @param errorHandler
     */
    @Override
    public void init(String propertyKey,Properties prop, CJService.ErrorHandler errorHandler) {
        // Base initialisation runs first, and then the enterprise number from the product settings
        // replaces the default in the field declaration.
        super.init(propertyKey, prop, errorHandler);
        strEnterpriseNumber = CoreProduct.getVendorEnterprise();
        if (trace.general) {
            trace.info("Read in the enterprise number: " + strEnterpriseNumber);
        }
    }
    /**
     * Concrete implementation.
     *
     * @param notificationNode
     * @param adapter
     * @param eventRecord
     * @param eventValues
     * @return Formatted config string
     */
    @Override
    public String getConfigTextHelper(CoreNode notificationNode,
                                      EventAdapter adapter,
                                      CoreEventRecord eventRecord,
                                      CoreNode eventValues) {
        // Field order must match ConfigExtractor: the trap number first, then the address and
        // community for each enabled service.
        CoreNode node = notificationNode.getExpectedChild("parameters");
        List list       = new ArrayList();

        list.add(getString(node, "trap_number"));

        // A disabled service adds nothing, so positions in the config string count only enabled
        // services. With only services 2 and 4 enabled, service 4 becomes the second pair, and
        // execute reports its failure as Trap 2.
        if (getString(node, "service1/enable").equals("true") )
        {
            list.add(getString(node, "service1/network_address"));
            list.add(getString(node, "service1/community_name"));
        }
        if (getString(node, "service2/enable").equals("true") )
        {
            list.add(getString(node, "service2/network_address"));
            list.add(getString(node, "service2/community_name"));
        } // if
        if (getString(node, "service3/enable").equals("true") )
        {
            list.add(getString(node, "service3/network_address"));
            list.add(getString(node, "service3/community_name"));
        } // if
        if (getString(node, "service4/enable").equals("true") )
        {
            list.add(getString(node, "service4/network_address"));
            list.add(getString(node, "service4/community_name"));
        } // if
        if (getString(node, "service5/enable").equals("true") )
        {
            list.add(getString(node, "service5/network_address"));
            list.add(getString(node, "service5/community_name"));
        } // if
        return(formatConfigText(list));
    } // getConfigTextHelper()
    /**
     * Formats a config text string from a list object
     * @param list  List object containing info to format
     * @return  Formatted config string (delimited)
     */
    public static String formatConfigText(List list)   {
        String strField   = "";
        String strConfigText = "";
        // Each field passes through getValidString and fields are joined by a single | with no
        // leading or trailing separator. An empty list gives an empty string, and a list holding
        // only the trap number gives one token, which ConfigExtractor treats as no recipients.
        for (int inc = 0; inc < list.size(); inc++) {
            strField = (String)list.get(inc);
            if(inc > 0) {
                strConfigText = strConfigText + "|";
            }
            strConfigText = strConfigText + getValidString(strField);
        }
        if (trace.general) {
            trace.info("Formatted config string: " + strConfigText);
        }
        return (strConfigText);
    }
    /**
     * EXECUTES this SNMP service:  Sends SNMP messages from the data in the config text
     * sent in the request.
     * @param request  A CoreRARecord that carries config information
     * @throws CJException, RAAbortedException, RAFailedException
     */
    @Override
    public void execute(RAServiceRequest request) throws CJException
    {
        // status codes: 2 executing, 3 succeeded, 4 failed, 5 aborted
        updateStatus(request, CoreRARecord.RA_EXECUTING, "SNMP alarm action is executing.");
        // getArgs is cast to CoreRARecord; a null record is reported as failed before anything is
        // sent.
        CoreRARecord record = (CoreRARecord)request.getArgs();
        if (record == null)
        {
            String strErr = "SNMP alarm action failed: Service request record object is null.";
            if (trace.general) {
                trace.error(strErr);
            }
            updateStatus(request, CoreRARecord.RA_FAILED, strErr);
            throw new RAFailedException(strErr);
        }

        // Checked before the config is parsed, so an already aborted request sends nothing.
        if (isAborted())
        {
            String str = "SNMP alarm action aborted by user.";
            updateStatus(request, CoreRARecord.RA_ABORTED, str);
            throw new RAAbortedException(str);
        }

        // One SnmpTrap is reused for every recipient. All of its setters are called again before
        // each send, so no field carries over from the previous recipient.
        ConfigExtractor    extractor = new ConfigExtractor(record.getConfigText());
        SnmpTrap        snmpTrap = new SnmpTrap();
        List            listNA = extractor.getNetworkAddresses();
        List            listCN = extractor.getCommunityNames();
        String            strOutputText = record.getOutputText();
        boolean            fTruncated = false;
        int                nTotal;
        int                nFailed;
        int                nSuccess;
        int                nTrapNum;
        int                inc;
        String            strNetworkAddress = "";
        String            strCommunityName = "";
        StringBuffer    strbufErrInfo = new StringBuffer(256);
        StringBuffer    strbufMsg = new StringBuffer(256);

        // Recorded only so the success message can mention truncation; SnmpTrap.sendMessage
        // shortens the text itself.
        if(strOutputText.length() > SnmpTrap.REPORT_MAX_LENGTH){
            fTruncated = true;
        }
        nTotal = listNA.size();
        nFailed = 0;
        nTrapNum = 0;
        // The abort flag is checked again before each recipient, so an abort stops further sends
        // but does not undo traps already sent.
        for(inc = 0; inc < nTotal && !isAborted(); inc++)
        {
            strNetworkAddress = (String)listNA.get(inc);
            strCommunityName = (String)listCN.get(inc);

            // The literal EMPTY in either field counts as a failure without any send. The address
            // is checked first, so a pair missing both is reported only as an empty address. Trap
            // numbers in the error text are one-based positions, so index 0 is reported as Trap 1.
            if (strNetworkAddress.equals("EMPTY"))
            {
                nFailed = nFailed + 1;
                nTrapNum = inc + 1;
                strbufErrInfo.append("Trap ");
                strbufErrInfo.append(nTrapNum);
                strbufErrInfo.append(" failure error: Network address is empty. ");
            }
            else if (strCommunityName.equals("EMPTY"))
            {
                nFailed = nFailed + 1;
                nTrapNum = inc + 1;
                strbufErrInfo.append("Trap ");
                strbufErrInfo.append(nTrapNum);
                strbufErrInfo.append(" failure error: Community name is empty. ");
            }
            else
            {
                snmpTrap.setEnterpriseNumber(strEnterpriseNumber);
                snmpTrap.setTrapNumber(extractor.getTrapNumber());
                snmpTrap.setIPAddress((String)listNA.get(inc));
                snmpTrap.setCommunityName((String)listCN.get(inc));
                snmpTrap.setEventMessage(strOutputText);
                try {
                    if (trace.general) {
                        trace.info("Sending SNMP packet: Item[" + inc + "] " + (String)listNA.get(inc) + ", " + (String)listCN.get(inc) + ", " + strOutputText);
                    }
                    snmpTrap.sendMessage();
                }
                catch(Exception ex)
                {
                    // Any exception from address lookup, encoding or sending counts as a failure
                    // for this recipient only, and the loop goes on to the next one.
                    nFailed = nFailed + 1;
                    nTrapNum = inc + 1;
                    strbufErrInfo.append("Trap ");
                    strbufErrInfo.append(nTrapNum);
                    strbufErrInfo.append(" failure error: ");
                    strbufErrInfo.append(ex.getMessage());
                    strbufErrInfo.append(" ");
                }
            } // else
        } // for

        // An abort during the loop reports the whole request as aborted, even when some traps were
        // already sent and none failed.
        if (isAborted())
        {
            String str = "SNMP alarm action aborted by user.";
            updateStatus(request, CoreRARecord.RA_ABORTED, str);
            throw new RAAbortedException(str);
        }

        // One failure fails the whole request. With 3 recipients and 1 failure the message reads
        // "Successfully sent 2 SNMP messages but 1 SNMP message failed." followed by the collected
        // errors. When nothing succeeded, the success clause is left out.
        if (nFailed > 0)
        {
            nSuccess = nTotal - nFailed;
            if (nSuccess == 1)
            {
                strbufMsg.append("Successfully sent 1 SNMP message but ");
            }
            else if(nSuccess > 1)
            {
                strbufMsg.append("Successfully sent ");
                strbufMsg.append(nSuccess);
                strbufMsg.append(" SNMP messages but ");
            }

            if (nFailed == 1)
            {
                strbufMsg.append("1 SNMP message failed. ");
                strbufMsg.append(strbufErrInfo.toString());
            }
            else if(nFailed > 1)
            {
                strbufMsg.append(nFailed);
                strbufMsg.append(" SNMP messages failed. ");
                strbufMsg.append(strbufErrInfo.toString());
            }
            if (trace.general) {
                trace.error(strbufMsg.toString());
            }
            updateStatus(request, CoreRARecord.RA_FAILED, strbufMsg.toString());
            throw new RAFailedException(strbufMsg.toString());
        }
        else
        {
            // With no failures and nTotal 0, the message is "Successfully sent 0 SNMP messages.
            // (None were configured.)". The truncation note is added only when at least one trap
            // was sent.
            if (nTotal == 1)
            {
                strbufMsg.append("Successfully sent 1 SNMP message.");
            }
            else
            {
                strbufMsg.append("Successfully sent ");
                strbufMsg.append(nTotal);
                strbufMsg.append(" SNMP messages.");
            }
            if (nTotal == 0)
            {
                strbufMsg.append(" (None were configured.)");
            }
            else if(fTruncated)
            {
                strbufMsg.append(" The report text was truncated after ");
                strbufMsg.append(SnmpTrap.REPORT_MAX_LENGTH);
                strbufMsg.append(" characters.");
            }
            updateStatus(request, CoreRARecord.RA_COMPLETED, strbufMsg.toString());
        }
    } // execute(request)
} // CLASS SNMP_RA
