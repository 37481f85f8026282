package ng.com.mysituationroom.observer;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nearby Connections plugin for the offline mesh.
 *
 * Each phone advertises and discovers under the app's own service id, keeps
 * a list of connected peers and sends each frame to them itself. Frames are
 * opaque bytes to this class and travel to and from the web layer as base64.
 */
@CapacitorPlugin(name = "Mesh")
public class MeshPlugin extends Plugin {
    private static final String SERVICE = "ng.com.mysituationroom.mesh";

    private ConnectionsClient client;
    private String name = "obs";
    private boolean advertising = false, discovering = false;
    private final List<String> peers = new CopyOnWriteArrayList<>();
    // endpoints with a connection request in flight, so a second discovery
    // event for the same phone doesn't race a duplicate connection request
    private final Set<String> pending = new HashSet<>();

    private final PayloadCallback payloads = new PayloadCallback() {
        public void onPayloadReceived(String from, Payload p) {
            if (p.getType() != Payload.Type.BYTES || p.asBytes() == null) return;
            JSObject o = new JSObject();
            o.put("from", from);
            o.put("data", Base64.encodeToString(p.asBytes(), Base64.NO_WRAP));
            notifyListeners("data", o);
        }
        public void onPayloadTransferUpdate(String from, PayloadTransferUpdate u) {}
    };

    private final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
        public void onConnectionInitiated(String eid, ConnectionInfo info) {
            // every connection is accepted without comparing an authentication code
            client.acceptConnection(eid, payloads);
        }
        public void onConnectionResult(String eid, ConnectionResolution r) {
            synchronized (pending) { pending.remove(eid); }
            if (r.getStatus().isSuccess()) {
                if (!peers.contains(eid)) peers.add(eid);
                peerEvent(eid);
            }
        }
        public void onDisconnected(String eid) { peers.remove(eid); peerEvent(null); }
    };

    private void peerEvent(String joined) {
        JSObject o = new JSObject();
        o.put("n", peers.size());
        if (joined != null) o.put("joined", joined);
        notifyListeners("peer", o);
    }

    @PluginMethod
    public void start(PluginCall c) {
        try {
        // safe to call more than once; the endpoint name is cut to 40 characters
        String n = c.getString("name", "obs");
        name = n.length() > 40 ? n.substring(0, 40) : n;
        if (client == null) client = Nearby.getConnectionsClient(getContext());
        advertise();
        JSObject o = new JSObject(); o.put("ok", true); c.resolve(o);
        } catch (Exception e) {
            // reject so the web side can tell Nearby is unavailable
            c.reject("Nearby is not available on this phone: " + e.getMessage());
        }
    }

    @PluginMethod
    public void discover(PluginCall c) {
        try {
        advertise(); // discovering phones advertise too
        discoverOn(Boolean.TRUE.equals(c.getBoolean("on", false)));
        c.resolve();
        } catch (Exception e) { c.reject(e.getMessage()); }
    }

    private void advertise() {
        if (advertising || client == null) return;
        advertising = true;
        // each side advertises and discovers so phones find each other either way round
        client.startAdvertising(name, SERVICE, lifecycle,
            new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
            .addOnFailureListener(e -> advertising = false);
    }

    private void discoverOn(boolean on) {
        if (client == null) return;
        if (on && !discovering) {
            discovering = true;
            client.startDiscovery(SERVICE, found,
                new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
                .addOnFailureListener(e -> discovering = false);
        } else if (!on && discovering) {
            discovering = false; client.stopDiscovery();
        }
    }

    private final EndpointDiscoveryCallback found = new EndpointDiscoveryCallback() {
        public void onEndpointFound(String eid, DiscoveredEndpointInfo info) {
            if (peers.contains(eid)) return;
            synchronized (pending) { if (!pending.add(eid)) return; }
            // a random delay keeps two phones that found each other at the
            // same moment from requesting a connection simultaneously
            getBridge().getWebView().postDelayed(new Runnable() {
                public void run() {
                    if (client == null || peers.contains(eid)) {
                        synchronized (pending) { pending.remove(eid); }
                        return;
                    }
                    client.requestConnection(name, eid, lifecycle)
                        .addOnFailureListener(e -> { synchronized (pending) { pending.remove(eid); } });
                }
            }, (long) (Math.random() * 1500));
        }
        public void onEndpointLost(String eid) { synchronized (pending) { pending.remove(eid); } }
    };

    @PluginMethod
    public void send(PluginCall c) {
        try {
        String b64 = c.getString("data", "");
        String to = c.getString("to", "");
        if (client == null || b64.isEmpty() || peers.isEmpty()) { c.resolve(); return; }
        // "to" is optional; without it the frame goes to every peer
        Payload p = Payload.fromBytes(Base64.decode(b64, Base64.NO_WRAP));
        if (to != null && !to.isEmpty()) {
            if (peers.contains(to)) client.sendPayload(to, p);
        } else {
            client.sendPayload(new ArrayList<>(peers), p);
        }
        c.resolve();
        } catch (Exception e) { c.reject(e.getMessage()); }
    }

    @PluginMethod
    public void stop(PluginCall c) {
        if (client != null) {
            client.stopAllEndpoints();
            client.stopAdvertising();
            client.stopDiscovery();
        }
        advertising = discovering = false;
        peers.clear();
        c.resolve();
    }
}
