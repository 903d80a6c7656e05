/*
 * An empty Runnable; running it performs no action at all.
 */
package com.selvorix.mayhem.engine;

final class UnusedAdTask implements Runnable {
	public final void run(){}
}
