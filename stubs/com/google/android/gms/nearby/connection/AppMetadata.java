// Stand-in for Google Play services' Nearby AppMetadata, which no package registry serves: the
// apps an advertisement names. The in-process stand-in keeps it with the advertisement.
package com.google.android.gms.nearby.connection;

import java.util.ArrayList;
import java.util.List;

public final class AppMetadata {

    private final List<AppIdentifier> appIdentifiers;

    public AppMetadata(List<AppIdentifier> appIdentifiers) {
        this.appIdentifiers = new ArrayList<>(appIdentifiers);
    }

    @Override
    public String toString() {
        return "AppMetadata" + appIdentifiers;
    }
}
