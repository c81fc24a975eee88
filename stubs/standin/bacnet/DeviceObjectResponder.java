/*
 * Stand-in for the BACnet device object of a controller behind a serial link (R-net, PTP). It is
 * NOT a real BACnet stack: it is a small part of this project's stand-in devices that decodes the
 * NPDU and APDU of one BACnet message and gives the answer:
 *   Who-Is (in range)  -> I-Am of its device object
 *   ReadProperty       -> ComplexACK with the value from its own device object (object-identifier,
 *                         object-name, model-name, vendor-name, description, system-status), or an Error for
 *                         unknown objects and properties
 *   AtomicReadFile of FILE:3 (stream access) -> its module status text (see getModstat); the
 *                         file's file-size is read with ReadProperty
 *   other confirmed services -> an Error (services)
 *   Who-Is-Router-To-Network for its source network -> I-Am-Router-To-Network (see setSource)
 * Answers are local (no source network) unless a source network is set (see setSource).
 */
package standin.bacnet;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceObjectResponder
{
    private static final int DEVICE_TYPE = 8;
    private final int deviceId;
    private final Map<Integer, String> strings = new LinkedHashMap<Integer, String>();
    private int sourceNetwork;
    private byte[] sourceMac;

    public DeviceObjectResponder(int deviceInstance, String name, String model)
    {
        this.deviceId = (DEVICE_TYPE << 22) | deviceInstance;
        strings.put(77, name);
        strings.put(70, model);
        strings.put(121, "Stand-in");
        strings.put(28, "Controller on the local port");
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    /**
     * Answers then carry this source network and MAC (SNET/SADR), as the far half of a
     * point-to-point half-router sends them; by default answers are local.
     */
    public void setSource(int network, byte[] mac)
    {
        sourceNetwork = network;
        sourceMac = mac;
    }

    private void header(ByteArrayOutputStream r)
    {
        r.write(1);
        if (sourceNetwork == 0)
        {
            r.write(0);
            return;
        }
        r.write(0x08);
        r.write(sourceNetwork >> 8);
        r.write(sourceNetwork);
        r.write(sourceMac.length);
        r.write(sourceMac, 0, sourceMac.length);
    }

    protected void note(String s)
    {
        System.out.println(s);
    }

    /** Decodes the NPDU and APDU of one BACnet message and gives the answering NPDU, or null. */
    public byte[] answer(byte[] d)
    {
        if (d.length < 2 || d[0] != 1) return null;
        int control = d[1] & 0xFF, at = 2;
        if ((control & 0x20) != 0) at += 3 + (d[at + 2] & 0xFF);
        if ((control & 0x08) != 0) at += 3 + (d[at + 2] & 0xFF);
        if ((control & 0x20) != 0) at++;
        if ((control & 0x80) != 0)
        {
            // Who-Is-Router-To-Network for its own network (or any): I-Am-Router-To-Network
            if (d[at] != 0 || sourceNetwork == 0) return null;
            int asked = at + 2 < d.length ? (int) unsigned(d, at + 1, 2) : sourceNetwork;
            note("WHO-IS-ROUTER " + asked);
            if (asked != sourceNetwork) return null;
            return new byte[]{1, (byte) 0x80, 1, (byte) (sourceNetwork >> 8), (byte) sourceNetwork};
        }
        int pduType = (d[at] & 0xF0) >> 4;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        header(r);
        if (pduType == 1 && d[at + 1] == 8) // Who-Is
        {
            long low = 0, high = 0x3FFFFF;
            int p = at + 2;
            if (p < d.length)
            {
                int n = d[p] & 0x07;
                low = unsigned(d, p + 1, n);
                p += 1 + n;
                n = d[p] & 0x07;
                high = unsigned(d, p + 1, n);
            }
            int instance = deviceId & 0x3FFFFF;
            note("WHO-IS " + low + "-" + high);
            if (instance < low || instance > high) return null;
            r.write(0x10);
            r.write(0x00);
            r.write(0xC4);
            putInt(r, deviceId, 4);
            r.write(0x22);
            putInt(r, 480, 2);
            r.write(0x91);
            r.write(3); // no segmentation
            r.write(0x21);
            r.write(24);
            return r.toByteArray();
        }
        if (pduType != 0) return null;
        // BACnet puts two more bytes before the service choice in a segmented request; this stub
        // ignores the segmented flag and reads every request as unsegmented.
        int invokeId = d[at + 2] & 0xFF, service = d[at + 3] & 0xFF;
        int p = at + 4;
        if (service == 6) return readFile(r, d, p, invokeId);
        if (service != 12) return error(r, invokeId, service, 5, 0); // services: unrecognized-service
        int objectId = (int) unsigned(d, p + 1, 4);
        p += 5;
        int n = d[p] & 0x07;
        int property = (int) unsigned(d, p + 1, n);
        note("READ " + Integer.toHexString(objectId) + " property " + property);
        // Any property array index after the property identifier is ignored here, though in BACnet
        // it selects a single array element.
        if (objectId == ((10 << 22) | 3) && property == 42)
        {
            // FILE:3 file-size
            int size = getModstat().length();
            r.write(0x30);
            r.write(invokeId);
            r.write(service);
            r.write(0x0C);
            putInt(r, objectId, 4);
            r.write(0x19);
            r.write(42);
            r.write(0x3E);
            r.write(0x22);
            putInt(r, size, 2);
            r.write(0x3F);
            return r.toByteArray();
        }
        if (objectId != deviceId && objectId != ((DEVICE_TYPE << 22) | 0x3FFFFF))
            return error(r, invokeId, service, 1, 31); // object: unknown-object
        r.write(0x30);
        r.write(invokeId);
        r.write(service);
        r.write(0x0C);
        putInt(r, deviceId, 4);
        if (property < 256)
        {
            r.write(0x19);
            r.write(property);
        }
        else
        {
            r.write(0x1A);
            putInt(r, property, 2);
        }
        r.write(0x3E);
        if (property == 112)
        {
            r.write(0x91);
            r.write(0); // system-status: operational
        }
        else if (property == 75)
        {
            r.write(0xC4);
            putInt(r, deviceId, 4);
        }
        else if (strings.containsKey(property))
        {
            byte[] s = strings.get(property).getBytes();
            int len = s.length + 1;
            if (len <= 4) r.write(0x70 | len);
            else
            {
                r.write(0x75);
                r.write(len);
            }
            r.write(0); // ANSI X3.4
            r.write(s, 0, s.length);
        }
        else return error(fresh(), invokeId, service, 2, 32); // property: unknown-property
        r.write(0x3F);
        return r.toByteArray();
    }

    /** The text of its file FILE:3, the module status: its name, model and device instance. */
    public String getModstat()
    {
        return "Modstat " + strings.get(77) + "\r\nModel " + strings.get(70) + "\r\nDevice instance "
                + (deviceId & 0x3FFFFF) + "\r\n";
    }

    /** AtomicReadFile, stream access, of FILE:3. */
    private byte[] readFile(ByteArrayOutputStream r, byte[] d, int p, int invokeId)
    {
        int fileId = (int) unsigned(d, p + 1, 4);
        p += 5;
        if (fileId != ((10 << 22) | 3)) return error(r, invokeId, 6, 1, 31); // object: unknown-object
        if ((d[p] & 0xFF) != 0x0E) return error(r, invokeId, 6, 5, 29); // services: invalid-file-access-method
        p++;
        int n = d[p] & 0x07;
        long start = unsigned(d, p + 1, n);
        p += 1 + n;
        n = d[p] & 0x07;
        long count = unsigned(d, p + 1, n);
        byte[] file = getModstat().getBytes();
        int from = (int) Math.min(start, file.length);
        int length = (int) Math.min(count, file.length - from);
        note("READ FILE:3 from " + start + " count " + count);
        r.write(0x30);
        r.write(invokeId);
        r.write(6);
        r.write(from + length >= file.length ? 0x11 : 0x10); // end-of-file
        r.write(0x0E);
        r.write(0x32);
        putInt(r, from, 2);
        if (length <= 4) r.write(0x60 | length);
        else
        {
            r.write(0x65);
            r.write(length);
        }
        r.write(file, from, length);
        r.write(0x0F);
        return r.toByteArray();
    }

    private ByteArrayOutputStream fresh()
    {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        header(r);
        return r;
    }

    private static byte[] error(ByteArrayOutputStream r, int invokeId, int service, int errorClass, int errorCode)
    {
        r.write(0x50);
        r.write(invokeId);
        r.write(service);
        r.write(0x91);
        r.write(errorClass);
        r.write(0x91);
        r.write(errorCode);
        return r.toByteArray();
    }

    private static long unsigned(byte[] d, int at, int n)
    {
        long v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (d[at + i] & 0xFF);
        return v;
    }

    private static void putInt(ByteArrayOutputStream out, int v, int n)
    {
        for (int i = n - 1; i >= 0; i--) out.write(v >> (8 * i));
    }

}
