// Stand-in for Google Play services' Nearby AppIdentifier, which no package registry serves: an
// app, by package name, named in an advertisement's AppMetadata.
package com.google.android.gms.nearby.connection;

public final class AppIdentifier {

    private final String identifier;

    public AppIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
