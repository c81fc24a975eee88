/*
 * Reads the address entries of a route table from a device. getAddresses walks table blocks from 3
 * up to the header's block count and decodes each as an IP address block, numbering addresses from
 * 1 across blocks. It then reads block 9 as per-element device type bytes and attaches each
 * nonzero type to the address with the same number. The point-list and alarm-list queries are
 * refused with UnsupportedOperationException.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CcnRouteTable extends CcnTable
{
    Map<Integer, CcnIPAddressBlock.CcnIPAddress> addresses = null;

    protected CcnRouteTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance)
    {
        super(service, header, bus, address, instance);
    }

    public List getPointList(boolean refresh, Object[] directorBytes, Object[] langText, boolean systemInMetric)
        throws CJException
    {
        throw new UnsupportedOperationException("No points for an alarm history table, use the getAlarmList instead");
    }

    public List getAlarmList()
        throws CJException
    {
        throw new UnsupportedOperationException("This is not an alarm history table.");
    }

    public Map<Integer, CcnIPAddressBlock.CcnIPAddress> getAddresses()
        throws CJException
    {
        // Rebuilt on every call, so the field holds only the result of the latest read.
        addresses = new HashMap<Integer, CcnIPAddressBlock.CcnIPAddress>();
        int numBlocks = getHeader().getNumberBlocks();
        int elementNumber = 1;
        for ( int i = 3; i <= numBlocks; i++ )
        {
            CcnBlock block = readTableBlock(bus, address, i, instance);
            CcnIPAddressBlock addressBlock = new CcnIPAddressBlock();
            addressBlock.putBuffer(block.getBuffer());
            addressBlock.decodeBlock();
            // The first invalid block ends the scan, and later blocks are not read.
            if (!addressBlock.isValid())
                break;
            for (CcnIPAddressBlock.CcnIPAddress addr: addressBlock.getAddresses())
            {
                // Entries whose first address byte is zero stay out of the map, but elementNumber
                // still advances so later keys keep their position: if the second entry is empty,
                // the third is still key 3.
                if (addr.address[0] != 0)
                    addresses.put(elementNumber, addr);
                elementNumber++;
            }
        }

        // read block 9 and set the device type of each indexed address
        CcnBlock block9 = readTableBlock(bus, address, 9, instance);
        CcnBuffer buffer = block9.getBuffer();
        byte type;
        // Byte i belongs to element i + 1, so byte 0 tags key 1; types for keys missing from the
        // map are ignored.
        for ( int i = 0; i < 240; i++ )
        {
            type = buffer.readByte();
            if (type != (byte)0)
            {
                // The loop index starts at 0, while the map keys above start at 1.
                CcnIPAddressBlock.CcnIPAddress addr = addresses.get(i + 1);
                if (addr != null)
                    addr.setDeviceType(type);
            }
        }
        return addresses;

    }


}
