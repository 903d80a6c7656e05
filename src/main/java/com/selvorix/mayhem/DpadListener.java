/*
 * Forwards on-screen d-pad events to the activity's touch state, so a move passes its horizontal
 * and vertical direction and a release clears both to zero.
 */
package com.selvorix.mayhem;

import com.selvorix.mayhem.level.DPadListener;

final class DpadListener implements DPadListener {
    final MainActivity activity;
    
    DpadListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onRelease() {
        this.activity.touchState.updateDirection(0, 0);
    }

    @Override
    public final void onMove(int hDir, int vDir) {
        this.activity.touchState.updateDirection(hDir, vDir);
    }
}
