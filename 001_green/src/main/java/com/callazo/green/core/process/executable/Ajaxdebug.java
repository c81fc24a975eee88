/*
 * Lets a developer send captured ajax message traffic to a file or to the console, split into
 * three kinds: request, response and betwixt. setAjaxOptions parses the command arguments and
 * rewrites the static captureTable, and the public static getters expose the resulting streams to
 * callers. Because captureTable is static, its settings outlive one run of the command and are
 * shared by every caller of the getters. Each slot can also carry a message type id that limits
 * capture to that one type.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This command allows to display ajax debugging information
 */
public class Ajaxdebug extends CoreBuiltinBase {

    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_COMMANDS;
        info.description = "Allows the content of the ajax message traffic to be captured to a file or the console.";
        info.usage = "Ajaxdebug [clear|off|request|response|betwixt|<messagetypeid>] [filename|stdout]";
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    //capture target for one kind of traffic, stored in captureTable
    private static class CaptureData{
        /**
         * Null when capture for this kind is off; it holds System.out for console capture, and
         * that stream is never closed here.
         */
        public OutputStream contentStream;
        public String fileName;
        /**
         * Null means every message type is captured; otherwise only the matching id is.
         */
        public String messageTypeId;
    }

    /**
     * Positions of the three traffic kinds in captureTable, which holds exactly three slots, one
     * per index.
     */
    private static int REQUEST_INDEX = 0;
    private static int RESPONSE_INDEX = 1;
    private static int BETWIXT_INDEX = 2;
    static CaptureData[] captureTable = new CaptureData[]{new CaptureData(), new CaptureData(), new CaptureData()};

    /**
     * Returns the stream for request traffic of the given type, or null when the slot is off or
     * filtered to another id. For example, a slot filtered to "Foo" gives System.out for "Foo" but
     * null for "Bar", while an unfiltered slot gives its stream for any id.
     */
    public static OutputStream getRequestOutputStream(String messageTypeId){
        if (captureTable[REQUEST_INDEX].messageTypeId != null && !captureTable[REQUEST_INDEX].messageTypeId.equals(messageTypeId)) return null;
        return captureTable[REQUEST_INDEX].contentStream;
    }

    public static OutputStream getResponseOutputStream(String messageTypeId){
        if (captureTable[RESPONSE_INDEX].messageTypeId != null && !captureTable[RESPONSE_INDEX].messageTypeId.equals(messageTypeId)) return null;
        return captureTable[RESPONSE_INDEX].contentStream;
    }

    public static OutputStream getBetwixtOutputStream(String messageTypeId){
        if (captureTable[BETWIXT_INDEX].messageTypeId != null && !captureTable[BETWIXT_INDEX].messageTypeId.equals(messageTypeId)) return null;
        return captureTable[BETWIXT_INDEX].contentStream;
    }

    //Return values: 0 (success), or 2 (error)
    @Override
    public int builtinMain() {
        int returnValue = 0;
        try{

            // A missing argument becomes the empty string, which setAjaxOptions treats as
            // capturing everything to the console.
            String subcommand = nextStringArg("");
            returnValue = setAjaxOptions(subcommand);
        } catch(Exception e){
            // Any exception, including one from a later argument read inside setAjaxOptions, is
            // reported here and turns the result into 2.
            stdout.println("Exception occured:" + e.toString());
            returnValue = 2;
        }
        return returnValue;
    }

    //If no stream is named, then set all the streams, else just the one.
    //If command switch is a messageId, set the streams with that messageid, ignoring anything else attached to them!
    private int setAjaxOptions(String command){

        int captureIndex = -1;
        String messageTypeId = null;
        String originalCommand = command;
        // Only the copy used for keyword matching is lowercased; originalCommand keeps its case so
        // that a message type id is stored exactly as typed.
        command = command.toLowerCase();

        if (command.equals("request")){
            captureIndex = REQUEST_INDEX;
        } else if (command.equals("response")){
            captureIndex = RESPONSE_INDEX;
        } else if (command.equals("betwixt")){
            captureIndex = BETWIXT_INDEX;
        } else {
            if (command.equals("clear")){
            } else if (command.equals("off")){
            } else if (command.equals("")){
            } else {
                // Any word that is not a keyword is taken as a message type id, and command is
                // reset to empty so that the all-slots branch below runs with this filter.
                messageTypeId = originalCommand;
                command = "";
            }
        }

        if (captureIndex != -1){
            // The file name defaults to stdout, and the slot keeps whatever message type filter it
            // already had.
            captureTable[captureIndex].fileName = nextStringArg("stdout");

            // The old stream is closed before the slot is overwritten, so a file opened by an
            // earlier run is not left open.
            turnoff(captureTable[captureIndex].contentStream);

            if (captureTable[captureIndex].fileName.equalsIgnoreCase("stdout")){
                captureTable[captureIndex].contentStream = System.out;
            } else {
                try{
                    // If the file cannot be opened, the entry is emptied and an error is returned.
                    captureTable[captureIndex].contentStream = new FileOutputStream(captureTable[captureIndex].fileName);
                } catch (FileNotFoundException e){
                    captureTable[captureIndex].contentStream = null;
                    captureTable[captureIndex].fileName = null;
                    stdout.println("Unable to open capture file: " + e.getMessage());
                    return 2;
                }
            }
        }   else if (command.equals("")){
            // With no argument, or with a message type id, all three slots are pointed at the
            // console and given the same filter, which is null in the no-argument case.
            for (int i = 0; i < captureTable.length; i++){
                turnoff(captureTable[i].contentStream);
                captureTable[i].contentStream = System.out;
                captureTable[i].fileName = "stdout";
                captureTable[i].messageTypeId = messageTypeId;
            }
        } else if (command.equals("clear")){
            // This second argument is compared without lowercasing, so only lowercase kind names
            // match.
            String clearWhat = nextStringArg("");

            if (clearWhat.equals("request")){
                captureIndex = REQUEST_INDEX;
            } else if (clearWhat.equals("response")){
                captureIndex = RESPONSE_INDEX;
            } else if (clearWhat.equals("betwixt")){
                captureIndex = BETWIXT_INDEX;
            }

            if (captureIndex != -1){
                // Clearing also deletes the capture file, unlike off, which closes files but keeps
                // them.
                emptyOut(captureTable[captureIndex].contentStream, captureTable[captureIndex].fileName);
                captureTable[captureIndex].contentStream = null;
                captureTable[captureIndex].fileName = null;
                captureTable[captureIndex].messageTypeId = null;
            } else {
                stdout.println("Clear either the 'request', 'response', or 'betwixt'.");
            }

        } else if (command.equals("off")){
            for (int i = 0; i < captureTable.length; i++){
                turnoff(captureTable[i].contentStream);
                captureTable[i].contentStream = null;
                captureTable[i].fileName = null;
                captureTable[i].messageTypeId = null;
            }
        } else {
            stdout.print("Unknown reporttrace command [" + command + "]");
        }
        return 0;
    }

    private void turnoff(OutputStream outputWriter){
        // System.out is shared with the rest of the process and so is never closed. Close errors
        // are ignored because the caller reassigns the slot either way.
        if (outputWriter != null && outputWriter != System.out){
            try{
                outputWriter.close();
            } catch (IOException e){
                //don't care.
            }
        }
    }

    private void emptyOut(OutputStream outputWriter, String filename){
        if (outputWriter != null && outputWriter != System.out){
            try{
                outputWriter.close();
            } catch (IOException e){
                //don't care.
            }
            File deleteMe = new File(filename);
            deleteMe.delete();
        }
    }
}
