package com.callazo.green.core.data;

import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.Bundle;

import java.io.File;
import java.nio.file.Files;

/**
 * Equipment files as an equipment tool writes them: the control program (a GCP of blocks of the
 * shipped block set, /defs/cbs/modeled/bacnet, each with its BACnet object identifier as a
 * default) in NAME.xml, bundled by the tree's Bundle tool into the system's programs/NAME.equipment,
 * where the definition builder finds it (GcpFile). Its auto_version is the program's signature
 * (CoreEquipmentNode.checkEquipmentSignature: the classification, then each block's reference name).
 */
public final class EquipmentFiles
{
    private EquipmentFiles()
    {
    }

    /**
     * @param blocks for each block its reference name, its block in the block set and its object
     *               identifier, e.g. "supply_temp", "m$mbav", "2:1"
     */
    public static void write(String name, String... blocks) throws Exception
    {
        StringBuilder list = new StringBuilder();
        StringBuilder order = new StringBuilder();
        // The signature starts from "normal" and folds in each block name in the order given, so
        // reordering blocks changes auto_version.
        int signature = sign(0, "normal");
        // Blocks are read in threes; a length that is not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < blocks.length; i += 3)
        {
            // Names and identifiers are inserted without XML escaping, so they must not contain
            // quotes, < or &.
            list.append("<LOGIC-BLOCK reference-name=\"").append(blocks[i]).append("\" definition=\"/defs/cbs/modeled/bacnet/")
                    .append(blocks[i + 1]).append("\"><NODE reference-name=\"defaults\"><STRING reference-name=\"oid\"")
                    .append(" expression=\"object_identifier.value\" value=\"").append(blocks[i + 2]).append("\"/></NODE></LOGIC-BLOCK>");
            // The same reference list serves as both the display and the execution order.
            order.append("<REFERENCE reference-name=\"").append(blocks[i]).append("\" target=\"~gcp/blocks/").append(blocks[i]).append("\"/>");
            signature = sign(signature, blocks[i]);
        }
        String program = "<GCP reference-name=\"" + name + "\" gcp-type=\"BEQU\">"
                + "<NODE reference-name=\"equipment_info\">"
                + "<ENUMERATED reference-name=\"equipment_classification\" value=\"0\"/>"
                + "<STRING reference-name=\"driver_classifications\"/>"
                + "<INTEGER reference-name=\"auto_version\" value=\"" + signature + "\"/></NODE>"
                + "<NODE reference-name=\"blocks\">" + list + "</NODE>"
                + "<NODE reference-name=\"display\">" + order + "</NODE>"
                + "<NODE reference-name=\"execution\">" + order + "</NODE></GCP>";
        File programs = new File(Core.getSystemDirectory(), "programs");
        programs.mkdirs();
        File xml = new File(programs, name + ".xml");
        Files.write(xml.toPath(), program.getBytes("UTF-8"));
        // Bundle is given the .xml file and turns it into NAME.equipment beside it.
        new Bundle(xml.getPath()).zipFiles();
    }

    /**
     * Each character folds in as signature * 13 + c, with int overflow wrapping. Example: sign(0,
     * "ab") = 97 * 13 + 98 = 1359.
     */
    private static int sign(int signature, String text)
    {
        for (char c : text.toCharArray())
            signature = signature * 13 + c;
        return signature;
    }
}
