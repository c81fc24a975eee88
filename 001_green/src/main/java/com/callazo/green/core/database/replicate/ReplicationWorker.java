/*
 * Runs several producer-to-consumer replications in parallel, one thread per registered pair. The
 * typed addReplicationPair overloads add pairs to three parallel lists and keep each producer
 * matched with a consumer of the same kind. startReplication may run only once, and after it no
 * more pairs can be added. waitForDone or pollIfDone then wait for the threads and rethrow the
 * first error a thread recorded.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ReplicationWorker {
	@SuppressWarnings({"AccessStaticViaInstance"})
	private final static CJTrace trace = new CJTrace(ReplicationWorker.class);

	/**
	 * Entries at the same index form one pair; addReplicationPairHelper always appends to all
	 * three lists together.
	 */
	private final List producers = new ArrayList();
	private final List consumers = new ArrayList();
	private final List feedbacks = new ArrayList();

	/**
	 * Null until startReplication runs; it serves as the started flag, then holds the threads
	 * still being tracked.
	 */
	private List threads = null;

	public void addReplicationPair(CoreReplicationProducer producer, CoreReplicationConsumer consumer, LongOperationInteractionInterface feedback) {
		addReplicationPairHelper(producer, consumer, feedback);
	}

	public void addReplicationPair(EventReplicationProducer producer, EventReplicationConsumer consumer, LongOperationInteractionInterface feedback) {
		addReplicationPairHelper(producer, consumer, feedback);
	}

	public void addReplicationPair(TrendReplicationProducer producer, TrendReplicationConsumer consumer, LongOperationInteractionInterface feedback) {
		addReplicationPairHelper(producer, consumer, feedback);
	}

	public void addReplicationPair(AuditReplicationProducer producer, AuditReplicationConsumer consumer, LongOperationInteractionInterface feedback) {
		addReplicationPairHelper(producer, consumer, feedback);
	}

	public void startReplication() {
		if (threads != null) throw new UnsupportedOperationException("Cannot reuse a replication worker");

		final int numPairs = producers.size();
		threads = new ArrayList(numPairs);
		for (int i=0; i<numPairs; i++) {
			// Producers must extend BaseReplicationProducer, as the file producers do, or this
			// cast throws ClassCastException.
			final BaseReplicationProducer producer = (BaseReplicationProducer) producers.get(i);
			final BaseReplicationConsumer consumer = (BaseReplicationConsumer) consumers.get(i);
			final LongOperationInteractionInterface feedback = (LongOperationInteractionInterface) feedbacks.get(i);

			final Thread repThread = new ReplicationThread("Replication helper thread " + i, producer, consumer, feedback);
			repThread.start();
			threads.add(repThread);
		}

	}

	public void waitForDone() throws Exception {
		// pollIfDone joins every thread, so the first call blocks until all threads have ended or
		// one has reported an error.
		while (!pollIfDone()) {
			Thread.sleep(50);
        }
	}

	/**
	 * Must follow startReplication, since threads is null before it. Threads are joined in start
	 * order; once joined, a thread has ended, so its recorded exception is visible and the thread
	 * is removed from the list.
	 */
	public boolean pollIfDone() throws Exception {
		final Iterator it = threads.iterator();
		while (it.hasNext()) {
			final ReplicationThread thread = (ReplicationThread) it.next();
			thread.join();
			if (thread.exception != null) {
				throw thread.exception;
			}
			if (!thread.isAlive()) {
				it.remove();
			}
		}
		return threads.isEmpty();
	}

	@SuppressWarnings({"unchecked"})
	private void addReplicationPairHelper(Object producer, Object consumer, Object feedback) {
		if (threads != null) throw new UnsupportedOperationException("Cannot add replication pairs after the replication has been started");
		producers.add(producer);
		consumers.add(consumer);
		feedbacks.add(feedback);
	}

	private static final class ReplicationThread extends Thread {
		private final BaseReplicationProducer producer;
		private final BaseReplicationConsumer consumer;
		private final LongOperationInteractionInterface feedback;
		/**
		 * Written by this thread and read by pollIfDone after join, which makes the write visible
		 * to the reader.
		 */
		public Exception exception;

		private ReplicationThread(String name, BaseReplicationProducer producer, BaseReplicationConsumer consumer, LongOperationInteractionInterface feedback) {
			super(name);
			this.producer = producer;
			this.consumer = consumer;
			this.feedback = feedback;
		}

		public void run() {
			try {
				// The producer's type picks the typed replicateTo. The consumer cast cannot
				// mismatch, because each addReplicationPair overload accepts only a matching pair
				// of kinds.
				if (producer instanceof CoreReplicationProducer) {
					((CoreReplicationProducer) producer).replicateTo((CoreReplicationConsumer) consumer, feedback);
				} else if (producer instanceof EventReplicationProducer) {
					((EventReplicationProducer) producer).replicateTo((EventReplicationConsumer) consumer, feedback);
				} else if (producer instanceof TrendReplicationProducer) {
					((TrendReplicationProducer) producer).replicateTo((TrendReplicationConsumer) consumer, feedback);
				} else if (producer instanceof AuditReplicationProducer) {
					((AuditReplicationProducer) producer).replicateTo((AuditReplicationConsumer) consumer, feedback);
				}
			} catch (Exception e) {
				// Errors raised after the user cancelled are dropped, so a cancelled run reports
				// no error.
				if (!feedback.hasCancelled()) {
					if (trace.on) trace.error("Error when replicating database: ", e);
					exception = e;
				}
			}
		}
	}
}
