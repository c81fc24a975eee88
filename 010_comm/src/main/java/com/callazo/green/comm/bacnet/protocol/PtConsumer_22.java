/*
 * Handles private-transfer service 22 by decoding a command code and a target version, replying at
 * once with a complex ACK, and running the requested step on a separate thread. For commands 0 and
 * 2 the thread walks a fixed list of status strings. For command 1 it performs a file-based
 * sequence. Each status is written to the test device spec, with a sleep of the device's APDU
 * timeout between steps, so status text is the only progress a caller can observe. The reply
 * itself carries no result of the work.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Consumer for private transfer service 22: simulated firmware upgrade command.
 */
public class PtConsumer_22  implements IPTServiceConsumer {

    private final static  CJTrace trace = new CJTrace(PtConsumer_22.class);
    BACnetAppLayer applayer = null;
    BACnetProtocol myProtocol = null;
    String path;

    /**
     * The app layer is cached here, so replies go through whatever layer the protocol held at
     * construction. fwremotefilepath becomes the directory that applySteps reads x_File_<n>.bin
     * files from.
     */
    public PtConsumer_22(BACnetProtocol bacprot, String fwremotefilepath) {
        myProtocol = bacprot;
        applayer = bacprot.getAppLayer();
        path = fwremotefilepath;
    }

    public void process(BACnetPacket p) {
        if (trace.detail) trace.info("Process PT_22 - Firmware Upgrade Command");
        // A CommException is only printed. If decoding fails, no runner starts and no reply is
        // sent. If sending fails, the runner has already been started.
        try {
            //get parameters
            int command = p.decodeEnumerated(-1);
            String version_to = p.decodeCharacterString(-1);

            //kick off runnable that simulates the requested upgrade step
            (new UpgradeStatusRunner(myProtocol, command, version_to)).start();

            //push reply onto queue
            BACnetPacket response = p.createResponsePacket();
            response.resetWritePointers();
            response.setServiceChoice(p.receivedServiceChoice);
            // The ACK body holds context tag 0 with value 24 and tag 1 with this consumer's
            // service number, 22. It is sent as a complex ACK through the cached app layer.
            response.encodeUnsigned(0, 24);
            response.encodeUnsigned(1, getServiceNumber());
            applayer.confirmed_response(response, BACnet.APCI_TYPE_COMPLEX_ACK);
        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }

    public boolean useDeadList() {
        return false;
    }

    public int getServiceNumber() {
        return 22;
    }

    /**
     * In each entry the placeholder xxx is replaced by the requested version before it is stored.
     * With one delay per entry, a prepare takes five timeouts and a clear takes three.
     */
    private String[] prepareStates = new String[]{
            "PREPARE | xxx | step 1 | Preparing for upgrade 1a",
            "PREPARE | xxx | step 1 | Preparing for upgrade 1b",
            "PREPARE | xxx | step 1 | Preparing for upgrade 1c",
            "PREPARE | xxx | step 2 | Preparing for upgrade 2a",
            "DOWNLOAD | xxx |  | Ready for files"
    };

    private String[] clearStates = new String[]{
            "FORMAT | xxx | step 1 | Clearing Memory 1a",
            "FORMAT | xxx | step 1 | Clearing Memory 1b",
            "DONE | xxx |  | Ready"
    };

    private String[] applyStates = new String[]{
            "APPLY | xxx | step 1 | Preparing to Apply",
            "APPLY | xxx | step 1 - File:61 | Deleting Bundles",
            "APPLY | xxx | step 1 - File:62 | Deleting Bundles",
            "APPLY | xxx | step 1 - File:63 | Deleting Bundles",
            "APPLY | xxx | step 2 - File:60 | Installing Bundles",
            "APPLY | xxx | step 2 - File:61 | Installing Bundles",
            "APPLY | xxx | step 2 - File:62 | Installing Bundles",
            "APPLY | xxx | step 2 - File:63 | Installing Bundles",
            "APPLY | xxx | step 3 | Restarting device",
            "DONE"
    };

    /**
     * Runs one command on its own thread so process can reply without waiting. It reads the
     * enclosing status arrays and the path field.
     */
    private class UpgradeStatusRunner extends Thread {

        BACnetProtocol protocol;
        int command;
        String version;

        public UpgradeStatusRunner(BACnetProtocol p, int _command, String _version) {
            protocol = p;
            command = _command;
            version = _version;
        }

        @Override
        public void run() {
            // The cast requires the device to be a BACnetTestDeviceSpec. The APDU timeout is
            // handed to Thread.sleep, so it counts as milliseconds per step.
            BACnetTestDeviceSpec device = (BACnetTestDeviceSpec) myProtocol.getDevice();
            int timeout = myProtocol.getDevice().getApduTimeout();
            // Any command other than 0, 1 or 2 returns before the completion line and leaves the
            // upgrade status untouched.
            switch (command) {
                case 0: //prepare
                    prepareSteps(device, timeout);
                    break;
                case 1: //apply
                    applySteps(device, timeout);
                    break;
                case 2: //clear
                    clearSteps(device, timeout);
                    break;
                default:
                    return;
            }
            System.out.println("FWEX Command completed.");
        }

        private void prepareSteps(BACnetTestDeviceSpec device, int timeout) {
            // The delay comes before each status, so the first update appears one timeout after
            // the command. For example, with version 2.1 the first stored status is PREPARE | 2.1
            // | step 1 | Preparing for upgrade 1a.
            for (String step : prepareStates) {
                delayFor(timeout);
                String newstep = step.replace("xxx", version);
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);
            }
        }

        private void clearSteps(BACnetTestDeviceSpec device, int timeout) {
            for (String step : clearStates) {
                delayFor(timeout);
                String newstep = step.replace("xxx", version);
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);
            }
        }

