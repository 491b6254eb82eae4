/*
 * Bounded blocking queue shared by producer and consumer threads, with two stop flags. mustStop
 * tells consumers to quit at once. mayStop lets them quit only once the queue has drained.
 */
package com.dalralin.backup.server.task.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProducerConsumerQueue {
	public ProducerConsumerQueue(int capacity) {
		super();
		mayStop = new AtomicBoolean(false);
		mustStop = new AtomicBoolean(false);
		queue = new LinkedBlockingQueue<Object>(capacity);
	}

	public boolean mayStop() {
		return mayStop.get();
	}

	public void setMayStop(boolean mayStop) {
		this.mayStop.set(mayStop);
	}

	/**
	 * Waits up to timeout milliseconds and returns null if nothing arrived, so a consumer should
	 * recheck consumerShouldStop instead of treating null as the end.
	 */
	public Object poll(long timeout) throws InterruptedException {
		return queue.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns false, and does not queue the item, when the queue stayed full for the whole
	 * timeout.
	 */
	public boolean offer(Object item, long timeout) throws InterruptedException {
		return queue.offer(item, timeout, TimeUnit.MILLISECONDS);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	/**
	 * && binds tighter than ||, so this reads as mustStop, or both mayStop and an empty queue.
	 */
	public boolean consumerShouldStop() {
		return mustStop() || mayStop() && isEmpty();
	}

	public boolean mustStop() {
		return mustStop.get();
	}

	public void setMustStop(boolean mustStop) {
		this.mustStop.set(mustStop);
	}

	private BlockingQueue queue = null;

	private AtomicBoolean mayStop;

	private AtomicBoolean mustStop;
}
