/*
 * Stand-in for Google's Nearby Connections, which no registry serves: a small working replacement
 * within one process, holding only what MeshPlugin calls. Clients find each other by service id,
 * are connected once both sides accept, carry payload bytes and disconnect. Callbacks come on the
 * main thread, as on a phone; the Tasks are the real ones from play-services-tasks.
 */
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionsClient {
    // every client of this process by endpoint id: the air they share
    private static final Map<String, ConnectionsClient> AIR = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    private final String id = "E" + NEXT.incrementAndGet();
    private volatile String advertising, discovering;
    private volatile ConnectionLifecycleCallback advertiser;
    private volatile EndpointDiscoveryCallback discoverer;
    // by remote endpoint: its connection's lifecycle callback, and the payload callback once accepted
    private final Map<String, ConnectionLifecycleCallback> lifecycles = new ConcurrentHashMap<>();
    private final Map<String, PayloadCallback> accepted = new ConcurrentHashMap<>();

    public ConnectionsClient() { AIR.put(id, this); }

    public Task<Void> startAdvertising(String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        advertiser = callback;
        advertising = serviceId;
        for (ConnectionsClient c : AIR.values()) {
            if (c != this && serviceId.equals(c.discovering)) c.found(this);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback,
            DiscoveryOptions options) {
        discoverer = callback;
        discovering = serviceId;
        for (ConnectionsClient c : AIR.values()) {
            if (c != this && serviceId.equals(c.advertising)) found(c);
        }
        return Tasks.forResult(null);
    }

    private void found(ConnectionsClient c) {
        EndpointDiscoveryCallback d = discoverer;
        onMain(() -> d.onEndpointFound(c.id, new DiscoveredEndpointInfo()));
    }

    public void stopAdvertising() { advertising = null; }

    public void stopDiscovery() { discovering = null; }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        ConnectionsClient to = AIR.get(endpointId);
        ConnectionLifecycleCallback theirs = to == null || to.advertising == null ? null : to.advertiser;
        if (theirs == null) return failed("endpoint unknown");
        lifecycles.put(endpointId, callback);
        to.lifecycles.put(id, theirs);
        onMain(() -> {
            callback.onConnectionInitiated(endpointId, new ConnectionInfo());
            theirs.onConnectionInitiated(id, new ConnectionInfo());
        });
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        ConnectionsClient from = AIR.get(endpointId);
        if (from == null || !lifecycles.containsKey(endpointId)) return failed("no connection to accept");
        accepted.put(endpointId, callback);
        if (from.accepted.containsKey(id)) { // both sides have accepted
            connected(endpointId);
            from.connected(id);
        }
        return Tasks.forResult(null);
    }

    private void connected(String endpointId) {
        ConnectionLifecycleCallback l = lifecycles.get(endpointId);
        onMain(() -> l.onConnectionResult(endpointId, new ConnectionResolution(Status.RESULT_SUCCESS)));
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        ConnectionsClient to = AIR.get(endpointId);
        PayloadCallback theirs = to == null || !accepted.containsKey(endpointId) ? null : to.accepted.get(id);
        if (theirs == null) return failed("not connected to " + endpointId);
        onMain(() -> theirs.onPayloadReceived(id, payload));
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        for (String e : endpointIds) sendPayload(e, payload);
        return Tasks.forResult(null);
    }

    /** Ends every connection; each connected peer is told of it, as the radio would. */
    public void stopAllEndpoints() {
        for (String e : lifecycles.keySet()) {
            ConnectionsClient peer = AIR.get(e);
            ConnectionLifecycleCallback l = peer.lifecycles.remove(id);
            boolean wasConnected = peer.accepted.remove(id) != null && accepted.containsKey(e);
            if (l != null && wasConnected) onMain(() -> l.onDisconnected(id));
        }
        lifecycles.clear();
        accepted.clear();
    }

    private static Task<Void> failed(String why) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, why)));
    }

    private static void onMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
