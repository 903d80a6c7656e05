/*
 * Makes the same two AppBrain calls with the activity, without checking AdManager readiness.
 */
package com.selvorix.mayhem.engine;

import com.appbrain.a.bl;
import com.appbrain.e_2;

final class ShowAppBrainTask implements Runnable {
	public final void run() {
		e_2.a();
		bl.a().b(GameContext.activity);
	}
}
