/*
 * Gives subclasses empty init and close hooks and a response packet queue that they poll with a
 * bounded wait or clear.
 */
package com.callazo.green.comm;

/**
* Application layer of the bacnet protocol.<p>
*/
abstract public class AppLayer
{
	protected PacketQueue responseQueue = new PacketQueue();

	protected void init()
    {

    }

	protected void close()
    {

    }

    protected Packet checkResponseQueue()
    {
        return responseQueue.get(1000);
    }

    protected void clearResponseQueue()
    {
        responseQueue.clear();
    }

}
