/* Stand-in for Google's Nearby Connections (no registry serves it): see ConnectionsClient. */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status status;

    ConnectionResolution(Status status) { this.status = status; }

    public Status getStatus() { return status; }
}
