/*
 * Supplies TLS sockets through the LayeredSocketFactory methods: new unconnected sockets, sockets
 * layered over an existing connection, and connecting with the timeouts taken from HttpParams. All
 * of them come from one SSLContext built in the constructor, with DefaultTrustManager as its only
 * trust manager.
 */
package com.solvalio.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import unnamed.DefaultTrustManager;

/**
 * The https socket factory of WebServiceCallTask: TLS sockets whose server certificates are
 * checked by DefaultTrustManager.
 */
public class eMMaSSLSocketsFactory implements LayeredSocketFactory {

    private final SSLContext sslContext;

    public eMMaSSLSocketsFactory() {
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new DefaultTrustManager()}, null);
        } catch (GeneralSecurityException e) {
            // A missing TLS provider or a failed init makes construction fail with an unchecked
            // exception, so no factory exists without a context.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                                int localPort, HttpParams params) throws IOException {
        Socket socket = sock != null ? sock : createSocket();
        // Binds only when a local address or a positive port was asked for; a negative port
        // becomes 0, meaning any free port.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        socket.connect(new InetSocketAddress(host, port),
                HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Only SSLSocket instances count as secure; a plain socket passed in reports false.
        return sock instanceof SSLSocket;
    }
}
