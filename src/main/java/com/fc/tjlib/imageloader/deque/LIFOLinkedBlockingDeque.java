/*
 * Only offer is overridden, so add and put still insert at the tail as in LinkedBlockingDeque.
 */
package com.fc.tjlib.imageloader.deque;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A deque whose offer puts at the head, so the executor takes the newest task first.
 */
public class LIFOLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {

	private static final long serialVersionUID = -4114786347960826192L;

	@Override
	public boolean offer(T e) {
		return super.offerFirst(e);
	}
}
