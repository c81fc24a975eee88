package com.callazo.green.common.service;

import java.util.concurrent.atomic.AtomicLong;

/**
Wraps a comparable entry so that entries which compare equal keep
their insertion order.
*/
public class FIFOEntry<E extends Comparable> implements Comparable<FIFOEntry<E>> {
    /**
     * Shared across all entry types, so sequence numbers are unique per JVM, not per queue.
     */
    static final AtomicLong seq = new AtomicLong();
    final long seqNum;
    final E entry;
    public FIFOEntry(E entry) {
        this(entry, seq.getAndIncrement());
    }
    public FIFOEntry(E entry, long seqNum) {
        this.seqNum = seqNum;
        this.entry = entry;
    }
    public long getSeqNum(){return(seqNum);} 
    public E getEntry(){return(entry);}
    public int compareTo(FIFOEntry<E> other) {
        int res = entry.compareTo(other.entry);
        // A negative sequence number disables the tie-break, leaving equal entries unordered.
        if(seqNum >= 0 && res == 0 && other.entry != entry) {
            // ties between distinct entries are broken by insertion order
            res = seqNum < other.seqNum ? -1 : 1;
        }
        return(res);
    }
    /**
     * Ignores seqNum, so two wrappers of equal entries are equal even if they compare unequal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof FIFOEntry) {
            FIFOEntry that = (FIFOEntry) obj;
            return(this.entry.equals(that.entry));
        }
        return(false);
    }
}
