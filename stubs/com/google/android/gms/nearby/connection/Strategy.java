/* Stand-in for Google's Nearby Connections (no registry serves it): see ConnectionsClient. */
package com.google.android.gms.nearby.connection;

/** The replacement connects every endpoint with every other, as P2P_CLUSTER does. */
public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();
}
