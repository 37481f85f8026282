/* Stand-in for Google's Nearby Connections (no registry serves it): see ConnectionsClient. */
package com.google.android.gms.nearby;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {}

    /** Nearby needs the Bluetooth radio: a phone without one gets no client. */
    public static ConnectionsClient getConnectionsClient(Context context) {
        BluetoothManager bluetooth = context.getSystemService(BluetoothManager.class);
        if (bluetooth == null || bluetooth.getAdapter() == null) {
            throw new IllegalStateException("no Bluetooth radio");
        }
        return new ConnectionsClient();
    }
}
