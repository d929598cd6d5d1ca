/*
 * Runs a group game over Nearby Connections: one device advertises as host and the others discover
 * it and connect. The host keeps the player list and relays seat changes and new names to every
 * endpoint. Clients send only to the host. Messages that arrive while one is still being handled
 * wait in a FIFO queue. Each handler must call endMessage() on every path, which frees the next
 * queued message. Subclasses supply the seat rules, the capacity, the advertising namespace, the
 * player name and the stored user position.
 */
package com.obvaren.sourcandy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;
import com.obvaren.sourcandy.utils.SourMap;

import java.util.ArrayList;
import java.util.List;

public abstract class NearbyGame extends GameController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Connections.ConnectionRequestListener, Connections.MessageListener, Connections.EndpointDiscoveryListener, AdapterView.OnItemClickListener {
    /**
     * Run type for group play. onInitialize builds the Nearby client and adds the local player
     * only when isRunType(GROUP_PLAY) holds, so in other run types googleApiClient stays null.
     */
    public final static byte GROUP_PLAY = 0x02;

    /**
     * Checked in order by isConnectedToNetwork(). One connected or connecting network of either
     * type is enough.
     */
    private static int[] NETWORK_TYPES = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET };

    private GoogleApiClient googleApiClient;

    /**
     * Set true only by onAdvertisingSuccess. Cleared by advertising failure, stopAdvertising and
     * discovery success. It decides which sendMessage and messageAll paths actually send anything.
     */
    private boolean isHost;

    /**
     * Set on the client side when a connection request to a host succeeds. It is the destination
     * for client-to-host sends and the key getHostClient() uses to find the host's entry.
     */
    private String hostEndPointId;

    /**
     * Holds the local player first, added by name in onInitialize, then remote entries. On the
     * host there is one entry per accepted endpoint. On a client it holds the host plus names
     * relayed through ADD_CLIENT.
     */
    private final ArrayList<Client> clients = new ArrayList<Client>();

    private DiscoveryAdapter discoveryAdapter;
    private EditText createGroupInput;
    private Dialog createGroupDialog;
    private Dialog discoveryDialog;

    /**
     * True from the start of a handled message until endMessage(). While it is true, newly
     * received messages are queued in messageStack instead of being handled.
     */
    private boolean isProcessingMessage;
    private List<FullMessage> messageStack = new ArrayList<FullMessage>();

    protected final void disconnect(String endPointId)
    {
        Nearby.Connections.disconnectFromEndpoint(googleApiClient, endPointId);
    }

    /**
     * Dropping the host role through stopAdvertising() also stops all endpoints and starts
     * discovery again.
     */
    protected void onAdvertisingFailed(Connections.StartAdvertisingResult result)
    {
        isHost = false;
        stopAdvertising();
    }

    protected void onAdvertisingSuccess(Connections.StartAdvertisingResult result)
    {
        isHost = true;
    }

    protected void onConnectToFailed(Status status, String remoteEndpointName)
    {
        Toast.makeText(this, "Failed to connect to: " + remoteEndpointName, Toast.LENGTH_SHORT).show();
    }

    protected void onConnectToSuccess(Status status, String remoteEndpointName, byte[] connectionResponse)
    {
        Toast.makeText(this, remoteEndpointName + " has join.", Toast.LENGTH_SHORT).show();
    }

    /**
     * SIT_CLIENT payloads start with the seat byte. Messages from the host add the player's name
     * after that byte, because clients receive a null sender. STAND carries just the name and
     * ADD_CLIENT carries a name to add. Example: the host seating "ab" at seat 3 broadcasts the
     * bytes [3, 'a', 'b'].
     */
    protected void onMessageReceived(Client client, Message message, boolean isReliable)
    {
        // Marks the controller busy so the endpoint-level onMessageReceived queues anything
        // arriving before endMessage().
        isProcessingMessage = true;

        byte[] content = message.getMessage();
        if (message.is(Message.Subject.SIT_CLIENT)) {
            if (content == null || content.length == 0) {
                this.endMessage();
                return;
            }
            byte position = content[0];
            // On a client the sender is always the host, so the seated player is looked up by the
            // name in bytes 1 onward.
            if (!isHost) {
                byte[] clientName = new byte[content.length - 1];
                System.arraycopy(content, 1, clientName, 0, clientName.length);
                client = this.getClientByName(new String(clientName));
            }

            if (client == null) {
                this.endMessage();
                return;
            }

            // Only the host validates. A taken seat is refused silently, and a client changing
            // seats is first stood up and the STAND is broadcast.
            if (isHost) {
                if (isSeatTaken(position)) {
                    this.endMessage();
                    return;
                }
                if (client.isSeated()) {
                    stand(client, client.getPosition());
                    messageAll(new Message(Message.Subject.STAND, client.name));
                }
            }

            sit(client, position);
            // The host echoes the accepted seat to every endpoint in the same layout it received:
            // seat byte followed by the name bytes.
            if (isHost) {
                byte[] clientName = client.name.getBytes();
                byte[] bytesToSend = new byte[clientName.length + 1];
                bytesToSend[0] = position;
                System.arraycopy(clientName, 0, bytesToSend, 1, clientName.length);
                messageAll(new Message(Message.Subject.SIT_CLIENT, bytesToSend));
            }

            this.endMessage();
        } else if (message.is(Message.Subject.ADD_CLIENT)) {
            this.addClient(new String(content));
            this.endMessage();
        } else if (message.is(Message.Subject.STAND)) {
            if (!isHost) {
                // A host uses the sender resolved from the endpoint. A client resolves the player
                // from the name in the payload.
                client = content != null ? this.getClientByName(new String(content)) : null;
            }

            if (client == null) {
                this.endMessage();
                return;
            }

            stand(client, client.getPosition());
            if (isHost()) {
                messageAll(new Message(Message.Subject.STAND, client.name));
            }

            this.endMessage();
        }
    }

    /**
     * Sends the local player's name as the request payload. On success the host's endpoint becomes
     * hostEndPointId and the host is added as a client, named from the accept payload the host
     * returns via getConnectionRequestPayload().
     */
    protected final void connectTo(final String endpointId, final String deviceId)
    {
        Nearby.Connections.sendConnectionRequest(this.googleApiClient, null, endpointId, Message.create(Message.Subject.ADD_CLIENT, getPlayerName()), new Connections.ConnectionResponseCallback() {
            @Override
            public void onConnectionResponse(String remoteEndpointId, Status status, byte[] payload) {
                String hostName = getHostNameFromPayload(payload);
                if (status.isSuccess()) {
                    hostEndPointId = endpointId;
                    addClient(hostName, endpointId, deviceId);

                    onConnectToSuccess(status, hostName, payload);
                } else {
                    onConnectToFailed(status, hostName);
                }
            }
        }, this);
    }

    /**
     * ConnectionRequestListener
     */
    @Override
    public final void onConnectionRequest(final String remoteEndpointId, final String remoteDeviceId, final String remoteEndpointName, final byte[] payload)
    {
        // Requests are accepted only while this device is advertising and isFull() is false. All
        // others are rejected.
        if (isHost() && !this.isFull()) {
            Nearby.Connections.acceptConnectionRequest(this.googleApiClient, remoteEndpointId, getConnectionRequestPayload(), this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // The request payload is the ADD_CLIENT message built in connectTo, so its
                    // content is the requester's player name.
                    Message message = new Message(payload);
                    String clientRequester = new String(message.getMessage());
                    if (status.isSuccess()) {
                        addClient(clientRequester, remoteEndpointId, remoteDeviceId);
                        // Announces the newcomer to every other endpoint. The newcomer's own
                        // endpoint is excluded.
                        messageAll(new Message(Message.Subject.ADD_CLIENT, clientRequester), remoteEndpointId);
                        // Then sends the newcomer every known name except the host's own player
                        // and the newcomer's.
                        for(Client client : clients) {
                            if(!client.name.equals(getPlayerName()) && !remoteEndpointId.equals(client.endpointId)) {
                                sendMessage(getClientByEndpointId(remoteEndpointId), new Message(Message.Subject.ADD_CLIENT, client.name));
                            }
                        }

                        onConnectToSuccess(status, clientRequester, payload);
                    } else {
                        onConnectToFailed(status, clientRequester);
                    }
                }
            });
        } else {
            Nearby.Connections.rejectConnectionRequest(this.googleApiClient, remoteEndpointId);
        }
    }

    /**
     * OnConnectionFailedListener, ConnectionCallbacks
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onConnected(Bundle bundle) {}

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onDisconnected(String remoteEndpointId) {}

    /**
     * EndpointDiscoveryListener
     */
    @Override
    public void onEndpointFound(String endPointId, String deviceId, String serviceId, String endpointName)
    {
        // The adapter exists only after the first discovery success builds the dialog. Names
        // without the namespace prefix are ignored and the prefix is stripped for display. For
        // example, with namespace "sc:", the name "sc:Lobby" lists as "Lobby".
        if (discoveryAdapter != null) {
            String namespace = getNearbyNamespace();
            if (endpointName != null && endpointName.startsWith(namespace)) {
                discoveryAdapter.add(new Endpoint(endPointId, deviceId, serviceId, extractAdvertisingName(endpointName)));
            }
        }
    }

    @Override
    public void onEndpointLost(String endPointId)
    {
        if (discoveryAdapter != null) {
            Endpoint endpoint = discoveryAdapter.getEndpointByEndpointId(endPointId);
            if (endpoint != null)
                discoveryAdapter.remove(endpoint);
        }
    }

    /**
     * GameController
     */
    @Override
    public void onInitialize(Bundle bundle, SourMap map)
    {
        // The local player is always the first client. It has no endpoint, so messageAll never
        // targets it.
        if(this.isRunType(GROUP_PLAY)) {
            this.googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Nearby.CONNECTIONS_API)
                    .build();

            this.addClient(getPlayerName());
        }

        // A user position of -1 is the unseated value; stand() writes the same -1.
        this.setUserPosition(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Endpoint endpoint = discoveryAdapter.getItem(position);
        if (endpoint != null) {
            // Stopping discovery also dismisses the discovery dialog before the connection request
            // goes out.
            stopDiscovery();
            connectTo(endpoint.endpointId, endpoint.deviceId);
        }
    }

    /**
     * MessageListener
     */
    @Override
    public final void onMessageReceived(String remoteEndpointId, byte[] message, boolean isReliable)
    {
        Message msg = new Message(message);

        // The sender is resolved only on the host. Clients pass null and handlers identify players
        // from the payload instead.
        Client client = null;
        if(this.isHost()) {
            client = this.getClientByEndpointId(remoteEndpointId);
        }

        // When the queue is not empty, the new message joins the back and the head is processed,
        // so arrival order is kept. When the queue is empty but a handler is busy, the message
        // just waits. Otherwise it is handled at once.
        if(!messageStack.isEmpty()) {
            messageStack.add(new FullMessage(client, msg, isReliable));

            this.runMessageStack();
        } else if(isProcessingMessage) {
            messageStack.add(new FullMessage(client, msg, isReliable));
        } else {
            this.onMessageReceived(client, msg, isReliable);
        }
    }

    protected void onNoNetwork()
    {
        Toast.makeText(this, R.string.error_no_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The client exists only in group play, so this null check skips connecting in other run
        // types.
        if(this.googleApiClient != null) {
            this.googleApiClient.connect();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(this.googleApiClient != null && this.googleApiClient.isConnected()) {
            // Passing false stops advertising without restarting discovery, which would otherwise
            // be triggered while the activity is stopping.
            this.stopAdvertising(false);
            this.stopDiscovery();
            this.googleApiClient.disconnect();
        }
    }

    /**
     * The busy flag is cleared first so the next queued message can run. Because runMessageStack
     * calls the handler directly, a backlog drains one message per endMessage() call.
     */
    protected final void endMessage()
    {
        isProcessingMessage = false;

        this.runMessageStack();
    }

    protected final Client getClientByDeviceId(String deviceId)
    {
        // Null or empty ids give null; otherwise the first client with an equal id wins. The same
        // holds for the endpoint and name lookups below.
        if(deviceId != null && !deviceId.isEmpty()) {
            for (Client client : this.clients) {
                if (client.deviceId.equals(deviceId)) {
                    return client;
                }
            }
        }

        return null;
    }

    protected final Client getClientByEndpointId(String endpointId)
    {
        if(endpointId != null && !endpointId.isEmpty()) {
            for (Client client : this.clients) {
                if (client.endpointId.equals(endpointId)) {
                    return client;
                }
            }
        }

        return null;
    }

    protected final Client getClientByName(String name)
    {
        if(name != null && !name.isEmpty()) {
            for (Client client : this.clients) {
                if (client.name.equals(name)) {
                    return client;
                }
            }
        }

        return null;
    }

    protected final Client getClientByPosition(int position)
    {
        for(Client client : clients) {
            if(client.getPosition() == position) {
                return client;
            }
        }

        return null;
    }

    protected final int getClientSize()
    {
        return clients.size();
    }

    protected final List<Client> getClients()
    {
        // ArrayList.clone is shallow: callers can reorder or trim the copy, but the Client objects
        // are the shared ones.
        return (List<Client>)clients.clone();
    }

    /**
     * Sent back when the host accepts a request. Clients decode it with getHostNameFromPayload(),
     * so overriding one requires a matching override of the other.
     */
    protected byte[] getConnectionRequestPayload()
    {
        return this.getPlayerName().getBytes();
    }

    protected final Client getHostClient()
    {
        // Always null on the host. On a client it is the entry whose endpoint matches
        // hostEndPointId.
        if(!this.isHost) {
            for (Client client : this.clients) {
                if (client.endpointId.equals(this.hostEndPointId)) {
                    return client;
                }
            }
        }

        return null;
    }

    protected String getHostNameFromPayload(byte[] payload)
    {
        // Uses the platform default charset, as does getConnectionRequestPayload(), so both ends
        // must share it.
        return new String(payload);
    }

    private String getServiceId()
    {
        return getString(R.string.service_id);
    }

    protected final boolean isConnected()
    {
        return googleApiClient.isConnected();
    }

    protected final boolean isConnectedToNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int networkType : NETWORK_TYPES) {
            NetworkInfo info = connManager.getNetworkInfo(networkType);
            if (info != null && info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public abstract int getUserPosition();

    protected abstract boolean isValidPosition(int position);

    public final boolean isHost()
    {
        return isHost;
    }

    protected abstract boolean isFull();

    protected final boolean isSeatTaken(int position)
    {
        // Only the host tracks seats for this check; on a client it always returns false.
        if(isHost) {
            for (Client client : this.clients) {
                if (client.getPosition() == position) {
                    return true;
                }
            }
        }

        return false;
    }

    protected final void messageAll(Message message, String ignoreEndpoint)
    {
        messageAll(message.toByteArray(), ignoreEndpoint);
    }

    protected final void messageAll(Message.Subject subject, String ignoreEndpoint)
    {
        // A bare subject is sent as a single byte holding its code.
        messageAll(new byte[]{subject.code}, ignoreEndpoint);
    }

    protected final void messageAll(Message message)
    {
        // "" excludes nothing, since empty endpoint ids are never collected.
        messageAll(message, "");
    }

    protected final void messageAll(Message.Subject subject)
    {
        messageAll(subject, "");
    }

    private void messageAll(byte[] message, String ignoreEndpoint)
    {
        // Collects each distinct non-empty endpoint once, skipping ignoreEndpoint. For example,
        // clients on endpoints A, A and B with B ignored give [A].
        ArrayList<String> endpoints = new ArrayList<String>(clients.size());
        for(Client client : clients) {
            String endpointId = client.endpointId;
            if(endpointId != null && !endpointId.isEmpty() && !endpointId.equals(ignoreEndpoint)) {
                if (!endpoints.contains(endpointId)) {
                    endpoints.add(endpointId);
                }
            }
        }


        // Only the host broadcasts; on a client this call sends nothing.
        if(this.isHost && !endpoints.isEmpty()) {
            Nearby.Connections.sendReliableMessage(googleApiClient, endpoints, message);
        }
    }

    protected void onDiscoveryFailed(Status status)
    {
        stopDiscovery();
    }

    protected void onDiscoverySuccess(Status status)
    {
        // Discovering means this device is not a host. The dialog is built once; later successes
        // clear the old list and show it again. Its positive button switches to hosting.
        isHost = false;

        if(this.discoveryDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.discovery_layout, null);
            ListView listView = view.findViewById(android.R.id.list);
            discoveryAdapter = new DiscoveryAdapter(this, R.layout.discovery_list_item);
            listView.setAdapter(discoveryAdapter);
            listView.setOnItemClickListener(this);

            builder.setTitle(R.string.discovery_dialog_title);
            builder.setView(view);
            builder.setPositiveButton(R.string.start_group, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startAdvertising();
                }
            });
            discoveryDialog = builder.create();
            discoveryDialog.show();
        } else {
            discoveryAdapter.clear();
            discoveryDialog.show();
        }
    }

    protected final void sendMessage(Client destination, Message message)
    {
        // Directed sends go host to client only. The overloads without a destination go client to
        // host only. Any other combination sends nothing.
        if(this.isHost) {
            sendMessage(destination.endpointId, message.toByteArray());
        }
    }

    protected final void sendMessage(Client destination, Message.Subject message)
    {
        if(this.isHost) {
            sendMessage(destination.endpointId, message.code);
        }
    }

    protected final void sendMessage(Message message)
    {
        if(!this.isHost) {
            sendMessage(this.hostEndPointId, message.toByteArray());
        }
    }

    protected final void sendMessage(Message.Subject message)
    {
        if(!this.isHost) {
            sendMessage(this.hostEndPointId, message.code);
        }
    }

    /**
     * Varargs lets a single subject code be sent without wrapping it in an array
     */
    private void sendMessage(String destinationEndpointId, byte... message)
    {
        Nearby.Connections.sendReliableMessage(googleApiClient, destinationEndpointId, message);
    }

    protected void sit(Client client, int position)
    {
        // A null client or a position rejected by isValidPosition() is ignored. The local player's
        // seat is mirrored into setUserPosition().
        if(client != null && isValidPosition(position)) {
            if(client.isSeated()) {
                stand(client, client.getPosition());
            }

            if(client.name.equals(this.getPlayerName())) {
                this.setUserPosition(position);
            }

            client.sit(position);
        }
    }

    protected void stand(Client client, int position)
    {
        if(client != null) {
            // Standing the local player resets the stored user position to -1.
            if(client.name.equals(this.getPlayerName())) {
                this.setUserPosition(-1);
            }

            client.stand();
        }
    }

    protected final void startAdvertising()
    {
        // Without Wi-Fi or Ethernet, only onNoNetwork() runs. The name dialog is built once and
        // reused with its input cleared.
        if (!isConnectedToNetwork()) {
            onNoNetwork();
        } else {
            if (this.createGroupDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                createGroupInput = new EditText(this);
                createGroupInput.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setTitle(R.string.advertising_create_dialog_message);
                builder.setView(createGroupInput);
                builder.setPositiveButton(R.string.start_group, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = createGroupInput.getText().toString();
                        // Blank or whitespace-only names do not start advertising.
                        if (!input.isEmpty() && input.trim().length() > 0) {
                            dialog.dismiss();
                            advertiseAs(input);
                        }
                    }
                });
                // Cancelling or dismissing the name dialog falls back to discovery, so the user is
                // always offered one of the two modes.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startDiscovery();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startDiscovery();
                    }
                });

                this.createGroupDialog = builder.show();
            } else {
                createGroupInput.setText("");
                this.createGroupDialog.show();
            }

            // Auto focus and apply text
            createGroupInput.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(createGroupInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected final void startDiscovery()
    {
        if (!isConnectedToNetwork()) {
            onNoNetwork();
        } else {
            long forever = 0L;
            Nearby.Connections.startDiscovery(this.googleApiClient, this.getServiceId(), forever, this)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Results that arrive while isActive() is false are dropped, so no
                            // dialog opens for an inactive screen.
                            if (isActive()) {
                                if (status.isSuccess()) {
                                    onDiscoverySuccess(status);
                                } else {
                                    onDiscoveryFailed(status);
                                }
                            }
                        }
                    });
        }
    }

    protected void stopAdvertising()
    {
        this.stopAdvertising(true);
    }

    protected void stopAdvertising(boolean startDiscovery)
    {
        // stopAllEndpoints also closes existing connections, so every client is dropped along with
        // the host role.
        isHost = false;
        Nearby.Connections.stopAllEndpoints(this.googleApiClient);
        if (this.createGroupDialog != null) {
            this.createGroupDialog.dismiss();
        }

        if(startDiscovery) {
            this.startDiscovery();
        }
    }

    protected final void stopDiscovery()
    {
        Nearby.Connections.stopDiscovery(this.googleApiClient, getServiceId());
        if (this.discoveryDialog != null) {
            this.discoveryDialog.dismiss();
        }
    }

    /**
     * The advertised name is the namespace plus the typed name, which is exactly what
     * onEndpointFound filters on and strips. The metadata names this app's package.
     */
    private void advertiseAs(String nearbyName)
    {
        List<AppIdentifier> identifiers = new ArrayList<AppIdentifier>();
        AppIdentifier appIdentifier = new AppIdentifier(getPackageName());
        identifiers.add(appIdentifier);

        AppMetadata appMetadata = new AppMetadata(identifiers);
        long noConnectionTimeoutMillis = 0L;

        Nearby.Connections.startAdvertising(googleApiClient, bindAdvertisingName(nearbyName), appMetadata, noConnectionTimeoutMillis, this).setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
            @Override
            public void onResult(Connections.StartAdvertisingResult result) {
                if (isActive()) {
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                        onAdvertisingSuccess(result);
                    } else {
                        onAdvertisingFailed(result);
                    }
                }
            }
        });
    }

    private String bindAdvertisingName(String nearby)
    {
        return this.getNearbyNamespace() + nearby;
    }

    private String extractAdvertisingName(String nearby)
    {
        // This is the inverse of bindAdvertisingName: with namespace "sc:", "sc:Lobby" becomes
        // "Lobby". It relies on the prefix check made in onEndpointFound.
        return nearby.substring(this.getNearbyNamespace().length());
    }

    private void runMessageStack()
    {
        if(!messageStack.isEmpty()) {
            // remove(0) takes the oldest message, so the queue is FIFO. Only one message is
            // dispatched per call; the rest wait for the next endMessage().
            FullMessage fullMessage = messageStack.remove(0);
            this.onMessageReceived(fullMessage.client, fullMessage.message, fullMessage.isReliable);
        }
    }

    private void addClient(String name)
    {
        clients.add(new Client(name));
    }

    private void addClient(String name, String endpointId, String deviceId)
    {
        // A device that reconnects keeps its entry and only gets the new endpoint id. New devices
        // are added only while isFull() is false.
        Client client = getClientByDeviceId(deviceId);
        if(client != null) {
            client.endpointId = endpointId;
        } else {
            if(!this.isFull()) {
                clients.add(new Client(name, endpointId, deviceId));
            }
        }
    }

    protected abstract void setUserPosition(int position);

    protected abstract String getNearbyNamespace();

    protected abstract String getPlayerName();

    /**
     * Holds the arguments of a deferred onMessageReceived call until the queue reaches it.
     */
    private static class FullMessage
    {
        public final Client client;
        public final Message message;
        public final boolean isReliable;

        public FullMessage(Client client, Message message, boolean isReliable)
        {
            this.client = client;
            this.message = message;
            this.isReliable = isReliable;
        }
    }

    /**
     * Backs the discovery dialog's list and supports removing entries by endpoint id when they are
     * lost.
     */
    private static class DiscoveryAdapter extends ArrayAdapter<Endpoint>
    {
        private final int layoutResource;

        DiscoveryAdapter(Context context, int layoutResource)
        {
            super(context, layoutResource);

            this.layoutResource = layoutResource;
        }

        /**
         * Helper method that handles finding an Endpoint with a specific endpoint id.
         */
        public Endpoint getEndpointByEndpointId(String endpointId) {
            for (int i = 0; i < this.getCount(); i++) {
                Endpoint endpoint = this.getItem(i);
                if (endpoint.endpointId.equals(endpointId)) {
                    return endpoint;
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewGroup = inflater.inflate(layoutResource, parent, false);
            Endpoint endpoint = getItem(position);
            if (viewGroup instanceof ViewGroup) {
                TextView textView = viewGroup.findViewById(android.R.id.title);
                textView.setText(endpoint.toString());
            }
            return viewGroup;
        }
    }

    /**
     * A discovered host as listed in the dialog. toString() gives the name without the namespace,
     * which is what each row displays.
     */
    private static class Endpoint
    {
        private final String endpointId;

        private final String deviceId;

        private final String serviceId;

        // Name shown in the discovery list
        private final String endpointName;

        public Endpoint(String endpointId, String deviceId, String serviceId, String endpointName)
        {
            this.endpointId = endpointId;
            this.deviceId = deviceId;
            this.serviceId = serviceId;
            this.endpointName = endpointName;
        }

        @Override
        public String toString() {
            return this.endpointName;
        }
    }
}
