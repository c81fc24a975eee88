package com.callazo.green.common;

/**
 * Class for retrieving the Server Revision level
 */
public class CJServerRevision
{
    /**
     * Retrieve the bacnet server revision level.
     *
     * @return the Bacnet Server Revision
     */
    public static int getServerRevision()
    {
        // Fixed value. main prints it so it can be read from the command line.
        return 11;
    }

    public static void main(String[] args)
    {
        System.out.println(getServerRevision());
    }
}
