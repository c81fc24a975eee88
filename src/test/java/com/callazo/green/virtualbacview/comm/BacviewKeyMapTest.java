package com.callazo.green.virtualbacview.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.callazo.green.virtualbacview.comm.packet.KeyPress;

import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import standin.bacview.ControllerStandIn;

public class BacviewKeyMapTest
{
    private static byte[] keyPressFrame(String keyAndCheckSum)
    {
        return ControllerStandIn.frame((byte) 0xAE, (byte) 0, (byte) 0x60, (">00U" + keyAndCheckSum + ".").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The checksum is the character sum in hex, last two digits kept. For "04", 48 + 48 + 85 + 48
     * + 52 = 281 = 0x119, giving "19".
     */
    @Test
    public void controlIsTheFnKeyTheScreenRefreshPresses()
    {
        // Fn is key "15": '0'+'0'+'U'+'1'+'5' = 283 = 0x11B
        assertArrayEquals(keyPressFrame("151B"), new KeyPress(BacviewKeyMap.getKey(KeyEvent.VK_CONTROL), (byte) 0x60).getPacket().getBytes());
        // the soft keys are "01" to "04"
        assertArrayEquals(keyPressFrame("0419"), new KeyPress(BacviewKeyMap.getKey(KeyEvent.VK_F4), (byte) 0x60).getPacket().getBytes());
    }

    @Test
    public void anUnmappedKeyIsRefused()
    {
        try
        {
            // An unmapped key throws rather than returning a default key.
            BacviewKeyMap.getKey(KeyEvent.VK_A);
            fail("VK_A has no BACview key");
        }
        catch (RuntimeException expected)
        {
        }
    }
}
