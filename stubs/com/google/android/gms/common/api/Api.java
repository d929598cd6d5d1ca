// Stand-in for Google Play services' Api (common API), which no package registry serves: a
// service a GoogleApiClient is built with (Nearby.CONNECTIONS_API). The stand-in service is told
// when a client that uses it disconnects, so it can tell that client's peers.
package com.google.android.gms.common.api;

public final class Api {

    /**
     * The stand-in service behind an Api.
     */
    public interface Service {
        void onClientDisconnected(GoogleApiClient client);
    }

    private final String name;
    private final Service service;

    public Api(String name, Service service) {
        this.name = name;
        this.service = service;
    }

    void onClientDisconnected(GoogleApiClient client) {
        service.onClientDisconnected(client);
    }

    @Override
    public String toString() {
        return name;
    }
}
