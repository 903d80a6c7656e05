// Stand-in for the AppBrain SDK (an ad service that cannot be had here): preparing an offer shows
// nothing.
package com.appbrain;

public final class e_2 {
    public static void a() {
    }
}
