/*
 * Declares an abstract bridge to OkHttp internals, covering header building, TLS setup,
 * connection-pool bookkeeping and response codes, with no behaviour of its own. Callers reach
 * whichever subclass is stored in the static instance field.
 */
package http.connection;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class ConnectionHooks {
    /**
     * Public, static and not final, so it is null until some code assigns a subclass, and any call
     * through it before then throws NullPointerException; a later assignment replaces it for every
     * caller.
     */
    public static ConnectionHooks instance;

    public abstract void addLenientHeader(Headers.Builder builder, String line);

    public abstract void addLenientHeaderPair(Headers.Builder builder, String name, String value);

    public abstract void applyConnectionSpec(ConnectionSpec connectionSpec, SSLSocket sslSocket, boolean fallback);

    public abstract Socket dedupeSocket(ConnectionPool connectionPool, Address address, StreamAllocation streamAllocation);

    public abstract boolean equalAddresses(Address first, Address second);

    public abstract RealConnection getConnection(ConnectionPool connectionPool, Address address, StreamAllocation streamAllocation, Route route);

    public abstract RouteDatabase getRouteDatabase(ConnectionPool connectionPool);

    public abstract boolean isReusable(ConnectionPool connectionPool, RealConnection connection);

    public abstract void putConnection(ConnectionPool connectionPool, RealConnection connection);

    public abstract int responseCode(Response.Builder builder);
}