        /**
         * For example, (APPLY, 2.1, 0, Locating Bundles) gives APPLY | 2.1 | Step 0 | Locating
         * Bundles.
         */
        private String createStatus(String state, String version, String step, String task) {
            return state + " | " + version + " | Step " + step + " | " + task;
        }

        /**
         * Keeps, in input order, the file objects whose instance lies in 60 to 84 inclusive. For
         * example, instances 10, 60, 63 and 85 yield only 60 and 63.
         */
        private List<FileObject> extractBundles(List<FileObject> inputfiles) {

            List<FileObject> outputfiles = new ArrayList<FileObject>(inputfiles.size());

            for (FileObject in : inputfiles) {
                int instance = BACnet.getObjidInstance(in.getObjid());
                if ((instance >= 60) && (instance < 85))
                    outputfiles.add(in);
            }

            return outputfiles;
        }

        /**
         * Runs in phases that share the step counter x: uninstall each bundle object, restore
         * manifest File:10, move each bundle's file into path/bundles, then set the firmware
         * revision and finish with DONE. An IOException in either file phase stores an ERROR
         * status that reuses the current x and returns, so neither the revision nor DONE is set.
         */
        private void applySteps(BACnetTestDeviceSpec device, int timeout) {
            //simulate file copy with delays. copy from remote to local. and stop

            File file10 = new File(path, "x_File_10.bin");
            File file60 = new File(path, "x_File_60.bin");

            //input list of bundles
            List<FileObject> list_fileobj = device.getFileObjects();

            // x is post-incremented per status. With two bundles the steps are 0 locate, 1 and 2
            // uninstall, 3 manifest, 4 and 5 move, 6 restart.
            int x = 0;
            String newstep = createStatus("APPLY", version, "" + x++, "Locating Bundles");
            System.out.println("Status: " + newstep);
            device.setUpgradeStatus(newstep);

            List<FileObject> bundle_list = extractBundles(list_fileobj);

            delayFor(timeout);

            //remove bundles
            for (FileObject fo : bundle_list) {
                newstep = createStatus("APPLY", version, "" + x++ + " " + BACnet.intToDisplayString(fo.getObjid()), "Uninstall Bundle");
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);

                // The object is stopped before it is deleted from the device. The FileObject still
                // held in bundle_list supplies its id in the move phase.
                fo.stop();
                device.deleteLocalObject(fo);
                delayFor(timeout);
            }

            newstep = createStatus("APPLY", version, "" + x++, "Copy Manifest File");
            System.out.println("Status: " + newstep);
            device.setUpgradeStatus(newstep);

            //manifest file object
            try {
                // If no File:10 object exists, one is created under the device path and added
                // first, so stop and init act on a registered object. The local path hides the
                // field only inside this block.
                FileObject fo = (FileObject) device.getLocalObject(BACnet.stringToInt("File:10"));
                if (fo == null) {
                    String path = device.getDevicePath();
                    fo = new FileObject(path, "x", 10);
                    device.addLocalObject(fo);
                }
                //shutdown at file system level
                fo.stop();
                // The manifest is overwritten from x_File_60.bin only when that file exists.
                // Otherwise the object is just stopped and re-initialised.
                if (file60.exists()) {
                    //copy from backup to the manifest path
                    CJFileUtils.fileCopy(file60, file10, true, false);
                }

                fo.init();
            } catch (IOException e) {
                e.printStackTrace();
                newstep = createStatus("ERROR", version, "" + x, "Error copying new manifest. " + e.getMessage());
                device.setUpgradeStatus(newstep);
                return;
            }

            delayFor(timeout);

            //bundles
            for (FileObject fo : bundle_list) {
                newstep = createStatus("APPLY", version, "" + x++ + " " + BACnet.intToDisplayString(fo.getObjid()), "Deleting Bundles");
                System.out.println("Status: " + newstep);
                device.setUpgradeStatus(newstep);

                int instance = BACnet.getObjidInstance(fo.getObjid());
                // Each bundle file is copied into the bundles subfolder of path and then deleted
                // from path, which amounts to a move.
                File filex = new File(path, "x_File_" + instance + ".bin");
                File destx = new File(new File(path, "bundles"), "x_File_" + instance + ".bin");
                try {
                    CJFileUtils.fileCopy(filex, destx, true, false);
                    CJFileUtils.delete(filex);
                } catch (IOException e) {
                    e.printStackTrace();
                    newstep = createStatus("ERROR", version, "" + x, "Error installing bundles. " + e.getMessage());
                    device.setUpgradeStatus(newstep);
                    return;
                }
                delayFor(timeout);
            }

            // The revision is set before the final delay, so anyone reading during that delay
            // already sees the new version alongside the restart status.
            newstep = createStatus("APPLY", version, "" + x++, "Restarting device");
            System.out.println("Status: " + newstep);
            //final transition
            device.setUpgradeStatus(newstep);

            //update the revision
            device.setFirmwareRevision(version);

            //done delay simulates the restarting of the device
            delayFor(timeout);

            //wipe status slate clean
            newstep = "DONE";
            System.out.println("Status: " + newstep);
            device.setUpgradeStatus(newstep);

        }

        /**
         * An interrupt is printed and the step carries on. Catching it clears the interrupt
         * status, so an interrupt shortens only the current delay.
         */
        private void delayFor(int timeout) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
