/*
 * Parses and checks text responses from a module, where a payload sits between '<' and '>' and the
 * two characters before '>' carry a checksum. hasErrors turns the two-character return code after
 * '<' into either no error or a readable message built from the command, variable and result
 * tables, and stores that message for getErrorMessage. A response's invoke ID is matched against
 * the protocol's current one, and the payload is checked against its checksum, with a fault logged
 * on mismatch. A return code of E4 sets a reset-required flag that stays set until
 * setResetRequired clears it.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

public class IpConfigHelper {

    private final static CJTrace trace = new CJTrace(IpConfigHelper.class);

    /**
     * Indexed by the cmd argument of hasErrors, so cmd must be 0 to 4.
     */
    private String[] cmdName = {"Set",
                                "Get",
                                "Delete",
                                "Modstat",
                                "Reset" };
    /**
     * Indexed by the variable argument of hasErrors; the empty last entry leaves the variable text
     * out of the message.
     */
    private String[] variableName = {" IP Address: ",
                                     " Subnet Mask: ",
                                     " Default Gateway: ",
                                     " UDP Port: ",
                                     "" };
    /**
     * Cleared at the start of each hasErrors call, so it only describes the latest response.
     */
    private String errorMessage = null;
    /**
     * Only hasErrors sets this to true; callers clear it through setResetRequired.
     */
    private boolean resetRequired = false;

    /*-----------------------------------------------------------------------------------------------------------------
     * Protected Methods
     *---------------------------------------------------------------------------------------------------------------*/
     protected boolean hasErrors(int cmd, int variable, String responseText) {

         String[] resultMessage = {"Command was successful.",
                                   "Error: Module firmware does not support this operation.",
                                   "Error: Module firmware does not support this operation variable.",
                                   "Error: Invalid number format or value out of range.",
                                   "Command successful but requires a module reset.",
                                   "Error: Set value request failed."};
         String returnCode = "";

         errorMessage = null;

         // Any response that fails this check, including null, counts as an error.
         if ((responseText != null) && (responseText.length() > 3) && responseText.contains("<") && responseText.contains(">")) {
             // Get the two-character return code that follows the opening '<'.
             int startOfReturnCode = responseText.indexOf('<') + 1;
             int endOfReturnCode = startOfReturnCode + 2;
             returnCode = responseText.substring(startOfReturnCode, endOfReturnCode);
             returnCode = returnCode.toUpperCase();

             if (trace.verbose)
                 trace.info("Return code: " + returnCode);

             // Codes outside E0 to E5 count as no error. The check also keeps the later index
             // within the six result messages.
             if (!isCodeInRange(returnCode))
                 return false;

             if (returnCode.equals("E0"))
                 // Everything is OK
                 return false;

             if (returnCode.equals("E4")) {
                 // Command worked but a reset is required before changes will take effect.
                 resetRequired = true;
                 return false;
             }

             // No error is reported for command 3.
             if (cmd == 3)
                 return false;

             // The second character of the return code identifies the type of error and matches the array index.
             String rc = returnCode.substring(1,2);
             // For example, cmd 0, variable 0 and code E3 give "Set IP Address: Error: Invalid
             // number format or value out of range."
             int i = Integer.parseInt(rc);
             errorMessage = cmdName[cmd] + variableName[variable] + resultMessage[i];
             if (trace.general) {
                 trace.info(errorMessage + " Return code: " + returnCode);
             }
             return true;
         } else {
             // No response, or the response is invalid.
             errorMessage = "No response or invalid response from Module: check connections, port setup, etc.";
             if (trace.general) {
                 trace.error(errorMessage + " Return code: " + returnCode);
             }
             return true;
         }
     }

     protected boolean isResponseForActiveRequest(String response, NetworkEapiProtocol protocol) {
         // The invoke ID is read from the 16 characters starting at charAt(18).
         int startIndexOfResponseInvokeId = 18;
         // The response must have at least 34 characters, and this field must trim to a decimal in
         // the byte range, or substring or parseByte throws.
         String responseInvokeIdStr = response.substring(startIndexOfResponseInvokeId,(startIndexOfResponseInvokeId+16)).trim();
         byte responseInvokeId = Byte.parseByte(responseInvokeIdStr);
         boolean isForRequest = protocol.getCurrentInvokeId() == responseInvokeId;
         if (!isForRequest)
            if (trace.detail) trace.info("Response not valid for active request: " + response);
         return isForRequest;
     }

     protected boolean doesDataMatchChecksum(String response) {
         // start after the opening '<' and stop at the two checksum characters before the closing '>'.
         String checksumChars = extractCharsInChecksumCalculation(response);
         String receivedChecksum = extractChecksum(response);
         String expectedChecksum = calculateChecksum(checksumChars);
         // Both sides are compared as text, and the expected value is uppercase hex, so a
         // lowercase received checksum never matches.
         boolean match = (receivedChecksum.equals(expectedChecksum));
         if (!match) {
             String msg = "Data does not match checksum. response: " + response +
                          " received checksum: " + receivedChecksum +
                          " expected checksum: " + expectedChecksum;
             if (trace.general) trace.error(msg);
             CJProduct.logFault(msg);
         }
         return match;
     }

    /*-----------------------------------------------------------------------------------------------------------------
     * Private Methods
     *---------------------------------------------------------------------------------------------------------------*/

    private String extractCharsInChecksumCalculation(String response) {

        // Takes the text after the first '<' up to the two checksum characters before the first
        // '>'; for "<AB7C>" this gives "AB".
        int startOfChars = response.indexOf('<') + 1;
        int endOfChars =  response.indexOf('>') - 2;

        String chars = response.substring(startOfChars, endOfChars);
        return chars;
    }

    private String extractChecksum(String msg) {

        // For "<AB7C>" the checksum is "7C".
        int startOfChecksum = msg.indexOf('>') - 2;
        String checkSum = msg.substring(startOfChecksum, startOfChecksum + 2);
        return checkSum;
    }

    protected String calculateChecksum(String msg) {

        int length = msg.length();
        char[] chars = new char[length];
        msg.getChars(0, length, chars, 0);

        int checkSum = 0;
        for (int i=0; i<length; i++)
            checkSum += chars[i];

        // Sums the character codes, takes the sum mod 256 and subtracts it from 255, giving 0 to
        // 255. For example, "AB" sums to 131, and 255 - 131 = 124, returned as "7C".
        checkSum = 0xFF - (checkSum % (0xFF + 1));
        checkSum = checkSum & 0xFF;

        // Pads a single hex digit so the checksum always has two characters; for example, 5
        // becomes "05".
        if (checkSum <= 0xF)
            return ("0"+Integer.toHexString(checkSum).toUpperCase());
        else
            return (Integer.toHexString(checkSum).toUpperCase());
    }

    protected String extractIpAddress(String msg) {

        int startOfIp = msg.indexOf('<') + 1;
        // Stops three characters before '>', one more than the checksum takes, so "<abcdefXYZ>"
        // yields "abcdef".
        int endOfIp = msg.indexOf('>') - 3;

        String ipAddress = msg.substring(startOfIp, endOfIp);
        return ipAddress;
    }

    private boolean isCodeInRange(String code) {
        // The whole string must match. hasErrors has already uppercased the code, so "e3" is
        // accepted as E3.
        return code.matches("E[0-5]");
    }

    /*-----------------------------------------------------------------------------------------------------------------
     * Accessors
     *---------------------------------------------------------------------------------------------------------------*/
    protected String getErrorMessage() { return errorMessage; }
    protected boolean getResetRequired() { return resetRequired; }
    protected void setResetRequired(boolean value) { resetRequired = value; }
}
