package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An MPX firmware file in Motorola S-records read as MpxDeviceUtilities reads it before a download:
 * the MAIN version record first (compared with the module's revision string), then the rest of the
 * S3 records made into one image from the first record's address on.
 */
public class SRecordManagerParseTest
{
    /** MAIN, crc 0xB804, id 2, version 1.00, build 'a' 003 */
    private static final byte[] VERSION = {'M', 'A', 'I', 'N', (byte) 0xB8, 0x04, 0x00, 0x02, 0x01, 0x00, 0x08, 0x03};

    @Test
    public void versionThenImage() throws Exception
    {
        byte[] code = {0x4E, 0x71, 0x4E, 0x75, 0x11, 0x22};
        // The S0 header must come first. The S7 line ends the file and its last byte is a
        // checksum, so a changed start address needs a new one, computed as in s3.
        String file = "S00F000068656C6C6F202020202000003C\n"
                + s3(0x00010000, VERSION)
                + s3(0x0001000C, new byte[]{0x00, 0x00, 0x00, 0x00})
                + s3(0x00010010, code)
                + "S70500010000F9\n";
        SRecordManager manager = new SRecordManager(new ByteArrayInputStream(file.getBytes("ISO-8859-1")));

        SRecordManager.SRecordVersion version = manager.getVersionRecord(SRecordManager.FIRMWARE_MAIN);
        assertEquals("MAIN(id=2,ver=1.00a:003,crc=0xB804)", version.getFullVersion());
        SRecordManager.SRecordVersion module = new SRecordManager.SRecordVersion();
        // The module string writes the crc in lower case and must still equal the file's version.
        module.parseModuleString("MAIN(id=2,ver=1.00a:003,crc=0xb804)");
        assertTrue(module.equals(version));

        manager.readSRecords();
        byte[] image = manager.makeMpxImage();
        manager.close();
        // The image runs from 0x10000 to the end of the code: 12 + 4 + 6 bytes = 0x16, with the
        // code at offset 0x10 and the version record at its start.
        assertEquals(0x16, image.length);
        byte[] tail = new byte[code.length];
        System.arraycopy(image, 0x10, tail, 0, code.length);
        assertArrayEquals(code, tail);
        assertEquals('M', image[0]);
    }

    @Test
    public void imageAtAHighAddress() throws Exception
    {
        byte[] code = {0x4E, 0x71, 0x4E, 0x75};
        String file = "S00F000068656C6C6F202020202000003C\n"
                + s3(0x80000000, VERSION)
                + s3(0x8000000C, code)
                + "S70580000000FA\n";
        SRecordManager manager = new SRecordManager(new ByteArrayInputStream(file.getBytes("ISO-8859-1")));

        assertEquals("MAIN(id=2,ver=1.00a:003,crc=0xB804)", manager.getVersionRecord(SRecordManager.FIRMWARE_MAIN).getFullVersion());
        manager.readSRecords();
        byte[] image = manager.makeMpxImage();
        manager.close();
        // 0x80000000 is negative as an int; the image is still 12 + 4 = 0x10 bytes, ending with
        // the code's last byte, 0x75.
        assertEquals(0x10, image.length);
        assertEquals('M', image[0]);
        assertEquals(0x75, image[0x0F]);
    }

    @Test
    public void fileNotStartingWithS0IsRefused() throws Exception
    {
        // The constructor is outside the try, so it must not throw; the missing S0 shows at the
        // first getVersionRecord.
        SRecordManager manager = new SRecordManager(new ByteArrayInputStream((s3(0x1000, VERSION) + "S70500001000EA\n").getBytes("ISO-8859-1")));
        try
        {
            manager.getVersionRecord(SRecordManager.FIRMWARE_MAIN);
            fail("a file without its S0 header was taken");
        }
        catch (CJException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("S0"));
        }
    }

    @Test
    public void missingVersionRecord() throws Exception
    {
        String file = "S00F000068656C6C6F202020202000003C\n" + s3(0x1000, new byte[]{1, 2, 3, 4}) + "S70500001000EA\n";
        try
        {
            // The file holds no version record at all; only an SRecordException passes, any other
            // exception fails the test.
            new SRecordManager(new ByteArrayInputStream(file.getBytes("ISO-8859-1"))).getVersionRecord(SRecordManager.FIRMWARE_BOOT);
            fail("a file without a BOOT record gave a version");
        }
        catch (SRecordException expected)
        {
        }
    }

    /** One S3 line: count, 32-bit address, data, checksum (ones' complement of the byte sum). */
    private static String s3(int address, byte[] data)
    {
        // The count covers 4 address bytes, the data and the checksum: 12 data bytes give 17,
        // 0x11.
        int count = 4 + data.length + 1;
        StringBuilder line = new StringBuilder("S3").append(String.format("%02X%08X", count, address));
        // >>> keeps the top address byte unsigned, so 0x80000000 adds 0x80; the sum is cut to one
        // byte only at the end.
        int sum = count + (address >>> 24) + ((address >> 16) & 0xFF) + ((address >> 8) & 0xFF) + (address & 0xFF);
        for (byte b : data)
        {
            line.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return line.append(String.format("%02X", ~sum & 0xFF)).append('\n').toString();
    }
}
