// Stand-in for the AppBrain SDK (an ad service that cannot be had here): the offer and app wall
// calls return without showing anything.
package com.appbrain.a;

import android.content.Context;

public final class bl {
    private static final bl instance = new bl();

    public static bl a() {
        return instance;
    }

    public void b(Context context) {
    }
}
