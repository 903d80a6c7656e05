// Stand-in for the AppBrain SDK (an ad service that cannot be had here): initialising does nothing.
package com.appbrain;

import android.content.Context;

public final class AppBrain {
    public static void init(Context context) {
    }
}
