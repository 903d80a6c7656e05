package com.selvorix.mayhem.engine;

/**
 * Does nothing when run.
 */
final class EmptyTaskOne implements Runnable {
	public final void run(){}
}
