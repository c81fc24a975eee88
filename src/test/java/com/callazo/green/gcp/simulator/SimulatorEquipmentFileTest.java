package com.callazo.green.gcp.simulator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs a small .equipment control program as SimulatorTester does, without its window: the
 * program's XML is read from the zipped file, and each simulator step executes it and moves the
 * simulated clock on by one second.
 */
public class SimulatorEquipmentFileTest
{
    /**
     * Steps run in the execution group's order, and "inputs" are ospace offsets in that order: oat
     * 0, secs 1, sum 2, below 3, lag 4. below is true while secs is less than oat, and lag follows
     * below's output after a 2 s delay.
     */
    private static final String PROGRAM =
        "<program reference-name=\"demo\">" +
        " <group reference-name=\"execution\">" +
        "  <step target=\"/demo/blocks/oat\"/><step target=\"/demo/blocks/secs\"/><step target=\"/demo/blocks/sum\"/>" +
        "  <step target=\"/demo/blocks/below\"/><step target=\"/demo/blocks/lag\"/>" +
        " </group>" +
        " <group reference-name=\"blocks\">" +
        "  <block reference-name=\"oat\" definition=\"/lib/m$sysvar$oatemp\">" +
        "   <param reference-name=\"xdata\" value=\"1C\"/><param reference-name=\"extents\" value=\"20,20,120,50\"/></block>" +
        "  <block reference-name=\"secs\" definition=\"/lib/m$sysvar$seconds\">" +
        "   <param reference-name=\"xdata\" value=\"41\"/><param reference-name=\"extents\" value=\"20,90,120,120\"/></block>" +
        "  <block reference-name=\"sum\" definition=\"/lib/m$add\">" +
        "   <param reference-name=\"xdata\" value=\"01\"/><param reference-name=\"inputs\" value=\"0,1\"/>" +
        "   <param reference-name=\"extents\" value=\"180,20,280,60\"/></block>" +
        "  <block reference-name=\"below\" definition=\"/lib/m$iflt\">" +
        "   <param reference-name=\"xdata\" value=\"14\"/><param reference-name=\"inputs\" value=\"1,0\"/>" +
        "   <param reference-name=\"defaults\"><default expression=\"hyst\" value=\"0\"/></param>" +
        "   <param reference-name=\"extents\" value=\"180,90,280,130\"/></block>" +
        "  <block reference-name=\"lag\" definition=\"/lib/m$delmak\">" +
        "   <param reference-name=\"xdata\" value=\"0F\"/><param reference-name=\"inputs\" value=\"3\"/>" +
        "   <param reference-name=\"defaults\"><default expression=\"delay\" value=\"2\"/></param>" +
        "   <param reference-name=\"extents\" value=\"330,90,430,130\"/></block>" +
        " </group>" +
        "</program>";

    @Test
    public void equipmentFileRunsStepByStep() throws Exception
    {
        File equipment = File.createTempFile("demo", ".equipment");
        equipment.deleteOnExit();
        // createTempFile picks a unique name, so the XML entry's name is derived from it: its base
        // name plus ".xml".
        String baseName = equipment.getName().substring(0, equipment.getName().lastIndexOf('.'));
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(equipment));
        zip.putNextEntry(new ZipEntry(baseName + ".xml"));
        zip.write(PROGRAM.getBytes("UTF-8"));
        zip.close();

        SimulatorImpl simulator = new SimulatorImpl();
        // The clock starts at second 10, so on the first step secs reads 10.
        simulator.setSimulatedDateTime(new GregorianCalendar(2024, Calendar.MARCH, 1, 8, 0, 10));
        simulator.setOATemperature(20f);
        SimulatedControlProgram program = simulator.createControlProgram(equipment.getPath());
        SimulationValue sum = program.createWireSimulationValue("sum", 1);
        SimulationValue below = program.createWireSimulationValue("below", 1);
        SimulationValue lag = program.createWireSimulationValue("lag", 1);

        simulator.step();
        assertEquals(new Float(30f), sum.getValue());      // 20 degrees + second 10
        assertEquals(Boolean.TRUE, below.getValue());       // second 10 < 20 degrees
        assertEquals(Boolean.FALSE, lag.getValue());
        // The step moved the clock to second 11, so sum becomes 31 and below stays true.
        simulator.step();
        assertEquals(new Float(31f), sum.getValue());
        // below has held for only 1 s of the 2 s delay.
        assertEquals(Boolean.FALSE, lag.getValue());
        simulator.step();
        assertEquals(Boolean.TRUE, lag.getValue());         // on once "below" has held for 2 s
    }
}
