/*
 * Opens RateHelper's market intent through MainActivity.instance; RateHelper posts it to the UI
 * thread.
 */
package com.selvorix.mayhem.engine;

import com.selvorix.mayhem.MainActivity;

final class RateRunnable implements Runnable {
    @Override
    public final void run() {
        MainActivity.instance.startActivity(RateHelper.marketIntent);
    }
}
