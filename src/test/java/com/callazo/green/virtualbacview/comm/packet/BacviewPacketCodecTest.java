package com.callazo.green.virtualbacview.comm.packet;

import static org.junit.Assert.assertArrayEquals;

import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;
import com.callazo.green.virtualbacview.comm.OutputStatus;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import standin.bacview.ControllerStandIn;

/**
 * The packets the Virtual BACview sends, byte for byte: each is compared with the same message
 * framed by the controller stand-in's own encoder (sync pair, header CRC-8, data CRC-16).
 */
public class BacviewPacketCodecTest
{
    private static final byte BACVIEW = 0x60;

    private static byte[] expected(int frameType, String data)
    {
        return ControllerStandIn.frame((byte) frameType, (byte) 0, BACVIEW, data.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void keyPressAndReleaseCarryTheKeyAndTheOptomuxCheckSum()
    {
        // '0'+'0'+'U'+'1'+'6' = 284 = 0x11C: only "1C" is sent; 'V' makes it 0x11D
        assertArrayEquals(expected(0xAE, ">00U161C."), new KeyPress(KeyBase.ENTER_KEY, BACVIEW).getPacket().getBytes());
        assertArrayEquals(expected(0xAE, ">00V161D."), new KeyRelease(KeyBase.ENTER_KEY, BACVIEW).getPacket().getBytes());
    }

    @Test
    public void acknowledgementsAnswerInTheResponseFrame()
    {
        assertArrayEquals(expected(0xAD, "A\r"), new Acknowledge(BACVIEW).getPacket().getBytes());
        assertArrayEquals(expected(0xAD, "N00\r"), new NoAcknowledge(NoAcknowledge.NO_ACKNOLEDGE_RESET, BACVIEW).getPacket().getBytes());
        assertArrayEquals(expected(0xAD, "N05\r"), new NoAcknowledge(NoAcknowledge.NO_ACKNOLEDGE_CORRUPT_DATA, BACVIEW).getPacket().getBytes());
    }

    @Test
    public void statusReportsTheOutputsAsOneHexDigit()
    {
        OutputStatus outputs = new OutputStatus();
        outputs.setAlarmLEDOn();
        outputs.setLcdBacklightOn();
        // alarm 1 + backlight 4 = '5'; check sum over "1005" = 198 = "C6"
        assertArrayEquals(expected(0xAD, "A1005C6\r"), new AknowledgeStatus(outputs, BACVIEW).getPacket().getBytes());
    }

    @Test
    public void theIdReplyOfUnit98SumsTheHardwareTypeItSends()
    {
        byte unit = BacviewConnectionConstants.BACVIEW_VIRTUAL_ADDRESS;
        // "FF1022" + hardware type "48" + rows "04" + columns "28" = 651 = 0x28B: "8B"
        assertArrayEquals(ControllerStandIn.frame((byte) 0xAD, (byte) 0, unit, "AFF10224804288B\r".getBytes(StandardCharsets.US_ASCII)),
                new AcknowledgeId(unit, 4, 40).getPacket().getBytes());
    }
}
