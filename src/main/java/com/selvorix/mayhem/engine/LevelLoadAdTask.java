/*
 * A Runnable whose run method is empty, so executing it changes nothing.
 */
package com.selvorix.mayhem.engine;

final class LevelLoadAdTask implements Runnable {
	public final void run(){}
}
