// Stand-in for Google Play services' Nearby entry point, which no package registry serves:
// CONNECTIONS_API to build a GoogleApiClient with, and Connections, the in-process Nearby
// Connections service (LocalConnections).
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;

public final class Nearby {

    private static final LocalConnections SERVICE = new LocalConnections();

    public static final Api CONNECTIONS_API = SERVICE.api;

    public static final Connections Connections = SERVICE;

    private Nearby() {
    }
}
