// Stand-in for Google Play services (a sign-in service that cannot be had here): names an API a
// client is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
