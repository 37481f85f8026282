/* Stand-in for Google's Nearby Connections (no registry serves it): see ConnectionsClient. */
package com.google.android.gms.nearby.connection;

public final class Payload {
    public @interface Type {
        int BYTES = 1;
    }

    private final byte[] bytes;

    private Payload(byte[] bytes) { this.bytes = bytes; }

    public static Payload fromBytes(byte[] bytes) { return new Payload(bytes); }

    public int getType() { return Type.BYTES; }

    public byte[] asBytes() { return bytes; }
}
