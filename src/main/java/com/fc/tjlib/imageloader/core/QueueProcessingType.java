/*
 * Selects the order in which the fixed pool's queue hands out tasks: first-in-first-out or
 * last-in-first-out.
 */
package com.fc.tjlib.imageloader.core;

public enum QueueProcessingType {

	FIFO,LIFO

}
