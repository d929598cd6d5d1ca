// Stand-in for Google Play services' Nearby Connections API (the old, pre-2017 one), which no
// package registry serves: the calls and listener types NearbyGame and SpadesGame use. The
// in-process service behind it is Nearby.Connections.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public interface Connections {

    /**
     * Told on the advertiser of a connection request; answer it with acceptConnectionRequest or
     * rejectConnectionRequest.
     */
    interface ConnectionRequestListener {
        void onConnectionRequest(String remoteEndpointId, String remoteDeviceId, String remoteEndpointName, byte[] payload);
    }

    /**
     * Told on the requester of the advertiser's answer, with the payload the acceptor gave.
     */
    interface ConnectionResponseCallback {
        void onConnectionResponse(String remoteEndpointId, Status status, byte[] payload);
    }

    /**
     * Told of messages from a connected endpoint, in order, and of that endpoint going away.
     */
    interface MessageListener {
        void onMessageReceived(String remoteEndpointId, byte[] payload, boolean isReliable);

        void onDisconnected(String remoteEndpointId);
    }

    /**
     * Told of endpoints that advertise while discovering, and of those that stop.
     */
    interface EndpointDiscoveryListener {
        void onEndpointFound(String endpointId, String deviceId, String serviceId, String endpointName);

        void onEndpointLost(String endpointId);
    }

    interface StartAdvertisingResult {
        Status getStatus();
    }

    /**
     * durationMillis 0 advertises until stopped.
     */
    PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name, AppMetadata appMetadata, long durationMillis, ConnectionRequestListener connectionRequestListener);

    /**
     * durationMillis 0 discovers until stopped.
     */
    PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId, long durationMillis, EndpointDiscoveryListener listener);

    void stopDiscovery(GoogleApiClient client, String serviceId);

    PendingResult<Status> sendConnectionRequest(GoogleApiClient client, String name, String remoteEndpointId, byte[] payload, ConnectionResponseCallback connectionResponseCallback, MessageListener messageListener);

    PendingResult<Status> acceptConnectionRequest(GoogleApiClient client, String remoteEndpointId, byte[] payload, MessageListener messageListener);

    PendingResult<Status> rejectConnectionRequest(GoogleApiClient client, String remoteEndpointId);

    void sendReliableMessage(GoogleApiClient client, String remoteEndpointId, byte[] payload);

    void sendReliableMessage(GoogleApiClient client, List<String> remoteEndpointIds, byte[] payload);

    void disconnectFromEndpoint(GoogleApiClient client, String remoteEndpointId);

    /**
     * Stops advertising and discovery and drops every connected endpoint.
     */
    void stopAllEndpoints(GoogleApiClient client);
}
