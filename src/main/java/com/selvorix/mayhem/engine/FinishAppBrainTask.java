/*
 * If AdManager is ready, makes two AppBrain calls with the activity; it then finishes the activity
 * in every case.
 */
package com.selvorix.mayhem.engine;

import com.appbrain.a.bl;
import com.appbrain.e_2;

final class FinishAppBrainTask implements Runnable {
	public final void run() {
		if(AdManager.isReady()) {
			e_2.a();
			bl.a().b(GameContext.activity);
		}
		GameContext.activity.finish();
	}
}
