package com.selvorix.mayhem.engine;

/**
 * Does nothing when run.
 */
final class EmptyTaskThree implements Runnable {
	public final void run(){}
}
