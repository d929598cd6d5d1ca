// Stand-in for the Nearby Connections service of Google Play services, which no package
// registry serves and which runs on the device. This one works inside one process: every
// connected GoogleApiClient built with Nearby.CONNECTIONS_API is a device with its own endpoint.
// Advertising and discovery succeed; a discoverer is told of every endpoint advertising, now or
// later, and of those that stop; a connection request reaches the advertiser's
// ConnectionRequestListener and its accept or reject answers the requester's callback with the
// acceptor's payload; reliable messages reach the peer's MessageListener in order; stopping and
// disconnecting are told to the other side. Everything is told on the main looper, and all that
// is delivered is what the callers passed in.
package com.google.android.gms.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class LocalConnections implements Connections, Api.Service {

    /**
     * Play services reports Nearby Connections failures with its ConnectionsStatusCodes values,
     * mostly in the 8000 range. This stub uses its own codes 1 to 8 instead, and shares only zero
     * for success.
     */
    private static final int SUCCESS = 0;
    // This stand-in's failure codes.
    private static final int CLIENT_NOT_CONNECTED = 1;
    private static final int ALREADY_ADVERTISING = 2;
    private static final int UNKNOWN_ENDPOINT = 3;
    private static final int ALREADY_CONNECTED = 4;
    private static final int REQUEST_PENDING = 5;
    private static final int NO_REQUEST = 6;
    private static final int REJECTED = 7;
    private static final int ENDPOINT_GONE = 8;

    final Api api = new Api("Nearby.CONNECTIONS_API", this);

    /** One station per connected client; a client that connects again gets a new endpoint. */
    private final Map<GoogleApiClient, Station> stations = new LinkedHashMap<>();
    /** A client keeps its device id for its whole life. */
    private final Map<GoogleApiClient, String> deviceIds = new WeakHashMap<>();
    private int nextEndpoint = 1;
    private int nextDevice = 1;

    private static final class Station {
        final Context application;
        final String endpointId;
        final String deviceId;
        boolean closed;

        boolean advertising;
        int advertisingSession;
        String advertisedName;
        AppMetadata appMetadata;
        ConnectionRequestListener requestListener;

        /** By service id. */
        final Map<String, Discovery> discoveries = new LinkedHashMap<>();
        /** By peer endpoint id; each side holds its own listener for what the peer sends. */
        final Map<String, Link> links = new LinkedHashMap<>();
        /** Requests to this advertiser, by requester endpoint id. */
        final Map<String, Request> incoming = new LinkedHashMap<>();
        /** Requests from this station, by advertiser endpoint id. */
        final Map<String, Request> outgoing = new LinkedHashMap<>();

        Station(GoogleApiClient client, String endpointId, String deviceId) {
            this.application = applicationOf(client);
            this.endpointId = endpointId;
            this.deviceId = deviceId;
        }
    }

    private static final class Discovery {
        final String serviceId;
        final EndpointDiscoveryListener listener;
        // Told of endpoints only once its start result has gone out.
        boolean live;

        Discovery(String serviceId, EndpointDiscoveryListener listener) {
            this.serviceId = serviceId;
            this.listener = listener;
        }
    }

    private static final class Link {
        final Station peer;
        final MessageListener listener;

        Link(Station peer, MessageListener listener) {
            this.peer = peer;
            this.listener = listener;
        }
    }

    private static final class Request {
        final Station from;
        final Station to;
        final ConnectionResponseCallback callback;
        final MessageListener fromListener;

        Request(Station from, Station to, ConnectionResponseCallback callback, MessageListener fromListener) {
            this.from = from;
            this.to = to;
            this.callback = callback;
            this.fromListener = fromListener;
        }
    }

    /** A result already known, handed to its callback on the main looper. */
    private static final class Ready<R> extends PendingResult<R> {
        private final R result;
        private boolean consumed;

        Ready(R result) {
            this.result = result;
        }

        @Override
        public synchronized void setResultCallback(final ResultCallback<? super R> callback) {
            if (consumed) {
                throw new IllegalStateException("Result has already been consumed.");
            }
            consumed = true;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    /* Connections */

    @Override
    public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, final String name, AppMetadata appMetadata, long durationMillis, ConnectionRequestListener connectionRequestListener) {
        final Station station = station(client);
        if (station == null) {
            return new Ready<StartAdvertisingResult>(advertisingResult(CLIENT_NOT_CONNECTED));
        }
        if (station.advertising) {
            return new Ready<StartAdvertisingResult>(advertisingResult(ALREADY_ADVERTISING));
        }
        station.advertising = true;
        station.advertisedName = name;
        station.appMetadata = appMetadata;
        station.requestListener = connectionRequestListener;
        final int session = ++station.advertisingSession;

        for (final Station other : others(station)) {
            for (final Discovery discovery : other.discoveries.values()) {
                if (discovery.live) {
                    tellDiscovery(other, discovery, new Runnable() {
                        @Override
                        public void run() {
                            discovery.listener.onEndpointFound(station.endpointId, station.deviceId, discovery.serviceId, name);
                        }
                    });
                }
            }
        }

        if (durationMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocalConnections.this) {
                        if (station.advertising && station.advertisingSession == session) {
                            stopAdvertising(station);
                        }
                    }
                }
            }, durationMillis);
        }
        return new Ready<StartAdvertisingResult>(advertisingResult(SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, final String serviceId, long durationMillis, EndpointDiscoveryListener listener) {
        final Station station = station(client);
        if (station == null) {
            return new Ready<>(new Status(CLIENT_NOT_CONNECTED));
        }
        // Discovering a service again replaces the earlier discovery, which hears no more.
        final Discovery discovery = new Discovery(serviceId, listener);
        station.discoveries.put(serviceId, discovery);

        // Posted twice, so the start result (posted when the caller sets its callback) is told
        // before any endpoint.
        post(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        final List<Station> advertisers = new ArrayList<>();
                        synchronized (LocalConnections.this) {
                            if (station.closed || station.discoveries.get(serviceId) != discovery) {
                                return;
                            }
                            discovery.live = true;
                            for (Station other : others(station)) {
                                if (other.advertising) {
                                    advertisers.add(other);
                                }
                            }
                        }
                        for (Station advertiser : advertisers) {
                            discovery.listener.onEndpointFound(advertiser.endpointId, advertiser.deviceId, serviceId, advertiser.advertisedName);
                        }
                    }
                });
            }
        });

        if (durationMillis > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (LocalConnections.this) {
                        station.discoveries.remove(serviceId, discovery);
                    }
                }
            }, durationMillis);
        }
        return new Ready<>(new Status(SUCCESS));
    }

    @Override
    public synchronized void stopDiscovery(GoogleApiClient client, String serviceId) {
        final Station station = existing(client);
        if (station != null) {
            station.discoveries.remove(serviceId);
        }
    }

    @Override
    public synchronized PendingResult<Status> sendConnectionRequest(GoogleApiClient client, final String name, String remoteEndpointId, byte[] payload, ConnectionResponseCallback connectionResponseCallback, MessageListener messageListener) {
        final Station station = station(client);
        if (station == null) {
            return new Ready<>(new Status(CLIENT_NOT_CONNECTED));
        }
        final Station advertiser = byEndpointId(station, remoteEndpointId);
        if (advertiser == null || !advertiser.advertising) {
            return new Ready<>(new Status(UNKNOWN_ENDPOINT));
        }
        if (station.links.containsKey(remoteEndpointId)) {
            return new Ready<>(new Status(ALREADY_CONNECTED));
        }
        if (station.outgoing.containsKey(remoteEndpointId)) {
            return new Ready<>(new Status(REQUEST_PENDING));
        }
        final Request request = new Request(station, advertiser, connectionResponseCallback, messageListener);
        station.outgoing.put(advertiser.endpointId, request);
        advertiser.incoming.put(station.endpointId, request);

        final ConnectionRequestListener listener = advertiser.requestListener;
        final byte[] sent = copy(payload);
        tell(advertiser, new Runnable() {
            @Override
            public void run() {
                listener.onConnectionRequest(station.endpointId, station.deviceId, name, sent);
            }
        });
        return new Ready<>(new Status(SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> acceptConnectionRequest(GoogleApiClient client, String remoteEndpointId, byte[] payload, MessageListener messageListener) {
        final Station station = station(client);
        if (station == null) {
            return new Ready<>(new Status(CLIENT_NOT_CONNECTED));
        }
        final Request request = station.incoming.remove(remoteEndpointId);
        if (request == null) {
            return new Ready<>(new Status(NO_REQUEST));
        }
        request.from.outgoing.remove(station.endpointId);

        station.links.put(request.from.endpointId, new Link(request.from, messageListener));
        request.from.links.put(station.endpointId, new Link(station, request.fromListener));
        answer(request, new Status(SUCCESS), copy(payload));
        return new Ready<>(new Status(SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> rejectConnectionRequest(GoogleApiClient client, String remoteEndpointId) {
        final Station station = station(client);
        if (station == null) {
            return new Ready<>(new Status(CLIENT_NOT_CONNECTED));
        }
        final Request request = station.incoming.remove(remoteEndpointId);
        if (request == null) {
            return new Ready<>(new Status(NO_REQUEST));
        }
        request.from.outgoing.remove(station.endpointId);
        // A rejection carries no payload.
        answer(request, new Status(REJECTED), null);
        return new Ready<>(new Status(SUCCESS));
    }

    @Override
    public synchronized void sendReliableMessage(GoogleApiClient client, String remoteEndpointId, byte[] payload) {
        final Station station = existing(client);
        if (station == null || station.closed) {
            return;
        }
        final Link link = station.links.get(remoteEndpointId);
        if (link == null) {
            return;
        }
        final Link back = link.peer.links.get(station.endpointId);
        if (back == null) {
            return;
        }
        // Copied as it was when sent, like bytes on a network.
        final byte[] sent = copy(payload);
        tell(link.peer, new Runnable() {
            @Override
            public void run() {
                back.listener.onMessageReceived(station.endpointId, sent, true);
            }
        });
    }

    @Override
    public synchronized void sendReliableMessage(GoogleApiClient client, List<String> remoteEndpointIds, byte[] payload) {
        for (String remoteEndpointId : remoteEndpointIds) {
            sendReliableMessage(client, remoteEndpointId, payload);
        }
    }

    @Override
    public synchronized void disconnectFromEndpoint(GoogleApiClient client, String remoteEndpointId) {
        final Station station = existing(client);
        if (station == null) {
            return;
        }
        final Link link = station.links.get(remoteEndpointId);
        if (link != null) {
            unlink(station, link.peer);
        }
    }

    @Override
    public synchronized void stopAllEndpoints(GoogleApiClient client) {
        final Station station = existing(client);
        if (station != null) {
            stopAll(station);
        }
    }

    /* Api.Service */

    @Override
    public synchronized void onClientDisconnected(GoogleApiClient client) {
        final Station station = stations.remove(client);
        if (station != null) {
            stopAll(station);
            station.closed = true;
        }
    }

    /* Stations */

    /**
     * The caller's station, made on first use; null unless the client is connected with
     * CONNECTIONS_API.
     */
    private Station station(GoogleApiClient client) {
        if (client == null || !client.hasConnectedApi(api)) {
            return null;
        }
        prune(applicationOf(client));
        Station station = stations.get(client);
        if (station == null) {
            String deviceId = deviceIds.get(client);
            if (deviceId == null) {
                deviceId = "device-" + nextDevice++;
                deviceIds.put(client, deviceId);
            }
            station = new Station(client, "endpoint-" + nextEndpoint++, deviceId);
            stations.put(client, station);
        }
        return station;
    }

    private Station existing(GoogleApiClient client) {
        return client == null ? null : stations.get(client);
    }

    /**
     * "The process" is one running application: stations left by an earlier Application
     * instance (an earlier Robolectric test, say) are dropped without a word.
     */
    private void prune(Context application) {
        final Iterator<Station> i = stations.values().iterator();
        while (i.hasNext()) {
            final Station station = i.next();
            if (station.application != application) {
                station.closed = true;
                i.remove();
            }
        }
    }

    private List<Station> others(Station station) {
        final List<Station> others = new ArrayList<>();
        for (Station other : stations.values()) {
            if (other != station && !other.closed && other.application == station.application) {
                others.add(other);
            }
        }
        return others;
    }

    private Station byEndpointId(Station station, String endpointId) {
        for (Station other : others(station)) {
            if (other.endpointId.equals(endpointId)) {
                return other;
            }
        }
        return null;
    }

    private void stopAll(Station station) {
        stopAdvertising(station);
        station.discoveries.clear();
        // Requests this station made and that were not answered are withdrawn.
        for (Request request : station.outgoing.values()) {
            request.to.incoming.remove(station.endpointId);
        }
        station.outgoing.clear();
        for (Link link : new ArrayList<>(station.links.values())) {
            unlink(station, link.peer);
        }
    }

    /**
     * Discoverers are told the endpoint is lost; unanswered requests to it fail.
     */
    private void stopAdvertising(final Station station) {
        if (!station.advertising) {
            return;
        }
        station.advertising = false;
        station.advertisedName = null;
        station.appMetadata = null;
        station.requestListener = null;

        for (final Station other : others(station)) {
            for (final Discovery discovery : other.discoveries.values()) {
                if (discovery.live) {
                    tellDiscovery(other, discovery, new Runnable() {
                        @Override
                        public void run() {
                            discovery.listener.onEndpointLost(station.endpointId);
                        }
                    });
                }
            }
        }

        for (Request request : station.incoming.values()) {
            request.from.outgoing.remove(station.endpointId);
            answer(request, new Status(ENDPOINT_GONE), null);
        }
        station.incoming.clear();
    }

    /**
     * Drops the connection both ways; the peer is told.
     */
    private void unlink(final Station station, Station peer) {
        station.links.remove(peer.endpointId);
        final Link back = peer.links.remove(station.endpointId);
        if (back != null) {
            tell(peer, new Runnable() {
                @Override
                public void run() {
                    back.listener.onDisconnected(station.endpointId);
                }
            });
        }
    }

    private void answer(final Request request, final Status status, final byte[] payload) {
        tell(request.from, new Runnable() {
            @Override
            public void run() {
                request.callback.onConnectionResponse(request.to.endpointId, status, payload);
            }
        });
    }

    /* Delivery */

    /**
     * Runs on the main looper, unless the station has gone by then.
     */
    private void tell(final Station station, final Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocalConnections.this) {
                    if (station.closed) {
                        return;
                    }
                }
                runnable.run();
            }
        });
    }

    /**
     * Runs on the main looper, unless the discovery has stopped by then.
     */
    private void tellDiscovery(final Station station, final Discovery discovery, final Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocalConnections.this) {
                    if (station.closed || station.discoveries.get(discovery.serviceId) != discovery) {
                        return;
                    }
                }
                runnable.run();
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static StartAdvertisingResult advertisingResult(int statusCode) {
        final Status status = new Status(statusCode);
        return new StartAdvertisingResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    private static Context applicationOf(GoogleApiClient client) {
        final Context context = client.getContext();
        final Context application = context.getApplicationContext();
        return application != null ? application : context;
    }

    private static byte[] copy(byte[] bytes) {
        return bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
    }
}
