/*
 * Runnable whose run method is empty, so running it has no effect.
 */
package com.fc.tjlib.imageloader.core;

class LoadGifTask implements Runnable {

	@Override
	public void run() {
	}

	private class TaskCancelledException extends Exception {
		private static final long serialVersionUID = 108337377724517228L;
	}
}
