package com.selvorix.mayhem.engine;

/**
 * Does nothing when run.
 */
final class EmptyTaskTwo implements Runnable {
	public final void run(){}
}
