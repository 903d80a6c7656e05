/*
 * A Runnable with an empty run method; posting it has no effect.
 */
package com.selvorix.mayhem.engine;

final class MenuReturnAdTask implements Runnable {
	public final void run(){}
}
