package com.callazo.green.core.process;

public class CoreCharRingBuffer
{
    char[] ring = null;
    int head = 0;
    int tail = 0;
    int count = 0;
    boolean closed = false;

    /**
     * One slot is always left unused to tell full from empty, so a buffer of size n holds at most
     * n-1 characters.
     */
    public CoreCharRingBuffer(int size)
    {
        ring = new char[size];
    }

    public CoreCharRingBuffer()
    {
        this(8000);
    }

    public synchronized int count()
    {
        return count;
    }

    public synchronized void close()
    {
        // tells anyone waiting for more input that the stream is now closed.
        closed = true;
        notifyAll();
    }

    public synchronized void clear()
    {
        head = tail = count = 0;
        notifyAll();
    }

    public synchronized void write(char c)
    {
        int newHead = head+1;
        if (newHead >= ring.length)
            newHead = 0;
        // A full buffer silently drops the character; writers never block.
        if (newHead == tail)
        {
            // buffer full - character is dropped
        }
        else
        {
            ring[head] = c;
            head = newHead;
            count++;
            notifyAll();
        }
    }

    public synchronized char read()
    {
        char c;
        if (count == 0)
        {
            // this blocks because when nothing is available but the stream is not closed, it waits
            while (count == 0 && !closed)
            {
                try
                {
                    // Short timed waits let the loop notice closing even if a notify is missed.
                    wait(10);
                }
                catch (InterruptedException e)
                {
                    ;
                }
            }
        }
        if (count == 0)
        {
            // (char)-1 is the end-of-stream marker that readers check for.
            return (char) -1; // buffer empty - return EOF
        }
        else
        {
            c = ring[tail];
            tail++;
            if (tail >= ring.length)
                tail = 0;
            count--;

            return c;
        }
    }
}
