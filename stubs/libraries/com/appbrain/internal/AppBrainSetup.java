// Stand-in for the AppBrain SDK (an ad service that cannot be had here): keeps the id it is given.
package com.appbrain.internal;

public final class AppBrainSetup {
    private static final AppBrainSetup instance = new AppBrainSetup();
    private String id;

    public static AppBrainSetup getInstance() {
        return instance;
    }

    public void setId(String id) {
        this.id = id;
    }
}
