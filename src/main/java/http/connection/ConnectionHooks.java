package http.connection;

import h9.a_2;
import h9.b0_2;
import h9.i_2;
import h9.j_2;
import h9.q_2;
import h9.z_2;
import k9.c_2;
import k9.d_2;
import k9.g_2;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Only one implementation can be held at a time, because callers reach every operation through the
 * shared static field below.
 */
public abstract class ConnectionHooks {
    /**
     * This has no initializer, so it stays null until assigned, and any call through it before
     * then throws NullPointerException.
     */
    public static ConnectionHooks instance;

    public abstract void addLenientHeader(q_2.a_2 builder, String line);

    public abstract void addLenientHeaderPair(q_2.a_2 builder, String name, String value);

    public abstract void applyConnectionSpec(j_2 connectionSpec, SSLSocket sslSocket, boolean fallback);

    public abstract Socket dedupeSocket(i_2 connectionPool, a_2 address, g_2 streamAllocation);

    public abstract boolean equalAddresses(a_2 first, a_2 second);

    public abstract c_2 getConnection(i_2 connectionPool, a_2 address, g_2 streamAllocation, b0_2 interceptor);

    public abstract d_2 getRouteDatabase(i_2 connectionPool);

    public abstract boolean isReusable(i_2 connectionPool, c_2 connection);

    public abstract void putConnection(i_2 connectionPool, c_2 connection);

    public abstract int responseCode(z_2.a_2 builder);
}
