/*
 * Only offer is changed; every other deque operation keeps LinkedBlockingDeque's own behaviour.
 */
package com.mirarex.pbandroid.util;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The bounded work queue of the image thread pools. When it is full, the oldest waiting task is
 * dropped to make room for the newest, so the pool never rejects work and the images asked for
 * last (those on screen) are still loaded.
 */
public class DynamicBlockingQueue<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = 1L;

	public DynamicBlockingQueue(int capacity) {
		super(capacity);
	}

	@Override
	public synchronized boolean offer(E e) {
		// When the queue is full, the head is dropped and the insert is retried until it fits. The
		// constructor rejects a capacity below 1, so there is always room after a drop.
		while (!super.offerLast(e)) {
			pollFirst();
		}
		return true;
	}
}
