/*
 * Collects the text entries of a list read that arrives in chunks. Before each request the caller
 * sets its parameters with setDetails. setResults then parses one reply buffer into a map, merges
 * it into myList and passes that map to the superclass. notDone reports whether the reply said
 * more chunks follow. myList builds up across replies until a caller sets it to null, as
 * CcnServiceHelper.readListCommand does after each chunk.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJIO;

import java.util.Map;
import java.util.TreeMap;

public class CcnReadListContainer extends CcnGenericContainer
{
    int chunk;
    byte[] directorBytes;
    int decision;
    float value;
    byte[] configuration;
    Map myList;
    int ack;
    int numItems;
    /**
     * Starts at 1 so that notDone is true before any reply arrives, which lets a polling loop send
     * its first request.
     */
    int endIndicator = 1;
    int lowlimit = 0;
    boolean integerType;


    public CcnReadListContainer(int bus, int address, int tableType, int instance)
    {
        super(bus, address, tableType, instance);
    }

    public int getChunk()
    {
        return chunk;
    }

     public byte[] getDirectors()
     {
        return directorBytes;
    }

    public int getDecision()
    {
        return decision;
     }

    public float getValue()
    {
        return value;
     }

    public byte[] getConfiguration()
    {
        return configuration;
     }

    public void setDetails(int chunk, int decision, float value, byte[] directorBytes, byte[] configuration, int lowlimit,
                           boolean integerType)
    {
        this.chunk = chunk;
        this.decision = decision;
        this.value = value;
        this.directorBytes = directorBytes;
        this.configuration = configuration;
        this.lowlimit = lowlimit;
        this.integerType = integerType;
     }

    public void setResults(Object results)
    {
        Map list = new TreeMap();
        CcnBuffer buf = (CcnBuffer) results;
        try
        {
            // Reply layout: a count byte, an end-indicator byte, then strings read with
            // decodeCharStringNull until hasMore is false. Masking reads both bytes as 0 to 255,
            // and the loop is bounded by hasMore, not by numItems.
            numItems = buf.decodeByte() & 0xFF;
            endIndicator = buf.decodeByte() & 0xFF;
            // With integerType, keys count up from lowlimit, so lowlimit 0 and three strings give
            // keys for 0, 1 and 2. Otherwise each string is its own key, so a repeated string
            // keeps one entry.
            int i = lowlimit;
            while (buf.hasMore())
            {
                String text = buf.decodeCharStringNull();
                if (integerType)
                    list.put(CJIO.numToString(i), text);
                else
                    list.put(text, text);
                i++;
            }

            if (myList != null)
                myList.putAll(list);
            else
                myList = list;
        }
        catch (CommException e)
        {
            // A decode failure is only printed; myList, which may still be null, is passed on
            // regardless.
            e.printStackTrace();
        }
        super.setResults(myList);
    }

    public boolean notDone()
    {
        if (endIndicator == 1)
            return true;
        else
            return false;
    }
}
